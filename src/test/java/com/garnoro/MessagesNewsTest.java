/*
 * Tests the message service, the offline message list and its removal, the help and about pages,
 * and that leaving the message or help screen while its background write waits does not crash the
 * app. Time is moved on with waitSeconds, and server requests are counted from the request log
 * through sent.
 */
package com.garnoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import org.junit.Test;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** J13 messages and their notification, J14 help and news. */
public class MessagesNewsTest extends AppTest {
    @Test
    public void serviceFetchesMessagesAndItsNotificationOpensTheList() throws Exception {
        // 21 seconds lets the service poll once and store the single message together with its
        // image.
        phone.waitSeconds(21);
        TableMain db = new TableMain(phone.app);
        db.open();
        List<Message> stored = db.searchMessage("", false);
        assertEquals(1, stored.size());
        Message m = stored.get(0);
        assertEquals(0, m.status);
        assertTrue(new File(C.PATH, "message_" + m.image).exists());
        // The notification shows the part of the description before its first "="; the list below
        // shows it with each "=" as a line break.
        assertTrue(phone.report().contains("notification: " + m.description.split("=")[0] + "\n"));

        int polls = sent("message").size();
        phone.app.startService(new Intent(phone.app, MainService.class)); // a second start
        phone.waitSeconds(1);
        // A second start of MainService must not add a polling loop, so the message request count
        // stays the same.
        assertEquals(polls, sent("message").size()); // no second poll loop

        // With no active network the app treats itself as offline.
        shadowOf((ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        phone.open(); // offline, the stored messages are listed
        assertEquals("ListMessage", phone.top().getClass().getSimpleName());
        phone.waitSeconds(1);
        ListView list = (ListView) phone.view("listview", 0);
        assertEquals(1, list.getCount());
        assertTrue(Phone.texts(list.getAdapter().getView(0, null, list)).startsWith(m.description.replace("=", "\n")));
        // Showing the list moves every message off status 0.
        assertEquals(0, db.takeCount("message", "where (status='0')"));

        // A long press offers removal; afterwards the table is empty and HomeUser is on top.
        phone.item("listview", 0, true);
        phone.tap("lin_remove_message", 0);
        assertEquals(0, db.takeCount("message", ""));
        db.close();
        assertEquals("HomeUser", phone.top().getClass().getSimpleName());
    }

    @Test
    public void helpListsItsKindAndAboutIsFetchedThenShownWithItsCachedImage() throws Exception {
        phone.tap("btn_signin_user", 0);
        menu("help");
        phone.waitSeconds(1);
        TableMain db = new TableMain(phone.app);
        db.open();
        List<News> help = db.searchNews("where (kind='1') order by sort_index asc", false);
        ListView list = (ListView) phone.view("listview", 0);
        assertEquals(help.size(), list.getCount());
        phone.item("listview", 0, false);
        phone.waitSeconds(1);
        assertEquals(help.get(0).des, text("txt_desc"));
        assertTrue(shown("imageview_icon"));
        phone.back();
        phone.back();

        menu("about");
        phone.waitSeconds(1);
        assertEquals("ViewNews", phone.top().getClass().getSimpleName());
        // The about page, kindex 47, is fetched and shown without being stored as a news row;
        // reopening shows the same text and image.
        assertTrue(db.searchNews("where (kindex='47')", false).isEmpty());
        db.close();
        String about = text("txt_desc");
        assertFalse(about.isEmpty());
        assertTrue(shown("imageview_icon"));
        phone.back();
        menu("about");
        phone.waitSeconds(1);
        assertEquals(about, text("txt_desc"));
        assertTrue(shown("imageview_icon"));
    }

    @Test
    public void messagesAndHelpLeftWhileTheirTaskStoresCrashNot() throws Exception {
        phone.tap("btn_signin_user", 0);
        // Signing out makes the next start a first run, so its message counts as new again.
        menu("signout"); // the next start is a first run, whose message is new
        phone = new Phone();
        phone.waitSeconds(5);
        phone.tap("btn_signin_user", 0);
        CountDownLatch go = holdTasks();
        menu("message");
        leaveWhileWriting(go);
        go = holdTasks();
        menu("help");
        leaveWhileWriting(go);
    }
}
