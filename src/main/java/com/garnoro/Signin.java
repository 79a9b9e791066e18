/*
 * Runs a sign-in and profile screen in one of two modes chosen by the "action" extra. In "signin"
 * mode the user enters a mobile number and name, posts them with SetMobileTask, and then confirms
 * a four-digit SMS code with CheckSMSTask. In "save_data" mode the user edits profile fields, a
 * skill selection and up to three photos, which SaveDataTask posts and uploads. Every tap goes
 * through onClick, which validates input, copies it into C fields and starts a task; each task's
 * onPostExecute updates the views. Photos go through a camera/gallery result (request 1), and for
 * the main photo a crop result (request 2), before landing under C.PATH.
 */
package com.garnoro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import okhttp3.FormBody;

public class Signin extends AppCompatActivity {
	/**
	 * Opened in onCreate and closed in onDestroy; used only for Sublist lookups that turn skill
	 * keys into titles.
	 */
	private TableMain db;
	/**
	 * Created during field initialisation, so it posts to the main thread's looper; it drives the
	 * resend-code countdown.
	 */
	private final Handler handler = new Handler();
	private Context context = this;
	private final Activity activity = this;
	/**
	 * The three task references are kept so onDestroy can cancel them; each stays null until its
	 * button is first used.
	 */
	private SaveDataTask save_data_task = null;
	private SetMobileTask set_mobile_task = null;
	private CheckSMSTask check_sms_task = null;

	/**
	 * Set from the "mobile" extra in onCreate, so it is null when the extra is absent. It is
	 * overwritten from the edit text on save or send, and copied into C.mobile only after the SMS
	 * code is confirmed.
	 */
	private String mobile = "";

	/**
	 * Holds "image", "melli_card_image" or "univ_image". It names both the temporary file on
	 * external storage and the final file under C.PATH. It must stay unchanged between launching
	 * the picker and onActivityResult, because the result handler rebuilds the path from it.
	 */
	private String cur_image_intent = "";

	/**
	 * Seconds left before the resend button reappears. SetMobileTask sets it to 120 and the
	 * runnable counts it down.
	 */
	private int send_again_counter = 0;

