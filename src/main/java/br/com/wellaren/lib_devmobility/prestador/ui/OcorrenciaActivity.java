/*
 * Reads the request id from the starting intent and the description the provider typed. It posts
 * both to Ocorrencia/Inserir through BaseActivity.enviarAoServidor. On the result it shows a
 * confirmation toast and closes.
 */
package br.com.wellaren.lib_devmobility.prestador.ui;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import br.com.wellaren.lib_devmobility.prestador.BaseActivity;
import br.com.wellaren.lib_devmobility.prestador.R;

import java.util.HashMap;
import java.util.Map;

/** The provider describes an occurrence in request EXTRA_SOLICITACAO_ID and sends it. */
public class OcorrenciaActivity extends BaseActivity {

    private EditText editDescricao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocorrencia);
        setDisplayHomeAsUpEnabled(true, true);

        editDescricao = findViewById(R.id.ocorrencia_edit_descricao);
        findViewById(R.id.ocorrencia_btn_enviar).setOnClickListener(v -> enviar());
    }

    private void enviar() {
        Map<String, String> params = new HashMap<>();
        // Read from the intent at send time; without the extra, the id goes out as 0.
        params.put("SolicitacaoID", String.valueOf(getIntent().getLongExtra("EXTRA_SOLICITACAO_ID", 0)));
        params.put("Descricao", editDescricao.getText().toString());
        enviarAoServidor("Ocorrencia/Inserir", params, result -> {
            // The application context keeps the toast showing after finish() destroys this
            // activity.
            Toast.makeText(getApplicationContext(), R.string.msg_ocorrencia_enviada, Toast.LENGTH_LONG).show();
            finish();
        });
    }
}
