/*
 * Queue of fixes kept on the device. Rows are inserted with Flag false and read oldest first by
 * id, then set to Flag 1 once sent, either one id at a time or a list of ids in one statement.
 */
package br.com.wellaren.lib_devmobility.prestador.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import br.com.wellaren.lib_devmobility.prestador.db.table.DbGeoLocalizacao;

import java.util.List;

@Dao
public interface GeoLocalizacaoDao {

    /**
     * Returns the generated GeoLocalizacaoID of the new row.
     */
    @Insert
    long insert(DbGeoLocalizacao geoLocalizacao);

    /** The rows that the web service has not taken yet. */
    @Query("SELECT * FROM GeoLocalizacao WHERE Flag = 0 ORDER BY GeoLocalizacaoID")
    List<DbGeoLocalizacao> getAllFalse();

    @Query("UPDATE GeoLocalizacao SET Flag = 1 WHERE GeoLocalizacaoID = :geoLocalizacaoID")
    void updateFlag(long geoLocalizacaoID);

    @Query("UPDATE GeoLocalizacao SET Flag = 1 WHERE GeoLocalizacaoID IN (:lstGeoLocalizacaoID)")
    void updateFlag(List<Long> lstGeoLocalizacaoID);
}
