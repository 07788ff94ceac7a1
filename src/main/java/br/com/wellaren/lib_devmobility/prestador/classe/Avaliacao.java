/*
 * Holds a rating's id and score as the web service sends them, read through getters only; being
 * Serializable, it can be put in an Intent extra.
 */
package br.com.wellaren.lib_devmobility.prestador.classe;

import java.io.Serializable;

/** The client's rating of a request, as the web service gives it. */
public class Avaliacao implements Serializable {

    public static final String EXTRA_KEY = "EXTRA_AVALIACAO";

    private long AvaliacaoID;
    private float Nota;

    public long getAvaliacaoID() {
        return AvaliacaoID;
    }

    public float getNota() {
        return Nota;
    }
}
