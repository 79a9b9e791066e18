/*
 * Tests the first start of a fresh install: Begin offers both sign-in buttons, the first-run
 * account and catalogue are stored, and a signed-in worker's restart opens HomeWorker.
 */
package com.garnoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.util.List;

/** J1: first run and catalogue sync. */
public class BeginTest extends AppTest {
    @Test
    public void firstRunSignsUpSyncsCatalogueAndShowsStartButtons() {
        assertEquals("Begin", phone.top().getClass().getSimpleName());
        assertTrue(shown("btn_signin_user"));
        assertTrue(shown("btn_signin_worker"));
        // A stored password code and a positive user index show that the first-run sign-up reached
        // the settings.
        assertFalse(setting().getString("password_code", "").isEmpty());
        assertTrue(setting().getInt("user_index", 0) > 0);
        assertEquals(1, phone.services.size());

        TableMain db = new TableMain(phone.app);
        db.open();
        List<Sublist> all = db.searchSublist("", false);
        db.close();
        assertTrue(all.size() > 0);
        for (Sublist s : all) {
            // Only sublists that name an image need a downloaded "sublist_" file under C.PATH.
            if (s.image.length() > 0) assertTrue(s.image, new File(C.PATH, "sublist_" + s.image).exists());
        }
    }

    @Test
    public void signedInStartOpensTheHomeOfHisKind() throws Exception {
        worker(newMobile(), "Worker");
        assertEquals("HomeWorker", phone.top().getClass().getSimpleName());

        // A new Phone restarts the app over the same storage, so the saved worker sign-in decides
        // the first screen.
        phone = new Phone();
        phone.waitSeconds(5);
        assertEquals("HomeWorker", phone.top().getClass().getSimpleName());
    }
}
