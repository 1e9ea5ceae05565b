/*
 * Downloads a news feed over HTTP, extracts up to ten item titles and caches them in
 * SharedPreferences, then serves a shuffled selection from that cache. fetch checks whether the
 * configured feed URL has changed and sends a conditional request with the stored ETag. It hands
 * any 200 response to storeFeed, which parses it through FeedItemHandler and rewrites the cache.
 * getCachedItems reads only the cache and does no network work, so it returns nothing until a
 * fetch has stored an ETag.
 */
package nl.dorretix.figurerunning.news;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.figurerunning.app.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NewsFetcher {

    private final String feedUrl;
    private final Context appContext;

    public NewsFetcher(Context context) {
        appContext = context.getApplicationContext();
        feedUrl = context.getString(R.string.tricks_feed);
    }

    public List<String> getCachedItems() {
        List<String> result = new ArrayList<String>();
        SharedPreferences prefs = appContext.getSharedPreferences("tricks_feed", Context.MODE_PRIVATE);
        // The etag key doubles as the marker that a feed has been stored. SharedPreferences drops
        // a key put with a null value, so a response without an ETag header leaves the cache
        // looking empty here.
        if (prefs.contains("etag")) {
            // Capped at ten, the same limit used when storing.
            int count = Math.min(prefs.getInt("items", 0), 10);
            for (int i = 0; i < count; i++) {
                String item = prefs.getString("item" + i, null);
                if (item == null) {
                    // An index below the stored count with no entry means the cached data is
                    // inconsistent.
                    throw new IllegalStateException();
                }
                result.add(item);
            }
            // Always show first item, scramble the rest
            if (!result.isEmpty()) {
                String firstItem = result.remove(0);
                Collections.shuffle(result);
                result.add(0, firstItem);
            }
            // Keeps at most six, e.g. ten cached titles give the first one plus five random picks
            // from the other nine.
            if (result.size() > 6) {
                result = new ArrayList<String>(result.subList(0, 6));
            }
        }
        return result;
    }

    void storeFeed(String name, HttpURLConnection connection) throws IOException {
        // A null connection means a 304 or an error response, so the existing cache stays
        // untouched.
        if (connection != null) {
            InputStream input = connection.getInputStream();
            if (input == null) {
                Log.w("NewsFetcher", "Input is null");
                connection.disconnect();
            }
            SharedPreferences prefs = appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
            List<String> items = new ArrayList<String>();
            try {
                parseItems(input, items, 10);
            } finally {
                input.close();
                connection.disconnect();
            }
            // feed_url is read before clear and written back so the URL check in fetch still
            // matches next time; clearing also drops stale item keys beyond the new count.
            String currentUrl = prefs.getString("feed_url", null);
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.putString("feed_url", currentUrl);
            editor.putString("etag", connection.getHeaderField("ETag"));
            editor.putInt("items", items.size());
            for (int i = 0; i < items.size(); i++) {
                editor.putString("item" + i, items.get(i));
            }
            editor.commit();
        }
    }

    public void fetch() throws IOException {
        String[] feedNames = { "tricks_feed" };
        String[] feedUrls = { feedUrl };
        for (int i = 0; i < feedNames.length; i++) {
            SharedPreferences prefs = appContext.getSharedPreferences(feedNames[i], Context.MODE_PRIVATE);
            String etagValue = prefs.getString("etag", null);
            String currentUrl = prefs.getString("feed_url", null);
            // A changed URL discards the cached items and ETag, so the new feed is downloaded in
            // full instead of conditionally.
            if (!feedUrls[i].equals(currentUrl)) {
                // Reset ETag and delete cached feed
                prefs.edit().clear()
                        .putString("feed_url", feedUrls[i])
                        .commit();
                etagValue = null;
            }
            HttpURLConnection connection = openFeedConnection(feedUrls[i], etagValue);
            storeFeed(feedNames[i], connection);
        }
    }

    HttpURLConnection openFeedConnection(String url, String etagValue) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setReadTimeout(10000);
        connection.setConnectTimeout(10000);
        if (etagValue != null) {
            connection.setRequestProperty("If-None-Match", etagValue);
        }
        // getResponseCode sends the request; a 304 means the stored ETag still matches and the
        // cached items stay valid.
        int statusCode = connection.getResponseCode();
        if (statusCode == 304) {
            connection.disconnect();
            connection = null;
        } else if (statusCode != 200) {
            connection.disconnect();
            Log.w("NewsFetcher", "Bad response code " + statusCode);
            connection = null;
        }
        return connection;
    }

    List<String> parseItems(InputStream input, List<String> output, int limit) throws IOException {
        try {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            SAXParser parser = parserFactory.newSAXParser();
            DefaultHandler handler = new FeedItemHandler(output, limit);
            // Stopping early arrives as FeedLimitException, a SAXException subclass, so Java
            // requires its catch before the SAXException one. Parse errors are only logged, and
            // output keeps the titles read so far.
            parser.parse(new InputSource(input), handler);
        } catch (FeedLimitException e) {
            // enough items collected
        } catch (ParserConfigurationException e) {
            Log.e("NewsFetcher", "Can't configure parser", e);
        } catch (SAXException e) {
            Log.e("NewsFetcher", "Parse error", e);
        }
        return output;
    }

}
