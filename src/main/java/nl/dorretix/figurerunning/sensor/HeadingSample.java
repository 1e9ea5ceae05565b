/*
 * Records a heading together with the elapsedRealtime reading taken when it is constructed.
 */
package nl.dorretix.figurerunning.sensor;

import android.os.SystemClock;

class HeadingSample {

    final double heading;
    final long timestamp;

    public HeadingSample(double heading) {
        this.heading = heading;
        this.timestamp = SystemClock.elapsedRealtime();
    }

}
