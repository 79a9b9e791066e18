/*
 * Runs the splash screen. Six chart views are dropped 256 pixels and revealed one after another,
 * then after 256 ms they slide back up in a chained sequence. When the network is reachable, an
 * UpdateTask signs the device up if no password code is stored, then reloads settings and the
 * sublist table from the server. The task and the animation meet through can_exit: the task's
 * background work cannot finish until the last slide ends. The side responsible then either shows
 * the two sign-in buttons, when no mobile number is stored, or opens the user or worker home
 * according to C.kind.
 */
package com.garnoro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.io.File;
import java.io.IOException;

import okhttp3.FormBody;

public class Begin extends AppCompatActivity {
    /**
     * Set to null in onDestroy, and the delayed runnable and onPostExecute test it so that they do
     * nothing once the activity is gone.
     */
    private Context context = this;
    /**
     * Non-null only when the network was available at start, and its presence decides whether the
     * animation end or the task performs the final navigation.
     */
    private UpdateTask update_task = null;
    private final Activity activity = this;

    /**
     * Written on the UI thread when the last chart finishes and read by the task's background
     * thread; volatile makes that write visible to the waiting loop.
     */
    private volatile boolean can_exit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.begin);

        // First chain: with zero duration each chart jumps 256 pixels down and is made visible
        // only once it has moved, so charts 1 to 6 appear in order already offset.
        findViewById(R.id.chart1).animate().setDuration(0).translationY(256).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                findViewById(R.id.chart1).clearAnimation();
                findViewById(R.id.chart1).setVisibility(View.VISIBLE);

                findViewById(R.id.chart2).animate().setDuration(0).translationY(256).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        findViewById(R.id.chart2).clearAnimation();
                        findViewById(R.id.chart2).setVisibility(View.VISIBLE);

                        findViewById(R.id.chart3).animate().setDuration(0).translationY(256).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                findViewById(R.id.chart3).clearAnimation();
                                findViewById(R.id.chart3).setVisibility(View.VISIBLE);

                                findViewById(R.id.chart4).animate().setDuration(0).translationY(256).setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        findViewById(R.id.chart4).clearAnimation();
                                        findViewById(R.id.chart4).setVisibility(View.VISIBLE);

                                        findViewById(R.id.chart5).animate().setDuration(0).translationY(256).setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                super.onAnimationEnd(animation);
                                                findViewById(R.id.chart5).clearAnimation();
                                                findViewById(R.id.chart5).setVisibility(View.VISIBLE);

                                                findViewById(R.id.chart6).animate().setDuration(0).translationY(256).setListener(new AnimatorListenerAdapter() {
                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {
                                                        super.onAnimationEnd(animation);
                                                        findViewById(R.id.chart6).clearAnimation();
                                                        findViewById(R.id.chart6).setVisibility(View.VISIBLE);
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });

        // Without a network no task starts, so update_task stays null and the animation end
        // navigates from the stored settings alone.
        if (Func.isNetworkAvailable(context)) {
            update_task = new UpdateTask();
            update_task.execute(0);
        }

        // After 256 ms the charts slide back one at a time, each started from the previous one's
        // end listener, so the run takes 400+400+512+512+400+512 = 2736 ms after the delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (context == null) {
                    return;
                }

                findViewById(R.id.chart1).animate().setDuration(400).translationY(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        findViewById(R.id.chart1).clearAnimation();

                        findViewById(R.id.chart2).animate().setDuration(400).translationY(0).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                findViewById(R.id.chart2).clearAnimation();

                                findViewById(R.id.chart3).animate().setDuration(512).translationY(0).setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        findViewById(R.id.chart3).clearAnimation();

                                        findViewById(R.id.chart4).animate().setDuration(512).translationY(0).setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                super.onAnimationEnd(animation);
                                                findViewById(R.id.chart4).clearAnimation();

                                                findViewById(R.id.chart5).animate().setDuration(400).translationY(0).setListener(new AnimatorListenerAdapter() {
                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {
                                                        super.onAnimationEnd(animation);
                                                        findViewById(R.id.chart5).clearAnimation();

                                                        findViewById(R.id.chart6).animate().setDuration(512).translationY(0).setListener(new AnimatorListenerAdapter() {
                                                            @Override
                                                            public void onAnimationEnd(Animator animation) {
                                                                super.onAnimationEnd(animation);
                                                                findViewById(R.id.chart6).clearAnimation();
                                                                // From here the background task may leave its wait
                                                                // loop.
                                                                can_exit = true;

                                                                // A started task navigates in onPostExecute instead,
                                                                // which cannot run before can_exit is set, so only
                                                                // one of the two paths navigates.
                                                                if (update_task != null) {
                                                                    return;
                                                                }
                                                                // No stored mobile number means nobody is signed in,
                                                                // so the user picks a role; otherwise C.kind 0 opens
                                                                // the user home and any other value the worker home.
                                                                if (C.mobile.length() == 0) {
                                                                    findViewById(R.id.btn_signin_user).setVisibility(View.VISIBLE);
                                                                    findViewById(R.id.btn_signin_worker).setVisibility(View.VISIBLE);
                                                                }
                                                                if (C.mobile.length() > 0) {
                                                                    Intent intent = C.kind == 0 ? new Intent(context, HomeUser.class) : new Intent(context, HomeWorker.class);
                                                                    startActivity(intent);
                                                                    finish();
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }, 256);

        Func.applyTypeface(Func.getParentView(findViewById(R.id.btn_signin_worker)), Func.getTypeface(this));
    }

    @Override
    public void onDestroy() {
        // Cancels with interruption; the context reset below makes any later callback return
        // early.
        if (update_task != null) {
            update_task.cancel(true);
        }
        context = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        overridePendingTransition(R.anim.pull_in, R.anim.pull_out);
        super.onResume();
    }

    public void onClick(View view) {
        // The user role goes straight to the user home, while the worker role must sign in first;
        // C.kind is only set in memory here.
        if (view.getId() == R.id.btn_signin_user) {
            C.kind = 0;
            startActivity(new Intent(context, HomeUser.class));
            finish();
        }

        if (view.getId() == R.id.btn_signin_worker) {
            C.kind = 1;
            startActivity(new Intent(context, Signin.class));
            finish();
        }
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links, so an image name
     * that resolves outside folder yields false.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            // The trailing separator keeps a sibling prefix from matching: with base /data/files,
            // a file in /data/files2 would pass a plain prefix test, but not against /data/files/.
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so that image is not downloaded.
            return false;
        }
    }

    /**
     * The inner task holds the activity for getSharedPreferences, findViewById and finish, which
     * is what the lint suppression covers.
     */
    @SuppressLint("StaticFieldLeak")
    private class UpdateTask extends AsyncTask<Integer, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... integers) {
            // Signup runs only while no password code is stored; a matching reply is saved to the
            // setting preferences, so later starts skip this step.
            if (C.password_code.length() == 0) {
                FormBody.Builder formBuilder = new FormBody.Builder();
                formBuilder.add("action", "signup");
                formBuilder.add("latitude", String.valueOf(C.latitude));
                formBuilder.add("longitude", String.valueOf(C.longitude));
                String result = Func.sendData(formBuilder.build());

                if (result.length() > 0) {
                    // A signup reply is ~-separated fields: tag, password code, user index.
                    // Integer.valueOf throws on a non-numeric index.
                    String[] row = result.split(C.SEPARATOR);
                    if (row[0].equals("signup")) {
                        C.password_code = row[1];
                        C.user_index = Integer.valueOf(row[2]);

                        SharedPreferences.Editor editor = getSharedPreferences("setting", MODE_PRIVATE).edit();
                        editor.putString("password_code", C.password_code);
                        editor.putInt("user_index", C.user_index);
                        editor.apply();
                    }
                }
            }

            // The data request runs on every start, whether or not signup succeeded.
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("action", "data");
            String result = Func.sendData(formBuilder.build());

            TableMain db = new TableMain(context);
            db.open();
            // Only a non-empty reply clears and refills the sublist table, so with no answer the
            // stored rows stay.
            if (result.length() > 0) {
                db.runSql("delete from sublist");
                // Each reply line is one record whose first field names its type, and lines with
                // other tags are ignored; for example data~0~x sets sell_enable false and cdate to
                // x.
                String[] rows = result.split(C.NEWLINE);
                for (String r : rows) {
                    String[] row = r.split(C.SEPARATOR);
                    if (row[0].equals("data")) {
                        C.sell_enable = row[1].equals("1");
                        C.cdate = row[2];
                    }

                    if (row[0].equals("sublist")) {
                        Sublist sublist = new Sublist();
                        // A sublist line needs at least eight fields after splitting: the tag,
                        // then parent, title, sort index, image name, description, use count and
                        // kind index.
                        sublist.parent_sublist = Integer.valueOf(row[1]);
                        sublist.title = row[2];
                        sublist.sort_index = Integer.valueOf(row[3]);
                        sublist.image = row[4];
                        sublist.description = row[5];
                        sublist.use_count = Integer.valueOf(row[6]);
                        sublist.kindex = Integer.valueOf(row[7]);

                        // Descriptions carry :: where a line break belongs, since a raw newline
                        // would split the record when the reply is cut into lines.
                        sublist.description = sublist.description.replace(C.COMMA, C.NEWLINE);
                        db.addSublist(sublist);

                        // Images are cached under PATH as sublist_ plus the image name and fetched
                        // only when no such file exists yet.
                        if (sublist.image.length() > 0) {
                            File file = new File(C.PATH + "/sublist_" + sublist.image);
                            if (isInsideFolder(new File(C.PATH), file) && !file.exists()) {
                                Func.downloadFile(C.MAIN_URL + "/admin/sublist/" + sublist.image, file.getAbsolutePath());
                            }
                        }
                    }
                }
            }
            // Closed before the wait, so the database is not held open while the animation runs.
            db.close();

            // wait until the intro animation has finished
            while (!can_exit) {
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The activity was destroyed while the request ran.
            if (context == null) {
                return;
            }
            // sell_enable starts true and only a data line whose second field is not 1 turns it
            // off, which triggers this message.
            if (!C.sell_enable) {
                C.showToast(activity, getString(R.string.sell_enable));
            }

            // Same choice as at the end of the animation, made here because that path returned
            // early while this task existed.
            if (C.mobile.length() == 0) {
                findViewById(R.id.btn_signin_user).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_signin_worker).setVisibility(View.VISIBLE);
            }
            if (C.mobile.length() > 0) {
                Intent intent = C.kind == 0 ? new Intent(context, HomeUser.class) : new Intent(context, HomeWorker.class);
                startActivity(intent);
                finish();
            }
        }
    }
}
