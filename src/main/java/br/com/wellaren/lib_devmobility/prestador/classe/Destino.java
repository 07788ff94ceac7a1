/*
 * One destination of a request: id, address and coordinates, read through getters only. getLatLng
 * builds a new map LatLng from the two stored doubles on every call.
 */
package br.com.wellaren.lib_devmobility.prestador.classe;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class Destino implements Serializable {

    private long DestinoID;
    private String Endereco;
    private double Latitude;
    private double Longitude;

    public String getEndereco() {
        return Endereco;
    }

    public LatLng getLatLng() {
        return new LatLng(Latitude, Longitude);
    }
}
