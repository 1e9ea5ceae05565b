/*
 * Converts TrackPoint objects to and from JSON, keeping coordinates in memory as integer
 * millionths of a degree and writing colors as RRGGBBAA hex text. Reading fills the point's artist
 * fields from a nested Player through the context's Player adapter. Writing builds a new Player
 * holding only the id and name stored on the point. The untyped Gson entry points forward to the
 * typed methods, and serialize casts its input to TrackPoint.
 */
package nl.dorretix.figurerunning.api.json;

import android.graphics.Color;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import nl.dorretix.figurerunning.model.Player;
import nl.dorretix.figurerunning.model.TrackPoint;

public class TrackPointJsonAdapter implements JsonDeserializer, JsonSerializer {

    @Override
    public Object deserialize(JsonElement input, Type type, JsonDeserializationContext deps) {
        return deserializeTrackPoint(input, type, deps);
    }

    @Override
    public JsonElement serialize(Object input, Type type, JsonSerializationContext deps) {
        return serializeTrackPoint((TrackPoint) input, type, deps);
    }

    public TrackPoint deserializeTrackPoint(JsonElement json, Type type,
                                            JsonDeserializationContext deps) {
        TrackPoint trackPoint = new TrackPoint();
        JsonObject trackPointJsonObject = json.getAsJsonObject();
        trackPoint.latitude = readCoordinate(trackPointJsonObject, "latitude");
        trackPoint.longitude = readCoordinate(trackPointJsonObject, "longitude");
        // timestamp, color and id must be present: a missing one makes get return null and throws
        // NullPointerException, unlike the coordinates, which default to 0.
        trackPoint.timestamp = trackPointJsonObject.get("timestamp").getAsLong();
        trackPoint.color = parseColor(trackPointJsonObject.get("color").getAsString());
        trackPoint.syncId = trackPointJsonObject.get("id").getAsString();
        if (trackPointJsonObject.has("artist")) {
            trackPoint.player = deps.deserialize(trackPointJsonObject.get("artist"), Player.class);
            // The id and name are copied onto the point itself because serialization reads them
            // from there, not from player.
            trackPoint.playerId = trackPoint.player.playerId;
            trackPoint.playerName = trackPoint.player.name;
        }
        return trackPoint;
    }

    public JsonElement serializeTrackPoint(TrackPoint trackPoint, Type type,
                                           JsonSerializationContext deps) {
        JsonObject trackPointJsonObject = new JsonObject();
        // Divides the stored millionths back to degrees, e.g. 52500000 becomes 52.5.
        trackPointJsonObject.addProperty("latitude", trackPoint.latitude / 1e6);
        trackPointJsonObject.addProperty("longitude", trackPoint.longitude / 1e6);
        trackPointJsonObject.addProperty("timestamp", trackPoint.timestamp);
        trackPointJsonObject.addProperty("color", formatColor(trackPoint.color));
        // A playerId of 0 or below counts as no artist, so no artist object is written.
        if (trackPoint.playerId > 0) {
            Player player = new Player();
            player.playerId = trackPoint.playerId;
            player.name = trackPoint.playerName;
            trackPointJsonObject.add("artist", deps.serialize(player));
        }
        return trackPointJsonObject;
    }

    private String formatColor(int color) {
        // Puts alpha last, unlike Android's ARGB int layout: opaque red 0xFFFF0000 becomes
        // "FF0000FF".
        return String.format("%02X%02X%02X%02X", Color.red(color), Color.green(color),
                Color.blue(color), Color.alpha(color));
    }

    private int readCoordinate(JsonObject coordinateObject, String attrName) {
        JsonElement coordinateValue = coordinateObject.get(attrName);
        // Scales degrees to an int of millionths, e.g. 52.5 gives 52500000; the cast truncates
        // toward zero and drops any finer digits.
        return coordinateValue != null ? (int)(coordinateValue.getAsDouble() * 1e6) : 0;
    }

    private int parseColor(String hexColor) {
        // Exactly eight characters read as RGBA, e.g. "FF000080" gives red with alpha 128. Any
        // other length of six or more uses the first six as RGB with alpha 255, and non-hex digits
        // throw NumberFormatException.
        if (hexColor.length() < 6) {
            throw new IllegalArgumentException();
        }
        int red = Integer.parseInt(hexColor.substring(0, 2), 16);
        int green = Integer.parseInt(hexColor.substring(2, 4), 16);
        int blue = Integer.parseInt(hexColor.substring(4, 6), 16);
        int alpha = hexColor.length() == 8 ? Integer.parseInt(hexColor.substring(6, 8), 16) : 255;
        return Color.argb(alpha, red, green, blue);
    }

}
