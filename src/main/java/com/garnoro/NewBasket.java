/*
 * Runs a step-by-step form that builds one basket request: pick a sublist, review it, tick
 * options, write a description, choose a day and time slot, set an address (optionally by panning
 * a map), see a summary, then upload it. Which panel is visible serves as the current step;
 * onClick moves forward, onBackPressed moves back, and both read that visibility in a fixed order
 * before calling showStep. Each step writes into the shared basket object and sublist_index.
 * AddBasketTask posts the basket and, on an "ok" reply, stores it in the local database.
 * GeocodeLocationTask turns the map centre into an address.
 */
package com.garnoro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;

/**
 * Also acts as the map callback: getMapAsync(this) in onCreate leads to onMapReady, which supplies
 * google_map.
 */
public class NewBasket extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Five step dots for steps 3 to 7, so arrow[k] belongs to step k+3; the light drawable marks
     * the step being shown, and the plain one is restored when that step is left.
     */
    private final ImageView[] arrow = new ImageView[5];
    /**
     * Kept so C.showToast can be given the activity itself when there is no network.
     */
    private final Activity activity = this;
    /**
     * Collects the user's answers across all steps; AddBasketTask uploads it and the same instance
     * is then saved with db.addBasket.
     */
    private final Basket basket = new Basket();
    /**
     * Not final because onDestroy sets it to null; both async tasks check it in onPostExecute and
     * skip view work once the activity is gone.
     */
    private Context context = this;
    /**
     * Stays null until onMapReady runs.
     */
    private GoogleMap google_map;
    /**
     * kindex of the current sublist. In step 1 it is the parent whose children are listed; from
     * step 2 on it is the chosen sublist, whose children are the step-3 options.
     */
    private int sublist_index = 0;
    private TableMain db;
    /**
     * Held so onDestroy can cancel an upload still in flight.
     */
    private AddBasketTask add_basket_task = null;

    /**
     * Opens the database before any query, fills the step-1 list, builds the five dots and hooks
     * the two text fields into basket. It then starts at step 1, or at step 2 when the caller
     * passed a non-zero selected_sublist_index.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = new TableMain(context);
        // Must come before the searchSublist calls below; onDestroy closes it.
        db.open();

        setContentView(R.layout.new_basket);

        Intent intent = getIntent();
        // Zero means nothing was preselected, which selects step 1 at the end of onCreate.
        final int selected_sublist_index = intent.getIntExtra("selected_sublist_index", 0);
        sublist_index = intent.getIntExtra("sublist_index", 0);

        // The basket starts from the stored location and address. A map pick later overwrites
        // latitude and longitude, and typing or geocoding overwrites the address.
        basket.latitude = C.latitude;
        basket.longitude = C.longitude;
        basket.address = C.address;

        RowData adapter = new RowData(context);

        // Lists the children of sublist_index in sort_index order. The int is concatenated
        // straight into the where clause.
        List<Sublist> arr = db.searchSublist("where (parent_sublist='" + sublist_index + "') order by sort_index asc", true);

        for (int i = 0; i < arr.size(); i++) {
            Row data = new Row();
            data.title = arr.get(i).title;
            data.kindex = arr.get(i).kindex;
            data.icon = arr.get(i).icon;

            // Rows without a stored icon get the default picture, and every icon is then rounded
            // using a 90dp value converted to pixels.
            if (data.icon == null)
                data.icon = BitmapFactory.decodeResource(getResources(), R.drawable.pic);
            data.icon = Func.getRoundedCornerBitmap(context, data.icon, Func.dipToPixels(context, 90));


            adapter.arr.add(data);
        }


        ((ListView) findViewById(R.id.listview_sublist))
                .setAdapter(adapter);

        ((ListView) findViewById(R.id.listview_sublist)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Tapping a row takes the kindex of that row as the chosen sublist and moves to step
            // 2.
            @Override
            public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
                // showStep(2) only shows panels, so the list has to be hidden here.
                findViewById(R.id.listview_sublist).setVisibility(View.GONE);

                sublist_index = adapter.arr.get(position).kindex;
                showStep(2);
            }
        });

        // Each dot is 8dp square with 2dp side margins and 5dp top and bottom margins. One
        // LayoutParams instance is shared by all five dots.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Func.dipToPixels(context, 8), Func.dipToPixels(context, 8));
        lp.setMargins(Func.dipToPixels(context, 2), Func.dipToPixels(context, 5), Func.dipToPixels(context, 2), Func.dipToPixels(context, 5));
        for (int i = 0; i < arrow.length; i++) {
            arrow[i] = new ImageView(context);
            arrow[i].setImageResource(R.drawable.circle_arrow);
            arrow[i].setLayoutParams(lp);
            ((LinearLayout) findViewById(R.id.lin_arrow)).addView(arrow[i]);
        }


        ((EditText) findViewById(R.id.edittext_description)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Copies the description on every keystroke, so basket is always current without
            // reading the field at save time. The setText in showStep(4) also passes through here.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                basket.description = s.toString();
            }

            public void afterTextChanged(Editable s) {
            }
        });

        ((EditText) findViewById(R.id.edittext_address)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // The address is kept in sync the same way. This includes the setText done by
            // GeocodeLocationTask and by showStep(6), so a geocoded address reaches basket.address
            // through this watcher.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                basket.address = s.toString();
            }

            public void afterTextChanged(Editable s) {
            }
        });


        // With a preselection the list is skipped, and sublist_index becomes that sublist. Going
        // back from step 2 then lists the siblings of that sublist through its parent_sublist.
        if (selected_sublist_index != 0) {
            sublist_index = selected_sublist_index;
            showStep(2);
        } else
            showStep(1);

        // The map loads asynchronously, so google_map is null until onMapReady is called.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Applies the app typeface to the whole view tree, starting from the parent of the header
        // title.
        Func.applyTypeface(Func.getParentView(findViewById(R.id.txt_header_title)), Func.getTypeface(this));


    }

    /**
     * Goes back one step. The checks run in a fixed order and the first visible panel decides. The
     * map overlay is checked before the step panels, so closing the map returns to the address
     * step and does not leave it.
     */
    @Override
    public void onBackPressed() {
        // Back is ignored while an upload is running, just as onClick ignores taps then.
        if (findViewById(R.id.progress).getVisibility() == View.VISIBLE)
            return;

        // After a successful save the end panel is showing, and back closes the activity.
        if (findViewById(R.id.lin_end).getVisibility() == View.VISIBLE) {
            finish();
            return;
        }


        // Closing the map takes the camera centre, not a marker, as the chosen location. It then
        // reverse-geocodes that location into the address field.
        if (findViewById(R.id.lin_map).getVisibility() == View.VISIBLE) {
            findViewById(R.id.lin_map).setVisibility(View.GONE);

            basket.latitude = google_map.getCameraPosition().target.latitude;
            basket.longitude = google_map.getCameraPosition().target.longitude;

            new GeocodeLocationTask().execute(0);

            return;
        }

        // Back from step 2 replaces sublist_index with the parent of the chosen sublist, so step 1
        // lists that level again. For example, a chosen kindex 12 whose parent_sublist is 3 makes
        // step 1 list the children of 3. The kindex row must exist, or get(0) throws.
        if (findViewById(R.id.lin_show_sublist).getVisibility() == View.VISIBLE) {
            findViewById(R.id.scroll_main).setVisibility(View.GONE);
            findViewById(R.id.lin_show_sublist).setVisibility(View.GONE);
            findViewById(R.id.btn_next).setVisibility(View.GONE);

            List<Sublist> arr = db.searchSublist("where (kindex='" + sublist_index + "')", false);
            sublist_index = arr.get(0).parent_sublist;

            showStep(1);
            return;
        }

        // Back from step 3 hides the dot row and the options, and then rebuilds the step-2 view
        // from sublist_index.
        if (findViewById(R.id.lin_show_option).getVisibility() == View.VISIBLE) {
            findViewById(R.id.lin_show_option).setVisibility(View.GONE);
            findViewById(R.id.lin_arrow).setVisibility(View.GONE);
            arrow[0].setImageResource(R.drawable.circle_arrow_light);

            showStep(2);
            return;
        }

        // Back from step 4 rebuilds step 3, which clears basket.sublist_index. Options ticked
        // earlier must be ticked again, and Next stays hidden until one is.
        if (findViewById(R.id.lin_show_description).getVisibility() == View.VISIBLE) {
            arrow[1].setImageResource(R.drawable.circle_arrow);
            findViewById(R.id.lin_show_description).setVisibility(View.GONE);

            findViewById(R.id.btn_next).setVisibility(View.GONE);

            showStep(3);
            return;
        }

        // Back from step 5 to step 4. The description survives because showStep(4) writes
        // basket.description back into the field.
        if (findViewById(R.id.lin_show_hour).getVisibility() == View.VISIBLE) {
            arrow[2].setImageResource(R.drawable.circle_arrow);
            findViewById(R.id.lin_show_hour).setVisibility(View.GONE);

            findViewById(R.id.btn_next).setVisibility(View.GONE);

            showStep(4);
            return;
        }

        // Back from step 6 rebuilds the slot grid with nothing checked. basket.week and
        // basket.hour still hold the earlier pick, but Next stays hidden until a slot is tapped
        // again.
        if (findViewById(R.id.lin_show_address).getVisibility() == View.VISIBLE) {
            arrow[3].setImageResource(R.drawable.circle_arrow);
            findViewById(R.id.lin_show_address).setVisibility(View.GONE);
            findViewById(R.id.btn_next).setVisibility(View.GONE);

            showStep(5);
            return;
        }

        // Back from the summary must restore the button label, because showStep(7) changed it to
        // the save text.
        if (findViewById(R.id.lin_show_detail).getVisibility() == View.VISIBLE) {
            arrow[4].setImageResource(R.drawable.circle_arrow);
            findViewById(R.id.lin_show_detail).setVisibility(View.GONE);

            ((TextView) findViewById(R.id.btn_next)).setText(R.string.next);

            showStep(6);
            return;
        }


        // Only step 1 (the list alone) reaches this point, and the default behaviour finishes the
        // activity.
        super.onBackPressed();
    }

    /**
     * Cancels any upload, closes the database, and nulls context so that async results arriving
     * later return early.
     */
    @Override
    public void onDestroy() {
        if (add_basket_task != null)
            add_basket_task.cancel(true);

        db.close();

        context = null;

        super.onDestroy();
    }

    /**
     * Applies the custom transition each time the activity resumes, not only on first launch.
     */
    @Override
    public void onResume() {
        overridePendingTransition(R.anim.pull_in, R.anim.pull_out);

        super.onResume();
    }

    /**
     * Uploads basket as form fields. doInBackground has three outcomes: true for an "ok" reply,
     * null for any other non-empty reply, and false for an empty one. onPostExecute acts only on
     * true; the other two just hide the progress view.
     */
    @SuppressLint("StaticFieldLeak")
    private class AddBasketTask extends AsyncTask<Integer, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... params) {
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("action", "add_basket");
            // A comma-separated list of the option kindex values ticked in step 3, for example
            // "4,9".
            formBuilder.add("sublist_index", basket.sublist_index);
            formBuilder.add("description", basket.description);
            formBuilder.add("address", basket.address);
            formBuilder.add("hour", String.valueOf(basket.hour));
            formBuilder.add("week", String.valueOf(basket.week));
            formBuilder.add("latitude", String.valueOf(basket.latitude));
            formBuilder.add("longitude", String.valueOf(basket.longitude));
            formBuilder.add("password_code", C.password_code);

            // Runs on the background thread. The reply is expected as fields joined by
            // C.SEPARATOR.
            String result = Func.sendData(formBuilder.build());

            if (result.length() > 0) {
                String[] parts = result.split(C.SEPARATOR);

                // On "ok", fields 1 to 3 supply the creation date, the done date and the server
                // kindex. status and user_index are filled in here so the local row is complete.
                if (parts[0].equals("ok")) {
                    basket.cdate = parts[1];
                    basket.done_cdate = parts[2];
                    basket.kindex = Integer.valueOf(parts[3]);
                    basket.status = 0;
                    basket.user_index = C.user_index;

                    return true;
                } else
                    return null;
            } else
                return false;
        }

        @Override
        protected void onPreExecute() {
            // While this view is visible, onClick and onBackPressed both return early, which
            // blocks a second submit.
            findViewById(R.id.progress).setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The activity was destroyed while the request ran, so there are no views to update.
            if (context == null)
                return;

            findViewById(R.id.progress).setVisibility(View.GONE);

            // The explicit null check is needed because unboxing the null "rejected" result would
            // throw.
            if (success != null && success) {
                // The basket is saved locally only after the server accepted it and returned its
                // dates and kindex.
                db.addBasket(basket);

                // The first successful basket made with no stored address sets it globally and
                // under "address" in the "setting" preferences. Later baskets start from it, as
                // shown in onCreate.
                if (C.address.length() == 0) {
                    C.address = basket.address;

                    SharedPreferences preferences = getSharedPreferences("setting", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("address", C.address);
                    editor.apply();
                }

                // Showing the end panel makes the next back press finish the activity. Its message
                // text comes from a stored news row.
                findViewById(R.id.lin_end).setVisibility(View.VISIBLE);

                List<News> arr = db.searchNews("where (kindex='59')", false);

                ((TextView) findViewById(R.id.txt_end)).setText(arr.get(0).des);
            }
        }
    }

    /**
     * Sets up the map with zoom controls, all gestures and no compass. It centres on the stored
     * location at zoom 10; the user pans the map, and onBackPressed reads the camera target as the
     * choice.
     */
    public void onMapReady(GoogleMap googleMap) {
        google_map = googleMap;
        google_map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        google_map.getUiSettings().setZoomControlsEnabled(true);
        google_map.getUiSettings().setCompassEnabled(false);
        google_map.getUiSettings().setAllGesturesEnabled(true);

        LatLng marker = new LatLng(C.latitude, C.longitude);
        google_map.moveCamera(CameraUpdateFactory.newLatLngZoom(marker, 10.0f));
    }

    /**
     * One click handler for several views, told apart by id. The id checks are separate ifs, but
     * the ids differ, so at most one branch runs. The keyboard is hidden first so the next panel
     * is not covered.
     */
    public void onClick(View v) {
        Func.hideKeypad(context, getCurrentFocus());

        if (findViewById(R.id.progress).getVisibility() == View.VISIBLE) {
            return;
        }

        if (v.getId() == R.id.imageview_back) {
            onBackPressed();
        }

        // Recentres the map on the stored location and leaves the basket unchanged.
        if (v.getId() == R.id.imageview_location) {
            LatLng marker = new LatLng(C.latitude, C.longitude);
            google_map.moveCamera(CameraUpdateFactory.newLatLngZoom(marker, 10.0f));
        }

        // Opens the map at the basket's current location, so reopening it shows the last pick.
        if (v.getId() == R.id.btn_map) {

            findViewById(R.id.lin_map).setVisibility(View.VISIBLE);

            LatLng marker = new LatLng(basket.latitude, basket.longitude);
            google_map.moveCamera(CameraUpdateFactory.newLatLngZoom(marker, 10.0f));
        }

        // The forward counterpart of onBackPressed: the visible panel decides which step comes
        // next.
        if (v.getId() == R.id.btn_next) {
            if (findViewById(R.id.lin_show_sublist).getVisibility() == View.VISIBLE) {
                findViewById(R.id.lin_show_sublist).setVisibility(View.GONE);

                findViewById(R.id.btn_next).setVisibility(View.GONE);

                showStep(3);
            } else if (findViewById(R.id.lin_show_option).getVisibility() == View.VISIBLE) {
                arrow[0].setImageResource(R.drawable.circle_arrow);

                findViewById(R.id.lin_show_option).setVisibility(View.GONE);

                showStep(4);
            } else if (findViewById(R.id.lin_show_description).getVisibility() == View.VISIBLE) {
                arrow[1].setImageResource(R.drawable.circle_arrow);

                findViewById(R.id.lin_show_description).setVisibility(View.GONE);
                findViewById(R.id.btn_next).setVisibility(View.GONE);

                showStep(5);
            } else if (findViewById(R.id.lin_show_hour).getVisibility() == View.VISIBLE) {
                arrow[2].setImageResource(R.drawable.circle_arrow);

                findViewById(R.id.lin_show_hour).setVisibility(View.GONE);

                showStep(6);
            } else if (findViewById(R.id.lin_show_address).getVisibility() == View.VISIBLE) {
                arrow[3].setImageResource(R.drawable.circle_arrow);
                findViewById(R.id.lin_show_address).setVisibility(View.GONE);
                findViewById(R.id.btn_next).setVisibility(View.GONE);

                showStep(7);
            } else if (findViewById(R.id.lin_show_detail).getVisibility() == View.VISIBLE) {
                if (C.mobile.length() == 0) {
                    Intent intent = new Intent(context, Signin.class);
                    intent.putExtra("action", "signin");
                    startActivity(intent);

                    return;
                }

                // The task is stored before it starts so onDestroy can cancel it.
                if (Func.isNetworkAvailable(context)) {
                    add_basket_task = new AddBasketTask();
                    add_basket_task.execute(0);
                } else {
                    C.showToast(activity, getString(R.string.no_internet));
                }
            }
        }
    }

    /**
     * Shows and fills the panel for step i, from 1 (list) to 7 (summary); any other value does
     * nothing. Callers hide the previous panel and set Next's visibility first, because each
     * branch only changes its own step.
     */
    private void showStep(final int i) {
        if (i == 1) {
            findViewById(R.id.listview_sublist).setVisibility(View.VISIBLE);
        }

        if (i == 2) {
            findViewById(R.id.scroll_main).setVisibility(View.VISIBLE);
            findViewById(R.id.lin_show_sublist).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_next).setVisibility(View.VISIBLE);

            // The chosen sublist must exist in the table, or get(0) throws; a missing icon falls
            // back to the default picture.
            List<Sublist> arr = db.searchSublist("where (kindex='" + sublist_index + "')", true);
            Sublist sublist = arr.get(0);

            if (sublist.icon == null)
                sublist.icon = BitmapFactory.decodeResource(getResources(), R.drawable.pic);

            ((TextView) findViewById(R.id.txt_show_sublist)).setText(sublist.description);
            ((ImageView) findViewById(R.id.imageview_show_sublist)).setImageBitmap(sublist.icon);

            List<News> n = db.searchNews("where (kindex='50')", false);
            News news = n.get(0);

            ((TextView) findViewById(R.id.txt_comment)).setText(news.des);
        }

        // Step 3 rebuilds the option rows from the children of sublist_index every time, so
        // earlier ticks never carry over.
        if (i == 3) {
            findViewById(R.id.lin_arrow).setVisibility(View.VISIBLE);
            arrow[0].setImageResource(R.drawable.circle_arrow_light);

            findViewById(R.id.btn_next).setVisibility(View.GONE);

            LinearLayout lin_show_option = findViewById(R.id.lin_show_option);
            lin_show_option.setVisibility(View.VISIBLE);
            lin_show_option.setTag(null);
            lin_show_option.removeAllViews();
            // Cleared together with the rows, so options ticked on an earlier visit are never
            // sent.
            basket.sublist_index = "";

            List<Sublist> arr = db.searchSublist("where (parent_sublist='" + sublist_index + "') order by sort_index asc", false);

            for (int j = 0; j < arr.size(); j++) {
                final Sublist sublist = arr.get(j);

                View row = getLayoutInflater().inflate(R.layout.option, lin_show_option, false);
                Func.applyTypeface((ViewGroup) row, Func.getTypeface(context));

                ((TextView) row.findViewById(R.id.txt_title)).setText(sublist.title);

                if (sublist.description.length() > 0) {
                    ((TextView) row.findViewById(R.id.txt_value)).setText(sublist.description);
                    row.findViewById(R.id.txt_value).setVisibility(View.VISIBLE);
                } else
                    row.findViewById(R.id.txt_value).setVisibility(View.GONE);

                final RadioButton radio_button = row.findViewById(R.id.radio_main);
                // Tapping anywhere on a row toggles its radio button, so the options behave like
                // checkboxes, and the kindex is added to or removed from the comma list.
                row.findViewById(R.id.lin_back).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        radio_button.setChecked(!radio_button.isChecked());

                        if (radio_button.isChecked()) {
                            // A comma goes in only between entries, so the list never starts with
                            // one.
                            if (basket.sublist_index.length() > 0)
                                basket.sublist_index = basket.sublist_index + ",";
                            basket.sublist_index = basket.sublist_index + sublist.kindex;
                        } else if (!radio_button.isChecked()) {
                            // wrap in commas so only the whole index is removed
                            basket.sublist_index = "," + basket.sublist_index + ",";
                            // Example: "4,9,12" with 9 unticked becomes ",4,9,12,", then ",4,12,",
                            // then "4,12". If only "4" was ticked, the result "," has length 1 and
                            // becomes "".
                            basket.sublist_index = basket.sublist_index.replace("," + sublist.kindex + ",", ",");

                            if (basket.sublist_index.length() > 1)
                                basket.sublist_index = basket.sublist_index.substring(1, basket.sublist_index.length() - 1);
                            else
                                basket.sublist_index = "";
                        }

                        // Next is shown only while at least one option is ticked.
                        if (basket.sublist_index.length() > 0)
                            findViewById(R.id.btn_next).setVisibility(View.VISIBLE);
                        else
                            findViewById(R.id.btn_next).setVisibility(View.GONE);
                    }
                });

                row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                lin_show_option.addView(row);
            }
        }

        // Step 4 restores the typed description and shows a help text from a stored news row.
        if (i == 4) {
            arrow[1].setImageResource(R.drawable.circle_arrow_light);
            findViewById(R.id.btn_next).setVisibility(View.VISIBLE);
            findViewById(R.id.lin_show_description).setVisibility(View.VISIBLE);

            ((EditText) findViewById(R.id.edittext_description)).setText(basket.description);

            List<News> arr = db.searchNews("where (kindex='58')", false);
            News news = arr.get(0);

            ((TextView) findViewById(R.id.txt_description)).setText(news.des);
        }

        // Step 5 builds five day rows, today and the next four days, each with four slot buttons.
        // A single selection spans all rows and is held in lin_show_hour's tag.
        if (i == 5) {
            arrow[2].setImageResource(R.drawable.circle_arrow_light);
            findViewById(R.id.btn_next).setVisibility(View.GONE);

            LinearLayout lin_show_hour = findViewById(R.id.lin_show_hour);
            lin_show_hour.setVisibility(View.VISIBLE);
            lin_show_hour.setTag(null);
            lin_show_hour.removeAllViews();


            for (int j = 0; j < 5; j++) {
                View row = getLayoutInflater().inflate(R.layout.hour, lin_show_hour, false);
                Func.applyTypeface((ViewGroup) row, Func.getTypeface(context));

                final int week = j;

                // Each row's Calendar is today plus j days, and its day of week picks the weekday
                // name.
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DATE, j);

                String day = "";
                if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                    day = getString(R.string.week1);
                if (c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
                    day = getString(R.string.week2);
                if (c.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY)
                    day = getString(R.string.week3);
                if (c.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY)
                    day = getString(R.string.week4);
                if (c.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY)
                    day = getString(R.string.week5);
                if (c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
                    day = getString(R.string.week6);
                if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
                    day = getString(R.string.week0);


                // The first three rows get a relative-day prefix before the weekday; rows 3 and 4
                // show the weekday alone.
                String title = "";
                if (j == 0)
                    title = getString(R.string.day0) + " (" + day + ")";

                if (j == 1)
                    title = getString(R.string.day1) + " (" + day + ")";

                if (j == 2)
                    title = getString(R.string.day2) + " (" + day + ")";

                if (j == 3)
                    title = day;

                if (j == 4)
                    title = day;

                ((TextView) row.findViewById(R.id.txt_title)).setText(title);


                // today: disable time slots that have already started
                if (j == 0) {
                    // For row 0, c still holds the current hour. At 12 or later the first slot is
                    // disabled, at 16 the second and at 20 the third. The fourth slot is never
                    // disabled; at 17:00, for example, only slots 3 and 4 can be chosen.
                    if (c.get(Calendar.HOUR_OF_DAY) >= 12)
                        row.findViewById(R.id.radio_hour1).setEnabled(false);
                    if (c.get(Calendar.HOUR_OF_DAY) >= 16)
                        row.findViewById(R.id.radio_hour2).setEnabled(false);
                    if (c.get(Calendar.HOUR_OF_DAY) >= 20)
                        row.findViewById(R.id.radio_hour3).setEnabled(false);

                }

                // The tag is the slot index 0 to 3 that is stored as basket.hour.
                row.findViewById(R.id.radio_hour1).setTag(0);
                row.findViewById(R.id.radio_hour2).setTag(1);
                row.findViewById(R.id.radio_hour3).setTag(2);
                row.findViewById(R.id.radio_hour4).setTag(3);

                // The buttons sit in different rows, so the previous choice is unchecked by hand
                // through the container tag. For example, tapping the slot tagged 2 in row 1 sets
                // week 1 and hour 2, and shows Next.
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    public void onClick(View view) {
                        if (lin_show_hour.getTag() != null) {
                            ((RadioButton) lin_show_hour.getTag()).setChecked(false);
                            lin_show_hour.setTag(null);
                        }

                        RadioButton rb = (RadioButton) view;

                        basket.week = week;
                        basket.hour = (int) rb.getTag();

                        rb.setChecked(true);

                        lin_show_hour.setTag(rb);

                        findViewById(R.id.btn_next).setVisibility(View.VISIBLE);
                    }
                };

                row.findViewById(R.id.radio_hour1).setOnClickListener(onClickListener);
                row.findViewById(R.id.radio_hour2).setOnClickListener(onClickListener);
                row.findViewById(R.id.radio_hour3).setOnClickListener(onClickListener);
                row.findViewById(R.id.radio_hour4).setOnClickListener(onClickListener);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Only the first row gets a top margin, so each gap between rows is one 16dp
                // bottom margin.
                if (j == 0)
                    lp.setMargins(Func.dipToPixels(context, 16), Func.dipToPixels(context, 16), Func.dipToPixels(context, 16), Func.dipToPixels(context, 16));
                else
                    lp.setMargins(Func.dipToPixels(context, 16), 0, Func.dipToPixels(context, 16), Func.dipToPixels(context, 16));
                row.setLayoutParams(lp);
                lin_show_hour.addView(row);
            }


        }

        // Setting the text here passes through the address watcher, so basket.address keeps the
        // same value.
        if (i == 6) {
            arrow[3].setImageResource(R.drawable.circle_arrow_light);
            findViewById(R.id.lin_show_address).setVisibility(View.VISIBLE);

            ((EditText) findViewById(R.id.edittext_address)).setText(basket.address);

        }

        // Step 7 builds the summary and relabels Next as save, a label that onBackPressed undoes.
        if (i == 7) {
            ((TextView) findViewById(R.id.btn_next)).setText(R.string.save);

            arrow[4].setImageResource(R.drawable.circle_arrow_light);
            findViewById(R.id.btn_next).setVisibility(View.VISIBLE);

            LinearLayout lin_show_detail = findViewById(R.id.lin_show_detail);
            lin_show_detail.setVisibility(View.VISIBLE);
            lin_show_detail.removeAllViews();


            Sublist sublist = new Sublist();

            String selected = "";
            // Looks up each ticked kindex to get its title, and joins the titles with the
            // separator string plus a space. The loop leaves sublist as the last option found.
            String[] indexes = basket.sublist_index.split(",");
            for (String value : indexes) {
                List<Sublist> arr = db.searchSublist("where (kindex='" + value + "')", false);
                sublist = arr.get(0);

                if (selected.length() > 0)
                    selected = selected + getString(R.string.virgul) + " ";
                selected = selected + sublist.title;
            }

            String[] title = new String[5];
            String[] value = new String[5];


            // All options are children of one sublist, so the parent_sublist of the last option
            // identifies the chosen sublist, whose icon and title head the summary.
            List<Sublist> arr = db.searchSublist("where (kindex='" + sublist.parent_sublist + "')", true);
            sublist = arr.get(0);

            if (sublist.icon == null)
                sublist.icon = BitmapFactory.decodeResource(getResources(), R.drawable.pic);
            sublist.icon = Func.getRoundedCornerBitmap(context, sublist.icon, Func.dipToPixels(context, 90));

            title[0] = sublist.title;
            value[0] = "";

            title[1] = getString(R.string.selected);
            value[1] = selected;

            title[2] = getString(R.string.description);

            // An empty description becomes "-" in basket itself, so "-" is also what gets
            // uploaded.
            if (basket.description.length() == 0)
                basket.description = "-";
            value[2] = basket.description;


            title[3] = getString(R.string.hour);

            // Works out the day label as in step 5: the weekday of today plus basket.week days,
            // with the relative prefix for weeks 0 to 2.
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, basket.week);
            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                value[3] = getString(R.string.week1);
            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
                value[3] = getString(R.string.week2);
            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY)
                value[3] = getString(R.string.week3);
            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY)
                value[3] = getString(R.string.week4);
            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY)
                value[3] = getString(R.string.week5);
            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
                value[3] = getString(R.string.week6);
            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
                value[3] = getString(R.string.week0);


            if (basket.week == 0)
                value[3] = getString(R.string.day0) + " (" + value[3] + ")";

            if (basket.week == 1)
                value[3] = getString(R.string.day1) + " (" + value[3] + ")";

            if (basket.week == 2)
                value[3] = getString(R.string.day2) + " (" + value[3] + ")";


            // Adds the slot label for basket.hour from 0 to 3 after a space.
            value[3] = value[3] + " ";
            if (basket.hour == 0)
                value[3] = value[3] + getString(R.string.hour1);

            if (basket.hour == 1)
                value[3] = value[3] + getString(R.string.hour2);

            if (basket.hour == 2)
                value[3] = value[3] + getString(R.string.hour3);

            if (basket.hour == 3)
                value[3] = value[3] + getString(R.string.hour4);

            title[4] = getString(R.string.address);
            value[4] = basket.address;


            // Each row gives the title one share of the width and the value two shares. An empty
            // value (row 0) hides the value text, and only row 0 shows the icon.
            for (int j = 0; j < title.length; j++) {

                View row = getLayoutInflater().inflate(R.layout.row, lin_show_detail, false);
                Func.applyTypeface((ViewGroup) row, Func.getTypeface(context));

                LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp0.weight = 1.0f;
                row.findViewById(R.id.txt_title).setLayoutParams(lp0);

                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp1.weight = 2.0f;
                row.findViewById(R.id.txt_value).setLayoutParams(lp1);

                ((TextView) row.findViewById(R.id.txt_title)).setText(title[j]);
                if (value[j].length() > 0) {
                    ((TextView) row.findViewById(R.id.txt_value)).setText(value[j]);
                } else
                    row.findViewById(R.id.txt_value).setVisibility(View.GONE);

                if (j == 0) {
                    ((ImageView) row.findViewById(R.id.imageview_icon)).setImageBitmap(sublist.icon);
                } else
                    row.findViewById(R.id.imageview_icon).setVisibility(View.GONE);


                row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                lin_show_detail.addView(row);

            }
        }


    }

    /**
     * Reverse-geocodes basket's coordinates with a Persian locale and at most one result. It
     * returns "" when there is no match and null when the lookup throws.
     */
    @SuppressLint("StaticFieldLeak")
    private class GeocodeLocationTask extends AsyncTask<Integer, Void, String> {
        protected String doInBackground(Integer... params) {
            String address = "";

            try {
                Geocoder geocoder = new Geocoder(context, new Locale("fa"));
                List<Address> list = geocoder.getFromLocation(basket.latitude, basket.longitude, 1);

                // split the lam-alef ligature and normalize spacing around Persian commas
                for (int i = 0; i < list.size(); i++) {
                    address = list.get(i).getAddressLine(0);
                    address = address.replace("\u0644\u0627", "\u0644\u0640\u0627");
                    // The order matters: spaces on each side of the comma are dropped, doubled
                    // commas are merged, and then exactly one space is added after each. For
                    // example, "a ، b" ends as "a، b".
                    address = address.replace(" \u060c", "\u060c");
                    address = address.replace("\u060c ", "\u060c");
                    address = address.replace("\u060c\u060c", "\u060c");
                    address = address.replace("\u060c", "\u060c ");
                }
            } catch (Exception e) {
                Log.e("msg", "error", e);
                return null;
            }

            // With at most one result the loop runs once or not at all, so an empty list returns
            // "".
            return address;
        }

        /**
         * A null result keeps what is in the field, while "" clears it. setText passes through the
         * address watcher, which updates basket.address.
         */
        protected void onPostExecute(final String address) {
            if (context == null)
                return;

            if (address != null) {
                ((EditText) findViewById(R.id.edittext_address)).setText(address);
            }
        }
    }


}
