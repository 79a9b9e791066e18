/*
 * Holds one news item as ListNews fills it from the server, with empty strings, a null icon and
 * zero numbers by default.
 */
package com.garnoro;

import android.graphics.Bitmap;

public class News {
    String note, des, d1 , smalldes;
    Bitmap icon;
    int kindex, sort_index,kind;

    public News() {
        note = "";
        des = "";
        d1 = "";
        smalldes = "";
        icon = null;
        kindex = 0;
        sort_index = 0;
        kind=0;
    }
}
