/*
 * Plain holder that Gson serializes into the data part of a push. Its field names become the keys
 * the receiver reads, so renaming one changes the message.
 */
package br.com.wellaren.lib_devmobility.prestador.fcm;

/** The data of one push: which message (Sequencia, Identificador), from whom, and its object. */
public class Push {

    private final String Sequencia;
    private final String Identificador;
    private final String UsuarioID;
    private final Object Objeto;

    public Push(String sequencia, String identificador, String usuarioID, Object objeto) {
        Sequencia = sequencia;
        Identificador = identificador;
        UsuarioID = usuarioID;
        Objeto = objeto;
    }
}
