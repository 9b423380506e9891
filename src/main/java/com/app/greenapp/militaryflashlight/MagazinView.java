/*
 * Draws a rotator that scrolls sideways on a SurfaceView and turns finger drags into activity
 * events. surfaceCreated decodes the source bitmaps. surfaceChanged scales them to the surface and
 * starts a RotationThread, which redraws frames until surfaceDestroyed clears running and joins
 * it. Touch handling on the UI thread writes scrollOffset, released and releaseVelocity. The
 * drawing thread reads these each frame to move three tiled copies of the rotator and to coast
 * after release. Each time the movement adds up to more than a fifth of the width, the activity
 * gets a sound and a slider change.
 */
package com.app.greenapp.militaryflashlight;

import android.support.v4.view.MotionEventCompat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Random;

public class MagazinView extends SurfaceView implements SurfaceHolder.Callback{

    private Bitmap backgroundBitmap;
    private Bitmap tempBackgroundBitmap;//the temp bg
    private Bitmap rotatorBitmap;
    private Bitmap overlayBitmap;

    private Bitmap rotatorBitmap1;
    private Bitmap rotatorBitmap2;
    private Bitmap rotatorBitmap3;
    private Bitmap scaledBackground;
    private Bitmap scaledOverlay;

    private final SurfaceHolder holder;

    private boolean released;
    /**
     * Pixels added to the rotator positions each frame. Touch handling sets it, and the drawing
     * thread shrinks it while coasting after release.
     */
    private float scrollOffset;
    private float scrollStep;
    private boolean backgroundChangePending = false;
    /**
     * The scrollOffset captured at ACTION_UP. Each coasting frame subtracts a forty-fifth of it
     * from scrollOffset.
     */
    private float releaseVelocity;
    private int viewWidth;
    private int viewHeight;
    /**
     * Holds the previous and current finger x, whose difference is the movement for one
     * ACTION_MOVE.
     */
    private float[] touchPoints;
    /**
     * Volatile because surfaceDestroyed writes it on the UI thread while the drawing loop reads
     * it. Constructing a RotationThread sets it back to true.
     */
    private volatile boolean running;
    private BigActivity activity;
    private RotationThread rotationThread;
    private int backgroundIndex;

    /**
     * The horizontal physical dpi, used to cap how far a single move event can scroll.
     */
    private final float dpiX;

