/*
 * Drives the login service through whole portal sessions. start writes a saved entry for the
 * network Cafe into the picked folder, completes the first run, creates the service from the
 * intent the app sent, and reports a Wi-Fi join to every registered network callback. The tests
 * then act as the WebView by calling the client's onPageFinished or the service's
 * JavaScript-bridge methods directly. They check the loaded URLs, the evaluated script, the
 * notifications and the rewritten entry file. ShadowPortalWebView's missing flag lets one test run
 * the service as if the phone had no WebView.
 */
package ixririx.denpacho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPortalWebView.class)
public class LoginServiceTest extends AppTestBase {

    /**
     * The first test expects this to be the first page the service loads for an entry whose
     * STARTDOMAIN is connect.example.
     */
    static final String START = "http://connect.example/";
    /**
     * Matches the entry's MATCH pattern, so finishing this page makes the service evaluate the
     * entry's script.
     */
    static final String LOGIN = "https://login.portal/form";
    /**
     * Entry text as alternating key and value lines; SCRIPT comes last, so its value runs to the
     * end and may hold several lines. The first test checks that the service fills $USER$, $PASS$
     * and $SSID$ with the username, password and SSID and strips the line and block comments.
     * After a login the service rewrites SUCCESS and PAGENUMBER in this file.
     */
    static final String CAFE = "SSID\nCafe\nENABLED\n1\nSUCCESS\n0\nPCMODE\n0\nUSERNAME\nme\nPASSWORD\nsecret\n"
            + "STARTDOMAIN\nconnect.example\nMATCH\nhttps://login\\.portal/.*\nFINISHMATCH\n.*/logout\n"
            + "USERAGENT\nTestAgent/1.0\nAccept-Language\nja-JP\n"
            + "SCRIPT\n// fill in the form\nf.user.value='$USER$'; /* and */ f.pass.value='$PASS$'; s='$SSID$';";

    MainActivity main;
    ConnectService service;

    /** The SSID that the Wi-Fi connection info reports. */
    void connectionInfo(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // Set before the callbacks fire, so a service that reads the SSID when it learns of the
        // network already sees the new one.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Joins a Wi-Fi network with the given SSID, as the system tells the running service. */
    void join(String ssid) {
        connectionInfo(ssid);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every callback registered with ConnectivityManager is told, whichever part of the
        // service registered it.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(100));
        }
        // Runs the main-looper tasks that the callbacks posted, so the service's first load has
        // happened when join returns.
        idle();
    }

    /** The app with the saved network Cafe, its login service running as Android starts it. */
    void start(String ssid) throws Exception {
        // Entries live in the Denpacho subfolder of the picked folder, one file named "_" + SSID +
        // ".txt" each.
        File dir = new File(picked, "Denpacho");
        dir.mkdirs();
        // Written before the first run so that the launch already reads it.
        NetworksTest.write(new File(dir, "_Cafe.txt"), CAFE);
        main = firstRun(null);
        // The service the first run asked Android to start; it is created from that same intent.
        Intent intent = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(ConnectService.class, intent).create().startCommand(0, 1).get();
        // The service publishes itself in ConnectService._this on creation, and the activities
        // reach it through that field.
        assertEquals(service, ConnectService._this);
        join(ssid);
    }

    ShadowWebView web() {
        // myWebView is a ConnectService.MyWebView, a WebView subclass, so the shadow can be taken
        // after the cast.
        return shadowOf((android.webkit.WebView) service.myWebView);
    }

    /** A page of the portal finished loading. */
    void finished(String url) {
        // Calling the client's hook directly has the same effect as the WebView finishing a load
        // of this url; the service picks its next step from the url.
        web().getWebViewClient().onPageFinished(service.myWebView, url);
        idle();
    }

