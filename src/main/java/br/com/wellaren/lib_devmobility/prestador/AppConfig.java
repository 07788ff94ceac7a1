/*
 * Holds the app's build version and the defaults its settings fall back to. The two server
 * addresses are read from system properties on every call, so a property set while the app runs
 * takes effect on the next request.
 */
package br.com.wellaren.lib_devmobility.prestador;

/**
 * Build values and defaults of the app.
 */
public final class AppConfig {

    private AppConfig() {
    }

    public static final class AppBuild {
        public static final String VERSION_NAME = "1.0.0";
        public static final int VERSION_CODE = 1;
    }

    public static final class Defaults {
        /** Default of the preference ICONE_FLUTUANTE: the floating icon while the GPS service runs. */
        public static final boolean ICONE_FLUTUANTE = true;
        /** Default of the preference TS_GPS_SERVIDOR: seconds between two sends of fixes. */
        public static final int TS_GPS = 30;

        /**
         * Base URL of the web service, ending in "/". The setting "prestador.webservices.url"
         * points it elsewhere; by default it is the stand-in of stubs/ on this machine.
         */
        public static String getServerUrlWebservices() {
            // Callers append a service name straight after this value, as base + servico, so a
            // replacement address must also end in "/".
            return System.getProperty("prestador.webservices.url", "http://localhost:18080/");
        }

        /** FCM's send address; by default the FCM stand-in of stubs/ on this machine. */
        public static String getServerUrlFcm() {
            return System.getProperty("prestador.fcm.url", "http://localhost:18080/fcm/send");
        }
    }
}
