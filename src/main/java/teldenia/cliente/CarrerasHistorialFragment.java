/*
 * Lists a user's finished rides for one month, fetched from a web service in the background, and
 * lets the user pick another month or open one ride's details. Every refresh goes through
 * obtenerHistorial, which is called from onCreateView, onShow, the date picker and the retry
 * button, and which reads the shared selected_month and selected_year fields. A result either
 * fills the list and resets those fields and the date label from the first ride's date, or
 * switches the screen to an empty or error message through mostrarMensaje.
 */
package teldenia.cliente;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import teldenia.cliente.adapter.HistorialCarrerasArrayAdapter;
import teldenia.cliente.interfaces.IOnFragmentShow;
import teldenia.cliente.util.CarreraResumen;
import teldenia.cliente.ws.CarreraWS;

public class CarrerasHistorialFragment extends Fragment implements IOnFragmentShow {
	
	private static final String TAG = "CarrerasHistorialFragment";
	
	private View view;
	private ListView carreras_lv;	
	
	private TextView mensaje_lbl, mensaje_2_lbl;
	private TextView fecha_lbl;
	
	private ProgressDialog procesDialog;
	
	private HistorialCarrerasArrayAdapter adapter;
	
	/**
	 * Months are 1-based (1 to 12); both fields start at 0, so the first fetch from onCreateView
	 * sends year 0 and month 0 until a result replaces them.
	 */
	private int selected_month = 0;
	private int selected_year = 0;
	
