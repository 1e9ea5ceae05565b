/*
 * Caches the latest accelerometer and magnetic-field readings. On each orientation-sensor event it
 * derives a compass heading from them and passes it to the TurnDetector.
 */
package nl.dorretix.figurerunning.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

class OrientationListener implements SensorEventListener {

    private final float[] accelerometerValues;
    private final float[] magnetometerValues;

    final TurnDetector detector;

    OrientationListener(TurnDetector detector) {
        this.detector = detector;
        this.accelerometerValues = new float[3];
        this.magnetometerValues = new float[3];
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // Copies only the first three values, which the next heading calculation reads.
                System.arraycopy(event.values, 0, accelerometerValues, 0, accelerometerValues.length);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(event.values, 0, magnetometerValues, 0, magnetometerValues.length);
                break;
            case Sensor.TYPE_ORIENTATION:
                updateOrientation(event.values);
                break;
        }
    }

    private void updateOrientation(float[] orientation) {
        float[] rotationMatrix = new float[9];
        // getRotationMatrix returns false when the readings can't give a matrix, such as in free
        // fall, and no heading is reported then.
        if (SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magnetometerValues)) {
            // The orientation event only triggers the calculation, and its values array is
            // overwritten with azimuth, pitch and roll.
            orientation = SensorManager.getOrientation(rotationMatrix, orientation);
            double heading = Math.toDegrees(orientation[0]);
            // Azimuth from -π to π radians becomes -180 to 180 degrees, shifted to 0 to 360, e.g.
            // -π/2 gives -90 and then 90.
            detector.onHeading(heading + 180.0);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}
