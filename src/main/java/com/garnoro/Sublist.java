/*
 * Plain holder for one sublist table row, plus an icon decoded from its image file.
 */
package com.garnoro;

import android.graphics.Bitmap;

class Sublist {
    String title = "";
    String image = "";
    String description = "";
    int kindex = 0;
    int parent_sublist = 0;
    int sort_index = 0;
    int use_count = 0;
    Bitmap icon = null;
}
