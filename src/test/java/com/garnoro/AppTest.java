package com.garnoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

/** Starts the app from its launcher on the phone stand-in, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    protected Phone phone;

    @Before
    public void startApp() throws Exception {
        // each test gets new storage folders, while FileProvider keeps the first test's paths
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        phone = new Phone();
        phone.waitSeconds(5);
    }

    protected String text(String id) {
        return text(id, 0);
    }

    protected String text(String id, int n) {
        return ((TextView) phone.view(id, n)).getText().toString();
    }

    protected boolean shown(String id) {
        return !phone.find(id).isEmpty();
    }

    protected SharedPreferences setting() {
        return phone.app.getSharedPreferences("setting", 0);
    }

    protected static String newMobile() {
        return "0912" + (1000000 + new Random().nextInt(9000000));
    }

    /** Opens the home screen's drawer and taps that item. */
    protected void menu(String item) throws Exception {
        phone.tap("imageview_settings", 0);
        phone.waitSeconds(1);
        phone.tap(item, 0);
    }

    /** Signs in on the open Signin screen by the code the server stand-in sent. */
    protected void signIn(String mobile, String name) throws Exception {
        assertEquals("Signin", phone.top().getClass().getSimpleName());
        phone.type("edittext_mobile", mobile);
        phone.type("edittext_name", name);
        phone.tap("btn_send", 0);
        phone.waitSeconds(1);
        String code = Phone.smsCode(mobile);
        assertNotNull(code);
        phone.type("edittext_code", code);
        phone.tap("btn_check", 0);
        phone.waitSeconds(1);
    }

    /** A customer: Begin's customer button, then sign-in from the drawer; ends on HomeUser. */
    protected void customer(String mobile, String name) throws Exception {
        phone.tap("btn_signin_user", 0);
        phone.waitSeconds(2);
        menu("signin");
        signIn(mobile, name);
        phone.waitSeconds(2);
    }

    /** A worker: Begin's worker button, sign-in; ends on HomeWorker. */
    protected void worker(String mobile, String name) throws Exception {
        phone.tap("btn_signin_worker", 0);
        signIn(mobile, name);
        phone.waitSeconds(2);
    }

    /**
     * Holds AsyncTask's serial executor once the tasks before it are done: the app's tasks started
     * from now on wait until go is counted down.
     */
    protected static CountDownLatch holdTasks() {
        CountDownLatch go = new CountDownLatch(2);
        AsyncTask.execute(() -> {
            go.countDown();
            try {
                go.await();
            } catch (InterruptedException ignored) {
            }
        });
        return go;
    }

    protected interface Step {
        void run() throws Exception;
    }

    /**
     * Leaves the top screen while its task, held by holdTasks, waits for the screen's database,
     * then lets the task go on to its end: the app must not crash.
     */
    protected void leaveWhileWriting(CountDownLatch go) throws Exception {
        leaveWhileWriting(go, () -> phone.top().finish());
    }

    /** As above, the screen left by that step (a sign-out, say), whose own writes are kept. */
    protected void leaveWhileWriting(CountDownLatch go, Step leave) throws Exception {
        Activity screen = phone.top();
        Field field = screen.getClass().getDeclaredField("db");
        field.setAccessible(true);
        SQLiteDatabase db = ((TableMain) field.get(screen)).getWritableDatabase();
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler app = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            for (int i = 0; i < 200 && go.getCount() > 1; i++) Thread.sleep(50);
            db.beginTransactionNonExclusive(); // the task waits for the database until this ends
            go.countDown();
            for (int i = 0; i < 200 && !taskWaitsForDatabase(); i++) Thread.sleep(50);
            assertTrue(taskWaitsForDatabase());
            leave.run();
            phone.settle();
            db.setTransactionSuccessful();
            db.endTransaction();
            awaitTasks();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(app);
        }
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    protected boolean locationUpdates() {
        return !shadowOf((LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE))
                .getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty();
    }

    /** The stand-in's log lines for this account's requests of that action. */
    protected List<String> sent(String action) throws Exception {
        String prefix = "> " + action + " user " + C.user_index + " ";
        List<String> lines = Files.readAllLines(Phone.SERVER_LOG.toPath());
        lines.removeIf(l -> !l.startsWith(prefix));
        return lines;
    }

    /** Waits, with the clock stopped, until the app's background tasks are done, then settles. */
    protected void awaitTasks() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 200 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) Thread.sleep(50);
        phone.settle();
    }

    private static boolean taskWaitsForDatabase() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            boolean waits = false, task = false;
            for (StackTraceElement e : stack) {
                waits |= e.getMethodName().endsWith("waitForConnection");
                task |= e.getMethodName().equals("doInBackground");
            }
            if (waits && task) return true;
        }
        return false;
    }
}
