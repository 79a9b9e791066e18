/*
 * Drives the app end to end through a Phone to test orders. A customer creates orders through the
 * multi-step form, and workers with a matching skill see them and bid. The customer then picks one
 * bid and ends the order, and the chosen worker's home and statistics show the fee. Each step taps
 * views by resource id, then calls await so that background tasks and progress views finish before
 * assertions read the screen or the local database through TableMain. Switching accounts always
 * goes through sign-out and a new Phone, so each part of a scenario starts again from the
 * launcher.
 */
package com.garnoro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

/** J8-J12: order list, order detail and its actions, choosing a worker, worker home and statistics. */
public class OrdersTest extends AppTest {

    /** Customer orders; two workers bid (one twice); the customer chooses one and ends; the worker sees his fee. */
    @Test
    public void orderBidChooseEndFee() throws Exception {
        // One fresh number each for the customer and the two workers, since every account signs in
        // with its own mobile.
        String sara = newMobile(), ali = newMobile(), reza = newMobile();
        phone.tap("btn_signin_user", 0);
        phone.waitSeconds(2);
        phone.tap("btn_list_basket", 0);
        await();
        assertTrue(shown("txt_no_basket_archive")); // J8: nothing ordered yet
        phone.back();
        int k = order(0, 0, sara); // cleaning > home cleaning > kitchen (101)
        // The list is opened while background work is held on the latch and is left through
        // leaveWhileWriting. The second tap below then opens it again, and the order must still be
        // listed.
        CountDownLatch go = holdTasks();
        phone.tap("btn_list_basket", 0);
        leaveWhileWriting(go);
        phone.tap("btn_list_basket", 0);
        await();
        assertFalse(shown("txt_no_basket_archive"));
        assertRow(k, "101", R.string.status1); // J8: the customer's own order
        phone.back();
        // Signs out and starts a new Phone, so the next block begins at the launcher as a
        // different user.
        restart();

        worker(ali, "Ali");
        phone.tap("lin_orders", 0);
        await();
        // Before any skill is saved, the worker's order list is empty even though an open order
        // exists.
        assertTrue(shown("txt_no_basket_archive")); // no skills, no orders
        phone.back();
        // Saves the skill that matches the order made with order(0, 0, ...), so the order now
        // appears for this worker.
        skills();
        phone.tap("lin_orders", 0);
        await();
        assertRow(k, "101", R.string.status1); // J8: open order matching his skills
        open(k);
        // The stored basket supplies the dates, so the expected rows match the values exactly as
        // they were saved.
        Basket b = basket(k);
        // The rows in panel order: the category row with an empty value, then code, chosen option,
        // description, creation date, due date, hour, customer name, mobile, address and status.
        assertEquals(Arrays.asList(sublist(10) + "|", s(R.string.basket_code) + "|" + k, s(R.string.selected) + "|" + sublist(101),
                s(R.string.description) + "|desc", s(R.string.cdate) + "|" + b.cdate, s(R.string.done_cdate) + "|" + b.done_cdate,
                s(R.string.hour) + "|" + s(R.string.hour4), s(R.string.user) + "|Sara", s(R.string.mobile_number) + "|" + sara,
                s(R.string.address) + "|Tehran", s(R.string.status) + "|" + s(R.string.status1)), rows("lin_show_detail"));
        // Child 0 of the detail panel is the category row, and its icon must be both visible and
        // loaded.
        ImageView icon = ((ViewGroup) phone.view("lin_show_detail", 0)).getChildAt(0).findViewById(R.id.imageview_icon);
        assertTrue(icon.isShown() && icon.getDrawable() != null); // the category row carries its icon
        bid("150000");
        assertEquals(Arrays.asList("Ali|150,000 " + s(R.string.tuman)), rows("lin_show_bid"));
        bid("200000"); // a second bid replaces the first
        assertEquals(Arrays.asList("Ali|200,000 " + s(R.string.tuman)), rows("lin_show_bid"));
        // The database confirms that the bid was replaced: one bid for this order, at the second
        // price.
        List<Bid> mine = bids(k);
        assertEquals(1, mine.size());
        assertEquals(200000, mine.get(0).price);
        phone.tap("btn_map", 0);
        assertTrue(shown("lin_map"));
        // Filled by the getMapAsync callback; if the callback has not run, both entries stay 0.0
        // and the comparison below fails.
        double[] at = new double[2];
        ((SupportMapFragment) ((ViewBasket) phone.top()).getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> { at[0] = m.getCameraPosition().target.latitude; at[1] = m.getCameraPosition().target.longitude; });
        assertArrayEquals(new double[]{b.latitude, b.longitude}, at, 1e-9); // the map centres on the order
        // These three backs close the map panel, leave the order detail and leave the order list,
        // which returns to the worker home for sign-out.
        phone.back();
        phone.back();
        phone.back();
        restart();

        // A second worker with the same skill bids 180000, so the customer will see two bids.
        worker(reza, "Reza");
        skills();
        phone.tap("lin_orders", 0);
        await();
        open(k);
        bid("180000");
        phone.back();
        phone.back();
        restart();

        // The customer signs in again from the drawer menu.
        phone.tap("btn_signin_user", 0);
        phone.waitSeconds(2);
        menu("signin");
        signIn(sara, "Sara");
        phone.tap("btn_list_basket", 0);
        await();
        new File(C.PATH, "user_user.png").delete(); // the bidders' picture is downloaded again
        // The order is opened from its list item while tasks are held and is left mid-write;
        // open(k) then opens it again normally.
        go = holdTasks();
        phone.item("listview_basket", index(k), false);
        leaveWhileWriting(go);
        open(k);
        // Both workers' bids are listed; the first worker's bid shows only its replaced price.
        List<String> shownBids = rows("lin_show_bid");
        assertEquals(2, shownBids.size());
        assertTrue(shownBids.contains("Reza|180,000 " + s(R.string.tuman)));
        bidRow("Ali"); // J10
        assertEquals("ViewUser", phone.top().getClass().getSimpleName());
        // These profile rows come from the values that skills() saved for this worker.
        assertEquals(Arrays.asList(s(R.string.name) + "|Ali", s(R.string.univ) + "|Tehran", s(R.string.work) + "|Cleaning",
                s(R.string.mobile_number) + "|" + ali), rows("lin_show_detail"));
        assertNotNull(((ImageView) phone.view("imageview_image", 0)).getDrawable());
        go = holdTasks();
        phone.tap("btn_choose_bid", 0);
        leaveWhileWriting(go); // left while the choice is stored
        assertEquals("ViewBasket", phone.top().getClass().getSimpleName());
        // A stored status n is shown with the text statusn+1: chosen 1 shows status2, ended 2
        // shows status3, and cancelled 3 shows status4.
        b = basket(k);
        assertEquals(1, b.status);
        // aliIndex keeps the user index of the 200000 bid. It must equal the basket's
        // worker_index, and every other bid must be refused with status 2.
        int aliIndex = 0;
        for (Bid x : bids(k)) {
            if (x.price == 200000) aliIndex = x.user_index;
            assertEquals(x.price == 200000 ? 1 : 2, x.status); // chosen, the other refused
        }
        assertEquals(aliIndex, b.worker_index);
        phone.back();
        // When the order is reopened after the choice, only the chosen bid is listed.
        open(k);
        assertEquals(Arrays.asList("Ali|200,000 " + s(R.string.tuman)), rows("lin_show_bid"));
        bidRow("Ali");
        assertFalse(shown("btn_choose_bid")); // his bid is no longer open, nor is the order
        phone.back();
        phone.back();
        assertRow(k, "101", R.string.status2);
        open(k);
        // Ending the order stores status 2, shows the status3 text and hides the end button.
        phone.tap("btn_end_basket", 0);
        await();
        assertEquals(2, basket(k).status);
        assertTrue(rows("lin_show_detail").contains(s(R.string.status) + "|" + s(R.string.status3)));
        assertFalse(shown("btn_end_basket"));
        phone.back();
        phone.back();
        restart();

        worker(ali, "Ali"); // J11
        await();
        // The fee on the worker home is the chosen bid of 200000, shown with grouping commas; the
        // credit stays 0.
        assertEquals("200,000", text("txt_fee"));
        assertEquals("0", text("txt_credit"));
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so index 0 is never used.
        // Sunday maps to week1 and Saturday to week0; for example, a Saturday gives 7, which is
        // week0.
        int[] week = {0, R.string.week1, R.string.week2, R.string.week3, R.string.week4, R.string.week5, R.string.week6, R.string.week0};
        assertEquals(s(week[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)]) + " " + C.cdate, text("txt_cdate"));
        assertNotNull(((ImageView) phone.view("imageview_internet", 0)).getDrawable());
        assertNotNull(((ImageView) phone.view("imageview_profile", 0)).getDrawable());
        TableMain db = db();
        // Exactly one news row with kind 2 and kindex 60 must be stored once the worker home has
        // loaded.
        assertEquals(1, db.takeCount("news", "where (kind='2') and (kindex='60')"));
        db.close();
        phone.tap("lin_orders", 0);
        await();
        assertRow(k, "101", R.string.status3); // his own order, no longer open
        phone.back();
        phone.tap("lin_details", 0); // J12
        // In the statistics panel, each label row has an empty value and is followed by a row with
        // a blank title that holds the value: start date, one bid, one order and the total fee.
        assertEquals(Arrays.asList(s(R.string.cdate_start) + "|", " |" + C.cdate_start, s(R.string.bid_count) + "|", " |1",
                s(R.string.basket_count) + "|", " |1", s(R.string.total_fee) + "|", " |200,000 " + s(R.string.tuman)), rows("lin_show_detail"));
        phone.back();
        phone.back();
        // Started again without signing out, so the worker session carries over into the new
        // Phone.
        phone = new Phone();
        go = holdTasks();
        phone.waitSeconds(5); // the start opens the worker home, whose sync waits
        // Location updates run while the worker home is open and must have stopped once the
        // sign-out completes.
        assertTrue(locationUpdates());
        leaveWhileWriting(go, () -> menu("signout"));
        assertFalse(locationUpdates());
        db = db();
        assertEquals(0, db.takeCount("news", "")); // the sync stopped, the wiped tables stay empty
        db.close();
    }

    /** Customer shares and cancels; a worker sees only open orders of his skills, an empty price sends nothing, he cancels his bid. */
    @Test
    public void shareCancelOrderAndBid() throws Exception {
        String sara = newMobile();
        phone.tap("btn_signin_user", 0);
        phone.waitSeconds(2);
        // These three orders are created in sequence, so y < z < v by kindex.
        int y = order(0, 0, sara), z = order(1, 0, sara), v = order(0, 0, sara); // 101, plumbing 201, 101
        phone.tap("btn_list_basket", 0);
        await();
        assertRow(z, "201", R.string.status1);
        open(v);
        assertTrue(shown("btn_map")); // no bids yet, the order's place is there
        // Cancelling with a reason stores status 3 together with the cancel date.
        phone.tap("btn_show_cancel", 0);
        phone.type("edittext_cancel_description", "not needed");
        phone.tap("btn_cancel", 0);
        await();
        Basket b = basket(v);
        assertEquals(3, b.status);
        TableMain db = db();
        // The cancel text begins with the description of the news row whose kindex is 60, followed
        // by the cancel date and the reason on their own lines.
        String news60 = db.searchNews("where (kindex='60')", false).get(0).des;
        db.close();
        assertTrue(shown("lin_cancel"));
        assertEquals(news60 + "\n" + s(R.string.cancel_cdate) + ": " + b.cancel_cdate + "\n" + s(R.string.cancel_description) + ": not needed",
                text("txt_cancel"));
        phone.stack.get(phone.stack.size() - 1).pause().stop().restart().resume(); // away and back
        // The hidden cancel button stays hidden after the screen has been paused, stopped,
        // restarted and resumed.
        assertFalse(shown("btn_show_cancel"));
        phone.back();
        assertRow(v, "101", R.string.status4);
        open(y);
        // Deleting basket.jpg first means the length check can only pass if the share writes the
        // picture anew.
        File shot = new File(C.PATH, "basket.jpg");
        shot.delete();
        phone.tap("imageview_share", 0);
        await();
        assertTrue(shot.length() > 0);
        // The last handed-over intent must be a SEND of a JPEG through the app's content provider,
        // in the format handOver builds: action, type, then each extra after " | ".
        assertTrue(phone.handed.get(phone.handed.size() - 1).startsWith("android.intent.action.SEND image/jpeg | content://com.garnoro.provider/"));
        assertTrue(shown("lin_header"));
        phone.back();
        phone.back();
        restart();

        worker(newMobile(), "Reza");
        skills();
        phone.tap("lin_orders", 0);
        await();
        assertRow(y, "101", R.string.status1);
        assertNull(row(z)); // not his skill
        assertNull(row(v)); // cancelled
        open(y);
        // An empty price sends nothing: the bid menu stays open and no bid is stored.
        bid("");
        assertTrue(shown("lin_bid_menu"));
        assertTrue(bids(y).isEmpty());
        bid("90000");
        assertEquals(1, bids(y).size());
        // The worker cancels his own bid. This stores status 2 with the reason and hides both the
        // cancel button and the bid panel.
        phone.tap("btn_show_cancel", 0);
        phone.type("edittext_cancel_description", "busy");
        phone.tap("btn_cancel", 0);
        await();
        Bid mine = bids(y).get(0);
        assertEquals(2, mine.status);
        assertEquals("busy", mine.cancel_description);
        assertFalse(shown("btn_show_cancel"));
        assertFalse(shown("lin_show_bid"));
    }

    /** Lets time pass until background tasks are done and no progress view shows (at most ~10 s). */
    private void await() throws Exception {
        // Waits 0.5 s, then up to 50 more steps of 0.2 s while a progress view shows or the
        // AsyncTask pool is busy, which is at most 0.5 + 50 × 0.2 = 10.5 s.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        phone.waitSeconds(0.5);
        for (int i = 0; i < 50 && (shown("progress") || pool.getActiveCount() > 0); i++) phone.waitSeconds(0.2);
    }

    private String s(int id) {
        return phone.app.getString(id);
    }

    /**
     * Each helper below opens its own TableMain and closes it after the query; any caller that
     * uses db() directly must close it too.
     */
    private TableMain db() {
        TableMain db = new TableMain(phone.app);
        db.open();
        return db;
    }

    private Basket basket(int k) {
        TableMain db = db();
        // get(0) throws IndexOutOfBoundsException when no basket has this kindex.
        Basket b = db.searchBasket("where (kindex='" + k + "')").get(0);
        db.close();
        return b;
    }

    private List<Bid> bids(int k) {
        TableMain db = db();
        List<Bid> l = db.searchBid("where (basket_index='" + k + "')");
        db.close();
        return l;
    }

    private String sublist(int k) {
        TableMain db = db();
        // Returns the title of the sublist row with this kindex; expected texts are built from it,
        // so the tests follow the catalogue's current wording.
        String t = db.searchSublist("where (kindex='" + k + "')", false).get(0).title;
        db.close();
        return t;
    }

    /** Rows of a detail panel as "title|value" (an empty value when hidden). */
    private List<String> rows(String panel) {
        // Children without a txt_title are left out. txt_value is read without a null check, so
        // every titled row must also have one.
        List<String> l = new ArrayList<>();
        ViewGroup g = (ViewGroup) phone.view(panel, 0);
        for (int i = 0; i < g.getChildCount(); i++) {
            TextView t = g.getChildAt(i).findViewById(R.id.txt_title), v = g.getChildAt(i).findViewById(R.id.txt_value);
            if (t != null) l.add(t.getText() + "|" + (v.getVisibility() == View.VISIBLE ? v.getText() : ""));
        }
        return l;
    }

    private Row row(int k) {
        // Searches the adapter's whole arr list rather than the laid-out rows, so orders off
        // screen are found too; returns null when no row has this kindex.
        for (Row r : ((RowData) ((ListView) phone.view("listview_basket", 0)).getAdapter()).arr) if (r.kindex == k) return r;
        return null;
    }

    private void assertRow(int k, String options, int status) {
        Row r = row(k);
        assertNotNull(r);
        StringBuilder t = new StringBuilder();
        // Option ids become sublist titles joined by the virgul string and a space. For example,
        // "101,201" gives title(101) + virgul + " " + title(201), and the row title must be "k. "
        // followed by that.
        for (String o : options.split(",")) t.append(t.length() > 0 ? s(R.string.virgul) + " " : "").append(sublist(Integer.parseInt(o)));
        assertEquals(k + ". " + t, r.title);
        assertEquals(s(status), r.value);
        assertNotNull(r.icon);
    }

    private int index(int k) {
        // This is the adapter position of the row with this kindex, or -1 if there is none, in
        // which case the click that uses it fails.
        return ((RowData) ((ListView) phone.view("listview_basket", 0)).getAdapter()).arr.indexOf(row(k));
    }

    private void open(int k) throws Exception {
        // Clicks by adapter position, so the row does not need to be laid out on screen.
        phone.item("listview_basket", index(k), false);
        await();
        assertEquals("ViewBasket", phone.top().getClass().getSimpleName());
    }

    /**
     * Opens the bid form, types the price, which may be empty, and sends it.
     */
    private void bid(String price) throws Exception {
        phone.tap("btn_show_bid", 0);
        phone.type("edittext_bid_price", price);
        phone.tap("btn_bid", 0);
        await();
    }

    /**
     * Clicks every bid row whose title equals the name, then waits for the screen it opens.
     */
    private void bidRow(String name) throws Exception {
        ViewGroup g = (ViewGroup) phone.view("lin_show_bid", 0);
        for (int i = 0; i < g.getChildCount(); i++) {
            TextView t = g.getChildAt(i).findViewById(R.id.txt_title);
            if (t != null && t.getText().toString().equals(name)) g.getChildAt(i).performClick();
        }
        await();
    }

    /** A new order from home tile `tile`, its first service and option `option`; signs in when asked. */
    private int order(int tile, int option, String mobile) throws Exception {
        // The form steps are: category tile, first service, option, description, the second
        // radio_hour4 view, address, and a final next. If the app asks for sign-in, it signs in
        // and continues.
        phone.tap("lin_back", tile);
        await();
        phone.item("listview_sublist", 0, false);
        await();
        phone.tap("btn_next", 0);
        phone.tap("lin_back", option);
        phone.tap("btn_next", 0);
        phone.type("edittext_description", "desc");
        phone.tap("btn_next", 0);
        phone.tap("radio_hour4", 1);
        phone.tap("btn_next", 0);
        phone.type("edittext_address", "Tehran");
        phone.tap("btn_next", 0);
        phone.tap("btn_next", 0);
        if (phone.top() instanceof Signin) {
            signIn(mobile, "Sara");
            phone.tap("btn_next", 0);
        }
        await();
        assertTrue(shown("lin_end"));
        phone.back();
        TableMain db = db();
        // The new order is taken as the basket with the highest kindex, so no other order may be
        // stored between placing it and this query.
        int k = db.searchBasket("order by kindex desc").get(0).kindex;
        db.close();
        return k;
    }

    /** Worker profile: the kitchen-cleaning skill (101) picked in the tree. */
    private void skills() throws Exception {
        // The university and work typed here are what ViewUser later shows on the bidder's
        // profile.
        phone.tap("btn_profile", 0);
        phone.type("edittext_univ", "Tehran");
        phone.type("edittext_work", "Cleaning");
        phone.type("edittext_melli_code", "0012345678");
        phone.tap("btn_sublist_index", 0);
        // Three taps on row 0 go down two levels of the tree and pick the first leaf.
        for (int i = 0; i < 3; i++) phone.item("listview_sublist_index", 0, false);
        phone.back();
        phone.tap("btn_save", 0);
        await();
    }

    /** Signs out from the home drawer and starts the app again. */
    private void restart() throws Exception {
        // After sign-out, five seconds let the launcher activity and its start-up work settle.
        menu("signout");
        phone = new Phone();
        phone.waitSeconds(5);
    }
}
