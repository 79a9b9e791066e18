/*
 * Plain holder for one list row: a title, value text, an optional icon and a kindex.
 */
package com.garnoro;

import android.graphics.Bitmap;

class Row {
    String title = "";
    String value = "";
    Bitmap icon = null;
    int kindex = 0;
}
