/*
 * Shows one user's profile, read from the local database by the "kindex" intent extra, as an icon
 * and rows of title/value pairs. It can also let the current user choose this user's bid on one of
 * their baskets. onCreate decides whether the choose controls show by matching this user's
 * status-0 bids against status-0 baskets whose user_index is C.user_index. The choose button
 * starts ChooseTask, which posts a "choose" action and, on an "ok" reply, rewrites the basket and
 * bid rows. While the task runs, the visible progress view acts as a busy flag: it blocks back
 * presses and clicks.
 */
package com.garnoro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import okhttp3.FormBody;

public class ViewUser extends AppCompatActivity {
	private Context     	context = this;
    private final Activity 	activity = this;
    private TableMain       db;
    private ChooseTask      choose_task = null;
    private User            user = new User();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        db = new TableMain(context);
        db.open();
        
        user.kindex = getIntent().getIntExtra("kindex",0);
        
        // Replaces the placeholder User with the first matching row. The kindex read above is used
        // only to build this query, and a missing extra gives 0.
        user = db.searchUser("where (kindex='"+user.kindex+"')",true).get(0);
        
        setContentView(R.layout.view_user);
        if (user.icon == null) user.icon = BitmapFactory.decodeResource(getResources(),R.drawable.pic);
        // The icon, or the drawable fallback when the row has none, is rounded against a size of
        // 256 dp converted to pixels for this screen.
        user.icon = Func.getRoundedCornerBitmap(context,user.icon,Func.dipToPixels(context,256));
        ((ImageView)findViewById(R.id.imageview_image)).setImageBitmap(user.icon);
        LinearLayout lin_show = findViewById(R.id.lin_show_detail);
        boolean show_choose_button = false;
        // Five parallel slots. The loop below skips any slot whose title is null or empty, which
        // is how the basket-count row disappears when its count is 0.
        String[] title = new String[5];
        String[] value = new String[5];
        title[0] = getString(R.string.name); value[0] = user.name;
        title[1] = getString(R.string.univ); value[1] = user.univ;
        title[2] = getString(R.string.work); value[2] = user.work;
        
        // Counts baskets in status 2 whose worker_index is this user. For example, three such rows
        // give a row whose value is "3".
        int count = db.takeCount("basket","where ((status='2') and (worker_index='"+user.kindex+"'))");
        if (count > 0) {
            title[3] = getString(R.string.basket_count);
            value[3] = String.valueOf(count);
        }else title[3] = "";
        
        title[4] = getString(R.string.mobile_number);

        List<Bid> bids = db.searchBid("where ((user_index='"+user.kindex+"') and (status<='1'))");
        for (int i=0;i<bids.size();i++) {
            // Bids in status 1 are fetched but never set the flag. Only a status-0 bid on a
            // status-0 basket owned by C.user_index does.
            if ((bids.get(i).status == 0) && (db.takeCount("basket","where ((user_index='"+C.user_index+"') and (kindex='"+bids.get(i).basket_index+"') and (status='0'))") > 0)) {
                show_choose_button = true;
            }
        }
        value[4] = user.mobile;
        
