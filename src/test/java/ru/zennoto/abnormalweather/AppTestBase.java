/*
 * Shared Robolectric setup for the app's tests. One local HTTP server per test class receives the
 * app's forecast requests through the JVM proxy settings. Each test starts with App.forecasts
 * cleared, permissions granted and the provider in place. The static helpers reach the
 * application, switch GPS and run the main looper while the app's background work finishes.
 */
package ru.zennoto.abnormalweather;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.firebase.c.ContextProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.openweathermap.WeatherServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Starts the weather service stand-in and points the JVM's HTTP proxy at it, creates the
 * manifest's provider (Robolectric installs none) and gives the permissions the launcher would ask.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static HttpServer server;

    @BeforeClass
    public static void startWeatherService() throws Exception {
        server = WeatherServer.start(0);
        // HttpURLConnection honours http.proxyHost for plain http URLs, and the loader's forecast
        // address is http, so its requests reach this server whatever host they name; the port is
        // read back from the server's bound address.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @AfterClass
    public static void stopWeatherService() {
        server.stop(0);
    }

    @Before
    public void setUpDevice() {
        Robolectric.setupContentProvider(ContextProvider.class);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Tests wait for this static to become non-null, so a value left over from an earlier test
        // would end their waits at once.
        App.forecasts = null;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void setGps(boolean enabled) {
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
    }

    /** Runs the main looper until the condition holds, as the background loads finish. */
    static void waitFor(BooleanSupplier condition) {
        // The 20-second limit turns a load that never finishes into an AssertionError instead of a
        // hung run.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Idling runs work posted to the main thread, such as a finished task's onPostExecute,
            // while the short sleep gives background threads time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs work posted together with the change that met the condition, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
