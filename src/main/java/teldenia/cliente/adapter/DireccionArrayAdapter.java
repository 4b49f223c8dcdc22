/*
 * Shows favourite addresses in a list and wires each row's buttons. Delete asks for confirmation,
 * then calls the address web service on a background task; on success it removes the address from
 * the session's favourites and asks the Activity to reload. Edit opens an editing screen for a
 * result, and cancel leaves inline editing and has the fragment rebuild the adapter. Each row
 * shows either a read-only layout or an inline edit layout, chosen by the address's editing flag.
 * The context must be an Activity, and a DireccionesActivity for the reload after a delete.
 */
package teldenia.cliente.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import teldenia.cliente.ApplicationPT;
import teldenia.cliente.BuscarFavoritasFragment;
import teldenia.cliente.DireccionesActivity;
import teldenia.cliente.EditarDireccionActivity;
import teldenia.cliente.R;
import teldenia.cliente.util.DireccionFavorita;
import teldenia.cliente.ws.DireccionWS;

public class DireccionArrayAdapter extends ArrayAdapter<DireccionFavorita> {

    private static final String TAG = "DireccionArrayAdapter";

    Context mContext;
    int layoutResourceId;
    DireccionFavorita data[] = null;
    boolean can_delete;

    /**
     * Progress dialog shown while a delete request runs; it is dismissed in onPostExecute.
     */
    private ProgressDialog procesDialog;

    /**
     * Fragment asked to rebuild the adapter when inline editing is cancelled.
     */
    BuscarFavoritasFragment fragment;

