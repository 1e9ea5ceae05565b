/*
 * Declares an empty package-private class with no members.
 */
package nl.dorretix.figurerunning.news;

class NewsFeedMarker {
}
