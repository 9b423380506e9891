/*
 * Runs a flashlight screen whose torch can blink at a rate chosen by a slider, keeping its state
 * in SharedPreferences: the SOS number, skin, flash switch, sound switch and a first-run
 * calibration flag. onStart checks camera, flash, camera permission and magnetic sensor; onResume
 * inflates the camera layout and starts a BlinkThread when the stored flash switch is on. The
 * slider moves mySOSnumber through 0..10, and setSOSnumber turns it into myDelay, which the blink
 * loop rereads while it waits. The UI thread, BlinkThread and TurnOFF threads share the volatile
 * flags isFlashOn and mySkipFlicker, and torch changes go through the synchronized switchTorchOn
 * and switchTorchOff. onPause saves the number, detaches the camera layout and releases the
 * camera, so the next onResume rebuilds it.
 */
package com.app.greenapp.militaryflashlight;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

/**
 * Callback order matters: onCreate loads prefs and views and sets mute, onStart sets
 * isCameraAvail, and onResume needs both before it can start the blink loop.
 */
public class BigActivity extends FragmentActivity {
	/**
	 * Stays within 0..10 when changed through onSliderChanged. It picks both the blink delay and
	 * the SOS image, and 10 switches BlinkThread to its counted long-phase mode.
	 */
	private int mySOSnumber;
	public SharedPreferences myAppPrefs;
    public boolean isCameraAvail;
    private boolean magnetAvailable;
    /**
     * Volatile because the UI thread, BlinkThread and TurnOFF threads all read and write it;
     * clearing it is the only way to end a blink loop.
     */
    private volatile boolean isFlashOn;
    private boolean isCameraReady;
    /**
     * Set by setSOSnumber when the number becomes 0 while the torch is in its off phase. It breaks
     * the current wait so the loop moves on at once, and the loop clears it on each on pass.
     */
    private volatile boolean mySkipFlicker;
    private boolean myFlickerIsOn;
    private boolean flashError = false;
    
    private Camera.Parameters myParams;

	private boolean mute;
    boolean hasFlash;

    private SensorManager mySensorManager;
    /**
     * Length in milliseconds of one on or off phase, counted down in 10 ms steps; Long.MAX_VALUE
     * for number 0 means the phase ends only when isFlashOn or mySkipFlicker breaks it.
     */
    private long myDelay;

    private Camera myCam;

    private MyVideoView myVideoView;
    private LinearLayout myCameraLayout;
    private boolean videoViewAttached;

    private RelativeLayout barLayout;
	private ImageView imgSOS;
    private MagazinView magazineRotation;
    private SliderView sliderButton;

    /**
     * Set in onCreate, so getInstance returns null until an activity of this class has been
     * created.
     */
    private static BigActivity INSTANCE;

	public static BigActivity getInstance() {
		return INSTANCE;
	}
	
    /**
     * A negative first argument is a flag to add the addition to the current number; otherwise the
     * number becomes the sum of both. Example: (-12000, 1) with 4 gives 5, and (10, 0) gives 10.
     */
    private void setSOSnumber(int useThisNumber, int addition) {
        // A negative number means: add to the current value
        if (useThisNumber < 0) {
            mySOSnumber += addition;
        } else {
            mySOSnumber = useThisNumber + addition;
        }
        // Example of number 0: if the torch is on, no skip is set and the MAX_VALUE wait keeps it
        // on; if it is off, the skip ends the wait, the loop forces myFlickerIsOn true and the
        // next pass switches the torch on for good.
        switch (mySOSnumber) {
            case 0:
            	myDelay = Long.MAX_VALUE;
                if (!myFlickerIsOn) {
                    mySkipFlicker = true;
                }
                break;
            case 1:
                myDelay = 909L;
                break;
            case 2:
                myDelay = 789L;
                break;
            case 3:
                myDelay = 697L;
                break;
            case 4:
                myDelay = 612L;
                break;
            case 5:
                myDelay = 508L;
                break;
            case 6:
                myDelay = 461L;
                break;
            case 7:
                myDelay = 400L;
                break;
            case 8:
                myDelay = 207L;
                break;
            case 9:
                myDelay = 107L;
                break;
            // For 10 this value lasts only until BlinkThread's next pass, where nextNum replaces
            // it with 66840.
            case 10:
                myDelay = 1000L;
                break;
        }
    }

