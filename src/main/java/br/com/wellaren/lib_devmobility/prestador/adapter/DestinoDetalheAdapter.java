/*
 * Binds a list of destinations to a RecyclerView, inflating one row layout per item and filling
 * its address text. The list is held by reference, so changes made to it show only after the owner
 * notifies the adapter.
 */
package br.com.wellaren.lib_devmobility.prestador.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.lib_devmobility.prestador.R;
import br.com.wellaren.lib_devmobility.prestador.classe.Destino;

import java.util.List;

/** The destinations of a request, one address a row. */
public class DestinoDetalheAdapter extends RecyclerView.Adapter<DestinoDetalheAdapter.ViewHolder> {

    private final LayoutInflater inflater;
    private final List<Destino> lstDestino;

    public DestinoDetalheAdapter(Context context, List<Destino> lstDestino) {
        this.inflater = LayoutInflater.from(context);
        this.lstDestino = lstDestino;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_destino_detalhe, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null address makes setText show an empty row.
        holder.textEndereco.setText(lstDestino.get(position).getEndereco());
    }

    @Override
    public int getItemCount() {
        return lstDestino.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Found once per row view and reused on each rebind, so binding does no findViewById.
         */
        final TextView textEndereco;

        ViewHolder(View itemView) {
            super(itemView);
            textEndereco = itemView.findViewById(R.id.item_destino_detalhe_text_endereco);
        }
    }
}
