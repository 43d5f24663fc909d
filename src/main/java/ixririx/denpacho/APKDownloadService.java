/*
 * Downloads the app's update package on a background thread and hands it to the system installer.
 * onCreate posts an indeterminate progress notification with id 31, as a foreground notification
 * on Android O and later. onStart shows a blocking dialog or a toast, then a worker thread fetches
 * MyApplication.Koushin_Url into update.apk, checks that the archive carries this app's package
 * name and signatures, and builds promptInstall. When installing from unknown sources is not
 * allowed, the user is sent to the security settings, and a content observer launches
 * promptInstall once the setting turns on. The notification is removed at the end of the worker
 * thread whether the download succeeded or failed.
 */
package ixririx.denpacho;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class APKDownloadService extends Service {

    static final String TAG = "APKDownload";

    /**
     * Install intent built by the worker thread; it is static so the settings observer in
     * android_n_teikyoumoto_fumeinoapuri_off can still launch it after the thread has ended.
     */
    static Intent promptInstall;
    /**
     * Main-looper handler, recreated on each start, that the worker thread and the dialog click
     * use to post toasts and the settings step onto the main thread.
     */
    public static Handler _this_Handler;
    /**
     * Observer of the unknown-sources setting registered by the last settings step, if any.
     */
    static ContentObserver contentObserver;

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // The progress is indeterminate (max 0, progress 0, indeterminate true) because the
        // download length is never read.
        Notification.Builder myNotification =
                new Notification.Builder(APKDownloadService.this)
                        .setContentTitle(getString(R.string.channel_id_030_new_version_downloading_title))
                        .setProgress(0, 0, true)
                        .setSmallIcon(android.R.drawable.stat_sys_download);

        // From Android O the notification needs a channel and the service must go foreground; id
        // 31 is used in both branches so the end of the worker thread can remove the same
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            myNotification.setChannelId("channel_id_031_new_version_downloading");
            startForeground(31, myNotification.build());
        }else{
            ((NotificationManager)APKDownloadService.this.getSystemService(
                    Context.NOTIFICATION_SERVICE)).notify(31, myNotification.build());
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {

        _this_Handler = new Handler(getMainLooper());

        final AlertDialog dlg;
        // The modal, non-cancelable dialog is shown only over the activity in
        // MyApplication.now_activity; with no activity a long toast is the only feedback, and dlg
        // stays null so the later steps pick toasts instead of dialogs.
        if(MyApplication.now_activity != null){
            LayoutInflater inflater =(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            View content = inflater.inflate(R.layout.new_version_downloading, null);
            dlg = new AlertDialog.Builder(MyApplication.now_activity, R.style.AppTheme_AlertDialog)
                    .setView(content)
                    .setCancelable(false)
                    .create();

            dlg.show();
        }else{
            Toast.makeText(APKDownloadService.this, R.string.channel_id_031_new_version_downloading, Toast.LENGTH_LONG).show();
            dlg = null;
        }

        // Network and file work runs off the main thread; every UI step below is sent back through
        // runOnUiThread or _this_Handler.
        new Thread(){
			@Override
			public void run(){
				try {
					URL url = new URL(MyApplication.Koushin_Url);
					HttpURLConnection con = (HttpURLConnection) url.openConnection();

					con.setRequestMethod("GET");

					con.connect();

					InputStream in = con.getInputStream();

					String path;
					// From Android 7.0 the file goes into the private cache and is shared through
					// a FileProvider, since plain file URIs can no longer be handed to other apps;
					// older versions write to a folder on external storage and pass a file URI.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // Android 7.0以上ならキャッシュディレクトリ
						path = getCacheDir().getPath() + "/update/";
					}else{
						path = Environment.getExternalStorageDirectory().getPath() + "/Denpacho/";
					}

					File directory = new File(path);
					// mkdir creates only the last folder and its result is not checked; if the
					// folder cannot be made, FileOutputStream throws and the failure message is
					// shown.
					if (!directory.exists()) {
						directory.mkdir();
					}

					path = path + "update.apk";
					// Any earlier update.apk at this path is overwritten.
					FileOutputStream out = new FileOutputStream(path) ;

					byte[] b = new byte[1024];
					int read;
					// Copies in 1024-byte chunks until read returns -1 at end of stream; read may
					// fill less than the buffer, so only the bytes read are written.
					while ((read = in.read(b, 0, b.length)) != -1) {
						out.write(b, 0, read);
					}
					out.close();
					in.close();

					// Unless the archive parses, names this same package and carries the installed
					// app's signatures, the file is deleted and the failure path is taken.
					if (!isOwnPackageArchive(path)) {
						new File(path).delete();
						throw new Exception("update package does not match this application");
					}

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						// Android N以降はこのやり方
						promptInstall = new Intent(Intent.ACTION_INSTALL_PACKAGE)
								.setData(FileProvider.getUriForFile(APKDownloadService.this,
										getPackageName() + ".fileprovider", new File(path)))
										.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}else{
						promptInstall = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
					}
					// NEW_TASK is required because startActivity is called from a service context,
					// not an activity.
					promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					if (dlg != null) {
						dlg.cancel();
					}

					// Before Android O the global unknown-sources setting must read 1 for the
					// installer to run; from O the installer is launched directly and deals with
					// the per-app permission itself.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
							||
						Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1) {

						// アップデートをインストール
						startActivity(promptInstall);
					} else {

						// 不明なアプリの許可がされていない
						if (MyApplication.now_activity != null) {
							// With an activity on screen, the user reads the reason first and the
							// settings open only after OK; with none, a toast is posted and the
							// settings open at once.
							MyApplication.now_activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									new AlertDialog.Builder(MyApplication.now_activity, R.style.AppTheme_AlertDialog)
											.setMessage(R.string.koushin_teikyoumoto_off)
											.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													_this_Handler.post(new Runnable() {
														@Override
														public void run() {
															android_n_teikyoumoto_fumeinoapuri_off();
														}
													});
												}
											}).show();
								}
							});
						} else {
							_this_Handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(APKDownloadService.this, R.string.koushin_teikyoumoto_off_short, Toast.LENGTH_LONG).show();
								}
							});
							android_n_teikyoumoto_fumeinoapuri_off();
						}
					}
				} catch (Exception e) {
					// Every failure, whether from the network, the file write or the package check
					// above, ends in the same internet-failure message.
					e.printStackTrace();
					if (dlg != null) {
						dlg.cancel();
						MyApplication.now_activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(MyApplication.now_activity, R.style.AppTheme_AlertDialog)
										.setMessage(R.string.koushin_failure_internet)
										.setPositiveButton(android.R.string.ok, null).show();
							}
						});
					} else{
						_this_Handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(APKDownloadService.this, R.string.koushin_failure_internet, Toast.LENGTH_LONG).show();
							}
						});
					}
				}

				// Runs after both success and failure; on O and later stopForeground(true) removes
				// notification 31, which was posted through startForeground.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
					stopForeground(true);
				}else{
					NotificationManager notificationManager = (NotificationManager)APKDownloadService.this.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancel(31);
				}
			}
        }.start();
    }

    /**
     * Returns true only when the archive parses, has this app's package name and its signature
     * array equals the installed one element by element; an unreadable file, another package, or
     * an empty or missing signature list all give false.
     */
    private boolean isOwnPackageArchive(String archivePath) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals also compares length and order, so an archive with an extra or
            // different certificate is rejected.
            return archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // 不明なアプリをインストール可能にするセキュリティ設定を開く
    public void android_n_teikyoumoto_fumeinoapuri_off() {

        // Opens the security settings in a new task, since this runs from the service.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_SECURITY_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        // 設定が有効になったらインストールを開始する
        // An observer left from an earlier start is replaced, so the installer opens only once.
        if (contentObserver != null) getContentResolver().unregisterContentObserver(contentObserver);
        contentObserver =
        new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {

                super.onChange(selfChange);

                // Every change re-reads the setting; once it reads 1 the observer unregisters
                // itself, so the installer opens only once, then starts the intent saved by the
                // download thread.
                int val = Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
                Log.d(TAG, "onChange : Settings.Secure.INSTALL_NON_MARKET_APPS : " + val);

                if (val == 1) {
                    getContentResolver().unregisterContentObserver(this);
                    startActivity(promptInstall);
                }
            }

            @Override
            public boolean deliverSelfNotifications() {
                // Also asks for change notifications that this process triggered itself.
                return true;
            }
        };

        Uri uri = Settings.System.getUriFor(Settings.Secure.INSTALL_NON_MARKET_APPS);
        getContentResolver().registerContentObserver(uri, false, contentObserver);
    }
}
