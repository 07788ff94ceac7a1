/*
 * Holds what the web service returns for pushing a request's fixes to its client. SolicitacaoID
 * has a setter, so the caller can tag the answer with the request it asked about.
 * getObjAuthDecrypted turns the Base64 field into text.
 */
package br.com.wellaren.lib_devmobility.prestador.fcm;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * What the web service hands back for pushing a request's fixes straight to its client: the
 * client's FCM registration id and platform, and the FCM auth, Base64-encoded.
 */
public class PushAppComplemento {

    private long SolicitacaoID;
    private String Registration_id;
    private String Platform;
    private String ObjAuthEncrypt;
    private boolean PushLocalizacaoDesativar;

    public long getSolicitacaoID() {
        return SolicitacaoID;
    }

    public void setSolicitacaoID(long solicitacaoID) {
        SolicitacaoID = solicitacaoID;
    }

    public String getRegistration_id() {
        return Registration_id;
    }

    public String getPlatform() {
        return Platform;
    }

    public String getObjAuthEncrypt() {
        return ObjAuthEncrypt;
    }

    /** The auth in clear, or null when ObjAuthEncrypt is not Base64. */
    public String getObjAuthDecrypted() {
        try {
            // ObjAuthEncrypt must be non-null: only the IllegalArgumentException that
            // Base64.decode throws on bad input is caught.
            return new String(Base64.decode(ObjAuthEncrypt, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isPushLocalizacaoDesativar() {
        return PushLocalizacaoDesativar;
    }
}
