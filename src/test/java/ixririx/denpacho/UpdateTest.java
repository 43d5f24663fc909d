/*
 * Robolectric tests of the update check in VersionActivity and of the download in
 * APKDownloadService. The tests are served by an UpdateServer over updateFolder: checkFor writes
 * VERSION.TXT and a small package there and presses the check button. The app answers from
 * background threads, so awaitDialog polls the main looper until a new dialog shows. download()
 * fakes the signatures of the installed package and of the downloaded archive, then runs the
 * service until it leaves the foreground.
 */
package ixririx.denpacho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppTestBase {

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Waits for the next dialog that a background thread of the app shows. */
    static AlertDialog awaitDialog() throws InterruptedException {
        // The dialog showing beforehand is remembered, so an older dialog is never taken as the
        // answer.
        Dialog before = ShadowDialog.getLatestDialog();
        // The loop makes up to 500 rounds of 10 ms each, about 5 seconds. Each round idles the
        // main looper so that a dialog posted from a worker thread gets shown.
        for (int i = 0; i < 500; i++) {
            idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != before && d instanceof AlertDialog && d.isShowing()) return (AlertDialog) d;
            Thread.sleep(10);
        }
        throw new AssertionError("no dialog");
    }

    static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    VersionActivity checkFor(int versionCode) throws Exception {
        // VERSION.TXT uses CRLF lines, each name followed by its value. Code 18 counts as the
        // installed version and 19 as newer, as the two tests show.
        NetworksTest.write(new File(updateFolder, "VERSION.TXT"), "VERSIONNAME\r\n2.8\r\nVERSIONCODE\r\n" + versionCode
                + "\r\nAPK_URL\r\n" + updateServer.url("app.apk") + "\r\n");
        // These bytes are what the download must later write to update/update.apk.
        NetworksTest.write(new File(updateFolder, "app.apk"), "PK package");
        // setup() takes the activity through create, start and resume, so the button exists and
        // can be clicked.
        VersionActivity version = Robolectric.buildActivity(VersionActivity.class).setup().get();
        version.findViewById(R.id.version_koushin_button).performClick();
        return version;
    }

    @Test
    public void higherVersionGivesTheNotificationAndTheUpdateDialog() throws Exception {
        VersionActivity version = checkFor(19);
        AlertDialog dialog = awaitDialog();
        assertEquals(version.getString(R.string.update_new_version), message(dialog));
        // The update notification has id 11, and its content intent targets APKDownloadService.
        Notification n = shadowOf(notifications()).getNotification(11);
        assertNotNull(n);
        assertEquals(APKDownloadService.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // Accepting the update cancels notification 11 and starts the download service.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(shadowOf(notifications()).getNotification(11));
        assertEquals(APKDownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void sameVersionAndServerDownGiveTheirDialogs() throws Exception {
        VersionActivity version = checkFor(18);
        assertEquals(version.getString(R.string.update_no_new_version), message(awaitDialog()));
        assertNull(shadowOf(notifications()).getNotification(11));

        // With the server stopped, the same activity's next check must show the error message
        // instead.
        updateServer.stop();
        version.findViewById(R.id.version_koushin_button).performClick();
        assertEquals(version.getString(R.string.update_error_new_version), message(awaitDialog()));
    }

    /** Starts the download as the update dialog does; the archive's signatures match the installed ones or not. */
    APKDownloadService download(boolean ownPackage) throws Exception {
        VersionActivity version = checkFor(19);
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The installed package gets signature 0102. The archive gets the same signature, or 0304
        // when it should count as another package.
        Signature installed = new Signature("0102");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{installed};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{ownPackage ? installed : new Signature("0304")};
        File apk = new File(app.getCacheDir(), "update/update.apk");
        // From here, getPackageArchiveInfo for the download path returns the faked archive. This
        // is set before the service is built below, so it is in place before the download runs.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);

        // The intent that the update dialog started is replayed into a service built by
        // Robolectric, with flags 0 and start id 1.
        Intent start = shadowOf(app).getNextStartedService();
        Dialog updateDialog = ShadowDialog.getLatestDialog();
        APKDownloadService service = Robolectric.buildService(APKDownloadService.class, start).create().startCommand(0, 1).get();
        // The download runs in the foreground under notification id 31 and opens a dialog of its
        // own.
        assertEquals(31, shadowOf(service).getLastForegroundNotificationId());
        assertNotSame("the download dialog", updateDialog, ShadowDialog.getLatestDialog());
        // The loop polls for up to about 5 seconds until the service leaves the foreground, which
        // marks the end of the download.
        for (int i = 0; i < 500 && !shadowOf(service).isForegroundStopped(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        assertTrue(shadowOf(service).isForegroundStopped());
        // When the download ends, notification 31 is removed.
        assertNull(shadowOf(notifications()).getNotification(31));
        return service;
    }

    @Test
    public void ownPackageIsDownloadedAndHandedToTheInstaller() throws Exception {
        download(true);
        File apk = new File(app.getCacheDir(), "update/update.apk");
        assertEquals("PK package", NetworksTest.read(apk));
        // The installer receives a content Uri from the app's file provider, not a file path.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("ixririx.denpacho.fileprovider", install.getData().getAuthority());
    }

    @Test
    public void otherPackageIsDeletedAndTheFailureShown() throws Exception {
        download(false);
        // A signature mismatch deletes the downloaded file, starts no installer and shows the
        // internet-failure message.
        assertFalse(new File(app.getCacheDir(), "update/update.apk").exists());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.koushin_failure_internet), message((AlertDialog) ShadowDialog.getLatestDialog()));
    }
}
