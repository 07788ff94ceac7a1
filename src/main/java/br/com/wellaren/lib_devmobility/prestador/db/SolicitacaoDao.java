/*
 * INSERT OR REPLACE overwrites any existing row for the id, so the request ends with Inconsistente
 * set whatever it held before.
 */
package br.com.wellaren.lib_devmobility.prestador.db;

import androidx.room.Dao;
import androidx.room.Query;

@Dao
public interface SolicitacaoDao {

    /** Marks the request, with or without a row for it yet. */
    @Query("INSERT OR REPLACE INTO Solicitacao (SolicitacaoID, Inconsistente) VALUES (:solicitacaoID, 1)")
    void setInconsistente(long solicitacaoID);
}
