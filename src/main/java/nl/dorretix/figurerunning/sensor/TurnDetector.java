/*
 * Detects full rotations by counting crossings of north in the heading stream. Three crossings in
 * the same direction within windowMillis fire the callback once and start the count anew. Headings
 * arrive from OrientationListener through onHeading. setListener sets the callback and also
 * registers or unregisters the sensor listener, resetting the count on registration.
 */
package nl.dorretix.figurerunning.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class TurnDetector {

    final List<HeadingSample> samples = new ArrayList<HeadingSample>();

    private final SensorEventListener sensorListener;
    private final SensorManager sensorManager;

    private TurnCallback listener;
    /**
     * -1 marks that no heading has arrived yet; OrientationListener only sends values from 0 to
     * 360, so it can't clash with a real heading.
     */
    private double lastHeading = -1;
    private int turnCount = 0;
    /**
     * Crossings older than this many milliseconds drop out of the count.
     */
    long windowMillis = 10000;

    public TurnDetector(Context context) {
        sensorListener = new OrientationListener(this);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    void trimWindow() {
        while (!samples.isEmpty() && SystemClock.elapsedRealtime() - samples.get(0).timestamp > windowMillis) {
            samples.remove(0);
        }
    }

    boolean detectTurn(double heading) {
        boolean turnDetected = false;
        // An unchanged heading is ignored entirely, including the window trim.
        if (lastHeading == -1 || heading != lastHeading) {
            if (lastHeading != -1) {
                if (lastHeading > 350 && heading < 10) { // Heading wrapped clockwise past north
                    // A crossing against the current direction resets the count and history
                    // without counting itself, so it takes three fresh crossings the new way.
                    if (turnCount < 0) {
                        turnCount = 0;
                        samples.clear();
                    } else {
                        turnCount++;
                        samples.add(new HeadingSample(heading));
                    }
                } else if (lastHeading < 10 && heading > 350) { // Heading wrapped counter-clockwise past north
                    if (turnCount > 0) {
                        turnCount = 0;
                        samples.clear();
                    } else {
                        turnCount--;
                        samples.add(new HeadingSample(heading));
                    }
                }
            }
            lastHeading = heading;
            trimWindow();
            // Rebuilds the signed count from the remaining samples, so crossings trimmed from the
            // window no longer count.
            turnCount = turnCount >= 0 ? samples.size() : -samples.size();
            // E.g. headings 355 then 5, three times within ten seconds, leave three samples, fire
            // onTurn(1) and return true; either direction passes 1.
            if (Math.abs(turnCount) >= 3) {
                if (listener != null) {
                    listener.onTurn(1);
                }
                turnDetected = true;
                turnCount = 0;
                samples.clear();
            }
        }
        return turnDetected;
    }

    protected void onHeading(double heading) {
        detectTurn(heading);
    }

    public void setListener(TurnCallback listener) {
        this.listener = listener;
        if (listener == null) {
            sensorManager.unregisterListener(sensorListener);
        } else {
            sensorManager.registerListener(sensorListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(sensorListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                    SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(sensorListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                    SensorManager.SENSOR_DELAY_NORMAL);
            turnCount = 0;
            lastHeading = -1;
            samples.clear();
        }
    }

    public void stop() {
        sensorManager.unregisterListener(sensorListener);
    }

}
