/*
 * Lists the user's favorite addresses whose directory type is 1, in two levels: first the distinct
 * directories, then the addresses inside the directory the user picks. Both lists are built once
 * from the session manager in onCreateView. adapterMostrado records which level is showing, so
 * onBackPressed can step back a level or let the host activity handle back. The host must be
 * DireccionesActivity, whose tipo decides whether the add bar shows.
 */
package teldenia.cliente;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import teldenia.cliente.adapter.DireccionArrayAdapter;
import teldenia.cliente.adapter.DirectorioArrayAdapter;
import teldenia.cliente.interfaces.IBackFragment;
import teldenia.cliente.sesion.SesionManager;
import teldenia.cliente.util.DireccionFavorita;
import teldenia.cliente.util.Directorio;

public class DireccionesFavoritasFragment extends Fragment implements IBackFragment {
    private final String TAG = "DireccionesFavoritasFragment";

    private ListView                 direcciones_lv;
    private ProgressDialog procesDialog;
    private List<Directorio> l_directorios;
    private List<DireccionFavorita> l_direcciones_favoritas;
    /**
     * 1 means the directory list is showing and 2 means one directory's addresses; only
     * onBackPressed reads it.
     */
    private Integer adapterMostrado = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.direcciones_favoritas, container, false);

        // Without an authenticated session, the inflated layout is returned with no data or
        // listeners.
        if(((ApplicationPT)getActivity().getApplicationContext()).getSesion_manager().getEstado()==SesionManager.ESTADO_AUTENTICADA){

            direcciones_lv = (ListView) view.findViewById(R.id.direcciones_lv);
            ((Button)view.findViewById(R.id.agregar_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), StartMapActivity.class);
                    // These flags clear the task so the map screen becomes its root, and the host
                    // activity is then finished.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
                    {
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                    getActivity().startActivity(intent);
                    getActivity().finish();
                }
            });

            l_direcciones_favoritas = new ArrayList<DireccionFavorita>();
            l_directorios = new ArrayList<Directorio>();

            if(((ApplicationPT)getActivity().getApplicationContext()).getSesion_manager().getL_direcciones_favoritas() != null){
                for(DireccionFavorita df :((ApplicationPT)getActivity().getApplicationContext()).getSesion_manager().getL_direcciones_favoritas()){
                    // Only favorites with directory type 1 are kept, and each favorite kept adds
                    // its directory if that directory is new.
                    if(df.getTipo_directorio() == 1){
                        l_direcciones_favoritas.add(df);

                        // Directories are deduplicated by code. For example, favorites with
                        // tipo_direccion 3, 3 and 5 give two directories, 3 and 5, in first-seen
                        // order.
                        boolean agregar = true;
                        for(Directorio directorio : l_directorios){
                            if(directorio.getCodigo() == df.getTipo_direccion()){
                                agregar = false;
                                break;
                            }
                        }
                        if(agregar){
                            l_directorios.add(((ApplicationPT)getActivity().getApplicationContext()).getSesion_manager().getDirectorio(df.getTipo_direccion()));
                        }
                    }
                }
            }


            // An empty directory list replaces the main layout with the message layout.
            if(l_directorios != null && l_directorios.size() > 0){
                mostrarDirectorioDirecciones();
            }else{
                mostrarMensaje(view, "No tienes direcciones favoritas aún");
            }

            // The add bar is hidden when the host was opened from the map and shown otherwise.
            if((((DireccionesActivity)(getActivity())).getTipo().intValue()==DireccionesActivity.TIPO_LLAMADA_MAPA))
            {
                view.findViewById(R.id.agregar_layout).setVisibility(View.GONE);
            }else{
                view.findViewById(R.id.agregar_layout).setVisibility(View.VISIBLE);
            }
        }
        return view;
    }
    /**
     * Swaps the main layout for the error layout and shows the given text.
     */
    public void mostrarMensaje(View view, String mensaje){
        view.findViewById(R.id.error_layout).setVisibility(View.VISIBLE);
        view.findViewById(R.id.principal_layout).setVisibility(View.GONE);
        ((TextView)view.findViewById(R.id.mensaje_lbl)).setText(mensaje);
    }
    private void mostrarDirectorioDirecciones(){
        // The old adapter is cleared before the new one and its click listener replace it.
        direcciones_lv.setAdapter(null);
        DirectorioArrayAdapter adapter = new DirectorioArrayAdapter(getActivity(), R.layout.directorio_item, l_directorios.toArray(new Directorio[l_directorios.size()]));
        direcciones_lv.setAdapter(adapter);
        direcciones_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The directory is read from the row view's tag rather than looked up by position.
                Directorio dir = (Directorio) view.getTag();
                mostrarDireccionesFavoritas(dir);
            }
        });
        adapterMostrado=1;
    }
    private void mostrarDireccionesFavoritas(Directorio dir){
        direcciones_lv.setAdapter(null);

        List<DireccionFavorita> l_dirfav = new ArrayList<DireccionFavorita>();

        // Filters the favorites kept in onCreateView down to those whose tipo_direccion matches
        // the chosen directory code.
        for(DireccionFavorita df:l_direcciones_favoritas){
            if(df.getTipo_direccion() == dir.getCodigo()){
                l_dirfav.add(df);
            }
        }

        DireccionArrayAdapter adapter =
                new DireccionArrayAdapter(getActivity(), R.layout.direccion_item, l_dirfav.toArray(new DireccionFavorita[l_dirfav.size()]), true, null);
        direcciones_lv.setAdapter(adapter);
        direcciones_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DireccionFavorita tag = (DireccionFavorita) view.getTag();
            }
        });
        adapterMostrado=2;
    }
    @Override
    public boolean onBackPressed() {
        // From the address level, back returns to the directory list and returns false so the host
        // stays put. From the directory level it returns true so the host navigates away.
        if(adapterMostrado!=1){
            mostrarDirectorioDirecciones();
            return false;
        }else {
            return true;
        }
    }
}
