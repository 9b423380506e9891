/*
 * Robolectric tests of the main screen's menu. They cover the sound toggle, the skins dialog with
 * its six skin buttons and its cross, the dialog's seventh and eighth buttons for an invite and
 * the store page, and how the magnet service lives and stops with the activity. Each test launches
 * a full Phone, opens the dialog through the skins button where needed, and waits on the main
 * looper for results that arrive asynchronously. The After method closes the activity and the
 * service.
 */
package com.app.greenapp.militaryflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.LinearLayout;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 to 10: sound, skins, store page, invite, magnet service. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * The skin button ids in order; a skin's stored index is its position here, so index 1 is
     * second.
     */
    private static final int[] SKINS = {R.id.first, R.id.second, R.id.third, R.id.fourth, R.id.fifth, R.id.sixth};
    /**
     * JUnit builds a new instance for each test, so each test gets its own Phone.
     */
    private final Phone phone = new Phone();
    private BigActivity activity;

    @After
    public void close() {
        phone.close();
    }

    /**
     * Opens the skins dialog, waits until a CustomDialog sits under the fragment tag dialog, and
     * returns its root view for finding buttons.
     */
    private View skinDialog() {
        activity.findViewById(R.id.btn_skins).performClick();
        Phone.await("the skin dialog", () ->
                activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof CustomDialog);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
    }

    /**
     * A skin counts as marked when the second child of its button layout is visible.
     */
    private static boolean marked(View dialog, int skin) {
        return ((LinearLayout) dialog.findViewById(skin)).getChildAt(1).getVisibility() == View.VISIBLE;
    }

    /**
     * Waits until the tag dialog no longer holds a CustomDialog.
     */
    private void awaitClosed() {
        Phone.await("the skin dialog to close", () ->
                !(activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof CustomDialog));
    }

    @Test
    public void theSoundButtonMutesAndUnmutesWithItsClickAlwaysHeard() {
        activity = phone.launch();
        View sound = activity.findViewById(R.id.btn_sound);
        // Muting swaps the icon and stores false at once, yet this click's own sound still plays.
        sound.performClick();
        assertEquals(R.drawable.btn_sound_off, Phone.image(sound));
        assertFalse(phone.prefs.getBoolean("prfIsSoundOn", true));
        Phone.await("the click sound", () -> phone.played(R.raw.click));

        // Forgetting earlier players makes the next check see only sounds started after muting.
        phone.players.clear();
        skinDialog();
        // 200 ms of main-thread running gives any click sound time to start.
        Phone.run(200);
        assertFalse(phone.played(R.raw.click));

        // Unmuting restores the on icon and stores true.
        sound.performClick();
        assertEquals(R.drawable.btn_sound_on, Phone.image(sound));
        assertTrue(phone.prefs.getBoolean("prfIsSoundOn", false));
    }

    @Test
    public void aSkinChoiceIsStoredShownAndMarkedThenTheDialogCloses() {
        // Stored skin 1 must show the second button as marked when the dialog opens.
        phone.prefs.edit().putInt("skin", 1).commit();
        activity = phone.launch();
        View dialog = skinDialog();
        assertTrue(marked(dialog, R.id.second));

        // Two taps are made: the first choice, third, is stored as 2, its skin is shown and only
        // it is marked, while the tap on fifth leaves no trace.
        dialog.findViewById(R.id.third).performClick();
        dialog.findViewById(R.id.fifth).performClick();
        assertTrue(marked(dialog, R.id.third));
        for (int skin : SKINS) {
            assertEquals(skin == R.id.third, marked(dialog, skin));
        }
        assertEquals(2, phone.prefs.getInt("skin", 0));
        Phone.await("the new skin", () ->
                Phone.background(activity.findViewById(R.id.big_background)) == R.drawable.bg_03);
        assertEquals(R.drawable.bar_03, Phone.background(activity.findViewById(R.id.bar_image)));
        awaitClosed();
    }

    @Test
    public void theCrossClosesTheSkinDialog() {
        activity = phone.launch();
        // The cross closes the dialog without storing anything, so the skin read back is still the
        // default 0.
        skinDialog().findViewById(R.id.cross).performClick();
        awaitClosed();
        assertEquals(0, phone.prefs.getInt("skin", 0));
    }

    @Test
    public void theEighthButtonOpensTheStorePage() {
        activity = phone.launch();
        // The eighth button opens the app's store page through a view intent on a market URI for
        // the app's package.
        skinDialog().findViewById(R.id.eight).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=military.flashlight.app", store.getDataString());
    }

    @Test
    public void theSeventhButtonSendsAnInviteWhoseFailureIsToldAndSuccessIsNot() {
        activity = phone.launch();
        // The seventh button starts a chooser for a result, with request code 0. The chooser wraps
        // a send intent whose text holds the app's store details address.
        skinDialog().findViewById(R.id.seventh).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=military.flashlight.app"));

        // Success must raise no toast. It is checked before the cancellation, because the failure
        // toast would otherwise be the latest.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertNull(ShadowToast.getLatestToast());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.invite_send_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMagnetServiceListensWhileTheRotatorDrawsAndStopsOnPause() {
        activity = phone.launch();
        // Binding is asynchronous, so the test waits until the service registers on the magnetic
        // sensor, then checks that the service was also started.
        Phone.await("the magnet listener", () -> shadowOf(phone.sensors).hasListener(phone.magnetService, phone.magnet));
        assertEquals(MagnetService.class.getName(),
                shadowOf(phone.app).getNextStartedService().getComponent().getClassName());

        // Pausing removes the listener at once, while the service stop has to be awaited.
        phone.controller.pause();
        assertFalse(shadowOf(phone.sensors).hasListener(phone.magnetService));
        Phone.await("the service to stop", () -> shadowOf(phone.app).getNextStoppedService() != null);
    }
}
