/*
 * Immutable pair of message and cause; VolleyController always sets exactly one of them. toString
 * prefers the message and falls back to the cause's text for logs.
 */
package br.com.wellaren.lib_devmobility.prestador.network;

/**
 * Why a request failed: the web service's "error" text, which can be shown to the user, or, when
 * the request itself failed, the cause, which only goes to the log.
 */
public class ErrorMessage {

    private final String message;
    private final Exception cause;

    public ErrorMessage(String message, Exception cause) {
        this.message = message;
        this.cause = cause;
    }

    /** The web service's message, or null when the request never got an answer. */
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message != null ? message : String.valueOf(cause);
    }
}
