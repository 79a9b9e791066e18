/*
 * Runs the app under Robolectric the way a device would. The constructor starts a local server
 * process if nothing listens on port 80, registers outside activities for dial, tg:, crop and
 * chooser intents, and launches the launcher activity. Each action ends in settle, which loops
 * until the main looper is idle and there is no started service, started activity, finishing
 * activity or new permission request left. Activities are kept on a stack of controllers with
 * back-stack lifecycle order, and services are created once per class and reused. Toasts,
 * notifications, handed-over intents and SMS lines from the server log build up for report and for
 * the tests' lists.
 */
package com.garnoro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The phone's part for the app under Robolectric: it starts Begin, then only what the app asks
 * for (its activities and services), finishes and resumes them, allows permission requests, lets
 * time pass, and stands in for the dialer, share, telegram, camera/gallery and crop apps. What
 * the app shows or hands over is collected in {@link #report()}. Used by Start and by the tests.
 */
public class Phone {
    /**
     * Output of the server process; collect reads only the bytes added after logSeen.
     */
    static final File SERVER_LOG = new File("target/server.log");
    /**
     * Static, so one server process serves every Phone in the JVM.
     */
    private static Process server;

    final Application app = RuntimeEnvironment.getApplication();
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    final Map<Class<?>, Service> services = new HashMap<>();
    final List<String> toasts = new ArrayList<>();
    final List<String> handed = new ArrayList<>();
    /**
     * Toasts, notifications and permission requests already handled, compared by identity, so each
     * one is reported or answered only once.
     */
    private final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    private final StringBuilder news = new StringBuilder();
    /**
     * The intent waiting for a result and the activity that started it; handOver sets both and
     * pick consumes them.
     */
    private Intent pending;
    private Activity pendingFrom;
    /**
     * Number of bytes of SERVER_LOG already read.
     */
    private long logSeen;

    /** Starts the server stand-in unless one listens already, then the app from its launcher. */
    public Phone() throws Exception {
        startServer();
        // Log bytes written before this Phone are skipped, so it reports only its own lines.
        logSeen = SERVER_LOG.length();
        // frames come as time passes, not all at once, so endless animations don't stall the looper
        ShadowChoreographer.setPaused(true);
        // Each new Phone wraps whatever handler is current at that time, prints the crash, and
        // then passes it on to that handler.
        Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.out.println("the app stopped:");
            e.printStackTrace(System.out);
            appHandler.uncaughtException(thread, e);
        });
        // Each host registers a component in package host.<name> with one intent filter, so the
        // package manager resolves these intents to an outside app.
        host("dialer", Intent.ACTION_DIAL, "tel", null);
        host("telegram", Intent.ACTION_VIEW, "tg", null);
        host("crop", "com.android.camera.action.CROP", null, "image/*");
        host("chooser", Intent.ACTION_CHOOSER, null, null);
        // The launcher intent is launched directly rather than through settle's queue of started
        // activities.
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
    }

    static synchronized void startServer() throws Exception {
        if (listening()) return;
        SERVER_LOG.getParentFile().mkdirs();
        // Runs stubs/server/Server.java with the current JDK's java launcher. Standard output and
        // error both go to SERVER_LOG, which replaces its earlier contents.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/Server.java")
                .redirectErrorStream(true).redirectOutput(SERVER_LOG).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls every 100 ms for at most 600 tries, about 60 s; if nothing ever listens, it
        // returns anyway.
        for (int i = 0; i < 600 && !listening(); i++) Thread.sleep(100);
    }

    private static boolean listening() {
        // Any failure to connect counts as not listening.
        try (Socket s = new Socket("127.0.0.1", 80)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void host(String name, String action, String scheme, String type) throws Exception {
        ComponentName c = new ComponentName("host." + name, "host." + name + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) f.addDataScheme(scheme);
        if (type != null) f.addDataType(type);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
    }

    public Activity top() {
        // The activity of the top controller, or null once the stack is empty.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private void launch(Intent intent) throws ClassNotFoundException {
        Activity previous = top();
        // Follows the system order: the old top is paused, the new activity is created, started
        // and resumed, and then the old one is stopped. A finishing top is left for settle to tear
        // down.
        if (previous != null && !previous.isFinishing()) stack.get(stack.size() - 1).pause();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        if (previous != null && !previous.isFinishing()) stack.get(stack.size() - 2).stop();
    }

    /** Runs what is due now and serves whatever the app asked the phone for, until nothing is left. */
    public void settle() throws Exception {
        for (boolean busy = true; busy; ) {
            // All due main-looper work runs first, so the requests it posts are served in the same
            // pass.
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                startService(intent);
            }
            List<Intent> started = new ArrayList<>();
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) started.add(0, intent);
            Map<Intent, Integer> codes = new IdentityHashMap<>();
            ShadowActivity.IntentForResult r;
            while (top() != null && (r = shadowOf(top()).getNextStartedActivityForResult()) != null) codes.put(r.intent, r.requestCode);
            for (Intent i : started) {
                busy = true;
                // Intents for this app's own components become activities on the stack. Permission
                // intents are skipped because the request is answered below. All other intents go
                // to handOver, which waits for a result only if the intent was started for one
                // with a non-negative code.
                if (i.getComponent() != null && app.getPackageName().equals(i.getComponent().getPackageName())) launch(i);
                else if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) handOver(i, codes.containsKey(i) && codes.get(i) >= 0);
            }
            // Walks down from the top and removes finishing activities. Only a removed top is
            // paused first, and the one beneath it is restarted and resumed before the finished
            // one is stopped and destroyed.
            for (int k = stack.size() - 1; k >= 0; k--) {
                ActivityController<? extends Activity> c = stack.get(k);
                if (!c.get().isFinishing()) continue;
                busy = true;
                boolean wasTop = k == stack.size() - 1;
                if (wasTop) c.pause();
                stack.remove(k);
                if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
                c.stop().destroy();
            }
            Activity a = top();
            ShadowActivity.PermissionsRequest request = a == null ? null : shadowOf(a).getLastRequestedPermission();
            // Each new request is answered once by granting every permission asked for and
            // reporting zeros, the value of PackageManager.PERMISSION_GRANTED.
            if (request != null && seen.add(request)) {
                busy = true;
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            }
        }
        // Runs only after a pass in which nothing was left to serve.
        collect();
    }

    private void startService(Intent intent) throws ClassNotFoundException {
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        // The first start of a class creates its service; later starts reuse it and only call
        // onStartCommand.
        Service s = services.get(cls);
        if (s == null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> sc = (Class<? extends Service>) cls;
            s = Robolectric.buildService(sc, intent).create().get();
            services.put(cls, s);
        }
        // The start id passed is the number of distinct services so far, not a count per service.
        s.onStartCommand(intent, 0, services.size());
    }

    /** An intent for another app: the camera, gallery and crop wait for pick, the rest is printed. */
    private void handOver(Intent intent, boolean forResult) {
        // A chooser wraps the real intent in EXTRA_INTENT, and the wrapped one is printed so tests
        // see the actual action.
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Intent shown = inner != null ? inner : intent;
        // The line is built as action, then data and type if present, then " | " followed by each
        // of subject, text and stream that is set.
        StringBuilder s = new StringBuilder(shown.getAction());
        if (shown.getData() != null) s.append(' ').append(shown.getData());
        if (shown.getType() != null) s.append(' ').append(shown.getType());
        for (String key : new String[]{Intent.EXTRA_SUBJECT, Intent.EXTRA_TEXT, Intent.EXTRA_STREAM}) {
            Object v = shown.getExtras() == null ? null : shown.getExtras().get(key);
            if (v != null) s.append(" | ").append(v);
        }
        handed.add(s.toString());
        news.append("handed over: ").append(s).append('\n');
        // Only one request can wait at a time; a later one replaces it.
        if (forResult) {
            pending = intent;
            pendingFrom = top();
        }
    }

    /** Answers the waiting camera, gallery or crop request with this picture. */
    public void pick(File picture) throws Exception {
        if (pending == null) throw new IllegalStateException("no camera, gallery or crop request is waiting");
        Uri out = null;
        // A capture intent among a chooser's EXTRA_INITIAL_INTENTS supplies the output URI;
        // otherwise the pending intent's own EXTRA_OUTPUT is used.
        Parcelable[] initial = pending.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        if (initial != null) {
            for (Parcelable p : initial) {
                Intent i = (Intent) p;
                if (MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction())) out = i.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            }
        }
        if (out == null) out = pending.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] bytes = Files.readAllBytes(picture.toPath());
        // A file: URI is written directly and any other URI through the content resolver. With no
        // output URI, nothing is written and only the result is sent.
        if (out != null && "file".equals(out.getScheme())) {
            Files.write(new File(out.getPath()).toPath(), bytes);
        } else if (out != null) {
            try (OutputStream o = app.getContentResolver().openOutputStream(out)) {
                o.write(bytes);
            }
        }
        // pending is cleared before the result is delivered, so a request made while handling it,
        // such as a crop after the camera, can set it again during settle.
        Intent request = pending;
        pending = null;
        // Delivers RESULT_OK with an empty data intent to the activity that asked.
        shadowOf(pendingFrom).receiveResult(request, Activity.RESULT_OK, new Intent());
        settle();
    }

    /** Lets this much time pass: the main looper runs while background tasks get real time. */
    public void waitSeconds(double seconds) throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        // Runs seconds × 10 steps of 100 ms, rounded up. For example, 0.5 gives 5 steps and 0.25
        // gives 3.
        for (int step = 0; step < seconds * 10; step++) {
            // Before each step, waits up to 20 × 5 ms of real time while the AsyncTask pool is
            // busy or queued, so results from background threads reach the looper.
            for (int i = 0; i < 20 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            if (top() != null) draw(); // the screen is drawn, so scrolls and slides move on
            settle();
        }
    }

    public List<View> find(String id) {
        List<View> found = new ArrayList<>();
        int res = app.getResources().getIdentifier(id, "id", app.getPackageName());
        // Searches from the top activity's decor view and returns only visible matches, in
        // depth-first order.
        collectViews(top().getWindow().getDecorView(), res, found);
        return found;
    }

    private static void collectViews(View v, int id, List<View> out) {
        // A hidden view's whole branch is skipped. Adapter rows are not descended into, so ids
        // inside list rows are reached through the adapter instead.
        if (!v.isShown()) return;
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectViews(((ViewGroup) v).getChildAt(i), id, out);
        }
    }

    public View view(String id, int n) {
        List<View> found = find(id);
        // n counts visible matches in depth-first order; too few matches throws an exception that
        // names the id.
        if (found.size() <= n) throw new IllegalArgumentException("no visible view " + id + (n > 0 ? " " + n : ""));
        return found.get(n);
    }

    public void tap(String id, int n) throws Exception {
        view(id, n).performClick();
        settle();
    }

    public void type(String id, String text) throws Exception {
        View v = view(id, 0);
        // Focus is requested before setText, as a user would focus the field before typing.
        v.requestFocus();
        ((TextView) v).setText(text);
        settle();
    }

    public void item(String list, int n, boolean hold) throws Exception {
        ListView lv = (ListView) view(list, 0);
        // The row is built fresh from the adapter, so any position works even if it is not laid
        // out.
        View row = lv.getAdapter().getView(n, null, lv);
        // With hold set, the long-click listener is called directly, so one must be set on the
        // list.
        if (hold) lv.getOnItemLongClickListener().onItemLongClick(lv, row, n, lv.getAdapter().getItemId(n));
        else lv.performItemClick(row, n, lv.getAdapter().getItemId(n));
        settle();
    }

    public void back() throws Exception {
        // Only signals back; the finishing activity is removed by settle.
        top().onBackPressed();
        settle();
    }

    /** Opens the newest notification, as a tap on it does. */
    public void open() throws Exception {
        // The last entry of getAllNotifications is taken as the newest.
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        if (all.isEmpty()) throw new IllegalStateException("no notification");
        // The saved intent behind the content PendingIntent is launched straight onto the stack.
        launch(shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent());
        settle();
    }

    public void location(double latitude, double longitude) throws Exception {
        // A GPS fix with 5 m accuracy, whose wall time and elapsed-realtime are both set to now.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        settle();
    }

    private Bitmap draw() {
        View root = top().getWindow().getDecorView();
        // At least 1×1, because Bitmap.createBitmap rejects a width or height of 0, as before
        // layout.
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        return b;
    }

    public void shot(File png) throws Exception {
        waitSeconds(0.1); // a frame passes, so what changed is laid out
        try (FileOutputStream out = new FileOutputStream(png)) {
            draw().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The texts of a view tree, joined. */
    static String texts(View v) {
        // A TextView returns its own text; a group joins the non-empty texts of its visible
        // children with " | ".
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = ((ViewGroup) v).getChildAt(i);
                // Only VISIBLE children count; INVISIBLE and GONE children add nothing.
                String t = c.getVisibility() == View.VISIBLE ? texts(c) : "";
                if (t.length() > 0) s.append(s.length() > 0 ? " | " : "").append(t);
            }
        }
        return s.toString();
    }

    /** The current screen: the activity, then each visible view with an id. */
    public String show() {
        StringBuilder s = new StringBuilder(top().getClass().getSimpleName()).append('\n');
        describe(top().getWindow().getDecorView(), s, new HashMap<>());
        return s.toString();
    }

    private void describe(View v, StringBuilder s, Map<String, Integer> counts) {
        if (!v.isShown()) return;
        // Only ids whose top byte is 0x7f, the app's own resource range, are named. Other views
        // are not printed, but their children are still walked.
        if (v.getId() != View.NO_ID && v.getId() >>> 24 == 0x7f) {
            String name = app.getResources().getResourceEntryName(v.getId());
            // Repeated ids are numbered in tree order: the first prints bare and the second as "
            // 1", which matches n in view(id, n).
            int n = counts.merge(name, 1, Integer::sum) - 1;
            s.append("  ").append(name).append(n > 0 ? " " + n : "").append(" [").append(v.getClass().getSimpleName()).append(']');
            if (v instanceof CompoundButton) s.append(((CompoundButton) v).isChecked() ? " checked" : " unchecked");
            if (!v.isEnabled()) s.append(" disabled");
            if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) s.append(" image");
            if (v instanceof TextView) s.append(": ").append(((TextView) v).getText());
            s.append('\n');
            // Each adapter row is printed by position with its joined texts, since the tree walk
            // does not enter lists.
            if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
                AdapterView<?> list = (AdapterView<?>) v;
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    s.append("    ").append(i).append(": ").append(texts(list.getAdapter().getView(i, null, list))).append('\n');
                }
            }
        }
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), s, counts);
        }
    }

    /** Gathers new toasts, notifications and SMS lines of the stand-in since the last call. */
    private void collect() throws Exception {
        // The seen set keeps each toast from being reported twice across calls.
        for (Toast t : shadowOf(app).getShownToasts()) {
            if (seen.add(t)) {
                toasts.add(texts(t.getView()));
                news.append("toast: ").append(texts(t.getView())).append('\n');
            }
        }
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // A custom content view is inflated and its texts joined; otherwise the title extra is
            // used.
            if (seen.add(n)) news.append("notification: ").append(n.contentView != null ? texts(n.contentView.apply(app, null))
                    : n.extras.getCharSequence(Notification.EXTRA_TITLE)).append('\n');
        }
        // Reads only the bytes written after logSeen and keeps the lines that start with "SMS ".
        if (SERVER_LOG.length() > logSeen) {
            try (RandomAccessFile f = new RandomAccessFile(SERVER_LOG, "r")) {
                f.seek(logSeen);
                byte[] b = new byte[(int) (f.length() - logSeen)];
                f.readFully(b);
                logSeen = f.length();
                for (String line : new String(b, "UTF-8").split("\n")) if (line.startsWith("SMS ")) news.append(line).append('\n');
            }
        }
    }

    /** What happened since the last call, a line each. */
    public String report() {
        String s = news.toString();
        // The buffer is emptied, so each call returns only what happened since the previous one.
        news.setLength(0);
        return s;
    }

    /** The SMS code the stand-in last sent to this mobile. */
    public static String smsCode(String mobile) throws Exception {
        String code = null;
        // Scans the whole log and keeps the last matching line, so a resent code overrides earlier
        // ones. The code is the text after the last space, and the result is null if no line
        // matches.
        for (String line : Files.readAllLines(SERVER_LOG.toPath())) {
            if (line.startsWith("SMS " + mobile + " ")) code = line.substring(line.lastIndexOf(' ') + 1);
        }
        return code;
    }
}
