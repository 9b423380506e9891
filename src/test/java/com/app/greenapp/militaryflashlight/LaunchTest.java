/*
 * Robolectric tests of the app's start. Each test builds a Phone with some of camera, flash,
 * magnetic sensor and camera permission missing, and launches BigActivity through it. It then
 * checks the screen shown, the alert dialog raised, and what that dialog's buttons start or
 * finish. The Phone is kept in a field so the After method can close the activity and the service
 * however the test ends, so every test must assign it before launching.
 */
package com.app.greenapp.militaryflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.WindowManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 to 3: launch, the device checks on start, the camera permission. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private Phone phone;

    @After
    public void close() {
        phone.close();
    }

    /**
     * Reads the message of an alert dialog through its Robolectric shadow as a plain string, for
     * contains checks.
     */
    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Clicks a button of the newest alert dialog, then idles the main looper so the work the click
     * posts, such as finishing or starting an activity, has run before the next assertion.
     */
    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Phone.idle();
    }

    @Test
    public void launchShowsTheMainScreenAsStoredInPrefs() {
        phone = new Phone();
        // Values are stored before launch so the activity reads them during setup; commit writes
        // them synchronously.
        phone.prefs.edit()
                .putInt("number", 3).putInt("skin", 2).putBoolean("prfIsSoundOn", false).commit();
        BigActivity activity = phone.launch();

        // Number 3 selects text_3, and skin 2 selects bg_03 and bar_03, so the stored skin index
        // counts from zero while the resource names count from one.
        assertEquals(R.drawable.text_3, Phone.image(activity.findViewById(R.id.sos_image)));
        assertEquals(R.drawable.bg_03, Phone.background(activity.findViewById(R.id.big_background)));
        assertEquals(R.drawable.bar_03, Phone.background(activity.findViewById(R.id.bar_image)));
        assertEquals(R.drawable.btn_sound_off, Phone.image(activity.findViewById(R.id.btn_sound)));
        for (int id : new int[] {R.id.magazin_rotator, R.id.slider_button, R.id.btn_skins, R.id.sos_board}) {
            assertNotNull(activity.findViewById(id));
        }
        // Keep-screen-on is a single bit of the window flags, tested by masking.
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void noCameraShowsTheErrorDialogWhoseOtherAppsButtonFallsBackToTheWebStore() {
        // This phone has no camera, but it has flash, the sensor and the permission.
        phone = new Phone(false, false, true, true);
        // With activity checking on, an intent that nothing resolves cannot start. Only the web
        // search intent registered below resolves, so the negative button must fall back to it.
        shadowOf(phone.app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/search?q=pub:Sample Developer"));
        shadowOf(phone.app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        BigActivity activity = phone.launch();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message(dialog).contains("more advanced camera functionality"));
        // The negative button is the other-apps choice: the started intent's data must equal the
        // web search address, and the activity must then be finishing.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noFlashShowsTheErrorDialogWhoseCloseButtonFinishes() {
        // A camera without flash gives a different message, and its positive button closes the
        // app.
        phone = new Phone(true, false, true, true);
        BigActivity activity = phone.launch();

        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).contains("flash LED light"));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noMagneticSensorShowsTheAttentionDialogAndNoCalibration() {
        // Without a magnetic sensor no service is built, and a titled warning replaces the
        // calibration dialog, so no fragment is found under the tag dialog.
        phone = new Phone(true, true, false, true);
        BigActivity activity = phone.launch();

        assertEquals("ATTENTION !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void calibrationShowsOnTheFirstStartOnlyAndClosesOnATap() {
        // A full phone with no stored calibrate value, so this launch is a first start.
        phone = new Phone();
        BigActivity activity = phone.launch();

        DialogFragment calibrate = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(calibrate instanceof CalibrateDialog);
        // The default of true makes this check fail unless the launch wrote false.
        assertFalse(phone.prefs.getBoolean("calibrate", true));
        calibrate.getView().findViewById(R.id.calibrate_view).performClick();
        // Dismissal and the click sound do not happen inside the click call, so the test polls
        // with the main looper idled until each holds, failing after five seconds.
        Phone.await("the calibration dialog to close", () -> !calibrate.isAdded());
        Phone.await("the click sound", () -> phone.played(R.raw.click));
        // Closing destroys the first activity while the same preferences stay, so the second
        // launch sees calibrate already false and shows no dialog.
        phone.close();

        activity = phone.launch();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void aMissingPermissionIsRequestedAndADenialOffersToTryAgainOrClose() {
        // The camera permission is not granted, so launch asks for it; the test plays the user's
        // answers by calling the result callback itself.
        phone = new Phone(true, true, true, false);
        BigActivity activity = phone.launch();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // A rationale flag of true marks a denial the user may still reverse, which leads to the
        // try-again dialog.
        shadowOf(phone.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).contains("try again and allow"));
        // The last request object is kept so the next assertion can show that the positive button
        // made a fresh request.
        Object first = shadowOf(activity).getLastRequestedPermission();
        click(DialogInterface.BUTTON_POSITIVE);
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());

        // A second denial brings the same dialog, and this time its negative button closes the
        // app.
        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPermissionDeniedForGoodLeadsToTheAppsSettingsPage() {
        // The rationale flag stays at its default of false here, so the denial counts as permanent
        // and the dialog points to settings instead.
        phone = new Phone(true, true, true, false);
        BigActivity activity = phone.launch();
        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});

        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).contains("go to the app's Settings"));
        click(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The details page opens for this app, through a package: URI built from the activity's
        // own package name.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getData().toString());
    }
}
