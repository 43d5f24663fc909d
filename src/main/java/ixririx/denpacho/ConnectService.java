/*
 * Runs a background service that logs in to a Wi-Fi captive portal with a hidden WebView, using
 * the saved entry whose SSID matches the current network. A Wi-Fi network callback posts Login to
 * the main thread. Login resets per-attempt state, clears cookies, builds the entry's script with
 * its placeholders filled and its comments stripped, and loads startURL. The WebViewClient's
 * onPageFinished then injects the script, counts repeated URLs to catch loops, or, once a page
 * lands on the start domain, hands the page HTML back through the "android_dog" JavaScript bridge
 * so the service can follow a meta refresh or declare success. Fields such as myData, now_url,
 * finished, loginNeeded and the loaded-URL counts are shared between these callbacks and are reset
 * at each Login, while notifications report progress, success and failure.
 */
package ixririx.denpacho;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static android.content.ContentValues.TAG;

/**
 * Behaves as a process-wide single instance: the instance that passes every check in onCreate is
 * published in _this, and static helpers such as getSSID reach the service through it.
 */
public class ConnectService extends Service {
    /**
     * Set only at the end of onCreate's checks, so it stays null whenever a check fails; getSSID
     * dereferences it and therefore needs onCreate to have completed.
     */
    public static ConnectService _this;
    /**
     * Handler on the main looper. JavaScript-bridge methods are called off the main thread, so
     * they post their WebView work through this handler.
     */
    public static Handler _this_Handler;
    /**
     * When false, onCreate loads MyApplication.data itself; when true, that load is left to
     * whoever set the flag.
     */
    public static boolean openedByActivity=false;
    public static String startURL; //比較用URL
    private ConnectivityManager connectivityManager;

