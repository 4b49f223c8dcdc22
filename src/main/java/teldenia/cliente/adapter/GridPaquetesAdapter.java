/*
 * Supplies grid cells for the packages on sale from a list given at construction. Each cell shows
 * the cost, extra text and a coin image. The cell count follows that list, and item ids are the
 * package codes.
 */
package teldenia.cliente.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import teldenia.cliente.R;
import teldenia.cliente.util.GridPaquetesItem;

public class GridPaquetesAdapter extends BaseAdapter {

    private static final String TAG = "GridPaquetesAdapter";

    private Context context;
    private List<GridPaquetesItem> l_items;

    public GridPaquetesAdapter(Context context, List<GridPaquetesItem> l_items){
        this.context = context;
        this.l_items = l_items;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View gridView;

        // A new view is inflated only when none is recycled; either way it is bound to this
        // position's package.
        if(view == null) {
            // Inflated with a null parent, so the layout's root layout parameters are not taken
            // from the grid.
            gridView = inflater.inflate(R.layout.compra_paquete_item, null);
        }else{
            gridView = view;
        }

        ((TextView) gridView.findViewById(R.id.costo_txt)).setText(l_items.get(i).getCosto());
        // The package item is stored on the coin layout, not on the cell, so code reading it must
        // query that child view.
        gridView.findViewById(R.id.monedas_layout).setTag(l_items.get(i));
        ((TextView) gridView.findViewById(R.id.extra_txt)).setText(l_items.get(i).getExtra());

        ((ImageView) gridView.findViewById(R.id.monedas_img)).setImageResource(l_items.get(i).getImg_src());

        return gridView;
    }

    @Override
    public int getCount() {
        return l_items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The package code is the id, e.g. a package with code 3 at position 0 has id 3.
        return l_items.get(position).getCodigo();
    }
}
