/*
 * Runs the home screen for the account whose index is C.user_index. onCreate opens the local
 * TableMain database, starts location updates or asks for permission, and starts UpdateTask when a
 * network is available. It then fills the header from C fields and local basket rows. UpdateTask
 * downloads news and, when C.mobile is set, baskets, bids and users, replacing the matching local
 * rows; onPostExecute then recomputes the fee total. onLocationChanged copies each fix into
 * C.latitude and C.longitude. onClick routes menu taps to other screens or signs out, and
 * onDestroy cancels the task and releases the database, the location listener and the context.
 */
package com.garnoro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;

public class HomeWorker extends AppCompatActivity implements LocationListener {
    private TableMain db;
    /**
     * Set to null in onDestroy, so it doubles as a "screen destroyed" flag that the internet-check
     * runnable and onPostExecute test before touching views.
     */
    private Context context = this;
    private final Activity activity = this;
    /**
     * Stays null when no network was available in onCreate, which is why every cancel call checks
     * it first.
     */
    private UpdateTask update_task = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Opened before any query below, in onResume, or in the task; onDestroy hands it to
        // closeAfterTasks rather than closing it directly.
        db = new TableMain(context);
        db.open();
        setContentView(R.layout.home_worker);

        // With permission already granted, updates start at once; otherwise request code 1 is sent
        // and the answer arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            startLocationManager();

        } else {

            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);

        }


        findViewById(R.id.imageview_settings).setVisibility(View.VISIBLE);
        findViewById(R.id.imageview_back).setVisibility(View.GONE);

        // The sync runs only when a network is available at creation; there is no retry later on
        // this screen.
        if (Func.isNetworkAvailable(this))
        {
            update_task = new UpdateTask();
            update_task.execute(0);
        }
        else C.showToast(activity, getString(R.string.no_internet));
        ((TextView)findViewById(R.id.txt_profile_name)).setText(C.name);
        // The fee is the sum of price over local baskets with status 2 whose worker_index equals
        // C.user_index. For prices 15000 and 20000 it shows "35,000", because the English locale
        // groups thousands with commas. These are the rows from before the sync; onPostExecute
        // recomputes the total afterwards.
        List<Basket> baskets = db.searchBasket("where ((status='2') and (worker_index='" + C.user_index + "'))");
        int fee=0;
        for (int i=0;i<baskets.size();i++)
            fee+=baskets.get(i).price;
        ((TextView)findViewById(R.id.txt_fee)).setText(NumberFormat.getInstance(Locale.ENGLISH).format(fee));

        ((TextView)findViewById(R.id.txt_credit)).setText(NumberFormat.getInstance(Locale.ENGLISH).format(C.credit));
        ((TextView)findViewById(R.id.txt_signin)).setText(R.string.save_data);
        String txt = C.name + " (" + getString(R.string.credit) + ": " + NumberFormat.getInstance(Locale.ENGLISH).format(C.credit) + " " + getString(R.string.tuman) + ")";
        ((TextView)findViewById(R.id.txt_user_name)).setText(txt);
        findViewById(R.id.txt_user_name).setVisibility(View.VISIBLE);

        String day="";
        // With no status-1 baskets for this user, the line shows today's weekday name followed by
        // C.cdate; otherwise it shows the bid_exists text and the count, for example that text
        // followed by " 3".
        int active_count = db.takeCount("basket","where ((worker_index='" + C.user_index + "') and (status='1'))");
        if (active_count==0) {
            // Sunday maps to week1 and Saturday to week0, so the week strings are numbered from
            // Saturday; exactly one of the seven checks matches.
            if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) day = getString(R.string.week1);
            if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) day = getString(R.string.week2);
            if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) day = getString(R.string.week3);
            if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) day = getString(R.string.week4);
            if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) day = getString(R.string.week5);
            if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) day = getString(R.string.week6);
            if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) day = getString(R.string.week0);
            day += " " + C.cdate;
        }
        else day = getString(R.string.bid_exists) + " " + active_count;

        ((TextView)findViewById(R.id.txt_cdate)).setText(day);

        Func.applyTypeface(Func.getParentView(findViewById(R.id.txt_header_title)), Func.getTypeface(this));


        //check internet
        final Handler handler_internet = new Handler();
        // The runnable runs once at once and then reposts itself every 8000 ms to refresh the
        // connection icon. After onDestroy, context is null, so the next run returns without
        // reposting and the loop ends.
        handler_internet.post(new Runnable() {

            @Override
            public void run() {
                if (context==null) return;
                if (Func.isNetworkAvailable(context))
                {
                    ((ImageView)findViewById(R.id.imageview_internet)).setImageResource(R.drawable.internet_connected);
                }
                else ((ImageView)findViewById(R.id.imageview_internet)).setImageResource(R.drawable.internet_disconnected);
                handler_internet.postDelayed(this,8000);
            }
        });
        // Set true only once onCreate has finished, and cleared again in onDestroy.
        C.is_app_run = true;
    }

    @Override
    public void onDestroy()
    {
        // A cancelled AsyncTask does not call onPostExecute, so the task cannot update views of a
        // destroyed screen. Its row loops stop, and the database closes after it.
        if (update_task!=null) update_task.cancel(true);
        db.closeAfterTasks();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        context = null;
        C.is_app_run = false;
        super.onDestroy();
    }


    @Override
    public void onResume()
    {
        // Runs each time the screen returns to the front, so the unread badge and the photo pick
        // up changes made while another screen was open. A count of zero hides the badge.
        int unread = db.takeCount("message", "where (status='0')");
        if (unread>0) {
            ((TextView)findViewById(R.id.txt_menu_message_dcount)).setText(String.valueOf(unread));
            findViewById(R.id.txt_menu_message_dcount).setVisibility(View.VISIBLE);
        }
        else findViewById(R.id.txt_menu_message_dcount).setVisibility(View.GONE);

        // A saved image.jpg under C.PATH takes priority; without it the bundled user_icon is
        // decoded instead.
        File f = new File(C.PATH + "/image.jpg");
        Bitmap bitmap;
        if (f.exists())
            bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), null);
        else
            bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.user_icon);

        // Both sources go through the same rounding call, with 256 dp converted to pixels for the
        // current screen density.
        bitmap = Func.getRoundedCornerBitmap(context, bitmap, Func.dipToPixels(context, 256));
        ((ImageView)findViewById(R.id.imageview_profile)).setImageBitmap(bitmap);

        overridePendingTransition(R.anim.pull_in, R.anim.pull_out);

        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Only request code 1 with a granted first result starts updates. A denial leaves location
        // off and is not asked again on this screen.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            startLocationManager();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes the end-side drawer, and only closes the screen when the drawer is
        // already shut.
        if (((DrawerLayout) findViewById(R.id.drawer_main)).isDrawerOpen(Gravity.END)) {
            ((DrawerLayout) findViewById(R.id.drawer_main)).closeDrawer(Gravity.END);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix overwrites the previous values; both GPS and network fixes land here.
        C.latitude=location.getLatitude();
        C.longitude=location.getLongitude();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    public void onClick(View v)
    {
        // The keypad is hidden for every tap. Each branch below compares the single view id, so at
        // most one of them acts.
        Func.hideKeypad(context, v);
        if(v.getId() == R.id.imageview_settings)
        {
            ((DrawerLayout) findViewById(R.id.drawer_main)).openDrawer(Gravity.END);
        }
        if ((v.getId() == R.id.signin) || (v.getId() == R.id.btn_profile))
        {
            Intent go = new Intent(context, Signin.class);
            go.putExtra("action", "save_data");
            startActivity(go);
        }
        if ((v.getId() == R.id.lin_orders) || (v.getId() == R.id.txt_cdate) || (v.getId() == R.id.basket_archive))
        {
            Intent go = new Intent(context, ListBasket.class);
            startActivity(go);
        }

        if(v.getId() == R.id.lin_details)
        {
            Intent go = new Intent(context, Detail.class);
            startActivity(go);
        }

        if(v.getId() == R.id.lin_support)
        {
            Intent go = new Intent(Intent.ACTION_DIAL);
            go.setData(Uri.parse("tel:09000000000"));
            // The intent starts only when some app can handle it; otherwise startActivity would
            // throw ActivityNotFoundException.
            if (go.resolveActivity(getPackageManager()) != null) {
                startActivity(go);
            }
        }

        if (v.getId()==R.id.signout)
        {
            // the sync stops before the tables are wiped, so it can't fill them again
            if (update_task!=null) update_task.cancel(true);
            // All six local tables are emptied, so the next account starts with no cached rows.
            db.runSql("delete from user");
            db.runSql("delete from message");
            db.runSql("delete from news");
            db.runSql("delete from bid");
            db.runSql("delete from basket");
            db.runSql("delete from sublist");

            // The in-memory fields are reset first, and the same keys in the "setting" preferences
            // are reset next, so a later start does not restore the old account.
            C.user_index =0;
            C.kind = 0;
            C.credit =0;
            C.password_code = "";
            C.mobile = "";
            C.name = "";
            C.address ="";
            C.work ="";
            C.cdate_start = "";
            C.univ = "";
            C.melli_code = "";
            C.sublist_index = "";

            SharedPreferences spref = context.getSharedPreferences("setting", MODE_PRIVATE);
            SharedPreferences.Editor e = spref.edit();
            e.putInt("user_index", 0);
            e.putInt("kind", 0);
            e.putInt("credit", 0);
            e.putString("cdate_start", "");
            e.putString("password_code", "");
            e.putString("mobile", "");
            e.putString("name", "");
            e.putString("address", "");
            e.putString("work", "");
            e.putString("univ", "");
            e.putString("melli_code", "");
            e.putString("sublist_index", "");
            // apply writes the preferences in the background and does not wait for the disk.
            e.apply();
            // Closing the screen runs onDestroy, which stops location updates and releases the
            // database.
            finish();
        }
        if(v.getId() == R.id.invite)
        {
            Intent go = new Intent();
            go.setAction(Intent.ACTION_SEND);
            go.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.invite_title));
            go.setType("*/*");
            // FLAG_ACTIVITY_NEW_TASK is set on the shared intent; the chooser wraps it with an
            // empty title.
            go.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            go.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_description) + "\nhttps://cafebazaar.ir/app/com.garnoro");
            context.startActivity(Intent.createChooser(go, ""));
        }

        if(v.getId() == R.id.telegram)
        {
            Intent go = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=examplechannel"));
            if (go.resolveActivity(getPackageManager()) != null) {
                startActivity(go);
            }
        }

        if(v.getId() == R.id.about)
        {
            Intent go = new Intent(context, ViewNews.class);
            go.putExtra("kindex", 47);
            startActivity(go);
        }

        if(v.getId() == R.id.message)
        {
            Intent go = new Intent(context, ListMessage.class);
            startActivity(go);
        }

        if(v.getId() == R.id.help)
        {
            Intent go = new Intent(context, ListNews.class);
            go.putExtra("kind", 1);
            startActivity(go);
        }
    }

    /**
     * Called from onCreate and from the permission callback. It checks the permission again
     * because requestLocationUpdates throws SecurityException without it. Each provider is
     * registered only if the device has it, asking for updates at most every 100 ms and after at
     * least 10 m of movement.
     */
    private void startLocationManager()
    {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 10, this);

            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 100, 10, this);

        }
    }

    /**
     * Declared as an inner class so it can reach db, context and findViewById; the annotation
     * silences the lint warning that such a task holds the activity.
     */
    @SuppressLint("StaticFieldLeak")
    private class UpdateTask extends AsyncTask<Integer, Integer, Boolean>
    {
        @Override
        protected Boolean doInBackground(Integer... p)
        {
            // The first request asks for news of kind 2.
            FormBody.Builder formBuilder = new FormBody.Builder()
                    .add("action", "news")
                    .add("kind", "2");
            String response = Func.sendData(formBuilder.build());
            // An empty response leaves the stored news alone; only a non-empty reply deletes the
            // kind-2 rows and rebuilds them.
            if (response.length() > 0) {
                db.runSql("delete from news where (kind='2')");
                // The reply is one record per C.NEWLINE-separated row, with fields split on
                // C.SEPARATOR and field 0 naming the record type; rows of any other type are
                // ignored.
                String[] list = response.split(C.NEWLINE);
                for (String row : list) {
                    // Checked on every row, so a cancel from onDestroy or sign-out stops the
                    // inserts partway through.
                    if (isCancelled()) return false;
                    String[] item = row.split(C.SEPARATOR);
                    if (item[0].equals("news")) {
                        News n = new News();
                        n.kind = 2;
                        n.note = item[1];
                        n.des = item[2];
                        n.d1 = item[3];
                        n.smalldes = item[4];
                        // A news row needs seven fields with numbers in positions 5 and 6;
                        // otherwise the parse throws.
                        n.sort_index = Integer.valueOf(item[5]);
                        n.kindex = Integer.valueOf(item[6]);
                        // Rows are split on C.NEWLINE, so a field cannot contain one; line breaks
                        // inside des come over as C.COMMA and are turned back here.
                        n.des = n.des.replace(C.COMMA, C.NEWLINE);

                        db.addNews(n);
                    }
                }
            }



            // Baskets are fetched only when C.mobile is non-empty, using C.password_code in the
            // request.
            if (C.mobile.length()>0) {
                //read basket
                formBuilder = new FormBody.Builder()
                        .add("action", "basket")
                        .add("password_code", C.password_code);
                response = Func.sendData(formBuilder.build());
                if (response.length() > 0) {
                    // The basket, bid and user tables are cleared together, and only when the
                    // reply is non-empty, so a failed request keeps the old rows.
                    db.runSql("delete from basket");
                    db.runSql("delete from bid");
                    db.runSql("delete from user");
                    String[] list = response.split(C.NEWLINE);
                    for (String row : list) {
                        if (isCancelled()) return false;
                        String[] item = row.split(C.SEPARATOR);
                        // A basket row uses fields 1 through 17, 18 in all. Three of its text
                        // fields go through the same C.COMMA to C.NEWLINE restore.
                        if (item[0].equals("basket")) {
                            Basket n = new Basket();
                            n.sublist_index = item[1];
                            n.cdate = item[2];
                            n.description = item[3];
                            n.price = Integer.valueOf(item[4]);
                            n.user_index = Integer.valueOf(item[5]);
                            n.status = Integer.valueOf(item[6]);
                            n.code = Integer.valueOf(item[7]);
                            n.worker_index = Integer.valueOf(item[8]);
                            n.hour = Integer.valueOf(item[9]);
                            n.week = Integer.valueOf(item[10]);
                            n.address = item[11];
                            n.latitude = Double.valueOf(item[12]);
                            n.longitude = Double.valueOf(item[13]);
                            n.cancel_description = item[14];
                            n.cancel_cdate = item[15];
                            n.done_cdate = item[16];
                            n.kindex = Integer.valueOf(item[17]);
                            n.description = n.description.replace(C.COMMA, C.NEWLINE);
                            n.address = n.address.replace(C.COMMA, C.NEWLINE);
                            n.cancel_description = n.cancel_description.replace(C.COMMA, C.NEWLINE);

                            db.addBasket(n);
                        }
                        if (item[0].equals("bid")) {
                            Bid n = new Bid();
                            n.kindex = Integer.valueOf(item[1]);
                            n.cdate = item[2];
                            n.price = Integer.valueOf(item[3]);
                            n.cancel_description = item[4];
                            n.cancel_cdate = item[5];
                            n.status = Integer.valueOf(item[6]);
                            n.user_index = Integer.valueOf(item[7]);
                            n.basket_index = Integer.valueOf(item[8]);
                            n.cancel_description = n.cancel_description.replace(C.COMMA, C.NEWLINE);
                            db.addBid(n);
                        }
                        if (item[0].equals("user")) {
                            User n = new User();
                            n.image = item[1];
                            n.name = item[2];
                            n.mobile = item[3];
                            n.univ = item[4];
                            n.work = item[5];
                            n.kindex = Integer.valueOf(item[6]);
                            n.univ = n.univ.replace(C.COMMA, C.NEWLINE);
                            n.work = n.work.replace(C.COMMA, C.NEWLINE);
                            // A user row is inserted only when no stored user has the same kindex,
                            // so for duplicates in one reply the first row wins.
                            if (db.takeCount("user","where (kindex='" + n.kindex + "')")==0)
                                db.addUser(n);
                        }
                    }
                }
            }



            // true marks a full pass; false is returned only when the task was cancelled.
            // onPostExecute does not read it.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Runs on the main thread; returns at once if the screen was already destroyed.
            if (context==null) return;
            // Same query and sum as in onCreate, now over the freshly synced baskets.
            List<Basket> baskets = db.searchBasket("where ((status='2') and (worker_index='" + C.user_index + "'))");
            int fee=0;
            for (int i=0;i<baskets.size();i++)
                fee+=baskets.get(i).price;
            ((TextView)findViewById(R.id.txt_fee)).setText(NumberFormat.getInstance(Locale.ENGLISH).format(fee));
        }
    }
}
