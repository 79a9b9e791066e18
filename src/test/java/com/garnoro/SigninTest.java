/*
 * Checks sign-in and profile editing through the Phone. A customer signs in from the drawer and
 * saves an address. The mobile and code steps refuse malformed input before anything is sent. A
 * worker saves a profile with skills and three photos, which are then uploaded. Screens are
 * identified by the simple class name of the top activity, toasts by the Phone's collected list,
 * and requests by sent(...) with the request name.
 */
package com.garnoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/** J5 sign in by SMS code, J6 edit profile with photos uploaded. */
public class SigninTest extends AppTest {
    private String str(int id) {
        return phone.app.getString(id);
    }

    private String screen() {
        return phone.top().getClass().getSimpleName();
    }

    /** The toast was shown since the last check. */
    private void toast(int id) {
        // The assertion message lists every toast collected; clearing afterwards makes each toast
        // count only once.
        assertTrue(phone.toasts.toString(), phone.toasts.contains(str(id)));
        phone.toasts.clear();
    }

    @Test
    public void customerSignsInFromTheDrawerReturnsHomeAndSavesAddress() throws Exception {
        String mobile = newMobile();
        customer(mobile, "Sara");
        toast(R.string.signined);
        assertEquals("HomeUser", screen());
        assertEquals(mobile, C.mobile);
        assertEquals(0, C.kind);
        assertEquals(mobile, setting().getString("mobile", ""));
        assertEquals("Sara", setting().getString("name", ""));
        assertEquals(C.password_code, setting().getString("password_code", ""));
        assertEquals(C.user_index, setting().getInt("user_index", -1));
        assertEquals(C.cdate_start, setting().getString("cdate_start", ""));
        assertFalse(C.cdate_start.isEmpty());
        // The drawer name line shows the name followed by a credit of 0 with the tuman unit.
        assertEquals("Sara (" + str(R.string.credit) + ": 0 " + str(R.string.tuman) + ")", text("txt_user_name"));

        phone.tap("signin", 0);
        assertTrue(shown("edittext_address"));
        // The customer edit form shows only the address; the mobile, university, skill and photo
        // fields stay hidden.
        assertFalse(shown("edittext_mobile") || shown("edittext_univ") || shown("btn_sublist_index") || shown("btn_image"));
        phone.type("edittext_address", "Karaj");
        phone.tap("btn_save", 0);
        phone.waitSeconds(2);
        toast(R.string.save_data_done);
        assertEquals("HomeUser", screen());
        // Exactly one save_data request is sent for the address change.
        assertEquals(1, sent("save_data").size());
        assertEquals("Karaj", setting().getString("address", ""));
    }

    @Test
    public void phoneAndCodeStepsSendOnlyWellFormedInputAndSendAgainKeepsTheNumber() throws Exception {
        String mobile = newMobile();
        phone.tap("btn_signin_worker", 0);
        // The first attempt drops the leading digit of the number and the second has an empty
        // name; both show please_enter_form and send nothing.
        phone.type("edittext_mobile", mobile.substring(1));
        phone.type("edittext_name", "Ali");
        phone.tap("btn_send", 0);
        toast(R.string.please_enter_form);
        phone.type("edittext_mobile", mobile);
        phone.type("edittext_name", "");
        phone.tap("btn_send", 0);
        toast(R.string.please_enter_form);
        phone.waitSeconds(1);
        assertTrue(sent("set_mobile").isEmpty());

        phone.type("edittext_name", "Ali");
        phone.tap("btn_send", 0);
        phone.waitSeconds(2);
        assertEquals(1, sent("set_mobile").size());
        assertFalse(shown("lin_enter_phone") || shown("btn_send_again"));
        // After the two-second wait, the resend countdown must read between 1:50 and 1:59.
        assertTrue(Pattern.matches(Pattern.quote(str(R.string.send_again_code)) + " 1:5\\d", text("txt_send_again")));

        // A three-digit code is refused locally: nothing is sent and the field keeps its text.
        phone.type("edittext_code", "123");
        phone.tap("btn_check", 0);
        phone.waitSeconds(1);
        assertTrue(sent("check_received_sms").isEmpty());
        assertEquals("123", text("edittext_code"));

        // Picks a code that must differ from the one the server logged: 1111 if the logged code is
        // 0000, otherwise 0000.
        phone.type("edittext_code", Phone.smsCode(mobile).equals("0000") ? "1111" : "0000");
        phone.tap("btn_check", 0);
        phone.waitSeconds(3);
        toast(R.string.incorrect_code);
        assertEquals("", text("edittext_code"));
        // The part after " -> " in the logged request must be invalid.sms_code, and the app stays
        // signed out.
        assertEquals("invalid.sms_code", sent("check_received_sms").get(0).split(" -> ")[1]);
        assertEquals("", C.mobile);

        // After 120 seconds the countdown has run out. Send again returns to the phone step with
        // the number and name still filled in.
        phone.waitSeconds(120);
        assertFalse(shown("txt_send_again"));
        phone.tap("btn_send_again", 0);
        assertTrue(shown("lin_enter_phone"));
        assertFalse(shown("lin_take_code"));
        assertEquals(mobile, text("edittext_mobile"));
        assertEquals("Ali", text("edittext_name"));
    }

