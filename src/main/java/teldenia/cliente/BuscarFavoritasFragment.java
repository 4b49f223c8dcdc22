/*
 * Shows the session's favorite addresses whose directory type is 1, or an error panel when there
 * are none. onCreateView inflates the layout and calls pintarDirFav. That method groups the
 * favorites by address type, stamps each copy with its directory's id_arcadj and gives the
 * flattened array to a DireccionArrayAdapter, which also receives this fragment. onBackPressed
 * tells the host whether a back press was consumed by leaving row edit mode.
 */
package teldenia.cliente;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import teldenia.cliente.adapter.DireccionArrayAdapter;
import teldenia.cliente.interfaces.IBackFragment;
import teldenia.cliente.util.DireccionFavorita;

public class BuscarFavoritasFragment extends Fragment implements
		IBackFragment {

	private static final String TAG = "BuscarFavoritasFragment";
	private DireccionArrayAdapter adapter;
	private ListView dirfav_lv;
	private View principal_view;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		
		principal_view = inflater.inflate(R.layout.direcciones_favoritas_fragment, container, false);
		
		dirfav_lv= (ListView) principal_view.findViewById(R.id.dirfav_lv);
		pintarDirFav();
		return principal_view;
	}

	/**
	 * Replaces the list with the error panel, and shows the retry button only when reintentar is
	 * true.
	 */
	private void mostrarMensajeFallo(String men, boolean reintentar) {
		principal_view.findViewById(R.id.error_layout).setVisibility(View.VISIBLE);
		principal_view.findViewById(R.id.dirfav_layout).setVisibility(View.GONE);
		((TextView) principal_view.findViewById(R.id.mensaje_error_lbl)).setText(men);

		if (reintentar) {
			principal_view.findViewById(R.id.reintentar_btn).setVisibility(View.VISIBLE);
		} else {
			principal_view.findViewById(R.id.reintentar_btn).setVisibility(View.GONE);
		}
	}

	// metodo que pinta las direcciones favoritas de acuerdo a los tipos de
	// direccion
	private void pintarDirFav() {
		try {
			Log.d(TAG, "pintando Direccion favoritas");
			// Keyed by address type. Because it is a HashMap, the order of the groups in the final
			// list is not fixed.
			Map<Integer, List<DireccionFavorita>> m_dirfav = new HashMap<Integer, List<DireccionFavorita>>();
			List<DireccionFavorita> l_dirfavs = ((ApplicationPT) getActivity()
					.getApplicationContext()).getSesion_manager().getL_direcciones_favoritas();
			if (l_dirfavs != null && l_dirfavs.size() > 0) {

				for (DireccionFavorita df : l_dirfavs) {
					// Favorites from any other directory type are left out of the list.
					if (df.getTipo_directorio() == 1) {
						if (m_dirfav.containsKey(df.getTipo_direccion())) {
							m_dirfav.get(df.getTipo_direccion()).add(df);
						} else {
							List<DireccionFavorita> l = new ArrayList<DireccionFavorita>();
							l.add(df);
							m_dirfav.put(df.getTipo_direccion(), l);
						}
					}
				}
			}
			// An empty or null session list leaves the map empty, which leads to the "no
			// favorites" message without a retry button.
			if (m_dirfav.size() > 0) {
				Log.d(TAG, "Se pintaran " + m_dirfav.size()
						+ " tipos de direcciones");
				List<Object> l_pintar = new ArrayList<Object>();
				
				for (Map.Entry<Integer, List<DireccionFavorita>> entry : m_dirfav
						.entrySet()) {
					Integer co_direct = entry.getKey();
					List<DireccionFavorita> list = entry.getValue();

					// The directory is looked up with the address-type key, and its id_arcadj is
					// applied to every favorite in that group.
					int arcadj_directorio = ((ApplicationPT) getActivity()
							.getApplicationContext()).getSesion_manager()
							.getDirectorio(co_direct).getId_arcadj();

					for (DireccionFavorita d : list) {
						// The id is set on a copy made with the copy constructor rather than on
						// the session's own object.
						DireccionFavorita d_clone = new DireccionFavorita(d);
						d_clone.setId_arcadj(arcadj_directorio);
						l_pintar.add(d_clone);
					}
				}

				
				principal_view.findViewById(R.id.error_layout).setVisibility(View.GONE);
				principal_view.findViewById(R.id.dirfav_layout).setVisibility(View.VISIBLE);
				adapter = new DireccionArrayAdapter(getActivity(),
						R.layout.direccion_item,
						l_pintar.toArray(new DireccionFavorita[l_pintar.size()]),true,this);
				dirfav_lv.setAdapter(adapter);
				
				

			} else {
				Log.e(TAG, "No hay direcciones favoritas a pintar");
				mostrarMensajeFallo("No tienes direcciones favoritas", false);
			}

		} catch (Exception ex) {
			// On failure the error is only logged, and the view is left as inflated.
			Log.e(TAG, "No se pudo pintar el resultado: " + ex);
			ex.printStackTrace();
		}
	}
	
	
	
	/**
	 * Redraws the list after row objects change. The adapter is assigned only when favorites were
	 * drawn.
	 */
	public void recargarArrayAdapter(){
		
		adapter.notifyDataSetChanged();
		
	}
	
	
	
	
	
	/**
	 * Returns true when the host may close. If some row is being edited, only the first such row
	 * leaves edit mode, the list redraws, and false is returned; for example, with row 2 editing,
	 * row 2 is reset and back is consumed.
	 */
	@Override
	public boolean onBackPressed() {
		boolean edit = false;
		boolean cerrar = true;
		if(adapter!=null && adapter.getCount()>0)
		{
			for (int i =0;i < adapter.getCount();i ++) {
				if(adapter.getItem(i).isEditando()){
					adapter.getItem(i).setEditando(false);
					edit= true;
					break;
				}
			}
		}
		
		if(edit){
			adapter.notifyDataSetChanged();
			cerrar= false;
		}
		return cerrar;
		
	}
	
	

}
