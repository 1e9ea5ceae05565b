/*
 * Receives the number of completed turns; TurnDetector always passes 1.
 */
package nl.dorretix.figurerunning.sensor;

public interface TurnCallback {

    void onTurn(int turns);

}
