/*
 * Retrofit interface for the device's artist record. Both calls address /api/v1/artist/me: POST
 * sends a registration request body, and DELETE names the artist only through the X-Token header.
 */
package nl.dorretix.figurerunning.api;

import nl.dorretix.figurerunning.api.model.RegistrationRequest;
import nl.dorretix.figurerunning.api.model.RegistrationResponse;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Header;
import retrofit.http.POST;

public interface ArtistService {

	@POST("/api/v1/artist/me")
	public RegistrationResponse register(@Body RegistrationRequest registrationRequest);

	@DELETE("/api/v1/artist/me")
	public Response deregister(@Header("X-Token") String token);
}