	// permission ----------------------------------------------------------------------------
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Code 1 matches the requestPermissions call in onClick. Only one permission is requested,
		// so only the first result is checked; a denial does nothing.
		if (requestCode == 1) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startCameraGalleryIntent();
			}
		}
	}
	// onActivityResult ----------------------------------------------------------------------------
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Same path that startCameraGalleryIntent deleted before launching, so its existence now
		// shows whether a camera wrote the picture there.
		File image_file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + cur_image_intent + ".jpg");

		//Capture Image From Camera : 1
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			// No file at the temporary path means the picture came from the gallery. The content
			// Uri is resolved to a filesystem path through the MediaStore DATA column, and that
			// file is moved into the temporary path.
			if (!image_file.exists()) {
				Uri uri = data.getData();
				String[] file_path = {MediaStore.Images.Media.DATA};
				Cursor cursor = getContentResolver().query(uri, file_path, null, null, null);
				cursor.moveToFirst();
				String image_path = cursor.getString(cursor.getColumnIndex(file_path[0]));
				cursor.close();
				File file = new File(image_path);
				// Stops when the resolved gallery path points at no file.
				if (!file.exists()) return;
				try {
					Func.moveFile(file.getAbsolutePath(), image_file.getAbsolutePath());
				} catch (Exception e) {
					Log.e("msg", "error", e);
				}
			}
			// Also covers a failed move, which is only logged above.
			if (!image_file.exists()) return;

			// The picture is resized using 400 dp converted to pixels, then written back over the
			// temporary file at JPEG quality 100. This way the copies made below hold the resized
			// version, not the original.
			Bitmap bitmap = BitmapFactory.decodeFile(image_file.getAbsolutePath(), null);
			bitmap = Func.resizeBitmap(bitmap, Func.dipToPixels(context, 400));
			try {
				FileOutputStream out = new FileOutputStream(image_file.getAbsolutePath());
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
			} catch (Exception e) {
				Log.e("msg", "error", e);
			}
			// Preview corners are rounded with a 4 dp radius; only the on-screen preview is
			// rounded, not the stored file.
			Bitmap rounded_bitmap = Func.getRoundedCornerBitmap(context, bitmap, Func.dipToPixels(context, 4));
			// The two document photos skip cropping. Each is copied to its final file, the
			// temporary copy is deleted, and its preview replaces the pick button.
			if (cur_image_intent.equals("melli_card_image")) {
				Func.copyFile(image_file, new File(C.PATH + "/" + cur_image_intent + ".jpg"));
				image_file.delete();
				((ImageView) findViewById(R.id.imageview_melli_card_image)).setImageBitmap(rounded_bitmap);
				findViewById(R.id.imageview_melli_card_image).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_melli_card_image).setVisibility(View.GONE);
			}
			if (cur_image_intent.equals("univ_image")) {
				Func.copyFile(image_file, new File(C.PATH + "/" + cur_image_intent + ".jpg"));
				image_file.delete();
				((ImageView) findViewById(R.id.imageview_univ_image)).setImageBitmap(rounded_bitmap);
				findViewById(R.id.imageview_univ_image).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_univ_image).setVisibility(View.GONE);
			}
			// The main photo is sent to the crop activity first; it is stored and shown only when
			// request 2 returns.
			if (cur_image_intent.equals("image")) {
				Intent intent = new Intent("com.android.camera.action.CROP");
				Uri image_uri;
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
					image_uri = FileProvider.getUriForFile(context, "com.garnoro.provider", image_file);
					grantUriPermission("com.android.camera", image_uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				} else {
					image_uri = Uri.fromFile(image_file);
				}
				intent.setDataAndType(image_uri, "image/*");
				intent.putExtra("crop", "true");
				// Asks for a square 1:1 crop of 400 × 400 pixels, written back over the temporary
				// file through "output" rather than returned in the result intent.
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", 400);
				intent.putExtra("outputY", 400);
				intent.putExtra("return-data", false);
				intent.putExtra("output", Uri.fromFile(image_file));
				// When no installed app handles the crop action, nothing is launched and the main
				// photo is not stored.
				if (intent.resolveActivity(getPackageManager()) != null) {
					startActivityForResult(intent, 2);
				}
			}
		}

		//Crop Image From Camera : 2
		if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			// The cropped result is in the temporary file. It is copied to C.PATH/image.jpg, the
			// temporary copy is deleted, and the saved file is decoded again for the preview.
			if (!image_file.exists()) return;
			File file = new File(C.PATH + "/" + cur_image_intent + ".jpg");
			Func.copyFile(image_file, file);
			image_file.delete();
			Bitmap selected_bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), null);
			Bitmap rounded_bitmap = Func.getRoundedCornerBitmap(context, selected_bitmap, Func.dipToPixels(context, 4));
			((ImageView) findViewById(R.id.imageview_image)).setImageBitmap(rounded_bitmap);
			findViewById(R.id.imageview_image).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_image).setVisibility(View.GONE);
		}
	}
	// onDestroy ----------------------------------------------------------------------------
	@Override
	public void onDestroy() {
		// Stops the countdown and cancels any running task before the views go away. Cancelled
		// AsyncTasks do not reach onPostExecute, so they cannot touch a finished activity. The
		// database is closed last.
		handler.removeCallbacks(runnable);
		if (save_data_task != null) save_data_task.cancel(true);
		if (set_mobile_task != null) set_mobile_task.cancel(true);
		if (check_sms_task != null) check_sms_task.cancel(true);
		db.close();
		context = null;
		super.onDestroy();
	}
	@Override
	public void onBackPressed() {
		// Back is ignored while a request is in progress. While the skill picker overlay is open,
		// back only closes the overlay.
		if (findViewById(R.id.progress).getVisibility() == View.VISIBLE) return;
		if (findViewById(R.id.lin_sublist_index).getVisibility() == View.VISIBLE) { findViewById(R.id.lin_sublist_index).setVisibility(View.GONE); return; }
		super.onBackPressed();
	}
	// onCreate ----------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The database is opened before the layout is built, because skill titles are looked up
		// later in onCreate.
		db = new TableMain(context);
		db.open();

		setContentView(R.layout.signin);

		final Intent intent = getIntent();
		mobile = intent.getStringExtra("mobile");
		String action = intent.getStringExtra("action");

		if (mobile != null) ((EditText) findViewById(R.id.edittext_mobile)).setText(mobile);
		((EditText) findViewById(R.id.edittext_name)).setText(C.name);
		((EditText) findViewById(R.id.edittext_address)).setText(C.address);


		// A missing action falls back to the sign-in layout.
		if (action == null) action = "signin";
		if (action.equals("signin")) {

			findViewById(R.id.lin_show_edittext_mobile).setVisibility(View.VISIBLE);
			findViewById(R.id.lin_show_edittext_name).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_send).setVisibility(View.VISIBLE);

		} else if (action.equals("save_data")) {

			((TextView) findViewById(R.id.txt_desc)).setText(R.string.other_data);
			findViewById(R.id.lin_show_edittext_name).setVisibility(View.VISIBLE);
			findViewById(R.id.lin_show_edittext_address).setVisibility(View.VISIBLE);
			// Kind 1 also shows the worker fields, the skill picker and the three photo slots.
			// Photos saved earlier are loaded so their previews replace the pick buttons.
			if (C.kind == 1) {
				findViewById(R.id.lin_show_edittext_univ).setVisibility(View.VISIBLE);
				findViewById(R.id.lin_show_edittext_work).setVisibility(View.VISIBLE);
				findViewById(R.id.lin_show_edittext_melli_code).setVisibility(View.VISIBLE);
				findViewById(R.id.lin_show_sublist_index).setVisibility(View.VISIBLE);
				findViewById(R.id.lin_show_image).setVisibility(View.VISIBLE);
				File cur_file = new File(C.PATH + "/melli_card_image.jpg");
				if (cur_file.exists()) {
					Bitmap bitmap = BitmapFactory.decodeFile(cur_file.getAbsolutePath(), null);
					bitmap = Func.resizeBitmap(bitmap, Func.dipToPixels(context, 400));
					Bitmap rounded_bitmap = Func.getRoundedCornerBitmap(context, bitmap, Func.dipToPixels(context, 4));
					((ImageView) findViewById(R.id.imageview_melli_card_image)).setImageBitmap(rounded_bitmap);
					findViewById(R.id.imageview_melli_card_image).setVisibility(View.VISIBLE);
					findViewById(R.id.btn_melli_card_image).setVisibility(View.GONE);
				}
				cur_file = new File(C.PATH + "/univ_image.jpg");
				if (cur_file.exists()) {
					Bitmap bitmap = BitmapFactory.decodeFile(cur_file.getAbsolutePath(), null);
					bitmap = Func.resizeBitmap(bitmap, Func.dipToPixels(context, 400));
					Bitmap rounded_bitmap = Func.getRoundedCornerBitmap(context, bitmap, Func.dipToPixels(context, 4));
					((ImageView) findViewById(R.id.imageview_univ_image)).setImageBitmap(rounded_bitmap);
					findViewById(R.id.imageview_univ_image).setVisibility(View.VISIBLE);
					findViewById(R.id.btn_univ_image).setVisibility(View.GONE);
				}
				cur_file = new File(C.PATH + "/image.jpg");
				if (cur_file.exists()) {
					Bitmap bitmap = BitmapFactory.decodeFile(cur_file.getAbsolutePath(), null);
					bitmap = Func.resizeBitmap(bitmap, Func.dipToPixels(context, 400));
					Bitmap rounded_bitmap = Func.getRoundedCornerBitmap(context, bitmap, Func.dipToPixels(context, 4));
					((ImageView) findViewById(R.id.imageview_image)).setImageBitmap(rounded_bitmap);
					findViewById(R.id.imageview_image).setVisibility(View.VISIBLE);
					findViewById(R.id.btn_image).setVisibility(View.GONE);
				}
			}
			findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
		}
		((EditText) findViewById(R.id.edittext_name)).setText(C.name);
		((EditText) findViewById(R.id.edittext_address)).setText(C.address);
		((EditText) findViewById(R.id.edittext_melli_code)).setText(C.melli_code);
		((EditText) findViewById(R.id.edittext_univ)).setText(C.univ);
		((EditText) findViewById(R.id.edittext_work)).setText(C.work);
		// C.sublist_index is a comma-separated list of kindex keys. For example, "3,7" becomes the
		// two titles joined by R.string.virgul and a space.
		if (C.sublist_index.length() > 0) {
			String[] sublist_index = C.sublist_index.split(",");
			StringBuilder tmp_builder = new StringBuilder();
			for (String s : sublist_index) {
				// The key is concatenated directly into the where clause of the lookup.
				List<Sublist> sname_list = db.searchSublist("where (kindex='" + s + "')", false);
				// a skill that the catalogue no longer has is left out
				if (sname_list.isEmpty()) continue;
				// The separator is added only before the second and later titles, so a single
				// title gets none.
				if (tmp_builder.length() > 0) { tmp_builder.append(getString(R.string.virgul)); tmp_builder.append(" ");}
				tmp_builder.append(sname_list.get(0).title);
			}
			if (tmp_builder.length() > 0) {
				((TextView) findViewById(R.id.txt_sublist_index)).setText(tmp_builder.toString());
				findViewById(R.id.txt_sublist_index).setVisibility(View.VISIBLE);
			}
		}
		// The typeface is applied to the whole tree under the back button's parent view.
		Func.applyTypeface(Func.getParentView(findViewById(R.id.imageview_back)), Func.getTypeface(this));
	}
	// onResume ----------------------------------------------------------------------------
	@Override
	public void onResume() {
		// Runs on every resume, so the pull-in animation also plays when returning from the camera
		// or crop screens.
		overridePendingTransition(R.anim.pull_in, R.anim.pull_out);
		super.onResume();
	}
	// click ----------------------------------------------------------------------------
	public void onClick(View v) {
		// Hides the keypad before any tap is handled.
		Func.hideKeypad(context, getCurrentFocus());

		// Every tap is ignored while a request's progress view is showing.
		if (findViewById(R.id.progress).getVisibility() == View.VISIBLE) return;

		if (v.getId() == R.id.imageview_back) { onBackPressed(); }

		// Tapping the overlay background closes it: onBackPressed hides lin_sublist_index while it
		// is visible.
		if (v.getId() == R.id.lin_sublist_index) { onBackPressed(); }

		if (v.getId() == R.id.btn_sublist_index) {
			// The picker opens at the top level, rows with parent_sublist '0', in sort_index
			// order. The rows are rebuilt on every open.
			final RowData adapter = new RowData(context);
			List<Sublist> sname_list = db.searchSublist("where (parent_sublist='0') order by sort_index asc", false);
			for (int i=0; i<sname_list.size(); i++) {
				Row row = new Row();
				row.title = sname_list.get(i).title;
				row.kindex = sname_list.get(i).kindex;
				adapter.arr.add(row);
			}
			((ListView) findViewById(R.id.listview_sublist_index)).setAdapter(adapter);
			((ListView) findViewById(R.id.listview_sublist_index)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					Row row = adapter.arr.get(position);
					// Looks up the children of the tapped row. If it has any, the list is refilled
					// in place with that level. Rows whose key already appears in C.sublist_index
					// get a check mark.
					List<Sublist> sname_list = db.searchSublist("where (parent_sublist='" + row.kindex + "') order by sort_index asc", false);
					// an item with children opens its sub-level; a leaf item toggles its selection
					if (sname_list.size() > 0) {
						// Wrapping the list in commas makes contains match whole keys only. For
						// example, "3,12" becomes ",3,12,", so ",1," does not match the 12.
						String cur_sublist_index = "," + C.sublist_index + ",";
						adapter.arr.clear();
						for (int i = 0; i < sname_list.size(); i++) {
							Row child_row = new Row();
							child_row.title = sname_list.get(i).title;
							child_row.kindex = sname_list.get(i).kindex;
							if (cur_sublist_index.contains("," + child_row.kindex + ",")) {
								child_row.value = "✓";
							}
							adapter.arr.add(child_row);
						}
						((BaseAdapter) ((ListView) findViewById(R.id.listview_sublist_index)).getAdapter()).notifyDataSetChanged();
					} else {
						// A leaf row toggles on its current mark: no mark adds its key to
						// C.sublist_index, and a mark removes it.
						int length = row.value.length();

						if (length == 0) {
							adapter.arr.get(position).value = "✓";
							// A comma is added only when the list is not empty, so "" becomes "5"
							// and "5" becomes "5,8".
							if (C.sublist_index.length() > 0) C.sublist_index += ",";
							C.sublist_index += row.kindex;
						}

						if (length > 0) {
							adapter.arr.get(position).value = "";
							// Removal trace: "5,8,9" minus 8 becomes ",5,8,9,", then ",5,9,", then
							// "5,9" after trimming. Removing the only key "5" leaves ",", which is
							// one character long, so the list becomes "".
							C.sublist_index = "," + C.sublist_index + ",";
							C.sublist_index = C.sublist_index.replace("," + row.kindex + ",", ",");
							C.sublist_index = C.sublist_index.length() > 1 ? C.sublist_index.substring(1, C.sublist_index.length() - 1) : "";
						}
						((BaseAdapter) ((ListView) findViewById(R.id.listview_sublist_index)).getAdapter()).notifyDataSetChanged();
						// The summary label is rebuilt from the updated list and hidden when the
						// list is empty.
						StringBuilder tmp_builder = new StringBuilder();
						if (C.sublist_index.length() > 0) {
							String[] sublist_index = C.sublist_index.split(",");
							for (String s : sublist_index) {
								if (tmp_builder.length() > 0) {
									tmp_builder.append(getString(R.string.virgul));
									tmp_builder.append(" ");
								}
								List<Sublist> title_list = db.searchSublist("where (kindex='" + s + "')", false);
								tmp_builder.append(title_list.get(0).title);
							}
						}
						if (tmp_builder.length() > 0) {
							((TextView) findViewById(R.id.txt_sublist_index)).setText(tmp_builder.toString());
							findViewById(R.id.txt_sublist_index).setVisibility(View.VISIBLE);
						} else {
							findViewById(R.id.txt_sublist_index).setVisibility(View.GONE);
						}
					}
				}
			});
			findViewById(R.id.lin_sublist_index).setVisibility(View.VISIBLE);
		}
		if (v.getId() == R.id.lin_menu) { onBackPressed(); }

		// The six photo views map onto three slots. cur_image_intent is set before the permission
		// check, so the slot is known whether the picker starts now or after the permission
		// result.
		if (v.getId() == R.id.btn_image || v.getId() == R.id.imageview_image ||
				v.getId() == R.id.btn_melli_card_image || v.getId() == R.id.imageview_melli_card_image ||
				v.getId() == R.id.btn_univ_image || v.getId() == R.id.imageview_univ_image) {

			if (v.getId() == R.id.btn_image || v.getId() == R.id.imageview_image) { cur_image_intent = "image"; }
			if (v.getId() == R.id.btn_melli_card_image || v.getId() == R.id.imageview_melli_card_image) { cur_image_intent = "melli_card_image"; }
			if (v.getId() == R.id.btn_univ_image || v.getId() == R.id.imageview_univ_image) { cur_image_intent = "univ_image"; }

			// The picker starts only after READ_EXTERNAL_STORAGE is granted. Otherwise the
			// permission is requested with code 1, and onRequestPermissionsResult starts it.
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				startCameraGalleryIntent();
			} else {
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
			}
		}

		// Shared by save and send. Each value is stored in C before it is checked, so fields read
		// before a failed check keep their new values. The mobile number must be exactly 11
		// characters, but only for send; a name is required in both cases.
		if (v.getId() == R.id.btn_save || v.getId() == R.id.btn_send) {
			mobile = ((EditText) findViewById(R.id.edittext_mobile)).getText().toString();
			if (mobile.length() != 11 && v.getId() == R.id.btn_send) { C.showToast(activity, getString(R.string.please_enter_form)); return; }
			C.name = ((EditText) findViewById(R.id.edittext_name)).getText().toString();
			if (C.name.length() == 0) { C.showToast(activity, getString(R.string.please_enter_form)); return; }
			C.address = ((EditText) findViewById(R.id.edittext_address)).getText().toString();
			// The worker fields and at least one skill are required only for kind 1 once C.mobile
			// is set.
			if (C.kind == 1 && C.mobile.length() > 0) {
				C.univ = ((EditText) findViewById(R.id.edittext_univ)).getText().toString();
				if (C.univ.length() == 0) { C.showToast(activity, getString(R.string.please_enter_form)); return; }
				C.work = ((EditText) findViewById(R.id.edittext_work)).getText().toString();
				if (C.work.length() == 0) { C.showToast(activity, getString(R.string.please_enter_form)); return; }
				C.melli_code = ((EditText) findViewById(R.id.edittext_melli_code)).getText().toString();
				if (C.melli_code.length() == 0) { C.showToast(activity, getString(R.string.please_enter_form)); return; }
				if (C.sublist_index.length() == 0) { C.showToast(activity, getString(R.string.please_enter_form)); return; }
			}

			// Without a network the task is not started and only a toast is shown.
			if (Func.isNetworkAvailable(context)) {
				if (v.getId() == R.id.btn_send) {
					set_mobile_task = new SetMobileTask();
					set_mobile_task.execute(0);
				}
				if (v.getId() == R.id.btn_save) {
					save_data_task = new SaveDataTask();
					save_data_task.execute(0);
				}
			} else {
				C.showToast(activity, getString(R.string.no_internet));
			}
		}

		if (v.getId() == R.id.btn_check) {
			String code = ((EditText) findViewById(R.id.edittext_code)).getText().toString();
			// Codes that are not exactly 4 characters are ignored without a message.
			if (code.length() != 4) return;
			if (Func.isNetworkAvailable(context)) {
				check_sms_task = new CheckSMSTask();
				check_sms_task.execute(code);
			} else {
				C.showToast(activity, getString(R.string.no_internet));
			}
		}
		// Stops the countdown and returns to phone entry with the last number filled in; the code
		// is requested again only when send is tapped.
		if (v.getId() == R.id.btn_send_again) {
			handler.removeCallbacks(runnable);
			findViewById(R.id.lin_enter_phone).setVisibility(View.VISIBLE);
			findViewById(R.id.lin_take_code).setVisibility(View.GONE);
			((EditText) findViewById(R.id.edittext_mobile)).setText(mobile);
		}
	}
	// runnable ----------------------------------------------------------------------------
	private final Runnable runnable = new Runnable() {
		// Each tick takes one second off the counter, shows the time left and posts itself again
		// after 1000 ms. Starting from 120, the label shows 119 first. When the tick finds 0, the
		// resend button appears and the loop stops because nothing is posted again.
		@Override public void run() {
			if (send_again_counter > 0) {
				send_again_counter--;
				String sub_title = getString(R.string.send_again_code) + " " + Func.converNumberIntoTime(send_again_counter);
				((TextView) findViewById(R.id.txt_send_again)).setText(sub_title);
				findViewById(R.id.btn_send_again).setVisibility(View.GONE);
				findViewById(R.id.txt_send_again).setVisibility(View.VISIBLE);
			} else if (send_again_counter == 0) {
				findViewById(R.id.btn_send_again).setVisibility(View.VISIBLE);
				findViewById(R.id.txt_send_again).setVisibility(View.GONE);
				return;
			}
			handler.postDelayed(this, 1000);
		}
	};
	// check_sms ----------------------------------------------------------------------------
	@SuppressLint("StaticFieldLeak")
	private class CheckSMSTask extends AsyncTask<String, Integer, String> {
		/**
		 * Sends the entered code together with C.password_code under the "check_received_sms"
		 * action.
		 */
		protected String doInBackground(String... params) {
			FormBody.Builder form = new FormBody.Builder();
			form.add("sms_code", params[0]);
			form.add("action", "check_received_sms");
			form.add("password_code", C.password_code);
			return Func.sendData(form.build());
		}
		@Override protected void onPreExecute() {
			findViewById(R.id.progress).setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(String response) {
			findViewById(R.id.progress).setVisibility(View.GONE);

			// invalid sms_code
			if (response.equals("invalid.sms_code")) {
				((EditText) findViewById(R.id.edittext_code)).setText("");
				C.showToast(activity, getString(R.string.incorrect_code));
			}

			// The reply is split on C.SEPARATOR. Index 0 is the status, and indexes 1 to 10 follow
			// the field order listed below.
			String[] response_array = response.split(C.SEPARATOR);

			// ok
			if (response_array[0].equals("ok")) {
				// The confirmed mobile and the name typed earlier are saved with the server's
				// fields. credit, kind and user_index are parsed as integers.
				C.mobile = mobile;
				SharedPreferences settings = getSharedPreferences("setting", MODE_PRIVATE);
				SharedPreferences.Editor editor;
				editor = settings.edit();
				editor.putString("mobile", C.mobile);
				editor.putString("name", C.name);

				// address, melli_code, work, univ, sublist_index, credit, kind, password_code, cdate_start, user_index
				C.address  = response_array[1];
				C.melli_code  = response_array[2];
				C.work  = response_array[3];
				C.univ  = response_array[4];
				C.sublist_index  = response_array[5];
				C.credit = Integer.valueOf(response_array[6]);
				C.kind = Integer.valueOf(response_array[7]);
				C.password_code  = response_array[8];
				C.cdate_start  = response_array[9];
				C.user_index  = Integer.valueOf(response_array[10]);
				editor.putInt("credit", C.credit);
				editor.putInt("kind", C.kind);
				editor.putString("address", C.address);
				editor.putString("melli_code", C.melli_code);
				editor.putString("work", C.work);
				editor.putString("univ", C.univ);
				editor.putString("sublist_index", C.sublist_index);
				editor.putString("password_code", C.password_code);
				editor.putString("cdate_start", C.cdate_start);
				editor.putInt("user_index", C.user_index);
				editor.apply();
				// After the countdown stops, the screen closes. Kind 1 users are then sent to
				// HomeWorker in "save_data" mode; finish only schedules the close, so the new
				// activity still starts.
				handler.removeCallbacks(runnable);
				C.showToast(activity, getString(R.string.signined));
				finish();

				if (C.kind == 1) {
					Intent intent = new Intent(context, HomeWorker.class);
					intent.putExtra("action", "save_data");
					startActivity(intent);
				}
			}
		}
	}
	// set_mobile ----------------------------------------------------------------------------
	@SuppressLint("StaticFieldLeak")
	private class SetMobileTask extends AsyncTask<Integer, Integer, String> {
		protected String doInBackground(Integer... params) {
			FormBody.Builder form = new FormBody.Builder();
			// Sends the mobile, name, kind and C's latitude and longitude under the "set_mobile"
			// action.
			form.add("mobile", mobile);
			form.add("password_code", C.password_code);
			form.add("action", "set_mobile");
			form.add("latitude", String.valueOf(C.latitude));
			form.add("longitude", String.valueOf(C.longitude));
			form.add("name", C.name);
			form.add("kind", String.valueOf(C.kind));
			return Func.sendData(form.build());
		}
		@Override protected void onPreExecute() {
			findViewById(R.id.progress).setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		@Override protected void onPostExecute(String response) {
			findViewById(R.id.progress).setVisibility(View.GONE);
			// An "ok" reply switches to code entry and restarts the countdown at 120 seconds. Any
			// pending tick is removed first, so two loops never run together and count down twice
			// as fast.
			if (response.equals("ok")) {
				findViewById(R.id.lin_enter_phone).setVisibility(View.GONE);
				findViewById(R.id.lin_take_code).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_send_again).setVisibility(View.GONE);
				findViewById(R.id.txt_send_again).setVisibility(View.VISIBLE);
				send_again_counter = 120;
				((EditText) findViewById(R.id.edittext_code)).setText("");
				handler.removeCallbacks(runnable);
				handler.post(runnable);
			}
		}
	}
	// save_data ----------------------------------------------------------------------------
	@SuppressLint("StaticFieldLeak")
	private class SaveDataTask extends AsyncTask<Integer, Integer, Boolean> {
		/**
		 * Posts the profile fields. Only on an "ok" reply is each existing photo uploaded in its
		 * own request, with its slot name as kind. The fields are then saved to preferences, all
		 * on the background thread.
		 */
		protected Boolean doInBackground(Integer... params) {
			FormBody.Builder form = new FormBody.Builder();
			form.add("password_code", C.password_code);
			form.add("action", "save_data");
			form.add("latitude", String.valueOf(C.latitude));
			form.add("longitude", String.valueOf(C.longitude));
			form.add("name", C.name);
			form.add("melli_code", C.melli_code);
			form.add("address", C.address);
			form.add("work", C.work);
			form.add("univ", C.univ);
			form.add("sublist_index", C.sublist_index);
			String response = Func.sendData(form.build());
			// Any reply other than "ok" returns false, and onPostExecute leaves the screen open
			// without a message.
			if (response.equals("ok")) {

				File image_file = new File(C.PATH + "/image.jpg");
				if (image_file.exists()) {
					Func.uploadFileTo(C.SEND_URL + "/?action=upload&kind=image&password_code=" + C.password_code, image_file);
				}

				File univ_image_file = new File(C.PATH + "/univ_image.jpg");
				if (univ_image_file.exists()) {
					Func.uploadFileTo(C.SEND_URL + "/?action=upload&kind=univ_image&password_code=" + C.password_code, univ_image_file);
				}

				File melli_card_image_file = new File(C.PATH + "/melli_card_image.jpg");
				if (melli_card_image_file.exists()) {
					Func.uploadFileTo(C.SEND_URL + "/?action=upload&kind=melli_card_image&password_code=" + C.password_code, melli_card_image_file);
				}

				SharedPreferences settings = getSharedPreferences("setting", MODE_PRIVATE);
				SharedPreferences.Editor editor;
				editor = settings.edit();
				editor.putString("name", C.name);
				editor.putString("address", C.address);
				editor.putString("melli_code", C.melli_code);
				editor.putString("work", C.work);
				editor.putString("univ", C.univ);
				editor.putString("sublist_index", C.sublist_index);
				editor.apply();
				return true;
			}
			return false;
		}
		@Override protected void onPreExecute() {
			findViewById(R.id.progress).setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		@Override protected void onPostExecute(final Boolean success) {
			findViewById(R.id.progress).setVisibility(View.GONE);
			// Only success shows a toast and closes the screen.
			if (success) {
				C.showToast(activity, getString(R.string.save_data_done));
				finish();
			}
		}
	}

	/**
	 * Deletes any leftover temporary file first, so onActivityResult can tell camera output from a
	 * gallery pick by whether the file exists. The delete result is only logged. Request 1 is
	 * launched only if some app can handle the intent.
	 */
	private void startCameraGalleryIntent() {
		File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + cur_image_intent + ".jpg");
		if (file.exists()) Log.d("msg", String.valueOf(file.delete()));
		Intent intent = Func.cameraGalleryIntent(context, file.getAbsolutePath());
		if (intent.resolveActivity(getPackageManager()) != null)
			startActivityForResult(intent, 1);
	}
}
