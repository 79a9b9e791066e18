/*
 * Application class that prepares process-wide state before any screen runs. It installs a crash
 * handler that writes a report to error.txt under PATH, chooses that storage folder, loads the
 * account fields from the setting preferences into static fields and starts MainService. Screens
 * read and change the static fields directly; a change lasts only for the process unless it is
 * written back to preferences. It also provides helpers that post a notification with a custom
 * layout and show a toast in the app typeface.
 */
package com.garnoro;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class C extends Application {
    /**
     * The report is the throwable's toString, then for each stack frame two newlines and
     * file>>method>>line, such as Begin.java>>onCreate>>114. When a cause exists, its frames
     * replace the outer ones.
     */
    private final Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            StringBuilder errorReport = new StringBuilder(throwable.toString());
            StackTraceElement[] arr;
            if (throwable.getCause() != null)
                arr = throwable.getCause().getStackTrace();
            else
                arr = throwable.getStackTrace();

            for (StackTraceElement element : arr) {
                errorReport.append(C.NEWLINE).append(C.NEWLINE);
                errorReport.append(element.getFileName());
                errorReport.append(">>");
                errorReport.append(element.getMethodName());
                errorReport.append(">>");
                errorReport.append(element.getLineNumber());
            }
            String report = errorReport.toString();

            try {
                // FileOutputStream truncates the file, so error.txt holds only the most recent
                // crash.
                File file = new File(C.PATH + "/error.txt");
                Log.d("msg", String.valueOf(file.createNewFile()));
                OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file));
                writer.write(report);
                writer.close();
            } catch (Exception ex) {
                Log.e("msg", "error", ex);
            }

            // Ends the process after writing the report, without handing the exception to any
            // earlier handler.
            System.exit(0);
        }
    };

    private static final boolean is_test = false;

    public static final String FONT_FARSI = "farsi.ttf";
    /**
     * Splits the fields within one server reply line; the records themselves are separated by
     * NEWLINE.
     */
    public static final String SEPARATOR = "~";
    /**
     * Stands for a line break inside a text field of a reply.
     */
    public static final String COMMA = "::";
    public static final String NEWLINE = "\n";

    public static final String PHONE = "09120000000";
    public static final String MAIN_URL = "https://www.app-server.example";
    public static final String SEND_URL = MAIN_URL + "/admin/server.php";

    /**
     * Empty until onCreate sets it; used as the folder for error.txt and cached images.
     */
    public static String PATH = "";

    /**
     * Next request code and notification id, loaded from preferences with 2000 as the first value
     * so numbers keep growing across restarts.
     */
    public static int pending_intent_counter;

    public static int user_index = 0;
    public static int kind = 0;
    public static int credit = 0;
    public static String sublist_index = "";
    public static String password_code = "";

    public static String mobile = "";
    public static String name = "";
    /**
     * Default coordinates, not loaded from preferences; signup sends these values unless they are
     * changed in memory first.
     */
    public static double latitude = 35.5;
    public static double longitude = 51.5;

    public static String address = "";
    public static String melli_code = "";
    public static String univ = "";
    public static String work = "";

    public static String cdate = "";
    public static String cdate_start = "";
    /**
     * Stays true unless a server data line turns it off.
     */
    public static boolean sell_enable = true;

    public static boolean is_app_run = false;

    private static Intent intent_service;

    @Override
    public void onCreate() {
        Thread.setDefaultUncaughtExceptionHandler(handler);

        // Below KitKat a garnoro folder on shared external storage is created if missing; from
        // KitKat on, the app-specific external files directory is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            PATH = Environment.getExternalStorageDirectory().getPath() + "/garnoro";
            File path = new File(PATH);
            if (!path.exists()) {
                path.mkdirs();
            }
        } else {
            PATH = getExternalFilesDir(null).toString();
        }

        // Restores the stored account; the defaults of 0 and empty strings mean no account yet,
        // and Begin reads an empty mobile as not signed in.
        SharedPreferences setting = getSharedPreferences("setting", MODE_PRIVATE);
        pending_intent_counter = setting.getInt("pending_intent_counter", 2000);
        user_index = setting.getInt("user_index", 0);
        kind = setting.getInt("kind", 0);
        credit = setting.getInt("credit", 0);

        password_code = setting.getString("password_code", "");
        mobile = setting.getString("mobile", "");
        name = setting.getString("name", "");
        address = setting.getString("address", "");
        melli_code = setting.getString("melli_code", "");
        univ = setting.getString("univ", "");
        work = setting.getString("work", "");
        cdate_start = setting.getString("cdate_start", "");
        sublist_index = setting.getString("sublist_index", "");

        // From Android O a service started in the background must go through
        // startForegroundService.
        intent_service = new Intent(getBaseContext(), MainService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent_service);
        } else {
            startService(intent_service);
        }

        super.onCreate();
    }

    @Override
    public void onTerminate() {
        stopService(intent_service);
        super.onTerminate();
    }

    public static void sendNotification(Context context, String text, Intent intent) {
        // The channel id is the app name plus _id, and it is also set as the channel's description
        // text.
        String name = context.getString(R.string.app) + "_id";
        String desc = context.getString(R.string.app);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O, and creating one again with the same id is allowed,
        // so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(name, desc, importance);
            channel.setDescription(name);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }

        RemoteViews notificationLayout = new RemoteViews(context.getPackageName(), R.layout.statusbar);
        notificationLayout.setTextViewText(R.id.txt_title, text);

        // Each call uses two counter values: counter 2000 gives request code 2000 and notification
        // id 2001, leaving 2002. Distinct request codes keep earlier pending intents from being
        // reused, and distinct ids keep earlier notifications shown.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, pending_intent_counter++, intent, 0);
        Notification notification = new NotificationCompat.Builder(context, name)
                .setTicker(context.getString(R.string.app))
                .setSmallIcon(R.drawable.statusbar)
                .setContent(notificationLayout)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSound(null)
                .build();
        manager.notify(pending_intent_counter++, notification);

        // Saved after each notification so the next process continues from the new value.
        SharedPreferences.Editor editor = context.getSharedPreferences("setting", MODE_PRIVATE).edit();
        editor.putInt("pending_intent_counter", pending_intent_counter);
        editor.apply();
    }

    public static void showToast(Activity activity, String text) {
        View layout = activity.getLayoutInflater().inflate(R.layout.toast, null);
        Toast toast = new Toast(activity.getBaseContext());
        toast.setView(layout);
        // Text over 40 characters gets the long duration: a 41-character text shows long and a
        // 40-character text short.
        if (text.length() > 40) {
            toast.setDuration(Toast.LENGTH_LONG);
        } else {
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        ((TextView) toast.getView().findViewById(R.id.txt_toast)).setText(text);
        Func.applyTypeface(Func.getParentView(toast.getView()), Func.getTypeface(activity.getBaseContext()));
        toast.show();
    }
}
