/*
 * Shows the credit packages offered for purchase in a grid, fetched from a web service on a
 * background task while a non-cancelable progress dialog waits. Each package becomes a grid item
 * with a coin picture chosen by its position and labels for its cost and bonus. Tapping an item
 * looks up its package by code and opens the purchase form with it. A failed or empty load swaps
 * the grid for an error layout whose retry button loads again. The screen also builds the side
 * drawer menu, and an unauthenticated session sends the user back to the launcher in a fresh task.
 */
package teldenia.cliente;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import teldenia.cliente.adapter.GridPaquetesAdapter;
import teldenia.cliente.adapter.MenuLateralArrayAdapter;
import teldenia.cliente.interfaces.IMenuLateral;
import teldenia.cliente.menu.MenuItem;
import teldenia.cliente.sesion.SesionManager;
import teldenia.cliente.util.GridPaquetesItem;
import teldenia.cliente.util.Paquete;
import teldenia.cliente.util.ResponseWS;
import teldenia.cliente.ws.CreditoWS;

public class PaquetesActivity extends ActionBarActivity implements IMenuLateral{

	private static final String TAG = "PaquetesActivity";

	/**
	 * Packages from the last successful load. itemSeleccionado searches this list, so taps only
	 * make sense once a grid has been built from it.
	 */
	private List<Paquete> l_paquetes;

	private GridView paquetes_gridview;
	private TextView mensaje_lbl;

	private ProgressDialog procesDialog;

	//Toggle para el side menu
	private ActionBarDrawerToggle toggle;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Log.i(TAG, "oncreate()");
		setContentView(R.layout.compra_paquetes);

