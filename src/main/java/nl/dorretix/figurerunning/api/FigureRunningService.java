/*
 * Retrofit interface for the figure server. Each method returns its result directly, so a call
 * blocks the calling thread and reports failure by throwing RetrofitError. Every call except
 * register sends the token in the X-Token header, and the figure calls put the server's figure id
 * into the path.
 */
package nl.dorretix.figurerunning.api;

import java.util.List;

import nl.dorretix.figurerunning.api.model.RegistrationRequest;
import nl.dorretix.figurerunning.api.model.RegistrationResponse;
import nl.dorretix.figurerunning.model.Figure;
import nl.dorretix.figurerunning.model.TrackPoint;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface FigureRunningService {

	@POST("/api/v1/artist/me")
	public RegistrationResponse register(@Body RegistrationRequest request);

	@POST("/api/v1/figure")
	public Figure createFigure(@Header("X-Token") String token, @Body Figure figure);

	@GET("/api/v1/figure/{id}")
	public Figure getFigure(@Header("X-Token") String token, @Path("id") String figureId);

	/**
	 * The whole list of points goes out as the body of a single POST.
	 */
	@POST("/api/v1/figure/{id}/track")
	public Response postTrackUpdate(@Header("X-Token") String token, @Path("id") String figureId,
								  @Body List<TrackPoint> updates);

	@GET("/api/v1/figure/{id}/track")
	public List<TrackPoint> getTrack(@Header("X-Token") String token, @Path("id") String figureId,
					   @Query("since") long lastUpdate, @Query("self") boolean includeSelf);

}
