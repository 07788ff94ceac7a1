/*
 * Room database holding the stored fixes and the marked requests, built once per process and
 * shared through getDatabase.
 */
package br.com.wellaren.lib_devmobility.prestador.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import br.com.wellaren.lib_devmobility.prestador.db.table.DbGeoLocalizacao;
import br.com.wellaren.lib_devmobility.prestador.db.table.DbSolicitacao;

@Database(entities = {DbGeoLocalizacao.class, DbSolicitacao.class}, version = 1, exportSchema = false)
public abstract class AppRoomDatabase extends RoomDatabase {

    private static volatile AppRoomDatabase instance;

    public abstract GeoLocalizacaoDao geoLocalizacaoDao();

    public abstract SolicitacaoDao solicitacaoDao();

    public static AppRoomDatabase getDatabase(Context context) {
        // Double-checked locking: the volatile field lets calls after the first skip the lock, and
        // the second check stops two threads that both saw null from each building a database.
        if (instance == null) {
            synchronized (AppRoomDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppRoomDatabase.class, "prestador.db").build();
                }
            }
        }
        return instance;
    }
}
