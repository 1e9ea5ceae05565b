package nl.dorretix.figurerunning.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import com.figurerunning.app.R;
import com.figurerunning.stubs.StubServer;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewsFetcherTest {
  private StubServer server;
  private Context context;
  private SharedPreferences cache;

  @Before
  public void startServer() throws Exception {
    server = StubServer.start(8089);
    context = RuntimeEnvironment.getApplication();
    cache = context.getSharedPreferences("tricks_feed", Context.MODE_PRIVATE);
  }

  @After
  public void stopServer() {
    server.stop();
  }

  @Test
  public void fetchKeepsEtagCacheOn304DropsItForNewUrlAndKeepsItWhenServerIsDown() throws Exception {
    NewsFetcher fetcher = new NewsFetcher(context);
    server.setNews("One", "Two");
    fetcher.fetch();
    assertEquals(Arrays.asList("One", "Two"), fetcher.getCachedItems());
    String etag = cache.getString("etag", null);
    assertTrue(etag != null);

    // unchanged feed: the server answers 304 and the cache stays as stored
    cache.edit().putString("item0", "Cached").commit();
    fetcher.fetch();
    assertEquals("Cached", fetcher.getCachedItems().get(0));

    // changed feed: a new ETag replaces the cache
    server.setNews("Three");
    fetcher.fetch();
    assertEquals(Arrays.asList("Three"), fetcher.getCachedItems());
    assertTrue(!etag.equals(cache.getString("etag", null)));

    // another feed URL drops the cache and its ETag, so the feed is read again
    cache.edit().putString("feed_url", "http://127.0.0.1:8089/old.rss").putString("item0", "Cached").commit();
    fetcher.fetch();
    assertEquals(Arrays.asList("Three"), fetcher.getCachedItems());
    assertEquals(context.getString(R.string.tricks_feed), cache.getString("feed_url", null));

    server.stop();
    try {
      fetcher.fetch();
      fail("server is down");
    } catch (IOException expected) {
    }
    assertEquals(Arrays.asList("Three"), fetcher.getCachedItems());
  }

  @Test
  public void cachedItemsKeepTheFirstThenUpToFiveOthers() throws Exception {
    NewsFetcher fetcher = new NewsFetcher(context);
    assertTrue(fetcher.getCachedItems().isEmpty());
    server.setNews("Head", "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k");
    fetcher.fetch();
    assertEquals(10, cache.getInt("items", 0));
    List<String> items = fetcher.getCachedItems();
    assertEquals(6, items.size());
    assertEquals("Head", items.get(0));
    assertEquals(6, new HashSet<String>(items).size());
    assertTrue(Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h", "i").containsAll(items.subList(1, 6)));
  }
}
