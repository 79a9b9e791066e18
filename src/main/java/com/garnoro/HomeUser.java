/*
 * Runs the home screen. In onCreate it opens the local database, starts location updates (or asks
 * for the permission), starts a background sync when a network is up, and fills three tile
 * sections and a banner pager from database rows. The search field swaps the tile area for a list
 * of matching sublists, and the back button leaves that mode before leaving the screen. The
 * UpdateTask sync replaces server-backed tables and then calls showBanner again on the UI thread.
 * onDestroy cancels the sync and removes location updates, then sets context to null; the delayed
 * banner runnable and onPostExecute check that null to stop touching views.
 */
package com.garnoro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class HomeUser extends AppCompatActivity implements LocationListener {
    /**
     * Index of the banner page whose dot is lit. onPageSelected and the auto-scroll runnable both
     * read and write it, and showBanner resets it to 0 whenever it installs a new adapter.
     */
    private int current_banner_position = 0;
    /**
     * Turns true after the first showBanner call, so a later call (from UpdateTask.onPostExecute)
     * does not start a second auto-scroll loop. The existing loop keeps working because it reads
     * the page count from the pager's current adapter.
     */
    private boolean anim_enabled = false;
    /**
     * Opened in onCreate before any query runs; every section, the search, onResume and the sync
     * read or write through it.
     */
    private TableMain db;
    /**
     * Its arr list holds the search result rows shown in listview_sublist; it is cleared and
     * refilled in place on each keystroke.
     */
    private RowData adapter;
    /**
     * Set to null in onDestroy; the banner runnable and onPostExecute test for null to detect a
     * destroyed activity.
     */
    private Context context = this;
    private final Activity activity = this;
    /**
     * Stays null when there was no network in onCreate, which is why onDestroy and sign-out check
     * it before cancelling.
     */
    private UpdateTask update_task = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The database must be open first, because the tile sections, showBanner and the search
        // listener all query it during this method.
        db = new TableMain(context);
        db.open();

        setContentView(R.layout.home_user);

        // With the permission already held, updates start at once; otherwise the answer comes back
        // to onRequestPermissionsResult under request code 1.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocationManager();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }

        findViewById(R.id.imageview_settings).setVisibility(View.VISIBLE);
        findViewById(R.id.imageview_search).setVisibility(View.VISIBLE);
        findViewById(R.id.imageview_back).setVisibility(View.GONE);

        ////////////////////////////////////////// Run Update Task ///////////////////////////////////////////
        if (Func.isNetworkAvailable(this)) {

            // The sync is attempted only once, here; if the network is down at creation this class
            // makes no later attempt.
            update_task = new UpdateTask();
            update_task.execute(0);

        } else
            C.showToast(activity, getString(R.string.no_internet));
        /////////////////////// List Of sublist /////////////////


        adapter = new RowData(context);
        ((ListView) findViewById(R.id.listview_sublist)).setAdapter(adapter);
        ((ListView) findViewById(R.id.listview_sublist)).setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // The clicked row only carries kindex, so the full Sublist is looked up again and
                // the first match used. The screen then opens with its parent as the list and the
                // row itself as the selection, like the two horizontal strips below.
                Sublist s = db.searchSublist("where (kindex='" + adapter.arr.get(position).kindex + "')", false).get(0);

                Intent i = new Intent(context, NewBasket.class);

                i.putExtra("sublist_index", s.parent_sublist);
                i.putExtra("selected_sublist_index", s.kindex);
                startActivity(i);
            }
        });

        ////////////////////////////// get screen width  ///////////////////
        DisplayMetrics dm = new DisplayMetrics();
        // The screen width in pixels drives both the tile size here and the banner height in
        // showBanner.
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        /////////////////////////////////////////////   HOME Sublist /////////////////////////////
        final List<Sublist> sets = db.searchSublist("where (parent_sublist='0') order by sort_index asc", true);

        // Receives the top-level sublists (parent_sublist '0', ascending sort_index), laid out
        // three per horizontal row.
        final LinearLayout lin_layout = findViewById(R.id.lin_sublist);
        lin_layout.removeAllViews();
        LinearLayout linear = null;

        // Three square tiles share the width with four 12dp gaps. For example, if 12dp is 36 px on
        // a 1080 px wide screen, each side is (1080 - 144) / 3 = 312 px.
        int remain_width = (int) (((double) dm.widthPixels - (Func.dipToPixels(this.context, 12) * 4)) / 3);

        for (int i = 0; i < sets.size(); i++) {

            // Every third item starts a new horizontal row. Because i is 0 on the first pass,
            // linear is never null when a view is added below.
            if (i % 3 == 0) {
                linear = new LinearLayout(this.context);
                linear.setOrientation(LinearLayout.HORIZONTAL);
                linear.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                lin_layout.addView(linear);
            }

            final Sublist sublist = sets.get(i);


            // A sublist without an icon gets the default drawable, written back onto the Sublist
            // object itself.
            if (sublist.icon == null) {
                sublist.icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.pic);

            }


            // Inflating against the parent without attaching gives the view layout params of the
            // right type; it is added to the current row further down.
            View view = getLayoutInflater().inflate(R.layout.sublist, lin_layout, false);
            Func.applyTypeface((ViewGroup) view, Func.getTypeface(this.context));
            ((TextView) view.findViewById(R.id.txt_title)).setText(sublist.title);
            ((ImageView) view.findViewById(R.id.imageview_icon)).setImageBitmap(sublist.icon);

            // A top-level tile opens NewBasket with its own kindex as the list and no selected
            // item, unlike the strip tiles and search rows.
            view.findViewById(R.id.lin_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, NewBasket.class);
                    i.putExtra("sublist_index", sublist.kindex);
                    startActivity(i);

                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(remain_width, remain_width);

            // The first tile of a row gets 12dp on both sides and the others only on the right, so
            // a full row is 12 + tile + 12 + tile + 12 + tile + 12, which matches the four gaps in
            // remain_width. Every tile also gets 12dp below, separating the rows.
            if (i % 3 == 0)
                params.setMargins(Func.dipToPixels(this.context, 12), 0, Func.dipToPixels(this.context, 12), Func.dipToPixels(this.context, 12));
            else
                params.setMargins(0, 0, Func.dipToPixels(this.context, 12), Func.dipToPixels(this.context, 12));

            view.setLayoutParams(params);
            linear.addView(view);

        }
        /////////////////////////////////////////////  More Used Sublist /////////////////////////////
        final List<Sublist> sets_more_use = db.searchSublist("where (use_count<>'0') order by use_count desc limit 0,15", true);


        // Receives the most used sublists: nonzero use_count, highest count first, at most 15, in
        // one horizontal strip.
        final LinearLayout lin_more_use = findViewById(R.id.lin_more_use);
        lin_more_use.removeAllViews();

        // The icon is 64% of the tile side; with a 312 px tile that is 199.68, floored to 199 px
        // below.
        double icon_side = remain_width * 0.64;

        // One params object is shared by every icon in this strip, since all icons get the same
        // size.
        LinearLayout.LayoutParams icon_params = new LinearLayout.LayoutParams((int) Math.floor(icon_side), (int) Math.floor(icon_side));

        for (int i = 0; i < sets_more_use.size(); i++) {
            final Sublist sublist = sets_more_use.get(i);


            if (sublist.icon == null) {
                sublist.icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.pic);

            }

            // Unlike the top-level grid, strip icons go through getRoundedCornerBitmap with a
            // 256dp argument before being shown.
            sublist.icon = Func.getRoundedCornerBitmap(context, sublist.icon, Func.dipToPixels(context, 256));

            View view = getLayoutInflater().inflate(R.layout.sublist, lin_more_use, false);
            Func.applyTypeface((ViewGroup) view, Func.getTypeface(this.context));
            ((TextView) view.findViewById(R.id.txt_title)).setText(sublist.title);
            ((ImageView) view.findViewById(R.id.imageview_icon)).setImageBitmap(sublist.icon);
            // Shrinks the icon inside the full-size tile that the params below set.
            view.findViewById(R.id.imageview_icon).setLayoutParams(icon_params);


            // Strip tiles open NewBasket on the parent list with this sublist preselected, the
            // same target as a search result click.
            view.findViewById(R.id.lin_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, NewBasket.class);
                    i.putExtra("sublist_index", sublist.parent_sublist);
                    i.putExtra("selected_sublist_index", sublist.kindex);
                    startActivity(i);

                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(remain_width, remain_width);

            // Only the first strip tile gets a left margin, and no tile gets a bottom margin,
            // because the strip is a single row.
            if (i == 0)
                params.setMargins(Func.dipToPixels(this.context, 12), 0, Func.dipToPixels(this.context, 12), 0);
            else
                params.setMargins(0, 0, Func.dipToPixels(this.context, 12), 0);

            view.setLayoutParams(params);
            lin_more_use.addView(view);

        }


        // The second strip uses the same nonzero use_count filter but orders by kindex descending,
        // newest first, at most 15; txt_see_choose opens the same query without the limit.
        List<Sublist> sets_choose = db.searchSublist("where (use_count<>'0') order by kindex desc limit 0,15", true);


        final LinearLayout lin_choose = findViewById(R.id.lin_choose);
        lin_choose.removeAllViews();

        // Recomputes the same 64% side; a new params object is created so the two strips do not
        // share one.
        icon_side = remain_width * 0.64;

        icon_params = new LinearLayout.LayoutParams((int) Math.floor(icon_side), (int) Math.floor(icon_side));

        for (int i = 0; i < sets_choose.size(); i++) {
            final Sublist sublist = sets_choose.get(i);


            if (sublist.icon == null) {
                sublist.icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.pic);

            }

            sublist.icon = Func.getRoundedCornerBitmap(context, sublist.icon, Func.dipToPixels(context, 256));

            View view = getLayoutInflater().inflate(R.layout.sublist, lin_choose, false);
            Func.applyTypeface((ViewGroup) view, Func.getTypeface(this.context));
            ((TextView) view.findViewById(R.id.txt_title)).setText(sublist.title);
            ((ImageView) view.findViewById(R.id.imageview_icon)).setImageBitmap(sublist.icon);
            view.findViewById(R.id.imageview_icon).setLayoutParams(icon_params);


            // Same click target as the first strip: the parent list with this sublist selected.
            view.findViewById(R.id.lin_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, NewBasket.class);
                    i.putExtra("sublist_index", sublist.parent_sublist);
                    i.putExtra("selected_sublist_index", sublist.kindex);
                    startActivity(i);

                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(remain_width, remain_width);

            if (i == 0)
                params.setMargins(Func.dipToPixels(this.context, 12), 0, Func.dipToPixels(this.context, 12), 0);
            else
                params.setMargins(0, 0, Func.dipToPixels(this.context, 12), 0);

            view.setLayoutParams(params);
            lin_choose.addView(view);

        }


        // Built from news rows already stored; the sync's onPostExecute rebuilds it once fresh
        // rows arrive.
        showBanner();

        ((EditText) findViewById(R.id.edittext_search)).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // Each text change rebuilds the result list. Queries of three or more characters
            // (after digit conversion) match title or description among used sublists, up to 20
            // rows by sort_index. Shorter text leaves the list empty, so deleting back to two
            // characters clears the results.
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                // Persian digits typed by the user become ASCII digits before matching, so stored
                // titles with ASCII digits still match.
                String query = Func.convertPersianToEnglishDigits(s.toString());

                List<Sublist> found = new ArrayList<>(0);

                if (query.length() <= 2) {
                    found.clear();


                }

                // quotes are doubled so the typed text stays inside the SQL string literal
                if (query.length() > 2)
                    found = db.searchSublist("where (((title like '%" + query.replace("'", "''") + "%') or (description like '%" + query.replace("'", "''") + "%')) and (use_count<>'0')) order by sort_index asc limit 0,20", true);

                // Rows are replaced in place in the adapter's own list, so the
                // notifyDataSetChanged call below redraws the new set.
                adapter.arr.clear();

                for (int i = 0; i < found.size(); i++) {
                    Row row = new Row();
                    row.title = found.get(i).title;
                    row.kindex = found.get(i).kindex;
                    row.icon = found.get(i).icon;
                    if (row.icon == null) {
                        row.icon = BitmapFactory.decodeResource(getResources(), R.drawable.pic);
                    }

                    // List rows pass a 3dp argument to getRoundedCornerBitmap, much smaller than
                    // the strips use.
                    row.icon = Func.getRoundedCornerBitmap(context, row.icon, Func.dipToPixels(context, 3));

                    adapter.arr.add(row);

                }

                ((BaseAdapter) ((ListView) findViewById(R.id.listview_sublist)).getAdapter()).notifyDataSetChanged();

            }
        });

        // An empty C.mobile marks a guest throughout this class; onResume and the sync test the
        // same value.
        if (C.mobile.length() == 0)
            C.showToast(activity, getString(R.string.please_signin));

        Func.applyTypeface(Func.getParentView(findViewById(R.id.txt_header_title)), Func.getTypeface(this));
        // Stays true while this activity is alive; onDestroy sets it back to false.
        C.is_app_run = true;

    }


    /**
     * Order matters: the sync is cancelled and location updates removed before context is nulled.
     * Nulling context makes any pending banner runnable stop without reposting.
     */
    @Override
    public void onDestroy() {
        // cancel(true) interrupts the background work, and a cancelled AsyncTask does not call
        // onPostExecute. Its row loops stop, and the database closes after it.
        if (update_task != null)
            update_task.cancel(true);

        // closeAfterTasks is called instead of closing directly, since the cancelled sync may
        // still be inside a database call.
        db.closeAfterTasks();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        // From here on the banner runnable and a late onPostExecute return early.
        context = null;
        C.is_app_run = false;
        super.onDestroy();
    }


    @Override
    public void onResume() {

        // For a signed-in user the sign-in entry offers saving data, and the name line shows the
        // credit. For example, a credit of 1500000 is formatted with English grouping as
        // "1,500,000".
        if (C.mobile.length() > 0) {
            ((TextView) findViewById(R.id.txt_signin)).setText(R.string.save_data);
            String credit = NumberFormat.getInstance(java.util.Locale.ENGLISH).format(C.credit);
            String str_name = C.name + " (" + getString(R.string.credit) + ": " + credit + " " + getString(R.string.tuman) + ")";
            ((TextView) findViewById(R.id.txt_user_name)).setText(str_name);
            findViewById(R.id.txt_user_name).setVisibility(View.VISIBLE);
        }

        // Guests get the sign-in label with the name line and add-credit button hidden.
        if (C.mobile.length() == 0) {
            ((TextView) findViewById(R.id.txt_signin)).setText(R.string.signin);
            findViewById(R.id.txt_user_name).setVisibility(View.GONE);
            findViewById(R.id.btn_add_credit).setVisibility(View.GONE);
        }

        // Messages with status '0' are counted as unread; the badge shows only when there is at
        // least one.
        int msg_unread_count = db.takeCount("message", "where (status='0')");

        if (msg_unread_count > 0) {
            ((TextView) findViewById(R.id.txt_menu_message_dcount)).setText(String.valueOf(msg_unread_count));
            findViewById(R.id.txt_menu_message_dcount).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.txt_menu_message_dcount).setVisibility(View.GONE);

        // Refreshing these views here, not in onCreate, lets a sign-in or a read message on
        // another screen show up on return.
        overridePendingTransition(R.anim.pull_in, R.anim.pull_out);

        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // Only code 1, the request made in onCreate, is handled; other codes fall through with no
        // effect.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startLocationManager();

                }
                return;
            }
        }
    }

    /**
     * Back is handled in three steps: an open side drawer is closed first, then search mode is
     * left, and only then does the activity finish normally.
     */
    public void onBackPressed() {

        if (((DrawerLayout) findViewById(R.id.drawer_main)).isDrawerOpen(GravityCompat.END)) {
            ((DrawerLayout) findViewById(R.id.drawer_main)).closeDrawer(GravityCompat.END);
            return;
        }


        // Leaving search mode restores the header and tile area, hides the list, and clears the
        // results so the next search starts empty.
        if (findViewById(R.id.edittext_search).getVisibility() == View.VISIBLE) {

            findViewById(R.id.edittext_search).setVisibility(View.GONE);
            findViewById(R.id.imageview_settings).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_header_title).setVisibility(View.VISIBLE);

            findViewById(R.id.scroll_main).setVisibility(View.VISIBLE);
            findViewById(R.id.listview_sublist).setVisibility(View.GONE);


            adapter.arr.clear();
            ((BaseAdapter) ((ListView) findViewById(R.id.listview_sublist)).getAdapter()).notifyDataSetChanged();


            return;
        }
        super.onBackPressed();
    }


    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    /**
     * Only the latest fix is kept, in the shared C fields; nothing else here reacts to it.
     */
    public void onLocationChanged(Location location) {
        C.latitude = location.getLatitude();
        C.longitude = location.getLongitude();
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Shared click handler for header icons, drawer entries and section links, dispatched by view
     * id through independent checks. The keypad is hidden first for every click.
     */
    public void onClick(View view) {
        Func.hideKeypad(context, view);

        // The first tap enters search mode: the list replaces the tiles and an emptied, focused
        // field opens the keypad. A second tap while the field shows goes through onBackPressed.
        if (view.getId() == R.id.imageview_search) {
            if (findViewById(R.id.edittext_search).getVisibility() == View.GONE) {
                findViewById(R.id.listview_sublist).setVisibility(View.VISIBLE);
                findViewById(R.id.scroll_main).setVisibility(View.GONE);

                findViewById(R.id.imageview_settings).setVisibility(View.GONE);
                findViewById(R.id.txt_header_title).setVisibility(View.GONE);

                findViewById(R.id.edittext_search).setVisibility(View.VISIBLE);
                findViewById(R.id.edittext_search).requestFocus();
                ((EditText) findViewById(R.id.edittext_search)).setText("");
                Func.showKeypad(context, findViewById(R.id.edittext_search));
            } else {
                onBackPressed();
            }
        }
        if (view.getId() == R.id.txt_see_choose) {
            // Opens the full list behind the "choose" strip, passing the same where clause without
            // the 15-row limit.
            Intent i = new Intent(context, ListSublist.class);

            i.putExtra("where", "where (use_count<>'0') order by kindex desc");
            startActivity(i);

        }
        if (view.getId() == R.id.lin_support) {

            // ACTION_DIAL only fills in the number; the user still places the call.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:09000000000"));

            // The intent is started only when some app can handle it, which avoids an
            // ActivityNotFoundException on devices without a dialer.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }


        }

        if (view.getId() == R.id.txt_see_more_use) {
            Intent i = new Intent(context, ListSublist.class);
            // Full list behind the most-used strip: the same filter and order without the limit.
            i.putExtra("where", "where (use_count<>'0') order by use_count desc");
            startActivity(i);


        }


        if (view.getId() == R.id.imageview_settings) {
            ((DrawerLayout) findViewById(R.id.drawer_main)).openDrawer(GravityCompat.END);

        }

        // The same Signin screen serves both cases; the action extra says whether to sign in or
        // save the current user's data.
        if (view.getId() == R.id.signin) {
            Intent i = new Intent(context, Signin.class);
            if (C.mobile.length() > 0)
                i.putExtra("action", "save_data");
            else
                i.putExtra("action", "signin");

            startActivity(i);

        }


        if (view.getId() == R.id.basket_archive || view.getId() == R.id.btn_list_basket) {
            startActivity(new Intent(context, ListBasket.class));
        }


        // Sign-out empties the server-backed tables, blanks the user fields in C and in the
        // "setting" preferences, then closes this screen.
        if (view.getId() == R.id.signout) {

            // the sync stops before the tables are wiped, so it can't fill them again
            if (update_task != null) update_task.cancel(true);
            // The sync was cancelled just above, so it stops at its next row check instead of
            // refilling these tables.
            db.runSql("delete from user");
            db.runSql("delete from message");
            db.runSql("delete from news");
            db.runSql("delete from bid");
            db.runSql("delete from basket");
            db.runSql("delete from sublist");
            ///////////////////////////////////////////////////////////////
            C.sublist_index = "";

            C.user_index = 0;
            C.kind = 0;
            C.credit = 0;
            C.password_code = "";
            C.mobile = "";
            C.name = "";
            C.address = "";
            C.work = "";
            C.univ = "";
            C.cdate_start = "";
            C.melli_code = "";
            // The keys written here carry the same names as the C fields cleared above, each set
            // to 0 or an empty string.
            SharedPreferences settings = context.getSharedPreferences("setting", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.putInt("user_index", 0);
            editor.putInt("kind", 0);
            editor.putInt("credit", 0);
            editor.putString("password_code", "");
            editor.putString("mobile", "");
            editor.putString("name", "");
            editor.putString("address", "");
            editor.putString("work", "");
            editor.putString("univ", "");
            editor.putString("melli_code", "");
            editor.putString("cdate_start", "");
            editor.putString("sublist_index", "");
            // apply writes the preferences asynchronously, so finish below does not wait on disk.
            editor.apply();
            // finish triggers onDestroy, which cancels the sync again and closes the database.
            finish();
        }

        if (view.getId() == R.id.invite) {

            // A generic send intent with the invite text and store link, shown through a chooser
            // with an empty title.
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);

            share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_title));
            share.setType("*/*");
            // The new-task flag is set on the shared intent; the chooser itself is started from
            // this activity's context.
            share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            share.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_description) + "\n" + "https://cafebazaar.ir/app/com.garnoro");
            context.startActivity(Intent.createChooser(share, ""));

        }

        if (view.getId() == R.id.telegram) {


            // The tg: link opens only if an installed app resolves it; otherwise the tap does
            // nothing.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=app_channel"));
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }

        }
        if (view.getId() == R.id.about) {
            Intent i = new Intent(context, ViewNews.class);
            // The about page is a single news item opened by a fixed kindex.
            i.putExtra("kindex", 47);
            startActivity(i);

        }

        if (view.getId() == R.id.message) {
            startActivity(new Intent(context, ListMessage.class));
        }
        if (view.getId() == R.id.help) {
            Intent intent = new Intent(context, ListNews.class);
            // Help is the news list filtered to kind 1.
            intent.putExtra("kind", 1);
            startActivity(intent);
        }

    }

    /**
     * Rebuilds the banner from stored kind-3 news: one pager page and one indicator dot per row,
     * with d1 passed to MainPager as the image name. It starts the auto-scroll loop on the first
     * call only.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showBanner() {

        final List<News> banner_news = db.searchNews("where (kind='3')", true);
        final String[] image_arr = new String[banner_news.size()];

        for (int i = 0; i < banner_news.size(); i++) {
            image_arr[i] = banner_news.get(i).d1;
        }


        // Each dot is 8dp square, with 2dp side margins and 5dp above and below; all dots share
        // this params object.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Func.dipToPixels(context, 8), Func.dipToPixels(context, 8));
        params.setMargins(Func.dipToPixels(context, 2), Func.dipToPixels(context, 5), Func.dipToPixels(context, 2), Func.dipToPixels(context, 5));

        final ImageView[] arrow = new ImageView[image_arr.length];

        //create arrow
        ((LinearLayout) findViewById(R.id.lin_arrow)).removeAllViews();
        // The first dot starts lit because a newly set adapter shows page 0.
        for (int i = 0; i < image_arr.length; i++) {
            arrow[i] = new ImageView(context);
            if (i == 0)
                arrow[i].setImageResource(R.drawable.circle_arrow_light);
            else
                arrow[i].setImageResource(R.drawable.circle_arrow);
            arrow[i].setLayoutParams(params);
            ((LinearLayout) findViewById(R.id.lin_arrow)).addView(arrow[i]);
        }
        //create viewpager


        final MainPager viewPagerAdapter = new MainPager(context, image_arr);
        final ViewPager view_pager = findViewById(R.id.viewpager_banner);
        view_pager.setAdapter(viewPagerAdapter);
        // a new adapter starts the pager on page 0 again
        current_banner_position = 0;


        view_pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {
                // While the pager scrolls, its parent is told not to intercept touches, so a
                // vertically scrolling parent does not take over a sideways swipe.
                view_pager.getParent().requestDisallowInterceptTouchEvent(true);

            }

            public void onPageSelected(final int position) {

                // With no banner rows the dot array is empty, so indexing it would fail.
                if (image_arr.length == 0)
                    return;

                // The previously lit dot is dimmed before the new one is lit, so only one dot is
                // lit at a time.
                arrow[current_banner_position].setImageResource(R.drawable.circle_arrow);
                arrow[position].setImageResource(R.drawable.circle_arrow_light);
                current_banner_position = position;


            }
        });
        final ViewGroup.LayoutParams par = view_pager.getLayoutParams();

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The banner height is half the screen width, a 2:1 shape; a 1080 px wide screen gives 540
        // px.
        par.height = dm.widthPixels / 2;
        view_pager.setLayoutParams(par);

        // tag: 0 = stopped by touch, 1 = moving forward, 2 = moving backward
        view_pager.setTag(1);
        // Auto-scroll is scheduled once per activity and then repeats every 2048 ms. A touch ends
        // it for good: the runnable returns without reposting, and anim_enabled stays true, so
        // later calls never start it again.
        if (!anim_enabled) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // Once onDestroy has run, the loop ends here without reposting.
                    if (context == null) return;

                    // Tag 0 means the user touched the pager, and the loop stops permanently.
                    if ((Integer) view_pager.getTag() == 0) return;

                    // Direction bounces between the ends. With three pages the order is 0, 1, 2,
                    // 1, 0, 1 and so on: the last page turns it backward and page 0 turns it
                    // forward.
                    if (current_banner_position == view_pager.getAdapter().getCount() - 1) {
                        view_pager.setTag(2);
                    }
                    if (current_banner_position == 0) {
                        view_pager.setTag(1);
                    }

                    // current_banner_position itself changes in onPageSelected after this call,
                    // not here.
                    if ((Integer) view_pager.getTag() == 1) {
                        view_pager.setCurrentItem(current_banner_position + 1);
                    }
                    if ((Integer) view_pager.getTag() == 2) {
                        view_pager.setCurrentItem(current_banner_position - 1);
                    }



                    // A new Handler on the UI thread reposts the same runnable, so scheduling
                    // continues until one of the returns above.
                    new Handler().postDelayed(this, 2048L);
                }
            }, 2048L);
        }
        // Set after the check, so only the very first showBanner call schedules the loop.
        anim_enabled = true;

        view_pager.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                view_pager.setTag(0);
                // Returning false leaves the touch to the pager, so manual swiping still works
                // after auto-scroll stops.
                return false;
            }
        });


    }

    /**
     * Returns true only when the file's canonical parent is exactly the canonical folder. A name
     * containing separators or ".." that resolves elsewhere yields false, and so does an
     * IOException while resolving. For example, folder "/a" and file "/a/news_x.jpg" give parent
     * "/a", which is true.
     */
    private static boolean isDirectlyInFolder(File file, String folder) {
        try {
            // Adding the trailing slash and taking the canonical form makes "/a" and "/a/" compare
            // as the same directory.
            File base = new File(folder + "/").getCanonicalFile();
            File parent = file.getCanonicalFile().getParentFile();
            // A root-level file has no parent, and the null check makes that case false.
            return parent != null && base.equals(parent);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Registers this activity for location updates on each of the GPS and network providers the
     * device offers, with a minimum of 100 ms and 10 m between updates. Fixes arrive in
     * onLocationChanged.
     */
    private void startLocationManager() {

        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // The permission is checked again here because requestLocationUpdates throws a
        // SecurityException without it, and this method is also reached from the permission
        // callback.
        if (ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {


            // Register the listener with the Location Manager to receive location updates
            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 10, this);
            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 100, 10, this);

        }
    }

    /**
     * Fetches kind-3 and kind-2 news, then the user's baskets, bids and users. Each set replaces
     * its local rows only when the reply is non-empty. The Boolean result is true, or false when
     * it was cancelled.
     */
    private class UpdateTask extends AsyncTask<Integer, Integer, Boolean> {

        /**
         * Runs the network calls in order: banner news, list news, then the user's baskets only
         * for a signed-in user. Each reply has rows split by C.NEWLINE and fields by C.SEPARATOR,
         * with the row type in the first field.
         */
        protected Boolean doInBackground(Integer... params) {

            String result;
            //////////////////////// Report Main News  ////////////////////////////
            FormBody.Builder fb = new FormBody.Builder();

            fb.add("action", "news");
            fb.add("kind", "3");
            // An empty reply keeps the existing rows, since the delete below happens only when
            // something came back.
            result = Func.sendData(fb.build());
            if (result.length() > 0) {

                // Old kind-3 rows are deleted just before the new ones are inserted, so the table
                // holds exactly the latest reply.
                db.runSql("delete from news where (kind='3')");
                String[] arr = result.split(C.NEWLINE);
                for (String row : arr) {
                    if (isCancelled()) return false;
                    // Rows whose first field is not "news" are skipped. The field order after the
                    // tag is note, des, d1, smalldes, sort_index, kindex.
                    String[] parts = row.split(C.SEPARATOR);
                    if (parts[0].equals("news")) {
                        News news = new News();


                        news.kind = 3;
                        news.note = parts[1];
                        news.des = parts[2];
                        news.d1 = parts[3];
                        news.smalldes = parts[4];
                        news.sort_index = Integer.valueOf(parts[5]);
                        news.kindex = Integer.valueOf(parts[6]);

                        // Stored text has every C.COMMA token replaced by C.NEWLINE; the other
                        // text fields below get the same treatment.
                        news.des = news.des.replace(C.COMMA, C.NEWLINE);

                        db.addNews(news);

                        // The image named in d1 is downloaded only when the name is non-empty, the
                        // file is not already present, and the file resolves directly inside
                        // C.PATH.
                        if (news.d1.length() > 0) {
                            File file = new File(C.PATH + "/news_" + news.d1);
                            if (!file.exists() && isDirectlyInFolder(file, C.PATH))
                                Func.downloadFile("http://www.news-server.example/admin/news/" + news.d1, file.getAbsolutePath());
                        }

                    }
                }

            }
            /////////////////////////////////////////////////////////////////////////
            fb = new FormBody.Builder();

            fb.add("action", "news");
            fb.add("kind", "2");
            result = Func.sendData(fb.build());
            if (result.length() > 0) {
                // Kind-2 news uses the same row format as kind 3 but downloads no image.
                db.runSql("delete from news where (kind='2')");

                String[] arr = result.split(C.NEWLINE);
                for (String row : arr) {
                    if (isCancelled()) return false;
                    String[] parts = row.split(C.SEPARATOR);
                    if (parts[0].equals("news")) {

                        News news = new News();


                        news.kind = 2;
                        news.note = parts[1];
                        news.des = parts[2];
                        news.d1 = parts[3];
                        news.smalldes = parts[4];
                        news.sort_index = Integer.valueOf(parts[5]);
                        news.kindex = Integer.valueOf(parts[6]);

                        news.des = news.des.replace(C.COMMA, C.NEWLINE);


                        db.addNews(news);

                    }
                }
            }
            ///////////////////////////////////////////////////////

            if (C.mobile.length() > 0) {
                //report basket/////////////////////////////////
                fb = new FormBody.Builder();


                // Basket data is requested with the stored password_code. For guests this block is
                // skipped and the basket, bid and user tables keep their rows.
                fb.add("action", "basket");
                fb.add("password_code", C.password_code);

                result = Func.sendData(fb.build());
                // One reply carries basket, bid and user rows mixed, so all three tables are
                // cleared together when it is non-empty.
                if (result.length() > 0) {

                    db.runSql("delete from basket");
                    db.runSql("delete from bid");
                    db.runSql("delete from user");

                    String[] arr = result.split(C.NEWLINE);
                    for (String row : arr) {
                        if (isCancelled()) return false;
                        // Each row matches at most one of the three tags below; unknown tags are
                        // ignored.
                        String[] parts = row.split(C.SEPARATOR);
                        // Basket field order after the tag: sublist_index, cdate, description,
                        // price, user_index, status, code, worker_index, hour, week, address,
                        // latitude, longitude, cancel_description, cancel_cdate, done_cdate,
                        // kindex.
                        if (parts[0].equals("basket")) {

                            Basket basket = new Basket();

                            basket.sublist_index = parts[1];
                            basket.cdate = parts[2];
                            basket.description = parts[3];
                            basket.price = Integer.valueOf(parts[4]);
                            basket.user_index = Integer.valueOf(parts[5]);
                            basket.status = Integer.valueOf(parts[6]);
                            basket.code = Integer.valueOf(parts[7]);
                            basket.worker_index = Integer.valueOf(parts[8]);
                            basket.hour = Integer.valueOf(parts[9]);
                            basket.week = Integer.valueOf(parts[10]);
                            basket.address = parts[11];
                            basket.latitude = Double.valueOf(parts[12]);
                            basket.longitude = Double.valueOf(parts[13]);
                            basket.cancel_description = parts[14];
                            basket.cancel_cdate = parts[15];
                            basket.done_cdate = parts[16];
                            basket.kindex = Integer.valueOf(parts[17]);

                            basket.description = basket.description.replace(C.COMMA, C.NEWLINE);
                            basket.address = basket.address.replace(C.COMMA, C.NEWLINE);
                            basket.cancel_description = basket.cancel_description.replace(C.COMMA, C.NEWLINE);


                            db.addBasket(basket);

                        }
                        // Bid field order after the tag: kindex, cdate, price, cancel_description,
                        // cancel_cdate, status, user_index, basket_index.
                        if (parts[0].equals("bid")) {

                            Bid bid = new Bid();

                            bid.kindex = Integer.valueOf(parts[1]);
                            bid.cdate = parts[2];
                            bid.price = Integer.valueOf(parts[3]);
                            bid.cancel_description = parts[4];
                            bid.cancel_cdate = parts[5];
                            bid.status = Integer.valueOf(parts[6]);
                            bid.user_index = Integer.valueOf(parts[7]);
                            bid.basket_index = Integer.valueOf(parts[8]);

                            bid.cancel_description = bid.cancel_description.replace(C.COMMA, C.NEWLINE);


                            db.addBid(bid);

                        }
                        // User field order after the tag: image, name, mobile, univ, work, kindex.
                        if (parts[0].equals("user")) {

                            User user = new User();

                            user.image = parts[1];
                            user.name = parts[2];
                            user.mobile = parts[3];
                            user.univ = parts[4];
                            user.work = parts[5];
                            user.kindex = Integer.valueOf(parts[6]);

                            user.univ = user.univ.replace(C.COMMA, C.NEWLINE);
                            user.work = user.work.replace(C.COMMA, C.NEWLINE);


                            db.addUser(user);

                        }
                    }
                }

            }
            ///////////////////////////////////////////////////////////////////////////
            return true;
        }

        /**
         * Runs on the UI thread only for a sync that was not cancelled. The Boolean result is not
         * read; the banner is simply rebuilt from the refreshed kind-3 rows.
         */
        protected void onPostExecute(Boolean result) {

            // The task may finish after onDestroy has nulled context, and then the views must not
            // be touched.
            if (context == null)
                return;

            showBanner();



        }
    }

}
