/*
 * Derives a compass heading from the accelerometer and magnetometer. Each event stores the latest
 * reading of its own sensor. Once both readings are present they become a rotation matrix and an
 * azimuth, whose sine and cosine feed two moving averages that start rebuilds. The averaged angle,
 * in degrees, is kept for getAzimuth and pushed to the listener with the event's accuracy. start
 * must run before events arrive, since the averages are created there, and readings survive stop.
 */
package app.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class OrientationTracker implements SensorEventListener {

    private final SensorManager sensorManager;
    private double smoothedAzimuth = Double.NaN;
    /**
     * Stays NaN, and so does getAzimuth, until a first heading is computed.
     */
    private double reportedAzimuth = Double.NaN;
    private OrientationListener listener;

    public double getAzimuth() {
        return reportedAzimuth;
    }

    public void setListener(OrientationListener listener) {
        this.listener = listener;
    }

    public interface OrientationListener {
        void notifyAzimuth(double azimuth, int accuracy);
        void notifyAccuracy(int accuracy);
    }

    private Sensor magnetometer;
    private Sensor accelerometer;

    private float[] gravity = null;
    private float[] geomagnetic = null;

    private float[] rotationMatrix;
    private float[] orientationAngles;
    private MovingAverage sinSmoother;
    private MovingAverage cosSmoother;
    /**
     * Number of readings each moving average spans; it must be at least 1, since add reads
     * window[head].
     */
    private int windowSize;

    public OrientationTracker(Context context, int windowSize) {
        // If the service is missing, both sensors stay null and start and stop register nothing.
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }

        // The 16-element form is a 4x4 matrix, which getRotationMatrix and getOrientation both
        // accept.
        rotationMatrix = new float[16];
        orientationAngles = new float[3];

        this.windowSize = windowSize;
    }

    private void notifyListener(int accuracy) {
        // A NaN heading is never reported, so the last good value stays in reportedAzimuth.
        if (!Double.isNaN(smoothedAzimuth)) {
            reportedAzimuth = smoothedAzimuth;
            if (listener != null)
                listener.notifyAzimuth(reportedAzimuth, accuracy);
        }
    }

    /**
     * The smoothers are rebuilt on every start, so readings from before a stop do not carry into
     * the new average.
     */
    public void start() {
        if (accelerometer != null)
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        if (magnetometer != null)
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);

        sinSmoother = new MovingAverage(windowSize);
        cosSmoother = new MovingAverage(windowSize);
    }

    /**
     * Only unregisters the listener; the last readings and the smoothers are kept until the next
     * start.
     */
    public void stop() {
        if (accelerometer != null)
            sensorManager.unregisterListener(this, accelerometer);
        if (magnetometer != null)
            sensorManager.unregisterListener(this, magnetometer);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (listener != null)
            listener.notifyAccuracy(accuracy);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The arrays are copied, since a later event object may reuse them.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                gravity = event.values.clone();
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                geomagnetic = event.values.clone();
                break;
        }

        // No heading is produced until both sensors have delivered at least once.
        if (gravity != null && geomagnetic != null) {
            boolean success = SensorManager.getRotationMatrix(rotationMatrix,
                    null, gravity, geomagnetic);
            // When getRotationMatrix cannot compute a matrix, the event yields no heading and the
            // averages are left unchanged.
            if (success) {
                SensorManager.getOrientation(rotationMatrix, orientationAngles);
                // Azimuth lies in about -180..180 degrees. Its sine and cosine are averaged
                // separately so that 179 and -179 average to 180, not 0.
                double azimuthRad = orientationAngles[0];
                sinSmoother.add((float) Math.sin(azimuthRad));
                cosSmoother.add((float) Math.cos(azimuthRad));
                smoothedAzimuth = Math.toDegrees(Math.atan2(sinSmoother.getAverage(), cosSmoother.getAverage()));
                notifyListener(event.accuracy);
            }
        }
    }

    /**
     * Fixed-size circular buffer with a running mean: each add swaps the oldest value out of the
     * mean instead of summing the whole window again.
     */
    private class MovingAverage {

        private int count;
        private int head;
        private float average;
        private float[] window;

        private int nextIndex(int idx) {
            idx++;
            if (idx >= window.length)
                idx = 0;
            return idx;
        }

        private void fill(float value) {
            for (int i=0; i<window.length; i++)
                window[i] = value;
            average = value;
        }

        private void add(float value) {
            // The first value fills the whole window, so the average starts at that reading
            // instead of climbing from zero. With a window of 4, adding 1 gives 1; adding 0 next
            // gives 1 + (0 - 1) / 4 = 0.75.
            if (count++ == 0)
                fill(value);

            float oldValue = window[head];
            average += ((value - oldValue) / window.length);
            window[head] = value;

            // head always points at the oldest slot and wraps to 0 after the last one.
            head = nextIndex(head);
        }

        /**
         * Clears the counters, so the next add refills the window.
         */
        private void reset() {
            count = head = 0;
            average = 0f;
        }

        float getAverage() {
            return average;
        }

        private MovingAverage(int windowSize) {
            window = new float[windowSize];
            reset();
        }
    }
}
