/*
 * Base for tests that talk to the stub web server. Before each test it clears the VolleyController
 * and AppRoomDatabase singletons by reflection, so each test builds new ones. It then starts the
 * stub on port 18080 with its data file, and stops it after the test. idleUntil and settle let
 * background work and main-looper deliveries run.
 */
package br.com.wellaren.lib_devmobility.prestador;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import br.com.wellaren.lib_devmobility.prestador.db.AppRoomDatabase;
import br.com.wellaren.lib_devmobility.prestador.network.VolleyController;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

import stub.WebServiceStub;

/** Starts the web-service stand-in where AppConfig points, and a fresh Volley queue and database. */
public abstract class StubTest {

    protected WebServiceStub stub;

    @Before
    public void startStub() throws Exception {
        ReflectionHelpers.setStaticField(VolleyController.class, "instance", null);
        ReflectionHelpers.setStaticField(AppRoomDatabase.class, "instance", null);
        stub = WebServiceStub.start(18080, Path.of("stubs/server/data.txt"));
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    /** Runs the main looper (Volley's replies, broadcasts) until the condition holds. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 1000 rounds of 10 ms, about ten seconds. It returns without failing on
        // timeout, so callers make their assertions afterwards.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets what is under way finish, where nothing is to be waited for. */
    protected static void settle() throws InterruptedException {
        // A fixed 300 ms lets background threads finish before the looper is drained once more.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
