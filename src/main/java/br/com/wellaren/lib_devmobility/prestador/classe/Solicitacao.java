/*
 * A request as the web service describes it: id, origin address and note, creation time and origin
 * coordinates, read through getters only. getOrigemLatLng builds a new LatLng on each call; an
 * origin never set stays at 0.0, 0.0.
 */
package br.com.wellaren.lib_devmobility.prestador.classe;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.Date;

public class Solicitacao implements Serializable {

    private long SolicitacaoID;
    private String OrigemEndereco;
    private String OrigemObservacao;
    private Date DataHoraCriacao;
    private double OrigemLatitude;
    private double OrigemLongitude;

    public long getSolicitacaoID() {
        return SolicitacaoID;
    }

    public String getOrigemEndereco() {
        return OrigemEndereco;
    }

    public String getOrigemObservacao() {
        return OrigemObservacao;
    }

    public Date getDataHoraCriacao() {
        return DataHoraCriacao;
    }

    public LatLng getOrigemLatLng() {
        return new LatLng(OrigemLatitude, OrigemLongitude);
    }
}
