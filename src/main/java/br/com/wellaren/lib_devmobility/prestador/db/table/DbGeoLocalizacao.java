/*
 * Room row for one fix. It reuses GeoLocalizacao's fields as columns and adds an auto id,
 * SeguroPeriodoID, a time zone and the sent flag. create fills the row with a server-clock time in
 * place of the fix's own time. addTimeZone stamps one zone on a whole batch just before it is
 * sent.
 */
package br.com.wellaren.lib_devmobility.prestador.db.table;

import android.content.SharedPreferences;
import android.location.Location;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import br.com.wellaren.lib_devmobility.prestador.classe.GeoLocalizacao;

import java.util.List;

/** A fix kept on the device until the web service has taken it (Flag). */
@Entity(tableName = "GeoLocalizacao")
public class DbGeoLocalizacao extends GeoLocalizacao {

    /**
     * Left at 0 on a new row so that Room assigns the next id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    public long GeoLocalizacaoID;
    public String SeguroPeriodoID;
    /** The device's time zone, set just before the rows are sent. */
    public String TimeZone;
    /** True once the web service has taken the row. */
    public boolean Flag;

    /** dataHoraServidor replaces the fix's own time: the app's time on the server's clock. */
    public static DbGeoLocalizacao create(Location location, long usuarioID, long solicitacaoID, long destinoID,
                                          String seguroPeriodoID, int tipo, String dataHoraServidor) {
        DbGeoLocalizacao geo = fill(new DbGeoLocalizacao(), location, usuarioID, solicitacaoID, destinoID, tipo, dataHoraServidor);
        geo.SeguroPeriodoID = seguroPeriodoID;
        return geo;
    }

    /** The zone kept under TIME_ZONE, else the device's, on every row. */
    public static List<DbGeoLocalizacao> addTimeZone(SharedPreferences sharedPreferences, List<DbGeoLocalizacao> lstGeoLocalizacao) {
        // The zone is read once for the whole batch; the rows are changed in place and the same
        // list is returned.
        String timeZone = sharedPreferences.getString("TIME_ZONE", java.util.TimeZone.getDefault().getID());
        for (DbGeoLocalizacao geo : lstGeoLocalizacao) {
            geo.TimeZone = timeZone;
        }
        return lstGeoLocalizacao;
    }
}
