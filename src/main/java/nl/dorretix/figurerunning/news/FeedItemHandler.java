/*
 * Reads a feed with SAX and adds the text of each title element nested inside an item to a list
 * the caller supplies. Once the list reaches the limit, it stops the parse by throwing
 * FeedLimitException. Elements are matched by local name, so the parser must be namespace-aware
 * for localName to be filled in.
 */
package nl.dorretix.figurerunning.news;

import java.io.StringReader;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

class FeedItemHandler extends DefaultHandler {

    private final List<String> titles;
    private final int maxItems;

    private boolean inTitle = false;
    private boolean inItem = false;
    private final StringBuilder titleBuilder = new StringBuilder();

    public FeedItemHandler(List<String> output, int maxItems) {
        super();
        this.maxItems = maxItems;
        this.titles = output;
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // Never load external entities referenced by the feed
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if ("item".equals(localName)) {
            inItem = true;
        } else if (inItem && "title".equals(localName)) {
            // Cleared at the start of each item title so text from earlier elements can't leak
            // into this one.
            titleBuilder.setLength(0);
            inTitle = true;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (inTitle) {
            if (length > 0) {
                // SAX may deliver one text node in several chunks, so chunks are appended, not
                // assigned.
                titleBuilder.append(ch, start, length);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws FeedLimitException {
        if ("title".equals(localName)) {
            inTitle = false;
            // Empty titles are skipped, and titles outside an item never fill the builder, so
            // channel titles are not collected.
            if (titleBuilder.length() > 0) {
                titles.add(titleBuilder.toString());
                titleBuilder.setLength(0);
                // Uses ==, so with a maxItems of 0 the list is never cut short.
                if (titles.size() == maxItems) {
                    throw new FeedLimitException();
                }
            }
        } else if ("item".equals(localName)) {
            inItem = false;
        }
    }

}
