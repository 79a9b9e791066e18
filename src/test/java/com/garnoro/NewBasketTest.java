/*
 * Drives the new-order screens from a home tile through options, description, day-and-hour slot,
 * place and address to the summary and save. Step texts are checked against news rows picked by
 * kindex, along with the saved Basket row, the first address kept for later orders, the slots
 * closed for today, and the sign-in needed to save.
 */
package com.garnoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

import java.util.Calendar;
import java.util.List;

/** J7: a new order, step by step. */
public class NewBasketTest extends AppTest {
    /**
     * Takes the first news row with that kindex; get(0) throws if there is none.
     */
    private String news(int kindex) {
        TableMain db = new TableMain(phone.app);
        db.open();
        String des = db.searchNews("where (kindex='" + kindex + "')", false).get(0).des;
        db.close();
        return des;
    }

    /** From the first home tile to the summary step, two options chosen. */
    private void stepsToSummary(String address) throws Exception {
        phone.tap("lin_back", 0);
        phone.item("listview_sublist", 0, false);
        assertEquals(news(50), text("txt_comment"));
        phone.tap("btn_next", 0);
        // With no option checked the next button is hidden, so an option must be tapped before
        // moving on.
        assertFalse(shown("btn_next"));
        phone.tap("lin_back", 0);
        phone.tap("btn_next", 0);
        // Going back resets the options to unchecked, so both are tapped again.
        phone.back(); // back to the options, which start unchecked again
        phone.tap("lin_back", 0);
        phone.tap("lin_back", 1);
        phone.tap("btn_next", 0);
        assertEquals(news(58), text("txt_description"));
        phone.type("edittext_description", "kitchen");
        phone.tap("btn_next", 0);
        // radio_hour4 at index 1 is the last slot of the second day; it is stored below as hour 3
        // and week 1, both counted from zero.
        phone.tap("radio_hour4", 1);
        phone.tap("btn_next", 0);
        if (address != null) {
            phone.tap("btn_map", 0);
            phone.back(); // the map's centre becomes the order's place, then its address is looked up
            phone.waitSeconds(1);
            phone.type("edittext_address", address);
        }
        phone.tap("btn_next", 0);
    }

    /** From the first home tile to the day-and-hour step, one option chosen. */
    private void toHourStep() throws Exception {
        phone.tap("lin_back", 0);
        phone.item("listview_sublist", 0, false);
        phone.tap("btn_next", 0);
        phone.tap("lin_back", 0);
        phone.tap("btn_next", 0);
        phone.tap("btn_next", 0);
    }

    @Test
    public void orderIsSavedAndItsFirstAddressKeptForTheNextStart() throws Exception {
        customer(newMobile(), "Customer");
        // Set before the map step, so closing the map stores 35.7, 51.4 as the order's place.
        phone.location(35.7, 51.4);
        stepsToSummary("Tehran, Azadi 1");
        assertEquals(phone.app.getString(R.string.save), text("btn_next"));
        assertEquals(phone.app.getString(R.string.hour), text("txt_title", 3));
        assertTrue(text("txt_value", 2).contains(phone.app.getString(R.string.hour4)));
        phone.tap("btn_next", 0);
        phone.waitSeconds(1);
        assertEquals(news(59), text("txt_end"));

        TableMain db = new TableMain(phone.app);
        db.open();
        List<Basket> baskets = db.searchBasket("");
        db.close();
        assertEquals(1, baskets.size());
        Basket b = baskets.get(0);
        assertTrue(b.kindex > 0);
        assertEquals(2, b.sublist_index.split(",").length);
        assertEquals(3, b.hour);
        assertEquals(1, b.week);
        assertEquals("Tehran, Azadi 1", b.address);
        assertEquals(35.7, b.latitude, 1e-9);
        assertEquals(51.4, b.longitude, 1e-9);

        // Clearing C.address and rerunning onCreate shows that the address comes back from
        // settings, not from memory.
        C.address = ""; // a new start of the app loads it again from its settings
        phone.app.onCreate();
        phone = new Phone();
        phone.waitSeconds(5);
        toHourStep();
        phone.tap("radio_hour4", 1);
        phone.tap("btn_next", 0);
        assertEquals("Tehran, Azadi 1", text("edittext_address"));
    }

    @Test
    public void signedOutSaveOpensSignin() throws Exception {
        phone.tap("btn_signin_user", 0);
        stepsToSummary(null);
        phone.tap("btn_next", 0);
        assertEquals("Signin", phone.top().getClass().getSimpleName());
    }

    @Test
    public void todaysStartedSlotsAreDisabledAndOneSlotIsChosenAtATime() throws Exception {
        phone.tap("btn_signin_user", 0);
        toHourStep();
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Today's first three slots close at 12, 16 and 20 o'clock: at 14:00 only the first is
        // disabled, while the fourth and the next day's first stay enabled.
        assertEquals(hour < 12, phone.view("radio_hour1", 0).isEnabled());
        assertEquals(hour < 16, phone.view("radio_hour2", 0).isEnabled());
        assertEquals(hour < 20, phone.view("radio_hour3", 0).isEnabled());
        assertTrue(phone.view("radio_hour4", 0).isEnabled());
        assertTrue(phone.view("radio_hour1", 1).isEnabled());

        phone.tap("radio_hour4", 0);
        phone.tap("radio_hour1", 2);
        // Checking a slot of another day unchecks the first, so one slot is chosen across all
        // days.
        assertFalse(((android.widget.RadioButton) phone.view("radio_hour4", 0)).isChecked());
        assertTrue(((android.widget.RadioButton) phone.view("radio_hour1", 2)).isChecked());
        phone.tap("btn_next", 0);
        phone.tap("btn_next", 0);
        // The summary names day index 2 with the day2 string.
        assertTrue(text("txt_value", 2).startsWith(phone.app.getString(R.string.day2)));
    }
}
