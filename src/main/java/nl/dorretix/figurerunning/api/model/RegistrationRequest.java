/*
 * Holds registration data, and the locale defaults to the device's default locale captured when
 * each instance is built.
 */
package nl.dorretix.figurerunning.api.model;

import java.util.Locale;

import nl.dorretix.figurerunning.model.Player;

public class RegistrationRequest {

    public String description;
    public Player artist;
    public String locale = Locale.getDefault().toString();

}
