/*
 * Stored game row for a figure: the server key and the newest fetched point timestamp.
 */
package nl.dorretix.figurerunning.model;

public class Multiplay {
	public Long _id;
	public String key;
	public long timestamp;
}
