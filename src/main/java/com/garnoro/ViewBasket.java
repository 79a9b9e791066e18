/*
 * Shows one basket, loaded from the local database by the "kindex" intent extra, as label/value
 * rows, a list of its open bids, a map marker at its location and panels for bidding, cancelling
 * and ending it. On creation a background refresh replaces the local basket, bid and user tables
 * with the server's copy and then redraws the screen. Each action task posts a form to the server
 * and, on an "ok" reply, updates the local row and calls showBasket again, so the screen is always
 * redrawn from the database. The basket and bid fields are shared by the click handler, showBasket
 * and the tasks. Every request task except the image download shows the progress overlay, which
 * onClick and onBackPressed check to block input while a request runs. onDestroy cancels pending
 * tasks and nulls context, which task callbacks check before touching views.
 */
package com.garnoro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;

/**
 * onMapReady is invoked by the map fragment after the getMapAsync request made in onCreate, not
 * directly by this class.
 */
public class ViewBasket extends AppCompatActivity implements OnMapReadyCallback
{
    /**
     * Not final because onDestroy sets it to null; task callbacks and the delayed share runnable
     * treat a null context as "activity gone" and return early.
     */
    private	Context context = this;
    /**
     * Kept as a final reference so inner and anonymous classes can pass the activity to helpers,
     * where a bare this would mean the inner object.
     */
    private	final Activity activity = this;
    /**
     * Opened in onCreate before any lookup and released through closeAfterTasks in onDestroy.
     */
    private TableMain db;
    /**
     * Each task field holds only the most recently started instance, so that onDestroy can cancel
     * it; starting a new request overwrites the previous reference.
     */
    private CancelBasketTask cancel_basket_task = null;
    private UpdateBasketTask update_basket_task = null;
    private BidTask bid_task = null;
    private CancelBidTask cancel_bid_task = null;
    private EndBasketTask end_basket_task = null;

    /**
     * Starts empty and only carries kindex until onCreate replaces it with the database row;
     * UpdateBasketTask.onPostExecute replaces it again after a refresh.
     */
    private Basket basket = new Basket();
    /**
     * Carries the price typed into the bid panel for BidTask, and after showBasket finds one, the
     * user's own open bid, whose kindex CancelBidTask sends.
     */
    private Bid bid = new Bid();

    protected void onCreate(Bundle savedInstanceState)
    {
        // The database must be opened before the basket lookup below, so open comes first; the
        // initial draw happens in onResume, which runs after onCreate.
        super.onCreate(savedInstanceState);
        db = new TableMain(context); db.open();
        // Falls back to 0 when the extra is absent.
        basket.kindex = getIntent().getIntExtra("kindex", 0);
        basket = db.searchBasket("where (kindex='" + basket.kindex + "')").get(0);

        setContentView(R.layout.view_basket);

        // The share icon is shown only when C.kind is 0; otherwise it keeps the visibility the
        // layout gives it.
        if (C.kind == 0) findViewById(R.id.imageview_share).setVisibility(View.VISIBLE);

        // Without a network the screen shows only the local copy; with one, the refresh redraws
        // the screen when it finishes.
        if (Func.isNetworkAvailable(context)) { update_basket_task = new UpdateBasketTask(); update_basket_task.execute(0); }

        // The map is built asynchronously; onMapReady places the marker once it exists.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // The typeface is applied to the whole view tree that contains the back icon.
        Func.applyTypeface(Func.getParentView(findViewById(R.id.imageview_back)), Func.getTypeface(this));
      }

    public void onResume()
    {
        // Redrawing on every resume picks up database changes made while another screen, such as
        // ViewUser, was in front.
        showBasket();
        overridePendingTransition(R.anim.pull_in, R.anim.pull_out);
        super.onResume();
    }

    public void onDestroy()
    {
        // Tasks are cancelled before the database is closed so none of them start new work
        // afterwards; closeAfterTasks is used rather than a plain close.
        if (end_basket_task != null) end_basket_task.cancel(true);
        if (cancel_basket_task != null) cancel_basket_task.cancel(true);
        if (update_basket_task != null) update_basket_task.cancel(true);
        if (bid_task != null) bid_task.cancel(true);
        if (cancel_bid_task != null) cancel_bid_task.cancel(true);
        db.closeAfterTasks();
        // Nulled last so callbacks already queued see the activity as gone.
        context = null;
        super.onDestroy();
    }

