/*
 * Runs in the background, polling the server every 20 seconds for new messages, storing them in
 * TableMain, caching their images and posting a notification for each. The first onStartCommand
 * opens the database and starts a Handler loop, which launches MessageTask only when no earlier
 * task is running, the network is up and a password_code is set. Before each message fetch the
 * task also uploads an error log file if one exists. From Android O on, the service runs in the
 * foreground with an ongoing notification.
 */
package com.garnoro;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import okhttp3.FormBody;

public class MainService extends Service {
    /**
     * Bound to the looper of the thread that constructs the service, so every run of the loop is
     * posted to that thread.
     */
    private final Handler handler = new Handler();
    private TableMain db;
    private Context context = this;
    /**
     * Cleared while a MessageTask runs so the next poll does not start a second one.
     */
    private boolean update_enabled = true;

    private final Runnable runnable = new Runnable() {
        public void run() {
            // onDestroy sets context to null, which ends the loop because nothing is reposted.
            if(context==null) return;

            if (update_enabled && Func.isNetworkAvailable(context) && C.password_code.length()>0)
                new MessageTask().execute(0);

            // Reposts itself 20000 ms later whether or not a task was started.
            handler.postDelayed(this, 20000);
        }
    };

    public void onCreate() {
        super.onCreate();
        // From API 26 the notification needs a channel; the service then calls startForeground
        // with C.pending_intent_counter as the notification id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = context.getString(R.string.app)+"_id";
            CharSequence channelName = context.getString(R.string.app);
            // IMPORTANCE_NONE keeps this channel's notifications from being shown.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
            Notification notification = new NotificationCompat.Builder(context, channelId)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.statusbar)
                    .setContentTitle(context.getString(R.string.app))
                    .setPriority(NotificationManager.IMPORTANCE_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE).build();
            startForeground(C.pending_intent_counter, notification);
        }
    }

    @Override
    public void onDestroy() {
        if(db!=null) db.close();
        context = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a later start finds the database open and the poll loop running
        if (db != null) return START_STICKY;
        db = new TableMain(context);
        db.open();

        handler.post(runnable);
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to restart the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    private static boolean isInPath(File file) {
        try {
            String base = new File(C.PATH).getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @SuppressLint("StaticFieldLeak")
    class MessageTask extends AsyncTask<Integer, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(final Integer... params) {
            update_enabled = false;
            // start debug code
            try {
                // If error.txt under C.PATH holds any text, it is posted as action=debug with the
                // app name as title, and the file is deleted only when the reply is exactly "ok",
                // so a failed send is retried on the next poll.
                File error_file = new File(C.PATH + "/error.txt");
                if (error_file.exists()) {
                    StringBuilder error = new StringBuilder();
                    BufferedReader br = new BufferedReader(new FileReader(error_file));
                    String line;
                    while ((line = br.readLine()) != null) {
                        error.append(line).append('\n');
                    }
                    br.close();

                    String txt = error.toString();
                    if (txt.length() > 0) {
                        Log.d("msg", "sending error log...");
                        FormBody.Builder f = new FormBody.Builder();
                        f.add("action", "debug");
                        f.add("password_code", C.password_code);
                        f.add("description", txt);
                        f.add("title", getString(R.string.app));
                        if (Func.sendData(f.build(), "https://www.debug-host.example/debug.php").equals("ok"))
                            error_file.delete();
                    }
                }
            } catch (Exception e) {
                // Any failure here is logged and swallowed, so the message fetch below still runs.
                Log.e("msg", "error", e);
            }
            // end debug code

            FormBody.Builder f = new FormBody.Builder();
            f.add("action", "message");
            f.add("password_code", C.password_code);
            // Parsing matches ListMessage's task: lines on C.NEWLINE, fields on C.SEPARATOR, only
            // "message" lines, giving description, date, image name and kindex.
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

                        mes.description = mes.description.replace(C.COMMA, C.NEWLINE);

                        if (mes.image.length() > 0) {
                            File file = new File(C.PATH + "/message_" + mes.image);
                            if (!file.exists() && isInPath(file))
                                Func.downloadFile("http://www.app-server.example/admin/message/" + mes.image, file.getAbsolutePath());
                        }
                        db.addMessage(mes);

                        Intent notificationIntent = new Intent(context, ListMessage.class);
                        // The notification text is the description before its first "="; for
                        // "Title=Body" it reads Title, and tapping it opens ListMessage.
                        C.sendNotification(context, mes.description.split("=")[0], notificationIntent);
                    }
                }
            }
            update_enabled = true;
            return true;

        }
    }

}
