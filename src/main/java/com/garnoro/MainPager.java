/*
 * Supplies ViewPager pages, one per image name, each showing a rounded image from the cache file
 * news_<name> under C.PATH. A missing file shows the pic placeholder and, when online, starts
 * DownloadImage, which saves the file and then sets the bitmap on that page's ImageView.
 */
package com.garnoro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

class MainPager extends PagerAdapter {

    private final String[] images;
    private final LayoutInflater inflater;
    private final Context context;

    MainPager(Context context, String[] imageUrls) {
        images = imageUrls;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object is the page view returned by instantiateItem.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup view, int position) {
        View imageLayout = inflater.inflate(R.layout.image_adapter, view, false);
        final ImageView imageView = imageLayout.findViewById(R.id.image);
        // An empty name leaves the ImageView as the layout inflated it.
        if (images[position].length() > 0) {
            File file = new File(C.PATH + "/news_" + images[position]);
            if (file.exists()) {
                Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
                // A corner radius of 4 dp, converted to pixels for this device.
                imageView.setImageBitmap(Func.getRoundedCornerBitmap(context, bm, Func.dipToPixels(context, 4)));

            } else {
                if (!file.exists()) {
                    imageView.setImageResource(R.drawable.pic);

                    if (Func.isNetworkAvailable(context))
                        new DownloadImage(imageView).execute(images[position]);
                }
            }
        }

        // The page view itself is returned as the key, which isViewFromObject compares against.
        view.addView(imageLayout, 0);
        return imageLayout;
    }

    @SuppressLint("StaticFieldLeak")
    private class DownloadImage extends AsyncTask<String, Integer, Bitmap> {
        private final ImageView im;

        DownloadImage(ImageView im) {
            this.im = im;
        }

        @Override
        protected Bitmap doInBackground(String... url) {
            if (context == null) return null;
            File file = new File(C.PATH + "/news_" + url[0]);
            // Skips names whose file would resolve outside C.PATH; null leaves the placeholder in
            // place.
            if (!isInPath(file)) return null;
            Func.downloadFile("http://www.app-server.example/admin/news/" + url[0], file.getAbsolutePath());
            // The downloaded file stays as a cache, so the next instantiateItem for this name
            // reads it directly.
            Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
            return Func.getRoundedCornerBitmap(context, bm, Func.dipToPixels(context, 4));
        }

        protected void onPostExecute(Bitmap img) {
            if (context == null) return;
            if (img != null)
                im.setImageBitmap(img);
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view.equals(object);
    }

    /**
     * True only when the canonical path lies under the canonical C.PATH plus a separator; an
     * IOException yields false.
     */
    private static boolean isInPath(File file) {
        try {
            String base = new File(C.PATH).getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
