/*
 * Lists the user's active taxi rides inside a pager page. Each time its view is created, it shows
 * a blocking dialog and asks the ride service, on a background task, for the rides of the session
 * user. The reply either fills the list, whose rows open the live map for their ride, or swaps the
 * list for a message panel. The reply also records the active-ride count in the application's ride
 * manager. onShow, called by the hosting pager, repeats the query only until a first reply has
 * been handled.
 */
package teldenia.cliente;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.List;

import teldenia.cliente.adapter.CarrerasActivasArrayAdapter;
import teldenia.cliente.interfaces.IOnFragmentShow;
import teldenia.cliente.util.CarreraResumen;
import teldenia.cliente.util.ResponseWS;
import teldenia.cliente.ws.CarreraWS;

public class CarrerasActivasFragment extends Fragment implements IOnFragmentShow {

    private static final String TAG = "CarrerasActivasFragment";
    private ProgressDialog procesDialog;
    private ListView carreras_lv;
    private View view;
    private TextView mensaje_lbl;

    /**
     * Set once any reply is handled, success or failure; after that it keeps onShow from querying
     * again.
     */
    private boolean consulto = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        view = inflater.inflate(R.layout.carreras_activas, container, false);

        carreras_lv = (ListView) view.findViewById(R.id.carreras_lv);
        mensaje_lbl = (TextView) view.findViewById(R.id.mensaje_lbl);
        view.findViewById(R.id.reintentar_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reintentar();
            }
        });

        // Queries on every view creation, whatever the consulto flag says.
        obtenerCarrerasActivas();
        return view;
    }

    @Override
    public void onShow() {
        if(!consulto){
            obtenerCarrerasActivas();
        }
    }

    private void obtenerCarrerasActivas(){
        try{
            procesDialog = ProgressDialog.show(getActivity(), "", "Espere unos segundos...", true,false);
            // Clearing the adapter first keeps old rows from showing while the new request runs.
            carreras_lv.setAdapter(null);
            new AsyncTask<Integer, Object, ResponseWS>(){

                @Override
                protected void onPostExecute(ResponseWS result) {
                    // Left with its activity (closed or rotated) before the reply: the new screen asks again
                    if(!isAdded()) return;
                    procesDialog.dismiss();
                    consulto = true;
                    // Both 200 and 204 count as success, and a success with no body is read as
                    // zero active rides. Any other code shows the error panel with its retry
                    // button.
                    if(result.getResponse_code() == HttpURLConnection.HTTP_OK || result.getResponse_code() == HttpURLConnection.HTTP_NO_CONTENT){
                        if(result.getResponse() != null){
                            //Hay carrera activas
                            List<CarreraResumen> l_resumenes = (List<CarreraResumen>) result.getResponse();

                            ((ApplicationPT) getActivity().getApplicationContext()).getCarrera_manager().setNumero_carreras_activas(l_resumenes.size());

                            // An empty list and a missing body give the same message, without a
                            // retry button, since nothing failed.
                            if(l_resumenes.size()>0){
                                Log.i(TAG, "Hay carreras activas : "+l_resumenes.size());
                                CarrerasActivasArrayAdapter adapter =
                                        new CarrerasActivasArrayAdapter(getActivity(),R.layout.carrera_item, l_resumenes.toArray(new CarreraResumen[l_resumenes.size()]));
                                carreras_lv.setAdapter(adapter);
                                carreras_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // Each row's tag is read through its string form and
                                        // parsed as the ride code passed to MapaTaxistaActivity.
                                        Log.i(TAG, "Se va a ir a la carrera: "+Integer.parseInt(view.getTag()+""));
                                        Intent intent = new Intent(getActivity(), MapaTaxistaActivity.class);
                                        intent.putExtra("co_carrer",Integer.parseInt(view.getTag()+""));
                                        getActivity().startActivity(intent);
                                    }
                                });
                            }else{
                                Log.e(TAG, "No hay carreras activas");
                                mostrarMensaje("No tienes carreras activas", false);
                            }
                        }else{
                            ((ApplicationPT) getActivity().getApplicationContext()).getCarrera_manager().setNumero_carreras_activas(0);
                            Log.e(TAG, "No hay carreras activas");
                            mostrarMensaje("No tienes carreras activas", false);
                        }
                    }else {
                        Log.e(TAG, "Hubo un error con la conexion");
                        mostrarMensaje(getResources().getString(R.string.mensaje_error_conexion), true);
                    }
                }

                @Override
                protected ResponseWS doInBackground(Integer... params) {
                    // The argument is the session user's code given to execute below.
                    return CarreraWS.obtenerCarrerasActivas(params[0]);
                }
            }.execute(((ApplicationPT) getActivity().getApplicationContext()).getSesion_manager().getSesion().getUsuario().getCo_usuari());
        }catch (Exception ex){
            // Catches failures while starting the request, such as the session lookup in the
            // execute call, and only closes the dialog; the list stays empty.
            Log.e(TAG,"Error: "+ex);
            ex.printStackTrace();
            if(procesDialog != null)procesDialog.dismiss();
        }
    }

    /**
     * Swaps the list for the message panel. The retry button appears only when boton_reintentar is
     * true, which is the connection-error case.
     */
    public void mostrarMensaje(String mensaje, boolean boton_reintentar){
        view.findViewById(R.id.error_layout).setVisibility(View.VISIBLE);
        view.findViewById(R.id.principal_layout).setVisibility(View.GONE);
        mensaje_lbl.setText(mensaje);
        if(boton_reintentar){
            view.findViewById(R.id.reintentar_btn).setVisibility(View.VISIBLE);
        }else{
            view.findViewById(R.id.reintentar_btn).setVisibility(View.GONE);
        }
    }

    /**
     * Undoes mostrarMensaje before querying again, so the dialog and any new result show over the
     * list.
     */
    public void reintentar(){
        view.findViewById(R.id.error_layout).setVisibility(View.GONE);
        view.findViewById(R.id.principal_layout).setVisibility(View.VISIBLE);
        obtenerCarrerasActivas();
    }
}
