/*
 * Lists baskets from the local database and opens ViewBasket for a tapped row. onCreate opens
 * TableMain, attaches a RowData adapter and, when a network is available, starts UpdateBasketTask.
 * The task replaces the basket, bid and user tables from the server while a progress view blocks
 * back and clicks. listBasket rebuilds the adapter rows on each onResume and again when the task
 * finishes, so the list is drawn from local data first and redrawn after the sync.
 */
package com.garnoro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.List;

import okhttp3.FormBody;

public class ListBasket extends AppCompatActivity
{
    /**
     * Nulled in onDestroy; onPostExecute checks it before touching views.
     */
    private Context context = this;
    private TableMain db;
    private UpdateBasketTask update_basket_task = null;
    /**
     * Its arr is filled in the same order as the ListView rows, which lets a click position index
     * straight into it.
     */
    private RowData adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        db = new TableMain(context);
        db.open();
        setContentView(R.layout.list_basket);

        adapter = new RowData(context);
        ((ListView)findViewById(R.id.listview_basket)).setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int index, long id)
            {
                Intent go = new Intent(context, ViewBasket.class);
                // The clicked position selects the Row built by listBasket, and its basket kindex
                // is passed under "kindex".
                go.putExtra("kindex",adapter.arr.get(index).kindex);
                startActivity(go);
            }
        });
        ((ListView)findViewById(R.id.listview_basket)).setAdapter(adapter);

        if (Func.isNetworkAvailable(context))
        {
            update_basket_task = new UpdateBasketTask();
            update_basket_task.execute(0);
        }

        Func.applyTypeface(Func.getParentView(findViewById(R.id.imageview_back)), Func.getTypeface(this));
    }

    @Override
    public void onResume()
    {
        // Rebuilding on every resume shows database changes made while another screen was in
        // front.
        listBasket();
        overridePendingTransition(R.anim.pull_in, R.anim.pull_out);
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        if (update_basket_task!=null) update_basket_task.cancel(true);
        db.closeAfterTasks();
        context = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While the sync's progress view is visible, back presses are swallowed until
        // onPostExecute hides it.
        if (findViewById(R.id.progress).getVisibility()==View.VISIBLE) return;
        super.onBackPressed();
    }

    public void onClick(View v)
    {
        // Clicks are ignored during the sync in the same way.
        if (findViewById(R.id.progress).getVisibility()==View.VISIBLE) return;
        if (v.getId() == R.id.imageview_back) onBackPressed();
    }

    private void listBasket()
    {
        List<Basket> baskets;
        adapter.arr.clear();
        // When C.kind is 0 every basket is listed by kindex. Any other kind sees open baskets
        // (status 0) plus those with another status assigned to C.user_index, ordered by status
        // and then kindex.
        if (C.kind==0) baskets = db.searchBasket("order by kindex asc");
        else baskets = db.searchBasket("where ((status='0') or ((status<>'0') and (worker_index='" + C.user_index + "'))) order by status asc,kindex asc");
        for (int i=0;i<baskets.size();i++)
        {
            Row r = new Row();
            r.kindex = baskets.get(i).kindex;

            // Statuses 0 to 3 each pick a label; any other status leaves r.value unset here.
            if (baskets.get(i).status==0)
                r.value = getString(R.string.status1);

            if (baskets.get(i).status==1)
                r.value = getString(R.string.status2);

            if (baskets.get(i).status==2)
                r.value = getString(R.string.status3);

            if (baskets.get(i).status==3)
                r.value = getString(R.string.status4);

            // sublist_index holds comma-separated sublist keys. For basket 12 with "4,9", the
            // title is "12. " then the title of 4, the virgul string, a space, and the title of 9.
            String[] sublist = baskets.get(i).sublist_index.split(",");
            Sublist s = new Sublist();
            for (String aSublist : sublist) {
                // get(0) needs a matching sublist row for every key; with none, the lookup throws.
                // Keys are quoted with sqlEscapeString.
                s = db.searchSublist("where (kindex=" + DatabaseUtils.sqlEscapeString(aSublist) + ")", false).get(0);
                if (r.title.length() > 0) r.title += getString(R.string.virgul) + " ";
                r.title += s.title;
            }
            r.title = baskets.get(i).kindex + ". " + r.title;

            // The icon comes from the parent of the last sublist looked up in the loop. A null
            // icon falls back to the bundled pic, and both are rounded using 3 dp in pixels.
            List<Sublist> sn = db.searchSublist("where (kindex=" + DatabaseUtils.sqlEscapeString(String.valueOf(s.parent_sublist)) + ")", true);
            r.icon = sn.get(0).icon;
            if (r.icon==null)
                r.icon = BitmapFactory.decodeResource(getResources(), R.drawable.pic);

            r.icon = Func.getRoundedCornerBitmap(context, r.icon, Func.dipToPixels(context, 3));

            adapter.arr.add(r);
        }

        // The empty-state text shows only when no basket matched the query.
        if (baskets.size()==0)
            findViewById(R.id.txt_no_basket_archive).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.txt_no_basket_archive).setVisibility(View.GONE);

        ((BaseAdapter)((ListView)findViewById(R.id.listview_basket)).getAdapter()).notifyDataSetChanged();
    }

    @SuppressLint("StaticFieldLeak")
    private class UpdateBasketTask extends AsyncTask<Integer, Integer, Boolean>
    {
        @Override
        protected Boolean doInBackground(Integer... p)
        {
            FormBody.Builder formBuilder = new FormBody.Builder()
                    .add("action", "basket")
                    .add("password_code", C.password_code);
            String response = Func.sendData(formBuilder.build());
            // As in the home screen's sync, only a non-empty reply clears and refills the three
            // tables.
            if (response.length() > 0) {
                db.runSql("delete from basket");
                db.runSql("delete from bid");
                db.runSql("delete from user");
                String[] list = response.split(C.NEWLINE);
                for (String row : list) {
                    String[] item = row.split(C.SEPARATOR);
                    if (item[0].equals("basket")) {
                        Basket n = new Basket();
                        n.sublist_index = item[1];
                        n.cdate = item[2];
                        n.description = item[3];
                        n.price = Integer.valueOf(item[4]);
                        n.user_index = Integer.valueOf(item[5]);
                        n.status = Integer.valueOf(item[6]);
                        n.code = Integer.valueOf(item[7]);
                        n.worker_index = Integer.valueOf(item[8]);
                        n.hour = Integer.valueOf(item[9]);
                        n.week = Integer.valueOf(item[10]);
                        n.address = item[11];
                        n.latitude = Double.valueOf(item[12]);
                        n.longitude = Double.valueOf(item[13]);
                        n.cancel_description = item[14];
                        n.cancel_cdate = item[15];
                        n.done_cdate = item[16];
                        n.kindex = Integer.valueOf(item[17]);
                        n.description = n.description.replace(C.COMMA, C.NEWLINE);
                        n.address = n.address.replace(C.COMMA, C.NEWLINE);
                        n.cancel_description = n.cancel_description.replace(C.COMMA, C.NEWLINE);

                        db.addBasket(n);
                    }
                    if (item[0].equals("bid")) {
                        Bid n = new Bid();
                        n.kindex = Integer.valueOf(item[1]);
                        n.cdate = item[2];
                        n.price = Integer.valueOf(item[3]);
                        n.cancel_description = item[4];
                        n.cancel_cdate = item[5];
                        n.status = Integer.valueOf(item[6]);
                        n.user_index = Integer.valueOf(item[7]);
                        n.basket_index = Integer.valueOf(item[8]);
                        n.cancel_description = n.cancel_description.replace(C.COMMA, C.NEWLINE);
                        db.addBid(n);
                    }
                    if (item[0].equals("user")) {
                        User n = new User();
                        n.image = item[1];
                        n.name = item[2];
                        n.mobile = item[3];
                        n.univ = item[4];
                        n.work = item[5];
                        n.kindex = Integer.valueOf(item[6]);
                        n.univ = n.univ.replace(C.COMMA, C.NEWLINE);
                        n.work = n.work.replace(C.COMMA, C.NEWLINE);
                        // Every user row is inserted as received; no kindex check is made here.
                        db.addUser(n);
                    }
                }
            }
            return true;
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the main thread before doInBackground, so the progress view blocks back and
            // clicks from the start.
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if (context==null) return;
            // The progress view is hidden before the rebuild, so back and clicks work again once
            // the new rows are shown.
            findViewById(R.id.progress).setVisibility(View.GONE);
            listBasket();
        }
    }
}
