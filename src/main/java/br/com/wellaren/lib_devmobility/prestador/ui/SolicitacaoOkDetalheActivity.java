/*
 * Builds a text statement from six amounts of the passed SolicitacaoPrestador and shows it in one
 * TextView. Each amount is prefixed by the matching label from solicitacao_ok_detalhe_rotulos. It
 * is formatted with the valor and moeda strings.
 */
package br.com.wellaren.lib_devmobility.prestador.ui;

import android.os.Bundle;
import android.widget.TextView;

import br.com.wellaren.lib_devmobility.prestador.BaseActivity;
import br.com.wellaren.lib_devmobility.prestador.R;
import br.com.wellaren.lib_devmobility.prestador.classe.SolicitacaoPrestador;

/** The statement of a request: each of its values, one a line. */
public class SolicitacaoOkDetalheActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solicitacao_ok_detalhe);
        setDisplayHomeAsUpEnabled(true, true);

        SolicitacaoPrestador objSolicitacaoPrestador = (SolicitacaoPrestador) getIntent().getSerializableExtra(SolicitacaoPrestador.EXTRA_KEY);
        double[] valores = {objSolicitacaoPrestador.getValor(), objSolicitacaoPrestador.getValorPrestador(),
                objSolicitacaoPrestador.getValorRetiradaPassageiro(), objSolicitacaoPrestador.getCustoKMTotal(),
                objSolicitacaoPrestador.getValorGorjeta(), objSolicitacaoPrestador.getSaldoParcial()};
        // Labels are matched by position, so the array needs at least six entries, in the same
        // order as valores; fewer entries would throw ArrayIndexOutOfBoundsException.
        String[] rotulos = getResources().getStringArray(R.array.solicitacao_ok_detalhe_rotulos);
        StringBuilder extrato = new StringBuilder();
        for (int i = 0; i < valores.length; i++) {
            extrato.append(rotulos[i]).append(": ")
                    .append(String.format(getString(R.string.valor), getString(R.string.moeda), valores[i]))
                    .append('\n');
        }
        TextView textExtrato = findViewById(R.id.solicitacao_ok_detalhe_text_extrato);
        // trim drops the newline left after the last line.
        textExtrato.setText(extrato.toString().trim());
    }
}
