/*
 * Runs a foreground location service that takes fused location fixes, keeps the newest one, hands
 * it to bound listeners, and saves and uploads positions for a logged-in provider. A fix flows
 * from mLocationCallback into updateLocation, which throttles saves to a background thread running
 * saveLocationWebserver. That method stores rows in Room while a request is active, posts them to
 * the webservice at a configured interval, marks them sent, and pushes the position to the client
 * through FCM or a web API fallback. The timestamp fields that gate these throttles are shared
 * across threads and are zeroed by checkTime when the wall clock jumps. Whether the service keeps
 * running, and whether onDestroy starts it again, depends on values read from shared preferences
 * each time.
 */
package br.com.wellaren.lib_devmobility.prestador.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.lib_devmobility.prestador.AppConfig;
import br.com.wellaren.lib_devmobility.prestador.AppOpenActivity;
import br.com.wellaren.lib_devmobility.prestador.R;
import br.com.wellaren.lib_devmobility.prestador.classe.FcmAuth;
import br.com.wellaren.lib_devmobility.prestador.classe.GeoLocalizacao;
import br.com.wellaren.lib_devmobility.prestador.classe.RetornoInserirGeos;
import br.com.wellaren.lib_devmobility.prestador.db.AppRoomDatabase;
import br.com.wellaren.lib_devmobility.prestador.db.table.DbGeoLocalizacao;
import br.com.wellaren.lib_devmobility.prestador.fcm.Fcm;
import br.com.wellaren.lib_devmobility.prestador.fcm.Push;
import br.com.wellaren.lib_devmobility.prestador.fcm.PushAppComplemento;
import br.com.wellaren.lib_devmobility.prestador.network.VolleyController;
import br.com.wellaren.lib_devmobility.prestador.util.AppUtil;
import br.com.wellaren.lib_devmobility.prestador.util.LogUtil;
import br.com.wellaren.lib_devmobility.prestador.util.NotificationUtil;
import br.com.wellaren.lib_devmobility.prestador.util.PermissionUtil;
import br.com.wellaren.lib_devmobility.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Bound clients reach the running instance through GpsServiceBinder and then call addListener,
 * getLocation, sendLocation or restart directly on it.
 */
public class GpsServiceBind extends Service {
    private static final String TAG = "GpsServiceBind";
    /**
     * Used twice: as the interval asked of the location provider, and as the minimum gap between
     * automatic saves in updateLocation.
     */
    private static final long UPDATE_INTERVAL = 5000;
    /**
     * Minimum gap between saved rows that carry the insurance period id; rows in between get null
     * for it.
     */
    private static final long UPDATE_INTERVAL_SEGURO = 30000;
    private static final long UPDATE_FASTEST_INTERVAL = 1000;
    private static final int UPDATE_PRIORITY = LocationRequest.PRIORITY_HIGH_ACCURACY;
    /**
     * Converts the TS_GPS_SERVIDOR preference from seconds to milliseconds, and elapsed
     * milliseconds to seconds in checkTime.
     */
    private static final int MILISEGUNDOS_POR_SEGUNDO = 1000;
    /**
     * Read only by isBetterLocation: a fix more than one minute newer or older than the current
     * best decides the comparison on time alone.
     */
    private static final int TIME_DIFFERENCE_THRESHOLD = 60000; // Milisegundos
    /**
     * Assigned inside saveLocationWebserver and checkTimeUpdateDB; updateFlag relies on the
     * assignment made earlier in the same save call.
     */
    private AppRoomDatabase db;
    private Gson gson;
    /**
     * Null until onStartCommand, so the methods that can run earlier load it themselves when it is
     * null.
     */
    private SharedPreferences sharedPreferences;
    private final IBinder mBinder = new GpsServiceBinder();
    /**
     * Every accepted or rejected fix in updateLocation is passed to each listener here;
     * addListener keeps entries unique.
     */
    private final ArrayList<GpsServiceBindListener> mListeners = new ArrayList<>();
    private boolean mBound = false;
    /**
     * Time of the last automatic save dispatch; it starts at 0, so the first fix always triggers a
     * save.
     */
    private long mTimeMillis;
    /**
     * Time of the last upload to the webservice; starting at 0 makes the first eligible save
     * upload at once.
     */
    private long mServerTimeMillis;
    private long mSeguroTimeMillis;
    /**
     * Wall-clock sample from the previous checkTime call, seeded in onCreate, used to detect clock
     * jumps.
     */
    private long mCheckTimeMillis;
    /**
     * Each exception flag stores the result of LogAppService.insertLogApp, so once a log insert
     * returns true later failures of that kind are not logged again.
     */
    private boolean mFlagExceptionUpdate;
    private boolean mFlagExceptionGeral;
    private boolean mFlagExceptionLocation;
    private boolean mFlagExceptionLocationApi;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest mLocationRequest;
    private Notification mNotification;
    private final int NOTIFICATION_ID = 9; // Identificador único para a notificação
    /**
     * Newest fix by fix time; stays null until the first fix arrives, so getLocation can return
     * null.
     */
    private Location mCurrentBestLocation;
    /**
     * Also seeded by the provider's last known location, and it is the position sent by
     * sendLocation.
     */
    private Location mLastLocation;
    /**
     * Push target and auth data for the active request; replaced when the request id changes or
     * when the web API returns a new one.
     */
    private PushAppComplemento objPushAppComplento = new PushAppComplemento();

