/*
 * Wraps a request with what the provider's screens show: status text, amounts, payment type,
 * client, destinations, trip path and rating. The rating is the only field with a setter, so a
 * screen can attach one it receives later. The class is Serializable, so the whole object can pass
 * between screens under EXTRA_KEY. Lists are converted on read: destinations never come back null,
 * but the trip path does when none was given.
 */
package br.com.wellaren.lib_devmobility.prestador.classe;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A request as the provider sees it: the request, its values, payment, client and rating. */
public class SolicitacaoPrestador implements Serializable {

    public static final String EXTRA_KEY = "EXTRA_SOLICITACAO_PRESTADOR";

    private Solicitacao ObjSolicitacao;
    private Avaliacao ObjAvaliacao;
    private String StatusSolicitacaoDesc;
    private double Valor;
    private double ValorPrestador;
    private double ValorRetiradaPassageiro;
    private double CustoKMTotal;
    private double ValorGorjeta;
    private double SaldoParcial;
    private String DescricaoSaldoParcial;
    private String TipoPagamentoDesc;
    private String TipoPagamentoIcone;
    private String ClienteNome;
    private String ClienteFoto;
    private boolean ExibirValor;
    private boolean ExibirValorPrestador;
    private List<Destino> LstDestino;
    /** The trip's points, each [latitude, longitude]. */
    private double[][] PolylineViagem;

    public Solicitacao getObjSolicitacao() {
        return ObjSolicitacao;
    }

    public Avaliacao getObjAvaliacao() {
        return ObjAvaliacao;
    }

    public void setObjAvaliacao(Avaliacao objAvaliacao) {
        ObjAvaliacao = objAvaliacao;
    }

    public String getStatusSolicitacaoDesc() {
        return StatusSolicitacaoDesc;
    }

    public double getValor() {
        return Valor;
    }

    public double getValorPrestador() {
        return ValorPrestador;
    }

    public double getValorRetiradaPassageiro() {
        return ValorRetiradaPassageiro;
    }

    public double getCustoKMTotal() {
        return CustoKMTotal;
    }

    public double getValorGorjeta() {
        return ValorGorjeta;
    }

    public double getSaldoParcial() {
        return SaldoParcial;
    }

    public String getDescricaoSaldoParcial() {
        return DescricaoSaldoParcial;
    }

    public String getTipoPagamentoDesc() {
        return TipoPagamentoDesc;
    }

    public String getTipoPagamentoIcone() {
        return TipoPagamentoIcone;
    }

    public String getClienteNome() {
        return ClienteNome;
    }

    public String getClienteFoto() {
        return ClienteFoto;
    }

    public boolean isExibirValor() {
        return ExibirValor;
    }

    public boolean isExibirValorPrestador() {
        return ExibirValorPrestador;
    }

    public List<Destino> getLstDestino() {
        // A missing list gives a fresh empty list, so callers can iterate without a null check,
        // but adding to that list does not change this object.
        return LstDestino == null ? new ArrayList<>() : LstDestino;
    }

    public List<LatLng> getPolylineViagem() {
        // Unlike getLstDestino, a missing path gives null, so callers must check before drawing
        // it.
        if (PolylineViagem == null) {
            return null;
        }
        List<LatLng> lstLatLng = new ArrayList<>(PolylineViagem.length);
        for (double[] ponto : PolylineViagem) {
            // Each point needs at least two values, latitude at index 0 and longitude at index 1,
            // so [-23.5, -46.6] becomes LatLng(-23.5, -46.6).
            lstLatLng.add(new LatLng(ponto[0], ponto[1]));
        }
        return lstLatLng;
    }
}
