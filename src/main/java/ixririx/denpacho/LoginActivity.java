/*
 * Debug screen that hosts the WebView and progress bar owned by ConnectService, so the user can
 * watch and steer the login script for the current network. If the service is not running, the
 * activity closes without showing anything, after starting the service when the login-service
 * setting is on. Otherwise it borrows the service's views, adds them to its own layout, and gives
 * them back in onDestroy. Its lifecycle keeps MyApplication.isDebugging, MyApplication.now_activity
 * and the service's wait_1_second flag in step with whether this screen is visible, and the menu
 * items act on the service directly.
 */
package ixririx.denpacho;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Toast;

public class LoginActivity extends AppCompatActivity {

    /**
     * Static reference used by the delayed reload runnable; cleared in onDestroy.
     */
    public static LoginActivity _this = null;
	/**
	 * Main-looper handler used to run the reload 300 ms after clearing.
	 */
	public static Handler _this_Handler;

    public LinearLayout llOutside;

    /**
     * The screen's own copy of the one-second-wait toggle, handed back to the service on each
     * onResume after onPause resets the service's flag.
     */
    boolean wait_1_second = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        _this = this;
		_this_Handler = new Handler(Looper.getMainLooper());

        super.onCreate(savedInstanceState);

        setTitle(R.string.login_title);

        llOutside = new LinearLayout(this);
        llOutside.setOrientation(LinearLayout.VERTICAL);
        llOutside.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // ログインサービスが起動していなければ、設定に応じてサービスを起動する
        if(ConnectService._this == null){

            // The saved network list is loaded here if nothing has loaded it yet.
            if(MyApplication.data == null){
                MyApplication.data = MyApplication.Load(this);
            }

            if(MyApplication.pref.getBoolean("set_login_service", true)) {

                Intent intent = new Intent(getApplicationContext(), ConnectService.class);
                // The service is marked as opened from this screen before it is started.
                ConnectService.openedByActivity = true;

                // From Android O a service started in the background must be started with
                // startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }

                Toast.makeText(this, R.string.login_start_service, Toast.LENGTH_LONG).show();
                // The activity closes right after starting the service, so it shows nothing on
                // this pass.
                finish();
                return;
            }
            // With the service off there are no views to show either.
            finish();
            return;
        }

		if (!MyApplication.isUnlocked()) {
            finish();
            return;
        }

        // The progress bar and WebView belong to the service and outlive this activity; they are
        // attached to llOutside here and removed in onDestroy because a view can have only one
        // parent.
        ConnectService._this.myProgressBar.setProgressDrawable(getDrawable(R.drawable.progressbar));
        llOutside.addView(ConnectService._this.myProgressBar);

        if(ConnectService._this.myWebView.isDestroyed)
            ConnectService._this.webViewReset();

        llOutside.addView(ConnectService._this.myWebView);

        setContentView(llOutside);

