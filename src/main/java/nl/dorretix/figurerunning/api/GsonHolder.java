package nl.dorretix.figurerunning.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import nl.dorretix.figurerunning.api.json.FigureJsonAdapter;
import nl.dorretix.figurerunning.api.json.PlayerJsonAdapter;
import nl.dorretix.figurerunning.api.json.TrackPointJsonAdapter;
import nl.dorretix.figurerunning.model.Figure;
import nl.dorretix.figurerunning.model.Player;
import nl.dorretix.figurerunning.model.TrackPoint;

/**
 * Holder for a Gson instance to allow easy reuse and tracking of registered adapters.
 *
 */
public class GsonHolder {

    /**
     * @return static instance of the holder
     */
    public static final GsonHolder getInstance() {
        return instance;
    }

    /**
     * @return Gson instance to use for remote messages
     */
    public Gson getGson() {
        return gson;
    }

    /**
     * Constructor taking care of initialization and creation of the Gson instance.
     */
    private GsonHolder() {
        // With HTML escaping off, characters such as < and = go into the JSON unescaped.
        GsonBuilder builder = new GsonBuilder()
                .disableHtmlEscaping()
                .registerTypeAdapter(TrackPoint.class, new TrackPointJsonAdapter())
                .registerTypeAdapter(Player.class, new PlayerJsonAdapter())
                .registerTypeAdapter(Figure.class, new FigureJsonAdapter());
        gson = builder.create();
    }

    /**
     * Created eagerly, and the one Gson instance is shared across threads, which Gson supports.
     */
    private static final GsonHolder instance = new GsonHolder();
    private final Gson gson;

}
