/*
 * Plain record for one basket, holding its location, price, status and its cancel and completion
 * dates. Detail sums price for baskets with status 2.
 */
package com.garnoro;

class Basket {
    String cdate = "";

    String sublist_index = "";
    String description = "";
    String address = "";

    String cancel_description = "";
    String cancel_cdate = "";
    String done_cdate = "";

    int kindex = 0;
    int worker_index = 0;
    int user_index = 0;
    int status = 0;
    int price = 0;
    int hour = 0;
    int code = 0;
    int week = 0;

    double latitude = 0;
    double longitude = 0;
}
