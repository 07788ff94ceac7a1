/*
 * Shows the details of one service request for the provider: origin, status, amounts, client,
 * payment method, destinations and a route map. The data is a SolicitacaoPrestador taken from the
 * saved state or the intent; when neither supplies one, it is fetched by a GET request using the
 * intent's request id and the provider id from shared preferences. exibirDados fills every view
 * and calls exibirMapa, which also runs from onMapReady. Markers are drawn only once both the map
 * and the data exist, whichever arrives last. Touching an empty rating opens the evaluation
 * screen, whose result updates the stars and is handed back to this activity's caller.
 */
package br.com.wellaren.lib_devmobility.prestador.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.lib_devmobility.prestador.AppConfig;
import br.com.wellaren.lib_devmobility.prestador.BaseActivity;
import br.com.wellaren.lib_devmobility.prestador.R;
import br.com.wellaren.lib_devmobility.prestador.adapter.DestinoDetalheAdapter;
import br.com.wellaren.lib_devmobility.prestador.classe.Avaliacao;
import br.com.wellaren.lib_devmobility.prestador.classe.Destino;
import br.com.wellaren.lib_devmobility.prestador.classe.Solicitacao;
import br.com.wellaren.lib_devmobility.prestador.classe.SolicitacaoPrestador;
import br.com.wellaren.lib_devmobility.prestador.network.ErrorMessage;
import br.com.wellaren.lib_devmobility.prestador.network.VolleyCallback;
import br.com.wellaren.lib_devmobility.prestador.network.VolleyController;
import br.com.wellaren.lib_devmobility.prestador.util.AppUtil;
import br.com.wellaren.lib_devmobility.prestador.util.LogUtil;
import br.com.wellaren.lib_devmobility.prestador.util.OnMapAndViewReadyListener;
import br.com.wellaren.lib_devmobility.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

/**
 * The map reaches this class through onMapReady, called back by the OnMapAndViewReadyListener
 * created in onCreate.
 */
public class SolicitacaoDetalheActivity extends BaseActivity implements OnMapAndViewReadyListener.OnGlobalLayoutAndMapReadyListener {

    /**
     * Serves both as the log tag and as the request tag, so onPause_onDestroy can cancel the
     * pending consult.
     */
    private static final String TAG = "SolicitacaoDetalheActivity";

    /**
     * Intent extra key whose boolean is read into mAcompanhar, defaulting to false.
     */
    public static final String ARG_ACOMPANHAR = "ACOMPANHAR";
    /**
     * Request code for the evaluation screen, matched in onActivityResult.
     */
    public static final int REQUEST_AVALIACAO = 1001;

    private Activity activity;

    /**
     * The request on screen; it stays null until the saved state, the intent or the web response
     * supplies it. The listeners dereference it without a null check.
     */
    private SolicitacaoPrestador objSolicitacaoPrestador;
    private boolean mAcompanhar;
    /**
     * Read from "EXTRA_SOLICITACAO_ID" with default 0 and used only to build the consult request.
     */
    private long solicitacaoId;

    private TextView textEndereco;
    private TextView textOrigemObservacao;
    private TextView textStatus;
    private TextView textNumeroPedido;
    private TextView textDataHora;
    private TextView textValor;
    private TextView textValorPrestador;
    private TextView textValorRetiradaPassageiro;
    private TextView textCustoKmTotal;
    private TextView textFormaPagamento;
    private TextView textGorjeta;
    private RecyclerView recyclerView;
    private TextView textNomeCliente;
    private RatingBar ratingNota;
    private ImageView imgCliente;
    private Button btnOcorrencia;
    private NestedScrollView layoutScroll;
    private ViewGroup viewValor, viewValorPrestador, viewValorRetiradaPassageiro, viewCustoKmTotal, viewGorjeta;
    private SupportMapFragment mapFragment;
    /**
     * Stays null until onMapReady; while null, exibirMapa keeps the map view hidden.
     */
    private GoogleMap mMap;
    private SharedPreferences sharedPreferences;

