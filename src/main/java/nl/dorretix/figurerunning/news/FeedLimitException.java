package nl.dorretix.figurerunning.news;

import org.xml.sax.SAXException;

/**
 * Thrown by FeedItemHandler when enough items have been fetched.
 */
class FeedLimitException extends SAXException {
}