	/**
	 * Set when any fetch finishes, even with an error or no rows, so onShow refetches only while
	 * no fetch has completed.
	 */
	private boolean consulto = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.carreras_historial, container,false);
				
		carreras_lv = (ListView) view.findViewById(R.id.carreras_lv);
		mensaje_lbl = (TextView) view.findViewById(R.id.mensaje_lbl);
		mensaje_2_lbl = (TextView) view.findViewById(R.id.mensaje_2_lbl);
		
		fecha_lbl = (TextView) view.findViewById(R.id.fecha_lbl);
			
		
		view.findViewById(R.id.reintentar_btn).setOnClickListener(
				new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				reintentar();				
			}
		});
		
		
		view.findViewById(R.id.fecha_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// Re-arms the guard so the next date chosen may start one fetch.
				obteninedoData=false;
				mostrarDialogoFecha();				
			}
		});
		
		
		
		
		
		// Calendar.MONTH is 0-based: March gives 2, which becomes 3 and the abbreviation "mar".
		Calendar c = Calendar.getInstance();
		
		fecha_lbl.setText(obtenerMesAbrev(c.get(Calendar.MONTH) + 1) +	"/" +c.get(Calendar.YEAR));
		obtenerHistorial();
			
		return view;
	}
	
	
	@Override
	public void onShow() {
		
		Log.i(TAG, "OnShow - " + consulto);
		
		if(!consulto)
			obtenerHistorial();
			
	}
	
	/**
	 * Set when a chosen date starts a fetch and cleared only by tapping the date row, so later
	 * onDateSet calls before that tap start no second fetch.
	 */
	private boolean obteninedoData = false;
	
	public void mostrarDialogoFecha(){
	    DialogFragment newFragment = new DatePickerFragment(new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
				
				// The picker reports 0-based months: November arrives as 10 and becomes 11 to
				// match selected_month.
				int nuevo_month = month+1;
				
				Log.d(TAG, "obteniendo data: " + obteninedoData);
				Log.d(TAG, "month ant: " + selected_month + " - nuevo month: " + nuevo_month);
				Log.d(TAG, "year ant: " + selected_year + " - nuevo year: " +  year);
				Log.d(TAG, "validacion: " + (!obteninedoData && nuevo_month != selected_month && year != selected_year));
				
				// Fetches only when the guard is clear and the month or year differs from the
				// current pair: with 3/2015 selected, picking 3/2016 fetches and picking 3/2015
				// again does nothing.
				if(!obteninedoData && !(nuevo_month == selected_month && year == selected_year)){
					
					obteninedoData = true;
					
					
					selected_month = nuevo_month;
					selected_year = year;
					
					fecha_lbl.setText(obtenerMesAbrev(selected_month)+" / "+selected_year);		
					
					obtenerHistorial();
				}
			}
		}, selected_month, selected_year);
	    
	    newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
	}
			
		/**
		 * With reintentar, the main layout is swapped for the error layout and its retry button.
		 * Without it, the main layout stays and only the list is replaced by the message text.
		 */
		public void mostrarMensaje(String mensaje, boolean reintentar){		
		
			if(reintentar){
				view.findViewById(R.id.error_layout).setVisibility(View.VISIBLE);
				view.findViewById(R.id.principal_layout).setVisibility(View.GONE);
				
				view.findViewById(R.id.reintentar_btn).setVisibility(View.VISIBLE);
				mensaje_lbl.setText(mensaje);
			}
			else{
				
				view.findViewById(R.id.error_layout).setVisibility(View.GONE);
				view.findViewById(R.id.principal_layout).setVisibility(View.VISIBLE);
				view.findViewById(R.id.reintentar_btn).setVisibility(View.GONE);
				
				carreras_lv.setVisibility(View.GONE);
				mensaje_2_lbl.setVisibility(View.VISIBLE);
				mensaje_2_lbl.setText(mensaje);
			}
		}
	
		private void obtenerHistorial(){			
			
			// The dialog is indeterminate and not cancelable, so the screen stays blocked until
			// onPostExecute dismisses it.
			procesDialog = ProgressDialog.show(getActivity(), "", "Espere unos segundos...", true, false);
			
			carreras_lv.setAdapter(null);						
			
			// execute passes the user id, year and month in that order, matching params[0],
			// params[1] and params[2] in the web-service call.
			new AsyncTask<Integer, Object, List<CarreraResumen>>(){
				
				
				@Override
				protected List<CarreraResumen> doInBackground(Integer... params) {					
					
					List<CarreraResumen> l_carreras=null;
					try {						
						// Any exception leaves l_carreras null, which onPostExecute reports as a
						// connection error with retry.
						l_carreras = CarreraWS.obtenerCarrerasPorFecha(params[0], params[1], params[2]);
					} catch (Exception ex) {				
						ex.printStackTrace();
					}
					
					return l_carreras;
				}
				
				@Override
				protected void onPostExecute(final List<CarreraResumen> result) {
					Log.i(TAG, "retorno: " + result);
					procesDialog.dismiss();
					Log.i(TAG, "Se cerro el procesdialog");
					
					consulto = true;
					
					if(result!=null){					
						// A non-null empty list means the month has no rides, shown as a plain
						// message without retry.
						if(result.size() > 0){		
							
							mensaje_2_lbl.setVisibility(View.GONE);
							carreras_lv.setVisibility(View.VISIBLE);
							
							adapter = new HistorialCarrerasArrayAdapter(getActivity(), R.layout.historial_carrera_item, result.toArray(new CarreraResumen[result.size()]));
							carreras_lv.setAdapter(adapter);
							carreras_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
									Intent intent = new Intent(getActivity(), CarreraFinalizadaActivity.class);
									intent.putExtra("co_carrer", Integer.parseInt(""+id));
									intent.putExtra("carrera_resumen", adapter.getItem(position));
									intent.putExtra("tipo", CarreraFinalizadaActivity.TIPO_RESUMEN);
									getActivity().startActivity(intent);									
								}
							
							});	
							
							//Calendar selecteds para el datepicker
							
							Calendar c_muestra = Calendar.getInstance();
							// The first ride's date overrides the selected month and year, so the
							// label and the picker's next default follow the rows shown.
							c_muestra.setTime(new Date(result.get(0).getFe_carrer()));
							
							selected_month = c_muestra.get(Calendar.MONTH) + 1;
							selected_year = c_muestra.get(Calendar.YEAR);
							
							fecha_lbl.setText(obtenerMesAbrev(selected_month)+"/"+selected_year);
						}
						else
							mostrarMensaje("No hay resultados.", false);
					}
					else
						mostrarMensaje(getResources().getString(R.string.mensaje_error_conexion), true);
				}			
				
			}.execute(((ApplicationPT)getActivity().getApplicationContext()).getSesion_manager().getSesion().getUsuario().getCo_usuari(), selected_year, selected_month);
		
		}
		
		public void reintentar(){			
			view.findViewById(R.id.error_layout).setVisibility(View.GONE);
			view.findViewById(R.id.principal_layout).setVisibility(View.VISIBLE);
			obtenerHistorial();			
		}
			
		/**
		 * Maps a 1-based month to its Spanish three-letter abbreviation, 1 to "ene" and 12 to
		 * "dic". Any other value, including the initial 0, yields an empty string.
		 */
		public String obtenerMesAbrev(int m){
		
			String s="";
				
			switch(m){
			case 1:
				s="ene";
				break;
			case 2:
				s="feb";
				break;
			case 3:
				s="mar";
				break;
			case 4:
				s="abr";
				break;
			case 5:
				s="may";
				break;
			case 6:
				s="jun";
				break;
			case 7:
				s="jul";
				break;
			case 8:
				s="ago";
				break;
			case 9:
				s="sep";
				break;
			case 10:
				s="oct";
				break;
			case 11:
				s="nov";
				break;
			case 12:
				s="dic";
				break;					
			}
		
		
		return s;
	}
}
