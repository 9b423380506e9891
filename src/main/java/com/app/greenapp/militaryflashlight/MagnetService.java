/*
 * Reads the magnetic field sensor in a bound service. onBind returns a LocalBinder and starts a
 * helper thread that yields until setActivity supplies an activity, then registers the listener at
 * the fastest rate. onUnbind unregisters the listener, raises stopRequested so a waiting helper
 * exits, and stops the service. registerSensor and onUnbind are synchronized on the service, so
 * registration and stopping cannot interleave. onSensorChanged records event timestamps and reads
 * the three field components.
 */
package com.app.greenapp.militaryflashlight;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IBinder;

public class MagnetService extends Service implements SensorEventListener{

    private IBinder binder = new LocalBinder();
    /**
     * Volatile because the helper thread polls it while onUnbind sets it.
     */
    private volatile boolean stopRequested;

    private SensorManager sensorManager;
    private Sensor sensor;
    private boolean sensorRegistered;
    private long firstTimestamp;
    private long lastTimestamp;
    private boolean firstEvent = true;
    /**
     * Volatile so the helper thread's polling loop sees the value that setActivity writes.
     */
    private volatile BigActivity activity;

    // linker with activity
    public class LocalBinder extends Binder {
        public MagnetService getService() {
            // Returns this same instance, so the bound client can call setActivity on the running
            // service.
            return MagnetService.this;
        }
    }
    
    private synchronized void registerSensor() {
        // Because onUnbind holds the same lock, a helper that arrives after unbinding sees this
        // flag and registers nothing.
        if (stopRequested) {
            return;
        }
        sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        // On a device without a magnetometer nothing is registered, and sensorRegistered stays
        // false.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            sensorRegistered = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    public void unregisterSensor() {
        if (sensorRegistered) {
            // The flag is cleared before unregistering, so later calls do nothing.
            sensorRegistered = false;
            sensorManager.unregisterListener(this);
        }
    }

    public void setActivity(BigActivity activity){
        this.activity = activity;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The thread spins with yields until an activity is set or unbinding is requested.
                while (activity == null){
                    if (stopRequested){
                        return;
                    }
                    Thread.yield();
                }
                MagnetService.this.registerSensor();
            }

        }
        ).start();
        return binder;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        lastTimestamp = event.timestamp;

        // firstTimestamp is fixed from the first event only. SensorEvent timestamps are in
        // nanoseconds.
        if(firstEvent){
            firstEvent = false;
            firstTimestamp = lastTimestamp;
        }

        // Get the three measured field components.
        float coordX = event.values[0];
        float coordY = event.values[1];
        float coordZ = event.values[2];

        if (sensorRegistered){
        }
    }
    @Override
    public synchronized boolean onUnbind(Intent intent) {
        // The sensor is unregistered first, and then the flag releases any helper thread still
        // waiting for an activity. A helper about to register waits for this and registers nothing.
        unregisterSensor();
        stopRequested = true;
        stopSelf();
        return super.onUnbind(intent);
    }

}
