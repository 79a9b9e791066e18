/*
 * Tests behaviour across the whole account. Sign-out must clear memory, preferences and every
 * local table, and the next start must behave as a first run with a new password code. The
 * support, invite and tg: entries in the menu must hand intents to outside apps. An uncaught
 * exception must be written to error.txt, and that file must be gone within about twenty seconds.
 */
package com.garnoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.CountDownLatch;

/** J15 sign-out, J16 outside apps, J17 crash report. */
public class SessionTest extends AppTest {
    @Test
    public void signOutWipesTheAccountAndTheNextStartIsAFirstRun() throws Exception {
        String mobile = newMobile();
        customer(mobile, "Customer");
        // The old password code is kept so the test can check that the next start creates a
        // different one.
        String password = C.password_code;
        assertEquals(mobile, setting().getString("mobile", ""));
        phone.back();
        phone = new Phone();
        CountDownLatch go = holdTasks();
        phone.waitSeconds(5); // the start opens the home, whose sync waits
        // Sign-out runs while held background writes are being released, so late writes must not
        // refill the wiped data.
        leaveWhileWriting(go, () -> menu("signout"));
        // No activity remains, because sign-out finishes the whole stack.
        assertNull(phone.top());
        assertEquals("", C.mobile);
        assertEquals("", C.password_code);
        assertEquals("", setting().getString("mobile", "x"));
        assertEquals("", setting().getString("password_code", "x"));
        TableMain db = new TableMain(phone.app);
        db.open();
        // The table name is the assertion message, so a failure names the table that still has
        // rows.
        for (String table : new String[]{"user", "message", "news", "bid", "basket", "sublist"}) assertEquals(table, 0, db.takeCount(table, ""));
        db.close();

        phone = new Phone();
        phone.waitSeconds(5);
        assertEquals("Begin", phone.top().getClass().getSimpleName());
        assertTrue(shown("btn_signin_user"));
        assertFalse(C.password_code.isEmpty());
        assertNotEquals(password, C.password_code);
    }

    @Test
    public void supportInviteAndTelegramAreHandedToApps() throws Exception {
        phone.tap("btn_signin_user", 0);
        menu("lin_support");
        menu("invite");
        menu("telegram");
        assertEquals(3, phone.handed.size());
        assertTrue(phone.handed.get(0).startsWith(Intent.ACTION_DIAL + " tel:"));
        assertTrue(phone.handed.get(1).startsWith(Intent.ACTION_SEND + " */* | " + phone.app.getString(R.string.invite_title)
                + " | " + phone.app.getString(R.string.invite_description)));
        assertTrue(phone.handed.get(2).startsWith(Intent.ACTION_VIEW + " tg://"));

        // Removing the dialer's intent filter leaves nothing to handle ACTION_DIAL, so the support
        // entry hands nothing over and the count stays at 3.
        Shadows.shadowOf(phone.app.getPackageManager()).clearIntentFilterForActivity(new ComponentName("host.dialer", "host.dialer.Main"));
        menu("lin_support");
        assertEquals(3, phone.handed.size());
    }

    @Test
    public void crashIsWrittenToErrorTxtAndPostedByTheService() throws Exception {
        // This manager turns System.exit into a SecurityException that carries the exit status and
        // allows every other check. The crash handler's exit can then be asserted without ending
        // the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("test crash"));
        } catch (SecurityException exited) {
            assertEquals("exit 0", exited.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        File report = new File(C.PATH, "error.txt");
        assertTrue(new String(Files.readAllBytes(report.toPath())).startsWith("java.lang.IllegalStateException: test crash"));
        // 21 seconds of app time pass, with background tasks running, after which the report file
        // must no longer exist.
        phone.waitSeconds(21);
        assertFalse(report.exists());
    }
}