    /**
     * Opens LoginActivity. It is attached to the service and progress notifications only when
     * MyApplication.isUnlocked() returns true.
     */
    public PendingIntent debugIntent;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding yields no interface.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept so that a successful login reports network connectivity only when the service has
        // received a start intent.
        this.intent = intent;
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        // Keeps setup from running twice once an instance has been published.
        if (_this != null) return;
        if (MyApplication.pref==null)
            MyApplication.pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Each early return leaves _this null and creates no WebView and no network callback, so
        // the service stays idle until the terms flag and the permissions are in place.
        if(!MyApplication.pref.getBoolean("kiyaku_agree",false))return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED){
            return;
        }
        // On O and later, location permission is also required: Q and later need both fine and
        // background location, while O through P need coarse location. Below O there is no
        // location check.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
        }
        // Published only after every check has passed.
        _this=this;
        _this_Handler=new Handler(Looper.getMainLooper());
        if (!openedByActivity)MyApplication.data = MyApplication.Load(_this);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent of the same
        // kind, so the notifications always use this one.
        debugIntent = PendingIntent.getActivity(_this,0,
                new Intent(_this,LoginActivity.class),PendingIntent.FLAG_CANCEL_CURRENT);
        //ログイン用の隠し画面（Debug画面）
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            // The channels must exist before startForeground posts on channel_id_001_service.
            serviceNotificationSetting(_this);
            Notification.Builder builder = new Notification.Builder(this)
                    .setContentTitle(getString(R.string.channel_id_001_service_title))
                    .setSmallIcon(R.drawable.wifi) // 小さいアイコン画像
                    .setChannelId("channel_id_001_service");

            // When not unlocked, the notification has a title only and tapping it does nothing.
            if(MyApplication.isUnlocked()){
                // 通知領域を押下したときに起動するアクティビティ（単発のIntent:どこのアクティビティからも起動されるので戻るボタンは表示されない）
                builder.setContentText(getString(R.string.channel_id_001_service_text))
                        .setContentIntent(debugIntent);
            }

            Notification notification = builder.build();
            // Id 1 keeps the foreground notification apart from the result notification (11) and
            // the progress notification (15).
            startForeground(1, notification);
        }

        //プログレスバーの準備
        myProgressBar=new ProgressBar(_this, null, android.R.attr.progressBarStyleHorizontal);
        // A value of 100 is the idle state that onProgressChanged treats as "accept any new
        // value".
        myProgressBar.setProgress(100);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The bar is 5 dp tall; for example, a density of 3.0 gives 15 px.
        lp.height=(int)convertDp2Px(5,_this);
        myProgressBar.setLayoutParams(lp);

        // These headers are sent with every LoadUrl call. Login also adds Accept-Language per
        // entry.
        extraHeaders = new HashMap<>();
        extraHeaders.put("X-Requested-With", "XMLHttpRequest");

        //WebViewの準備
        webViewReset();

        // Without a WebView the service only keeps the no-WebView state (EXIT).
        if (!EXIT) {
            // pauseTimers acts on every WebView in the process, so timers stay off until Login
            // resumes them for an enabled entry.
            myWebView.stopLoading();
            myWebView.pauseTimers();
        }

        // Only Wi-Fi transport is watched, and each onAvailable starts a login attempt.
        connectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        registerNetworkCallback();
    }

    /**
     * Destroys the current WebView, detaching it first from LoginActivity's container when that
     * screen exists, then creates a new one with the shared clients, settings and bridge and
     * re-attaches it. If creation throws, it sets EXIT and either shows a dialog in MainActivity
     * or ends the process.
     */
    public void webViewReset(){
        try {
            if (myWebView!=null){
                // Removing the view before destroy keeps LoginActivity's layout from holding a
                // destroyed WebView.
                if (LoginActivity._this!=null)LoginActivity._this.llOutside.removeView(myWebView);
                myWebView.destroy();
            }
            myWebView=new MyWebView(_this);
        }catch (Exception ex){
            // With MainActivity alive, the user is told in a dialog that cannot be cancelled; with
            // no activity to show it, the process exits at once.
            if (MainActivity._this != null) {
                new AlertDialog.Builder(MainActivity._this)
                        .setTitle(R.string.no_webview_title)
                        .setMessage(R.string.no_webview_text)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String msg = ex.getMessage();
                                if (msg != null) {
                                    // Only a "No WebView installed" message opens the store page
                                    // for the system WebView package. If no app handles the market
                                    // scheme, the web address of the same listing is opened
                                    // instead.
                                    if (msg.contains("No WebView installed")) {
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("market://details?id=com.google.android.webview"))
                                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
                                        } catch (ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview"))
                                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
                                        }
                                    }
                                }
                                // Passing true removes the foreground notification along with the
                                // foreground state.
                                stopForeground(true);
                            }
                        })
                        .setCancelable(false)
                        .show();
            }else System.exit(0);
            // EXIT makes Login and onAvailable return early from then on, and onCreate skips
            // pausing a WebView that does not exist.
            EXIT=true;
            return;
        }
        // The same wvc, wbc and wvd instances are reused for every rebuilt WebView, so their
        // state, such as webviewReceivedError_Url, carries across resets.
        myWebView.setLayoutParams(myWebViewLP);
        myWebView.setWebViewClient(wvc);
        myWebView.setWebChromeClient(wbc);
        myWebView.setDownloadListener(wvd);
        WebSettings settings = myWebView.getSettings();
        settings.setDomStorageEnabled(true); //DomStorageの設定
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);

        settings.setCacheMode(WebSettings.LOAD_NO_CACHE); //キャッシュを全て消しひたすらgetしまくる

        //下記の設定で縮小が可能に
        myWebView.setInitialScale(1);
        settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        //上記の設定で縮小が可能に
        //下記の設定で縮小・拡大
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        //上記の設定で縮小・拡大
        myWebView.clearCache(true);

        // Exposes this service to page scripts as "android_dog"; only the @JavascriptInterface
        // methods are callable. removeCommentsFromString renames script references to this name,
        // so entry scripts reach it only through the $REDIRECT$ and $ERROR$ keywords.
        myWebView.addJavascriptInterface(ConnectService.this,"android_dog");

        // The WebView appears on screen only while LoginActivity exists; otherwise it works
        // detached.
        if (LoginActivity._this!=null)LoginActivity._this.llOutside.addView(myWebView);
    }

    /**
     * Replaced by every webViewReset, so other code must read this field again instead of keeping
     * an old reference.
     */
    public MyWebView myWebView;
    public ProgressBar myProgressBar;
    public FrameLayout.LayoutParams myWebViewLP = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);

    /**
     * Built by Login from the entry's script; null means onPageFinished injects nothing.
     */
    private String script;//JavaScript

    /**
     * Entry whose SSID matched in Login, or null when none matched. Several WebView callbacks
     * dereference it without a null check.
     */
    MainActivity.WiFiData myData;
    private  String now_ssid;
    private  String now_url;
    private  String now_useragent;

    /**
     * Set once the start domain has been reached or the attempt has been cleared; from then on
     * onProgressChanged stops updating the bar and the notification.
     */
    boolean finished=false;
    /**
     * Set when some page since Login passed the Match check. The success status and the success
     * notification depend on it, so a network that is already open does not count as a login.
     */
    boolean loginNeeded;

    /**
     * Starts one login attempt for the current SSID. It may rebuild the WebView, resets
     * per-attempt state, finds the first matching entry, prepares the user agent, cookies, script
     * and headers, and loads startURL. Entries that are disabled or missing get a blank page
     * instead.
     */
    public void Login() {
        // The WebView is rebuilt when it has been destroyed or detached, or when the previous
        // Login was at least 300000 ms (5*60*1000) ago. LoginDate 0 means no earlier attempt, so
        // the first call is not rebuilt on age.
        if(myWebView.isDestroyed||(LoginDate!=0&&System.currentTimeMillis()-LoginDate>=5*60*1000))webViewReset();
        LoginDate=System.currentTimeMillis();

        // Checked after the reset, because webViewReset is what sets EXIT when no WebView can be
        // created.
        if (EXIT)return;

        finished =false;
        loginNeeded=false;
        stop_script=false;
        now_ssid=getSSID();
        no_finish_run=false;
        metarefresh_redirecting_url=null;
        // The preference domain applies unless the matched entry has its own STARTD, which
        // replaces it further down.
        startDomain=MyApplication.pref.getString("set_start_domain", "example.com");
        startURL="http://"+startDomain+"/";
        onPageFinishedCount=0;
        readOreOre=false;
        myProgressBar.setVisibility(View.VISIBLE);
        if(MyApplication.pref.getBoolean("set_notify_ssid",false))Toast.makeText(getApplicationContext(),now_ssid,Toast.LENGTH_SHORT).show();
        // Polls once a second until the entry list is loaded. Since Login is posted to the main
        // looper, the main thread blocks for that time.
        try {
            while (MyApplication.data == null)Thread.sleep(1000);
        }catch (Exception e){e.printStackTrace();}
        // The first entry whose SSID equals the current SSID wins; later entries with the same
        // SSID are never used.
        for (int i=0;i<MyApplication.data.size();i++)
        {
            if (MyApplication.data.get(i).SSID.equals(now_ssid))
            {
                myData=MyApplication.data.get(i);
                if (myData.Enabled) {
                    myData.connecting = true;
                    // Timers are global and were paused after the previous attempt, so they must
                    // be resumed before loading or page scripts would stall.
                    myWebView.resumeTimers();
                    myWebView.onResume();
                    if (MainActivity._this != null && !MainActivity._this.isDestroyed())MainActivity._this.adapter.notifyDataSetChanged();

                    if(myData.UserAgent!=null&&myData.UserAgent.length()>0) {
                        myWebView.getSettings().setUserAgentString(myData.UserAgent);
                    }
                    else
                        myWebView.getSettings().setUserAgentString(USER_AGENT);

                    // Clearing the cache and all cookies gives each attempt a fresh session, so an
                    // old portal cookie cannot skip the login page.
                    myWebView.clearCache(true);
                    //CookieをクリアするProgramを入れます
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        CookieManager cookieManager = CookieManager.getInstance();
                        cookieManager.removeAllCookies(null);
                        cookieManager.flush();
                        cookieManager.setAcceptCookie(true);
                    }else{
                        CookieSyncManager cookiesyncmanager = CookieSyncManager.createInstance(getApplicationContext());
                        cookiesyncmanager.startSync();
                        CookieManager cookiemanager = CookieManager.getInstance();
                        cookiemanager.removeAllCookie();
                        cookiemanager.removeSessionCookie();
                        cookiesyncmanager.stopSync();
                        cookiesyncmanager.sync();
                        cookiemanager.setAcceptCookie(true);
                    }
                    //自動ログインJavaScriptの準備
                    if (myData.STARTD != null) {
                        // Set before the placeholders are replaced, so $STARTD$ receives the
                        // entry's domain rather than the preference.
                        startDomain=myData.STARTD;
                        startURL="http://"+startDomain+"/";
                    }
                    if (myData.Script != null) {
                        // Each placeholder becomes the entry's value, or the empty string when
                        // that value is null; for example, "u='$USER$'" with UserName "abc"
                        // becomes "u='abc'".
                        String text=myData.Script;
                        if (myData.UserName!=null)
                            text=text.replace("$USER$",myData.UserName);
                        else
                            text=text.replace("$USER$","");

                        if (myData.UserPass!=null)
                            text=text.replace("$PASS$",myData.UserPass);
                        else
                            text=text.replace("$PASS$","");
                        if (myData.ConA!=null)
                            text=text.replace("$CONA$",myData.ConA);
                        else
                            text=text.replace("$CONA$","");
                        if (myData.ConB!=null)
                            text=text.replace("$CONB$",myData.ConB);
                        else
                            text=text.replace("$CONB$","");
                        if (myData.ConC!=null)
                            text=text.replace("$CONC$",myData.ConC);
                        else
                            text=text.replace("$CONC$","");
                        if (myData.SSID!=null)
                            text=text.replace("$SSID$",myData.SSID);
                        else
                            text=text.replace("$SSID$","");

                        if (myData.UserAgent!=null&&!myData.UserAgent.isEmpty()) {
                            text = text.replace("$UA$", myData.UserAgent);
                            now_useragent=myData.UserAgent;
                        }
                        else {
                            text = text.replace("$UA$", USER_AGENT);
                            now_useragent=USER_AGENT;
                        }

                        text=text.replace("$STARTD$",startDomain);
                        // Line endings are unified first because line comments end only at '\n'.
                        // Newlines are turned into spaces only after stripping; joining earlier
                        // would let a // comment swallow the rest of the script.
                        text=text.replace("\r\n","\n").replace("\r","\n");

                        script=removeCommentsFromString(text,true);
                        script=script.replace("\n"," ");
                    }
                    else
                    {
                        // With no script, only the user agent is recorded for this attempt.
                        script=null;
                        if (myData.UserAgent!=null&&!myData.UserAgent.isEmpty()) {
                            now_useragent=myData.UserAgent;
                        }
                        else {
                            now_useragent=USER_AGENT;
                        }
                    }
                    //HTTP Headerの準備
                    if (myData.Accept_Language==null)extraHeaders.put("Accept-Language", "");
                    else extraHeaders.put("Accept-Language", myData.Accept_Language);
                    // The progress notification starts at page 0 of the entry's expected
                    // PageNumber pages.
                    notification_logining(0,myData.PageNumber);
                    LoadUrl(startURL);//接続開始
                }
                else {
                    LoadUrl("about:blank");myWebView.pauseTimers();
                }
                // Stops at the first matching entry whether it is enabled or not.
                return;
            }
        }
        // No entry matches this SSID, so the attempt ends on a blank page and the periodic check
        // counter is advanced.
        myData=null;
        LoadUrl("about:blank");myWebView.pauseTimers();
        Koushin_Kakunin_5();
    }

    public static String removeCommentsFromString(String code,boolean removeKW) {

        StringBuilder removed = new StringBuilder();

        boolean inSingle=false;
        boolean inDouble=false;
        boolean inLineComment=false;
        boolean inBlockComment=false;
        // Flips on each backslash and resets on any other character, so it is 1 only after an odd
        // run of backslashes. An escaped quote, as in "a\"b", therefore does not close the string.
        int yenflag = 0;

        boolean last_isStar=false;
        boolean last_isSlash=false;

        for (int i = 0; i < code.length(); i++) {
            char ch = code.charAt(i);

            boolean skip=false;

            switch (ch) {
                // A newline ends a line comment but not a block comment; the newline itself is
                // kept.
                case '\n':
                    inLineComment=false;
                    break;

                // A quote opens a string only outside other strings and comments, and closes it
                // only when it is not escaped.
                case '\'':
                    if(!inDouble && !inLineComment && !inBlockComment){
                        if(!inSingle)inSingle = true;
                        else if(yenflag==0)inSingle=false;
                    }
                    last_isStar=false;
                    last_isSlash=false;
                    yenflag=0;
                    break;

                case '"':
                    if(!inSingle && !inLineComment && !inBlockComment){
                        if(!inDouble)inDouble = true;
                        else if(yenflag==0)inDouble=false;
                    }
                    last_isStar=false;
                    last_isSlash=false;
                    yenflag=0;
                    break;

                case '*':
                    if(last_isSlash){
                        //直前の「/」を消してブロックコメント開始
                        removed.deleteCharAt(removed.length()-1);
                        inBlockComment=true;
                        last_isStar=false;
                    }
                    else last_isStar=true;
                    last_isSlash=false;
                    yenflag=0;
                    break;

                case '/':
                    // Slashes inside strings are kept as written, and last_isSlash stays false, so
                    // "//" in a string literal is never treated as a comment.
                    if(!inSingle && !inDouble){
                        if(!inLineComment && !inBlockComment){
                            if(last_isSlash){
                                //直前の「/」を消して行コメント開始
                                removed.deleteCharAt(removed.length()-1);
                                last_isSlash=false;
                                inLineComment=true;
                            }
                            else last_isSlash=true;
                        }
                        else if(!inLineComment && last_isStar){
                            //ブロックコメント終了
                            skip=true;
                            inBlockComment=false;
                        }
                    }
                    last_isStar=false;
                    yenflag=0;
                    break;
                case '$':
                    if(removeKW && !inSingle && !inDouble) {
                        // Token expansion moves i to the token's last character so that the loop's
                        // i++ lands just after it, and continue keeps the '$' itself from being
                        // appended. For example, "$ERROR$('x')" becomes
                        // "android_dog.SCRIPT_ERROR('x')".
                        if (code.substring(i).startsWith("$REDIRECT$;")) {
                            // The expansion sends the whole page HTML and its URL to
                            // HTML_REDIRECT, which follows a meta refresh if the page has one.
                            removed.append("android_dog.HTML_REDIRECT(document.documentElement.outerHTML, location.href);");
                            i+="$REDIRECT$;".length();
                            i--;
                            last_isStar=false;
                            last_isSlash=false;
                            yenflag=0;
                            continue;
                        } else if (code.substring(i).startsWith("$ERROR$")) {
                            removed.append("android_dog.SCRIPT_ERROR");
                            i+="$ERROR$".length();
                            i--;
                            last_isStar=false;
                            last_isSlash=false;
                            yenflag=0;
                            continue;
                        } else if (code.substring(i).startsWith("$ERROR$")) {
                            removed.append("android_dog.LoadUrl");
                            i+="$ERROR$".length();
                            i--;
                            last_isStar=false;
                            last_isSlash=false;
                            yenflag=0;
                            continue;
                        }
                    }
                    last_isStar=false;
                    last_isSlash=false;
                    yenflag=0;
                    break;
                case '\\':
                    last_isStar=false;
                    last_isSlash=false;
                    // XOR toggles the flag, so "\\" followed by a quote leaves it at 0 and the
                    // quote still closes the string.
                    yenflag=(yenflag^1);
                    break;
                default:
                    // Outside strings, "android_dog." and "android_dog_label" gain a leading 'a',
                    // so entry scripts cannot name the bridge object or the label of the block
                    // that onPageFinished wraps around them.
                    if(removeKW && !inSingle && !inDouble) {
                        if (ch == 'a') {
                            if (code.substring(i).startsWith("android_dog.")) {
                                removed.append("aandroid_dog.");
                                i+="android_dog.".length(); i--;
                                last_isStar=false;
                                last_isSlash=false;
                                yenflag=0;
                                continue;
                            } else if (code.substring(i).startsWith("android_dog_label")) {
                                removed.append("aandroid_dog_label");
                                i+="android_dog_label".length(); i--;
                                last_isStar=false;
                                last_isSlash=false;
                                yenflag=0;
                                continue;
                            }
                        }
                    }
                    last_isStar=false;
                    last_isSlash=false;
                    yenflag=0;
                    break;
            }
            // Characters are kept only outside comments; the tokens expanded above skip this step
            // through continue.
            if (!inBlockComment && !inLineComment && !skip){
                removed.append(ch);
            }
        }

        return removed.toString();
    }
    /**
     * Reads the current Wi-Fi SSID through _this and strips the surrounding quotes; for example,
     * "\"Home\"" becomes "Home". Values without quotes are returned unchanged.
     */
    public static String getSSID() {
        WifiManager wifiManager = (WifiManager) _this.getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = wifiInfo.getSSID();
        if (ssid.startsWith("\"") && ssid.endsWith("\""))ssid = ssid.substring(1, ssid.length() - 1);
        return ssid;
    }

    /**
     * When true, onPageFinished sleeps one second on the main thread before injecting the script.
     */
    public boolean wait_1_second=false;
    public boolean stop_script=false;
    /**
     * Counts finished pages since Login that are not on the start domain. It drives the
     * notification progress and becomes PageNumber on the first success.
     */
    public int onPageFinishedCount=0;
    /**
     * Parallel lists: the URL at index i has been finished LoadedUrlCounts[i] times. LoadUrl
     * clears both, so counts are per explicit load.
     */
    List<String> LoadedUrls=new ArrayList<>();
    List<Integer> LoadedUrlCounts=new ArrayList<>();

    public boolean EXIT=false;
    public String USER_AGENT="Mozilla/5.0 (; Android 9;) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.91 Mobile Safari/537.36";
    private String startDomain;
    /**
     * Cycles through 0–4 in Koushin_Kakunin_5, which acts when it reaches 1.
     */
    public int Koushin_kakunin_5_ =0;
    /**
     * Set when an SSL error was passed over; the success notification then shows a warning text
     * and an error icon.
     */
    public Boolean readOreOre=false;
    /**
     * Time in milliseconds of the last Login; 0 until the first call. Login uses it to decide when
     * the WebView is old enough to rebuild.
     */
    Long LoginDate=0L;

    boolean no_finish_run=false;

    /**
     * Shared page client, reused by every WebView that webViewReset creates.
     */
    final WebViewClient wvc = new WebViewClient(){
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads share one path, so the newer and older callback APIs behave the same.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any navigation the page starts ends the indeterminate bar; returning false lets the
            // WebView load the URL itself.
            EndScript();
            return false;
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Keeps the URL of the document now loading, so shouldInterceptRequest can tell the
            // main document from its subresources.
            now_url=url;
            no_finish_run=false;
        }
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            // Certificate errors are accepted only for entries without private data, and the
            // acceptance is recorded in readOreOre. Entries with private data get an error page
            // instead, 1366 px wide in PC mode and 450 px otherwise.
            if(!myData.hasPrivateData()) {
                _this.readOreOre = true;
                handler.proceed();
            }else{
                view.loadDataWithBaseURL("about:blank",
                        getString(R.string.errorpage_ssl,myData.PCMode?"1366":"450",error.getUrl()),
                        "text/html", "UTF-8", "about:blank");
            }
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
            // Remembered so that onPageFinished can end the attempt when the page that failed is
            // the one that finishes.
            webviewReceivedError_Url=failingUrl;
        }
        String webviewReceivedError_Url=null;

        private int wrr_i;
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url=request.getUrl().toString();
            if (url.startsWith("data:")) return super.shouldInterceptRequest(view,request);
            // The main document (with or without a trailing slash), app assets and startURL always
            // load.
            if (url.equals(now_url) ||
                    (url+"/").equals(now_url) ||
                    (url).equals(now_url+"/") ||
                    (url).startsWith("file:///android_asset/")||
                    (url).equals(startURL))
                return super.shouldInterceptRequest(view,request);
            else{
                if((wrr_i=url.lastIndexOf('?'))>0)
                {
                    url=url.substring(0,wrr_i);
                    if (url.equals(now_url) ||
                            (url+"/").equals(now_url) ||
                            (url).equals(now_url+"/"))
                        return super.shouldInterceptRequest(view,request);
                }
                // Upper-casing makes the extension test case-insensitive, so ".png" and ".PNG" are
                // treated alike.
                url=url.toUpperCase();
                if (url.endsWith(".CSS")
                        ||url.endsWith(".PNG")
                        ||url.endsWith(".JPG")
                        ||url.endsWith(".JPEG")
                        ||url.endsWith(".JPE")
                        ||url.endsWith(".BMP")
                        ||url.endsWith(".GIF")
                        ||url.endsWith(".JFIF")
                        ||url.endsWith(".DIB")
                        ||url.endsWith(".TIFF")
                        ||url.endsWith(".TIF")
                        ||url.endsWith(".HEIC")
                        ||url.endsWith(".MP3")
                        ||url.endsWith(".OGG")
                        ||url.endsWith(".OGA")
                        ||url.endsWith(".WAV")
                        ||url.endsWith(".AIF")
                        ||url.endsWith(".AAC")
                        ||url.endsWith(".FLAC")
                        ||url.endsWith(".WMA")
                        ||url.endsWith(".ASF")
                        ||url.endsWith(".M4A")
                        ||url.endsWith(".ALAC")
                        ||url.endsWith(".AVI")
                        ||url.endsWith(".WMV")
                        ||url.endsWith(".FLV")
                        ||url.endsWith(".MPG")
                        ||url.endsWith(".MP4")
                        ||url.endsWith(".MOV")
                        ||url.endsWith(".ICO")
                    ){
                    // Styles, images and media load only while LoginActivity is the current
                    // activity, so the page renders when someone is watching. .ICO files are
                    // always blocked.
                    return (MyApplication.now_activity != null
                            && MyApplication.now_activity.getClass() == LoginActivity.class && !url.endsWith(".ICO")) ?
                            super.shouldInterceptRequest(view, request) :
                            new WebResourceResponse("", "", null);
                }
                // Scripts, HTML and any other requests always load, because the login flow needs
                // them.
                return super.shouldInterceptRequest(view,request);
            }
        }

        // Runs when a page has fully loaded and decides what that page means: an ignored
        // meta-refresh source, a blank page that ends the attempt, an error page, the start domain
        // (success check), a loop, a FinishMatch restart, a page that fails Match, or a page that
        // receives the script.
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Skips finish events that arrive before progress reaches 100.
            if(myWebView.getProgress()<100)return;
            synchronized(metarefresh_redirecting_syn)
            {
                // A pending meta refresh records the URL of the page that issued it. If that same
                // page finishes again, the target has not loaded yet, so the event is ignored; any
                // other URL is the target, so processing goes on. In both cases the bar is shown
                // again.
                if(metarefresh_redirecting_url!=null)
                {
                    if (metarefresh_redirecting_url.equals(url))
                    {
                        metarefresh_redirecting_url=null;
                        myProgressBar.setVisibility(View.VISIBLE);
                        return;
                    }
                    else {
                        metarefresh_redirecting_url=null;
                        myProgressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
            if(no_finish_run)return;
            no_finish_run=false;
            if (!now_url.equals(url))
            {
                now_url=url;
            }
            myProgressBar.setProgress(100);

            // A blank page ends the attempt. Login loads one for disabled or unknown entries, and
            // login_clear loads one as well.
            if (url.equals("about:blank"))
            {
                if (myData != null) myData.connecting = false;
                myWebView.stopLoading();
                myWebView.pauseTimers();
                notification_logining_finish();
                if (MainActivity._this != null && !MainActivity._this.isDestroyed()) MainActivity._this.adapter.notifyDataSetChanged();
                return;
            }

            // Forces the page viewport to 1366 px in PC mode or 450 px otherwise, so the portal
            // lays out as a desktop or phone page.
            view.evaluateJavascript("javascript: var v = document.querySelector(\"meta[name='viewport']\"); if (v != null) v.setAttribute(\"content\", "+
                    "\"width="+(myData.PCMode?"1366":"450")+"px\");",null);
            // The page that reported a load error has finished, so the attempt ends without
            // running the script.
            if(webviewReceivedError_Url!=null&&webviewReceivedError_Url.equals(url)) {
                webviewReceivedError_Url=null;
                myData.connecting = false;
                myWebView.stopLoading();
                myWebView.pauseTimers();
                notification_logining_finish();
                if (MainActivity._this != null && !MainActivity._this.isDestroyed()) MainActivity._this.adapter.notifyDataSetChanged();
                return;
            }
            if(url.startsWith("https://"+startDomain)
                    ||url.startsWith("http://"+startDomain)
                    ||url.startsWith("https://www."+startDomain)
                    ||url.startsWith("http://www."+startDomain))
            {
                view.loadUrl("javascript:android_dog.onPageFinished_startDomainMatch(document.documentElement.outerHTML, \""+url+"\");");
                return;
            }

            onPageFinishedCount++;
            boolean processed=false;
            // Loop detection: a URL's first finish stores 1, and each later finish adds 1. The
            // tenth finish of the same URL gives 10, which exceeds 9, so the attempt fails with an
            // error image and a loop notification.
            for(int i=0;i<LoadedUrls.size();i++){
                if (LoadedUrls.get(i).equals(url)){
                    int count=LoadedUrlCounts.get(i);
                    count++;
                    if (count>9){
                        myWebView.loadDataWithBaseURL("about:blank",
                                "<body style='background-image: url(file:///android_asset/error.png); " +
                                        "background-position: center center; "+
                                        "background-repeat: no-repeat; "+
                                        "background-attachment: fixed; "+
                                        "background-size: 70% auto; "+
                                        "background-color: #FFFFFFF; "+
                                        "padding-bottom:10%;" +
                                        "'/>",
                                "text/html", "utf-8", "about:blank");

                        notification_failure_loop();
                        myData.connecting = false;
                        myWebView.stopLoading();
                        myWebView.pauseTimers();
                        notification_logining_finish();
                        if (MainActivity._this != null && !MainActivity._this.isDestroyed())MainActivity._this.adapter.notifyDataSetChanged();
                        return;
                    }else{
                        LoadedUrlCounts.set(i,count);
                    }
                    processed=true;
                    break;
                }
            }
            // Only a first visit to a URL advances the notification; for example, the second page
            // with PageNumber 3 reports 200 of 300.
            if (!processed){
                LoadedUrls.add(url);
                LoadedUrlCounts.add(1);
                notification_logining(onPageFinishedCount*100,myData.PageNumber);
            }

            // String.matches must match the whole URL. A hit marks the entry as having reached a
            // login page (Success 0 becomes 1) and reloads startURL so that the start-domain check
            // can run.
            if(myData.FinishMatch!=null&&url.matches(myData.FinishMatch)) {
                if(MyApplication.pref.getBoolean("set_debug_match_toast",true)&&MyApplication.now_activity!=null&&MyApplication.now_activity.getClass()==LoginActivity.class)
                    Toast.makeText(_this,R.string.debug_finish_match,Toast.LENGTH_SHORT).show();
                if (myData.Success == 0) {
                    myData.Success = 1;
                    MyApplication.Save(_this, myData);
                    if (MainActivity._this != null && !MainActivity._this.isDestroyed()) MainActivity._this.adapter.notifyDataSetChanged();
                }
                LoadUrl(startURL);
                return;
            }

            if (myData== null || !myData.Enabled)return;

            // An empty or missing Match lets every page through; otherwise pages that do not match
            // get no script.
            if(myData.Match!=null&&!myData.Match.isEmpty()&&!url.matches(myData.Match)){
                if(MyApplication.pref.getBoolean("set_debug_match_toast",true)&&MyApplication.now_activity!=null&&MyApplication.now_activity.getClass()==LoginActivity.class)
                    Toast.makeText(_this,R.string.debug_no_match,Toast.LENGTH_SHORT).show();
                return;
            }
            loginNeeded=true;

            // Success 0 means the entry has never reached a login page, 1 means it has, and 2 is
            // set only after a completed login.
            if (myData.Success==0) {
                myData.Success=1;
                MyApplication.Save(_this,myData);
                if (MainActivity._this != null && !MainActivity._this.isDestroyed()) MainActivity._this.adapter.notifyDataSetChanged();
            }
            // The bar stays indeterminate until EndScript runs, either at the end of the wrapped
            // script or on the next navigation.
            myProgressBar.setIndeterminate(true);

            if (wait_1_second)try{Thread.sleep(1000);}catch (Exception e){e.printStackTrace();}
            //スクリプトの読み込み
            if (!stop_script && script != null)
            {
                // The script runs inside a labeled block, followed by a bridge call to EndScript,
                // so the bar leaves its indeterminate state once the script body runs to its end.
                String ks = "javascript: android_dog_label: { "+script;
                ks += " } android_dog.EndScript();";

                view.evaluateJavascript(ks,null);
            }
        }
    };

    @JavascriptInterface
    public void EndScript(){
        myProgressBar.setIndeterminate(false);
    }

    @JavascriptInterface
    public void LoadUrl(String url){
        now_url=url;

        EndScript();
        error=false;
        LoadedUrls.clear();
        LoadedUrlCounts.clear();
        myWebView.loadUrl(url, extraHeaders);
    }

    /**
     * Empty listener: downloads offered by portal pages are ignored.
     */
    final DownloadListener wvd = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        }
    };

    @JavascriptInterface
    public void copyUrl(String message){
        copyToClipboard(message);
    }

    @JavascriptInterface
    public void copyHtml(String message){
        copyToClipboard(message);
    }

    @JavascriptInterface
    public void copyToClipboard(String message) {
        ClipboardManager cm = (ClipboardManager) _this.getSystemService(Context.CLIPBOARD_SERVICE);

        if (cm == null)
            return;
        ClipData clip = ClipData.newPlainText("", message);
        cm.setPrimaryClip(clip);

        Toast t = Toast.makeText(_this, R.string.connectservice_copied, Toast.LENGTH_LONG);
        t.show();
    }
    /**
     * Same behaviour for callers that have a Context but not the service instance.
     */
    public static void copyToClipboard(Context context,String message) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        if (cm == null)
            return;
        ClipData clip = ClipData.newPlainText("", message);
        cm.setPrimaryClip(clip);

        Toast t = Toast.makeText(context, R.string.connectservice_copied, Toast.LENGTH_LONG);
        t.show();
    }

    WebChromeClient wbc = new WebChromeClient(){
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress is reported only while a login is running on a real page and before the
            // attempt has finished.
            if (finished)return;
            if(now_url==null||now_url.equals("about:blank")||now_url.equals(""))return;
            if (myData==null||!myData.connecting)return;

            // The bar only rises within a page, and 100 means the previous page is done, so any
            // value is accepted after it. For example, 100 followed by 10 sets 10, but 60 followed
            // by 40 is ignored. The notification value adds pages finished times 100, so 40% on
            // the second page gives 140.
            if (myProgressBar.getProgress()==100||myProgressBar.getProgress()<newProgress) {
                myProgressBar.setProgress(newProgress);
                if(myData!=null) notification_logining(onPageFinishedCount*100+newProgress,myData.PageNumber);
            }
        }
    };

    /**
     * Creates the five notification channels this service posts on: service (no importance),
     * success (default), loop and script failures (high) and login progress (low). Creating a
     * channel whose id already exists keeps the user's own settings for it.
     */
    public static void serviceNotificationSetting(Context context) {

        // NotificationChannel を初期化
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            String channelId1 = "channel_id_001_service";
            String channelId2 ="channel_id_011_success";
            String channelId3 ="channel_id_012_failure_loop";
            String channelId4="channel_id_013_failure_script";
            String channelId5 ="channel_id_015_logining";

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel channel1 = new NotificationChannel(
                    channelId1,                                      // id
                    context.getString(R.string.channel_id_001_service),      // ユーザーに表示する名前
                    NotificationManager.IMPORTANCE_NONE  // 重要度
            );
            channel1.enableLights(false);                       // 通知ライト
            channel1.setLightColor(Color.BLACK);                // 通知ライトの色
            channel1.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);  // ロック画面許可
            channel1.setShowBadge(false);                       // バッジ許可
            notificationManager.createNotificationChannel(channel1);

            NotificationChannel channel2 = new NotificationChannel(
                    channelId2,                                      // id
                    context.getString(R.string.channel_id_011_success),      // ユーザーに表示する名前
                    NotificationManager.IMPORTANCE_DEFAULT  // 重要度
            );
            channel2.enableLights(false);                       // 通知ライト
            channel2.setLightColor(Color.YELLOW);                // 通知ライトの色
            channel2.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);  // ロック画面許可
            channel2.setShowBadge(false);                       // バッジ許可
            notificationManager.createNotificationChannel(channel2);

            NotificationChannel channel3 = new NotificationChannel(
                    channelId3,                                      // id
                    context.getString(R.string.channel_id_012_failure_loop),      // ユーザーに表示する名前
                    NotificationManager.IMPORTANCE_HIGH  // 重要度
            );
            channel3.enableLights(false);                       // 通知ライト
            channel3.setLightColor(Color.RED);                // 通知ライトの色
            channel3.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);  // ロック画面許可
            channel3.setShowBadge(false);                       // バッジ許可
            notificationManager.createNotificationChannel(channel3);

            NotificationChannel channel4 = new NotificationChannel(
                    channelId4,                                      // id
                    context.getString(R.string.channel_id_013_failure_script),      // ユーザーに表示する名前
                    NotificationManager.IMPORTANCE_HIGH  // 重要度
            );
            channel4.enableLights(false);                       // 通知ライト
            channel4.setLightColor(Color.RED);                // 通知ライトの色
            channel4.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);  // ロック画面許可
            channel4.setShowBadge(false);                       // バッジ許可
            notificationManager.createNotificationChannel(channel4);

            NotificationChannel channel5 = new NotificationChannel(
                    channelId5,                                      // id
                    context.getString(R.string.channel_id_015_logining),      // ユーザーに表示する名前
                    NotificationManager.IMPORTANCE_LOW  // 重要度
            );
            channel5.enableLights(false);                       // 通知ライト
            channel5.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);  // ロック画面許可
            channel5.setShowBadge(false);                       // バッジ許可
            notificationManager.createNotificationChannel(channel5);
        }
    }


    @JavascriptInterface
    public void onPageFinished_startDomainMatch(final String raw,final String url) {

        //変化がなくなるまで空白・改行を詰める
        String work=raw;
        while (true) {
            String next=work.replace("\t"," ").replace("  "," ").replace("\n","").replace("\r","");
            if (next.equals(work)) break;
            work=next;
        }

        final String html=work;
        _this_Handler.post(new Runnable() {
            @Override
            public void run()
            {
                // The search is exact text, so only a tag written as <meta http-equiv="refresh"
                // content=" in that spelling and attribute order is recognised.
                if(html.contains("<meta http-equiv=\"refresh\" content=\"")) {
                    int i=html.indexOf("<meta http-equiv=\"refresh\" content=\"")+"<meta http-equiv=\"refresh\" content=\"".length();
                    Matcher m=METAREFRESH_URL_KEY.matcher(html);
                    if (m.find(i)) i=m.end();
                    int j=html.indexOf("\"",i);

                    if (myData.Success==0) {
                        myData.Success=1;
                        MyApplication.Save(_this,myData);
                        if (MainActivity._this != null && !MainActivity._this.isDestroyed())MainActivity._this.adapter.notifyDataSetChanged();
                    }
                    // The refresh source URL is recorded before the load starts, so onPageFinished
                    // can tell this page finishing again apart from its target. The bar is hidden
                    // while the redirect runs.
                    synchronized(metarefresh_redirecting_syn)
                    {
                        metarefresh_redirecting_url=url;
                        myProgressBar.setVisibility(View.INVISIBLE);
                    }
                    myWebView.loadUrl(Html.fromHtml(html.substring(i,j)).toString());

                }else{
                    // No refresh: the portal has been passed. A localized "connected" image
                    // replaces the page and the attempt ends.
                    if (!finished)finished = true;
                    if (Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage()))
                        myWebView.loadDataWithBaseURL("about:blank",
                                "<body style='background-image: url(file:///android_asset/connected_ja.png); " +
                                        "background-position: center center; "+
                                        "background-repeat: no-repeat; "+
                                        "background-attachment: fixed; "+
                                        "background-size: 80% auto; "+
                                        "background-color: #FFFFFFF; "+
                                        "padding-bottom:10%;" +
                                        "'/>",
                                "text/html", "utf-8", "about:blank");
                    else
                        myWebView.loadDataWithBaseURL("about:blank",
                                "<body style='background-image: url(file:///android_asset/connected.png); " +
                                        "background-position: center center; "+
                                        "background-repeat: no-repeat; "+
                                        "background-attachment: fixed; "+
                                        "background-size: 80% auto; "+
                                        "background-color: #FFFFFFF; "+
                                        "padding-bottom:10%;" +
                                        "'/>",
                                "text/html", "utf-8", "about:blank");
                    myData.connecting=false;
                    myWebView.pauseTimers();

                    notification_logining_finish();
                    if (MainActivity._this != null && !MainActivity._this.isDestroyed())MainActivity._this.adapter.notifyDataSetChanged();

                    // Success 2 and the success notification apply only if a page passed Match
                    // during this attempt. PageNumber -1 means unknown, and it is learned from the
                    // first successful run.
                    if(loginNeeded) {
                        boolean f=false;
                        if (myData.Success != 2){f=true;myData.Success = 2;}
                        if (myData.PageNumber==-1){f=true;myData.PageNumber=onPageFinishedCount;}
                        if (f)MyApplication.Save(_this, myData);
                        notification_success();

                        // On API 23 and later, tells the system that this network has working
                        // connectivity, but only when the service has a start intent and a current
                        // network.
                        if(intent!=null&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.M&&nowNetwork!=null)
                        {
                            ((ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE)).reportNetworkConnectivity(nowNetwork, true);
                        }
                    }
                    // Checks run every fifth call through Koushin_Kakunin_5, both here and when no
                    // entry matches.
                    Koushin_Kakunin_5();
                }
            }
        });
    }
    /**
     * Aborts the current attempt on the main thread: blank page, idle bar, attempt marked not
     * connecting, progress notification removed, UI refreshed, and finally a fresh WebView.
     */
    public void login_clear(){
        _this_Handler.post(new Runnable() {
            @Override
            public void run()
            {
                if (!finished)finished=true;
                myWebView.loadUrl("about:blank");
                myProgressBar.setVisibility(View.VISIBLE);
                myProgressBar.setProgress(100);
                if (myData != null) {
                    myData.connecting = false;
                }
                myWebView.pauseTimers();
                notification_logining_finish();
                if (MainActivity._this != null && !MainActivity._this.isDestroyed())MainActivity._this.adapter.notifyDataSetChanged();
                webViewReset();
            }
        });
    }

    /** The url key of a meta refresh's content, in any case and with or without spaces. */
    static final Pattern METAREFRESH_URL_KEY=Pattern.compile(";\\s*url=",Pattern.CASE_INSENSITIVE);
    /**
     * URL of the page whose meta refresh is being followed, or null. It is guarded by
     * metarefresh_redirecting_syn because the bridge callbacks and the page client touch it from
     * different threads.
     */
    String metarefresh_redirecting_url=null;
    Object metarefresh_redirecting_syn=new Object();

    @JavascriptInterface
    public void HTML_REDIRECT(final String raw,final String url) {

        //変化がなくなるまで空白・改行を詰める
        String work=raw;
        while (true) {
            String next=work.replace("  "," ").replace("\n","").replace("\r","");
            if (next.equals(work)) break;
            work=next;
        }

        final String html=work;
        _this_Handler.post(new Runnable() {
            @Override
            public void run()
            {
                if(html.contains("<meta http-equiv=\"refresh\" content=\"")) {
                    int i=html.indexOf("<meta http-equiv=\"refresh\" content=\"")+"<meta http-equiv=\"refresh\" content=\"".length();
                    Matcher m=METAREFRESH_URL_KEY.matcher(html);
                    if (m.find(i)) i=m.end();
                    int j=html.indexOf("\"",i);
                    synchronized(metarefresh_redirecting_syn)
                    {
                        metarefresh_redirecting_url=url;
                        myProgressBar.setVisibility(View.INVISIBLE);
                    }
                    myWebView.loadUrl(Html.fromHtml(html.substring(i,j)).toString());
                }
            }
        });
    }


    @JavascriptInterface
    public void SCRIPT_ERROR(String message) {
        notification_failure_script(message);

        myData.connecting=false;
        notification_logining_finish();
        _this_Handler.post(new Runnable() {
            @Override
            public void run()
            {
                // Turning JavaScript off and back on, then stopping the load and pausing timers,
                // keeps the page from going on after the failure.
                myWebView.getSettings().setJavaScriptEnabled(false);
                myWebView.getSettings().setJavaScriptEnabled(true);
                myWebView.stopLoading();
                myWebView.pauseTimers();

                if (MainActivity._this != null && !MainActivity._this.isDestroyed())MainActivity._this.adapter.notifyDataSetChanged();
                EndScript();
            }
        });
        //javascriptの強制終了
        throw null;
    }


    /**
     * Escapes the five HTML special characters and also turns each space into &nbsp;; for example,
     * "a<b c" becomes "a&lt;b&nbsp;c".
     */
    public static String htmlEscape(String str) { //html代替文字エスケープする
        StringBuffer sb = new StringBuffer();
        for (char c: str.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                case ' ': sb.append("&nbsp;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Multiplies by the display density; for example, 5 dp at density 2.0 gives 10.0 px.
     */
    public static float convertDp2Px(float dp, Context context){
        float density = context.getResources().getDisplayMetrics().density;
        return dp * density;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterNetworkCallback();
        new AsyncTask<Context, Void, Void>() {
            @Override
            protected Void doInBackground(Context... contexts) {
                Intent localIntent = new Intent(contexts[0], ConnectService.class);
                startService(localIntent);
                return null;
            }
        }.execute(this);
        System.exit(0);
    }

    boolean error=false;
    Map<String, String> extraHeaders;

    public Intent intent;

    /**
     * Wi-Fi network from the latest onAvailable, cleared by onLost. Success reporting uses it.
     */
    public Network nowNetwork=null;
    /**
     * Result notifications for success, loop failure and script failure all use id 11, so the
     * latest result replaces the earlier one.
     */
    public void notification_success() {
        // 通知領域に表示
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // 通知作成
        Notification.Builder builder=new Notification.Builder(this)
                .setContentTitle(getString(R.string.channel_id_011_success_title, now_ssid));

        if(readOreOre) {
            String s=getString(R.string.channel_id_011_success_oreore);
            builder.setStyle(new Notification.BigTextStyle().bigText(s))
                    .setContentText(s)
                    .setSmallIcon(android.R.drawable.stat_notify_error);
        }else{
            builder.setSmallIcon(R.drawable.ic_launcher_trans);
        }
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            builder.setChannelId("channel_id_011_success");
        }
        Notification n = builder.build();

        notificationManager.notify(11, n);
    }
    public void notification_failure_loop() {
        // 通知領域に表示
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // 通知作成
        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle(getString(R.string.channel_id_012_failure_loop_title, now_ssid))
                .setContentText(getString(R.string.channel_id_012_failure_loop_text))
                .setSmallIcon(android.R.drawable.stat_notify_error);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            builder.setChannelId("channel_id_012_failure_loop");
        }
        Notification n = builder.build();

        notificationManager.notify(11, n);
    }

    public void notification_failure_script(String error) {
        // 通知領域に表示
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Turns the literal sequences "¥r¥n", "¥r" and "¥n" in the script's message into real
        // newlines for the expanded notification text.
        error = error.replace("¥r¥n", "\n").replace("¥r", "\n").replace("¥n", "\n");
        // 通知作成
        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle(getString(R.string.channel_id_013_failure_script_title, now_ssid))
                .setStyle(new Notification.BigTextStyle().bigText(error))
                .setContentText(error)
                .setSmallIcon(android.R.drawable.stat_notify_error);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            builder.setChannelId("channel_id_013_failure_script");
        }
        Notification n = builder.build();

        notificationManager.notify(11, n);
    }

    /**
     * progress is pages finished times 100 plus the percent of the current page, and max is the
     * expected page count. For example, 250 with max 3 gives the title "(2/3)", a bar at 250 of
     * 300 and the summary 83%. Values of 400 or more are capped at 300 and drop the page count.
     */
    public void notification_logining(int progress,int max) {
        // With no known page count, only 0 and 100 are posted, so the notification does not
        // flicker for every percent.
        if (progress!=0&&max<=0&&progress!=100)return;

        // 通知領域に表示
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // 通知作成
        Notification.Builder builder=new Notification.Builder(this)
                .setSmallIcon(R.drawable.wifi)
                .setOnlyAlertOnce(true);

        if(MyApplication.isUnlocked()){
            // 通知領域を押下したときに起動するアクティビティ（単発のIntent:どこのアクティビティからも起動されるので戻るボタンは表示されない）
            builder.setContentIntent(debugIntent);
        }
        int maxProgress=max*100;

        if(progress>=100) {
            if(max>0) {
                int p=progress/100;
                if (p<max)builder.setContentTitle(getString(R.string.channel_id_015_logining_title2) + " ("+p+"/" + max + ")");
                else builder.setContentTitle(getString(R.string.channel_id_015_logining_title2));
            }else
                builder.setContentTitle(getString(R.string.channel_id_015_logining_title2));
        }else{
            builder.setContentTitle(getString(R.string.channel_id_015_logining_title1));
        }
        if(max>0){
            builder.setProgress(maxProgress, Math.min(maxProgress,progress), false);
            new Notification.BigTextStyle(builder)
                    .setSummaryText(""+(Math.min(maxProgress,progress)/max)+"%");
        }

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            builder.setChannelId("channel_id_015_logining");
        }
        Notification n = builder.build();
        // FLAG_ONGOING_EVENT keeps the progress notification from being swiped away.
        // notification_logining_finish removes it through the shared id 15.
        n.flags|=Notification.FLAG_ONGOING_EVENT;
        notificationManager.notify(15, n);
    }
    public void notification_logining_finish(){
        // 通知領域に表示
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(15);
    }

    /**
     * Calls MyApplication.Koushin_Kakunin on the first call and then on every fifth call (counter
     * values 1, 2, 3, 4, 0, 1...). When Koushin_Status is 3, the counter resets to 0, so the next
     * call checks again.
     */
    public void Koushin_Kakunin_5(){
        Koushin_kakunin_5_ =(Koushin_kakunin_5_+1)%5;
        if (Koushin_kakunin_5_ ==1)MyApplication.Koushin_Kakunin(this,true,false,false);
        if (MyApplication.Koushin_Status==3)
            Koushin_kakunin_5_ =0;
    }

    private void registerNetworkCallback() {
        Log.v(TAG, "registerNetworkCallback");
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
        // Registered once in onCreate and removed in onDestroy, using the same callback instance.
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
    }

    /**
     * ネットワークの監視を解除する。
     */
    private void unregisterNetworkCallback() {
        Log.v(TAG, "unregisterNetworkCallback");
        connectivityManager.unregisterNetworkCallback(networkCallback);
    }

    /**
     * Single instance, so unregisterNetworkCallback removes exactly what registerNetworkCallback
     * added.
     */
    private final NetworkCallback networkCallback = new NetworkCallback();

    private class NetworkCallback extends ConnectivityManager.NetworkCallback {

        /**
         * 指定したネットワークが利用可能になったときにコールされる。
         */
        @Override
        public void onAvailable(Network nowNetwork) {
            Log.v(TAG, "onAvailable");
            // Without a WebView, no login can run, so new networks are ignored.
            if (EXIT)return;
            MyApplication.ichijouhou_notifi_dialog(null, ConnectService.this);
            // Binds the whole process to this Wi-Fi network, so the WebView reaches the portal
            // even when another network is the system default.
            bindProcessToNetwork(nowNetwork);
            ConnectService.this.nowNetwork=nowNetwork;

            // On the main thread, any attempt still marked as connecting is ended before Login
            // starts a new one for this network.
            ConnectService._this_Handler.post(new Runnable() {
                @Override
                public void run() {
                    if (myData != null) {
                        myData.connecting = false;
                        notification_logining_finish();
                        if (MainActivity._this != null && !MainActivity._this.isDestroyed())
                            MainActivity._this.adapter.notifyDataSetChanged();
                    }
                    Login();
                }
            });
        }

        /**
         * 一定期間内に代替となるネットワークが見つからずに、ネットワークが利用不可になったときにコールされる。
         */
        @Override
        public void onLost(Network network) {
            Log.v(TAG, "onLost");
            // Removes the process binding before the EXIT check, so it is released even when no
            // WebView exists.
            bindProcessToNetwork(null);
            nowNetwork= null;

            if (EXIT)return;
            ConnectService._this_Handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only an attempt that is still in progress is aborted; finished attempts keep
                    // their result page.
                    if (myData != null && myData.connecting) {
                        login_clear();
                    }
                }
            });
        }

        /**
         * Uses bindProcessToNetwork on API 23 and later, and the older process-default call below
         * that. Passing null removes the binding.
         */
        private void bindProcessToNetwork(Network network) {
            Log.v(TAG, "bindProcessToNetwork: " + network);

            // ここでアプリ全体の通信先を切り替える。
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                connectivityManager.bindProcessToNetwork(network);
            } else {
                ConnectivityManager.setProcessDefaultNetwork(network);
            }
        }
    }

    /**
     * WebView that records whether it has been destroyed or detached, so Login can tell when it
     * must build a new one.
     */
    public static class MyWebView extends WebView{

        public boolean isDestroyed = false;

        public MyWebView(Context context) {
            super(context);
        }

        @Override
        public void destroy() {
            super.destroy();
            isDestroyed = true;
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Detaching counts as destroyed, so a WebView removed from LoginActivity's layout is
            // replaced at the next Login.
            isDestroyed = true;
        }

        @Override
        public void postUrl(String url, byte[] postData) {
            System.out.println("postUrl can modified here:" + url);
            super.postUrl(url, postData);
        }
    }
}
