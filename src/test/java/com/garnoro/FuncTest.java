/*
 * Checks digit normalisation, countdown formatting, and that sendData reports failed requests as
 * an empty string.
 */
package com.garnoro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.FormBody;

/** The rules of Func that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class FuncTest {
    @Test
    public void persianAndArabicDigitsBecomeAscii() {
        // Persian digits come first and Arabic-Indic digits last; the letters and spaces between
        // pass through.
        assertEquals("0912 ab 059", Func.convertPersianToEnglishDigits("۰۹۱۲ ab ٠٥٩"));
    }

    @Test
    public void countdownShowsMinutesAndPaddedSeconds() {
        assertEquals("2:00", Func.converNumberIntoTime(120));
        assertEquals("1:05", Func.converNumberIntoTime(65));
        assertEquals("0:09", Func.converNumberIntoTime(9));
    }

    @Test
    public void sendDataAnswersEmptyWhenTheRequestFails() {
        FormBody form = new FormBody.Builder().add("action", "data").build();
        // Port 1 on loopback refuses the connection, so the exception branch of post answers; the
        // second request fails by HTTP status or by host lookup, and both give "".
        assertEquals("", Func.sendData(form, "http://127.0.0.1:1/admin/server.php"));
        assertEquals("", Func.sendData(form, "http://www.app-server.example/admin/missing.php"));
    }
}