        if (show_choose_button) {
            findViewById(R.id.txt_choose_description).setVisibility(View.VISIBLE);
            findViewById(R.id.lin_show_choose).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_choose_bid).setVisibility(View.VISIBLE);
        }
        for (int i=0;i<title.length;i++) {
            if ((title[i] == null) || (title[i].length() == 0)) continue;
            View base_view = getLayoutInflater().inflate(R.layout.row, lin_show, false);
            Func.applyTypeface((ViewGroup) base_view,Func.getTypeface(context));
            

            // Both columns get width 0 and weight 1, so the title and the value each take half the
            // row.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 1.0f;
            base_view.findViewById(R.id.txt_title).setLayoutParams(params);

            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT);
            params2.weight = 1.0f;
            base_view.findViewById(R.id.txt_value).setLayoutParams(params2);

            ((TextView)base_view.findViewById(R.id.txt_title)).setText(title[i]);
            // An empty value hides the value view, so that row shows only its title.
            if (value[i].length() > 0) ((TextView)base_view.findViewById(R.id.txt_value)).setText(value[i]);
            else base_view.findViewById(R.id.txt_value).setVisibility(View.GONE);
            base_view.findViewById(R.id.imageview_icon).setVisibility(View.GONE);
            
            base_view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            lin_show.addView(base_view);
        }
        Func.applyTypeface(Func.getParentView(findViewById(R.id.imageview_back)),Func.getTypeface(this));
    }

    @Override
    public void onResume() {
    	// Runs before super.onResume so the custom enter and exit animations apply when the screen
    	// returns to the foreground.
    	overridePendingTransition (R.anim.pull_in, R.anim.pull_out);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Cancelling stops a request that has not started. One that runs goes on to its end, and
        // the database closes after it.
        if (choose_task != null) choose_task.cancel(true);
        db.closeAfterTasks();
        context = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while ChooseTask shows the progress view, so the screen cannot close
        // mid-request.
        if (findViewById(R.id.progress).getVisibility() == View.VISIBLE) return;
        super.onBackPressed();
    }

    public void onClick(View v) {
        Func.hideKeypad(context,getCurrentFocus());
        if (findViewById(R.id.progress).getVisibility() == View.VISIBLE) return;
        if (v.getId() == R.id.imageview_back) onBackPressed();
        if (v.getId() == R.id.btn_choose_bid) {
            if (Func.isNetworkAvailable(context)) {
                choose_task = new ChooseTask();
                choose_task.execute(0);
            }else C.showToast(activity,getString(R.string.no_internet));
        }
    }


    @SuppressLint("StaticFieldLeak")
    private class ChooseTask extends AsyncTask<Integer,Integer,Boolean> {
        @Override
        protected Boolean doInBackground(Integer... params) {
            Bid bid = new Bid();
            Basket basket = new Basket();
            
            // Repeats the eligibility search from onCreate and keeps the first matching bid and
            // basket pair. If none matches, the default Bid and Basket objects are used, and their
            // kindex values are sent.
            List<Bid> bids = db.searchBid("where ((user_index='" + user.kindex + "') and (status='0'))");
            for (int i=0;i<bids.size();i++) {
                List<Basket> baskets = db.searchBasket("where ((user_index='"+C.user_index+"') and (kindex='"+bids.get(i).basket_index+"') and (status='0'))");
                if (baskets.size() > 0) {
                    basket = baskets.get(0);
                    bid = bids.get(i);
                    break;
                }
            }
            
            Log.d("msg","p="+C.user_index);
            
            FormBody formBody = new FormBody.Builder()
                    .add("action","choose")
                    .add("bid_index",String.valueOf(bid.kindex))
                    .add("password_code",C.password_code)
                    .build();

            String result = Func.sendData(formBody);
            // Only the first SEPARATOR-delimited field of the reply is compared with "ok"; any
            // other reply leaves the local rows unchanged.
            if (result.split(C.SEPARATOR)[0].equals("ok")) {
                // Mirrors the server's choice locally. The basket moves to status 1 with this user
                // as worker, the chosen bid moves to 1, and every other bid on the same basket
                // moves to 2.
                db.runSql("update basket set status='1',worker_index='"+user.kindex+"' where (kindex='"+basket.kindex+"')");
                db.runSql("update bid set status='1' where (kindex='"+bid.kindex+"')");
                db.runSql("update bid set status='2' where ((kindex<>'"+bid.kindex+"') and (basket_index='"+basket.kindex+"'))");
                return true;
            }else return false;
        }

        @Override
        protected void onPreExecute() {
            // Showing progress here is what makes onBackPressed and onClick ignore input until
            // onPostExecute hides it again.
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onDestroy sets context to null, so a task that finishes after the screen has ended
            // skips all view work.
            if (context == null) return;
            findViewById(R.id.progress).setVisibility(View.GONE);
            // On failure the progress view is hidden and the screen stays open so the user can try
            // again.
            if (result) finish();
        }
    }
}
