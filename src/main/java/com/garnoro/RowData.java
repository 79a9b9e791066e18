/*
 * Adapts a caller-filled list of Row objects to a list view. Each row view is inflated from
 * R.layout.row once and then reused through a Holder kept in its tag. getView binds the title,
 * value and icon to the view, and hides the value or the icon when it is empty.
 */
package com.garnoro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class RowData extends BaseAdapter {

	/**
	 * getCount, getItem and getView all read this list directly, so its order is the displayed
	 * order.
	 */
	public final List<Row> arr = new ArrayList<Row>(0);
    private final LayoutInflater inflater;
    private final Context context;

    RowData(Context context) {
        this.context = context;
        inflater = (LayoutInflater)this.context.getSystemService
        (Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return arr.size();
    }

    @Override
    public Object getItem(int position) {
        return arr.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id, so ids shift when rows are inserted or removed.
        return position;
    }

    /**
     * Caches the four child views so that a recycled row skips findViewById.
     */
    private class Holder {
        LinearLayout lin_back;
        TextView txt_title;
        TextView txt_value;
        ImageView imageview_icon;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View view, ViewGroup parent) {

        View rowView;
        final Holder holder;

        final Row obj = arr.get(position);

        // A null view means there is nothing to recycle: the code inflates, looks up the children,
        // sets the fonts once and stores the holder as the tag. Otherwise the tag yields the
        // holder built for that view.
        if (view == null) {

            holder = new Holder();

            rowView = inflater.inflate(R.layout.row, null);

            holder.lin_back = rowView.findViewById(R.id.lin_back);
            holder.imageview_icon = rowView.findViewById(R.id.imageview_icon);
            holder.txt_title = rowView.findViewById(R.id.txt_title);
            holder.txt_value = rowView.findViewById(R.id.txt_value);

            Func.setFont(context, holder.txt_title, C.FONT_FARSI);
            Func.setFont(context, holder.txt_value, C.FONT_FARSI);


            rowView.setTag(holder);

        } else {
            rowView = view;
            holder = (Holder) rowView.getTag();
        }

        holder.txt_title.setText(obj.title);

        // A value of zero or one character, such as "" or "3", loses its padding and background
        // here, while "12" leaves them as they are.
        if (obj.value.length() <= 1) {
            holder.txt_value.setPadding(0, 0, 0, 0);
            holder.txt_value.setBackgroundResource(R.color.transparent);
        }

        if (obj.value.length() > 0) {
            holder.txt_value.setVisibility(View.VISIBLE);
            holder.txt_value.setText(obj.value);
        } else {
            holder.txt_value.setVisibility(View.GONE);
        }


        // The row background is set again on every bind, so a recycled view gets the same
        // drawable.
        holder.lin_back.setBackgroundResource(R.drawable.row);

        if (obj.icon != null) {
            holder.imageview_icon.setImageBitmap(obj.icon);
            holder.imageview_icon.setVisibility(View.VISIBLE);
        } else {
            holder.imageview_icon.setVisibility(View.GONE);
        }

        return rowView;
    }
}