    Notification notification(int id) {
        // In these tests id 15 is the progress notification and id 11 the one that carries the
        // login result.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    String title(int id) {
        return notification(id).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void joiningASavedNetworkLogsInAndSavesItsSuccess() throws Exception {
        start("Cafe");
        // The start domain is loaded first, with the entry's Accept-Language header and user agent
        // applied.
        assertEquals(START, web().getLastLoadedUrl());
        assertEquals("ja-JP", web().getLastAdditionalHttpHeaders().get("Accept-Language"));
        assertEquals("TestAgent/1.0", service.myWebView.getSettings().getUserAgentString());
        assertNotNull("progress notification", notification(15));

        finished(LOGIN);
        String js = web().getLastEvaluatedJavascript();
        assertTrue(js, js.contains("f.user.value='me';") && js.contains("f.pass.value='secret';") && js.contains("s='Cafe';"));
        assertFalse(js, js.contains("fill in") || js.contains("and */"));

        // Back on the start domain, the service asks the page for its HTML through the android_dog
        // interface; the next line answers that call as the page would.
        finished(START);
        assertTrue(web().getLastLoadedUrl().startsWith("javascript:android_dog.onPageFinished_startDomainMatch("));
        // HTML without a meta refresh counts as online: the service shows its own connected page,
        // swaps the progress notification for the success one, and saves SUCCESS 2 and PAGENUMBER
        // 1.
        service.onPageFinished_startDomainMatch("<html><body>online</body></html>", START);
        idle();
        assertTrue(web().getLastLoadDataWithBaseURL().data.contains("connected"));
        assertEquals(app.getString(R.string.channel_id_011_success_title, "Cafe"), title(11));
        assertNull(notification(15));
        String saved = NetworksTest.read(new File(picked, "Denpacho/_Cafe.txt"));
        assertTrue(saved, saved.contains("SUCCESS\n2\n") && saved.contains("PAGENUMBER\n1\n"));
    }

    @Test
    public void metaRefreshIsFollowedAndFinishPatternRestarts() throws Exception {
        start("Cafe");
        finished(START);
        // A start-domain page with a meta refresh is followed to its target instead of being
        // counted as online.
        service.onPageFinished_startDomainMatch("<html><head><meta http-equiv=\"refresh\" content=\"0;url=https://login.portal/form\">"
                + "</head></html>", START);
        idle();
        assertEquals(LOGIN, web().getLastLoadedUrl());
        // The redirect parser also takes "URL=" in capitals after a space and decodes &amp; in the
        // target.
        service.HTML_REDIRECT("<meta http-equiv=\"refresh\" content=\"0; URL=https://login.portal/form?a=1&amp;b=2\">", LOGIN);
        idle();
        assertEquals(LOGIN + "?a=1&b=2", web().getLastLoadedUrl());

        finished("https://login.portal/logout");
        assertEquals(START, web().getLastLoadedUrl());
        assertTrue(NetworksTest.read(new File(picked, "Denpacho/_Cafe.txt")).contains("SUCCESS\n1\n"));
    }

    @Test
    public void samePageTenTimesGivesTheLoopFailure() throws Exception {
        start("Cafe");
        // The same page may finish nine times without a result; the tenth gives the loop failure
        // and the error page.
        for (int i = 0; i < 9; i++) finished(LOGIN);
        assertNull(notification(11));
        finished(LOGIN);
        assertEquals(app.getString(R.string.channel_id_012_failure_loop_title, "Cafe"), title(11));
        assertTrue(web().getLastLoadDataWithBaseURL().data.contains("error.png"));
    }

    @Test
    public void scriptErrorGivesTheScriptFailure() throws Exception {
        start("Cafe");
        finished(LOGIN);
        assertTrue(web().getLastEvaluatedJavascript().contains("f.user.value"));
        try {
            // The message the page's script passes becomes the text of the script-failure
            // notification.
            service.SCRIPT_ERROR("no form");
        } catch (NullPointerException stopsTheScript) {
            // the page's script ends here, as in the WebView
        }
        idle();
        assertEquals(app.getString(R.string.channel_id_013_failure_script_title, "Cafe"), title(11));
        assertEquals("no form", notification(11).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void phoneWithoutAWebViewShowsItsDialogAndTheServiceLoadsNothing() throws Exception {
        main = firstRun(null);
        // A static flag, so finally lowers it again even if creation throws; a later test would
        // otherwise get no WebView.
        ShadowPortalWebView.missing = true;
        try {
            service = Robolectric.buildService(ConnectService.class, shadowOf(app).getNextStartedService()).create().get();
        } finally {
            ShadowPortalWebView.missing = false;
        }
        // Without a WebView the service sets EXIT, shows the no-WebView dialog, and makes no
        // WebView even when a network is joined later.
        assertTrue(service.EXIT);
        assertEquals(app.getString(R.string.no_webview_text), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        join("Cafe");
        assertNull(service.myWebView);
    }

    @Test
    public void loginScreenWithoutTheServiceStartsItOrClosesWhenItIsOff() {
        // A login screen opened while the service is not running closes at once and starts the
        // service, since set_login_service is on by default.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).create();
        assertTrue(login.get().isFinishing());
        assertEquals(ConnectService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        login.destroy();

        // Relies on the LoginActivity created above having loaded MyApplication.pref, which
        // newProcess had cleared.
        MyApplication.pref.edit().putBoolean("set_login_service", false).commit();
        login = Robolectric.buildActivity(LoginActivity.class).create();
        assertTrue(login.get().isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
        login.destroy();
    }

    @Test
    public void networkWithoutASavedEntryLoadsNothing() throws Exception {
        // An SSID without a saved entry gets a blank page and no entry data in the service.
        start("Airport");
        assertEquals("about:blank", web().getLastLoadedUrl());
        assertNull(service.myData);
    }

    @Test
    public void copySsidPutsTheConnectedSsidOnTheClipboard() throws Exception {
        start("Cafe");
        shadowOf(main).clickMenuItem(R.id.main_copyssid);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Cafe", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.connectservice_copied), ShadowToast.getTextOfLatestToast());

        // With location off, Android hides the SSID behind "<unknown ssid>"; the app then shows a
        // failure toast and a dialog about the disabled location.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        connectionInfo("<unknown ssid>");
        shadowOf(main).clickMenuItem(R.id.main_copyssid);
        assertEquals(app.getString(R.string.main_copyssid_failure), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.ichijouhou_disabled_message),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void loginScreenShowsTheServicesWebViewAndItsMenuSteersIt() throws Exception {
        start("Cafe");
        // The debug menu opens LoginActivity, which moves the service's WebView and progress bar
        // into its llOutside layout.
        shadowOf(main).clickMenuItem(R.id.main_debug);
        idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertEquals(login.llOutside, service.myWebView.getParent());
        assertEquals(login.llOutside, service.myProgressBar.getParent());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

        shadowOf(login).clickMenuItem(R.id.login_copy_url);
        assertEquals(START, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying the HTML is a round trip: the menu asks the page through android_dog.copyHtml,
        // and the service puts what it receives on the clipboard.
        shadowOf(login).clickMenuItem(R.id.login_copy_html);
        assertTrue(web().getLastLoadedUrl().startsWith("javascript:android_dog.copyHtml("));
        service.copyHtml("<html>portal</html>");
        assertEquals("<html>portal</html>", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        shadowOf(login).clickMenuItem(R.id.login_wait_1_second);
        assertTrue(service.wait_1_second);

        // The edit dialog shows the SCRIPT value in an EditText inside a HorizontalScrollView in
        // the dialog's custom panel; OK saves it as the file's last key.
        shadowOf(login).clickMenuItem(R.id.login_edit_script);
        android.support.v7.app.AlertDialog edit = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup custom = edit.findViewById(android.support.v7.appcompat.R.id.custom);
        EditText script = (EditText) ((HorizontalScrollView) custom.getChildAt(0)).getChildAt(0);
        assertTrue(script.getText().toString().startsWith("// fill in"));
        script.setText("go();");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(NetworksTest.read(new File(picked, "Denpacho/_Cafe.txt")).endsWith("SCRIPT\ngo();"));

        ConnectService.MyWebView cleared = service.myWebView;
        // Clear blanks and destroys the old WebView and puts a new one in the same layout; nothing
        // is loaded yet, so copying the URL reports that there is none.
        shadowOf(login).clickMenuItem(R.id.login_clear);
        idle();
        assertEquals("about:blank", shadowOf((android.webkit.WebView) cleared).getLastLoadedUrl());
        assertTrue(cleared.isDestroyed);
        assertEquals(login.llOutside, service.myWebView.getParent());
        shadowOf(login).clickMenuItem(R.id.login_copy_url);
        assertEquals(app.getString(R.string.login_copy_url_failure_nourl), ShadowToast.getTextOfLatestToast());

        // Load does not act at once, so the looper is advanced before the URL is checked.
        shadowOf(login).clickMenuItem(R.id.login_load);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(START, web().getLastLoadedUrl());

        // Stop script keeps the saved script from being evaluated on the next login page.
        shadowOf(login).clickMenuItem(R.id.login_stop_script);
        finished(LOGIN);
        assertFalse(web().getLastEvaluatedJavascript().contains("go();"));
    }
}