		if(((ApplicationPT)getApplicationContext()).getSesion_manager().getEstado()==SesionManager.ESTADO_AUTENTICADA){

			paquetes_gridview = (GridView)findViewById(R.id.paquetes_gridview);
			mensaje_lbl = (TextView)findViewById(R.id.mensaje_lbl);

			// The load starts before the drawer is set up; its result arrives later on the UI
			// thread.
			obtenerPaquetes();
			
			//BTN reintentar 
			findViewById(R.id.reintentar_btn).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					PaquetesActivity.this.reintentar();
				}
			});

			//Menu lateral
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);

			//Creación del drawer
			DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			toggle = new ActionBarDrawerToggle(
					this, drawerLayout, toolbar,R.string.open,R.string.close);
			//Lista
			ListView drawerList = (ListView) findViewById(R.id.left_drawer);
			List<MenuItem> l_menus = new ArrayList<MenuItem>();
			l_menus.add(new MenuItem(MenuItem.COD_PIDEUNTAXI));
			l_menus.add(new MenuItem(MenuItem.COD_PERFIL));
			l_menus.add(new MenuItem(MenuItem.COD_ACTIVO));
			l_menus.add(new MenuItem(MenuItem.COD_HISTORIAL));
			l_menus.add(new MenuItem(MenuItem.COD_FAVORITOS));
			l_menus.add(new MenuItem(MenuItem.COD_BANDEJA));
			l_menus.add(new MenuItem(MenuItem.COD_COMENTARIO));
			// Eight entries in a fixed order; the purchase entry is the only one built with a
			// second argument, true.
			l_menus.add(new MenuItem(MenuItem.COD_COMPRAR,true));

			drawerList.setAdapter(new MenuLateralArrayAdapter(this,R.layout.menu_lateral_item, new ArrayList<MenuItem>(l_menus)));

			//Boton
			toggle.setDrawerIndicatorEnabled(true);//no encesito qque sea flecha
			drawerLayout.setDrawerListener(toggle);

		}else{
			Log.i(TAG,"No hay datos en sesion.");
			Log.i(TAG,"Se volera al launcher");
			Intent intent = new Intent(PaquetesActivity.this,LauncherActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			startActivity(intent);
			this.finish();
		}

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Calling syncState after the state is restored makes the drawer indicator match whether
		// the drawer is open.
		toggle.syncState();
	}

	/**
	 * Se configura el action del grid
	 */
	public void itemSeleccionado(View v){
		Log.i(TAG,"Itemseleccionado");
		// The tapped view's tag must be a GridPaquetesItem. Its code is compared with each package
		// in order and the first match is taken; with no match, paq stays null and the form gets a
		// null extra.
		GridPaquetesItem seleccionado = (GridPaquetesItem)v.getTag();
		Paquete paq = null;
		for(Paquete pq:l_paquetes){
			if(pq.getCodigo().intValue()==seleccionado.getCodigo()){
				paq = pq;
				break;
			}
		}
		// The package travels to the form as an Intent extra, so Paquete must be Serializable or
		// Parcelable.
		Intent i1 = new Intent(this,FormularioCompraActivity.class);
		i1.putExtra("paquete", paq);
		startActivity(i1);

	}

	/**
	 * Opens the map screen with a right-to-left slide; this screen stays in the back stack.
	 */
	public void comenzarCarrera(View v){
		Intent intent = new Intent(this,StartMapActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.right_to_left_in,R.anim.right_to_left_out);
	}



	public void obtenerPaquetes(){
		//Se lanza Dialogo
		procesDialog = ProgressDialog.show(PaquetesActivity.this, "", "Espere unos segundos", true, false);
		new AsyncTask<Object, Object, ResponseWS>(){

			@Override
			protected void onPostExecute(ResponseWS result) {
				// No dialog left means the screen was destroyed meanwhile: its views are left alone.
				if(procesDialog == null) return;
				procesDialog.dismiss();

				//Valdiar response
				if(result.getResponse_code()==HttpURLConnection.HTTP_OK||result.getResponse_code()==HttpURLConnection.HTTP_NO_CONTENT){
					if(result.getResponse()!=null){
						l_paquetes = (List<Paquete>)result.getResponse();
						List<GridPaquetesItem> l_items = new ArrayList<GridPaquetesItem>();
						// "#" prints the cost with no decimals, so 15.0 shows as "15". "0.00"
						// always prints two decimals and the leading zero, so 2.5 shows as "2.50"
						// and 0.5 as "0.50".
						DecimalFormat df_costo = new DecimalFormat("#");
						DecimalFormat df_extra = new DecimalFormat("0.00");
						for(int i=0;i<l_paquetes.size();i++){
							Paquete p = l_paquetes.get(i);
							boolean paquete_especial = false;
							int moneda_res = R.drawable.monedas_compra_1;
							// Positions 0 to 5 get the six coin pictures in order, and only
							// position 5 is marked special. From position 6 on, items keep the
							// first picture and are not special.
							switch (i) {
							case 0:
								moneda_res = R.drawable.monedas_compra_1;
								break;
							case 1:
								moneda_res = R.drawable.monedas_compra_2;
								break;
							case 2:
								moneda_res = R.drawable.monedas_compra_3;
								break;
							case 3:
								moneda_res = R.drawable.monedas_compra_4;
								break;
							case 4:
								moneda_res = R.drawable.monedas_compra_5;
								break;
							case 5:
								moneda_res = R.drawable.monedas_compra_6;
								paquete_especial = true;
								break;

							default:
								break;
							}

							// For example, a cost of 15.0 and an extra of 2.5 give the labels "S/.
							// 15" and "+ S/.2.50 de regalo *".
							l_items.add(new GridPaquetesItem(p.getCodigo(), moneda_res, 
									"S/. "+df_costo.format(p.getCosto()),
									"+ S/."+df_extra.format(p.getExtra())+" de regalo *",
									paquete_especial));
						}

						GridPaquetesAdapter adapter = new GridPaquetesAdapter(PaquetesActivity.this, l_items);
						paquetes_gridview.setAdapter(adapter);
					}else{
						Log.e(TAG,"No hay data");
						mostrarMensaje("No hay paquetes disponibles por el momento", false);
					}
				}else{
					Log.e(TAG,"Hubo un error consultando");
					mostrarMensaje(getResources().getString(R.string.mensaje_error_conexion), true);
				}
			}

			@Override
			protected ResponseWS doInBackground(Object... params) {
				return CreditoWS.obtenerPaquetes();

			}

		}.execute();
	}

	/**
	 * Hides the grid and shows the error layout. The retry button is only made visible here and
	 * never hidden, so after one connection error it stays shown for later messages.
	 */
	public void mostrarMensaje(String mensaje,boolean boton_reintentar){
		findViewById(R.id.error_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.principal_layout).setVisibility(View.GONE);
		mensaje_lbl.setText(mensaje);
		if(boton_reintentar){
			findViewById(R.id.reintentar_btn).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Restores the grid layout before reloading, so that a new failure can swap it out again.
	 */
	public void reintentar(){
		findViewById(R.id.error_layout).setVisibility(View.GONE);
		findViewById(R.id.principal_layout).setVisibility(View.VISIBLE);
		obtenerPaquetes();
	}



	@Override
	public void onStart(){
		super.onStart();
		Log.i(TAG, "OnStar()");
	}

	@Override
	public void onPause(){
		super.onPause();
		Log.i(TAG, "OnPause()");
	}

	@Override
	public void onResume(){
		super.onResume();
		Log.i(TAG, "OnResume()");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onstop: ");
	}

	@Override
	protected void onRestart(){
		super.onRestart();
		Log.i(TAG, "OnRestart()");
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		Log.i(TAG, "OnDestroy()");
		// A load still running must not dismiss this dialog or touch the views once they are gone.
		if(procesDialog != null) procesDialog.dismiss();
		procesDialog = null;
	}

	@Override
	public void onBackPressed() {
		// Back does not call super: this screen is not finished, and the map screen is started on
		// top of it with a left-to-right slide.
		Intent i = new Intent(this,StartMapActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.left_to_right_in,R.anim.left_to_right_out);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i(TAG,"onCreateOptionsMenu");
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		boolean result = false;
		// The drawer toggle gets the item first, so a tap on its icon opens or closes the drawer;
		// only items it does not consume reach the switch.
		if( toggle.onOptionsItemSelected(item) ){
			result = true;
		}else{
			switch (item.getItemId()) {
			case android.R.id.home:
				this.onBackPressed();
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
			}
		}
		return result;
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void cerrarMenu() {
		// Implements IMenuLateral by closing every open drawer of this layout.
		DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.closeDrawers();
	}


}
