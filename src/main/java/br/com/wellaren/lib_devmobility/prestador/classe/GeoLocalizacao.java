/*
 * Copies an Android Location, and the ids it belongs to, into public fields named as the web
 * service expects. create stamps the fix with its own time, formatted with AppUtil.DATE_SERVER.
 * fill is shared with the stored subclass, which passes its own time string. fill returns the
 * object it was given, typed as the subclass, so callers can go on setting fields.
 */
package br.com.wellaren.lib_devmobility.prestador.classe;

import android.location.Location;

import br.com.wellaren.lib_devmobility.prestador.util.AppUtil;

import java.util.Date;

/** One fix of the provider, as the web service and the client take it. */
public class GeoLocalizacao {

    public long UsuarioID;
    public long SolicitacaoID;
    public long DestinoID;
    public double Latitude;
    public double Longitude;
    public float Precisao;
    public float Velocidade;
    public float Direcao;
    /** When the fix was taken. */
    public String DataHora;
    public int Tipo;

    public static GeoLocalizacao create(Location location, long usuarioID, long solicitacaoID, long destinoID, int tipo) {
        return fill(new GeoLocalizacao(), location, usuarioID, solicitacaoID, destinoID, tipo,
                AppUtil.formatDateTime(new Date(location.getTime()), AppUtil.DATE_SERVER));
    }

    protected static <T extends GeoLocalizacao> T fill(T geo, Location location, long usuarioID, long solicitacaoID, long destinoID,
                                                         int tipo, String dataHora) {
        geo.UsuarioID = usuarioID;
        geo.SolicitacaoID = solicitacaoID;
        geo.DestinoID = destinoID;
        geo.Latitude = location.getLatitude();
        geo.Longitude = location.getLongitude();
        geo.Precisao = location.getAccuracy();
        geo.Velocidade = location.getSpeed();
        geo.Direcao = location.getBearing();
        geo.DataHora = dataHora;
        geo.Tipo = tipo;
        return geo;
    }
}
