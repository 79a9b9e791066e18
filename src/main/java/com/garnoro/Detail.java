/*
 * Shows a statistics screen built from the local database: the account start date, the bids placed
 * by the current user, how many of those have status 1, and the summed price of baskets with
 * status 2 whose worker is the current user. Each statistic becomes two rows inflated from the row
 * layout, a label row with its value hidden and a value row under it. The database opened in
 * onCreate is closed in onDestroy.
 */
package com.garnoro;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class Detail extends AppCompatActivity {
    private Context context = this;
    private TableMain db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = new TableMain(context);
        db.open();

        setContentView(R.layout.detail);

        LinearLayout layout = findViewById(R.id.lin_show_detail);
        // Entries come in pairs: an even index holds the label with an empty value, and the next
        // index holds a one-space title and the value.
        String[] title = new String[8];
        String[] value = new String[8];

        title[0] = getString(R.string.cdate_start);
        value[0] = "";
        title[1] = " ";
        value[1] = C.cdate_start;

        title[2] = getString(R.string.bid_count);
        value[2] = "";
        title[3] = " ";
        value[3] = String.valueOf(db.takeCount("bid", "where (user_index='" + C.user_index + "')"));

        title[4] = getString(R.string.basket_count);
        value[4] = "";
        title[5] = " ";
        value[5] = String.valueOf(db.takeCount("bid", "where ((status='1') and (user_index='" + C.user_index + "'))"));

        title[6] = getString(R.string.total_fee);
        value[6] = "";
        title[7] = " ";
        // The total is an int sum of basket prices; for example 250000 and 1200000 give 1450000,
        // shown as 1,450,000 followed by the tuman unit.
        List<Basket> basket_list = db.searchBasket("where ((status='2') and (worker_index='" + C.user_index + "'))");
        int sum = 0;
        for (int i = 0; i < basket_list.size(); i++) {
            sum += basket_list.get(i).price;
        }
        value[7] = NumberFormat.getInstance(Locale.ENGLISH).format(sum) + " " + getString(R.string.tuman);

        for (int i = 0; i < title.length; i++) {
            // A one-space title is not empty, so value rows are kept, and only null or empty
            // titles are skipped.
            if (title[i] == null || title[i].length() == 0) {
                continue;
            }

            View view = getLayoutInflater().inflate(R.layout.row, layout, false);
            Func.applyTypeface((ViewGroup) view, Func.getTypeface(context));

            // Title and value share the row width in a 2:1 ratio.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.weight = 2;
            view.findViewById(R.id.txt_title).setLayoutParams(params);
            params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            view.findViewById(R.id.txt_value).setLayoutParams(params);

            ((TextView) view.findViewById(R.id.txt_title)).setText(title[i]);
            if (value[i].length() > 0) {
                ((TextView) view.findViewById(R.id.txt_value)).setText(value[i]);
            } else {
                view.findViewById(R.id.txt_value).setVisibility(View.GONE);
            }
            ((TextView) view.findViewById(R.id.txt_value)).setGravity(Gravity.CENTER_HORIZONTAL);
            view.findViewById(R.id.imageview_icon).setVisibility(View.GONE);
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            layout.addView(view);
        }

        Func.applyTypeface(Func.getParentView(findViewById(R.id.imageview_back)), Func.getTypeface(this));
    }

    @Override
    public void onResume() {
        overridePendingTransition(R.anim.pull_in, R.anim.pull_out);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        db.close();
        context = null;
        super.onDestroy();
    }

    public void onClick(View view) {
        if (view.getId() == R.id.imageview_back) {
            onBackPressed();
        }
    }
}
