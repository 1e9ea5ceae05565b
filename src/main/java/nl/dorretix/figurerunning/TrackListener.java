package nl.dorretix.figurerunning;

import java.util.List;

import nl.dorretix.figurerunning.model.Figure;
import nl.dorretix.figurerunning.model.TrackPoint;

/**
 * Callbacks from TrackRecorder. Exceptions from onPointsCleared and onPointAdded are caught and
 * logged there; exceptions from onFigureChanged are not.
 */
public interface TrackListener
{
	/**
	 * Called when one or more points are being smoothed out to give smooth drawing lines
	 * @param points
	 * @param figure
	 */
	public void onPointsCleared(List<TrackPoint> points, Figure figure);
	
	public void onFigureChanged(Figure figure);

	public void onPointAdded(TrackPoint trackPoint, Figure figure);
	
}
