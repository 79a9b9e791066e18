/*
 * Holds one message row as stored and shown, with empty defaults.
 */
package com.garnoro;

import android.graphics.Bitmap;

class Message {
    String description = "";
    String cdate = "";
    String image = "" ;
    int kindex = 0, status = 0;
    Bitmap icon = null;
}
