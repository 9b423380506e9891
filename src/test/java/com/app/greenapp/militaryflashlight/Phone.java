package com.app.greenapp.militaryflashlight;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Plays the phone's part on the Robolectric host, each piece that Robolectric lacks: a camera
 * with flash, a magnetic field sensor, the camera permission, media info for the sounds, the real
 * MagnetService's binder, and a display that makes the surfaces' callbacks and hands their draw
 * loops a canvas. Its shadows are named in robolectric.properties.
 */
public class Phone {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("replayflashprefs", Context.MODE_PRIVATE);
    final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    final Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    /** Each MediaPlayer the app creates, in order. */
    final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    MagnetService magnetService;
    private ServiceController<MagnetService> service;
    ActivityController<BigActivity> controller;

    /** A phone with camera, flash and magnetic sensor, the camera permission granted. */
    Phone() {
        this(true, true, true, true);
    }

    Phone(boolean camera, boolean flash, boolean sensor, boolean granted) {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
        packages.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        if (sensor) {
            shadowOf(sensors).addSensor(magnet);
            service = Robolectric.buildService(MagnetService.class).create();
            magnetService = service.get();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, MagnetService.class),
                    magnetService.onBind(new Intent(app, MagnetService.class)));
        }
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        Torch.opened = null;
        Torch.busy = false;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** Launches the app and shows its window: the display creates and sizes its surfaces. */
    BigActivity launch() {
        controller = Robolectric.buildActivity(BigActivity.class).setup();
        idle();
        surfaces(controller.get().getWindow().getDecorView(), true);
        return controller.get();
    }

    /** Hides the window (its surfaces are destroyed), then pauses, stops and destroys the app. */
    void close() {
        if (controller != null) {
            surfaces(controller.get().getWindow().getDecorView(), false);
            controller.pause().stop().destroy();
            idle();
            controller = null;
        }
        if (service != null) {
            service.unbind().destroy();
            service = null;
        }
    }

    private static void surfaces(View view, boolean shown) {
        if (view instanceof SurfaceView) {
            Screen holder = (Screen) ((SurfaceView) view).getHolder();
            holder.width = view.getWidth();
            holder.height = view.getHeight();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                if (shown) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, holder.width, holder.height);
                } else {
                    callback.surfaceDestroyed(holder);
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfaces(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the app's main thread until the condition holds, five seconds at the most. */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            DebugUtils.sleep(10);
        }
    }

    /** Runs the app's main thread for the given time. */
    static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            DebugUtils.sleep(10);
        }
    }

    static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The torch's flash mode, or null while the app holds no camera. */
    static String flashMode() {
        Camera camera = Torch.opened;
        return camera == null || shadowOf(camera).isReleased() ? null : camera.getParameters().getFlashMode();
    }

    /** The drawable resource an ImageView shows. */
    static int image(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static final EnumSet<ShadowMediaPlayer.State> STARTED = EnumSet.of(ShadowMediaPlayer.State.STARTED,
            ShadowMediaPlayer.State.PLAYBACK_COMPLETED, ShadowMediaPlayer.State.STOPPED, ShadowMediaPlayer.State.END);

    /** Whether the app started a MediaPlayer on the sound. */
    boolean played(int sound) {
        for (ShadowMediaPlayer player : players) {
            if (player.getSourceResId() == sound && STARTED.contains(player.getState())) {
                return true;
            }
        }
        return false;
    }

    /** The camera: it records the one the app opens, and refuses while another app holds it. */
    @Implements(Camera.class)
    public static class Torch extends ShadowCamera {
        static volatile Camera opened;
        static volatile boolean busy;

        @Implementation
        protected static Camera open() {
            if (busy) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            opened = ShadowCamera.open(0);
            return opened;
        }
    }

    /** A surface view's holder on the display: each frame waits for the display, as vsync does. */
    @Implements(SurfaceView.class)
    public static class Display extends ShadowSurfaceView {
        private final Screen screen = new Screen();

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return screen;
        }
    }

    static class Screen extends ShadowSurfaceView.FakeSurfaceHolder {
        int width;
        int height;
        volatile int frames;
        /** The last frame posted. */
        volatile Bitmap shown;
        private Bitmap drawing;

        @Override
        public Canvas lockCanvas(Rect dirty) {
            DebugUtils.sleep(16);
            drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            return new Canvas(drawing);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            shown = drawing;
            frames++;
        }
    }
}
