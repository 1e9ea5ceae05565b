/*
 * Converts Player objects to and from JSON objects with a name, an id and an optional email, with
 * the untyped Gson entry points forwarding to typed methods. serialize casts its input to Player.
 */
package nl.dorretix.figurerunning.api.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import nl.dorretix.figurerunning.model.Player;

public class PlayerJsonAdapter implements JsonDeserializer, JsonSerializer {

    @Override
    public Object deserialize(JsonElement input, Type type, JsonDeserializationContext deps) {
        return deserializePlayer(input, type, deps);
    }

    @Override
    public JsonElement serialize(Object input, Type type, JsonSerializationContext deps) {
        return serializePlayer((Player) input, type, deps);
    }

    public Player deserializePlayer(JsonElement json, Type type, JsonDeserializationContext deps) {
        JsonObject jobj = json.getAsJsonObject();
        Player player = new Player();
        // name and id are required: JsonObject.get returns null for an absent key, so a missing
        // one throws NullPointerException here.
        player.name = jobj.get("name").getAsString();
        player.playerId = jobj.get("id").getAsLong();
        player.email = jobj.has("email") ? jobj.get("email").getAsString() : null;
        return player;
    }

    public JsonElement serializePlayer(Player player, Type type, JsonSerializationContext deps) {
        JsonObject json = new JsonObject();
        json.addProperty("name", player.name);
        if (player.email != null) {
            json.addProperty("email", player.email);
        }
        // The id is omitted when null, so a player without an id is sent without one, whereas name
        // is always written, even when null.
        if (player.playerId != null) {
            json.addProperty("id", player.playerId);
        }
        return json;
    }

}
