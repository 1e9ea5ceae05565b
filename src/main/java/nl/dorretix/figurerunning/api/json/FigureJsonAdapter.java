/*
 * Converts Figure objects to and from the server's JSON through Gson. The nested artist goes to
 * the context's Player adapter and the track to the adapter for a list of TrackPoint. The untyped
 * deserialize and serialize entry points forward to the typed methods, and serialize casts its
 * input to Figure, so any other object throws ClassCastException. The two directions are not
 * mirror images: reading maps type, created, id, title, artist and track, while writing emits
 * type, status, image, track, artist, metadata, tags and title.
 */
package nl.dorretix.figurerunning.api.json;

import android.util.Base64;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import nl.dorretix.figurerunning.model.Figure;
import nl.dorretix.figurerunning.model.Player;

public class FigureJsonAdapter implements JsonDeserializer, JsonSerializer {

    @Override
    public Object deserialize(JsonElement input, Type type, JsonDeserializationContext deps) {
        return deserializeFigure(input, type, deps);
    }

    @Override
    public JsonElement serialize(Object input, Type type, JsonSerializationContext deps) {
        return serializeFigure((Figure) input, type, deps);
    }

    /**
     * Fields absent from the JSON keep whatever value a new Figure starts with, and
     * getAsJsonObject throws if the element is not a JSON object.
     */
    public Figure deserializeFigure(JsonElement json, Type type, JsonDeserializationContext deps) {
        JsonObject jobj = json.getAsJsonObject();
        Figure figure = new Figure();
        String figureTypeName = jobj.has("type") ? jobj.get("type").getAsString() : null;
        // Only "run" maps to TYPE_GALLERY, any other present string such as "sketch" maps to
        // TYPE_SKETCH, and a missing type leaves the default untouched.
        if ("run".equals(figureTypeName)) {
            figure.type = Figure.TYPE_GALLERY;
        } else if (figureTypeName != null) {
            figure.type = Figure.TYPE_SKETCH;
        }
        if (jobj.has("created")) {
            figure.startTime = jobj.get("created").getAsLong();
        }
        figure.figureId = jobj.has("id") ? jobj.get("id").getAsString() : null;
        figure.description = jobj.has("title") ? jobj.get("title").getAsString() : null;
        if (jobj.has("artist")) {
            JsonElement artistElement = jobj.get("artist");
            figure.artist = deps.deserialize(artistElement, Player.class);
        }
        if (jobj.has("track")) {
            JsonElement trackPointJson = jobj.get("track");
            // The TypeToken subclass captures the generic List<TrackPoint> type, which a plain
            // class literal can't express, so the context can pick the adapter for each element.
            Type typeOfList = new TrackPointListType(this).getType();
            figure.track = deps.deserialize(trackPointJson, typeOfList);
        }
        return figure;
    }

    public JsonElement serializeFigure(Figure figure, Type type, JsonSerializationContext deps) {
        JsonObject figureJsonObject = new JsonObject();
        figureJsonObject.addProperty("type", figureTypeName(figure));
        // status is "published" whenever an image array exists, even an empty one, but the image
        // field is only written when it has bytes, so an empty array gives published with no
        // image.
        figureJsonObject.addProperty("status", figure.image == null ? "open" : "published");
        if (figure.image != null && figure.image.length > 0) {
            // NO_WRAP keeps the Base64 text on one line without inserted line breaks.
            String imageBase64 = Base64.encodeToString(figure.image, Base64.NO_WRAP);
            figureJsonObject.addProperty("image", imageBase64);
        }
        if (figure.track != null) {
            figureJsonObject.add("track", deps.serialize(figure.track));
        }
        if (figure.artist != null) {
            figureJsonObject.add("artist", deps.serialize(figure.artist));
        }
        if (figure.metadata != null) {
            figureJsonObject.add("metadata", deps.serialize(figure.metadata));
        }
        if (figure.tags != null) {
            figureJsonObject.add("tags", deps.serialize(figure.tags));
        }
        // Written unconditionally, so a null description becomes a JSON null value.
        figureJsonObject.addProperty("title", figure.description);
        return figureJsonObject;
    }

    private String figureTypeName(Figure figure) {
        // TYPE_CURRENT_SKETCH and TYPE_SKETCH both become "sketch" and every other type becomes
        // "run"; reading maps "sketch" back to TYPE_SKETCH, so the current-sketch distinction does
        // not survive a round trip.
        return figure.type == Figure.TYPE_CURRENT_SKETCH || figure.type == Figure.TYPE_SKETCH ? "sketch" : "run";
    }

}
