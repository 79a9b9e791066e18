/*
 * Shows the user's messages from the local TableMain store and lets one be removed by long press.
 * On create it either fetches fresh messages in GetMessageTask, stores them and then lists them,
 * or lists the stored ones at once when offline; both paths end in listMessage. The progress view
 * acts as a busy flag: back and click handling ignore input while it is visible. The menu overlay
 * lin_menu is shared between the long-press handler, its remove button and the back key.
 */
package com.garnoro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;

import okhttp3.FormBody;

public class ListMessage extends AppCompatActivity {
    /**
     * Set to null in onDestroy so the task's onPostExecute can tell the screen is gone.
     */
    private Context context = this;
    private TableMain db;
    private MessageData adapter;
    private GetMessageTask get_message_task = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.db = new TableMain(context);
        this.db.open();

        setContentView(R.layout.list_message);

        adapter = new MessageData(this.context);

        ((ListView) findViewById(R.id.listview)).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // The remove button's listener is replaced on each long press, so it always acts
                // on the position of the most recent long press.
                findViewById(R.id.lin_remove_message).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletes by the message's kindex before the row is dropped from the list,
                        // since after the removal the position would point at the next row.
                        db.runSql("delete from message where (kindex='" + adapter.array.get(position).kindex + "')");
                        adapter.array.remove(position);
                        ((BaseAdapter) ((ListView) findViewById(R.id.listview)).getAdapter()).notifyDataSetChanged();
                        findViewById(R.id.lin_menu).setVisibility(View.GONE);
                        // Closes the screen once the last message is removed, rather than showing
                        // an empty list.
                        if (adapter.array.size() == 0) {
                            finish();
                        }
                    }
                });
                findViewById(R.id.lin_menu).setVisibility(View.VISIBLE);
                return true;
            }
        });
        ((ListView) findViewById(R.id.listview)).setAdapter(adapter);


        Func.applyTypeface(Func.getParentView(findViewById(R.id.imageview_back)),Func.getTypeface(this));

        // Offline, only messages already stored are listed; online, listMessage runs after the
        // fetch finishes.
        if(Func.isNetworkAvailable(context)) {
            get_message_task = new GetMessageTask();
            get_message_task.execute(0);
        }
        else listMessage();
    }

    public void onBackPressed() {
        // While a fetch is running back does nothing, and when the remove menu is open back only
        // closes it.
        if (findViewById(R.id.progress).getVisibility() == View.VISIBLE) return;
        if (findViewById(R.id.lin_menu).getVisibility() == View.VISIBLE) {
            findViewById(R.id.lin_menu).setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Cancels the fetch so its callbacks skip work for a destroyed screen; closeAfterTasks is
        // used rather than a direct close.
        if (get_message_task != null) get_message_task.cancel(true);
        db.closeAfterTasks();
        // When C.is_app_run is false, leaving this screen opens HomeUser.
        if (!C.is_app_run) startActivity(new Intent(context, HomeUser.class));
        context = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        overridePendingTransition(R.anim.pull_in, R.anim.pull_out);
        super.onResume();
    }

    @SuppressLint("StaticFieldLeak")
    private class GetMessageTask extends AsyncTask<Integer, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(final Integer... params) {
            // Posts action=message with password_code and splits the reply into lines on
            // C.NEWLINE, each line into fields on C.SEPARATOR; only lines whose first field is
            // "message" are read, fields 1 to 4 giving description, date, image name and kindex.
            // For example a line of message, Hi, a date, p.jpg and 7 yields kindex 7 and a cache
            // file message_p.jpg under C.PATH.
            FormBody.Builder f = new FormBody.Builder();
            f.add("action", "message");
            f.add("password_code", C.password_code);
            String res = Func.sendData(f.build());
            if (res.length() > 0) {
                String[] messages = res.split(C.NEWLINE);
                for (String message : messages) {
                    String[] props = message.split(C.SEPARATOR);
                    if (props[0].equals("message")) {
                        Message mes = new Message();
                        mes.description = props[1];
                        mes.cdate = props[2];
                        mes.image = props[3];
                        mes.kindex = Integer.valueOf(props[4]);

                        // Server text carries C.COMMA where a line break belongs.
                        mes.description = mes.description.replace(C.COMMA, C.NEWLINE);

                        if (mes.image.length() > 0) {
                            File file = new File(C.PATH + "/message_" + mes.image);
                            // Downloads only images not yet cached whose resolved file stays
                            // inside C.PATH.
                            if (!file.exists() && isInPath(file))
                                Func.downloadFile("http://www.app-server.example/admin/message/" + mes.image, file.getAbsolutePath());
                        }

                        db.addMessage(mes);
                    }
                }
            }

            // Always true, so onPostExecute relists whenever the screen still exists.
            return true;

        }

        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        protected void onPostExecute(Boolean result) {
            // The screen was destroyed while the task ran.
            if (context == null) return;
            findViewById(R.id.progress).setVisibility(View.GONE);
            if (result) listMessage();
        }
    }

    public void onClick(View v) {
        // Both the back image and the menu overlay go through onBackPressed, so a tap on the
        // overlay closes the menu.
        if (findViewById(R.id.progress).getVisibility() == View.VISIBLE) return;

        if (v.getId() == R.id.imageview_back) onBackPressed();
        if (v.getId() == R.id.lin_menu) onBackPressed();
    }

    /**
     * True only when the canonical path lies under the canonical C.PATH followed by a separator,
     * so C.PATH itself or a sibling sharing its prefix gives false; any IOException also gives
     * false.
     */
    private static boolean isInPath(File file) {
        try {
            String base = new File(C.PATH).getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void listMessage() {
        // Reloads from the database ordered by kindex, so the highest kindex comes last, and then
        // scrolls to that last row.
        adapter.array.clear();
        adapter.array = db.searchMessage("order by kindex asc", true);
        ((BaseAdapter) ((ListView) findViewById(R.id.listview)).getAdapter()).notifyDataSetChanged();

        // Marks every stored message as status 1 once the list is shown.
        db.runSql("update message set status='1'");

        ((ListView) findViewById(R.id.listview)).setSelection(((ListView) findViewById(R.id.listview)).getCount() - 1);

        if (adapter.array.size() > 0)
            findViewById(R.id.txt_no_message).setVisibility(View.GONE);
        else
            findViewById(R.id.txt_no_message).setVisibility(View.VISIBLE);

    }
}
