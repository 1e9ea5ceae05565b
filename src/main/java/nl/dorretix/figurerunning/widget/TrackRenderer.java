/*
 * Turns TrackPoints into PathSegments in screen pixels and draws them with one shared Paint.
 * updateSegments either rebuilds every segment or continues the last one from a start index. It
 * opens a new segment at each colour change and after each skipped point. drawSegments draws each
 * segment as a path, or as a single dot when it never got a second point. Colour 0 means hidden
 * and is never drawn.
 */
package nl.dorretix.figurerunning.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;

import nl.dorretix.figurerunning.model.TrackPoint;

public class TrackRenderer {
	final List<PathSegment> segments = new ArrayList<PathSegment>();
	private boolean keepOutside = false;
	private int alphaOverride = -1;
	
	final Paint paint;

	public TrackRenderer(float strokeWidth) {
		this.paint = new Paint();
		paint.setStrokeWidth(strokeWidth);
		paint.setStrokeMiter(strokeWidth);
		// Round caps make a segment drawn with drawPoint appear as a round dot one stroke wide.
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setAlpha(0xdc);
	}

	public synchronized void updateSegments(List<TrackPoint> points,
			Projection proj, Rect rect, int startIndex) {
		// A start index of 0 or below discards every segment and rebuilds from the first point.
		if (startIndex <= 0) {
			this.segments.clear();
			startIndex = 0;
		}

		final int total = points.size();
		PathSegment cur;
		if (this.segments.size() > 0) {
			cur = this.segments.get(this.segments.size() - 1);
		} else {
			cur = new PathSegment();
			this.segments.add(cur);
		}
		Point scratch = new Point();
		// last holds the previous drawn point's pixels, or null after a skipped point or at the
		// start of a run.
		Point last = null;
		for (int i = startIndex; i < total; i++) {
			final TrackPoint point = points.get(i);
			if (point.geoPoint == null) {
				point.createGeoPoint();
			}
			
			// rect holds longitude as x and latitude as y; keepOutside also draws points outside
			// it, except those of colour 0.
			boolean breakLine = !rect.contains(point.longitude, point.latitude);
			if (breakLine) {
				if (!keepOutside) {
					breakLine = true;
				} else {
					breakLine = point.color == 0;
				}
			} else {
				if (point.color==0) {
					breakLine = true;
				}
			}
			// A skipped point ends the current segment if it has begun, so no line is drawn across
			// the gap.
			if (breakLine) {
				last = null;
				if (cur.hasStart) {
					cur = new PathSegment();
					this.segments.add(cur);
				}
				continue;
			}
			
			proj.toPixels(point.geoPoint, scratch);

			// E.g. red A, red B, blue C: A opens a red segment with moveTo. B adds lineTo B. C
			// closes the red segment at B and opens a blue one that starts at B, so the colours
			// meet without a gap.
			if (point.color != cur.color) {
				if (cur.hasStart) {
					// switch to new path
					if (last != null) {
						cur.path.lineTo(last.x, last.y);
					}
					cur = new PathSegment();
					this.segments.add(cur);
				}

				cur.isPoint = true;
				cur.hasStart = true;
				if (last != null) {
					cur.path.moveTo(last.x, last.y);
					cur.startPoint.x = last.x;
					cur.startPoint.y = last.y;
				} else {
					cur.startPoint.x = scratch.x;
					cur.startPoint.y = scratch.y;
					breakLine = true;
				}
				cur.color = point.color;
			}
			// Here breakLine means this point opens a fresh segment, which stays a dot until a
			// following point draws a line from it.
			if (breakLine) {
				cur.path.moveTo(scratch.x, scratch.y);
				last = null;
			} else {
				cur.isPoint = false;
				cur.path.lineTo(scratch.x, scratch.y);
				if (last == null) {
					last = new Point();
				}
				last.x = scratch.x;
				last.y = scratch.y;
			}
		}
	}

	public void setStrokeWidth(float w) {
		paint.setStrokeWidth(w);
	}

	public void drawSegments(Canvas canvas) {
		paint.setStyle(Paint.Style.STROKE);
		for (int i = 0, l = segments.size(); i < l; i++) {
			final PathSegment cur = segments.get(i);
			if (cur.color==0) continue;
			paint.setColor(cur.color);
			// The override is applied after setColor, because setColor also sets the alpha.
			if (alphaOverride > -1) {
				paint.setAlpha(alphaOverride);
			}
			if (cur.isPoint) {
				if (cur.hasStart) {
					canvas.drawPoint(cur.startPoint.x, cur.startPoint.y, paint);
				}
			} else {
				canvas.drawPath(cur.path, paint);
			}
		}
	}

	public void setKeepOutside(boolean b) {
		keepOutside = b;
	}

	public void setAlpha(int i) {
		alphaOverride  = i;
	}
}