    public void onBackPressed()
    {
        // While a request is running, back does nothing.
        if (findViewById(R.id.progress).getVisibility() == View.VISIBLE) return;

        // Only one overlay closes per press, in this order: cancel panel, map, bid panel; the
        // activity finishes only when none is open.
        if (findViewById(R.id.lin_cancel_menu).getVisibility() == View.VISIBLE)
        {
            findViewById(R.id.lin_cancel_menu).setVisibility(View.GONE);
            return;
        }

        if (findViewById(R.id.lin_map).getVisibility() == View.VISIBLE)
        {
            findViewById(R.id.lin_map).setVisibility(View.GONE);
            return;
        }

        if (findViewById(R.id.lin_bid_menu).getVisibility() == View.VISIBLE)
        {
            findViewById(R.id.lin_bid_menu).setVisibility(View.GONE);
            return;
        }

        super.onBackPressed();
    }

    public void onMapReady(GoogleMap googleMap)
    {
        // Zoom buttons and all gestures are enabled, the compass is hidden.
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setAllGesturesEnabled(true);

        // A marker is added even at 0,0, but showBasket hides the map button in that case, so the
        // map panel cannot be opened.
        LatLng ll = new LatLng(basket.latitude, basket.longitude);
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(ll);
        markerOptions.icon(Func.markerIcon(context, R.drawable.marker));
        // Anchoring at 0.5,0.5 centres the icon on the point instead of resting its bottom edge
        // there.
        markerOptions.anchor(0.5f, 0.5f);
        googleMap.addMarker(markerOptions);
        // Camera moves without animation straight to zoom level 10 on the basket.
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(ll, 10);
        googleMap.moveCamera(update);
    }

