/*
 * Lists the news items of one kind, chosen by the "kind" intent extra, from the local TableMain
 * store and opens ViewNews for a tapped item. Stored items show at once; when online,
 * DownloadNewsTask replaces that kind's stored items with the server's and lists again, otherwise
 * a no-internet toast appears. listNews rebuilds the adapter's arr list each time, and the
 * progress view blocks back and clicks while a download runs.
 */
package com.garnoro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.List;

import okhttp3.FormBody;

public class ListNews extends AppCompatActivity {
    /**
     * Cleared in onDestroy; onPostExecute checks it to skip work once the screen is gone.
     */
    private Context context = this;
    private final Activity activity= this;
    private TableMain db;
    private DownloadNewsTask download_news_task=null;
    private RowData adapter = null;
    private int kind = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.db = new TableMain(context);
        this.db.open();

        // Defaults to kind 1 when the extra is missing.
        kind = getIntent().getIntExtra("kind", 1);

        setContentView(R.layout.list_news);

        adapter = new RowData(context);
        ((ListView) findViewById(R.id.listview)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {

                Intent a = new Intent(context, ViewNews.class);
                // Passes the stored kindex, not the list position, so ViewNews can look the item
                // up itself.
                a.putExtra("kindex", adapter.arr.get(position).kindex);
                startActivity(a);

            }
        });
        ((ListView) findViewById(R.id.listview)).setAdapter(adapter);

        // Shows the cached rows before any network result arrives.
        listNews();

        Func.applyTypeface(Func.getParentView(findViewById(R.id.imageview_back)),Func.getTypeface(this));

        if(Func.isNetworkAvailable(context)) {
            download_news_task = new DownloadNewsTask();
            download_news_task.execute(0);
        }else{
            C.showToast(activity,getString(R.string.no_internet));
        }
    }

    public void onBackPressed() {
        if(findViewById(R.id.progress).getVisibility()==View.VISIBLE) return;
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        if(download_news_task!=null) download_news_task.cancel(true);
        db.closeAfterTasks();
        context = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        overridePendingTransition(R.anim.pull_in, R.anim.pull_out);
        super.onResume();
    }

    public void onClick(View v) {
        if(findViewById(R.id.progress).getVisibility()==View.VISIBLE) return;

        if (v.getId() == R.id.imageview_back) onBackPressed();
    }

    @SuppressLint("StaticFieldLeak")
    private class DownloadNewsTask extends AsyncTask<Integer, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(final Integer... params) {
            // Requests action=news for this kind; old rows of the kind are deleted only when the
            // reply is non-empty, so an empty reply keeps the cache. Each line is split on
            // C.SEPARATOR and only lines headed "news" are read, fields 1 to 6 giving note, des,
            // d1, smalldes, sort_index and kindex.
            FormBody.Builder f = new FormBody.Builder();
            f.add("action", "news");
            f.add("kind", String.valueOf(kind));
            String res = Func.sendData(f.build());
            if (res.length() > 0) {
                db.runSql("delete from news where (kind='" + kind + "')");

                String[] rows = res.split(C.NEWLINE);
                for (String row : rows) {
                    String[] props = row.split(C.SEPARATOR);
                    if (props[0].equals("news")) {
                        News news = new News();
                        news.kind = kind;
                        news.note = props[1];
                        news.des = props[2];
                        news.d1 = props[3];
                        news.smalldes = props[4];
                        news.sort_index = Integer.valueOf(props[5]);
                        news.kindex = Integer.valueOf(props[6]);

                        // C.COMMA in the body stands for a line break.
                        news.des = news.des.replace(C.COMMA, C.NEWLINE);
                        db.addNews(news);
                    }
                }
            }

            // Always true, so a finished download always triggers listNews unless the screen was
            // destroyed.
            return true;

        }

        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        protected void onPostExecute(Boolean result) {
            if(context==null) return;
            findViewById(R.id.progress).setVisibility(View.GONE);
            if(result) listNews();
        }
    }

    private void listNews() {
        // Each Row carries only the note as its title and the kindex used by the click handler, in
        // sort_index order.
        adapter.arr.clear();
        List<News> list = db.searchNews("where (kind='" + kind + "') order by sort_index asc", false);
        for (int i = 0; i < list.size(); i++) {
            Row row = new Row();
            row.title = list.get(i).note;
            row.kindex = list.get(i).kindex;
            adapter.arr.add(row);

        }
        ((BaseAdapter) ((ListView) findViewById(R.id.listview)).getAdapter()).notifyDataSetChanged();
    }

}
