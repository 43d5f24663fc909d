/*
 * Robolectric tests that drive MainActivity's start-up sequence: the terms dialog, a permission
 * request, the folder picker and, with the app lock on, the device credential. Each refusal must
 * finish the activity, and the full path must create a Denpacho folder and start ConnectService.
 * The preference keys kiyaku_agree, set_app_load_password and set_login_service steer that
 * sequence. Launching, clicking dialog buttons and idling come from AppTestBase.
 */
package ixririx.denpacho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void firstRunGoesThroughEveryStepAndStartsTheService() throws Exception {
        MainActivity main = firstRun(null);
        // The first run creates a Denpacho folder inside the folder the picker handed back.
        assertTrue(new File(picked, "Denpacho").isDirectory());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ConnectService.class.getName(), service.getComponent().getClassName());
        assertTrue(main.findViewById(R.id.main_empty).isShown());

        // A second process must find every answer already stored, so it shows no dialog and goes
        // straight to starting the service.
        newProcess();
        launch();
        assertFalse("no step is asked again", dialog().isShowing());
        assertEquals(ConnectService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void disagreeingToTheTermsCloses() {
        MainActivity main = launch();
        // Refusing the terms finishes the activity and leaves kiyaku_agree unset, so the terms are
        // asked again on the next launch.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("kiyaku_agree", false));
    }

    @Test
    public void refusedPermissionShowsTheErrorAndCloses() {
        MainActivity main = launch();
        // The first click accepts the terms and the second confirms the dialog that comes before
        // the permission request.
        click(DialogInterface.BUTTON_POSITIVE);
        click(DialogInterface.BUTTON_POSITIVE);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        // Four permissions are requested together in one call.
        assertEquals(4, asked.length);
        main.onRequestPermissionsResult(1, asked, new int[asked.length]);
        // Idling lets the error dialog that follows the result appear; confirming it then finishes
        // the activity.
        idle();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void cancelledFolderPickerShowsTheErrorAndCloses() {
        // Permissions are granted beforehand, so the sequence goes from the terms straight to the
        // folder dialog.
        grantPermissions();
        MainActivity main = launch();
        click(DialogInterface.BUTTON_POSITIVE);           // terms
        click(DialogInterface.BUTTON_POSITIVE);           // folder dialog
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        // A cancelled result with no data stands for backing out of the picker.
        shadowOf(main).receiveResult(picker, Activity.RESULT_CANCELED, null);
        idle();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        // No service starts when the sequence stops before the end.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Launches with the app lock on and a secure lock screen. */
    MainActivity launchWithAppLock() {
        // commit() stores the value synchronously, so MainActivity reads it when it is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("set_app_load_password", true).commit();
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // The keyguard and the device are both marked secure, so the app can ask for the device
        // credential.
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);
        MainActivity main = launch();
        return main;
    }

    @Test
    public void appLockAsksForTheDeviceCredentialAndClosesWhenItFails() {
        MainActivity main = launchWithAppLock();
        Intent credential = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, credential.getAction());
        // A cancelled credential finishes the activity at once, with no error dialog in between.
        shadowOf(main).receiveResult(credential, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void appLockAsksForTheTermsOnlyAfterTheDeviceCredential() {
        MainActivity main = launchWithAppLock();
        // Before the credential result arrives, no dialog has been shown at all.
        assertNull("nothing before the credential", ShadowDialog.getLatestDialog());
        Intent credential = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(credential, Activity.RESULT_OK, null);
        idle();
        // Exactly one dialog is shown after the credential succeeds, so the terms do not appear
        // twice.
        assertEquals("the terms, once", 1, ShadowDialog.getShownDialogs().size());
        // The text of the positive button identifies the shown dialog as the terms dialog.
        assertEquals(main.getString(R.string.main_kiyaku_agree),
                ((android.support.v7.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void serviceSwitchedOffLeavesTheAppDisabled() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("set_login_service", false).commit();
        MainActivity main = firstRun(null);
        // With set_login_service off, the full first run ends with the disabled title and starts
        // no service.
        assertEquals(main.getString(R.string.app_title_disabled), main.getTitle().toString());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
