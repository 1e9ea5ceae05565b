/*
 * Subclasses Gson's TypeToken so getType returns the full List<TrackPoint> type, and keeps a
 * reference to the FigureJsonAdapter that created it.
 */
package nl.dorretix.figurerunning.api.json;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import nl.dorretix.figurerunning.model.TrackPoint;

class TrackPointListType extends TypeToken<List<TrackPoint>> {

    final FigureJsonAdapter adapter;

    TrackPointListType(FigureJsonAdapter adapter) {
        super();
        this.adapter = adapter;
    }

}
