/*
 * Plain holder for one user table row, plus an icon decoded from its image file.
 */
package com.garnoro;

import android.graphics.Bitmap;

class User {
    String mobile = "";
    String name = "";
    String univ = "";
    String work = "";
    String image = "";
    String sublist_index = "";
    Bitmap icon = null;
    int kindex = 0;
}
