/*
 * Room row keyed by request id with a single flag; since SolicitacaoDao writes it with OR REPLACE,
 * each request has at most one row.
 */
package br.com.wellaren.lib_devmobility.prestador.db.table;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A request whose times are not to be trusted: the device's clock jumped while it was active. */
@Entity(tableName = "Solicitacao")
public class DbSolicitacao {

    @PrimaryKey
    public long SolicitacaoID;
    public boolean Inconsistente;
}
