/*
 * Builds a list of Sublist rows from TableMain, using the optional "where" intent extra as the
 * query filter, and opens NewBasket for the tapped row. Each row gets a rounded icon, with a
 * placeholder drawable when none is stored.
 */
package com.garnoro;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

public class ListSublist extends AppCompatActivity {
    private Context context = this;
    private TableMain db;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.db = new TableMain(context);
        this.db.open();

        setContentView(R.layout.list_sublist);

        String where = getIntent().getStringExtra("where");
        // A missing extra becomes an empty string for searchSublist.
        if (where == null) where = "";

        final RowData adapter = new RowData(context);
        List<Sublist> list = db.searchSublist(where, true);
        for (int i = 0; i < list.size(); i++) {
            Row row = new Row();
            row.title = list.get(i).title;
            row.kindex = list.get(i).kindex;
            row.icon = list.get(i).icon;

            // Rows without a stored icon use the pic drawable, so the rounding step always gets a
            // bitmap.
            if(row.icon==null) row.icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.pic);

            row.icon = Func.getRoundedCornerBitmap(context,row.icon, Func.dipToPixels(context, 90));

            adapter.arr.add(row);
        }

        ((ListView) findViewById(R.id.listview_sublist)).setAdapter(adapter);
        ((ListView) findViewById(R.id.listview_sublist)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                // Looks the row up again by kindex to get its parent_sublist, which the row does
                // not hold; NewBasket receives the parent as sublist_index and the row itself as
                // selected_sublist_index.
                Sublist sublist=db.searchSublist("where (kindex='"+adapter.arr.get(index).kindex+"')",false).get(0);
                Intent a=new Intent(context, NewBasket.class);
                a.putExtra("sublist_index", sublist.parent_sublist);
                a.putExtra("selected_sublist_index", sublist.kindex);
                startActivity(a);

            }
        });

        Func.applyTypeface(Func.getParentView(findViewById(R.id.txt_header_title)),Func.getTypeface(this));
    }

    @Override
    public void onDestroy() {
        // No background task runs here, so the database is closed directly.
        db.close();
        context = null;
        super.onDestroy();
    }
    @Override
    public void onResume() {
        overridePendingTransition(R.anim.pull_in, R.anim.pull_out);
        super.onResume();
    }


    public void onClick(View v) {
        // The keypad is hidden before the progress check, so it closes even when the click is then
        // ignored.
        Func.hideKeypad(context,getCurrentFocus());

        if(findViewById(R.id.progress).getVisibility()==View.VISIBLE) return;

        if(v.getId() == R.id.imageview_back) onBackPressed();
    }
}
