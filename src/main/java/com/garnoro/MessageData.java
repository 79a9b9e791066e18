/*
 * Adapts the public array of Message objects to list rows for ListMessage, which replaces or edits
 * that list and then calls notifyDataSetChanged. Each row shows the description, the date, a
 * shared rounded launcher icon and the message's own icon when it has one.
 */
package com.garnoro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class MessageData extends BaseAdapter {
    /**
     * Public so ListMessage can swap in database results and remove rows directly.
     */
    public List<Message> array = new ArrayList<>(0);
    /**
     * Decoded and rounded once here and reused by every row.
     */
    private Bitmap arm;
    private final Context context;
    private final LayoutInflater inflater;

    MessageData(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        arm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        arm = Func.getRoundedCornerBitmap(context,arm, Func.dipToPixels(context,90));
    }

    @Override
    public int getCount() {
        return array.size();
    }

    @Override
    public Object getItem(int position) {
        return array.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when a row is removed.
        return position;
    }

    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        final Holder holder;
        final Message message = array.get(position);

        // Views are recycled: a new view gets a Holder in its tag and its fonts set once, while a
        // reused view takes its Holder back from the tag.
        if (convertView == null) {
            holder = new Holder();
            view = inflater.inflate(R.layout.message, null);
            holder.imageview_icon = view.findViewById(R.id.imageview_icon);
            holder.imageview_arm = view.findViewById(R.id.imageview_arm);
            holder.txt_description = view.findViewById(R.id.txt_description);
            holder.txt_cdate = view.findViewById(R.id.txt_cdate);
            Func.setFont(context,holder.txt_description);
            Func.setFont(context,holder.txt_cdate);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (Holder) view.getTag();
        }

        // A description stored as "Title=Body" shows on two lines.
        holder.txt_description.setText(message.description.replace("=","\n"));
        holder.txt_cdate.setText(message.cdate);

        holder.imageview_arm.setImageBitmap(arm);

        // Hidden explicitly when absent, since a recycled view may still show an earlier row's
        // icon.
        if(message.icon!=null) {
            holder.imageview_icon.setImageBitmap(message.icon);
            holder.imageview_icon.setVisibility(View.VISIBLE);
        }else{
            holder.imageview_icon.setVisibility(View.GONE);
        }

        return view;
    }

    private class Holder {
        ImageView imageview_icon,imageview_arm;
        TextView txt_description,txt_cdate;
    }

}
