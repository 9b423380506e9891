/*
 * Draws a vertical on/off slider on a transparent SurfaceView from a background thread; the thumb
 * in the upper half means light on, in the lower half off. surfaceCreated decodes the background
 * and both thumb images. surfaceChanged scales them to the surface, recycles the sources and
 * starts AnimationThread. surfaceDestroyed clears running and joins the thread before recycling
 * the scaled bitmaps. Touch handling on the UI thread writes thumbOffset, touching and
 * snapRequested, and the draw loop reads them each frame without a lock to move, snap and clamp
 * the thumb, play the power sound and switch the light through BigActivity.
 */
package com.app.greenapp.militaryflashlight;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Displays slider, draws it's background, thumb, slider
 */
public class SliderView extends SurfaceView implements SurfaceHolder.Callback {
    private int width;
    private int height;
    private int thumbWidth;
    private int thumbHeight;

    private SurfaceHolder holder;
    /**
     * Written on the UI thread and read by the draw loop, hence volatile; the AnimationThread
     * constructor sets it true and surfaceDestroyed sets it false.
     */
    private volatile boolean running;
    private AnimationThread animThread;
    private boolean backgroundDirty = false;
    private int pendingBackground;
    private Bitmap backgroundSource;
    private Bitmap background;
    private Bitmap offSource;
    private Bitmap offThumb;
    private Bitmap onSource;
    private Bitmap onThumb;
    /**
     * Y of the last ACTION_DOWN, compared on release to tell a tap from a drag.
     */
    private float downY;
    private boolean touching;
    /**
     * Set 150 ms after release so the loop snaps a thumb resting in the middle band; cleared once
     * the thumb reaches either end.
     */
    private boolean snapRequested;
    /**
     * While false, the next frame moves the thumb to the top and marks the light on, then sets it
     * true.
     */
    private boolean positionInitialized;
    /**
     * Last two coordinates
     */
    private final float[] touchHistory;
    /**
     * Thumb offset in pixels
     */
    private float thumbOffset;
    private BigActivity activity;

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Placing the surface above the window with a translucent format lets cleared pixels show
        // the layout beneath.
        setZOrderOnTop(true);
        holder = getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.TRANSLUCENT);
        touchHistory = new float[2];
    }

    /**
     * Replaces the unstarted thread built in surfaceCreated; the constructor sets running true
     * before start.
     */
    private void startAnimation() {
        animThread = new AnimationThread(holder);
        animThread.start();
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * Slider can be set to off or on position, that's all
     */
    private void setOffPos(boolean off) {
        // Does nothing unless a thread exists and running is true; otherwise the thumb snaps to
        // the bottom for off or the top for on.
        if (off) {
            if (animThread == null) {
                return;
            }
            if (!animThread.isRunning()) {
                return;
            }
            animThread.snapThumb(true);
        } else {
            if (animThread == null) {
                return;
            }
            if (!animThread.isRunning()) {
                return;
            }
            animThread.snapThumb(false);
        }
    }

    /**
     * Resizes background
     */
    public Bitmap scaleBitmap(Bitmap source, int newWidth, int newHeight) {
        // Scales about the centre so the source fills the new size exactly. Example: 100x200 into
        // 50x100 gives factors 0.5 and 0.5 and centre (25,50). The source is drawn at (-25,-50),
        // which the scale maps to (0,0), and its far corner (75,150) maps to (50,100).
        Bitmap result = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        float widthCoefficient = ((float) newWidth) / source.getWidth();
        float heightCoefficient = ((float) newHeight) / source.getHeight();
        float centerX = ((float) newWidth) / 2;
        float centerY = ((float) newHeight) / 2;
        Matrix matrix = new Matrix();
        matrix.setScale(widthCoefficient, heightCoefficient, centerX, centerY);
        Canvas canvas = new Canvas(result);
        canvas.setMatrix(matrix);
        canvas.drawBitmap(source,
                centerX - source.getWidth() / 2, centerY - source.getHeight() / 2,
                new Paint(Paint.FILTER_BITMAP_FLAG)
        );
        return result;
    }

    /**
     * Dragging slider
     */
    @Override
    public boolean onTouchEvent(MotionEvent eventObject) {
        // The raw action is compared, so only down, move, cancel and up are handled; any other
        // value, multi-touch ones included, returns false.
        int what = eventObject.getAction();
        float y = eventObject.getY();
        if (what == MotionEvent.ACTION_DOWN) {
            touching = true;
            downY = y;
            // Both samples start at the down point, so the first move delta is measured from it.
            touchHistory[0] = y;
            touchHistory[1] = y;
            return true;
        }
        if (what == MotionEvent.ACTION_MOVE) {
            touching = true;
            touchHistory[0] = touchHistory[1];
            touchHistory[1] = y;
            // The delta between the last two samples is added to the pending offset. Example:
            // samples 200 then 212 give 12 px downward. The draw loop adds it once and then
            // zeroes it.
            thumbOffset += touchHistory[1] - touchHistory[0];
            return true;
        }
        if (what == MotionEvent.ACTION_CANCEL) {
            thumbOffset = 0;
            return true;
        }
        if (what != MotionEvent.ACTION_UP) {
            return false;
        }
        // Because of the delay, a thumb left in the middle band stays there briefly before the
        // loop snaps it.
        touching = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                DebugUtils.sleep(150L);
                snapRequested = true;
            }
        }).start();

        thumbOffset = 0;
        // A finger travel of at least a tenth of the height counts as a drag and is left to the
        // loop's snapping; with height 840 that is 84 px.
        if (Math.abs(downY - y) >= height / 10.0f) {
            return true;
        }
        // A tap in the bottom 30% snaps off, and one in the top 30% snaps on. With height 840 that
        // means y over 588 or under 252; taps between do nothing.
        if (y > height * 0.7f) {
            setOffPos(true);
        } else if (y < height * 0.3f) {
            setOffPos(false);
        }
        return true;
    }

    public void setBackgroundImages(int bgId) {
    }

    /**
     * The loop passes this id to setBackgroundImages on each frame drawn after this call.
     */
    public void setBackgroundImagesPublic(int bgId) {
        pendingBackground = bgId;
        backgroundDirty = true;
    }

    /**
     * Passing false makes the loop reset the thumb to the top with the light marked on; true
     * suppresses that reset.
     */
    public void setOffPosPublic(boolean off) {
        positionInitialized = off;
    }

    /**
     * Thumbs take 80% of the width and 0.5952381 of the height, so a 300x840 surface gives 240x500
     * thumbs. The sources are then recycled and nulled. A second call without a new surfaceCreated
     * therefore fails in scaleBitmap, the exception is caught, and nothing is rescaled or
     * restarted.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        this.width = width;
        this.height = height;
        try {
            background = scaleBitmap(backgroundSource, width, height);
            thumbWidth = (int) (width * 0.8f);
            thumbHeight = (int) (height * 0.5952381f);
            offThumb = Bitmap.createScaledBitmap(offSource, thumbWidth, thumbHeight, true);
            onThumb = Bitmap.createScaledBitmap(onSource, thumbWidth, thumbHeight, true);
            backgroundSource.recycle();
            onSource.recycle();
            offSource.recycle();
            backgroundSource = null;
            offSource = null;
            onSource = null;
            startAnimation();
        } catch (Exception e) {
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Resources resources = getResources();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        backgroundSource = BitmapFactory.decodeResource(resources, R.drawable.slider_bg, options);
        offSource = BitmapFactory.decodeResource(resources, R.drawable.slider_off);
        onSource = BitmapFactory.decodeResource(resources, R.drawable.slider_on);
        animThread = new AnimationThread(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Clearing running ends the loop. join is retried after each interrupt, so the bitmaps
        // below are recycled only once the loop can no longer draw them.
        boolean wait = true;
        running = false;
        while (wait) {
            try {
                animThread.join();
                wait = false;
            } catch (InterruptedException ignore) {
            }
        }
        recycleBitmap(background);
        recycleBitmap(offThumb);
        recycleBitmap(onThumb);
    }

    /**
     * This thread refreshes surface at non ui thread
     * Runs until the stopping variable is inverted
     * Surface wrapper is passed to the thread as parameter
     */
    private class AnimationThread extends Thread {
        private float thumbPos;
        private SurfaceHolder surfaceHolder;
        private boolean active = true;
        private float topLimit;
        private float bottomLimit;
        private boolean switchOn;
        private boolean soundPending;

        AnimationThread(SurfaceHolder surfaceHolder) {
            running = true;
            this.surfaceHolder = surfaceHolder;
            activity = BigActivity.getInstance();
            soundPending = true;
        }

        private void playPowerSound() {
            if (soundPending) {
                soundPending = false;
                activity.playSound(R.raw.power, false);
            }
        }

        private void switchLight(boolean on) {
            DebugUtils.log("switch on: " + on);
            activity.switchOnLight(on);
        }

        private void resetThumbPosition() {
            DebugUtils.log("setLightOnButtonPosition: before ythumb=" + thumbPos);
            thumbPos = topLimit;
            DebugUtils.log("setLightOnButtonPosition: after ythumb=" + thumbPos);
        }

        /**
         * Plays the power sound only if the thumb starts in the opposite half. Example: limits 30
         * and 310 give middle 140, so snapping off from 100 plays it (100 < 170) and puts the
         * thumb at 310.
         */
        public void snapThumb(boolean off) {
            float middle = (bottomLimit - topLimit) / 2;
            if (off) {
                if (thumbPos < topLimit + middle) {
                    playPowerSound();
                }
                thumbPos = bottomLimit;
            } else {
                if (thumbPos > bottomLimit - middle) {
                    playPowerSound();
                }
                thumbPos = topLimit;
            }
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Does drawing
         */
        @Override
        public void run() {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            // 10% padding from the sides of the display
            float xOffset = width * 0.1f;
            // Stop 10% below the last section from the top
            bottomLimit = height - xOffset - offThumb.getHeight();
            // Stop 10% in from the last section at the top
            topLimit = xOffset;
            // Thumb travel distance
            float thumbTravel = bottomLimit - topLimit;
            // threshold after which start moving thumb on thesame side
            float sureThreshold = 0.2f * thumbTravel;
            // Example: width 300, height 840 and a 500 px thumb give padding 30, limits 30 and
            // 310, travel 280 and threshold 56. The same 30 px on the left centres the 240 px
            // thumb.
            float xThumb = xOffset;
            // lets animate from bottom
            thumbPos = bottomLimit;
            // no lock used
            while (running) {

                // The reset marks the light on without calling switchLight, so no switch is sent
                // for it.
                if (!positionInitialized) {
                    resetThumbPosition();
                    positionInitialized = true;
                    switchOn = true;
                }
                Canvas canvas = null;
                // Any exception or error in a frame is caught and the loop goes on; if lockCanvas
                // returns null, the frame is skipped without posting.
                try {
                    canvas = surfaceHolder.lockCanvas(null);
                    // The translucent surface is cleared each frame so that earlier thumb
                    // positions do not remain.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    if (backgroundDirty) {
                        setBackgroundImages(pendingBackground);
                    }
                    canvas.drawBitmap(background, 0, 0, paint);
                    // Snapping runs only with no pending offset and no finger down. With the
                    // example limits, a thumb at 170 to 309 moves 56 px down per frame if over 198
                    // or after snapRequested. One at 31 to 169 moves 56 px up if under 142 or
                    // after snapRequested, so from 142 to 198 it waits for the release delay.
                    if (thumbOffset == 0 && !touching) {
                        if (topLimit + thumbTravel * 0.5f <= thumbPos && thumbPos < bottomLimit) {
                            // bottom half
                            if (thumbPos > topLimit + thumbTravel * 0.6f || snapRequested) {
                                thumbOffset = sureThreshold;
                            }
                        } else if (topLimit < thumbPos && thumbPos < topLimit + thumbTravel * 0.5f
                                && (thumbPos < topLimit + thumbTravel * 0.4f || snapRequested)) {
                            // top half
                            thumbOffset = -sureThreshold;
                        }
                    }
                    // reset the power sound
                    if (thumbPos > topLimit + thumbTravel * 0.8f
                            || topLimit + sureThreshold > thumbPos) {
                        // Rearms the sound once the thumb is past 80% of travel or within the
                        // threshold of the top (over 254 or under 86 in the example). The drag
                        // check below plays it only between those values, so each pass through the
                        // middle band plays it once.
                        soundPending = true;
                    }
                    float to = thumbOffset;
                    // play the power sound while dragging
                    if (touching) {
                        if (topLimit + sureThreshold < thumbPos && thumbPos < topLimit + thumbTravel * 0.8f) {
                            playPowerSound();
                        }
                    }
                    // Clamping keeps a 56 px step from overshooting an end.
                    thumbPos += to;
                    // clip thumb position
                    if (thumbPos < topLimit) {
                        thumbPos = topLimit;
                    } else if (thumbPos > bottomLimit) {
                        thumbPos = bottomLimit;
                    }
                    // disallow continuing thumb animation
                    if (thumbPos == bottomLimit || thumbPos == topLimit) {
                        // Clearing here means a later release must set the flag again before a
                        // middle-band thumb snaps.
                        snapRequested = false;
                    }
                    // decide what picture to draw; at the lower side always draw off
                    if (thumbPos > topLimit + thumbTravel * 0.5f) {
                        // The light is switched only when the thumb crosses the midpoint; switchOn
                        // remembers the last state sent.
                        if (switchOn) {
                            switchLight(false);
                        }
                        switchOn = false;
                        canvas.drawBitmap(offThumb, xThumb, thumbPos, paint);
                    } else {
                        if (!switchOn) {
                            switchLight(true);
                        }
                        switchOn = true;
                        // onThumb is drawn unless isFlashError() returns true, when offThumb
                        // is drawn.
                        if (!activity.isFlashError()) {
                            canvas.drawBitmap(onThumb, xThumb, thumbPos, paint);
                        } else {
                            canvas.drawBitmap(offThumb, xThumb, thumbPos, paint);
                        }
                    }
                    // Zeroing makes each offset, from touch or from snapping, apply to exactly one
                    // frame.
                    thumbOffset = 0;
                } catch (Exception e) {
                } catch (Throwable e) {
                } finally {
                    if (canvas != null) {
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }
            }

        }


    }
}
