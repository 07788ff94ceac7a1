/*
 * Drives GpsServiceBind under Robolectric against the stub server. It covers starting and stopping
 * the service with its notification and floating widget. It covers storing fixes in
 * GeoLocalizacao, sending them and flagging what was sent, and throttling sends. It also covers
 * marking a request after a clock jump, choosing between the web API and FCM for pushes, and
 * posting logs. Fixes go straight to the service's LocationCallback, and time passes by moving the
 * service's timestamp fields back. Robolectric only records started services, so each test builds
 * the ones it needs by hand.
 */
package br.com.wellaren.lib_devmobility.prestador.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.lib_devmobility.prestador.AppOpenActivity;
import br.com.wellaren.lib_devmobility.prestador.StubTest;
import br.com.wellaren.lib_devmobility.prestador.db.AppRoomDatabase;
import br.com.wellaren.lib_devmobility.prestador.fcm.PushAppComplemento;
import br.com.wellaren.lib_devmobility.prestador.ui.AboutActivity;
import br.com.wellaren.lib_devmobility.prestador.ui.SolicitacaoDetalheActivity;
import br.com.wellaren.lib_devmobility.prestador.util.SharedPreferencesUtil;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GpsServiceBindTest extends StubTest {

    /**
     * Selects the stored rows not yet flagged as sent to the web service.
     */
    private static final String UNFLAGGED = "GeoLocalizacao WHERE Flag = 0";

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs = SharedPreferencesUtil.getAppSharedPreferences(app);
        // Provider 10 is the one the stub holds data for, such as request 502 waiting for it.
        prefs.edit().putLong("USUARIO_ID", 10).commit();
    }

    private static String name(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private ServiceController<GpsServiceBind> start() {
        // startGpsService only asks for the service, and the assertion reads that request; the
        // service is then built, created and given start id 1 by hand.
        GpsServiceBind.startGpsService(app);
        assertEquals(GpsServiceBind.class.getName(), name(shadowOf(app).getNextStartedService()));
        return Robolectric.buildService(GpsServiceBind.class).create().startCommand(0, 1);
    }

    /** Hands the service's LocationCallback one fix, taken now. */
    private static Location fix(GpsServiceBind service, double latitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setTime(System.currentTimeMillis());
        // Reads the service's private callback by field name, so renaming mLocationCallback breaks
        // this helper.
        LocationCallback callback = ReflectionHelpers.getField(service, "mLocationCallback");
        callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        return location;
    }

    /** As if millis had passed since the service's last sends and clock check. */
    private static void later(GpsServiceBind service, long millis) {
        // Moving each timestamp back by millis works as if that much time had passed; for example,
        // later(service, 31_000) puts the last send 31 s in the past.
        for (String field : new String[]{"mTimeMillis", "mServerTimeMillis", "mSeguroTimeMillis", "mCheckTimeMillis"}) {
            ReflectionHelpers.setField(service, field, (long) ReflectionHelpers.getField(service, field) - millis);
        }
    }

    private long count(String from) {
        // Runs raw SQL on Room's open helper; the from argument is a table with an optional WHERE
        // clause, as UNFLAGGED shows.
        try (Cursor cursor = AppRoomDatabase.getDatabase(app).getOpenHelper().getReadableDatabase().query("SELECT COUNT(*) FROM " + from)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    private static boolean has(String json, double latitude) {
        // Matches Double.toString inside the JSON; for example, -23.51 looks for
        // "Latitude":-23.51.
        return json.contains("\"Latitude\":" + latitude);
    }

    @Test
    public void appOpenStartsServiceAndOpensActiveRequestElseAbout() {
        // With an active request, the app opens that request's detail screen and finishes; without
        // one, it opens the About screen.
        prefs.edit().putLong("ATIVO_SOLICITACAO_ID", 501).commit();
        AppOpenActivity activity = Robolectric.setupActivity(AppOpenActivity.class);
        assertEquals(GpsServiceBind.class.getName(), name(shadowOf(app).getNextStartedService()));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SolicitacaoDetalheActivity.class.getName(), name(intent));
        assertEquals(501L, intent.getLongExtra("EXTRA_SOLICITACAO_ID", 0));
        assertTrue(activity.isFinishing());

        prefs.edit().remove("ATIVO_SOLICITACAO_ID").commit();
        activity = Robolectric.setupActivity(AppOpenActivity.class);
        assertEquals(AboutActivity.class.getName(), name(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void startShowsNotificationAndWidgetAndStopRemovesThem() throws Exception {
        // The provider is active, so destroying the service at the end makes it start itself
        // again.
        prefs.edit().putBoolean("PRESTADOR_ATIVO", true).commit();
        ServiceController<GpsServiceBind> controller = start();
        GpsServiceBind service = controller.get();
        assertEquals(AppOpenActivity.class.getName(),
                name(shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent()));

        Intent widgetIntent = shadowOf(app).getNextStartedService();
        assertEquals(FloatingWidgetService.class.getName(), name(widgetIntent));
        // Set before create; otherwise the widget would stop itself for lack of the overlay
        // permission.
        ShadowSettings.setCanDrawOverlays(true);
        FloatingWidgetService widget = Robolectric.buildService(FloatingWidgetService.class, widgetIntent).create().get();
        ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews().get(0).performClick();
        assertEquals(AppOpenActivity.class.getName(), name(shadowOf(app).getNextStartedActivity()));

        // Stopping must end the foreground state and also stop the widget through its close
        // broadcast.
        GpsServiceBind.stopGpsService(app);
        idleUntil(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(widget).isStoppedBySelf());

        // Still active: it starts itself again once destroyed.
        controller.destroy();
        assertEquals(GpsServiceBind.class.getName(), name(shadowOf(app).getNextStartedService()));
    }

    @Test
    public void fixesAreStoredSentFlaggedAndTheAnswerHandled() throws Exception {
        // ICONE_FLUTUANTE false keeps the widget from starting, so the next recorded start is the
        // received-request notice.
        prefs.edit().putLong("ATIVO_SOLICITACAO_ID", 501).putBoolean("ICONE_FLUTUANTE", false).commit();
        AtomicInteger ativoBroadcasts = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ativoBroadcasts.incrementAndGet();
            }
        }, new IntentFilter("ACTION_PRESTADOR_ATIVO"));
        GpsServiceBind service = start().get();
        // onBind returns a binder that hands back this same service instance.
        assertSame(service, ((GpsServiceBind.GpsServiceBinder) service.onBind(new Intent())).getService());
        AtomicInteger updates = new AtomicInteger();
        service.addListener(location -> updates.incrementAndGet());

        Location first = fix(service, -23.51);
        // Waiting for ACTION_PRESTADOR_ATIVO lets the answer to the first send be handled before
        // the checks below.
        idleUntil(() -> ativoBroadcasts.get() > 0);
        assertSame(first, service.getLocation());
        assertEquals(1, updates.get());
        assertTrue(has(stub.geos.get(0), -23.51));
        // The one stored row was flagged once the send succeeded, and the answer set
        // PRESTADOR_ATIVO.
        assertEquals(0, count(UNFLAGGED));
        assertTrue(prefs.getBoolean("PRESTADOR_ATIVO", false));

        // The stand-in had request 502 waiting for this provider.
        Intent recebeu = shadowOf(app).getNextStartedService();
        assertEquals(502L, recebeu.getLongExtra("EXTRA_SOLICITACAO_ID", 0));
        RecebeuSolicitacaoService recebeuService = Robolectric.buildService(RecebeuSolicitacaoService.class, recebeu).create().startCommand(0, 1).get();
        idleUntil(() -> shadowOf(recebeuService).isStoppedBySelf());
        // Recorded as request id and channel, here 502 through channel 2; after this the provider
        // is no longer waiting for that request.
        assertEquals("502;2", stub.recebidas.get(0));
        assertFalse(stub.aguardando.containsKey(10L));

        // Server down: the fix is kept unflagged and goes out with the next one.
        stub.stop();
        // Moved 31 s on, past the send throttle, so the only reason the send fails is that the
        // server is down.
        later(service, 31_000);
        fix(service, -23.52);
        // The row is stored even though the send fails; settle then lets the failed send finish.
        idleUntil(() -> count("GeoLocalizacao") == 2);
        settle();
        assertEquals(1, count(UNFLAGGED));

        // A fresh stub starts with empty records; the earlier unflagged fix must reach it before
        // the new one, and in that order.
        startStub();
        later(service, 31_000);
        fix(service, -23.53);
        idleUntil(() -> stub.geos.size() == 2 && count(UNFLAGGED) == 0);
        assertTrue(has(stub.geos.get(0), -23.52) && has(stub.geos.get(1), -23.53));
    }

    @Test
    public void inactiveProviderIsNotSentAndStopsButSendsByHand() throws Exception {
        // PRESTADOR_ATIVO is not set, so after its fix the service stops itself without sending.
        GpsServiceBind service = start().get();
        fix(service, -23.6);
        idleUntil(() -> shadowOf(service).isStoppedBySelf());
        settle();
        assertTrue(stub.geos.isEmpty());

        // A send made by hand still goes out, using the last fix.
        service.sendLocation();
        idleUntil(() -> stub.geos.size() == 1);
        assertTrue(has(stub.geos.get(0), -23.6));
        // Without a request the fix is sent, never stored.
        assertEquals(0, count("GeoLocalizacao"));
    }

    @Test
    public void sendsAreThrottled() throws Exception {
        prefs.edit().putBoolean("PRESTADOR_ATIVO", true).commit();
        GpsServiceBind service = start().get();
        // Traced: the first fix is sent. -23.2 right after it and -23.3 at 6 s are held back.
        // -23.4 at 31 s is sent.
        fix(service, -23.1);
        idleUntil(() -> stub.geos.size() == 1);
        fix(service, -23.2);
        later(service, 6_000);
        fix(service, -23.3);
        settle();
        assertEquals(1, stub.geos.size());

        later(service, 25_000);
        fix(service, -23.4);
        idleUntil(() -> stub.geos.size() == 2);
        assertTrue(has(stub.geos.get(1), -23.4));
    }

    @Test
    public void clockJumpMarksTheActiveRequest() throws Exception {
        prefs.edit().putLong("ATIVO_SOLICITACAO_ID", 501).commit();
        GpsServiceBind service = start().get();
        // After 9 minutes and a time tick, no Solicitacao row exists at all.
        later(service, 9 * 60_000);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        settle();
        assertEquals(0, count("Solicitacao"));

        // After 11 more minutes and a clock change, request 501 gets a row with Inconsistente = 1,
        // and the server-time mark is reset to 0.
        later(service, 11 * 60_000);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        idleUntil(() -> count("Solicitacao WHERE SolicitacaoID = 501 AND Inconsistente = 1") == 1);
        assertEquals(1, count("Solicitacao WHERE SolicitacaoID = 501 AND Inconsistente = 1"));
        assertEquals(0L, (long) ReflectionHelpers.getField(service, "mServerTimeMillis"));
    }

    /** One more fix of an active request, and the way its push went. */
    private String push(GpsServiceBind service, double latitude) throws Exception {
        // The index of the push this call waits for.
        int pushes = stub.pushes.size();
        // Kept so the helper can tell when the answer to this push replaces the complement.
        Object complemento = ReflectionHelpers.getField(service, "objPushAppComplento");
        // Puts the previous push 6 s in the past before the next fix.
        later(service, 6_000);
        fix(service, latitude);
        idleUntil(() -> stub.pushes.size() > pushes);
        String push = stub.pushes.get(pushes);
        assertTrue(push, has(push, latitude));
        // Until the web API's answer replaces it, the next push would still go the old way.
        idleUntil(() -> push.startsWith("fcm:") || ReflectionHelpers.getField(service, "objPushAppComplento") != complemento);
        // Returns api: or fcm:, the route the stub recorded.
        return push.substring(0, 4);
    }

    @Test
    public void fixesArePushedThroughTheWebApiThenFcmWithFallbacks() throws Exception {
        prefs.edit().putBoolean("PRESTADOR_ATIVO", true).putLong("ATIVO_SOLICITACAO_ID", 501).commit();
        GpsServiceBind service = start().get();
        // The first push goes through the web API, whose answer supplies the complement that lets
        // the next push go through FCM.
        assertEquals("api:", push(service, -23.61));
        assertEquals("fcm:", push(service, -23.62));

        // With the stub's auths cleared, the push goes through the web API again. The same happens
        // after the client's registration id changes to reg-novo, and the push after that goes
        // through FCM again.
        stub.auths.clear();
        assertEquals("api:", push(service, -23.63));
        stub.clientes.get(501L)[0] = "reg-novo";
        assertEquals("api:", push(service, -23.64));
        assertEquals("fcm:", push(service, -23.65));

        // A complement with a different ObjAuthEncrypt value, set by hand, sends the next push
        // through the web API.
        ReflectionHelpers.setField(service, "objPushAppComplento", new Gson().fromJson(
                "{\"SolicitacaoID\":501,\"Registration_id\":\"reg-novo\",\"ObjAuthEncrypt\":\"%%\"}", PushAppComplemento.class));
        assertEquals("api:", push(service, -23.66));
    }

    @Test
    public void logIsAcceptedOnlyWhenTheServerTakesIt() throws Exception {
        // The log is accepted while the stub runs, and the stored entry starts with the class, the
        // method and the exception.
        assertTrue(insertLogApp());
        assertTrue(stub.logs.get(0), stub.logs.get(0).startsWith("GpsServiceBind.saveLocationWebserver: java.lang.IllegalStateException: falha"));
        stub.stop();
        // With the stub stopped, no usable answer comes back, so the log counts as not accepted.
        assertFalse(insertLogApp());
    }

    private boolean insertLogApp() throws Exception {
        AtomicBoolean aceito = new AtomicBoolean();
        // Runs on its own thread because insertLogApp blocks; meanwhile idleUntil drains the main
        // looper, where Volley's replies are delivered.
        Thread thread = new Thread(() -> aceito.set(LogAppService.insertLogApp(app, 10, "GeoLocalizacao", "GpsServiceBind",
                "saveLocationWebserver", null, Collections.singletonList(1), new IllegalStateException("falha"))));
        thread.start();
        idleUntil(() -> !thread.isAlive());
        return aceito.get();
    }
}
