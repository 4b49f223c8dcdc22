/*
 * Binds each directory entry to a row with an icon and a name. The icon comes from the
 * application's bitmap repository by the entry's attachment id. When no bitmap is found, a default
 * marker bitmap is used instead.
 */
package teldenia.cliente.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import teldenia.cliente.ApplicationPT;
import teldenia.cliente.R;
import teldenia.cliente.util.Directorio;

public class DirectorioArrayAdapter extends ArrayAdapter<Directorio> {

    private static final String TAG = "DireccionArrayAdapter";

    Context mContext;
    int layoutResourceId;
    Directorio data[] = null;

    public DirectorioArrayAdapter(Context mContext, int layoutResourceId, Directorio[] data) {
        super(mContext, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.data = data;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            view = inflater.inflate(layoutResourceId, parent, false);
        }
        Directorio directorio = data[position];

        // The repository is reached through the Application object; a null result means it has no
        // bitmap for this id.
        Bitmap bm = ((ApplicationPT)mContext.getApplicationContext()).getBitmap_repository().obtenerBitMapByIdArcadj(directorio.getId_arcadj());

        ImageView icon_view = (ImageView) view.findViewById(R.id.icon);

        // The fallback is set explicitly, so a recycled row never keeps the previous entry's icon.
        if(bm == null) {
            bm = ((ApplicationPT) mContext.getApplicationContext()).getBitmap_repository().obtenerBitMapByResId(mContext.getResources(), R.drawable.marker_default);

        }

        icon_view.setImageBitmap(bm);
        ((TextView) view.findViewById(R.id.directorio_lbl)).setText(directorio.getNombre());
        // The row's tag is the directory entry itself.
        view.setTag(directorio);

        return view;
    }
}
