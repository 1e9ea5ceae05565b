/*
 * Holds the artist and token returned for a registration.
 */
package nl.dorretix.figurerunning.api.model;

import nl.dorretix.figurerunning.model.Player;

public class RegistrationResponse {

    public Player artist;
    public String token;

}
