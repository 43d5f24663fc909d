/*
 * Checks the screens around the network list. The help viewer opens the bundled page for the
 * phone's language and steps back through its pages. The settings screen stores a toggled
 * preference and opens the version screen, and the version screen shows its text, opens the terms
 * and starts outward links.
 */
package ixririx.denpacho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTestBase {

    /**
     * The English help index, opened when the phone's language is not Japanese.
     */
    static final String INDEX = "file:///android_asset/help-en/index.html";

    @Test
    public void helpShowsTheBundledPageAndBackReturnsToItsIndex() throws Exception {
        MainActivity main = firstRun(null);
        shadowOf(main).clickMenuItem(R.id.main_help);
        HelpDLG help = Robolectric.buildActivity(HelpDLG.class, shadowOf(main).getNextStartedActivity()).setup().get();
        WebView web = help.findViewById(R.id.help_WebView);
        assertEquals(INDEX, web.getUrl());
        try (InputStream page = help.getAssets().open("help-en/index.html")) {
            // The bundled page exists and has at least one byte.
            assertTrue(page.read() > 0);
        }

        web.loadUrl("file:///android_asset/help-en/other.html");
        // Back first goes back in the WebView's history and leaves the activity open.
        help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(INDEX, web.getUrl());
        assertFalse(help.isFinishing());
        // At the index, a full press with key down and key up is needed before the activity
        // finishes.
        help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(help.isFinishing());
    }

    @Test
    @Config(qualifiers = "ja")
    public void helpIsJapaneseOnAJapanesePhone() throws Exception {
        // The ja qualifier makes the help open help-ja; opening that asset throws if it is not
        // bundled.
        HelpDLG help = Robolectric.buildActivity(HelpDLG.class).setup().get();
        assertEquals("file:///android_asset/help-ja/index.html", ((WebView) help.findViewById(R.id.help_WebView)).getUrl());
        help.getAssets().open("help-ja/index.html").close();
    }

    @Test
    public void settingsKeepAChangedSettingAndLeadToTheVersionScreen() {
        MainActivity main = firstRun(null);
        shadowOf(main).clickMenuItem(R.id.main_settings);
        MyPreferenceActivity settings = Robolectric.buildActivity(MyPreferenceActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        MyPreferenceActivity.SettingsFragment fragment = (MyPreferenceActivity.SettingsFragment)
                settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("set_login_service", true));
        // The switch is on by default, and one click through the screen stores false in the
        // default shared preferences.
        fragment.getPreferenceScreen().onItemClick(null, null, NetworksTest.itemPosition(fragment, "set_login_service"), 0);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("set_login_service", true));

        // The version entry carries the intent set in SettingsFragment, so clicking it starts
        // VersionActivity.
        fragment.getPreferenceScreen().onItemClick(null, null, NetworksTest.itemPosition(fragment, "set_version"), 0);
        assertEquals(VersionActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void versionScreenShowsTheVersionTermsAndLinks() {
        VersionActivity version = Robolectric.buildActivity(VersionActivity.class).setup().get();
        assertTrue(((TextView) version.findViewById(R.id.textView_version)).getText().toString().contains("2.7"));

        version.findViewById(R.id.version_kiyaku_button).performClick();
        Intent terms = shadowOf(version).getNextStartedActivity();
        assertEquals(KiyakuActivity.class.getName(), terms.getComponent().getClassName());
        // The terms button opens KiyakuActivity, which takes the terms title as its own.
        KiyakuActivity kiyaku = Robolectric.buildActivity(KiyakuActivity.class, terms).setup().get();
        assertEquals(kiyaku.getString(R.string.main_kiyaku_title), kiyaku.getTitle().toString());

        version.findViewById(R.id.version_donate).performClick();
        Intent donate = shadowOf(version).getNextStartedActivity();
        // The donate button opens an https link with ACTION_VIEW, and the next button opens a link
        // on twitter.com.
        assertEquals(Intent.ACTION_VIEW, donate.getAction());
        assertEquals("https", donate.getData().getScheme());
        version.findViewById(R.id.version_twitter).performClick();
        assertEquals("twitter.com", shadowOf(version).getNextStartedActivity().getData().getHost());
    }
}
