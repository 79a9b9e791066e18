/*
 * Tests the customer home, its category search and its see-all lists by comparing what the screens
 * show with the sublist and news rows in the local database. The banner checks rely on its pages
 * advancing about every two seconds, and holdTasks delays the home's sync so the stored banners
 * can be seen before the synced ones replace them.
 */
package com.garnoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/** J2 customer home, J3 category search, J4 see-all lists. */
public class HomeUserTest extends AppTest {
    /**
     * Opens its own TableMain, runs the where-and-order clause, and closes before returning, so
     * each call sees the current rows.
     */
    private List<Sublist> sublists(String where) {
        TableMain db = new TableMain(phone.app);
        db.open();
        List<Sublist> list = db.searchSublist(where, false);
        db.close();
        return list;
    }

    @Test
    public void homeShowsTilesStripsAndBannerAndSyncsNews() throws Exception {
        phone.tap("btn_signin_user", 0);
        phone.waitSeconds(1);
        assertEquals("HomeUser", phone.top().getClass().getSimpleName());
        assertTrue(phone.toasts.contains(phone.app.getString(R.string.please_signin)));

        // Top-level tiles come first in sort_index order; the most-used strip, capped at 15,
        // starts at the next txt_title index.
        List<Sublist> top = sublists("where (parent_sublist='0') order by sort_index asc");
        List<Sublist> used = sublists("where (use_count<>'0') order by use_count desc limit 0,15");
        for (int i = 0; i < top.size(); i++) assertEquals(top.get(i).title, text("txt_title", i));
        assertEquals(used.get(0).title, text("txt_title", top.size()));
        // Each used sublist is counted twice, once per strip: with 6 tiles and 15 used sublists
        // there are 36 titles.
        assertEquals(top.size() + 2 * used.size(), phone.find("txt_title").size());

        TableMain db = new TableMain(phone.app);
        db.open();
        int banners = db.takeCount("news", "where (kind='3')");
        assertTrue(db.takeCount("news", "where (kind='2')") > 0);
        db.close();
        assertTrue(banners > 1);
        // One dot per stored banner.
        assertEquals(banners, ((LinearLayout) phone.view("lin_arrow", 0)).getChildCount());
        ViewPager pager = (ViewPager) phone.view("viewpager_banner", 0);
        assertEquals(0, pager.getCurrentItem());
        // Slightly over two seconds moves the banner from page 0 to page 1.
        phone.waitSeconds(2.1);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void bannerRebuiltAfterItMovedLightsOneDotAndClosedHomeStopsLocationUpdates() throws Exception {
        phone.tap("btn_signin_user", 0);
        // This first visit stores the banners, so the restarted app has them before its sync runs.
        phone.waitSeconds(1); // the banners are stored
        phone.back();
        phone = new Phone();
        phone.waitSeconds(5);
        CountDownLatch go = holdTasks();
        phone.tap("btn_signin_user", 0);
        ViewPager pager = (ViewPager) phone.view("viewpager_banner", 0);
        phone.waitSeconds(4.2); // the stored banners move on while the sync waits
        // Two advances of the stored banners bring page 2 while the sync is held.
        assertEquals(2, pager.getCurrentItem());
        go.countDown();
        awaitTasks(); // the sync rebuilds the banner on page 0
        phone.waitSeconds(2.1);
        assertEquals(1, pager.getCurrentItem());
        LinearLayout dots = (LinearLayout) phone.view("lin_arrow", 0);
        for (int i = 0; i < dots.getChildCount(); i++) {
            int lit = shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
            assertEquals(i == 1 ? R.drawable.circle_arrow_light : R.drawable.circle_arrow, lit);
        }
        // The home asks for GPS updates while open and drops them once closed by back.
        assertTrue(locationUpdates());
        phone.back();
        assertFalse(locationUpdates());
    }

    @Test
    public void searchListsMatchesFromTheThirdCharacterAndOpensNewBasket() throws Exception {
        phone.tap("btn_signin_user", 0);
        Sublist service = sublists("where (use_count<>'0') order by use_count desc").get(0);
        phone.tap("imageview_search", 0);
        ListView results = (ListView) phone.view("listview_sublist", 0);
        // Two characters list nothing; the whole title lists exactly that service.
        phone.type("edittext_search", service.title.substring(0, 2));
        assertEquals(0, results.getCount());
        phone.type("edittext_search", service.title);
        assertEquals(1, results.getCount());

        phone.item("listview_sublist", 0, false);
        assertEquals("NewBasket", phone.top().getClass().getSimpleName());
        assertEquals(service.description, text("txt_show_sublist"));
        phone.back();
        assertEquals(service.title, ((Row) ((ListView) phone.view("listview_sublist", 0)).getAdapter().getItem(0)).title);
        phone.back();
        assertEquals("HomeUser", phone.top().getClass().getSimpleName());
        // The search lives inside HomeUser: one more back closes it and shows the main scroll
        // again.
        phone.back();
        assertTrue(shown("scroll_main"));
        assertFalse(shown("edittext_search"));
    }

    @Test
    public void seeAllListsCategoriesInTheAskedOrder() throws Exception {
        phone.tap("btn_signin_user", 0);
        phone.tap("txt_see_more_use", 0);
        List<Sublist> used = sublists("where (use_count<>'0') order by use_count desc");
        ListView list = (ListView) phone.view("listview_sublist", 0);
        // See-all on the used strip lists every used sublist, not just the first 15, in use_count
        // order; the chosen strip below orders by kindex.
        assertEquals(used.size(), list.getCount());
        for (int i = 0; i < used.size(); i++) assertEquals(used.get(i).title, ((Row) list.getAdapter().getItem(i)).title);
        phone.back();

        phone.tap("txt_see_choose", 0);
        List<Sublist> chosen = sublists("where (use_count<>'0') order by kindex desc");
        assertEquals(chosen.get(0).title, ((Row) ((ListView) phone.view("listview_sublist", 0)).getAdapter().getItem(0)).title);
        phone.item("listview_sublist", 0, false);
        assertEquals("NewBasket", phone.top().getClass().getSimpleName());
        assertEquals(chosen.get(0).description, text("txt_show_sublist"));
    }
}
