/*
 * Robolectric tests of the torch. The Phone's camera shadow records the Camera the app opens, and
 * its flash mode is polled to see the torch go on and off. Touches go straight to the slider and
 * rotator surface views, whose draw loops run on the fake display, so results are awaited rather
 * than read at once. A tap near the top of the slider lights the torch, a tap near the bottom
 * darkens it, and a tap in the middle does nothing. Rotator drags step the stored number from 0 to
 * 10, wrapping both ways.
 */
package com.app.greenapp.militaryflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 4 and 5: the torch, the slider that switches it, and the rotator that sets its mode. */
@RunWith(RobolectricTestRunner.class)
public class TorchTest {
    private static final String TORCH = Camera.Parameters.FLASH_MODE_TORCH;
    private static final String OFF = Camera.Parameters.FLASH_MODE_OFF;
    /**
     * A new Phone is built for each test instance, and the After method closes it.
     */
    private final Phone phone = new Phone();
    private BigActivity activity;

    @After
    public void close() {
        phone.close();
    }

    /**
     * Polls until the camera's flash mode equals the wanted one; flashMode is null while no camera
     * is held.
     */
    private void awaitFlash(String mode) {
        Phone.await("flash mode " + mode, () -> mode.equals(Phone.flashMode()));
    }

    /**
     * A press and a release at one point of the slider, at x 40 and the given y.
     */
    private void tap(float y) {
        View slider = activity.findViewById(R.id.slider_button);
        Phone.touch(slider, MotionEvent.ACTION_DOWN, 40, y);
        Phone.touch(slider, MotionEvent.ACTION_UP, 40, y);
    }

    /** Drags the rotator by dx a frame until the number leaves the given image, then stops. */
    private void spin(float dx, int from) {
        View rotator = activity.findViewById(R.id.magazin_rotator);
        View number = activity.findViewById(R.id.sos_image);
        // The first move of dx starts the spin, and the drag only ends once the number image has
        // changed from the given one.
        Phone.touch(rotator, MotionEvent.ACTION_DOWN, 100, 10);
        Phone.touch(rotator, MotionEvent.ACTION_MOVE, 100 + dx, 10);
        Phone.await("the number to change", () -> Phone.image(number) != from);
        // A second move to the same point adds no travel before the finger lifts.
        Phone.touch(rotator, MotionEvent.ACTION_MOVE, 100 + dx, 10);
        Phone.touch(rotator, MotionEvent.ACTION_UP, 100 + dx, 10);
    }

    /** Whether the slider's last frame shows the image where the thumb stands when on. */
    private boolean sliderShows(int image) {
        // Pixel (0,0) of the decoded image is compared with pixel (20,20) of the slider's last
        // posted frame; before any frame is posted the answer is false.
        int colour = BitmapFactory.decodeResource(activity.getResources(), image).getPixel(0, 0);
        Bitmap frame = ((Phone.Screen) ((SurfaceView) activity.findViewById(R.id.slider_button)).getHolder()).shown;
        return frame != null && frame.getPixel(20, 20) == colour;
    }

    @Test
    public void theTorchLightsOnResumeAndTheSliderSwitchesIt() {
        activity = phone.launch();
        // Resume lights the torch, plays the power sound and draws the slider in its on position.
        awaitFlash(TORCH);
        Phone.await("the power sound", () -> phone.played(R.raw.power));
        Phone.await("the slider's on image", () -> sliderShows(R.drawable.slider_on));

        // A tap low on the slider, at y 180, switches the torch off and stores flashOn false; a
        // tap high, at y 20, switches it back on and stores true.
        tap(180);
        awaitFlash(OFF);
        Phone.await("flashOn stored", () -> !phone.prefs.getBoolean("flashOn", true));
        tap(20);
        awaitFlash(TORCH);
        assertTrue(phone.prefs.getBoolean("flashOn", false));
    }

    @Test
    public void aTapInTheMiddleDoesNothingAndADragPastTheMiddleSwitches() {
        activity = phone.launch();
        awaitFlash(TORCH);
        // A tap at y 100, the middle, must leave the torch lit for 300 ms.
        tap(100);
        Phone.run(300);
        assertEquals(TORCH, Phone.flashMode());

        View slider = activity.findViewById(R.id.slider_button);
        // The drag runs from y 20 down to 120 in steps of 20, with 50 ms of running after each
        // move so the slider's loop sees each position. It crosses the middle and switches the
        // torch off.
        Phone.touch(slider, MotionEvent.ACTION_DOWN, 40, 20);
        for (int y = 40; y <= 120; y += 20) {
            Phone.touch(slider, MotionEvent.ACTION_MOVE, 40, y);
            Phone.run(50);
        }
        Phone.touch(slider, MotionEvent.ACTION_UP, 40, 120);
        awaitFlash(OFF);
    }

    @Test
    public void aStoredOffKeepsTheTorchDarkOnResume() {
        // With flashOn stored as false, the camera is still opened on resume but never set to
        // torch.
        phone.prefs.edit().putBoolean("flashOn", false).commit();
        activity = phone.launch();
        Phone.await("the camera", () -> Phone.Torch.opened != null);
        Phone.run(300);
        assertFalse(TORCH.equals(Phone.flashMode()));
    }

    @Test
    public void aCameraHeldElsewhereShowsTheErrorDialog() {
        // A busy camera makes the shadow's open throw, and the app answers with the LED error
        // dialog.
        Phone.Torch.busy = true;
        activity = phone.launch();
        Phone.await("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("hard time connecting with your LED flash"));
    }

    @Test
    public void pauseStoresTheNumberReleasesTheCameraAndStopsTheLight() {
        activity = phone.launch();
        awaitFlash(TORCH);
        // One step up from 0 gives 1; pausing stores 1 and releases the camera, so flashMode reads
        // null.
        spin(2, R.drawable.text_0);
        assertEquals(R.drawable.text_1, Phone.image(activity.findViewById(R.id.sos_image)));
        phone.controller.pause();

        assertEquals(1, phone.prefs.getInt("number", 0));
        assertNull(Phone.flashMode());
    }

    @Test
    public void theRotatorStepsTheNumberUpAndDownWrappingAtTheEnds() {
        // Stored 10 is the top: one step up wraps to 0 with the rotator sound, and one step down
        // from 0 wraps back to 10.
        phone.prefs.edit().putInt("number", 10).commit();
        activity = phone.launch();
        spin(2, R.drawable.text_10);
        assertEquals(R.drawable.text_0, Phone.image(activity.findViewById(R.id.sos_image)));
        Phone.await("the rotator sound", () -> phone.played(R.raw.rotator));
        spin(-2, R.drawable.text_0);
        assertEquals(R.drawable.text_10, Phone.image(activity.findViewById(R.id.sos_image)));
    }

    @Test
    public void numberZeroKeepsTheTorchLitAndAStrobeNumberAlternates() {
        activity = phone.launch();
        awaitFlash(TORCH);
        // At number 0 the mode is sampled thirty times, 20 ms apart, and must stay torch
        // throughout.
        for (int i = 0; i < 30; i++) {
            Phone.run(20);
            assertEquals(TORCH, Phone.flashMode());
        }
        // At number 1 the mode must go off, on and off again, each state awaited in turn.
        spin(2, R.drawable.text_0);
        awaitFlash(OFF);
        awaitFlash(TORCH);
        awaitFlash(OFF);
    }
}
