/*
 * Shows bundled HTML help in a WebView, loading the Japanese pages when the device language is ja
 * and the English ones otherwise. If the layout cannot be inflated because the device has no
 * usable WebView, MainActivity's help menu item is hidden, a notice is shown and the activity
 * closes. Back presses lead to the help index before they leave the activity.
 */
package ixririx.denpacho;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public class HelpDLG extends AppCompatActivity {

    private String locale = "en";
    private WebView myWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.helpdlg);
        }catch(Exception e){

            String errMessage = e.getMessage();

            // Only an inflation failure whose message mentions WebView hides the menu item and
            // shows the notice; any other layout error closes the activity silently.
            if (errMessage != null && errMessage.contains("android.webkit.WebView")) {
                MainActivity._this.optionHelp.setEnabled(false);
                MainActivity._this.optionHelp.setVisible(false);

                new AlertDialog.Builder(MainActivity._this)
                        .setTitle(R.string.no_webview_title)
                        .setMessage(R.string.help_no_webview_text)
                        .setPositiveButton(android.R.string.ok, null)
                        .setCancelable(false)
                        .show();
            }
            finish(); return ;
        }

        setTitle(R.string.action_help);

        myWebView = findViewById(R.id.help_WebView);
        // Links are loaded inside this WebView instead of being handed to an external browser.
        myWebView.setWebViewClient(new WebViewClient(){

            // 画面遷移は中止し、内部WebViewブラウザに代行させる
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        Locale locale_ = Locale.getDefault();
        if (locale_.getLanguage().equals("ja")) {
            locale = "ja";
        }
        myWebView.loadUrl("file:///android_asset/help-" + locale + "/index.html");
    }

    /*
     * 戻るボタンなどが押されたとき呼び出される
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // On the index page Back takes the normal path and closes the activity; on any other help
        // page it jumps straight to the index rather than to the previous page.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // 目次ページを開いている場合は通常の戻る動作、それ以外は目次ページに戻る
            if (("file:///android_asset/help-" + locale + "/index.html").equals(myWebView.getUrl())) {
                return super.onKeyDown(keyCode, event);
            } else {
                myWebView.loadUrl("file:///android_asset/help-" + locale + "/index.html");
                return false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
}
