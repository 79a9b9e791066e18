/*
 * Plain record for one bid on a basket, with its price and status.
 */
package com.garnoro;

class Bid {
    String cdate = "";

    String cancel_description = "";
    String cancel_cdate = "";

    int kindex = 0;
    int user_index = 0;
    int status = 0;
    int price = 0;
    int basket_index = 0;
}
