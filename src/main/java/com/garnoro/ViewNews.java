/*
 * Shows one news item, chosen by the kindex extra of the starting intent. The local table is
 * checked first. If the item is absent and a network is available, GetNewsTask fetches it from the
 * server; in both cases showNews fills in the text and image, and starts DownloadImageTask when
 * the image file is not cached. While either task shows the progress view, back presses and clicks
 * are ignored. onDestroy cancels both tasks, closes the database and nulls context, which each
 * task's onPostExecute checks before touching views.
 */
package com.garnoro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.FormBody;

public class ViewNews extends AppCompatActivity {

    private final Activity activity = this;
    private Context context = this;
    private TableMain db;

    private GetNewsTask get_news_task = null;
    private DownloadImageTask download_image_task = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new TableMain(context);
        db.open();
        int kindex = getIntent().getIntExtra("kindex", 0);
        setContentView(R.layout.view_news);
        // The first query skips icons and only tests whether the row exists; on a hit, the second
        // query also decodes the cached image.
        List<News> arr = db.searchNews("where (kindex='" + kindex + "')", false);
        if (arr.size() == 0) {
            if (Func.isNetworkAvailable(context)) {
                get_news_task = new GetNewsTask();
                get_news_task.execute(kindex);
            } else {
                C.showToast(activity, getString(R.string.no_internet));
            }
        } else {
            showNews(db.searchNews("where (kindex='" + kindex + "')", true).get(0));
        }
        Func.applyTypeface(Func.getParentView(findViewById(R.id.imageview_back)), Func.getTypeface(this));
    }


    /**
     * cancel(true) interrupts the worker thread and keeps onPostExecute from running; a task that
     * was never started stays null and is skipped.
     */
    @Override
    public void onDestroy() {
        if (get_news_task != null) {
            get_news_task.cancel(true);
        }
        if (download_image_task != null) {
            download_image_task.cancel(true);
        }
        db.close();
        context = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        overridePendingTransition(R.anim.pull_in, R.anim.pull_out);
        super.onResume();
    }

    /**
     * Progress visibility is the only busy flag: both tasks set it in onPreExecute and clear it in
     * onPostExecute.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.progress).getVisibility() == View.VISIBLE) {
            return;
        }
        super.onBackPressed();
    }

    public void onClick(View v) {
        if (findViewById(R.id.progress).getVisibility() == View.VISIBLE) {
            return;
        }
        if (v.getId() == R.id.imageview_back) {
            this.onBackPressed();
        }
    }

    /**
     * item.icon is set only when the item came from the table with load_icon, so a fetched item
     * starts with the image hidden. A non-empty d1 then decides: a cached news_ file is decoded
     * and shown, and a missing one is downloaded when a network is available.
     */
    private void showNews(final News item) {
        TextView txt_desc = findViewById(R.id.txt_desc);
        txt_desc.setText(item.des);
        if (item.icon != null) {
            ImageView imageview_icon = findViewById(R.id.imageview_icon);
            imageview_icon.setImageBitmap(item.icon);
        } else {
            findViewById(R.id.imageview_icon).setVisibility(View.GONE);
        }
        if (item.d1.length() > 0) {
            File file = new File(C.PATH + "/news_" + item.d1);
            if (!file.exists()) {
                if (Func.isNetworkAvailable(context)) {
                    download_image_task = new DownloadImageTask((ImageView) findViewById(R.id.imageview_icon));
                    download_image_task.execute(item.d1);
                }
            } else {
                ImageView imageview_icon = findViewById(R.id.imageview_icon);
                imageview_icon.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                imageview_icon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and links, and requires the base directory plus
     * a separator as a prefix, so a sibling directory whose name merely starts the same fails. For
     * example, the name "a/../../b" gives C.PATH/news_a/../../b, which resolves outside the base
     * and returns false. An IOException also returns false, so nothing is downloaded.
     */
    private static boolean isInsideBase(File file) {
        try {
            String base = new File(C.PATH + "/").getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class DownloadImageTask extends AsyncTask<String, Integer, Bitmap> {
        private final ImageView im;

        DownloadImageTask(ImageView im) {
            this.im = im;
        }

        /**
         * Returns null without downloading when the target falls outside the base directory.
         * Otherwise it downloads the image from the server's news folder into the cache file and
         * decodes it, which also yields null when the file is missing or unreadable.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            File file = new File(C.PATH + "/news_" + params[0]);
            if (!isInsideBase(file)) {
                return null;
            }
            Func.downloadFile("http://www.news-host.example/admin/news/" + params[0], file.getAbsolutePath());
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (context == null) {
                return;
            }
            findViewById(R.id.progress).setVisibility(View.GONE);
            if (result != null) {
                im.setImageBitmap(result);
                im.setVisibility(View.VISIBLE);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class GetNewsTask extends AsyncTask<Integer, Integer, News> {
        @Override
        protected News doInBackground(Integer... params) {
            FormBody body = new FormBody.Builder()
                    .add("action", "view")
                    .add("kindex", String.valueOf(params[0]))
                    .build();

            // The reply is one record split on C.SEPARATOR: "news" first, then note, des, d1,
            // smalldes, sort_index, kind and kindex. Any other first field, or an empty reply,
            // gives null and nothing is shown. A reply with fewer than eight fields, or a
            // non-numeric number field, throws here.
            String data = Func.sendData(body);
            if (data.length() > 0) {
                String[] arr = data.split(C.SEPARATOR);
                if (arr[0].equals("news")) {
                    News item = new News();
                    item.note = arr[1];
                    item.des = arr[2];
                    item.d1 = arr[3];
                    item.smalldes = arr[4];
                    item.sort_index = Integer.valueOf(arr[5]);
                    item.kind = Integer.valueOf(arr[6]);
                    item.kindex = Integer.valueOf(arr[7]);
                    item.des = item.des.replace(C.COMMA, C.NEWLINE);
                    return item;
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(News result) {
            if (context == null) {
                return;
            }
            findViewById(R.id.progress).setVisibility(View.GONE);
            if (result != null) {
                showNews(result);
            }
        }
    }

}