    public DireccionArrayAdapter(Context mContext, int layoutResourceId, DireccionFavorita[] data, boolean can_delete, BuscarFavoritasFragment fragment) {
        super(mContext, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.data = data;
        this.can_delete = can_delete;
        this.fragment = fragment;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            view = inflater.inflate(layoutResourceId, parent, false);
        }
        final DireccionFavorita direccion = data[position];

        // The listeners below capture pos and read data[pos] when clicked, not when bound.
        final int pos = position;


        // Edit mode pre-fills the two fields; a null or blank name or address becomes an empty
        // field, so a name of "  " shows as "".
        if(direccion.isEditando()){
            view.findViewById(R.id.datos_layout).setVisibility(View.GONE);
            view.findViewById(R.id.datos_edicion_layout).setVisibility(View.VISIBLE);

            ((EditText) view.findViewById(R.id.nombre_txt)).setText(data[pos].getNombre() != null && !data[pos].getNombre().trim().isEmpty()? data[pos].getNombre(): "");
            ((EditText) view.findViewById(R.id.direccion_txt)).setText(data[pos].getDireccion() != null && !data[pos].getDireccion().trim().isEmpty()? data[pos].getDireccion(): "");
        }else{
            view.findViewById(R.id.datos_layout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.datos_edicion_layout).setVisibility(View.GONE);
        }

        // A null or blank name shows the "(Sin nombre)" placeholder in the read-only layout.
        if(direccion.getNombre() != null && !direccion.getNombre().trim().isEmpty()){
            ((TextView) view.findViewById(R.id.nombre_lbl)).setText(direccion.getNombre());
        }else{
            ((TextView) view.findViewById(R.id.nombre_lbl)).setText("(Sin nombre)");
        }
        ((TextView) view.findViewById(R.id.direccion_lbl)).setText(direccion.getDireccion());
        // The row's tag is the address object itself.
        view.setTag(direccion);

        // Captured so the ok and cancel listeners can reach this row's address field.
        final View current_view = view;

        // Listeners are set again on every bind, replacing those left on a recycled view by its
        // previous position.
        view.findViewById(R.id.eliminar_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Ventana modal utilizada para confirmar la eliminación
                new AlertDialog.Builder(mContext)
                        .setTitle("Eliminar dirección favorita")
                        .setMessage("¿Estas seguro que deseas eliminar esta dirección favorita?")
                        .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Log.i(TAG, "a eliminar direccion: " + data[pos].getCodigo());
                                // Deletion works by address code rather than position, and the
                                // session list is later searched by that same code.
                                eliminarDireccion(data[pos].getCodigo());
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

        view.findViewById(R.id.editar_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, EditarDireccionActivity.class);
                // The address is passed as an extra and the result comes back to the Activity with
                // request code REQUEST_CODE_EDITAR_FAVORITA.
                i.putExtra("direccion", data[pos]);
                ((Activity)mContext).startActivityForResult(i, DireccionesActivity.REQUEST_CODE_EDITAR_FAVORITA);
            }
        });

        // The ok button only hides the keyboard for the address field.
        view.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               cerrarTeclado( (EditText) current_view.findViewById(R.id.direccion_txt));
            }
        });

        view.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is cleared before the reload so the rebuilt row comes back in the
                // read-only layout.
                data[pos].setEditando(false);
                cerrarTeclado( (EditText) current_view.findViewById(R.id.direccion_txt));
                fragment.recargarArrayAdapter();
            }
        });

        if(direccion.isEditando()){
            view.findViewById(R.id.datos_layout).setVisibility(View.GONE);
            view.findViewById(R.id.datos_edicion_layout).setVisibility(View.VISIBLE);
        }else{
            view.findViewById(R.id.datos_layout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.datos_edicion_layout).setVisibility(View.GONE);
        }


        return view;
    }

    /**
     * Shows a non-cancelable progress dialog, then sends the user code and the address code to the
     * web service off the main thread. Local state changes only when the service reports success.
     */
    private void eliminarDireccion(int co_direccion){
        procesDialog = ProgressDialog.show(mContext,"Registrando",
                "Espere unos segundos...", true,false);

        final int direccion = co_direccion;

        AsyncTask<Integer, Object, Boolean> eliminarDireccionTask = new AsyncTask<Integer, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Integer... params) {
                boolean res = false;
                try {
                    Log.i(TAG, "A llamar al WS eliminardireccion: " + params[1]);
                    // params[0] is the user code and params[1] the address code, matching the
                    // execute arguments below. Any exception leaves res false, so it is handled as
                    // a failed delete.
                    res = DireccionWS.eliminarDireccion(params[0], params[1]);
                }catch(Exception ex){
                    Log.e(TAG, "Error cancelando carrera: " + ex);
                    ex.printStackTrace();
                }

                Log.i(TAG, "cancelando carrera termino: ");

                return res;
            }

            @Override
            protected void onPostExecute(Boolean res) {
                // Runs on the main thread; the dialog is dismissed on both outcomes.
                procesDialog.dismiss();
                if(res){
                    // The loop breaks right after remove, so iteration stops once the list has
                    // changed and only the first address with a matching code is removed.
                    for(DireccionFavorita dir: ((ApplicationPT)(mContext.getApplicationContext())).getSesion_manager().getL_direcciones_favoritas()){
                        if(dir.getCodigo() == direccion){
                            ((ApplicationPT)(mContext.getApplicationContext())).getSesion_manager().getL_direcciones_favoritas().remove(dir);
                            break;
                        }
                    }

                    ((DireccionesActivity)mContext).recargarDireccionesFavoritas();
                    //Actualizar layout
                }else{
                    Toast t = Toast.makeText(mContext, "No se pudo eliminar la direccion", Toast.LENGTH_LONG);
                    t.show();
                }
            }
        };

        // Argument order is the current session user's code first, then the address code.
        eliminarDireccionTask.execute(((ApplicationPT)mContext.getApplicationContext()).getSesion_manager().getSesion().getUsuario().getCo_usuari(), co_direccion);
    }

    /**
     * Hides the soft keyboard for the window that holds the given field, using that field's window
     * token.
     */
    public void cerrarTeclado(EditText text){
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
    }
}