    @Test
    public void workerSavesProfileSkillsAndPhotosWhichAreUploaded() throws Exception {
        worker(newMobile(), "Reza");
        toast(R.string.signined);
        assertEquals("HomeWorker", screen());
        assertEquals(1, C.kind);
        assertEquals(1, setting().getInt("kind", -1));

        phone.tap("btn_profile", 0);
        phone.type("edittext_address", "Tehran");
        phone.type("edittext_work", "Plumber");
        phone.type("edittext_melli_code", "0012345678");
        phone.tap("btn_save", 0);
        // With the university missing the save is refused; it is refused again after the
        // university is typed, while no skill or photo is set.
        toast(R.string.please_enter_form);
        phone.type("edittext_univ", "Sharif");
        phone.tap("btn_save", 0);
        toast(R.string.please_enter_form);
        phone.waitSeconds(1);
        assertTrue(sent("save_data").isEmpty());

        phone.tap("btn_sublist_index", 0);
        // Two taps on row 0 go down to the first list of leaves; a and b are its first two rows.
        phone.item("listview_sublist_index", 0, false);
        phone.item("listview_sublist_index", 0, false);
        List<Row> leaves = ((RowData) ((ListView) phone.view("listview_sublist_index", 0)).getAdapter()).arr;
        Row a = leaves.get(0), b = leaves.get(1);
        // Picking a and then b lists both titles joined by virgul and marks b with a check.
        // Picking a again removes it, so only b is listed and C.sublist_index holds b's kindex as
        // a string.
        phone.item("listview_sublist_index", 0, false);
        phone.item("listview_sublist_index", 1, false);
        assertEquals(a.title + str(R.string.virgul) + " " + b.title, text("txt_sublist_index"));
        assertEquals("✓", b.value);
        phone.item("listview_sublist_index", 0, false);
        assertEquals("", a.value);
        assertEquals(b.title, text("txt_sublist_index"));
        assertEquals(String.valueOf(b.kindex), C.sublist_index);
        // Tapping lin_menu closes the skill picker.
        phone.tap("lin_menu", 0);
        assertFalse(shown("listview_sublist_index"));

        File pic = File.createTempFile("pick", ".jpg");
        // A 200×200 image filled with 0xFFFFA500 and saved as JPEG at quality 95 is used for every
        // picked picture.
        Bitmap orange = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        orange.eraseColor(0xFFFFA500);
        try (FileOutputStream out = new FileOutputStream(pic)) {
            orange.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        phone.tap("btn_image", 0);
        // The first pick answers the camera or gallery request and the app then asks for a crop;
        // the second pick answers that crop.
        phone.pick(pic);
        assertTrue(phone.handed.get(phone.handed.size() - 1).startsWith("com.android.camera.action.CROP"));
        phone.pick(pic);
        phone.tap("btn_melli_card_image", 0);
        phone.pick(pic);
        phone.tap("btn_univ_image", 0);
        phone.pick(pic);
        String[] kinds = {"image", "melli_card_image", "univ_image"};
        // Each picked photo shows its preview and hides its button.
        for (String k : kinds) assertTrue(k, shown("imageview_" + k) && !shown("btn_" + k));

        phone.tap("btn_save", 0);
        phone.waitSeconds(3);
        toast(R.string.save_data_done);
        assertEquals("HomeWorker", screen());
        assertEquals(1, sent("save_data").size());
        for (String k : kinds) {
            List<String> up = sent("upload " + k);
            assertEquals(k, 1, up.size());
            // Each upload log line must end with the size of the stored k.jpg, which ties the
            // uploaded bytes to the file on disk.
            assertTrue(up.get(0), up.get(0).endsWith(" (" + new File(C.PATH, k + ".jpg").length() + " bytes)"));
        }
        assertEquals("Sharif", setting().getString("univ", ""));
        assertEquals("Plumber", setting().getString("work", ""));
        assertEquals("0012345678", setting().getString("melli_code", ""));
        assertEquals("Tehran", setting().getString("address", ""));
        assertEquals(C.sublist_index, setting().getString("sublist_index", ""));
        Bitmap shownPhoto = ((BitmapDrawable) ((ImageView) phone.view("imageview_profile", 0)).getDrawable()).getBitmap();
        int c = shownPhoto.getPixel(shownPhoto.getWidth() / 2, shownPhoto.getHeight() / 2);
        // The centre pixel of the shown photo must stay near the fill colour after JPEG loss: red
        // within 8 of 255, green within 8 of 165 and blue below 8.
        assertTrue(Integer.toHexString(c), Math.abs((c >> 16 & 255) - 255) < 8 && Math.abs((c >> 8 & 255) - 165) < 8 && (c & 255) < 8);

        phone.tap("btn_profile", 0);
        assertEquals("Sharif", text("edittext_univ"));
        assertEquals("0012345678", text("edittext_melli_code"));
        assertEquals(b.title, text("txt_sublist_index"));
        for (String k : kinds) assertTrue(k, shown("imageview_" + k));
        phone.tap("btn_sublist_index", 0);
        phone.item("listview_sublist_index", 0, false);
        phone.item("listview_sublist_index", 0, false);
        leaves = ((RowData) ((ListView) phone.view("listview_sublist_index", 0)).getAdapter()).arr;
        // Reopening the picker keeps b checked and a unchecked.
        assertEquals(Arrays.asList("", "✓"), Arrays.asList(leaves.get(0).value, leaves.get(1).value));

        // a is picked again but the profile is left without saving, and then a's row is deleted
        // from the catalogue. The reopened profile must still show b alone.
        phone.item("listview_sublist_index", 0, false);
        phone.tap("lin_menu", 0);
        phone.back();
        TableMain db = new TableMain(phone.app);
        db.open();
        db.runSql("delete from sublist where (kindex='" + a.kindex + "')"); // the catalogue no longer has it
        db.close();
        phone.tap("btn_profile", 0);
        assertEquals(b.title, text("txt_sublist_index"));
    }
}