    /********
     * ANDROID
     ********/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solicitacao_detalhe);

        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        objSolicitacaoPrestador = (SolicitacaoPrestador) getIntent().getSerializableExtra(SolicitacaoPrestador.EXTRA_KEY);
        mAcompanhar = getIntent().getBooleanExtra(SolicitacaoDetalheActivity.ARG_ACOMPANHAR, false);
        // This is the same extra key this activity later puts on the occurrence screen's intent.
        solicitacaoId = getIntent().getLongExtra("EXTRA_SOLICITACAO_ID", 0);

        // Inicializar Map
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.solicitacao_detalhe_mapView);
        // Registers this activity for the map callback; the listener instance itself is not kept.
        new OnMapAndViewReadyListener(mapFragment, this);

        textEndereco = findViewById(R.id.solicitacao_detalhe_text_endereco);
        textOrigemObservacao = findViewById(R.id.solicitacao_detalhe_text_origem_observacao);
        textStatus = findViewById(R.id.solicitacao_detalhe_text_status);
        textNumeroPedido = findViewById(R.id.solicitacao_detalhe_text_numero_pedido);
        textValor = findViewById(R.id.solicitacao_detalhe_text_valor);
        textValorPrestador = findViewById(R.id.solicitacao_detalhe_text_valor_prestador);
        textValorRetiradaPassageiro = findViewById(R.id.solicitacao_detalhe_text_valor_retirada_passageiro);
        textCustoKmTotal = findViewById(R.id.solicitacao_detalhe_text_custo_km_total);
        recyclerView = findViewById(R.id.solicitacao_detalhe_recyclerView);
        textDataHora = findViewById(R.id.solicitacao_detalhe_datahora);
        textNomeCliente = findViewById(R.id.solicitacao_detalhe_cliente_nome);
        ratingNota = findViewById(R.id.solicitacao_detalhe_cliente_avaliacao);
        imgCliente = findViewById(R.id.solicitacao_detalhe_cliente_foto);
        textFormaPagamento = findViewById(R.id.solicitacao_detalhe_text_forma_pagamento);
        textGorjeta = findViewById(R.id.solicitacao_detalhe_text_gorjeta);
        btnOcorrencia = findViewById(R.id.solicitacao_detalhe_btn_ocorrencia);
        viewValor = findViewById(R.id.solicitacao_detalhe_layout_valor);
        viewValorPrestador = findViewById(R.id.solicitacao_detalhe_layout_valor_prestador);
        viewValorRetiradaPassageiro = findViewById(R.id.solicitacao_detalhe_layout_valor_retirada_passageiro);
        viewCustoKmTotal = findViewById(R.id.solicitacao_detalhe_layout_custo_km_total);
        viewGorjeta = findViewById(R.id.solicitacao_detalhe_layout_gorjeta);

        textValor.setOnClickListener(textValorClickListener);
        ratingNota.setOnTouchListener(ratingNotaTouchListener);
        btnOcorrencia.setOnClickListener(btnOcorrenciaClickListener);

        LinearLayoutManager lManager = new LinearLayoutManager(activity);
        lManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(lManager);
        recyclerView.setHasFixedSize(false);

        // Saved state wins over the intent, so an object fetched from the web, or one carrying a
        // new evaluation, survives recreation without another request.
        if (savedInstanceState != null) {
            objSolicitacaoPrestador = (SolicitacaoPrestador) savedInstanceState.getSerializable(SolicitacaoPrestador.EXTRA_KEY);
        }

        carregarDados();
    }

    /**
     * Also used as the retry action of the error view, so it hides any previous error before
     * fetching or showing.
     */
    private void carregarDados() {
        hideErrorView();

        if (objSolicitacaoPrestador == null) {
            consultarSolicitacao();
        } else {
            exibirDados();
        }
    }

    /**
     * Needs objSolicitacaoPrestador and its inner Solicitacao to be non-null; it is called from
     * carregarDados or after the web response sets the object.
     */
    private void exibirDados() {
        Solicitacao objSolicitacao = objSolicitacaoPrestador.getObjSolicitacao();
        Avaliacao objAvaliacao = objSolicitacaoPrestador.getObjAvaliacao();

        textEndereco.setText(objSolicitacao.getOrigemEndereco());
        textOrigemObservacao.setText(objSolicitacao.getOrigemObservacao());
        // TextUtils.isEmpty treats null as empty, so a missing observation hides the line instead
        // of leaving a blank gap.
        textOrigemObservacao.setVisibility(TextUtils.isEmpty(objSolicitacao.getOrigemObservacao()) ? View.GONE : View.VISIBLE);
        textNumeroPedido.setText(String.valueOf(objSolicitacao.getSolicitacaoID()));
        textStatus.setText(objSolicitacaoPrestador.getStatusSolicitacaoDesc());
        // The amount lines all use the same format resource, filled with the currency symbol and
        // the value.
        textValor.setText(String.format(getString(R.string.valor), getString(R.string.moeda), objSolicitacaoPrestador.getValor()));
        textValorPrestador.setText(String.format(getString(R.string.valor), getString(R.string.moeda), objSolicitacaoPrestador.getValorPrestador()));
        textValorRetiradaPassageiro.setText(String.format(getString(R.string.valor), getString(R.string.moeda), objSolicitacaoPrestador.getValorRetiradaPassageiro()));
        textCustoKmTotal.setText(String.format(getString(R.string.valor), getString(R.string.moeda), objSolicitacaoPrestador.getCustoKMTotal()));
        textDataHora.setText(AppUtil.formatDateTime(objSolicitacao.getDataHoraCriacao(), "dd/MM/yy HH:mm"));

        // A missing evaluation shows zero stars, which the touch listener reads as "not yet
        // evaluated".
        float nota = (objAvaliacao == null) ? 0 : objAvaliacao.getNota();
        ratingNota.setRating(nota);

        // Foto
        if (objSolicitacaoPrestador.getClienteFoto() != null && !TextUtils.isEmpty(objSolicitacaoPrestador.getClienteFoto())) {
            Glide.with(activity)
                    .load(objSolicitacaoPrestador.getClienteFoto())
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(imgCliente);
        }
        textNomeCliente.setText(objSolicitacaoPrestador.getClienteNome());

        viewValor.setVisibility(objSolicitacaoPrestador.isExibirValor() ? View.VISIBLE : View.GONE);
        // Example: with provider values enabled, retirada 0 and custo km 12.5, the provider line
        // and the km cost line show, while the retirada line is hidden.
        if (objSolicitacaoPrestador.isExibirValorPrestador()) {
            viewValorPrestador.setVisibility(View.VISIBLE);
            viewValorRetiradaPassageiro.setVisibility(objSolicitacaoPrestador.getValorRetiradaPassageiro() > 0 ? View.VISIBLE : View.GONE);
            viewCustoKmTotal.setVisibility(objSolicitacaoPrestador.getCustoKMTotal() > 0 ? View.VISIBLE : View.GONE);
        } else {
            viewValorPrestador.setVisibility(View.GONE);
            viewValorRetiradaPassageiro.setVisibility(View.GONE);
            viewCustoKmTotal.setVisibility(View.GONE);
        }

        exibirMapa();

        textFormaPagamento.setText(objSolicitacaoPrestador.getTipoPagamentoDesc());
        // Saldo Parcial
        if (objSolicitacaoPrestador.getSaldoParcial() > 0) {
            textFormaPagamento.setText(objSolicitacaoPrestador.getTipoPagamentoDesc() + " + " + objSolicitacaoPrestador.getDescricaoSaldoParcial());
        }
        // Clears the left icon first; a new one is attached only when Glide delivers it, so a
        // request without an icon URL shows none.
        textFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        if (!TextUtils.isEmpty(objSolicitacaoPrestador.getTipoPagamentoIcone())) {
            // Converts 16 dp to pixels and asks Glide for a square icon of that size.
            int size = AppUtil.convertDpToPx(activity, 16.0f);
            Glide.with(activity)
                    .asDrawable()
                    .load(objSolicitacaoPrestador.getTipoPagamentoIcone())
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .apply(new RequestOptions().override(size, size))
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            textFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(resource, null, null, null);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });
        }

        // The tip line is only ever made visible here, so when the tip is zero its visibility
        // comes from the layout.
        if (objSolicitacaoPrestador.getValorGorjeta() > 0) {
            viewGorjeta.setVisibility(View.VISIBLE);
            textGorjeta.setText(String.format(
                    getString(R.string.valor),
                    getString(R.string.moeda),
                    objSolicitacaoPrestador.getValorGorjeta())
            );
        }

        // A new adapter is built on each call from the current destination list.
        recyclerView.setAdapter(new DestinoDetalheAdapter(activity, objSolicitacaoPrestador.getLstDestino()));
    }

    /**
     * Draws the origin, every destination and the trip polyline, then fits the camera to all of
     * them. Without both the map and the data, the map view is hidden.
     */
    private void exibirMapa() {
        if (mMap != null && objSolicitacaoPrestador != null) {
            try {
                mapFragment.getView().setVisibility(View.VISIBLE);

                // Limpar mapa
                mMap.clear();

                // Construir uma lista de coordenadas
                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                LatLng origemLatLng = objSolicitacaoPrestador.getObjSolicitacao().getOrigemLatLng();
                mMap.addMarker(new MarkerOptions()
                        .position(origemLatLng)
                        .icon(AppUtil.bitmapDescriptorFromVector(activity, R.drawable.ic_maps_pin_origem_16)));
                // Every drawn point goes into the bounds builder, so the camera frames origin,
                // destinations and route together.
                builder.include(origemLatLng);

                for (Destino destino : objSolicitacaoPrestador.getLstDestino()) {
                    LatLng destinoLatLng = destino.getLatLng();
                    mMap.addMarker(new MarkerOptions()
                            .position(destinoLatLng)
                            .icon(AppUtil.bitmapDescriptorFromVector(activity, R.drawable.ic_maps_pin_destino_16)));
                    builder.include(destinoLatLng);
                }

                List<LatLng> lstLatLng = objSolicitacaoPrestador.getPolylineViagem();
                // Polyline
                if (lstLatLng != null && !lstLatLng.isEmpty()) {
                    mMap.addPolyline(new PolylineOptions()
                            .addAll(lstLatLng)
                            .width(getResources().getDimension(R.dimen.maps_polyline_detalhe))
                            .color(getResources().getColor(R.color.maps_polyline_detalhe))
                            .geodesic(true)
                            .startCap(new RoundCap())
                            .endCap(new RoundCap()));
                    for (LatLng latLng : lstLatLng) {
                        builder.include(latLng);
                    }
                }

                // Ajustar a câmera para exibir todos os pontos na tela
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), AppUtil.convertDpToPx(activity, 16.0f)));
            } catch (Exception e) {
                mapFragment.getView().setVisibility(View.GONE);
            }
        } else {
            mapFragment.getView().setVisibility(View.GONE);
        }
    }

    private boolean avaliado() {
        return (objSolicitacaoPrestador.getObjAvaliacao() != null) && (objSolicitacaoPrestador.getObjAvaliacao().getAvaliacaoID() > 0);
    }

    /**
     * Shows a progress dialog and fetches this single request for the logged-in provider. It sends
     * prestadorID from shared preferences (0 if absent), an empty acompOuHist and the id from the
     * intent.
     */
    private void consultarSolicitacao() {
        showProgressDialog(activity, "", getString(R.string.msg_solicitacao_detalhe_processando), true);
        long prestadorID = sharedPreferences.getLong("USUARIO_ID", 0);
        String URL_WEB_SERVICE = AppConfig.Defaults.getServerUrlWebservices() + "Prestador/Solicitacoes";
        Map<String, String> params = new HashMap<>();
        params.put("prestadorID", String.valueOf(prestadorID));
        params.put("acompOuHist", "");
        params.put("solicitacaoID", String.valueOf(solicitacaoId));
        // Tagged with TAG and "SOLICITACAO_CONSULTAR" so it can be cancelled; the result arrives
        // in solicitacaoVolleyCallback.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, URL_WEB_SERVICE, params, solicitacaoVolleyCallback, TAG, "SOLICITACAO_CONSULTAR");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // AVALIACAO
        if (requestCode == REQUEST_AVALIACAO) {
            if (resultCode == Activity.RESULT_OK) {
                // Stores the evaluation returned under Avaliacao.EXTRA_KEY; this expects data to
                // be present whenever the result is RESULT_OK.
                objSolicitacaoPrestador.setObjAvaliacao((Avaliacao) data.getSerializableExtra(Avaliacao.EXTRA_KEY));

                float nota = (objSolicitacaoPrestador.getObjAvaliacao() == null) ? 0 : objSolicitacaoPrestador.getObjAvaliacao().getNota();
                ratingNota.setRating(nota);

                // Forwards the same result data to this activity's caller, so it learns of the new
                // evaluation too.
                setResult(Activity.RESULT_OK, data);
            }
        }
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels the pending consult so its callback does not touch this screen after pause or
        // destruction.
        VolleyController.getInstance(activity).cancelRequest(TAG, "SOLICITACAO_CONSULTAR");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the current object, including one fetched from the web or updated by an
        // evaluation, for onCreate to restore.
        outState.putSerializable(SolicitacaoPrestador.EXTRA_KEY, objSolicitacaoPrestador);
        super.onSaveInstanceState(outState);
    }

    /***********
     * LISTENERS
     ***********/

    private View.OnTouchListener ratingNotaTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Acts only on ACTION_UP, so one tap opens the evaluation screen once, and only while
            // no stars are set.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if (ratingNota.getRating() <= 0) {
                    Intent iAvaliacao = new Intent(activity, AvaliacaoActivity.class);
                    iAvaliacao.putExtra(SolicitacaoPrestador.EXTRA_KEY, objSolicitacaoPrestador);
                    startActivityForResult(iAvaliacao, REQUEST_AVALIACAO);
                }
            }
            // Consuming every touch keeps the user from changing the stars directly; they change
            // only through onActivityResult.
            return true;
        }
    };

    private View.OnClickListener btnOcorrenciaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent iOcorrencia = new Intent(activity, OcorrenciaActivity.class);
            // Passes the id under the same extra key this activity reads in onCreate.
            iOcorrencia.putExtra("EXTRA_SOLICITACAO_ID", objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID());
            startActivity(iOcorrencia);
        }
    };

    private View.OnClickListener textValorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent iExtrato = new Intent(activity, SolicitacaoOkDetalheActivity.class);
            // Hands the whole request object to the breakdown screen opened by tapping the total
            // amount.
            iExtrato.putExtra(SolicitacaoPrestador.EXTRA_KEY, objSolicitacaoPrestador);
            startActivity(iExtrato);
        }
    };

    private VolleyCallback solicitacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            dismissProgressDialog();
            // Dates in the response are parsed in the pattern "yyyy-MM-dd'T'HH:mm:ss" when mapped
            // onto SolicitacaoPrestador.
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .create();
            // Only the first element of the "SolicitacaoPrestador" array is used; an empty or
            // missing array throws JSONException out of onSuccess.
            JSONObject jsonObject = response.getJSONArray("SolicitacaoPrestador").getJSONObject(0);
            objSolicitacaoPrestador = gson.fromJson(jsonObject.toString(), SolicitacaoPrestador.class);
            exibirDados();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "solicitacaoVolleyCallback: onError: " + error);
            dismissProgressDialog();
            // Retry calls carregarDados, which repeats the request because the object is still
            // null.
            showErrorView(error, getString(R.string.msg_solicitacao_detalhe_erro_default), new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Gestures are disabled, so the map stays a fixed preview framed by exibirMapa.
        googleMap.getUiSettings().setAllGesturesEnabled(false);
        exibirMapa();
    }
}
