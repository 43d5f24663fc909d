/*
 * Keeps the app's process-wide static state: Wi-Fi entries stored as ".txt" files in a "Denpacho"
 * folder, the app-lock state, the cached master password and the results of an update check.
 * onCreate stores the instance in _this, and the static helpers use it to create the default
 * SharedPreferences in pref on demand; PASSWORD and set_file_dir cache their preference values
 * after the first read. Load, Save and Delete all find the folder through getDir, which uses
 * either a folder on external storage or a tree URI picked through set_file_dir_select and stored
 * by set_file_dir_onActivityResult. Koushin_Kakunin reads a version file on a background thread,
 * fills the Koushin_* fields and posts notifications on channels that versionNotificationSetting
 * creates.
 */
package ixririx.denpacho;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.provider.DocumentFile;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {

	/**
	 * Key passed to HmacMD5.DecryptString to decrypt the stored "set_master_password" preference.
	 */
	public static final String PASSWORDPASSWORD = "PASSWORD_KEY_PLACEHOLDER";
	/**
	 * Decrypted master password, or null if it has not been read yet; setPASSWORD overwrites it
	 * directly.
	 */
	private static String PASSWORD = null;
	/**
	 * Decrypts the preference on the first call and caches the result. pref is not initialized
	 * here, so it must already be set, for example by isUnlocked or Load. On an exception it
	 * returns "" and caches nothing, so the next call tries again.
	 */
	public static String PASSWORD(){
		try {
			String ret;
			if (PASSWORD == null) {
				ret = HmacMD5.DecryptString(pref.getString("set_master_password", ""), PASSWORDPASSWORD);
				PASSWORD = ret;
			} else {
				ret = PASSWORD;
			}
			return ret;
		}
		catch (Exception e){
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Changes only the in-memory cache and does not write the preference.
	 */
	public static void setPASSWORD(String password) {
		PASSWORD = password;
	}

	public static boolean isDebugging = false;

	/// アプリロック 1:パスワード必要 2:ロック解除済
	private static int unlocked = 0;
	/**
	 * Lock setting read once from preferences: 1 means a password is required, 2 means it is not.
	 * lock() uses it to decide whether relocking applies.
	 */
	private static int set_unlock = 0;
	/// 現在ロック解除されているか
	public static boolean isUnlocked() {
		// On the first call, unlocked is 0, so the preference is read. If it is false, both fields
		// become 2 and the method returns true. If it is true, both become 1 and it returns false.
		// After that the preference is not read again, because unlocked stays non-zero.
		try {
			if (pref == null) pref = PreferenceManager.getDefaultSharedPreferences(_this);

			if (unlocked == 0){
				boolean set_app_load_password = pref.getBoolean("set_app_load_password", false);
				set_unlock = set_app_load_password ? 1 : 2;
				unlocked = set_unlock;
				if (unlocked == 2) return true;
			}
			else if (unlocked == 2) return true;
			return false;
		}
		catch (Exception e){
			e.printStackTrace();
			return false;
		}
	}
	/// ロック解除した
	public static void unlock(){
		unlocked = 2;
	}
	/// ロックした 要パスワードに設定
	public static void lock(){
		// isUnlocked runs first so that set_unlock has been set. The app relocks only when a
		// password is configured. With the setting off, unlocked stays 2.
		if (isUnlocked() && set_unlock == 1) unlocked = 1;
	}

	/**
	 * Denpachoフォルダからデータを全て読み込む
	 * @return データリスト
	 */
	public static List<MainActivity.WiFiData> Load(Context c){
		// Creates pref before PASSWORD() needs it in the loop below.
		if (pref == null)  pref = PreferenceManager.getDefaultSharedPreferences(_this);
		try {
			DocumentFile dir = getDir(c);
			if (dir != null) {
				// Every file in the folder is read, but only names ending in ".txt" become
				// entries, with the extension removed ("_Home.txt" becomes "_Home"). Each entry
				// also receives the master password.
				DocumentFile[] filelist = dir.listFiles();
				List<MainActivity.WiFiData> datalist = new ArrayList<>();
				for (DocumentFile f : filelist) {
					String text = FileClass.ReadAllText(c, f);
					String fn = f.getName();
					if (fn.endsWith(".txt")) {
						fn = fn.substring(0, fn.lastIndexOf('.'));
						datalist.add(new MainActivity.WiFiData(fn, text, PASSWORD()));
					}
				}
				// Sorts by SSID, ignoring case, so callers get the list in display order.
				BubbleSort(datalist);
				return datalist;
			}
			else return new ArrayList<>();
		}
		catch (Exception e){
			// Any failure shows a toast and returns an empty list. A missing folder also returns
			// an empty list, but without a toast.
			Toast.makeText(c, R.string.app_setting_load_failed, Toast.LENGTH_LONG).show();
			return new ArrayList<>();
		}
	}

	/**
	 * Cached tree URI string. It stays null while the preference is absent, so the preference is
	 * read again on each call until a value exists.
	 */
	private static String set_file_dir;
	public static String set_file_dir(Context c){
		if (pref == null)  pref = PreferenceManager.getDefaultSharedPreferences(_this);
		String ret;
		if (set_file_dir == null) {
			ret = pref.getString("set_file_dir", null);
			set_file_dir = ret;
		}
		else ret = set_file_dir;
		return ret;
	}
	public static DocumentFile getDir(Context c){
		String set_file_dir = set_file_dir(c);
		// With no folder chosen, the app uses "<external storage>/Denpacho" and creates it if it
		// is missing.
		if (set_file_dir == null || set_file_dir.isEmpty()) {
			File f = new File(Environment.getExternalStorageDirectory().getPath() + "/Denpacho");
			if (!f.exists()) f.mkdir();
			return DocumentFile.fromFile(f);
		} else {
			// With a chosen tree that no longer exists, this returns null, and callers show
			// no_directory. If the chosen folder is not itself named "Denpacho", its "Denpacho"
			// child is found or created, so picking "Documents" gives "Documents/Denpacho".
			DocumentFile df = DocumentFile.fromTreeUri(c, Uri.parse(set_file_dir));
			if (!df.exists()) return null;
			if (!df.getName().equals("Denpacho")) {
				DocumentFile df2 = df.findFile("Denpacho");
				if (df2 != null) df = df2;
				else df = df.createDirectory("Denpacho");
			}
			return df;
		}
	}

	/**
	 * Only makes sure pref exists and returns an empty list without touching any files.
	 */
	public static List<MainActivity.WiFiData> NoLoad(){
		if (pref == null) pref = PreferenceManager.getDefaultSharedPreferences(_this);
		return new ArrayList<>();
	}

	/**
	 * データを１つ保存
	 * @param data 保存するデータ
	 */
	public static void Save(Context c, MainActivity.WiFiData data){
		// First deletes the file under the entry's old FileName, then derives the name again from
		// SSID. This way a changed SSID does not leave the old file behind. Any file already using
		// the new name is also deleted before the new one is created and written. Errors are only
		// printed.
		try {
			DocumentFile d = getDir(c);
			if (d != null){
				{
					DocumentFile f = d.findFile(data.FileName + ".txt");
					if (f != null) f.delete();
				}
				{
					data.FileName = getFileNameFromSSID(data.SSID);
					DocumentFile f = d.findFile(data.FileName + ".txt");
					if (f != null) f.delete();
					f = d.createFile("text/plain", data.FileName + ".txt");
					FileClass.WriteAllText(c, f, data.getString());
				}
			}
			else {
				Toast.makeText(c, R.string.no_directory, Toast.LENGTH_LONG).show();
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Removes \ / : * ? " < > | and adds "_" at the front, so "a/b:c" becomes "_abc".
	 */
	public static String getFileNameFromSSID(String SSID){
		return "_" + SSID.replace("\\", "").replace("/", "").replace(":", "")
				.replace("*", "").replace("?", "").replace("\"", "")
				.replace("<", "").replace(">", "").replace("|", "");
	}

	/**
	 * データを削除する
	 * @param data 削除するデータ
	 */
	public static void Delete(Context c, MainActivity.WiFiData data){
		// Uses the stored FileName, not one derived from SSID. A file that is already missing is
		// ignored.
		try {
			DocumentFile d = getDir(c);
			if (d != null) {
				DocumentFile f = d.findFile(data.FileName + ".txt");
				if (f != null) {
					f.delete();
				}
			}
			else {
				Toast.makeText(c, R.string.no_directory, Toast.LENGTH_LONG).show();
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * リストを データ.SSID で整列
	 */
	public static void BubbleSort(List<MainActivity.WiFiData> list){
		// Each outer pass moves the smallest remaining SSID, ignoring case, down to index i.
		// Example: [b, A, c] with i=0: at j=2, "c" vs "A" causes no swap; at j=1, "A" < "b" causes
		// a swap, giving [A, b, c]. Only strictly smaller items are swapped, so equal SSIDs keep
		// their order.
		for (int i = 0; i < list.size(); i++) {
			for (int j = list.size() - 1; j > i; j--) {
				if (list.get(j).SSID.compareToIgnoreCase(list.get(j - 1).SSID) < 0) {
					// list[j] と list[j-1] を入れ替える
					MainActivity.WiFiData temp = list.get(j - 1);
					list.set(j - 1, list.get(j));
					list.set(j, temp);
				}
			}
		}
	}

	/**
	 * Shared list of loaded entries; set_file_dir_onActivityResult reloads it only when it is not
	 * null.
	 */
	public static List<MainActivity.WiFiData> data;

	public static MyApplication _this;
	public static SharedPreferences pref;

	/**
	 * Makes the new-version notification show at most once per process. The second flag records
	 * whether notification 882 is currently posted.
	 */
	public static boolean koushin_notifi_have_shown = false;
	public static boolean ichijouhou_notifi_showing = false;

	public static Activity now_activity;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set first, because the static helpers below create pref from _this.
		_this = this;

		versionNotificationSetting(this);

		// Below Android N, removes a leftover "update.apk" from the data folder at startup.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			DocumentFile d = getDir(this);
			if (d != null) {
				DocumentFile f = d.findFile("update.apk");
				if (f != null) {
					f.delete();
				}
			}
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

	}

	/**
	 * Opens the system folder picker. Pass the result to set_file_dir_onActivityResult. The
	 * overloads differ only in the caller type.
	 */
	public static void set_file_dir_select(Activity c, int reqcode){
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		c.startActivityForResult(intent, reqcode);
	}
	public static void set_file_dir_select(Fragment c, int reqcode){
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		c.startActivityForResult(intent, reqcode);
	}
	public static void set_file_dir_select(PreferenceFragment c, int reqcode){
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		c.startActivityForResult(intent, reqcode);
	}

	/**
	 * The request and result codes are not checked, so call this only for a successful pick with
	 * non-null data. Taking persistable read/write permission keeps the URI usable after a
	 * restart. The preference and the cache are both updated, then the entries are reloaded and
	 * MainActivity's list is refreshed if that activity is still alive.
	 */
	public static void set_file_dir_onActivityResult(Context c, int requestCode, int resultCode, Intent data){
		Uri uri = data.getData();

		int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
		c.getContentResolver().takePersistableUriPermission(uri, takeFlags);

		SharedPreferences.Editor edit = pref.edit();
		edit.putString("set_file_dir", uri.toString());
		edit.apply();
		set_file_dir = uri.toString();
		if (MyApplication.data != null) {
			MyApplication.data = Load(c);
			if (MainActivity._this != null && !MainActivity._this.isDestroyed()) MainActivity._this.adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Update check results. Status is 1 for no new version, 2 for a newer version, 3 for an error;
	 * it is 0 before any check.
	 */
	public static String Koushin_Url = "";
	public static String Koushin_Version_Name = "";
	public static int Koushin_Version_Code = 0;
	public static int Koushin_Status = 0;

	/**
	 * Check Version
	 * @param notify 通知表示フラグ
	 * @param alert アラート表示フラグ
	 * @param noupdate_alert 新バージョンがない時もアラートを表示するフラグ
	 */
	public static void Koushin_Kakunin(final Context context, final boolean notify, final boolean alert, final boolean noupdate_alert){

		// Network access runs off the main thread, and dialogs are sent back with runOnUiThread.
		// When alert is true, context must therefore be an Activity.
		new Thread(){
			@Override
			public void run() {
				Koushin_Version_Code = 0;
				try {
					URL url = new URL(PreferenceManager.getDefaultSharedPreferences(context).getString("set_update_url", "https://updates.example/VERSION.TXT"));
					HttpURLConnection con = (HttpURLConnection)url.openConnection();
					con.setRequestMethod("GET");
					con.connect();
					InputStream stream = con.getInputStream();
					BufferedReader r = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
					String str;
					{
						StringBuilder sb = new StringBuilder();
						char[] bufr = new char[1024];
						while (true) {
							int len = r.read(bufr);
							if (len < 0) break;
							sb.append(bufr, 0, len);
						}
						str = sb.toString();
					}
					// Normalizes line endings, then reads key/value line pairs. Example:
					// "VERSIONNAME\n1.2\nVERSIONCODE\n12\nAPK_URL\nu" gives name "1.2", code 12
					// and URL "u". Lines that do not match a key are skipped one at a time, and a
					// key on the last line with no value is ignored.
					str = str.replace("\r\n", "\n").replace("\r", "\n");
					String[] strs = str.split("\n");
					for (int i = 0; i < strs.length - 1; i++){
						switch (strs[i]){
							case "VERSIONNAME": Koushin_Version_Name = strs[++i]; break;
							case "VERSIONCODE":  Koushin_Version_Code = Integer.parseInt(strs[++i]); break;
							case "APK_URL": Koushin_Url = strs[++i]; break;
						}
					}
					// With no VERSIONCODE, the code stays 0 (it was reset at the top of run), and
					// the check ends as an error without any dialog.
					if (Koushin_Version_Code == 0) {
						Koushin_Status = 3; // Error
						return;
					}

					// An installed code equal to or higher than the remote one counts as "no new
					// version".
					if (getVersionCode(context) < Koushin_Version_Code) {
						final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						Koushin_Status = 2; // Version Up
						if (notify && !koushin_notifi_have_shown) {
							// Notification id 11 starts APKDownloadService when tapped, and is
							// posted only when notify is set and it has not been shown yet.
							Notification.Builder builder = new Notification.Builder(context)
									.setContentTitle(context.getString(R.string.channel_id_030_new_version_title))
									.setContentText(context.getString(R.string.channel_id_030_new_version_text, Koushin_Version_Name))
									.setSmallIcon(R.drawable.round_refresh_black_48)
									.setContentIntent(PendingIntent.getService(context, 0, new Intent(context, APKDownloadService.class), PendingIntent.FLAG_CANCEL_CURRENT))
									.setStyle(new Notification.BigTextStyle().bigText(context.getString(R.string.channel_id_030_new_version_text, Koushin_Version_Name)));
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								builder.setChannelId("channel_id_030_new_version");
							}
							Notification noti = builder.build();
							//通知をタップされると通知を消すようにする
							noti.flags |= Notification.FLAG_AUTO_CANCEL;
							notificationManager.notify(11, noti);
							koushin_notifi_have_shown = true;
						}
						if (alert){
							((Activity)context).runOnUiThread(new Runnable() {
								@Override
								public void run() {

									new AlertDialog.Builder(context, R.style.AppTheme_AlertDialog)
										.setMessage(R.string.update_new_version)
										.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Removes notification 11 so the same download
												// cannot be started again from it.
												notificationManager.cancel(11);

												context.startService(new Intent(context, APKDownloadService.class));
											}
										})
										.setNegativeButton(android.R.string.no, null)
										.setCancelable(false)
										.show();
								}
							});
						}
					}
					else {
						Koushin_Status = 1; // No New Version
						if (alert && noupdate_alert) {
							((Activity)context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									new AlertDialog.Builder(context, R.style.AppTheme_AlertDialog)
											.setMessage(R.string.update_no_new_version)
											.setPositiveButton(android.R.string.ok, null)
											.show();
								}
							});
						}
					}
					return;
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (ProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Reached only after a caught network or URL exception, because the successful
				// paths return above.
				Koushin_Status = 3; // Error
				if (alert && noupdate_alert) {
					((Activity)context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new AlertDialog.Builder(context, R.style.AppTheme_AlertDialog)
									.setMessage(R.string.update_error_new_version)
									.setPositiveButton(android.R.string.ok, null)
									.show();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Creates three channels: new version (default importance), download progress
	 * (IMPORTANCE_NONE) and other (high importance, with badge). It runs on each onCreate;
	 * creating a channel that already exists is allowed.
	 */
	public static void versionNotificationSetting(Context context){
		//通知チャンネルを作成
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			NotificationChannel channel = new NotificationChannel(
					"channel_id_030_new_version",
					context.getString(R.string.channel_id_030_new_version),
					NotificationManager.IMPORTANCE_DEFAULT);
			channel.enableLights(false);
			channel.setLightColor(Color.YELLOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			channel.setShowBadge(false);
			notificationManager.createNotificationChannel(channel);
			channel = new NotificationChannel(
					"channel_id_031_new_version_downloading",
					context.getString(R.string.channel_id_031_new_version_downloading),
					NotificationManager.IMPORTANCE_NONE);
			channel.enableLights(false);
			channel.setLightColor(Color.YELLOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			channel.setShowBadge(false);
			notificationManager.createNotificationChannel(channel);
			channel = new NotificationChannel(
					"channel_id_881_other",
					context.getString(R.string.channel_id_881_other),
					NotificationManager.IMPORTANCE_HIGH);
			channel.enableLights(false);
			channel.setLightColor(Color.YELLOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			channel.setShowBadge(true);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Returns 0 if the package lookup fails.
	 */
	public static int getVersionCode(Context context) {
		int versionCode = 0;

		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * Android O and later only. If GPS is on, it cancels notification 882 if it was posted.
	 * Otherwise it offers the location settings screen as a dialog when activity is given, and as
	 * notification 882 when context is given. If both are null, nothing is shown.
	 */
	public static void ichijouhou_notifi_dialog(@Nullable final Activity activity, Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			LocationManager lm = null;
			if (activity != null) {
				lm = (LocationManager) activity.getSystemService(Service.LOCATION_SERVICE);
			}
			else if (context != null) {
				lm = (LocationManager) context.getSystemService(Service.LOCATION_SERVICE);
			}
			if (lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				if (ichijouhou_notifi_showing) {
					if (activity != null) {
						((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(882);
						ichijouhou_notifi_showing = false;
					}
					else if (context != null) {
						((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(882);
						ichijouhou_notifi_showing = false;
					}
				}
			}
			else {
				// NEW_TASK is set because the intent may also be started from the notification,
				// outside an activity.
				final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				if (activity != null) {
					new AlertDialog.Builder(activity, R.style.AppTheme_AlertDialog)
							.setMessage(R.string.ichijouhou_disabled_message)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									activity.startActivity(intent);
								}
							})
							.setNegativeButton(android.R.string.cancel, null)
							.show();
				}
				if (context != null) {
					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					Notification.Builder builder = new Notification.Builder(context)
							.setContentTitle(context.getString(R.string.channel_id_881_other_882_ichijouhou_title))
							.setContentText(context.getString(R.string.channel_id_881_other_882_ichijouhou_text))
							.setSmallIcon(android.R.drawable.stat_notify_error)
							.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						builder.setChannelId("channel_id_881_other");
					}
					Notification notification = builder.build();
					// The ongoing flag keeps the notification from being swiped away, and
					// auto-cancel removes it once tapped.
					notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
					notificationManager.notify(882, notification);
					ichijouhou_notifi_showing = true;
				}
			}
		}
	}


	/**
	 * Builds a dialog title view with 24sp white text on the primary color.
	 */
	public static TextView getSSIDAlertTitle(final Context context, String Title){
		TextView tv = new TextView(context);
		tv.setText(Title);
		tv.setTextSize(24);
		tv.setTextColor(Color.WHITE);
		tv.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
		// Padding is 2sp on the sides and 8sp above and below, converted to pixels.
		tv.setPadding(MyApplication.spToPx(2, context), MyApplication.spToPx(8, context), MyApplication.spToPx(2, context), MyApplication.spToPx(8, context));
		tv.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL);
		return tv;
	}

	public static View getAlertTitle(final Context context, String Title, boolean isFirst){
		TextView tv = new TextView(context);
		tv.setText(Title);
		tv.setTextSize(20);
		tv.setTextColor(Color.WHITE);
		tv.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
		tv.setPadding(MyApplication.spToPx(2, context), MyApplication.spToPx(8, context), MyApplication.spToPx(2, context), MyApplication.spToPx(8, context));
		tv.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL);
		// For the first dialog, the title is wrapped with a spacer below it; setMinimumHeight
		// takes 24 pixels, not sp.
		if (isFirst) {
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.addView(tv);
			View v = new View(context);
			v.setMinimumHeight(24);
			layout.addView(v);
			return layout;
		}
		else return tv;
	}

	/**
	 * Truncates toward zero; at a scale of 2.0, 8sp becomes 16px.
	 */
	public static int spToPx(float sp, Context context) {
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
	}

	/**
	 * Same as the String overload, with the title taken from a string resource.
	 */
	public static View getAlertTitle(final Context context, int Title_res, boolean isFirst){
		return getAlertTitle(context, context.getString(Title_res), isFirst);
	}
}
