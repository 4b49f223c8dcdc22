/*
 * Builds the list of predefined addresses shown for an authenticated session and lets the user
 * browse them in two levels in one ListView. From the session's favourite addresses it keeps those
 * with directory type 2, and one Directorio per distinct address type. The directories are listed
 * first, and tapping one replaces the list with its addresses. adapterMostrado records which level
 * is on screen, and onBackPressed uses it to step back to the directories before reporting true.
 */
package teldenia.cliente;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import teldenia.cliente.adapter.DireccionArrayAdapter;
import teldenia.cliente.adapter.DirectorioArrayAdapter;
import teldenia.cliente.interfaces.IBackFragment;
import teldenia.cliente.sesion.SesionManager;
import teldenia.cliente.util.DireccionFavorita;
import teldenia.cliente.util.Directorio;

public class DireccionesPredefinidasFragment_b extends Fragment  implements IBackFragment{
	
	private final String TAG = "DireccionesPredefinidasFragment";
	
	private ListView direcciones_lv;
	
	private List<DireccionFavorita> l_direcciones_predefinidas;
	private List<Directorio> l_directorios;
	
	
	/**
	 * 1 means the directory list is on screen, 2 the address list; it starts at 1.
	 */
	private Integer adapterMostrado = 1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		//Inflate the appropriate layout from XML
		View view = inflater.inflate(R.layout.direcciones_favoritas_teldenia, container, false);
		
		
		// Without an authenticated session the list is never filled and the bare layout is
		// returned.
		if(((ApplicationPT)getActivity()
				.getApplicationContext()).getSesion_manager().getEstado()==SesionManager.ESTADO_AUTENTICADA){
			direcciones_lv = (ListView) view.findViewById(R.id.direcciones_lv);
			l_direcciones_predefinidas = new ArrayList<DireccionFavorita>();
			l_directorios = new ArrayList<Directorio>();
			if(((ApplicationPT)getActivity().getApplicationContext()).getSesion_manager().getL_direcciones_favoritas()!=null){
				for(DireccionFavorita df : ((ApplicationPT)getActivity().getApplicationContext())
						.getSesion_manager().getL_direcciones_favoritas()){
					// Only addresses of directory type 2 are kept; their tipo_direccion is later
					// matched against directory codes.
					if(df.getTipo_directorio()==2){
						l_direcciones_predefinidas.add(df);
						//verifico si el directorio ya fue cargado en la lista de directorios
						boolean add = true;
						// A linear scan keeps one directory per code, e.g. three addresses of type
						// 5 add directory 5 only once.
						for(Directorio dc : l_directorios){
							if(dc.getCodigo()==df.getTipo_direccion()){
								add = false;
								break;
							}
						}
						//si no lo estaba, se agrega el directorio
						if(add)
							l_directorios.add(((ApplicationPT)getActivity().getApplicationContext())
									.getSesion_manager().getDirectorio(df.getTipo_direccion()));
					}
				}
			}
			//Se muestran los directorios de las predefinidas
			mostrarDirectorioDirecciones();
		}
		return view;
	}
	
	/**
	 * Muestra un listado con los directorios de las direcciones predefinidas
	 */
	private void mostrarDirectorioDirecciones(){
		DirectorioArrayAdapter adapter = new DirectorioArrayAdapter(getActivity(), 
				R.layout.directorio_item, 
				l_directorios.toArray(new Directorio[l_directorios.size()]));
		
		direcciones_lv.setAdapter(adapter);

		direcciones_lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> a, View v, int i, long k) {
				// The tapped row's tag carries its Directorio, which picks the addresses to show.
				Directorio dir = (Directorio)v.getTag();
				mostrarDireccionesFavoritas(dir);
			}
		});
		adapterMostrado = 1;
	}
	
	/**
	 * Muestra un listado con las direcciones predefinidas para el directorio seleccionado
	 */
	private void mostrarDireccionesFavoritas(Directorio dir){
		direcciones_lv.setAdapter(null);
		List<DireccionFavorita> l_dirfav = new ArrayList<DireccionFavorita>();
		// Keeps only the addresses whose type equals the chosen directory's code.
		for(DireccionFavorita df : l_direcciones_predefinidas)
			if(df.getTipo_direccion()==dir.getCodigo())
				l_dirfav.add(df);
		
		DireccionArrayAdapter adapter = new DireccionArrayAdapter(getActivity(), 
				R.layout.direccion_item, 
				l_dirfav.toArray(new DireccionFavorita[l_dirfav.size()]), false, null);
		direcciones_lv.setAdapter(adapter);

		direcciones_lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> a, View v, int i, long k) {
				DireccionFavorita tag = (DireccionFavorita)v.getTag();
			}
			});
		adapterMostrado = 2;
	}

	@Override
	public boolean onBackPressed() {
		// Returns true on the directory list; from the address list it redraws the directories and
		// returns false.
		if (adapterMostrado.intValue()==1){
			return true;
		}else{
			mostrarDirectorioDirecciones();
			return false;
		}
	}
}
