package nl.dorretix.figurerunning.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Locale;

import nl.dorretix.figurerunning.api.model.RegistrationRequest;
import nl.dorretix.figurerunning.api.model.RegistrationResponse;
import nl.dorretix.figurerunning.model.Player;
import nl.dorretix.figurerunning.util.AppInfo;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.converter.GsonConverter;

/**
 * Creates instances of the FigureRunningService
 *
 */
public class ServiceFactory {

	/**
	 * @return instance of the rest service
	 */
	public static FigureRunningService getFigureService() {
		// Each call creates a new proxy from the shared adapter.
		return restAdapter.create(FigureRunningService.class);
	}

	/**
	 * @return instance of the artist service
	 */
	public static ArtistService getArtistService() {
		return restAdapter.create(ArtistService.class);
	}

	/**
	 * Register this device with the app engine server providing the email address and optional name
	 * of the app user
	 *
	 * @param context context
	 * @param email user email address, must not be null
	 * @param name user name, optional may be null
	 * @return remote token to use with webservices when successful, null if registering failed
	 */
	public static String register(Context context, String email, String name) {
		String token = null;
		// A null email fails with a NullPointerException before any request is made.
		if (email == null) {
			throw new NullPointerException("email is null");
		}

		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		ArtistService service = ServiceFactory.getArtistService();
		final RegistrationRequest registrationRequest = new RegistrationRequest();
		registrationRequest.artist = new Player();
		registrationRequest.artist.email = email;
		registrationRequest.artist.name = name;
		// The locale is sent in a form such as en_US. The description is the device model, then
		// "/FR ", then the app version name.
		registrationRequest.locale = Locale.getDefault().toString();
		registrationRequest.description = Build.MODEL + "/FR " + AppInfo.getVersionName(context);

		try {
			RegistrationResponse registration = service.register(registrationRequest);
			// The player id and token are stored only after a successful response. On a
			// RetrofitError nothing is written and null is returned.
			final SharedPreferences.Editor edit = preferences.edit();
			edit.putLong("player_id", registration.artist.playerId);
			edit.putString("token", registration.token);
			// commit writes synchronously, so the token is persisted before this method returns.
			edit.commit();
			token = registration.token;
		} catch (RetrofitError e) {
			Log.e("ServiceFactory", "Error while registering device", e);
		}

		return token;
	}

	/**
	 * One adapter serves both services, and it uses the GsonHolder converter so the custom JSON
	 * adapters apply everywhere.
	 */
	private static final RestAdapter restAdapter = new RestAdapter.Builder()
			.setConverter(new GsonConverter(GsonHolder.getInstance().getGson()))
			.setServer(System.getProperty("figurerunning.server", "https://figure-server.example"))
			.setDebug(false)
			.build();
}
