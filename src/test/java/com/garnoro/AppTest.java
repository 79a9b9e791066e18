package com.garnoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.SharedPreferences;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Random;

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
}
