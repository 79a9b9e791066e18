/*
 * Static helpers shared by the app's screens and background tasks. Network calls run blocking
 * OkHttp requests through one shared client and report every failure only as an empty string or an
 * unwritten file, so they belong on background threads. The main Farsi typeface is cached after
 * its first load and can be pushed down a whole view tree. The rest resize and round bitmaps,
 * build map markers, show or hide the soft keyboard, normalise digits, format countdowns, copy
 * files, and make camera, gallery and share intents through one FileProvider authority.
 */
package com.garnoro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Func {
    /**
     * Authority for every FileProvider URI made here; getUriForFile throws
     * IllegalArgumentException unless a provider with this authority is declared and covers the
     * file's folder.
     */
    private static final String AUTHORITY = "com.garnoro.provider";

    /**
     * Shared by every request so connections are reused; a connect, read or write stalled for 20
     * seconds fails and is caught below as an empty result.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build();

    private static Typeface typeface = null;

    // network ----------------------------------------------------------------------------
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String sendData(FormBody body) {
        // Uses the default endpoint C.SEND_URL; an empty reply and a failed request both return
        // "", so callers cannot tell them apart.
        return sendData(body, C.SEND_URL);
    }

    public static String sendData(FormBody body, String url) {
        return post(url, body);
    }

    public static String uploadFileTo(String url, File file) {
        // One part named "file" carries the file's name and raw bytes; the file is read only when
        // sending, so a missing file fails inside post and gives "".
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        return post(url, body);
    }

    // The reply body, or "" when the request fails or the server answers with an error.
    private static String post(String url, RequestBody body) {
        Request request = new Request.Builder().url(url).post(body).build();
        // execute blocks until the reply or a timeout, and on the main thread Android throws
        // NetworkOnMainThreadException, which the catch turns into ""; the response is closed on
        // every path.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) return "";
            return response.body().string();
        } catch (Exception e) {
            Log.e("msg", "error", e);
            return "";
        }
    }

    // The file is written only when the whole reply has arrived.
    public static void downloadFile(String url, String path) {
        Request request = new Request.Builder().url(url).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) return;
            // The whole body is held in memory, and the file is opened only after it has arrived,
            // so a non-2xx or broken reply leaves an existing file untouched.
            byte[] data = response.body().bytes();
            FileOutputStream out = new FileOutputStream(path);
            out.write(data);
            out.close();
        } catch (Exception e) {
            Log.e("msg", "error", e);
        }
    }

    // font ----------------------------------------------------------------------------
    public static Typeface getTypeface(Context context) {
        if (typeface == null) typeface = Typeface.createFromAsset(context.getAssets(), C.FONT_FARSI);
        return typeface;
    }

    public static void applyTypeface(ViewGroup group, Typeface typeface) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) ((TextView) child).setTypeface(typeface);
            else if (child instanceof ViewGroup) applyTypeface((ViewGroup) child, typeface);
        }
    }

    // The outermost ViewGroup above the view, or the view itself when nothing holds it.
    public static ViewGroup getParentView(View view) {
        View top = view;
        while (top.getParent() instanceof ViewGroup) top = (View) top.getParent();
        return (ViewGroup) top;
    }

    public static void setFont(Context context, TextView view) {
        view.setTypeface(getTypeface(context));
    }

    public static void setFont(Context context, TextView view, String font_name) {
        // Only C.FONT_FARSI goes through the cache; any other asset name is decoded anew on every
        // call.
        if (font_name.equals(C.FONT_FARSI)) view.setTypeface(getTypeface(context));
        else view.setTypeface(Typeface.createFromAsset(context.getAssets(), font_name));
    }

    // bitmap ----------------------------------------------------------------------------
    public static int dipToPixels(Context context, float dip) {
        // Adding 0.5 rounds positive results to the nearest pixel: 10.3 dp at density 2.0 is 20.6
        // + 0.5 = 21.1, cast to 21.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    // Returns null for a null bitmap: background tasks pass what decodeFile gave and test the result.
    public static Bitmap getRoundedCornerBitmap(Context context, Bitmap bitmap, int radius) {
        if (bitmap == null) return null;
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        // SRC_IN keeps the bitmap only where the opaque rounded rectangle was drawn, so the
        // corners stay transparent; the grey colour itself is never seen.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int max_side) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The longer side becomes max_side and the other keeps the ratio: 4000x3000 with max_side
        // 1000 gives height round(3000*1000/4000) = 750; squares take this branch, and small
        // images are scaled up.
        if (width >= height) {
            // The float cast keeps the product from overflowing int, and Math.max stops a very
            // thin image from scaling to 0, which createScaledBitmap rejects.
            height = Math.max(1, Math.round((float) height * max_side / width));
            width = max_side;
        } else {
            width = Math.max(1, Math.round((float) width * max_side / height));
            height = max_side;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static BitmapDescriptor markerIcon(Context context, int drawable_id) {
        return BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(context.getResources(), drawable_id));
    }

    // keypad ----------------------------------------------------------------------------
    public static void hideKeypad(Context context, View view) {
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeypad(Context context, View view) {
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    // text ----------------------------------------------------------------------------
    public static String convertPersianToEnglishDigits(String text) {
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Persian digits U+06F0 to U+06F9 and Arabic-Indic digits U+0660 to U+0669 map by
            // offset: U+06F5 is 5 past U+06F0, giving '5'; other chars pass unchanged, so the
            // length never changes.
            if (c >= '\u06F0' && c <= '\u06F9') c = (char) ('0' + (c - '\u06F0'));
            else if (c >= '\u0660' && c <= '\u0669') c = (char) ('0' + (c - '\u0660'));
            builder.append(c);
        }
        return builder.toString();
    }

    // Seconds as minutes:seconds, e.g. 119 -> "1:59".
    public static String converNumberIntoTime(int seconds) {
        // Locale.US keeps ASCII digits whatever the device locale; minutes are not capped, so 3600
        // gives "60:00".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    // file ----------------------------------------------------------------------------
    public static void moveFile(String from, String to) throws IOException {
        File source = new File(from);
        // The source is deleted only if the copy returns normally; when it throws, the source
        // stays and the destination may be partial.
        copy(source, new File(to));
        source.delete();
    }

    public static void copyFile(File source, File destination) {
        try {
            copy(source, destination);
        } catch (IOException e) {
            Log.e("msg", "error", e);
        }
    }

    private static void copy(File source, File destination) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) out.write(buffer, 0, len);
        }
    }

    // intents ----------------------------------------------------------------------------
    // The gallery, with the camera offered beside it; the camera writes its photo to output_path.
    public static Intent cameraGalleryIntent(Context context, String output_path) {
        Intent gallery = new Intent(Intent.ACTION_PICK);
        gallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera gets a content URI plus a write grant instead of a path; with EXTRA_OUTPUT
        // set its result may carry no image, so the photo is read from output_path.
        camera.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, AUTHORITY, new File(output_path)));
        camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        Intent chooser = Intent.createChooser(gallery, null);
        // The camera is offered as an extra choice beside the apps that answer the gallery pick; a
        // null title keeps the system's default.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        return chooser;
    }

    public static void takeScreenshot(Activity activity, File file) {
        View view = activity.getWindow().getDecorView().getRootView();
        // The window must already be laid out: a width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            Log.e("msg", "error", e);
        }
    }

    public static void shareImage(Context context, File file) {
        Uri uri = FileProvider.getUriForFile(context, AUTHORITY, file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // No FLAG_ACTIVITY_NEW_TASK is set, so context is expected to be an Activity.
        context.startActivity(Intent.createChooser(intent, null));
    }
}
