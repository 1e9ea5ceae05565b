/*
 * One run of a drawn track in a single colour: a Path and its start point. isPoint marks a run
 * that is drawn as a lone dot.
 */
package nl.dorretix.figurerunning.widget;

import android.graphics.Path;
import android.graphics.Point;

class PathSegment {
	final Point startPoint;
	final Path path;
	int color;
	boolean isPoint;
	boolean hasStart;

	PathSegment() {
		startPoint = new Point();
		path = new Path();
		color  =0;
		isPoint = true;
		hasStart = false;
	}

}
