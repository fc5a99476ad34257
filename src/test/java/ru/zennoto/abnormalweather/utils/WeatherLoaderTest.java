/*
 * Checks that WeatherLoader hands its listener null both for a city the service does not know and
 * for an answer that is not JSON. The second case points the HTTP proxy port at a local server
 * that answers 200 with a broken body, then restores the port.
 */
package ru.zennoto.abnormalweather.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import ru.zennoto.abnormalweather.AppTestBase;

public class WeatherLoaderTest extends AppTestBase {

    @Test
    public void unknownCityOrBadAnswerGivesNull() throws Exception {
        // Background loading runs inline, so one main-looper idle delivers the result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        assertNull(load("Nowhereville"));

        // Port 0 lets the system choose a free port.
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int[] hits = {0};
        bad.createContext("/", exchange -> {
            hits[0]++;
            byte[] body = "{not json".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        bad.start();
        // setProperty returns the previous port, which the finally block puts back.
        String port = System.setProperty("http.proxyPort", String.valueOf(bad.getAddress().getPort()));
        try {
            assertNull(load("Москва"));
            // Exactly one request shows the bad answer was not retried.
            assertEquals(1, hits[0]);
        } finally {
            System.setProperty("http.proxyPort", port);
            bad.stop(0);
        }
    }

    /** What the listener got; "not called" if it wasn't. */
    static Object load(String city) {
        // The sentinel tells a listener called with null apart from one never called.
        Object[] got = {"not called"};
        new WeatherLoader(RuntimeEnvironment.getApplication(), items -> got[0] = items).loadByCity(city);
        shadowOf(Looper.getMainLooper()).idle();
        return got[0];
    }
}
