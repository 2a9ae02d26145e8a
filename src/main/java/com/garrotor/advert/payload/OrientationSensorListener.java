package com.garrotor.advert.payload;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

import com.garrotor.advert.internal.Logger;

/**
 * An implementation of a (phone sensor-based) compass.
 * <p>
 * Reads accelerometer and magnetometer values directly and derives the orientation from them.
 */
class OrientationSensorListener implements SensorEventListener {

    private final SensorManager sensorManager;
    private final Sensor accelerometerSensor;
    private final Sensor magnetometerSensor;

    private final OrientationCallback callback; // callback interface, that pushes values into behavior data item

    /**
     * Filtered readings start at zero and converge toward real values. At alpha 0.25 each event
     * closes 25% of the gap, so about 90% is reached after 8 events (0.75^8 ≈ 0.1).
     */
    private final float[] accelerometer = new float[3];
    private final float[] magnetometer = new float[3];
    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];
    // low pass filter constant
    static final float LOW_PASS_ALPHA = 0.25f;
    // For difference between magnetic north and true north
    private GeomagneticField geomagneticField;

    /**
     * These stay -1 until a location yields a geomagnetic field. After that they hold its
     * components and are passed on in every callback.
     */
    private double magneticX = -1;
    private double magneticY = -1;
    private double magneticZ = -1;

    /**
     * Callback interface that pushes values into behavior data item.
     */
    interface OrientationCallback {
        void onOrientation(OrientationData data);
    }

    /**
     * @param context  context object
     * @param callback callback to push values to somewhere
     * @throws IllegalStateException If sensors can't be started.
     */
    public OrientationSensorListener(final Context context, OrientationCallback callback, Location lastKnownLocation) throws IllegalStateException {
        this.callback = callback;
        // Sensors
        sensorManager = ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // Both sensors are required. Throwing before registration means no listener is left
        // registered.
        if (accelerometerSensor == null || magnetometerSensor == null) {
            throw new IllegalStateException("Cannot find sensors");
        }
        // Register listener
        sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, magnetometerSensor, SensorManager.SENSOR_DELAY_NORMAL);

        // With a null location no field is built, and trueAzimuth stays -1 in every report.
        updateGeomagneticField(lastKnownLocation);
    }

    /**
     * Events keep arriving until this is called.
     */
    public void stop() {
        if (accelerometerSensor != null)
            sensorManager.unregisterListener(this, accelerometerSensor);
        if (magnetometerSensor != null)
            sensorManager.unregisterListener(this, magnetometerSensor);
    }

    private void updateGeomagneticField(Location lastKnownLocation) {
        if (lastKnownLocation != null) {
            // Declination depends on position and date. It is computed once here, so later
            // movement is not reflected.
            geomagneticField = new GeomagneticField
                    ((float) lastKnownLocation.getLatitude(), (float) lastKnownLocation.getLongitude(),
                            (float) lastKnownLocation.getAltitude(), System.currentTimeMillis());
        }
    }

    @Override
    public void onSensorChanged(final SensorEvent e) {
        // Low-pass filter the raw sensor values into the local copies.
        try {
            // Each event updates only its own sensor's array. The orientation below is recomputed
            // from both on every event, so one reading may be newer than the other.
            if (e.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float[] tmpAccelerometer = lowPass(e.values, accelerometer);
                accelerometer[0] = tmpAccelerometer[0];
                accelerometer[1] = tmpAccelerometer[1];
                accelerometer[2] = tmpAccelerometer[2];
            } else if (e.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                float[] tmpMagnetometer = lowPass(e.values, magnetometer);
                magnetometer[0] = tmpMagnetometer[0];
                magnetometer[1] = tmpMagnetometer[1];
                magnetometer[2] = tmpMagnetometer[2];
            }
        } catch (Exception excep) {
            // A failure is only logged. The orientation is still computed from the previous
            // filtered values.
            Logger.logDebug(excep.getMessage());
        }

        // Use the accelerometer and magnetometer values to generate a rotation
        // matrix that can be used to calculate the orientation of the phone.
        SensorManager.getRotationMatrix(rotationMatrix, null, accelerometer, magnetometer);

        // Get the orientation values from the rotation matrix. The results of this
        // call are stored in the array that we passed as a parameter.
        SensorManager.getOrientation(rotationMatrix, orientation);

        // The orientation array holds yaw (azimuth), pitch and roll angles
        // in radians, ranging from -pi to pi.
            /*
            0 - azimuth, rotation around -z axis
            1 - pitch, rotation around x-axis
            2 - roll, rotation around y-axis
             */
        double azimuthValue = Math.toDegrees(orientation[0]); // orientation contains: azimuth, pitch and roll
        // Maps -180..180 degrees onto 0..360, e.g. -90 becomes 270.
        if (azimuthValue < 0) {
            azimuthValue += 360;
        } else if (azimuthValue > 360) {
            azimuthValue -= 360 ;
        }

        // -1 marks that no true azimuth is available.
        double trueAzimuthValue = -1;
        if (geomagneticField != null) {
            // Declination is in degrees, positive east. For example, magnetic 10 with declination
            // -3 gives true 7.
            trueAzimuthValue = Math.toDegrees(orientation[0]) + geomagneticField.getDeclination();

            // These components come from the field model in nanotesla, not from the sensor.
            magneticX = geomagneticField.getX();
            magneticY = geomagneticField.getY();
            magneticZ = geomagneticField.getZ();

            // Some values are negative. Normalize to get the nearest value between 0-360.
            if (trueAzimuthValue < 0) {
                trueAzimuthValue += 360;
            } else if (trueAzimuthValue > 360) {
                trueAzimuthValue -= 360 ;
            }
        }

        // Push magnetometer value into the data item.
        if (callback != null) {
            // A new object per event, so the receiver may keep it.
            OrientationData data = new OrientationData();

            data.azimuth = azimuthValue;
            data.trueAzimuth = trueAzimuthValue;

            data.magneticX = magneticX;
            data.magneticY = magneticY;
            data.magneticZ = magneticZ;

            callback.onOrientation(data);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }


    /**
     * Angles are in degrees within 0..360. trueAzimuth is -1 when unknown.
     */
    static class OrientationData {
        double azimuth;
        double trueAzimuth;

        double magneticX;
        double magneticY;
        double magneticZ;
    }

    /*
     * Low-pass filter using the time smoothing constant LOW_PASS_ALPHA
     * 0 <= alpha <= 1 ; a smaller value basically means more smoothing
     */
    private static float[] lowPass(float[] input, float[] prev) {
        // Mutates and returns prev. With prev 0 and input 8 the result is 2, and repeated equal
        // input closes 25% of the remaining gap each time.
        if (input == null || prev == null) {
            throw new NullPointerException("input and prev float arrays must be non-NULL");
        }
        if (input.length != prev.length) {
            throw new IllegalArgumentException("input and prev must be the same length");
        }

        for (int i = 0; i < input.length; i++) {
            prev[i] = prev[i] + LOW_PASS_ALPHA * (input[i] - prev[i]);
        }
        return prev;
    }
}
