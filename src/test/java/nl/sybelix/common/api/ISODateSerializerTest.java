/*
 * Checks that a Gson with ISODateSerializer registered for Date reads the same instant from
 * several spellings, and that a written Date reads back equal.
 */
package nl.sybelix.common.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

import static org.junit.Assert.assertEquals;

/** The API's date format, as the API clients register it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ISODateSerializerTest {

    @Test
    public void readsIsoDatesWithAndWithoutMillisAndNetDates() {
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new ISODateSerializer()).create();
        Date expected = new Date(1399968000000L); // 2014-05-13T08:00:00Z
        // +0200 is two hours ahead of UTC, so 10:00 there is 08:00Z, the expected instant.
        assertEquals(expected, gson.fromJson("\"2014-05-13T10:00:00+0200\"", Date.class));
        // The fraction .1234567 does not show up in the result: the expected Date has zero
        // milliseconds, and equals compares milliseconds.
        assertEquals(expected, gson.fromJson("\"2014-05-13T10:00:00.1234567+0200\"", Date.class));
        assertEquals(expected, gson.fromJson("\"2014-05-13T08:00:00Z\"", Date.class));
        assertEquals(expected, gson.fromJson("\"2014-05-13T10:00:00+02:00\"", Date.class));
        // The number inside /Date(...)/ is the expected Date's epoch milliseconds.
        assertEquals(expected, gson.fromJson("\"/Date(1399968000000)/\"", Date.class));
        assertEquals(expected, gson.fromJson(gson.toJson(expected), Date.class));
    }
}
