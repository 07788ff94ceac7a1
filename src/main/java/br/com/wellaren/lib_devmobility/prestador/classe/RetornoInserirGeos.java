/*
 * Holds the web service's reply to a send of fixes: whether the provider is active, and which
 * request waits for it. It has getters only, so its fields are set only by whatever builds it from
 * the answer.
 */
package br.com.wellaren.lib_devmobility.prestador.classe;

/** The web service's answer to a send of fixes. */
public class RetornoInserirGeos {

    /** A request waiting for this provider, or 0. */
    private long SolicitacaoID;
    /** Whether the web service holds the provider as active. */
    private boolean Ativo;

    public long getSolicitacaoID() {
        return SolicitacaoID;
    }

    public boolean isAtivo() {
        return Ativo;
    }
}
