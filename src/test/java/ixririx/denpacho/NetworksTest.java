/*
 * Checks the list of saved networks from end to end. Entries are added through WiFiEditActivity
 * and stored as one "_SSID.txt" file each under Denpacho in the picked folder. They are read back
 * after newProcess and a new launch. Helpers read and write files as UTF-8, collect the SSIDs the
 * adapter draws, fill the edit form, and pick from a row's long-press menu. Tests cover order,
 * editing, viewing, sharing, deleting, a folder changed in settings, and encrypted private fields.
 */
package ixririx.denpacho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NetworksTest extends AppTestBase {

    /**
     * LoginServiceTest uses read and write on entry files as well.
     */
    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The SSIDs of the list's rows, as its adapter draws them. */
    static String rows(MainActivity main) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < main.lv.getAdapter().getCount(); i++) {
            // Each row is built with no view to recycle, so the text read is what the adapter
            // itself puts in.
            View row = main.lv.getAdapter().getView(i, null, main.lv);
            // Rows are joined with commas; an empty list gives "".
            sb.append(sb.length() == 0 ? "" : ",").append(((TextView) row.findViewById(R.id.list_ssid)).getText());
        }
        return sb.toString();
    }

    /** Opens the form that the main screen started and fills the given fields (id, text pairs). */
    static WiFiEditActivity form(MainActivity main, Object... fields) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails here if the menu opened anything other than the form.
        assertEquals(WiFiEditActivity.class.getName(), intent.getComponent().getClassName());
        WiFiEditActivity edit = Robolectric.buildActivity(WiFiEditActivity.class, intent).setup().get();
        // fields alternate a view id and its text; an odd count throws on the missing last text.
        for (int i = 0; i < fields.length; i += 2) {
            ((EditText) edit.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        return edit;
    }

    static void add(MainActivity main, Object... fields) {
        shadowOf(main).clickMenuItem(R.id.main_add);
        WiFiEditActivity edit = form(main, fields);
        // OK writes the entry's file and must finish the form; callers read the file right after.
        edit.findViewById(R.id.button_ok).performClick();
        assertTrue(edit.isFinishing());
    }

    /** Long-presses a row and picks an item of its menu (0 show, 1 edit, 2 share, 3 delete). */
    static void longPress(MainActivity main, int position, int item) {
        // The listener is called directly; only the position matters, so the view is null.
        main.lv.getOnItemLongClickListener().onItemLongClick(main.lv, null, position, 0);
        ((AlertDialog) dialog()).getListView().performItemClick(null, item, item);
        idle();
    }

    @Test
    public void addedNetworkIsSavedAndListedAgainAfterARestart() throws Exception {
        MainActivity main = firstRun(null);
        // A full URL as start domain and a page number that is no number: the file keeps only the
        // host and stores PAGENUMBER -1.
        add(main, R.id.edit_ssid, "Cafe", R.id.edit_start_domain, "http://portal.example/login?x=1",
                R.id.edit_page_number, "two");
        File file = new File(picked, "Denpacho/_Cafe.txt");
        String text = read(file);
        assertTrue(text, text.startsWith("SSID\nCafe\n"));
        assertTrue(text, text.contains("STARTDOMAIN\nportal.example\n"));
        assertTrue(text, text.contains("PAGENUMBER\n-1\n"));

        // After a restart only the file can bring the entry back, so the row proves it was saved.
        newProcess();
        main = launch();
        assertEquals("Cafe", rows(main));
        assertFalse(main.findViewById(R.id.main_empty).isShown());
    }

    @Test
    public void startDomainWithoutADotIsDropped() throws Exception {
        MainActivity main = firstRun(null);
        // A host without a dot is dropped, so no STARTDOMAIN key is written at all.
        add(main, R.id.edit_ssid, "Home", R.id.edit_start_domain, "https://intranet/");
        assertFalse(read(new File(picked, "Denpacho/_Home.txt")).contains("STARTDOMAIN"));
    }

    @Test
    public void listIsSortedBySsidIgnoringCaseAndNewEntriesTakeTheirPlace() throws Exception {
        MainActivity main = firstRun(null);
        File dir = new File(picked, "Denpacho");
        // Written straight into the folder; the entry with ENABLED 0 is still listed.
        write(new File(dir, "_beta.txt"), "SSID\nbeta\nENABLED\n1\n");
        write(new File(dir, "_Alpha.txt"), "SSID\nAlpha\nENABLED\n0\n");
        newProcess();
        main = launch();
        assertEquals("Alpha,beta", rows(main));
        add(main, R.id.edit_ssid, "Bar");
        // Bar lands between the existing rows, so a new entry is placed in order, not appended.
        assertEquals("Alpha,Bar,beta", rows(main));
    }

    @Test
    public void editRewritesTheEntrysFileUnderItsNewSsid() throws Exception {
        MainActivity main = firstRun(null);
        add(main, R.id.edit_ssid, "Old", R.id.edit_username, "me");
        longPress(main, 0, 1);
        WiFiEditActivity edit = form(main);
        assertEquals("Old", ((EditText) edit.findViewById(R.id.edit_ssid)).getText().toString());
        assertEquals("me", ((EditText) edit.findViewById(R.id.edit_username)).getText().toString());
        ((EditText) edit.findViewById(R.id.edit_ssid)).setText("New");
        edit.findViewById(R.id.button_ok).performClick();
        // Renaming removes the old file and writes the entry under the new SSID's name.
        assertFalse(new File(picked, "Denpacho/_Old.txt").exists());
        assertTrue(read(new File(picked, "Denpacho/_New.txt")).contains("USERNAME\nme\n"));
        assertEquals("New", rows(main));
    }

    @Test
    public void tappedRowIsShownWithItsFields() {
        MainActivity main = firstRun(null);
        add(main, R.id.edit_ssid, "Cafe", R.id.edit_memo, "corner", R.id.edit_userpass, "secret");
        main.lv.performItemClick(null, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ViewSSIDActivity view = Robolectric.buildActivity(ViewSSIDActivity.class, intent).setup().get();
        assertEquals("Cafe", ((TextView) view.findViewById(R.id.textView_ssid)).getText().toString());
        assertEquals("corner", ((TextView) view.findViewById(R.id.view_memo)).getText().toString());
        // Only fields with a value are shown: the password was given and the username was not. An
        // unset mode reads Phone, an unset page number shows its no-value text, and the icon is
        // wifi_gray.
        assertEquals(View.VISIBLE, view.findViewById(R.id.view_userpass_layout).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.view_username_layout).getVisibility());
        assertEquals("Phone", ((TextView) view.findViewById(R.id.view_pcmode)).getText().toString());
        assertEquals(view.getString(R.string.view_page_number_novalue),
                ((TextView) view.findViewById(R.id.view_page_number)).getText().toString());
        assertEquals(R.drawable.wifi_gray, shadowOf(((ImageView) view.findViewById(R.id.view_img1)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareOffersTheEntryWithoutItsPrivateFields() throws Exception {
        MainActivity main = firstRun(null);
        add(main, R.id.edit_ssid, "Cafe", R.id.edit_username, "me", R.id.edit_userpass, "secret",
                R.id.edit_constant_a, "A1", R.id.edit_script, "go();");
        longPress(main, 0, 2);
        // Sharing goes through a chooser that wraps an ACTION_SEND of type extension/akjdpc with a
        // FileProvider uri.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("extension/akjdpc", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("ixririx.denpacho.fileprovider", stream.getAuthority());
        // The shared copy written to the cache's shares folder keeps the public keys and the
        // script but leaves out the username, password and constant A.
        String shared = read(new File(main.getCacheDir(), "shares/_Cafe.akjdpc"));
        assertTrue(shared, shared.startsWith("SSID\nCafe\n") && shared.endsWith("SCRIPT\ngo();"));
        assertFalse(shared, shared.contains("me") || shared.contains("secret") || shared.contains("A1"));
    }

    @Test
    public void deleteAsksThenRemovesTheFileAndTheRow() {
        MainActivity main = firstRun(null);
        add(main, R.id.edit_ssid, "Cafe");
        longPress(main, 0, 3);
        // Delete asks first; only the positive button removes the file and the row.
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(picked, "Denpacho/_Cafe.txt").exists());
        assertEquals("", rows(main));
    }

    @Test
    public void folderPickedInSettingsTakesEffectAtOnce() throws Exception {
        MainActivity main = firstRun(null);
        add(main, R.id.edit_ssid, "Cafe");
        // A second folder, Other, beside Download, with its own Denpacho folder holding one entry.
        File other = new File(picked.getParentFile(), "Other/Denpacho");
        other.mkdirs();
        write(new File(other, "_Hotel.txt"), "SSID\nHotel\nENABLED\n1\n");

        shadowOf(main).clickMenuItem(R.id.main_settings);
        MyPreferenceActivity settings = Robolectric.buildActivity(MyPreferenceActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        MyPreferenceActivity.SettingsFragment fragment = (MyPreferenceActivity.SettingsFragment)
                settings.getFragmentManager().findFragmentById(android.R.id.content);
        // A click through the screen's onItemClick runs the folder entry's listener, which starts
        // the picker on the settings activity.
        fragment.getPreferenceScreen().onItemClick(null, null, itemPosition(fragment, "set_file_dir"), 0);
        pickFolder(settings, "Other");

        // The main screen shows the new folder's list without a relaunch, and new entries are
        // written there.
        assertEquals("Hotel", rows(main));
        add(main, R.id.edit_ssid, "Inn");
        assertTrue(new File(other, "_Inn.txt").exists());
        assertFalse(new File(picked, "Denpacho/_Inn.txt").exists());
    }

    @Test
    public void masterPasswordKeepsPrivateFieldsEncryptedAndReadableAfterARestart() throws Exception {
        MainActivity main = firstRun("pw");
        add(main, R.id.edit_ssid, "Cafe", R.id.edit_username, "me", R.id.edit_userpass, "secret");
        String text = read(new File(picked, "Denpacho/_Cafe.txt"));
        // With a master password, username and password are stored under the _H keys and never in
        // plain text.
        assertTrue(text, text.contains("USERNAME_H\n") && text.contains("PASSWORD_H\n"));
        assertFalse(text, text.contains("me\n") || text.contains("secret"));

        newProcess();
        launch();
        // newProcess cleared the in-memory password, yet the launch alone gives back the plain
        // fields with no dialog answered.
        assertEquals("me", MyApplication.data.get(0).UserName);
        assertEquals("secret", MyApplication.data.get(0).UserPass);
    }

    static int itemPosition(android.preference.PreferenceFragment fragment, String key) {
        // Counts only the screen's direct preferences, so the index matches the list position
        // onItemClick takes while no category comes before the key.
        android.preference.PreferenceScreen screen = fragment.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (key.equals(screen.getPreference(i).getKey())) return i;
        }
        // An unknown key fails the test with the key as its message.
        throw new AssertionError(key);
    }
}
