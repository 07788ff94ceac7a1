/*
 * Reads the SolicitacaoPrestador passed in and lets the provider pick a star rating and type a
 * comment. On the send button it posts them to Avaliacao/Inserir through
 * BaseActivity.enviarAoServidor. When that call's result callback runs, the screen parses the
 * Avaliacao from the answer, returns it to the caller and closes.
 */
package br.com.wellaren.lib_devmobility.prestador.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.RatingBar;

import br.com.wellaren.lib_devmobility.prestador.BaseActivity;
import br.com.wellaren.lib_devmobility.prestador.R;
import br.com.wellaren.lib_devmobility.prestador.classe.Avaliacao;
import br.com.wellaren.lib_devmobility.prestador.classe.SolicitacaoPrestador;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * The provider rates the client of a request. The rating goes to the web service, and the
 * Avaliacao it answers goes back to the caller as Avaliacao.EXTRA_KEY with RESULT_OK.
 */
public class AvaliacaoActivity extends BaseActivity {

    private SolicitacaoPrestador objSolicitacaoPrestador;
    private RatingBar ratingNota;
    private EditText editComentario;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avaliacao);
        setDisplayHomeAsUpEnabled(true, true);

        // The caller must pass this extra, since enviar reads the request id from it.
        objSolicitacaoPrestador = (SolicitacaoPrestador) getIntent().getSerializableExtra(SolicitacaoPrestador.EXTRA_KEY);
        ratingNota = findViewById(R.id.avaliacao_rating_nota);
        editComentario = findViewById(R.id.avaliacao_edit_comentario);
        findViewById(R.id.avaliacao_btn_enviar).setOnClickListener(v -> enviar());
    }

    private void enviar() {
        Map<String, String> params = new HashMap<>();
        params.put("SolicitacaoID", String.valueOf(objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID()));
        // The float rating is sent as text; for example, four and a half stars gives 4.5 and four
        // stars gives 4.0.
        params.put("Nota", String.valueOf(ratingNota.getRating()));
        params.put("Comentario", editComentario.getText().toString());
        enviarAoServidor("Avaliacao/Inserir", params, result -> {
            // The answer's Avaliacao field holds the saved rating as a JSON string, which Gson
            // maps onto an Avaliacao object.
            Avaliacao objAvaliacao = new Gson().fromJson(result.optString("Avaliacao"), Avaliacao.class);
            setResult(Activity.RESULT_OK, new Intent().putExtra(Avaliacao.EXTRA_KEY, objAvaliacao));
            finish();
        });
    }
}
