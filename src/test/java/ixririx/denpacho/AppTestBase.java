package ixririx.denpacho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;

import host.FolderDocumentsProvider;
import host.UpdateServer;

/**
 * Starts the app as Android does, with the system's documents provider and the update server
 * played by the stand-ins in stubs/, and clears what a new process would not have.
 */
public abstract class AppTestBase {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    protected File picked;
    protected File updateFolder;
    protected UpdateServer updateServer;
    protected Application app;

    @Before
    public void setUpHost() throws Exception {
        newProcess();
        app = RuntimeEnvironment.getApplication();
        FolderDocumentsProvider.folder = temp.newFolder("storage");
        picked = new File(FolderDocumentsProvider.folder, "Download");
        picked.mkdir();
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(FolderDocumentsProvider.info());
        updateFolder = temp.newFolder("updates");
        updateServer = new UpdateServer(updateFolder, 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("set_update_url", updateServer.url("VERSION.TXT")).commit();
    }

    @After
    public void tearDownHost() {
        updateServer.stop();
    }

    /** Drops the app's in-memory state, as a new process starts without it. */
    protected static void newProcess() throws Exception {
        MyApplication.data = null;
        MyApplication.pref = null;
        MyApplication.setPASSWORD(null);
        MyApplication.now_activity = null;
        MyApplication.koushin_notifi_have_shown = false;
        MyApplication.Koushin_Status = 0;
        MainActivity._this = null;
        MainActivity.Shokai_Kidou = false;
        ConnectService._this = null;
        ConnectService.openedByActivity = false;
        LoginActivity._this = null;
        setStatic(MyApplication.class, "set_file_dir", null);
        setStatic(MyApplication.class, "unlocked", 0);
        // FileProvider keeps its roots per process; each test has a cache folder of its own.
        setStatic(android.support.v4.content.FileProvider.class, "sCache", new java.util.HashMap<>());
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity that the manifest's launcher intent starts. */
    protected MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launcher);
        return (MainActivity) Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    protected static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return d;
    }

    protected static void click(int which) {
        Dialog d = dialog();
        Button b = d instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
        b.performClick();
        idle();
    }

    protected void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /** Answers the folder picker that the activity started with the user's pick, a folder of the storage. */
    protected static void pickFolder(Activity activity, String folder) {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(FolderDocumentsProvider.treeUri(folder)));
        idle();
    }

    /** Goes through the whole first run: terms, permissions, folder, and the master password (null skips it). */
    protected MainActivity firstRun(String masterPassword) {
        MainActivity main = launch();
        click(DialogInterface.BUTTON_POSITIVE);           // terms: agree
        click(DialogInterface.BUTTON_POSITIVE);           // permission dialog: OK
        grantPermissions();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked, new int[asked.length]);
        idle();
        click(DialogInterface.BUTTON_POSITIVE);           // folder dialog: OK
        pickFolder(main, "Download");
        if (masterPassword != null) {
            ((android.widget.EditText) dialog().findViewById(R.id.dialog_edittext)).setText(masterPassword);
            click(DialogInterface.BUTTON_POSITIVE);
        } else {
            click(DialogInterface.BUTTON_NEGATIVE);
        }
        return main;
    }
}