    @Override
    public void onCreate() {
        LogUtil.d(TAG, "onCreate");
        super.onCreate();

        // Local broadcasts only reach receivers in this process, which is how stopGpsService and
        // other components talk to the service.
        IntentFilter intentFilter = new IntentFilter("ACTION_ENCERRAR_GPS_SERVICE");
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(mEncerrarReceiver, intentFilter);

        IntentFilter showFloatingWidgetFilter = new IntentFilter("ACTION_FLOATING_WIDGET_SHOW");
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(mShowFloatingWidgetReceiver, showFloatingWidgetFilter);

        IntentFilter eventosDeTempo = new IntentFilter();
        eventosDeTempo.addAction(Intent.ACTION_TIME_TICK);
        eventosDeTempo.addAction(Intent.ACTION_TIME_CHANGED);
        // ACTION_TIME_TICK arrives once a minute and ACTION_TIME_CHANGED when the clock is set, so
        // checkTime runs even when no fixes come in.
        ContextCompat.registerReceiver(this.getApplicationContext(), mTimeTickReceiver, eventosDeTempo, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Seeding the sample here makes the first checkTime compare against creation time instead
        // of skipping detection.
        mCheckTimeMillis = System.currentTimeMillis();

        // Gson is created before updates start because any fix can reach saveLocationWebserver and
        // sendPushLocationWebapi, which use it.
        gson = new Gson();
        setFusedLocationClient();
        createLocationRequest();
        startLocationUpdates();
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        super.onDestroy();
        // Updates are removed first so the callback no longer fires into a service that is being
        // torn down.
        stopLocationUpdates();
        // If the provider is still logged in and active or has a request, a new instance is
        // started; startGpsService skips this when one is still seen as running.
        if (checkContinueService()) {
            startGpsService(this);
        }

        LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(mEncerrarReceiver);
        LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(mShowFloatingWidgetReceiver);
        // Unregistered on the application context because that is the context it was registered on
        // in onCreate.
        getApplicationContext().unregisterReceiver(mTimeTickReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d(TAG, "onStartCommand");
        // Loaded on every start command; with START_STICKY the system may recreate the service and
        // call this again with a null intent, which this method does not read.
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(this.getApplicationContext());
        // After startForegroundService the service must call startForeground, which
        // showNotification does on each start command.
        showNotification();

        // Serviço reiniciado automaticamente
        return START_STICKY;
    }

    public static void startGpsService(Context context) {
        // Starting only when not running avoids a second foreground-start request; on Android O
        // and later startForegroundService is needed for a background start.
        if (!AppUtil.isMyServiceRunning(context, GpsServiceBind.class)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, GpsServiceBind.class));
            } else {
                context.startService(new Intent(context, GpsServiceBind.class));
            }
        }
    }
    public static void stopGpsService(Context ctx) {
        // Handled by mEncerrarReceiver, which drops the foreground notification and stops the
        // service; if the service is not running the broadcast has no receiver.
        Intent intent = new Intent("ACTION_ENCERRAR_GPS_SERVICE");
        LocalBroadcastManager.getInstance(ctx.getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Um cliente está vinculado a este serviço quando este método de retorno é invocado.
        // Atualizamos a variável mBound para indicar que um cliente está exibindo atualizações de localização.
        mBound = true;
        // The same binder instance is returned to every client.
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        // O sistema chama este método quando um novo cliente se conecta ao serviço,
        // após o seu método onUnbind(Intent) ter sido invocado.
        super.onRebind(intent);
        mBound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Cliente desconectado
        mBound = false;
        return super.onUnbind(intent);
    }

    public class GpsServiceBinder extends Binder {
        /**
         * Returning the outer instance lets clients in the same process call its public methods
         * without any IPC.
         */
        public GpsServiceBind getService() {
            // Retorna a instância deste serviço para que os clientes possam chamar métodos públicos
            return GpsServiceBind.this;
        }
    }

    public interface GpsServiceBindListener {
        /**
         * Called on the looper thread that delivers location callbacks, with the current best fix
         * rather than necessarily the fix just received.
         */
        void onUpdateLocation(Location location);
    }

    public Location getLocation() {
        return mCurrentBestLocation;
    }

    public Location getLastLocation() {
        return mLastLocation;
    }

    public void showNotification() {
        // The notification is built once and reused on later start commands.
        if(mNotification == null) {
            Intent resultIntent = new Intent(this.getApplicationContext(), AppOpenActivity.class);
            mNotification = NotificationUtil.createNotificationForeground(this,
                    R.drawable.ic_notification,
                    this.getString(R.string.gps_service_notification_title),
                    this.getString(R.string.gps_service_notification_text),
                    resultIntent);
        }

        // From Android Q on, the location foreground type is passed so location access continues
        // while the app is in the background.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            startForeground(NOTIFICATION_ID, mNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        }else {
            startForeground(NOTIFICATION_ID, mNotification);
        }
        showFloatingWidget();

    }

    public void removeNotification() {
        // Passing true also removes the notification, and the broadcast asks the floating widget
        // to close.
        stopForeground(true);
        LocalBroadcastManager.getInstance(this.getApplicationContext())
                .sendBroadcast(new Intent("ACTION_FLOATING_WIDGET_CLOSE"));
    }

    private BroadcastReceiver mEncerrarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mEncerrarReceiver: " + intent.getAction());
            if(intent.getAction().equals("ACTION_ENCERRAR_GPS_SERVICE")) {
                // The notification is removed before stopSelf; onDestroy then restarts the service
                // only if checkContinueService still returns true.
                removeNotification();
                stopSelf();
            }
        }
    };

    private BroadcastReceiver mShowFloatingWidgetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mShowFloatingWidgetReceiver: " + intent.getAction());
            if (intent.getAction().equals("ACTION_FLOATING_WIDGET_SHOW")) {
                // The widget is shown only while the user is logged in and either active or
                // serving a request.
                if(checkContinueService()) {
                    showFloatingWidget();
                }
            }
        }
    };

    private BroadcastReceiver mTimeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mTimeTickReceiver: " + intent.getAction());
            if(intent.getAction().equals(Intent.ACTION_TIME_TICK) ||
               intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
                // Both actions are handled the same way, since either one may reveal a jump in the
                // wall clock.
                checkTime();
            }
        }
    };

    private void showFloatingWidget() {
        // Reads the preference without a null check, so it depends on onStartCommand having loaded
        // sharedPreferences first.
        boolean exibirIcone = sharedPreferences.getBoolean("ICONE_FLUTUANTE",
                AppConfig.Defaults.ICONE_FLUTUANTE);
        if(exibirIcone) {
            AppUtil.startServiceIfNotRunning(this, FloatingWidgetService.class);
        }
    }

    public void sendLocation() {
        new Thread(new Runnable() {
            public void run() {
                // Runs off the main thread because the save performs synchronous network calls;
                // passing true skips the active check and the upload interval.
                saveLocationWebserver(mLastLocation, true);
            }
        }).start();
    }

    private void setFusedLocationClient() {
        // The client is created even without permission so stopLocationUpdates always has an
        // object to call.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        if (!PermissionUtil.checkLocationPermission(this)){
            return;
        }

        // Seeds the best location and notifies listeners with the provider's cached fix before
        // live updates arrive; a null result is ignored.
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            mLastLocation = location;
                            updateLocation(mLastLocation);
                        }
                    }
                });
    }

    private void createLocationRequest() {

        // Monta o objeto LocationRequest contendo os parâmetros de uso nas requisições aos serviços de localização.
        mLocationRequest = new LocationRequest.Builder(UPDATE_INTERVAL)
                .setMinUpdateIntervalMillis(UPDATE_FASTEST_INTERVAL)
                .setPriority(UPDATE_PRIORITY)
                .build();
    }

    /**
     * Inicializa as atualizações na localização (invocando requestLocationUpdates()).
     * Se a permissão de localização ainda não foi concedida ao aplicativo, não faz nada.
     */
    private void startLocationUpdates() {
        // Verifica se a permissão para atualizações de localização foi concedida.
        // Se não foi, não inicia as atualizações.
        if (!PermissionUtil.checkLocationPermission(this)){
            return;
        }

        // A null looper delivers callbacks on the looper of the calling thread, which is the main
        // thread when called from onCreate.
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
    }

    /**
     * Reinicia as atualizações de localização chamando o método startLocationUpdates().
     * O método startLocationUpdates() também verifica se a permissão de localização foi concedida pelo usuário.
     */
    public void restart() {
        // Lets a client start updates after location permission is granted, since onCreate skips
        // them without it.
        startLocationUpdates();
    }

    /**
     * Finaliza as atualizações de localização.
     */
    private void stopLocationUpdates() {
        try {
            // Remove o callback de localização do FusedLocationProviderClient.
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        } catch (Exception e) {
            // Failures while removing updates are printed and ignored so onDestroy can still
            // unregister its receivers.
            e.printStackTrace();
        }
    }

    private LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) {
                return;
            }
            List<Location> locationList = locationResult.getLocations();
            // A batched result can hold several fixes; only the newest is processed and the rest
            // are dropped.
            if (locationList.size() > 0) {
                //A última localização na lista é a mais recente
                Location location = locationList.get(locationList.size() - 1);
                updateLocation(location);
            }


        }
    };

    private void updateLocation(Location location) {
        // checkTime runs first so throttle timestamps zeroed by a clock jump take effect for this
        // very fix.
        checkTime();
        // A fix with the same time as the current best still replaces it; an older one is kept out
        // of both fields but is still saved below.
        if(mCurrentBestLocation == null ||
                location.getTime() >= mCurrentBestLocation.getTime()) {
            mCurrentBestLocation = location;
            mLastLocation = location;
        }
        // Percorre a lista de listeners e chama o método de callback
        for (GpsServiceBindListener listener : mListeners) {
            listener.onUpdateLocation(mCurrentBestLocation);
        }

        final long TIME_NEW = System.currentTimeMillis();
        // Example: with mTimeMillis at 100000, a fix at 103000 is not saved, while one at 105000
        // is and moves mTimeMillis to 105000.
        if(mTimeMillis + UPDATE_INTERVAL <= TIME_NEW) {
            mTimeMillis = TIME_NEW;
            // Each save gets its own thread; saveLocationWebserver is synchronized, so these
            // threads queue up instead of overlapping.
            new Thread(new Runnable() {
                public void run() {
                    saveLocationWebserver(location, false);
                }
            }).start();
        }

        // Stops the service as soon as the preferences say the user logged out or is neither
        // active nor serving a request.
        if(!checkContinueService()) {
            removeNotification();
            stopSelf();
        }
    }

    /**
     * Método de uso sincronizado, para evitar sobreposições e a consequente inconsistência do LocalBD.
     * Além disso, permite que outras threads aguardem o término da execução do método.
     * **/
    private synchronized void saveLocationWebserver(Location location, boolean envioManual) {
        // May run before onStartCommand has set the field, for example from a save triggered by
        // the first fix.
        if(sharedPreferences == null) {
            sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(this.getApplicationContext());
        }
        final long SHARED_USUARIO_ID = sharedPreferences.getLong("USUARIO_ID", 0);
        final boolean SHARED_PRESTADOR_ATIVO = sharedPreferences.getBoolean("PRESTADOR_ATIVO", false);
        final long SHARED_ATIVO_SOLICITACAO_ID = sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0);
        final String SHARED_ATIVO_SEGURO_PERIODO_ID = sharedPreferences.getString("ATIVO_SEGURO_PERIODO_ID", null);
        final long SHARED_ATIVO_DESTINO_ID = sharedPreferences.getLong("ATIVO_DESTINO_ID", 0);
        final boolean SHARED_SELECT_JOB = sharedPreferences.getBoolean("SELECT_JOB_SOLICITACAO", false)
                || sharedPreferences.getBoolean("PRESTADOR_SELECT_JOB_SOLICITACAO", false);
        // Example: a stored value of 10 gives 10000 ms between automatic uploads.
        final long TIME_AUTO_ENVIO_GPS_SERVER = sharedPreferences.getInt(
                "TS_GPS_SERVIDOR", AppConfig.Defaults.TS_GPS) * MILISEGUNDOS_POR_SEGUNDO;

        // Automatic saves are dropped while the provider is inactive with no request; manual sends
        // go through anyway.
        if(!envioManual && !SHARED_PRESTADOR_ATIVO && SHARED_ATIVO_SOLICITACAO_ID <= 0) {
            // Não salva a localização,
            // exceto em envios manuais,
            // ao ficar ativo
            // ou ao iniciar uma solicitação.
            return;
        }

        try {
            db = AppRoomDatabase.getDatabase(this.getApplicationContext());
            final long TIME_NEW = System.currentTimeMillis();

            // O período do seguro é enviado no máximo uma vez a cada UPDATE_INTERVAL_SEGURO
            final String SEGURO_PERIODO_ID;
            // Example: with mSeguroTimeMillis at 0 the first row carries the period id; rows in
            // the next 30 seconds get null.
            if(!TextUtils.isEmpty(SHARED_ATIVO_SEGURO_PERIODO_ID) && mSeguroTimeMillis + UPDATE_INTERVAL_SEGURO <= TIME_NEW) {
                mSeguroTimeMillis = TIME_NEW;
                SEGURO_PERIODO_ID = SHARED_ATIVO_SEGURO_PERIODO_ID;
            }else {
                SEGURO_PERIODO_ID = null;
            }

            final DbGeoLocalizacao OBJ_DB_GEO = DbGeoLocalizacao.create(
                    location,
                    SHARED_USUARIO_ID,
                    SHARED_ATIVO_SOLICITACAO_ID,
                    SHARED_ATIVO_DESTINO_ID,
                    SEGURO_PERIODO_ID,
                    0,
                    AppUtil.dateServerApp(sharedPreferences));

            List<DbGeoLocalizacao> lstGeoLocalizacao;

            // With an active request the row is stored and the whole pending batch is sent, so
            // rows from failed uploads are retried; otherwise only this in-memory row is sent and
            // it is lost if the upload fails.
            if(SHARED_ATIVO_SOLICITACAO_ID > 0) {
                db.geoLocalizacaoDao().insert(OBJ_DB_GEO);
                // Salva sempre, considerando a importância da função.
                lstGeoLocalizacao = db.geoLocalizacaoDao().getAllFalse();
            }else {
                lstGeoLocalizacao = new ArrayList<>();
                lstGeoLocalizacao.add(OBJ_DB_GEO);
            }
            if(SHARED_ATIVO_SOLICITACAO_ID > 0) {
                // Envia a localização ao cliente via push.

                if(objPushAppComplento.getSolicitacaoID() != SHARED_ATIVO_SOLICITACAO_ID) {
                    objPushAppComplento = new PushAppComplemento();
                    objPushAppComplento.setSolicitacaoID(SHARED_ATIVO_SOLICITACAO_ID);
                }

                if(!objPushAppComplento.isPushLocalizacaoDesativar()) {
                    // The push runs on its own thread so it does not delay the upload, while the
                    // caller still holds this method's lock.
                    new Thread(new Runnable() {
                        public void run() {
                            sendPushLocation(location, SHARED_USUARIO_ID, SHARED_ATIVO_SOLICITACAO_ID, SHARED_ATIVO_DESTINO_ID);
                        }
                    }).start();
                }
            }

            // Example: with a 10000 ms interval and the last upload at 100000, automatic uploads
            // resume at 110000; a manual send always uploads.
            if(envioManual || mServerTimeMillis + TIME_AUTO_ENVIO_GPS_SERVER <= TIME_NEW) {
                // The timestamp moves before the request, so a failed upload still waits a full
                // interval before the next automatic attempt.
                mServerTimeMillis = TIME_NEW;
                // The result replaces the list reference, so updateFlag below works on the list
                // that was actually sent.
                lstGeoLocalizacao = DbGeoLocalizacao.addTimeZone(this.sharedPreferences, lstGeoLocalizacao);
                final String JSON_GEO = this.gson.toJson(lstGeoLocalizacao);
                final String URL = AppConfig.Defaults.getServerUrlWebservices() + "GeoLocalizacao/InserirGeolocalizacoes";
                final Map<String, String> PARAMS = new HashMap<>();
                PARAMS.put("lstGeoLocalizacao", JSON_GEO);
                PARAMS.put("SelectJobSolicitacao", String.valueOf(SHARED_SELECT_JOB));
                if(!TextUtils.isEmpty(SHARED_ATIVO_SEGURO_PERIODO_ID)) {
                    PARAMS.put("Seguro", String.valueOf(true));
                }
                LogUtil.d(TAG, "QTDE: " + lstGeoLocalizacao.size());

                VolleyController volleyController = VolleyController.getInstance(this.getApplicationContext());
                JSONObject response = volleyController.synchronousRequest(Request.Method.POST, URL, PARAMS, TAG,
                        "GEOLOCALIZACAO_INSERIR");
                // A null response or one with an error key leaves the rows unmarked, so they are
                // sent again with the next batch.
                if (response != null) {
                    if(!response.has("error")) {
                        try {
                            updateFlag(lstGeoLocalizacao);
                        } catch (Exception ex) {
                            if (!mFlagExceptionUpdate) {
                                mFlagExceptionUpdate = LogAppService.insertLogApp(this, SHARED_USUARIO_ID, "GeoLocalizacao", "GpsServiceBind",
                                        "saveLocationWebserver", null, lstGeoLocalizacao, ex);
                            }
                        }

                        // A reply without RetornoInserirGeos throws here and ends in the outer
                        // catch, after the rows were already marked.
                        RetornoInserirGeos objRetornoInserirGeos = new Gson().fromJson(
                                response.getString("RetornoInserirGeos"), RetornoInserirGeos.class);
                        // A positive request id in the reply starts RecebeuSolicitacaoService with
                        // that id.
                        if (objRetornoInserirGeos.getSolicitacaoID() > 0) {
                            Intent solicitacaoServ = new Intent(this, RecebeuSolicitacaoService.class);
                            solicitacaoServ.putExtra("EXTRA_SOLICITACAO_ID", objRetornoInserirGeos.getSolicitacaoID());
                            solicitacaoServ.putExtra("EXTRA_WEB_API_RECEBEU", 2);
                            this.startService(solicitacaoServ);
                        }

                        // Keeps the local active flag in line with the server; commit writes at
                        // once on this background thread, and the broadcast lets other components
                        // react.
                        if(objRetornoInserirGeos.isAtivo() != sharedPreferences.getBoolean("PRESTADOR_ATIVO", false)) {
                            sharedPreferences.edit().putBoolean("PRESTADOR_ATIVO", objRetornoInserirGeos.isAtivo()).commit();
                            Intent intent = new Intent("ACTION_PRESTADOR_ATIVO");
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure in storing or uploading ends up here, logged only until a log insert
            // succeeds.
            if (!mFlagExceptionGeral) {
                mFlagExceptionGeral = LogAppService.insertLogApp(this, SHARED_USUARIO_ID, "GeoLocalizacao", "GpsServiceBind",
                        "saveLocationWebserver", null, null, ex);
            }
        }

    }

    private void sendPushLocation(Location location, long usuarioID, long solicitacaoID, long destinoID) {
        // Nothing is sent without a location, a user id and a request id.
        if(location != null && usuarioID != 0 && solicitacaoID != 0) {

            // A direct FCM send needs encrypted auth data and a registration id from the cached
            // complement; otherwise the web API route is used.
            if(objPushAppComplento != null && !TextUtils.isEmpty(objPushAppComplento.getObjAuthEncrypt())
                    && !TextUtils.isEmpty(objPushAppComplento.getRegistration_id())) {

                FcmAuth objFcmAuth = new FcmAuth(objPushAppComplento.getObjAuthDecrypted());
                // Auth that is not valid is not used for FCM; the server is asked to send the push
                // instead.
                if(!objFcmAuth.isValid()) {
                    sendPushLocationWebapi(location, usuarioID, solicitacaoID, destinoID);
                    return;
                }

                GeoLocalizacao objGeoLocalizacao = GeoLocalizacao.create(
                        location, usuarioID, solicitacaoID, destinoID, 0);

                // The values match the Sequencia, Identificador and UsuarioID sent by
                // sendPushLocationWebapi, so both routes send the same message.
                Push objPush = new Push("1", "50", "-1", objGeoLocalizacao);
                Fcm.Status status =
                        Fcm.SendPush(getApplicationContext(), objPushAppComplento.getRegistration_id(),
                                objPushAppComplento.getPlatform(),null, null, objPush,false, objFcmAuth);
                // Only invalid-token and authentication errors fall back to the web API; any other
                // status ends here without a retry.
                if(status.equals(Fcm.Status.ERROR_FCM_INVALID_TOKEN) ||
                        status.equals(Fcm.Status.ERROR_FCM_AUTHENTICATION)) {
                    sendPushLocationWebapi(location, usuarioID, solicitacaoID, destinoID);
                    LogUtil.d(TAG, "sendPushLocation: error");
                }

            }else {
                sendPushLocationWebapi(location, usuarioID, solicitacaoID, destinoID);
            }

        }
    }

    private void sendPushLocationWebapi(Location location, long usuarioID, long solicitacaoID, long destinoID) {

        // The current complement is sent with the request so the server can return an updated one.
        final String COMPLEMENTO_JSON = this.gson.toJson(
                this.objPushAppComplento);

        final String JSON_GEO = this.gson.toJson(GeoLocalizacao.create(
                location,
                usuarioID,
                solicitacaoID,
                destinoID,
                0));
        final String URL = AppConfig.Defaults.getServerUrlWebservices() + "Notificacao/EnviarPush";
        final Map<String, String> PARAMS = new HashMap<>();
        PARAMS.put("Sequencia", "1");
        PARAMS.put("Identificador", "50");
        PARAMS.put("UsuarioID", "-1");
        PARAMS.put("Objeto", JSON_GEO);
        if(!TextUtils.isEmpty(COMPLEMENTO_JSON)) {
            PARAMS.put("complemento", COMPLEMENTO_JSON);
        }

        VolleyController volleyController = VolleyController.getInstance(this.getApplicationContext());
        // Blocking call; it runs on the push thread started by saveLocationWebserver.
        JSONObject response = volleyController.synchronousRequest(Request.Method.POST, URL, PARAMS, TAG,
                "GEOLOCALIZACAO_PUSHAPI");

        if (response != null) {
            try {
                // A returned complement replaces the cached one, which can enable direct FCM sends
                // on later fixes.
                if(response.has("objPushAppComplento")) {
                    // This local variable shadows the field, which is assigned explicitly below.
                    PushAppComplemento objPushAppComplento = new Gson().fromJson(
                            response.getString("objPushAppComplento"), PushAppComplemento.class);

                    if(objPushAppComplento!= null) {
                        this.objPushAppComplento = objPushAppComplento;
                    }
                    LogUtil.d(TAG, "sendPushLocationWebapi: success");
                }
            } catch (Exception ex) {
                LogUtil.d(TAG, "sendPushLocationWebapi: error: " + ex.getMessage());

                if (!mFlagExceptionLocationApi) {
                    mFlagExceptionLocationApi = LogAppService.insertLogApp(this, usuarioID, "GeoLocalizacao", "GpsServiceBind",
                            "saveLocationWebserver - sendPushLocationWebapi", objPushAppComplento, location, ex);
                }
            }
        }

    }

    /**
     * Reloads preferences when needed, since it can run before onStartCommand.
     */
    private boolean checkContinueService() {
        if(sharedPreferences == null) {
            sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(this.getApplicationContext());
        }
        final long SHARED_USUARIO_ID = sharedPreferences.getLong("USUARIO_ID", 0);
        final boolean SHARED_PRESTADOR_ATIVO = sharedPreferences.getBoolean("PRESTADOR_ATIVO", false);
        final long SHARED_ATIVO_SOLICITACAO_ID = sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0);

        // Example: user 7, not active, request 0 gives false, so the next fix stops the service
        // and onDestroy does not restart it.
        return SHARED_USUARIO_ID > 0 && (SHARED_PRESTADOR_ATIVO || SHARED_ATIVO_SOLICITACAO_ID > 0);
    }

    private void checkTime(){
        final long TIME_NEW = System.currentTimeMillis();
        if(mCheckTimeMillis > 0) {
            // Integer division truncates and the absolute value catches jumps in both directions.
            // Example: samples 690000 ms apart give 690 s, then 11 minutes, which is over 10.
            final long TIME_DIFF_MINUTES = Math.abs((((TIME_NEW - mCheckTimeMillis) / MILISEGUNDOS_POR_SEGUNDO) / 60));
            // Ticks every minute and frequent fixes keep normal gaps near one minute, so more than
            // 10 minutes means the clock moved or time was not sampled.
            if(TIME_DIFF_MINUTES > 10) {
                // Zoneamento ou Hora Inconsistente
                LogUtil.e(TAG, "DataHoraAppInconsistente: " + TIME_DIFF_MINUTES);
                // Acionar atualização assincronamente, para não prejudicar os controles e processos de localização e gps e push
                new Thread(new Runnable() {
                    public void run() {
                        // Runs on its own thread because checkTimeUpdateDB waits on the same lock
                        // as a save in progress.
                        checkTimeUpdateDB();
                    }
                }).start();
                // Zeroing the throttles makes the next fix save and upload at once; after a
                // backward jump the old values would otherwise block saves until the clock caught
                // up.
                mTimeMillis = 0;
                mServerTimeMillis = 0;
                mSeguroTimeMillis = 0;
            }
        }
        mCheckTimeMillis = TIME_NEW;
    }

    /**
     * Shares the object lock with saveLocationWebserver, so the database write waits for an
     * in-flight save.
     */
    private synchronized void checkTimeUpdateDB() {
        try {
            if (sharedPreferences == null) {
                sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(this.getApplicationContext());
            }
            final long SHARED_ATIVO_SOLICITACAO_ID = sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0);
            if(SHARED_ATIVO_SOLICITACAO_ID > 0) {
                db = AppRoomDatabase.getDatabase( getApplicationContext() );
                // Only an active request is marked inconsistent in Room; with no request the clock
                // jump only resets the throttles.
                db.solicitacaoDao().setInconsistente(SHARED_ATIVO_SOLICITACAO_ID);
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Determina se uma leitura é melhor que a anterior **/
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        // Compares two fixes, first by time and then by accuracy and provider; a missing current
        // best always loses.
        if (currentBestLocation == null) {
            // Uma nova localização é sempre melhor que nenhuma localização
            return true;
        }

        // Verifica se a nova localização é mais recente ou mais antiga
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // Example: fixes 90 seconds apart are decided on time alone; fixes 40 seconds apart go on
        // to the accuracy checks.
        boolean isSignificantlyNewer = timeDelta > TIME_DIFFERENCE_THRESHOLD;
        boolean isSignificantlyOlder = timeDelta < -TIME_DIFFERENCE_THRESHOLD;
        boolean isNewer = timeDelta > 0;

        // Se a nova localização é bem mais recente, utilize-a
        if (isSignificantlyNewer) {
            return true;
            // Se a nova localização é bem mais antiga, não a utilize
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Verifica precisões
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Verifica se ambas localizações vêm do mesmo provedor
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());

        // Determina se a nova localização é melhor
        if (isMoreAccurate) {
            // Example: a fix 30 seconds newer but 10 meters less accurate wins only through the
            // third branch, that is, only when it comes from the same provider.
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /** Verifica se dois provedores são os mesmos **/
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as equal; a null on one side only does not.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    private void updateFlag(List<DbGeoLocalizacao> lstTemp) {
        // Null or empty lists change nothing; one row uses the single-id update, and more rows are
        // marked in one call by id list.
        if(lstTemp != null && !lstTemp.isEmpty()) {
            if(lstTemp.size() == 1) {
                db.geoLocalizacaoDao().updateFlag(lstTemp.get(0).GeoLocalizacaoID);
            }else {
                final List<Long> lstLongs = new ArrayList<>(lstTemp.size());
                for(DbGeoLocalizacao dbGeoLocalizacao: lstTemp) {
                    lstLongs.add(dbGeoLocalizacao.GeoLocalizacaoID);
                }
                db.geoLocalizacaoDao().updateFlag(lstLongs);
            }
        }
    }

    public void addListener(GpsServiceBindListener listener) {
        // Duplicates are found with equals, so adding the same listener twice still gives one
        // callback per fix.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(GpsServiceBindListener listener) {
        // Removing a listener that was never added changes nothing.
        mListeners.remove(listener);
    }
}
