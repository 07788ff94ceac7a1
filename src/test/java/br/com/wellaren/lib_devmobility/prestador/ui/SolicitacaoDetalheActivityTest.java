/*
 * Robolectric tests of the request detail screen, fed either by the stub server or by a request
 * object placed in the intent. The helpers porId, text and shown open the screen, read text and
 * encode visibility. Tests compare visibility strings over RULES to pin which sections each
 * request shows. They also cover the error view and its retry, drawing on a mocked GoogleMap, and
 * the screens reached from the stars, the occurrence button and the value.
 */
package br.com.wellaren.lib_devmobility.prestador.ui;

import static br.com.wellaren.lib_devmobility.prestador.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import br.com.wellaren.lib_devmobility.prestador.R;
import br.com.wellaren.lib_devmobility.prestador.StubTest;
import br.com.wellaren.lib_devmobility.prestador.classe.Avaliacao;
import br.com.wellaren.lib_devmobility.prestador.classe.SolicitacaoPrestador;
import br.com.wellaren.lib_devmobility.prestador.util.SharedPreferencesUtil;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SolicitacaoDetalheActivityTest extends StubTest {

    /** The views that exibirDados and exibirMapa show or hide, in this order. */
    private static final int[] RULES = {solicitacao_detalhe_text_origem_observacao, solicitacao_detalhe_layout_valor,
            solicitacao_detalhe_layout_valor_prestador, solicitacao_detalhe_layout_valor_retirada_passageiro,
            solicitacao_detalhe_layout_custo_km_total, solicitacao_detalhe_layout_gorjeta, solicitacao_detalhe_mapView};

    /**
     * Gives one letter per id, in the given order: V for VISIBLE and G for anything else, so
     * INVISIBLE also reads as G. For request 502 over RULES this yields "GVGGGGG", with only
     * layout_valor shown.
     */
    private static String shown(Activity activity, int... ids) {
        StringBuilder shown = new StringBuilder();
        for (int id : ids) shown.append(activity.findViewById(id).getVisibility() == View.VISIBLE ? 'V' : 'G');
        return shown.toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * User id 10 is stored in preferences before the activity starts, and later appears as
     * PrestadorID in what the server records, as in "502;10;5.0;". The wait ends on either a
     * filled request number or a visible error view, so the activity is returned on success and on
     * failure.
     */
    private SolicitacaoDetalheActivity porId(long id) throws Exception {
        SharedPreferencesUtil.getAppSharedPreferences(RuntimeEnvironment.getApplication()).edit().putLong("USUARIO_ID", 10).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SolicitacaoDetalheActivity.class).putExtra("EXTRA_SOLICITACAO_ID", id);
        SolicitacaoDetalheActivity activity = Robolectric.buildActivity(SolicitacaoDetalheActivity.class, intent).setup().get();
        idleUntil(() -> !text(activity, solicitacao_detalhe_text_numero_pedido).isEmpty() || shown(activity, error_view).equals("V"));
        return activity;
    }

    @Test
    public void showsRequestsByIdWithTheirVisibilityRules() throws Exception {
        SolicitacaoDetalheActivity activity = porId(501);
        assertEquals("501 Finalizada 01/12/26 14:30 Maria Souza", text(activity, solicitacao_detalhe_text_numero_pedido) + " "
                + text(activity, solicitacao_detalhe_text_status) + " " + text(activity, solicitacao_detalhe_datahora)
                + " " + text(activity, solicitacao_detalhe_cliente_nome));
        assertTrue(text(activity, solicitacao_detalhe_text_endereco).startsWith("Av. Paulista"));
        // String.format uses the JVM default locale, so the expected decimal separator follows
        // that locale. The payment text below is compared with a fixed comma instead.
        assertEquals(String.format("R$ %.2f", 45.5), text(activity, solicitacao_detalhe_text_valor));
        assertEquals("Dinheiro + Saldo R$ 10,00", text(activity, solicitacao_detalhe_text_forma_pagamento));
        assertEquals(String.format("R$ %.2f", 5.0), text(activity, solicitacao_detalhe_text_gorjeta));
        assertEquals(4f, ((RatingBar) activity.findViewById(solicitacao_detalhe_cliente_avaliacao)).getRating(), 0);
        ViewGroup destinos = activity.findViewById(solicitacao_detalhe_recyclerView);
        assertEquals(2, destinos.getChildCount());
        assertTrue(((TextView) destinos.getChildAt(1)).getText().toString().startsWith("Parque Ibirapuera"));
        // All sections show for 501 except the map, which stays hidden until onMapReady runs, as
        // the map test checks.
        assertEquals("VVVVVVG", shown(activity, RULES));

        activity = porId(502);
        assertEquals("Cartão", text(activity, solicitacao_detalhe_text_forma_pagamento));
        assertEquals(1, ((ViewGroup) activity.findViewById(solicitacao_detalhe_recyclerView)).getChildCount());
        assertEquals("GVGGGGG", shown(activity, RULES));
    }

    @Test
    public void showsTheExtraAndKeepsItOnRecreate() {
        // With the server stopped, any request for data would end on the error view, so a filled
        // screen proves the data came from the extra.
        stub.stop();
        // Turning off ExibirValor and zeroing ValorRetiradaPassageiro turns "VVVVVVG" into
        // "VGVGVVG". Only the second and fourth RULES entries switch to gone. The replacements
        // only match JSON written exactly in this form.
        String json = stub.solicitacoes.get(0)[2].replace("\"ExibirValor\":true", "\"ExibirValor\":false")
                .replace("\"ValorRetiradaPassageiro\":5.0", "\"ValorRetiradaPassageiro\":0");
        SolicitacaoPrestador objeto = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(json, SolicitacaoPrestador.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SolicitacaoDetalheActivity.class).putExtra(SolicitacaoPrestador.EXTRA_KEY, objeto);
        ActivityController<SolicitacaoDetalheActivity> controller = Robolectric.buildActivity(SolicitacaoDetalheActivity.class, intent).setup();
        controller.recreate();
        assertEquals("501", text(controller.get(), solicitacao_detalhe_text_numero_pedido));
        assertEquals("VGVGVVG", shown(controller.get(), RULES));
    }

    /**
     * Reads child 0 of the error view, which the ErrorView stub builds as the subtitle TextView;
     * the retry button is child 1.
     */
    private static String subtitle(Activity activity) {
        return ((TextView) ((ViewGroup) activity.findViewById(error_view)).getChildAt(0)).getText().toString();
    }

    /**
     * The last check opens id 999, which no data row has. WebServiceStub then throws "Solicitação
     * não encontrada", and handle answers with status 200 and an error body, so the screen must
     * treat the body alone as the failure.
     */
    @Test
    public void errorViewShowsAndRetries() throws Exception {
        stub.stop();
        SolicitacaoDetalheActivity activity = porId(502);
        assertEquals("VG", shown(activity, error_view, view_data));
        assertEquals(activity.getString(R.string.msg_solicitacao_detalhe_erro_default), subtitle(activity));

        // The server is started again before the retry button is clicked, so the retry can succeed
        // and replace the error view with data.
        startStub();
        ((ViewGroup) activity.findViewById(error_view)).getChildAt(1).performClick();
        idleUntil(() -> !text(activity, solicitacao_detalhe_text_numero_pedido).isEmpty());
        assertEquals("GV", shown(activity, error_view, view_data));

        // A reply with "error" is a failure too, and its message is shown.
        assertEquals("Solicitação não encontrada", subtitle(porId(999)));
    }

    @Test
    public void mapShowsMarkersPolylineAndCamera() throws Exception {
        SolicitacaoDetalheActivity activity = porId(501);
        GoogleMap map = mock(GoogleMap.class);
        // A bare Mockito mock gives null from getUiSettings, so a mock settings object is returned
        // instead.
        when(map.getUiSettings()).thenReturn(mock(UiSettings.class));
        // Both static factories are mocked because they need the Maps SDK initialised, which
        // Robolectric does not do. While mocked they return null, so moveCamera is matched with
        // any(); the mocks end with the try block.
        try (MockedStatic<BitmapDescriptorFactory> icons = mockStatic(BitmapDescriptorFactory.class);
             MockedStatic<CameraUpdateFactory> camera = mockStatic(CameraUpdateFactory.class)) {
            activity.onMapReady(map);
            ArgumentCaptor<MarkerOptions> markers = ArgumentCaptor.forClass(MarkerOptions.class);
            verify(map, times(3)).addMarker(markers.capture());
            assertEquals(new LatLng(-23.5614, -46.6559), markers.getAllValues().get(0).getPosition());
            assertEquals(new LatLng(-23.5874, -46.6576), markers.getAllValues().get(2).getPosition());
            ArgumentCaptor<PolylineOptions> polyline = ArgumentCaptor.forClass(PolylineOptions.class);
            verify(map).addPolyline(polyline.capture());
            assertEquals(3, polyline.getValue().getPoints().size());
            verify(map).moveCamera(any());
        }
        assertEquals("V", shown(activity, solicitacao_detalhe_mapView));
    }

    /**
     * performClick returns false when the view has no click listener. In that case a single
     * ACTION_UP at (1, 1) is sent, so views that act on touch still react. Returns null if nothing
     * was started.
     */
    private static Intent next(Activity activity, int clicked) {
        View view = activity.findViewById(clicked);
        if (!view.performClick()) view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void starsOpenRatingOnlyWhenUnratedAndPassTheResultOn() throws Exception {
        // Request 501 already has a rating of 4 stars, so touching the stars starts nothing.
        assertNull(next(porId(501), solicitacao_detalhe_cliente_avaliacao));

        SolicitacaoDetalheActivity activity = porId(502);
        Intent intent = next(activity, solicitacao_detalhe_cliente_avaliacao);
        AvaliacaoActivity avaliacao = Robolectric.buildActivity(AvaliacaoActivity.class, intent).setup().get();
        ((RatingBar) avaliacao.findViewById(avaliacao_rating_nota)).setRating(5);
        avaliacao.findViewById(avaliacao_btn_enviar).performClick();
        idleUntil(avaliacao::isFinishing);
        // The expected line is SolicitacaoID 502, PrestadorID 10, the stars as the double 5.0,
        // then an empty comment. An absent Comentario would read "null", so the comment is sent
        // empty.
        assertEquals("502;10;5.0;", stub.avaliacoes.get(0));
        assertEquals(Activity.RESULT_OK, shadowOf(avaliacao).getResultCode());
        Intent data = shadowOf(avaliacao).getResultIntent();
        assertEquals(1, ((Avaliacao) data.getSerializableExtra(Avaliacao.EXTRA_KEY)).getAvaliacaoID());

        // The rating result is fed back to the detail screen with the intent that started the
        // rating. The stars then show 5, and the detail screen sets RESULT_OK for its own caller.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, data);
        assertEquals(5f, ((RatingBar) activity.findViewById(solicitacao_detalhe_cliente_avaliacao)).getRating(), 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void occurrenceIsDescribedAndSent() throws Exception {
        Intent intent = next(porId(501), solicitacao_detalhe_btn_ocorrencia);
        assertEquals(501L, intent.getLongExtra("EXTRA_SOLICITACAO_ID", 0));
        OcorrenciaActivity ocorrencia = Robolectric.buildActivity(OcorrenciaActivity.class, intent).setup().get();
        // With no description a toast asks for one. The server fails with the same words on a
        // blank description, so this holds whichever side rejects it.
        ocorrencia.findViewById(ocorrencia_btn_enviar).performClick();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Descreva a ocorrência", ShadowToast.getTextOfLatestToast());

        ((EditText) ocorrencia.findViewById(ocorrencia_edit_descricao)).setText("Pneu furado");
        ocorrencia.findViewById(ocorrencia_btn_enviar).performClick();
        idleUntil(ocorrencia::isFinishing);
        assertEquals("501;10;Pneu furado", stub.ocorrencias.get(0));
    }

    @Test
    public void valueOpensTheStatement() throws Exception {
        Intent intent = next(porId(501), solicitacao_detalhe_text_valor);
        // The statement should start with 501's value of 45.50 and end with the partial balance of
        // 10.00 named in its payment text.
        String texto = text(Robolectric.buildActivity(SolicitacaoOkDetalheActivity.class, intent).setup().get(), solicitacao_ok_detalhe_text_extrato);
        assertTrue(texto, texto.startsWith("Valor: " + String.format("R$ %.2f", 45.5)));
        assertTrue(texto, texto.endsWith("Saldo parcial: " + String.format("R$ %.2f", 10.0)));
    }
}