    public MagazinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.holder = getHolder();
        this.holder.addCallback(this);
        this.touchPoints = new float[2];
        dpiX = this.getResources().getDisplayMetrics().xdpi;
    }

    private void startRotation() {
        rotationThread = new RotationThread(holder);
        rotationThread.start();
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }
    
    //scroll offset changes on touch events and the rotator's movement is based on it
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        int action = MotionEventCompat.getActionMasked(event);
        if(action == MotionEvent.ACTION_DOWN){
            released = false;
            releaseVelocity = 0;
            // Zeroing the offset on ACTION_DOWN stops any coasting at once. Setting both points to
            // x makes the first move measure from the touch point.
            scrollOffset = 0;
            touchPoints[0] = x;
            touchPoints[1] = x;
            return true;
        } else if (action == MotionEvent.ACTION_MOVE){
            released = false;
            int historySize = event.getHistorySize();
            touchPoints[0] = touchPoints[1];
            touchPoints[1] = x;
            float delta = touchPoints[1] - touchPoints[0];
            float adelta = Math.abs(delta);
            // This float product caps the drag speed. For example, an xdpi of 420 and a width of
            // 1080 give 420*1080/3969 ≈ 114.3 px per move.
            float threshold = dpiX * viewWidth / 3969;

            if (adelta > threshold) {
                // adelta/delta is +1 or -1, so the magnitude is clamped and the sign kept: a delta
                // of -200 becomes about -114.3.
                scrollOffset = threshold * adelta / delta;
            } else {
                scrollOffset = delta;
            }
            return true;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            released = true;
            // With released set and a zero offset, the drawing thread neither coasts nor advances
            // the rotator.
            scrollOffset = 0;
            return true;
        } else if (action == MotionEvent.ACTION_UP){
            released = true;
            // The speed of the last move becomes the starting speed for coasting.
            releaseVelocity = scrollOffset;
            return true;
        } else {
            // Other actions, such as a second pointer, are not consumed.
            return false;
        }
    }
    
    public void setBackgroundImages(int bgId){
    }

    public void setBackgroundImagesPublic(int bgId){
        // The drawing thread passes this index to setBackgroundImages on its next frame and then
        // clears the pending flag.
        backgroundIndex = bgId;
        backgroundChangePending = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        DebugUtils.debug("MagazinView-surfaceChanged : " + width + "x" + viewHeight);
        // Scales the main background if it decoded, and otherwise the temp one. If both are null,
        // the caught NullPointerException leaves scaledBackground as it was.
        if(backgroundBitmap != null){
            scaledBackground = Bitmap.createScaledBitmap(
                    backgroundBitmap,
                    width,
                    height,
                    true);
        } else {
            try{//the temp one
                scaledBackground = Bitmap.createScaledBitmap(
                    tempBackgroundBitmap,
                    width,
                    height,
                    true);
            } catch (NullPointerException e){

            }
        }
        try{
            // Makes three separate full-size copies of the same rotator image, drawn side by side
            // at three x positions.
            rotatorBitmap1 = Bitmap.createScaledBitmap(
                    rotatorBitmap,
                    width,
                    height,
                    true);
            rotatorBitmap2 = Bitmap.createScaledBitmap(
                    rotatorBitmap,
                    width,
                    height,
                    true);
            rotatorBitmap3 = Bitmap.createScaledBitmap(
                    rotatorBitmap,
                    width,
                    height,
                    true);
            scaledOverlay = Bitmap.createScaledBitmap(
                    overlayBitmap,
                    width,
                    height,
                    true);
            //release the unscaled source bitmaps
            backgroundBitmap.recycle();
            tempBackgroundBitmap.recycle();
            rotatorBitmap.recycle();
            overlayBitmap.recycle();
            backgroundBitmap = null;
            tempBackgroundBitmap = null;
            rotatorBitmap = null;
            overlayBitmap = null;
            // This is the last step, so the thread starts only when every scale and recycle above
            // completes. Any exception is swallowed and no thread starts.
            startRotation();
        } catch (Exception e){

        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        DebugUtils.debug("MagazinView-surfaceCreated");
        Resources res = getResources();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        backgroundBitmap = BitmapFactory.decodeResource(res, R.drawable.rotator_bg);
        tempBackgroundBitmap = BitmapFactory.decodeResource(res, R.drawable.rotator_bg_temp);
        rotatorBitmap = BitmapFactory.decodeResource(res, R.drawable.rotator);
        overlayBitmap = BitmapFactory.decodeResource(res, R.drawable.rotate_overlayer);
        // The thread is created but not started here, so surfaceDestroyed always has an object to
        // join. Joining a thread that was never started returns at once.
        rotationThread = new RotationThread(this.holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing running first lets the loop exit. The join then waits for it, so the bitmaps
        // are not recycled while a frame is still drawing them.
        running = false;
        boolean retry = true;
        while(retry){
            try{
                rotationThread.join();
                retry = false;
            } catch (InterruptedException e) {
                //well, try to do it again and again until successful
            }
        }
        // Recycles only the scaled copies, after the drawing thread has ended.
        recycleBitmap(scaledBackground);
        recycleBitmap(rotatorBitmap1);
        recycleBitmap(rotatorBitmap2);
        recycleBitmap(rotatorBitmap3);
        recycleBitmap(scaledOverlay);
    }

    private class RotationThread extends Thread {

        private final SurfaceHolder surfaceHolder;

        RotationThread(SurfaceHolder surfaceHolder){
            running = true;
            this.surfaceHolder = surfaceHolder;
            activity = BigActivity.getInstance();
        }

        @Override
        public void run() {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);

            // Asks the activity to start the magnetometer binding before the first frame.
            activity.startMagnetBinding();
            Canvas c;

            // Holds the x positions of the left, middle and right rotator copies. picturePXX_1 is
            // the anchor, and each frame places the other two a width or two away from it.
            int picturePXX = 0;
            int picturePXX_1 = 0;
            int picturePXX_2 = 0;
            // Movement accumulated since the last sound and slider event.
            float pixelShift = 0;

            while (running) {
                c = null;

                try {
                    c = surfaceHolder.lockCanvas(null);
                    int scrollArea = c.getWidth();
                    viewWidth = scrollArea;

                    boolean isRandom = false;

                    // While coasting, each frame subtracts releaseVelocity/45. A release at 90
                    // steps by 2 and lands exactly on 0 after 45 frames, which ends the motion. If
                    // it overshoots past zero, it is replaced by width/75 in a random direction.
                    if(released){//rotator is not spinning from user's touch
                        if(scrollOffset > 0){
                            scrollStep = releaseVelocity / 45;
                            scrollOffset -= scrollStep;

                            if(scrollOffset < 0){
                                // For example, a width of 1080 gives 14.4 px. Clearing released
                                // below stops further decay, and isRandom makes the frame zero the
                                // offset after applying it once.
                                scrollOffset = viewWidth / 75f;

                                if(new Random().nextBoolean()){//automatic spin randomly goes left or right
                                    scrollOffset *= -1;
                                }
                                released = false;
                                isRandom = true;
                            }
                        } else if (scrollOffset < 0) {
                            scrollStep = releaseVelocity / 45;
                            scrollOffset -= scrollStep;
                            if(scrollOffset > 0) {
                                scrollOffset = viewWidth / 75f;
                                if(new Random().nextBoolean()){
                                    scrollOffset *= -1;
                                }
                                released = false;
                                isRandom = true;
                            }
                        }
                    }

                    if(backgroundChangePending){
                        setBackgroundImages(backgroundIndex);
                        backgroundChangePending = false;
                    }

                    c.drawBitmap(scaledBackground, 0, 0, paint);

                    // The compound assignment truncates to int, so (int)(5 + 0.7) stays 5 and
                    // offsets under one pixel do not move the images.
                    picturePXX += scrollOffset;//update starting point of next frame
                    picturePXX_1 += scrollOffset;
                    picturePXX_2 += scrollOffset;
                    // When moving right, the anchor is kept within two widths of the screen. With
                    // a width of 1000 and the anchor at 300, the copies sit at -700 and 1300. Once
                    // the anchor reaches 2010, the copies become 1010 and 10 and the anchor jumps
                    // back to -990.
                    if(scrollOffset >= 0){
                        if(picturePXX_1 >= 0 && picturePXX_1 < scrollArea){
                            //regular for finger and random for auto turn
                            picturePXX = picturePXX_1 - scrollArea;
                            picturePXX_2 = picturePXX_1 + scrollArea;
                        } else if(-scrollArea <= picturePXX_1 && picturePXX_1 < 0){
                            //regular for finger and random for auto turn
                            picturePXX= picturePXX_1 + 2*scrollArea;
                            picturePXX_2 = picturePXX_1 + scrollArea;
                        } else if(scrollArea <= picturePXX_1 && picturePXX_1 < 2*scrollArea){
                            picturePXX = picturePXX_1 - scrollArea;
                            picturePXX_2 = picturePXX_1 - 2*scrollArea;
                        } else if (2*scrollArea <= picturePXX_1){
                            picturePXX = picturePXX_1 - scrollArea;
                            picturePXX_2 = picturePXX_1 - 2*scrollArea;
                            picturePXX_1 = picturePXX_2 - scrollArea;
                        }
                    }
                    // This mirrors the case above for leftward motion. Below -width, the anchor
                    // jumps right so the copies keep covering the screen.
                    if(scrollOffset < 0){
                        if(picturePXX_1 >= 0 && picturePXX_1 < scrollArea){
                            //regular for finger and random for auto turn
                            picturePXX = picturePXX_1 - scrollArea;
                            picturePXX_2 = picturePXX_1 + scrollArea;
                        } else if(-scrollArea <= picturePXX_1 && picturePXX_1 < 0){
                            //regular for finger and random for auto turn
                            picturePXX = picturePXX_1 + 2*scrollArea;
                            picturePXX_2 = picturePXX_1 + scrollArea;
                        } else if(scrollArea <= picturePXX_1 && picturePXX_1 < 2*scrollArea){
                            picturePXX = picturePXX_1 - scrollArea;
                            picturePXX_2 = picturePXX_1 - 2*scrollArea;
                        } else if (picturePXX_1 < -scrollArea){
                            picturePXX = picturePXX_1 + 2*scrollArea;
                            picturePXX_2 = picturePXX_1 + scrollArea;
                            picturePXX_1 = picturePXX_2 + scrollArea;
                        }
                    }
                    pixelShift += scrollOffset;
                    // scrollArea/5 is integer division: 1080/5 gives 216.
                    if(Math.abs(pixelShift) > scrollArea/5 || isRandom){
                        if(isRandom){
                            scrollOffset = 0; // in case of random stop scrolling till next click event
                        } else {
                            // Plays the sound and reports the accumulated shift, whose sign gives
                            // the direction. These are skipped for the single random step.
                            activity.playSound(R.raw.rotator, false);
                            activity.onSliderChanged(pixelShift);
                        }
                        pixelShift = 0;
                    }

                    // The layers are drawn back to front: background, the three rotator copies,
                    // then the overlay on top.
                    c.drawBitmap(rotatorBitmap1, picturePXX, 0, paint);
                    c.drawBitmap(rotatorBitmap2, picturePXX_1, 0, paint);
                    c.drawBitmap(rotatorBitmap3, picturePXX_2, 0, paint);
                    c.drawBitmap(scaledOverlay, 0, 0, paint);
                } catch (Exception e) {
                    // Exceptions are logged and the loop keeps running. The finally block posts
                    // the canvas whenever one was locked.
                    DebugUtils.error(" e.getMessage() = " +  e.getMessage());
                } catch (Throwable e) {
                } finally {
                    if (c != null) {
                        surfaceHolder.unlockCanvasAndPost(c);
                    }
                }
            }
        }

    }

}