        MyApplication.isDebugging = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_login, menu); // add options to menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

		case R.id.login_stop_script:
			
            // Only sets the service's stop_script flag; stopping happens wherever the service
            // reads it.
            ConnectService._this.stop_script = true;
			return true;
		
		case R.id.login_copy_html:

            // When the service has finished there is no page to copy; otherwise JavaScript in the
            // page passes its whole HTML to android_dog.copyHtml.
            if (ConnectService._this.finished) {
                Toast.makeText(this, R.string.login_copy_ssid_failure, Toast.LENGTH_SHORT).show();
            } else {
                ConnectService._this.myWebView.loadUrl("javascript:android_dog.copyHtml(document.documentElement.outerHTML);");
            }

			return true;

		case R.id.login_copy_url:
            String my_url = ConnectService._this.myWebView.getUrl();
            // about:blank, or no URL at all in a WebView that was just cleared, means no page is
            // loaded, so there is no URL to copy.
            if (my_url == null || my_url.equals("about:blank")) {
                Toast.makeText(this, R.string.login_copy_url_failure_nourl, Toast.LENGTH_SHORT).show();
            } else {
                ConnectService._this.copyUrl(my_url);
            }
            return true;

        case R.id.login_wait_1_second:
            {
                // Flips the toggle and mirrors it to the service and to the menu checkbox.
                wait_1_second = !wait_1_second;
                ConnectService._this.wait_1_second = wait_1_second;
                item.setChecked(wait_1_second);
            }
            return true;
			
        case R.id.login_clear:

            Clear();
			return true;

        case R.id.login_load:

            Clear();

			// After Clear, the reload waits 300 ms; the runnable then calls
			// MyApplication.ichijouhou_notifi_dialog, warns when the current network has no
			// enabled entry, sets the WebView's isDestroyed flag and calls Login.
			_this_Handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					MyApplication.ichijouhou_notifi_dialog(_this, null);

                    if (ConnectService._this.myData == null || !ConnectService._this.myData.Enabled) {

                        Toast.makeText(_this, R.string.login_ssid_nologin, Toast.LENGTH_SHORT).show();
                    }

                    ConnectService._this.myWebView.isDestroyed = true;

                    ConnectService._this.Login();
				}
			}, 300);

            return true;

        case R.id.login_edit_script:
        {
            // Editing needs an enabled entry for the current network; otherwise the same no-login
            // toast is shown.
            if(ConnectService._this.myData != null && ConnectService._this.myData.Enabled) {

                final EditText editText = new EditText(this);
                final MainActivity.WiFiData myData = ConnectService._this.myData;
                editText.setText(myData.Script);
                editText.setTypeface(Typeface.MONOSPACE);

                final HorizontalScrollView scrollView = new HorizontalScrollView(this);
                scrollView.addView(editText);

                // Once the scroll view is laid out, the editor is stretched to at least its width
                // so short scripts fill the dialog, and the listener removes itself so it runs
                // once.
                scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        editText.setMinWidth(scrollView.getWidth());
                        editText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

                // ソフトキーボード表示時にダイアログをリサイズする
                AlertDialog dialog =
                        new AlertDialog.Builder(this)
                                .setTitle("")
                                .setView(scrollView)
                                .setCancelable(false)
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(R.string.login_script_save, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Writes the edited text into the shared WiFiData object
                                        // and persists it with MyApplication.Save; Cancel leaves
                                        // the script unchanged.
                                        myData.Script = editText.getText().toString();
                                        MyApplication.Save(LoginActivity.this, myData);
                                    }
                                }).show();

                // Lets the dialog shrink when the soft keyboard opens so its buttons stay
                // reachable.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            }else{

                Toast.makeText(this, R.string.login_ssid_nologin, Toast.LENGTH_SHORT).show();
            }

            return true;
        }
		default:
			return super.onOptionsItemSelected(item);
		}
	}

    public void Clear() {

        ConnectService._this.login_clear();
    }

    @Override
    protected void onPause() {

        super.onPause();

        // While this screen is hidden the service does not wait the extra second and debugging
        // mode is off; onResume restores both from the screen's toggle.
        ConnectService._this.wait_1_second = false;

        MyApplication.isDebugging = false;

        // now_activity is cleared only if it still points here, so an activity that has already
        // registered itself is not overwritten.
        if (MyApplication.now_activity == this) {
            MyApplication.now_activity = null;
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        ConnectService._this.wait_1_second = wait_1_second;

        MyApplication.isDebugging = true;

        MyApplication.now_activity = this;
    }

	@Override
	protected void onDestroy(){
		
		_this = null;

        if (MyApplication.now_activity == this) {
            MyApplication.now_activity = null;
        }

		MyApplication.isDebugging = false;

        // Detaches the shared views so a later LoginActivity can attach them again, then resets
        // the service's isDestroyed and wait_1_second flags; a screen that closed before the
        // service existed has nothing to give back.
        if (ConnectService._this != null) {
            llOutside.removeView(ConnectService._this.myProgressBar);
            llOutside.removeView(ConnectService._this.myWebView);

            ConnectService._this.myWebView.isDestroyed = false;
            ConnectService._this.wait_1_second = false;
        }

        super.onDestroy();
	}
}
