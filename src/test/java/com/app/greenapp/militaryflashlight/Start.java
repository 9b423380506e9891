package com.app.greenapp.militaryflashlight;

import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app on the Robolectric host (README's start command): the phone's part, then
 * BigActivity launched and left to run a moment with its log on stdout, then closed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        Phone phone = new Phone();
        BigActivity activity = phone.launch();
        Phone.run(3000);
        System.out.println("camera open: " + (Phone.flashMode() != null) + "; torch: flash mode " + Phone.flashMode()
                + "; MagnetService listening: " + shadowOf(phone.sensors).hasListener(phone.magnetService));
        for (int id : new int[] {R.id.magazin_rotator, R.id.slider_button}) {
            System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                    + ((Phone.Screen) ((SurfaceView) activity.findViewById(id)).getHolder()).frames + " frames drawn");
        }
        phone.close();
    }
}