    /**
     * Shared click handler for views in the layout; the checks are separate ifs, so each matches
     * its own view id independently.
     */
    public void onClick(View v)
    {
        // The keypad is hidden before the progress check, so it closes even when the click is then
        // ignored.
        Func.hideKeypad(context, getCurrentFocus());
        if (findViewById(R.id.progress).getVisibility() == View.VISIBLE) return;

        if (v.getId() == R.id.imageview_back) onBackPressed();

        // Tapping the dimmed background of an open panel closes it through the same path as the
        // back key.
        if (v.getId() == R.id.lin_bid_menu) onBackPressed();
        if (v.getId() == R.id.lin_cancel_menu) onBackPressed();

        if (v.getId() == R.id.btn_show_cancel) findViewById(R.id.lin_cancel_menu).setVisibility(View.VISIBLE);
        if (v.getId() == R.id.btn_map) findViewById(R.id.lin_map).setVisibility(View.VISIBLE);

        if (v.getId() == R.id.btn_show_bid)
        {
            // The price field is prefilled from bid, which holds the user's own open bid when
            // showBasket found one.
            findViewById(R.id.lin_bid_menu).setVisibility(View.VISIBLE);
            ((EditText) findViewById(R.id.edittext_bid_price)).setText(String.valueOf(bid.price));
        }

        if (v.getId() == R.id.btn_end_basket)
        {
            if (Func.isNetworkAvailable(context)) { end_basket_task = new EndBasketTask(); end_basket_task.execute(0); }
            else C.showToast(activity, getString(R.string.no_internet));
        }

        if (v.getId() == R.id.btn_bid)
        {
            // An empty field is ignored; bid.price must be set here because BidTask reads it on
            // its background thread.
            String price = ((EditText) findViewById(R.id.edittext_bid_price)).getText().toString();
            if (price.length() == 0) return;
            bid.price = Integer.valueOf(price);
            if (Func.isNetworkAvailable(context)) { bid_task = new BidTask(); bid_task.execute(0); }
            else C.showToast(activity, getString(R.string.no_internet));
        }

        // C.kind selects the target: 0 cancels the basket, 1 cancels the user's own bid; for other
        // values only the network check runs.
        if (v.getId() == R.id.btn_cancel)
        {
            String des = ((EditText) findViewById(R.id.edittext_cancel_description)).getText().toString();

            if (Func.isNetworkAvailable(context))
            {
                if (C.kind == 0)
                {
                    basket.cancel_description = des;
                    cancel_basket_task = new CancelBasketTask(); cancel_basket_task.execute(0);
                }

                if (C.kind == 1)
                {
                    bid.cancel_description = des;
                    cancel_bid_task = new CancelBidTask(); cancel_bid_task.execute(0);
                }

            }
            else C.showToast(activity, getString(R.string.no_internet));
        }

        // The header is hidden first, then the screenshot waits 500 ms so the layout is redrawn
        // without it; afterwards the header is restored and the image shared.
        if (v.getId() == R.id.imageview_share)
        {
            findViewById(R.id.lin_header).setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    // Skips everything if the activity was destroyed during the delay.
                    if (context == null) return;

                    // The screenshot is written to the same path each time, replacing the previous
                    // one.
                    File output = new File(C.PATH +  "/basket.jpg");
                    Func.takeScreenshot(activity, output);
                    findViewById(R.id.lin_header).setVisibility(View.VISIBLE);
                    Func.shareImage(context, output);
                }
            }, 500);
        }
    }

    /**
     * Rebuilds the detail rows, the bid list and every button's visibility from basket and the
     * database, so it can be called repeatedly after any change. Details go into 13 key/value
     * slots; a slot with a null or empty key is skipped, and one with an empty value is skipped
     * unless it is slot 0, the title row that carries the category icon.
     */
    private void showBasket()
    {
        LinearLayout lin = findViewById(R.id.lin_show_detail);
        lin.removeAllViews();
        // sublist_index is a comma-separated list of kindex values; for "4,7" the two titles are
        // joined as title4, the virgul string, a space, then title7.
        String[] sub_array = basket.sublist_index.split(",");

        Sublist child_sublist = new Sublist();
        String selected = "";
        for (String current_sub_array : sub_array)
        {
            child_sublist = db.searchSublist("where (kindex='" + current_sub_array + "')", false).get(0);
            if (selected.length() > 0) selected = selected + getString(R.string.virgul) + " ";
            selected = selected + child_sublist.title;
        }

        // The parent category comes from the last sublist in the loop only.
        Sublist parent_sublist = db.searchSublist("where (kindex='" + child_sublist.parent_sublist + "')", true).get(0);
        // Falls back to the pic drawable when the category has no icon, then rounds it with a 90
        // dp value.
        if (parent_sublist.icon == null) parent_sublist.icon = BitmapFactory.decodeResource(getResources(), R.drawable.pic);
        parent_sublist.icon = Func.getRoundedCornerBitmap(context, parent_sublist.icon, Func.dipToPixels(context, 90));

        // Slots 11 and 12 stay null unless the status is 3, and null keys are skipped when rows
        // are built.
        String[] key = new String[13];
        String[] value = new String[13];

        key[0] = parent_sublist.title; value[0] = "";
        key[1] = getString(R.string.basket_code); value[1] = String.valueOf(basket.kindex);
        key[2] = getString(R.string.selected); value[2] = selected;
        key[3] = getString(R.string.description);
        // Replacing an empty description with "-" keeps its row from being dropped by the
        // empty-value rule; this also changes basket itself.
        if (basket.description.length() == 0) basket.description = "-";
        value[3] = basket.description;
        key[4] = getString(R.string.cdate); value[4] = basket.cdate;
        key[5] = getString(R.string.done_cdate); value[5] = basket.done_cdate;
        key[6] = getString(R.string.hour);
        // Hour values 0 to 3 pick one of four strings.
        if (basket.hour == 0) value[6] = getString(R.string.hour1);
        if (basket.hour == 1) value[6] = getString(R.string.hour2);
        if (basket.hour == 2) value[6] = getString(R.string.hour3);
        if (basket.hour == 3) value[6] = getString(R.string.hour4);

        User user = db.searchUser("where (kindex='" + basket.user_index + "')", false).get(0);
        key[7] = getString(R.string.user);
        // Name and mobile are left blank when the basket belongs to the current user, so both rows
        // are skipped.
        if (user.kindex != C.user_index) value[7] = user.name; else value[7] = "";

        key[8] = getString(R.string.mobile_number);
        if (user.kindex != C.user_index) value[8] = user.mobile; else value[8] = "";

        key[9] = getString(R.string.address); value[9] = basket.address;
        key[10] = getString(R.string.status);
        // Status 2 is what EndBasketTask writes and 3 what CancelBasketTask writes; only 3 adds
        // the cancel date and description rows.
        if (basket.status == 0) value[10] = getString(R.string.status1);
        if (basket.status == 1) value[10] = getString(R.string.status2);
        if (basket.status == 2) value[10] = getString(R.string.status3);
        if (basket.status == 3)
        {
            value[10] = getString(R.string.status4);
            key[11] = getString(R.string.cancel_cdate); value[11] = basket.cancel_cdate;
            key[12] = getString(R.string.cancel_description); value[12] = basket.cancel_description;
        }

        // Every button is hidden first and then re-shown by its own rule, because an earlier call
        // may have shown it for a state that has since changed.
        findViewById(R.id.btn_show_cancel).setVisibility(View.GONE);
        if (C.kind == 0 && basket.status <= 1) findViewById(R.id.btn_show_cancel).setVisibility(View.VISIBLE);
        // With C.kind 1 the cancel button appears only on a status 0 basket where the user has a
        // bid of status 0 or 1; that bid becomes bid for CancelBidTask.
        if (C.kind == 1 && basket.status == 0)
        {
            List<Bid> own_bids = db.searchBid("where ((basket_index='" + basket.kindex + "') and (status<='1') and (user_index='" + C.user_index + "'))");
            if (own_bids.size() > 0)
            {
                findViewById(R.id.btn_show_cancel).setVisibility(View.VISIBLE);
                bid = own_bids.get(0);
            }
        }

        findViewById(R.id.btn_show_bid).setVisibility(View.GONE);
        // The bid button is offered only when C.kind is 1 and the basket is still at status 0.
        if (C.kind == 1 && basket.status == 0) findViewById(R.id.btn_show_bid).setVisibility(View.VISIBLE);

        findViewById(R.id.btn_end_basket).setVisibility(View.GONE);
        // Ending is offered only to the basket's owner while its status is 1.
        if (basket.status == 1 && basket.user_index == C.user_index) findViewById(R.id.btn_end_basket).setVisibility(View.VISIBLE);

        // Example for a status 0 basket owned by the current user: slots 7, 8, 11 and 12 are
        // skipped, slot 0 shows only the title and icon, and the rest show title and value.
        for (int i = 0; i < key.length; i++)
        {
            if (key[i] == null) continue;

            if (key[i].length() == 0) continue;
            if (value[i].length() == 0 && i > 0) continue;
            final View row = getLayoutInflater().inflate(R.layout.row, lin, false);
            Func.applyTypeface((ViewGroup) row, Func.getTypeface(context));
            // Weights 1 and 2 with zero widths split each row one third title, two thirds value.
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            params1.weight = 1;
            row.findViewById(R.id.txt_title).setLayoutParams(params1);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            params2.weight = 2;
            row.findViewById(R.id.txt_value).setLayoutParams(params2);

            ((TextView) row.findViewById(R.id.txt_title)).setText(key[i]);

            if (value[i].length() > 0) ((TextView) row.findViewById(R.id.txt_value)).setText(value[i]);
            else row.findViewById(R.id.txt_value).setVisibility(View.GONE);
            if (i == 0) ((ImageView) row.findViewById(R.id.imageview_icon)).setImageBitmap(parent_sublist.icon);
            else row.findViewById(R.id.imageview_icon).setVisibility(View.GONE);

            row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            lin.addView(row);
        }

        LinearLayout lin_show_bid = findViewById(R.id.lin_show_bid);
        lin_show_bid.removeAllViews();
        lin_show_bid.setVisibility(View.GONE);
        findViewById(R.id.txt_show_bid_description).setVisibility(View.GONE);

        // Bids with status 0 or 1 are listed; a bid cancelled by CancelBidTask gets status 2 and
        // drops out, and the section stays hidden when no bid is left.
        List<Bid> bids = db.searchBid("where ((basket_index='" + basket.kindex + "') and (status<='1'))");
        if (bids.size() > 0)
        {
            lin_show_bid.setVisibility(View.VISIBLE);
            findViewById(R.id.txt_show_bid_description).setVisibility(View.VISIBLE);
        }

        // Separator lines are 0.5 dp high; one goes before the first row and one after each row,
        // so n bids give n+1 lines.
        LinearLayout.LayoutParams params_bid = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Func.dipToPixels(context, 0.5f));

        for (int i = 0; i < bids.size(); i++)
        {
            if (i == 0)
            {
                LinearLayout lin_bid = new LinearLayout(context);
                lin_bid.setLayoutParams(params_bid);
                lin_bid.setBackgroundResource(R.color.border);
                lin_show_bid.addView(lin_bid);
            }

            final Bid b = bids.get(i);
            final View row_bid = getLayoutInflater().inflate(R.layout.row, lin_show_bid, false);
            Func.applyTypeface((ViewGroup) row_bid, Func.getTypeface(context));

            User user_bid;
            // The user's own bid is labelled with C.name and the cached image file instead of a
            // user table row.
            if (C.user_index == b.user_index)
            {
                user_bid = new User();
                user_bid.name = C.name;
                user_bid.kindex = C.user_index;

                File file = new File(C.PATH +  "/image.jpg");
                if (file.exists()) user_bid.icon = BitmapFactory.decodeFile(file.getAbsolutePath(), null);
            }
            else user_bid = db.searchUser("where (kindex='" + b.user_index + "')", true).get(0);

            ((TextView) row_bid.findViewById(R.id.txt_title)).setText(user_bid.name);
            // English grouping formats 150000 as "150,000", followed by the tuman string.
            String price = NumberFormat.getInstance(Locale.ENGLISH).format(b.price) + " " + getString(R.string.tuman);
            ((TextView) row_bid.findViewById(R.id.txt_value)).setText(price);

            // Only when C.kind is 0 do bid rows become clickable, opening ViewUser for the bidder.
            if (C.kind == 0)
            {
                row_bid.findViewById(R.id.lin_back).setBackgroundResource(R.drawable.row);
                row_bid.findViewById(R.id.lin_back).setClickable(true);
                row_bid.findViewById(R.id.lin_back).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent i = new Intent(context, ViewUser.class);
                        i.putExtra("kindex", b.user_index);
                        startActivity(i);
                    }
                });
            }
            else row_bid.findViewById(R.id.lin_back).setBackgroundResource(R.color.white);

            ImageView iv = row_bid.findViewById(R.id.imageview_icon);
            // The placeholder is shown at once; when online, a download for user_bid.image
            // replaces it in this row's ImageView later.
            if (user_bid.icon == null)
            {
                user_bid.icon = BitmapFactory.decodeResource(getResources(), R.drawable.pic);
                if (Func.isNetworkAvailable(context)) { new DownloadImageTask(iv).execute(user_bid.image); }
            }
            // Rounded with a 256 dp value, the same as the downloaded images.
            user_bid.icon = Func.getRoundedCornerBitmap(context, user_bid.icon, Func.dipToPixels(context, 256));
            iv.setImageBitmap(user_bid.icon);

            row_bid.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            lin_show_bid.addView(row_bid);

            LinearLayout lin_bid = new LinearLayout(context);
            lin_bid.setLayoutParams(params_bid); lin_bid.setBackgroundResource(R.color.border);
            lin_show_bid.addView(lin_bid);
        }

        // The map button is hidden when either coordinate is exactly 0.0.
        if (basket.latitude != 0.0 && basket.longitude != 0.0) findViewById(R.id.btn_map).setVisibility(View.VISIBLE);
        else findViewById(R.id.btn_map).setVisibility(View.GONE);
    }

    /**
     * Full resync: sends the "basket" action and, on a non-empty reply, replaces every local
     * basket, bid and user row with the server's records. It returns true in all cases; the real
     * outcome is judged in onPostExecute by whether the shown basket still exists.
     */
    @SuppressLint("StaticFieldLeak")
    private class UpdateBasketTask extends AsyncTask<Integer, Integer, Boolean>
    {
        protected void onPreExecute()
        {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        protected Boolean doInBackground(Integer... params)
        {
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("action", "basket");
            formBuilder.add("password_code", C.password_code);

            // An empty reply leaves the local tables as they were.
            String result = Func.sendData(formBuilder.build());
            if (result.length() > 0)
            {
                // These locals shadow the basket and bid fields, so parsing does not touch the
                // basket on screen.
                Basket basket;
                Bid bid;
                User user;

                // begin and commit wrap the deletes and inserts so they are applied as one
                // transaction.
                db.runSql("begin"); db.runSql("delete from basket"); db.runSql("delete from bid"); db.runSql("delete from user");

                // Records are separated by C.NEWLINE and fields by C.SEPARATOR; the first field
                // names the record type, and field positions are fixed: 18 for basket, 9 for bid,
                // 7 for user. Other record types are ignored.
                String[] array = result.split(C.NEWLINE);
                for (String a : array)
                {
                    String[] return_result = a.split(C.SEPARATOR);

                    if (return_result[0].equals("basket"))
                    {
                        basket = new Basket();
                        basket.sublist_index = return_result[1];
                        basket.cdate = return_result[2];
                        basket.description = return_result[3];
                        basket.price = Integer.valueOf(return_result[4]);
                        basket.user_index = Integer.valueOf(return_result[5]);
                        basket.status = Integer.valueOf(return_result[6]);
                        basket.code = Integer.valueOf(return_result[7]);
                        basket.worker_index = Integer.valueOf(return_result[8]);
                        basket.hour = Integer.valueOf(return_result[9]);
                        basket.week = Integer.valueOf(return_result[10]);
                        basket.address = return_result[11];
                        basket.latitude = Double.valueOf(return_result[12]);
                        basket.longitude = Double.valueOf(return_result[13]);
                        basket.cancel_description = return_result[14];
                        basket.cancel_cdate = return_result[15];
                        basket.done_cdate = return_result[16];
                        basket.kindex = Integer.valueOf(return_result[17]);
                        // Because C.NEWLINE separates records in the reply, multi-line text
                        // arrives with C.COMMA in its place and is turned back here.
                        basket.description = basket.description.replace(C.COMMA, C.NEWLINE);
                        basket.address = basket.address.replace(C.COMMA, C.NEWLINE);
                        basket.cancel_description = basket.cancel_description.replace(C.COMMA, C.NEWLINE);
                        db.addBasket(basket);
                    }

                    if (return_result[0].equals("bid"))
                    {
                        bid = new Bid();
                        bid.kindex = Integer.valueOf(return_result[1]);
                        bid.cdate = return_result[2];
                        bid.price = Integer.valueOf(return_result[3]);
                        bid.cancel_description = return_result[4];
                        bid.cancel_cdate = return_result[5];
                        bid.status = Integer.valueOf(return_result[6]);
                        bid.user_index = Integer.valueOf(return_result[7]);
                        bid.basket_index = Integer.valueOf(return_result[8]);

                        // Same restoring of line breaks as for baskets.
                        bid.cancel_description = bid.cancel_description.replace(C.COMMA, C.NEWLINE);

                        db.addBid(bid);
                    }

                    if (return_result[0].equals("user"))
                    {
                        user = new User();
                        user.image = return_result[1];
                        user.name = return_result[2];
                        user.mobile = return_result[3];
                        user.univ = return_result[4];
                        user.work = return_result[5];
                        user.kindex = Integer.valueOf(return_result[6]);

                        // The univ and work texts get their line breaks restored as well.
                        user.univ = user.univ.replace(C.COMMA, C.NEWLINE);
                        user.work = user.work.replace(C.COMMA, C.NEWLINE);

                        db.addUser(user);
                    }
                }
                db.runSql("commit");

            }

            return true;
        }

        /**
         * The basket is reloaded by kindex from the refreshed table; if the server no longer
         * returned it, the activity closes.
         */
        protected void onPostExecute(final Boolean success)
        {
            if (context == null) return;
            findViewById(R.id.progress).setVisibility(View.GONE);

            List<Basket> b = db.searchBasket("where (kindex='" + basket.kindex + "')");
            if (b.size() > 0)
            {
                basket = b.get(0);
                showBasket();
            }
            else finish();
       }
    }

    /**
     * Downloads one bidder image to a file under C.PATH named user_ plus the given name, decodes
     * it, rounds it and places it in the ImageView given when the task was created.
     */
    @SuppressLint("StaticFieldLeak")
    private class DownloadImageTask extends AsyncTask<String, Integer, Bitmap>
    {
        private final ImageView im;
        DownloadImageTask(ImageView im){ this.im = im; }

        protected Bitmap doInBackground(String... url){
            File file = new File(C.PATH + "/user_" + url[0] );
            // A name whose canonical path resolves outside C.PATH, for example one containing ..
            // segments, returns null and leaves the placeholder shown.
            if (!isInsideFolder(file, new File(C.PATH))) return null;
            String image_path = file.getAbsolutePath();
            Func.downloadFile("http://www.shopapp.example/admin/user/" + url[0], image_path);
            Bitmap b = BitmapFactory.decodeFile(image_path);
            return Func.getRoundedCornerBitmap(activity, b, Func.dipToPixels(activity, 256));
        }

        protected void onPostExecute(Bitmap result)
        {
            if (context == null) return;
            // A null result keeps whatever image the view already shows.
            if (result != null) im.setImageBitmap(result);
        }
    }

    /**
     * Canonical paths resolve .. segments and links before comparing. A separator is appended to
     * the base so that base /a/b accepts /a/b/user_x.jpg but rejects /a/bc/user_x.jpg. Any
     * IOException counts as outside.
     */
    private static boolean isInsideFolder(File file, File folder)
    {
        try
        {
            String base = folder.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }
        catch (IOException e) { return false; }
    }

    /**
     * Posts "end_basket" for the shown basket; on an "ok" reply status 2 is set both in memory and
     * in the local row, and the screen is redrawn. Any other reply only hides the progress
     * overlay.
     */
    @SuppressLint("StaticFieldLeak")
    private class EndBasketTask extends AsyncTask<Integer, Integer, Boolean>
    {
        protected void onPreExecute()
        {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        protected Boolean doInBackground(Integer... params)
        {
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("action", "end_basket");
            formBuilder.add("basket_index", String.valueOf(basket.kindex));
            formBuilder.add("password_code", C.password_code);

            String result = Func.sendData(formBuilder.build());
            // The first SEPARATOR-delimited field of the reply is the status word.
            String[] return_result = result.split(C.SEPARATOR);
            if (return_result[0].equals("ok"))
            {
                basket.status = 2;
                db.runSql("update basket set status='2' where (kindex='" + basket.kindex + "')");
                return true;
            }

            return false;
        }

        protected void onPostExecute(final Boolean success)
        {
            if (context == null) return;
            findViewById(R.id.progress).setVisibility(View.GONE);

            if (success) showBasket();
        }
    }

    /**
     * Posts the typed price for the shown basket; an "ok" reply carries the bid's cdate and
     * kindex, which complete the local row.
     */
    @SuppressLint("StaticFieldLeak")
    private class BidTask extends AsyncTask<Integer, Integer, Boolean>
    {
        protected void onPreExecute()
        {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        protected Boolean doInBackground(Integer... params)
        {
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("action", "bid");
            formBuilder.add("basket_index", String.valueOf(basket.kindex));
            formBuilder.add("price", String.valueOf(bid.price));
            formBuilder.add("password_code", C.password_code);

            String result = Func.sendData(formBuilder.build());
            String[] return_result = result.split(C.SEPARATOR);
            if (return_result[0].equals("ok"))
            {
                bid.cdate = return_result[1];
                bid.kindex = Integer.valueOf(return_result[2]);
                bid.user_index = C.user_index;
                bid.basket_index = basket.kindex;
                // Previous rows of this user for this basket are deleted before inserting, so at
                // most one own bid per basket remains locally.
                db.runSql("delete from bid where ((basket_index='" + basket.kindex + "') and (user_index='" + C.user_index + "'))");

                db.addBid(bid);
                return true;
            }

            return false;
        }

        protected void onPostExecute(final Boolean success)
        {
            if (context == null) return;
            findViewById(R.id.progress).setVisibility(View.GONE);

            if (success)
            {
                // The bid panel is closed only on success, so the entered price stays for a retry.
                findViewById(R.id.lin_bid_menu).setVisibility(View.GONE);
                showBasket();
            }
        }
    }

    /**
     * Cancels the user's own bid, whose kindex showBasket stored in bid; on "ok" the local row
     * gets the reply's cancel date and status 2, which removes it from the bid list.
     */
    @SuppressLint("StaticFieldLeak")
    private class CancelBidTask extends AsyncTask<Integer, Integer, Boolean>
    {
        protected void onPreExecute()
        {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        protected Boolean doInBackground(Integer... params)
        {
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("action", "cancel_bid");
            formBuilder.add("bid_index", String.valueOf(bid.kindex));
            formBuilder.add("cancel_description", bid.cancel_description);
            formBuilder.add("password_code", C.password_code);

            String result = Func.sendData(formBuilder.build());
            String[] return_result = result.split(C.SEPARATOR);
            if (return_result[0].equals("ok"))
            {
                bid.cancel_cdate = return_result[1];
                // single quotes are doubled so the user's text stays inside the SQL literal
                db.runSql("update bid set cancel_description='" + bid.cancel_description.replace("'", "''") + "',cancel_cdate='" + bid.cancel_cdate + "',status='2' where (kindex='" + bid.kindex + "')");
                return true;
            }

            return false;
        }

        protected void onPostExecute(final Boolean success)
        {
            if (context == null) return;
            findViewById(R.id.progress).setVisibility(View.GONE);
            if (success)
            {
                // On success the panel closes, the cancel button is hidden and the description
                // field is cleared before redrawing.
                findViewById(R.id.lin_cancel_menu).setVisibility(View.GONE);
                findViewById(R.id.btn_show_cancel).setVisibility(View.GONE);

                ((EditText) findViewById(R.id.edittext_cancel_description)).setText("");

                showBasket();
            }
        }
    }

    /**
     * Cancels the shown basket; on "ok" the in-memory basket and its local row get status 3 and
     * the reply's cancel date.
     */
    @SuppressLint("StaticFieldLeak")
    private class CancelBasketTask extends AsyncTask<Integer, Integer, Boolean>
    {
        protected void onPreExecute()
        {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        protected Boolean doInBackground(Integer... params)
        {
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("action", "cancel_basket");
            formBuilder.add("basket_index", String.valueOf(basket.kindex));
            formBuilder.add("cancel_description", basket.cancel_description);
            formBuilder.add("password_code", C.password_code);

            String result = Func.sendData(formBuilder.build());
            String[] return_result = result.split(C.SEPARATOR);
            if (return_result[0].equals("ok"))
            {
                basket.cancel_cdate = return_result[1];
                basket.status = 3;
                // single quotes are doubled so the user's text stays inside the SQL literal
                db.runSql("update basket set cancel_description='" + basket.cancel_description.replace("'", "''") + "',cancel_cdate='" + basket.cancel_cdate + "',status='3' where (kindex='" + basket.kindex + "')");
                return true;
            }

            return false;
        }

        protected void onPostExecute(final Boolean success)
        {
            if (context == null) return;
            findViewById(R.id.progress).setVisibility(View.GONE);
            if (success)
            {
                findViewById(R.id.lin_cancel_menu).setVisibility(View.GONE);
                findViewById(R.id.btn_show_cancel).setVisibility(View.GONE);

                ((EditText) findViewById(R.id.edittext_cancel_description)).setText("");
                // Instead of redrawing, the cancel notice is shown: the text of the news row with
                // kindex 60 plus the cancel date and description.
                findViewById(R.id.lin_cancel).setVisibility(View.VISIBLE);

                News news = db.searchNews("where (kindex='60')", false).get(0);
                news.des = news.des + "\n" + getString(R.string.cancel_cdate) + ": " + basket.cancel_cdate;
                news.des = news.des + "\n" + getString(R.string.cancel_description) + ": " + basket.cancel_description;
                ((TextView) findViewById(R.id.txt_cancel)).setText(news.des);
            }
        }
    }
}
