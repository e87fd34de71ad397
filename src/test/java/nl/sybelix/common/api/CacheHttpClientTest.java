package nl.sybelix.common.api;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.common.io.CharStreams;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Date;

import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.client.Response;
import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The API's response cache and date format, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CacheHttpClientTest {

    private static final String API = "https://localhost/api.nl/android/";
    private Context context;
    private CacheHttpClient client;

    @Before
    public void setUp() {
        StubServer.start();
        context = RuntimeEnvironment.getApplication();
        client = new CacheHttpClient(context);
    }

    private String get(String path, int maxAge) throws Exception {
        Response r = client.execute(new Request("GET", API + path,
                Collections.singletonList(new Header("Cache-Control", "public, max-age=" + maxAge)), null));
        assertEquals(200, r.getStatus());
        return CharStreams.toString(new InputStreamReader(r.getBody().in(), "UTF-8"));
    }

    private void cache(String name, String json) {
        CacheManager.writeFile(new File(context.getCacheDir(), name), json);
    }

    @Test
    public void servesFreshCacheStoresNewAnswersAndFallsBackOnErrors() throws Exception {
        // A fresh cached answer is served without asking the server.
        cache("android_IsGebruikersnaamBeschikbaar", "{\"IsOk\":\"cached\"}");
        assertTrue(get("IsGebruikersnaamBeschikbaar?username=nobody", 3600).contains("cached"));
        // Too old for max-age 0: the server answers, and its answer is stored.
        assertTrue(get("IsGebruikersnaamBeschikbaar?username=nobody", 0).contains("true"));
        assertTrue(get("IsGebruikersnaamBeschikbaar?username=sanne", 3600).contains("true"));
        // A 404 falls back to the cached answer, whatever its age.
        cache("android_NoSuchEndpoint", "{\"Old\":1}");
        assertEquals("{\"Old\":1}", get("NoSuchEndpoint", 0));
        // Offline, an old cached answer is served.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        cache("android_Offline", "{\"Kept\":2}");
        assertEquals("{\"Kept\":2}", get("Offline", 0));
    }

    @Test
    public void readsIsoDatesWithAndWithoutMillisAndNetDates() {
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new ISODateSerializer()).create();
        Date expected = new Date(1399968000000L); // 2014-05-13T08:00:00Z
        assertEquals(expected, gson.fromJson("\"2014-05-13T10:00:00+0200\"", Date.class));
        assertEquals(expected, gson.fromJson("\"2014-05-13T10:00:00.1234567+0200\"", Date.class));
        assertEquals(expected, gson.fromJson("\"/Date(1399968000000)/\"", Date.class));
        assertEquals(expected, gson.fromJson(gson.toJson(expected), Date.class));
    }
}