	/**
	 * Maps the current SOS number to its text drawable; any number outside 0..10 gives 0, which is
	 * no resource.
	 */
	private int getSOSimage(float offset) {
		int result = 0;
		
		switch(mySOSnumber) {
		case 0: result = R.drawable.text_0; break;	
		case 1: result = R.drawable.text_1; break;
		case 2: result = R.drawable.text_2; break;
		case 3: result = R.drawable.text_3; break;
		case 4: result = R.drawable.text_4; break;
		case 5: result = R.drawable.text_5; break;
		case 6: result = R.drawable.text_6; break;
		case 7: result = R.drawable.text_7; break;
		case 8: result = R.drawable.text_8; break;
		case 9: result = R.drawable.text_9; break;
		case 10: result = R.drawable.text_10; break;
		}
		
		return result;
	}

	
	private void postSkinChanged(boolean flashIsOn) {
    	// Runs on the UI thread, so switchOnLight can call it from any thread.
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run(){
                onSkinChanged(myAppPrefs.getInt("skin", 0), myAppPrefs.getBoolean("flashOn", true));
   		    }
    	});
    }
	
    /**
     * Keeps mute in step with the icon; playSound, onResume and onSoundChangeClick read mute, so
     * the sound preference takes effect only through this method.
     */
    private void setSoundImages(int currentSkin, boolean soundOn) {
        ImageView imageView = (ImageView) findViewById(R.id.btn_sound);
        int res = R.drawable.btn_sound_off;
        if (soundOn) {
            mute = false;
            res = R.drawable.btn_sound_on;
        } else {
            mute = true;
        }

        imageView.setImageResource(res);
    }

    private void logContentView(int selectedSkin) {
        Bundle params = new Bundle();
        params.putString("item_id", String.valueOf(selectedSkin));
        params.putString("item_name", "Skin");
        params.putString("content_type", "MenuItem");
    }

    /**
     * Passes the skin index on to both custom views, which choose their own images for it.
     */
    private void changeSkinBackground(int selectedSkin) {
    	magazineRotation.setBackgroundImagesPublic(selectedSkin);
    	sliderButton.setBackgroundImagesPublic(selectedSkin);
	}

    /**
     * Skin 0 and any index outside 1..5 fall back to bar_01 and bg_01; for example, skin 3 gives
     * bar_04 and bg_04.
     */
    private void setSkinImages(int selectedSkin) {
    	DebugUtils.debug("skin: " + selectedSkin);
        
    	ImageView bg = null;
        int barImg = R.drawable.bar_01;
        int bgImg = R.drawable.bg_01;

        bg = (ImageView) findViewById(R.id.big_background);

        switch (selectedSkin) {
        case 1:
        	barImg = R.drawable.bar_02;
        	bgImg = R.drawable.bg_02;
        	break;
        case 2:
        	barImg = R.drawable.bar_03;
        	bgImg = R.drawable.bg_03;
        	break;
        case 3:
        	barImg = R.drawable.bar_04;
        	bgImg = R.drawable.bg_04;
        	break;
        case 4:
        	barImg = R.drawable.bar_05;
        	bgImg = R.drawable.bg_05;
        	break;
        case 5:
        	barImg = R.drawable.bar_06;
        	bgImg = R.drawable.bg_06;
        	break;
        }

        bg.setBackgroundResource(bgImg);
    	barLayout.setBackgroundResource(barImg);
    }
    
    public void setStarImages(int selectedSkin) {
        ImageView imageView = (ImageView) findViewById(R.id.btn_skins);
        ImageView sosBoard = (ImageView) findViewById(R.id.sos_board);
        myAppPrefs.getBoolean("flashOn", true);
    }
    

    public String errMsgDialog;
    public String title;
    
    /**
     * On connect it keeps the bound MagnetService and hands it this activity; unbindMagnetService
     * later uses the stored reference.
     */
    private ServiceConnection magnetConnection = new ServiceConnection() {

    	@Override
    	public void onServiceConnected(final ComponentName className, final IBinder service) {
    		boundMagnetService = ((MagnetService.LocalBinder) service).getService();
            boundMagnetService.setActivity(BigActivity.this);
    	}

    	@Override
    	public void onServiceDisconnected(final ComponentName className) {
    	}
    };

    /**
     * A loop is started only when none is marked running. isFlashOn is set before the loop's thread
     * starts, so a second call meanwhile starts no second loop.
     */
    private synchronized void turnOnFlash() {
        DebugUtils.debug("inturnOnFlash and isFlashOn = " + isFlashOn);
        if (!isFlashOn) {
            while (isFlashOn) {
                Thread.yield();
            }
            isFlashOn = true;
            new BlinkThread().start();
        }
    }

    // Switches the torch off
    private synchronized void switchTorchOff() {
        try {
            flashError = false;
            // Reads the current parameters and writes them back with only the flash mode changed.
            // If myCam is null or the camera throws, the catch records flashError instead.
            myParams = myCam.getParameters();
            DebugUtils.debug("flashOff2: TRY");
            myParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            myCam.setParameters(myParams);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            flashError = true;
            DebugUtils.debug("flashOff2: CATCH");
        }
    }
    
    // Switches the torch on, unless the light was switched off meanwhile
    private synchronized void switchTorchOn() {
    	try {
    		flashError = false;
    		// This check runs while the lock is held, so once TurnOFF has cleared isFlashOn, a
    		// pending switch-on that gets the lock afterwards does nothing. A skip also counts as
    		// success for flashError.
    		if (!isFlashOn) {
    			return;
    		}
    		myParams = myCam.getParameters();
    		myParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    		myCam.setParameters(myParams);
    		DebugUtils.debug("flashOn2: TRY");
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    		flashError = true;
    		DebugUtils.debug("flashOn2: CATCH");
    	}
    }
    
    private void stopFlash() {
        DebugUtils.debug("inpreturnOffFlash");
        // myParams is set only after switchTorchOff or switchTorchOn has run once, so this skips
        // the off step before the torch was ever driven.
        if (isFlashOn && myCam != null && myParams != null) {
            turnOffFlash();
        }
    }

    private void turnOffFlash() {
        DebugUtils.debug("inturnOffFlash");
        // The off step runs on a new thread, so this returns before the torch is actually off.
        new TurnOFF().start();
    }

    private void killCamera() {
        DebugUtils.debug("inkillCamera");
        // Locks on the Camera object itself. Once it is released and myCam is null, later torch
        // calls throw inside their own try blocks and set flashError, and the cleared isFlashOn
        // ends any blink loop.
        Camera camera = myCam;
        if (camera != null) {
            synchronized (camera) {
                myCam.stopPreview();
                
                myCam.release();
                myCam = null;
                isFlashOn = false;
            }
        }
    }
    
    class TurnOFF extends Thread {
        /**
         * isFlashOn is cleared before the torch is switched off, so the blink loop stops at its
         * next 10 ms check, and a switch-on that it has already begun waits for switchTorchOff or
         * skips.
         */
        public void run() {
            try {
                isFlashOn = false;
                BigActivity.this.switchTorchOff();
                // While a blink loop has marked the camera ready, it stays open so it can be
                // switched on again; otherwise it is released here.
                if (!isCameraReady) {
                    killCamera();
                }
            } catch (Exception ignored) {
            }
        }
    }

    private MagnetService boundMagnetService;
    private boolean serviceIsBound;
    private Intent magnetIntent = null;

    /**
     * The service is bound through the application context and also started, so it keeps running
     * until unbindMagnetService calls stopService.
     */
    private void doBindMagnetService() {
        serviceIsBound = true;
        magnetIntent = new Intent(this, MagnetService.class);
        getApplicationContext().bindService(magnetIntent, magnetConnection,
                Context.BIND_AUTO_CREATE);
        startService(magnetIntent);
    }

    private void showCalibrationDialog() {
    	// Uses the same "dialog" tag as showSkinDialog, so showing either one replaces the other
    	// and only one is ever shown.
    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);

        CalibrateDialog.newInstance().show(ft, "dialog");
    }

    private void sendInvite() {
        Intent invite = new Intent(Intent.ACTION_SEND);
        invite.setType("text/plain");
        invite.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_name)
                + ": https://play.google.com/store/apps/details?id=" + "military.flashlight.app");
        // Request code 0 is the one onActivityResult checks; any result other than RESULT_OK shows
        // the "send failed" toast.
        startActivityForResult(Intent.createChooser(invite, null), 0);
    }

    /**
     * Examples: a positive offset at 7 gives 8 and at 10 gives 0; an offset of zero or below at 0
     * gives 10 and at 5 gives 4. A zero offset counts as a step back.
     */
    public void onSliderChanged(float offset){
        // The SOS number wraps around between 0 and 10
        if (offset > 0) {
            if (mySOSnumber == 10) {
                setSOSnumber(0, 0);
            } else {
                setSOSnumber(-12000, 1);
            }
        } else if (mySOSnumber == 0) {
            setSOSnumber(10, 0);
        } else {
            setSOSnumber(-12000, -1);
        }
    	// The image is looked up on the calling thread and set on the UI thread, so the slider may
    	// call this from any thread.
    	final int number = getSOSimage(offset);

    	runOnUiThread(new Runnable() {
    		@Override
    		public void run(){
				imgSOS.setImageResource(number);
		   }
    	});
    }

    /**
     * Lets code outside this class supply the Camera that the torch methods drive; onPause's
     * killCamera releases and clears it.
     */
    public void setCamera(Camera camera) {
        myCam = camera;
    }

    /**
     * Each pass applies the current phase (torch on or off), advances the mode-10 counter, waits
     * up to myDelay, and then flips the phase. The loop ends only when it sees isFlashOn false.
     */
    class BlinkThread extends Thread {
        public void run() {
            isFlashOn = true;
            if (!isCameraReady) {
                isCameraReady = true;
            }
            // Counts passes in mode 10 from 0 to 17 and then wraps; in any other mode it stays 0.
            int t = 0;
            myFlickerIsOn = true;
            while (true) {
                if (!isFlashOn) {
                    return;
                }

                if (myFlickerIsOn) {
                    mySkipFlicker = false;
                    // Wait until the video view has its camera ready
                    if (myCam == null) {
                        while (myVideoView != null && !myVideoView.previewReady) {
                            Thread.yield();
                        }
                    }
                    switchTorchOn();
                } else {
                    switchTorchOff();
                }
                if (mySOSnumber == 10) {
                    t = nextNum(t, 18);
                } else {
                    t = 0;
                }
                long myCount = 0;
                // myDelay is reread every 10 ms, so a slider change also shortens or lengthens the
                // phase already under way. For example, a delay of 107 takes 11 sleeps, about 110
                // ms.
                while (true) {
                    if (myCount >= myDelay) {
                        break;
                    }
                    if (!isFlashOn) {
                        break;
                    } else if (mySkipFlicker) {
                        break;
                    }
                    myCount = myCount + 10;
                    try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
						try {
						Thread.sleep(10);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
							try {
								Thread.sleep(10);
							} catch (InterruptedException e2) {
								e2.printStackTrace();
							}
						}
					}
                }

                // Flips the phase, then applies the overrides. In mode 10, t is 1 right after the
                // first pass's wait, so the torch is forced off. Number 0 forces the next pass on,
                // which holds the torch lit.
                myFlickerIsOn = !myFlickerIsOn;
                if (t == 1) {
                    myFlickerIsOn = false;
                }
                if (mySOSnumber == 0) {
                    myFlickerIsOn = true;
                }
            }
        }

        /**
         * Besides the counter step it sets myDelay to 66840 on every call; for example, (5, 18)
         * returns 6 and (17, 18) returns 0.
         */
        private int nextNum(int i, int cnt) {
            myDelay = 66840;
            i = i + 1;
            if (i >= cnt) {
                i = 0;
            }
            return i;
        }
    }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugUtils.debug("onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);

        // Only request code 0, the invite chooser from sendInvite, is handled; a successful result
        // just returns.
        switch (requestCode) {
        case 0:
            if (resultCode == Activity.RESULT_OK) {
                return;
            }

            DebugUtils.error("invite: Sending failed");
            Toast.makeText(this, getResources().getString(R.string.invite_send_failed),
                    Toast.LENGTH_SHORT).show();
            break;

        default:
            break;
        }

    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        DebugUtils.debug("inOnCreate=");

        DebugUtils.debug("MODEL: " + Build.MODEL);
        DebugUtils.debug("DEVICE: " + Build.DEVICE);
        DebugUtils.debug("PRODUCT: " + Build.PRODUCT);
        DebugUtils.debug("OS SDK: " + Build.VERSION.SDK_INT);

        // Set before the layout is inflated, so views created by setContentView can already reach
        // the activity through getInstance.
        INSTANCE = BigActivity.this;
        setContentView(R.layout.main);

        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mySensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Every preference in this class lives in this one file, and the keys are shared across
        // lifecycle methods.
        myAppPrefs = getSharedPreferences("replayflashprefs", MODE_PRIVATE);
        barLayout = (RelativeLayout) findViewById(R.id.bar_image);
        imgSOS = (ImageView) findViewById(R.id.sos_image);
        // Restores the number saved in onPause; with no saved value it is 0, which sets myDelay to
        // Long.MAX_VALUE.
        setSOSnumber(myAppPrefs.getInt("number", 0), 0);
		imgSOS.setImageResource(getSOSimage(myAppPrefs.getInt("number", 0)));
        magazineRotation = (MagazinView) findViewById(R.id.magazin_rotator);
        
        sliderButton = (SliderView) findViewById(R.id.slider_button);

        setSkinImages(myAppPrefs.getInt("skin", 0));
        setStarImages(myAppPrefs.getInt("skin", 0));
        onSkinChanged(myAppPrefs.getInt("skin", 0), myAppPrefs.getBoolean("flashOn", true));
        DebugUtils.debug("onStart: NUMBER STATUS: prefs->" + myAppPrefs.getInt("number", 0) + " number->" + mySOSnumber);
        DebugUtils.debug("onStart: FLASH STATUS: " + myAppPrefs.getBoolean("flashOn", true));
		DebugUtils.debug("onStart: SKIN STATUS: " + myAppPrefs.getInt("skin", 0));
        // This has to run before onResume, because it sets mute and onResume reads mute to decide
        // whether to play the power sound.
        setSoundImages(myAppPrefs.getInt("skin", 0), myAppPrefs.getBoolean("prfIsSoundOn", true));

        AdsInitializer.init(this, getFragmentManager());
    }
    
    public void onSkinChanged(int selectedSkin, boolean isFlashOn) {
    	        
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
        DebugUtils.debug("inOnDestroy=");
  	}
    
    void showSkinDialog(int selectedSkin) {
    	// Remove any dialog currently showing before showing the new one
    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        CustomDialog.newInstance(selectedSkin).show(ft, "dialog");
    }

    /**
     * The preference is written before the UI refresh is posted, and the refresh runs on the UI
     * thread so dialog callbacks may call this from any thread.
     */
    public void saveSkin(int selectedSkin) {
        myAppPrefs.edit().putInt("skin", selectedSkin).apply();
        logContentView(selectedSkin);
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run(){
				setSkinImages(selectedSkin);
		        setStarImages(selectedSkin);
            	onSkinChanged(selectedSkin, myAppPrefs.getBoolean("flashOn", true));
   		        setSoundImages(selectedSkin, myAppPrefs.getBoolean("prfIsSoundOn", true));
		    	sliderButton.setBackgroundImagesPublic(selectedSkin);
		    	magazineRotation.setBackgroundImagesPublic(selectedSkin);
   		    }
    	});
    }

    /**
     * Switching on does nothing while a loop is marked running. Switching off does nothing unless
     * the light is on, a camera is set and the torch has been driven once.
     */
    public void switchOnLight(boolean isOn) {
        DebugUtils.debug("switchOnLight: " + isOn);
        if (isOn) {
            DebugUtils.debug("switchOnLight turn ON slider->flashOn:" + myAppPrefs.getBoolean("flashOn", true));
            turnOnFlash();
        } else {
            DebugUtils.debug("switchOnLight turn OFF slider->flashOn:" + myAppPrefs.getBoolean("flashOn", true));
            stopFlash();
        }
        // The new state is stored after the light is started or stopped. postSkinChanged then
        // rereads it from prefs.
        myAppPrefs.edit().putBoolean("flashOn", isOn).apply();
        postSkinChanged(isOn);
    }

    public void requestCameraPermission() {

        // If a rationale should be shown, the request is made again through retryCameraPermission
        // without showing one; either way, the answer arrives in onRequestPermissionsResult with
        // code 0.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.CAMERA)) {

                retryCameraPermission();

            } else {

                ActivityCompat.requestPermissions(BigActivity.this,
                        new String[]{android.Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_CAMERA);
            }
        } else {
            DebugUtils.debug("inReqPerm...permission already granted");
        }
    }

    /**
     * Shares the value 0 with the invite request code, but permission results and activity results
     * go to separate callbacks.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 0;

    public void retryCameraPermission() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            DebugUtils.debug("request permission again");
            ActivityCompat.requestPermissions(BigActivity.this,
                    new String[]{Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST_CAMERA);
        }
    }
        
    public void startMagnetBinding() {
        if (magnetAvailable) {
        	Thread calibrationThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    doBindMagnetService();

                }
            });
            calibrationThread.start();
        }
    }

    public void unbindMagnetService() {
        if (boundMagnetService != null) {
            // The sensor is unregistered on the calling thread, before the unbind. The unbind and
            // stop run on a new thread, and stopService is also called in the catch, so the
            // service is stopped even when unbindService throws.
            boundMagnetService.unregisterSensor();
            Thread unbindMagnet = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        getApplicationContext().unbindService(magnetConnection);
                        stopService(magnetIntent);
                    } catch (Exception ex) {
                        stopService(magnetIntent);
                        ex.printStackTrace();
                    }

                }
            });
            unbindMagnet.start();
        }
    }

    /**
     * Returns the flag last written by switchTorchOff or switchTorchOn. Each sets it at the start
     * and flips it in its catch block.
     */
    public boolean isFlashError() {
    	return flashError;
    }
    
	@Override
    public void onPause() {
        super.onPause();
        DebugUtils.debug("inOnPause=");
        if (magnetAvailable) {
            unbindMagnetService();
        }
        // Saved so that onCreate can restore the same blink rate next time.
        myAppPrefs.edit().putInt("number", mySOSnumber).apply();
        DebugUtils.debug("SOS number: " + myAppPrefs.getInt("number", 0));
        // Removing the layout and clearing both references makes the next onResume inflate a new
        // camera layout and start a fresh loop.
        barLayout.removeView(myCameraLayout);
        myVideoView = null;
        myCameraLayout = null;
        this.killCamera();
        this.turnOffFlash();
        isCameraReady = false;
        stopFlash();
        if (myVideoView != null) {
            myVideoView.releaseCamera();
        }
        myCameraLayout = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
        case MY_PERMISSIONS_REQUEST_CAMERA: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                DebugUtils.debug("inonRequestPerm...permission granted");

            } else {
                // Permission was denied but not checked 'Never Ask Again'
                if (ActivityCompat.shouldShowRequestPermissionRationale(BigActivity.this,
                        Manifest.permission.CAMERA)) {
                    DebugUtils.debug("inonRequestPerm...Permission denied");
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getResources().getString(R.string.app_name) + " needs the requested permission, so it can enable the flashlight feature on your device. Please try again and allow the permission.");
                    builder.setCancelable(false);

                    builder.setPositiveButton("Try Again",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    retryCameraPermission();
                                }
                            });
                    builder.setNegativeButton("Close the App",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                    builder.show();

                } else {
                    DebugUtils.debug("inonRequestPerm...Never Ask Again selected");
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getResources().getString(R.string.app_name) + " cannot function without this permission. Please go to the app's Settings, click the Permissions area and enable the Camera permission. After you turn the permission ON, click your Back button to return back to the application.");
                    builder.setCancelable(false);
                    builder.setPositiveButton("Go to Settings",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens this package's system details page; onResume checks
                                    // the permission again when the user comes back.
                                    Intent i = new Intent(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    i.setData(Uri
                                            .parse("package:" + getPackageName()));
                                    startActivity(i);
                                }
                            });
                    builder.setNegativeButton("Close the App",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                    builder.show();
                }
            }
        }
        }
    }

	@Override
    protected void onResume() {
        super.onResume();
        DebugUtils.debug("inOnResume=");
        changeSkinBackground(myAppPrefs.getInt("skin", 0));

        // onStart has already set magnetAvailable to false when the sensor is missing; this only
        // sets it back to true.
        if ((mySensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null)) {
            magnetAvailable = true;
        }
        boolean flashOn = myAppPrefs.getBoolean("flashOn", true);
        DebugUtils.debug("onResume: FLASH STATUS: " + flashOn);

        // The slider's position follows the stored switch, so the slider and the torch start out
        // in agreement.
        sliderButton.setOffPosPublic(!flashOn);

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            DebugUtils.debug("inOnResume: permission already granted");
            // myCameraLayout is null after onPause, so this runs once per resume; resetting the
            // flags lets turnOnFlash start a new loop.
            if (myCameraLayout == null) {
                isFlashOn = false;
                isCameraReady = false;
                myCameraLayout = (LinearLayout) getLayoutInflater().inflate(
                        R.layout.camera_layout, null);
                barLayout.addView(myCameraLayout);
            }
            // isCameraAvail comes from onStart, which runs before onResume. The cast takes the
            // layout's first child to be a MyVideoView.
            if (myVideoView == null && isCameraAvail) {
                DebugUtils.debug("inOnResume: mMyVideoView == null");
                myVideoView = (MyVideoView) myCameraLayout.getChildAt(0);
                videoViewAttached = true;
                isFlashOn = false;
                isCameraReady = false;
                if (flashOn) {
                    if (!mute) {
                        // Passing true makes playSound ignore mute, so the !mute check around this
                        // call is what keeps the power sound silent when muted.
                        playSound(R.raw.power, true);
                    }
                    turnOnFlash();
                }
            }
        }
    }
    
    public void handleMenuAction(String action) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);

        // Strings are compared by reference here, so only the same interned literals "ads" or
        // "invite" match; equal strings built at run time do nothing.
        if (action == "ads") {
            intent.setData(Uri.parse("market://details?id=" + "military.flashlight.app"));
            logContentView(8);
        }

        if (action == "ads") {
            startActivity(intent);
        } else if (action == "invite") {
            logContentView(6);
            sendInvite();
        }

    }

    /**
     * The message is appended directly after the app name, so it should start with a space.
     * logEntry is only logged.
     */
    public void showErrorDialog(String message, String logEntry) {
        DebugUtils.debug(logEntry);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(
                getResources().getString(R.string.app_name)
                        + message);
        builder.setCancelable(false);
        builder.setPositiveButton("Close the app",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        builder.setNegativeButton("Try Other Apps",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The store app's search link is tried first; if no activity handles
                            // it, the web search opens instead. The activity finishes either way.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("market://search?q=pub:Sample Developer")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/search?q=pub:Sample Developer")));
                        }
                        finish();
                    }
                });
        // No dialog is shown while the activity is finishing, for example when a dialog button has
        // already called finish.
        if (!isFinishing()) {
            builder.show();
        }        
    }

    @Override
    protected void onStart() {
        super.onStart();
        DebugUtils.debug("inOnStart=");
        // These checks run on every start, in this order: camera, then flash, then camera
        // permission and magnetic sensor. A missing camera or flash shows only the error dialog.
        isCameraAvail = getApplicationContext().getPackageManager().hasSystemFeature(
        		PackageManager.FEATURE_CAMERA);
        if (isCameraAvail) {
            hasFlash = getApplicationContext().getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

            if (hasFlash) {
                if (ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    DebugUtils.debug("inOnStart: requesting permissions");
                    requestCameraPermission();
                } else {
                    DebugUtils.debug("inOnStart: permission already granted");
                }

                magnetAvailable = true;

                if (mySensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null) {
                    magnetAvailable = false;
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    String dialogText = getResources().getString(R.string.app_name) + " is not supported on your device due to your hardware limitation. The compass feature will not function. Try upgrading to a newer device with a magnet sensor functionality. Please accept our apologies for the inconvenience and thank you for giving our flashlight a try.";
                    builder.setTitle("ATTENTION !");
                    builder.setMessage(dialogText);
                    builder.setPositiveButton("Got It",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    builder.show();
                } else {
                    // The flag defaults to true and is written false right after, so the
                    // calibration dialog appears only on the first start that finds a magnetic
                    // sensor.
                    if (myAppPrefs.getBoolean("calibrate", true)) {
                        showCalibrationDialog();
                    }
                    myAppPrefs.edit().putBoolean("calibrate", false)
                            .apply();
                }

                DebugUtils.debug("magnetAvailable: " + magnetAvailable);
            } else {
                errMsgDialog = " is not supported on your device due to your hardware limitation. Try upgrading to a newer device with a more advanced flash LED light functionality. Please accept our apologies for the inconvenience and thank you for giving our flashlight a try.";
                title = "Flash not present dialog when hasFlash = false";
                showErrorDialog(errMsgDialog, title);
            }
        } else {
            errMsgDialog = " is not supported on your device due to your hardware limitation. Try upgrading to a newer device with a more advanced camera functionality. Please accept our apologies for the inconvenience and thank you for giving our flashlight a try.";
            title = "Camera not present dialog when hasCamera = false";
            showErrorDialog(errMsgDialog, title);
        }
    }

    public void onSoundChangeClick(View v) {
        // Toggles the preference and the icon together. The click is played with match true, so it
        // sounds even at the moment sound is switched off.
        if (mute) {
            setSoundImages(myAppPrefs.getInt("skin", 0), true);
        	myAppPrefs.edit().putBoolean("prfIsSoundOn", true).apply();
        } else {
            setSoundImages(myAppPrefs.getInt("skin", 0), false);
        	myAppPrefs.edit().putBoolean("prfIsSoundOn", false).apply();
        }
        playSound(R.raw.click, true);
    }

    public void onStarClick(View v) {
        // The new thread only posts the dialog back to the UI thread. The click sound uses match
        // false, so it plays only when sound is on.
        Thread newThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showSkinDialog(myAppPrefs.getInt("skin", 0));
                    }
                });
            }
        });
        newThread.start();
        playSound(R.raw.click, false);
    }

    @Override
    public void onStop() {
        super.onStop();
        DebugUtils.debug("inOnStop=");
    }

	/**
	 * match true plays the sound even when muted. Each call creates a MediaPlayer on its own
	 * thread.
	 */
	public void playSound(int resID, boolean match) {
		if (match || !mute) {
			Thread newThread = new Thread(new Runnable() {
                private MediaPlayer mMediaPlayer;

				@Override
				public void run() {
                    mMediaPlayer = MediaPlayer.create(BigActivity.this, resID);
                    startMediaPlayer(mMediaPlayer);

				}
			});
			newThread.start();
		}
	}
    
    /**
     * The completion listener stops, resets and releases the player, so each player frees itself
     * after one play and needs no reference kept here.
     */
    private void startMediaPlayer(MediaPlayer mp) {
        synchronized (mp) {
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.stop();
                    mp.reset();
                    mp.release();
                }
            });
            mp.start();
        }
    }


}
