package teldenia.cliente;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import teldenia.cliente.adapter.MensajesPagerAdapter;
import teldenia.cliente.adapter.MenuLateralArrayAdapter;
import teldenia.cliente.interfaces.IMenuLateral;
import teldenia.cliente.menu.MenuItem;
import teldenia.cliente.sesion.SesionManager;
import teldenia.cliente.util.Aviso;
import teldenia.cliente.util.ResponseWS;
import teldenia.cliente.util.Util;
import teldenia.cliente.ws.AvisoWS;
import teldenia.cliente.ws.ImageWS;

public class BuzonEntradaActivity extends ActionBarActivity implements IMenuLateral{

	public static final int ACCION_AVISO_ANTERIOR = 2;
	public static final int ACCION_AVISO_SIGUIENTE = 1;
	public static final int READ_REQUEST_CODE = 100;
	
	private static final String TAG="BuzonEntradaActivity";

	private ProgressDialog procesDialog;
	private ViewPager pager_extendidas;
	
	private MensajesPagerAdapter adapter_extendidas;
	
	private List<Aviso> l_avisos;
	private List<ImageButton> l_iconos;
	
	private int posicion_aviso;
	private int posicion_aviso_ant=0;
	
	private TextView mensaje_lbl;
	
	private Menu menu;
	
	private RelativeLayout linear_scroll_layout;
	private RelativeLayout iconos_mensajes_layout;
	
	private ActionBarDrawerToggle toggle;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG,"oncreate()");
		setContentView(R.layout.buzon_entrada);
		Log.i(TAG, "Estado sesion: "+((ApplicationPT)getApplicationContext()).getSesion_manager().getEstado());
		// Only a session state equal to 2 builds the screen; any other state sends the user back
		// to the launcher, so nothing below is initialised in that case.
		if(((ApplicationPT)getApplicationContext()).getSesion_manager().getEstado() == SesionManager.ESTADO_AUTENTICADA){
			//== Se obtienen las referencias a las interfaces ==
			pager_extendidas=(ViewPager)findViewById(R.id.slider_mensajes);	
			iconos_mensajes_layout=(RelativeLayout)findViewById(R.id.iconos_mensajes_layout);
			linear_scroll_layout=(RelativeLayout)findViewById(R.id.linear_scroll_layout);
			mensaje_lbl=(TextView)findViewById(R.id.mensaje_lbl);
			//== Se llama al webservice para obtener la información para cargar los avisos 
			obtenerAvisos();
			
			//******** Codigo usado para el toggle del menu lateral ***********	        
	        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	        setSupportActionBar(toolbar);
	        
	        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
	        toggle = new ActionBarDrawerToggle(this, drawerLayout,toolbar, R.string.open, R.string.close);
	        
			ListView drawerList = (ListView) findViewById(R.id.left_drawer);
			
			List<MenuItem> l_menus=new ArrayList<MenuItem>();
			l_menus.add(new MenuItem(MenuItem.COD_PIDEUNTAXI));
			l_menus.add(new MenuItem(MenuItem.COD_PERFIL));
			l_menus.add(new MenuItem(MenuItem.COD_ACTIVO));
			l_menus.add(new MenuItem(MenuItem.COD_HISTORIAL));
			l_menus.add(new MenuItem(MenuItem.COD_FAVORITOS));
			l_menus.add(new MenuItem(MenuItem.COD_BANDEJA,true));
			l_menus.add(new MenuItem(MenuItem.COD_COMENTARIO));
			l_menus.add(new MenuItem(MenuItem.COD_COMPRAR));
			
			drawerList.setAdapter(new MenuLateralArrayAdapter(this,R.layout.menu_lateral_item, new ArrayList<MenuItem>(l_menus)));
			
			
	        toggle.setDrawerIndicatorEnabled(true);
	        drawerLayout.setDrawerListener(toggle);
		}else{
			Log.i(TAG, "No hay datos en sesion.");
			Log.i(TAG, "Se volera al launcher");
			//=== Se regresa al inicio ====
			Intent intent = new Intent(this, LauncherActivity.class);
			//==== Util como si se acabara de hacer un re-start del dispositivo =======
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			startActivity(intent);
			finish();
			
		}
		
		
	}
	
	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
 
        super.onPostCreate(savedInstanceState);
 
        //---sincroniza el estado del toggle apenas termina el onrestoreinstancestate--
        toggle.syncState();
 
    }
	
	public void mostrarMensaje(String mensaje, boolean boton_reintentar){
		//Se muestra el layout para mostrar el error
		findViewById(R.id.error_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.principal_layout).setVisibility(View.GONE);
		//se actualiza el texto con el mensaje
		mensaje_lbl.setText(mensaje);
		// The retry button is only ever made visible here; a call with false leaves it as it was.
		if(boton_reintentar){
			findViewById(R.id.reintentar_btn).setVisibility(View.VISIBLE);
		}
	}
	
	private void obtenerAvisos(){
		//Se genera el loadingdialog
		procesDialog = ProgressDialog.show(this, "", "Espere unos segundos...", true, false);
		
		//Se consulta en base al SesionManager para obtener el id del usuario
		//Se obtiene la inf del aviso de manera asincrona. Se le pasa el co_usuari del sesionManager
		new AsyncTask<Integer,Object, ResponseWS>(){
			@Override
            protected void onPostExecute(ResponseWS result) {
                             //Se cierra el loading
            				procesDialog.dismiss(); 
                             
            				//se verifica que se haya obtenido respuesta (codigo de respuesta diferente de error)
            				if (result.getResponse_code() == HttpURLConnection.HTTP_OK || result.getResponse_code() == HttpURLConnection.HTTP_NO_CONTENT  ) {
            					// A successful code with a null body is treated as an empty inbox,
            					// not as an error.
            					if( result.getResponse()!=null){
            						// menu is assigned in onCreateOptionsMenu, which may run after this
            						// callback; it then shows the delete action itself (l_avisos set).
            						if(menu != null) menu.findItem(R.id.eliminar_mensaje).setVisible(true);
            						//Se obtiene la lista de avisos
            						l_avisos = (List<Aviso>)result.getResponse();
            						//Se indica que la posición del aviso a mostrar por defecto es la primera
            						posicion_aviso=0;
            						// posicion_aviso is reset to 0 before cargarAvisos so the
            						// first icon is centred and the pager starts on page 0.
            						cargarAvisos();
            					}else{
            						if(menu != null) menu.findItem(R.id.eliminar_mensaje).setVisible(false);
            						
            						mostrarMensaje("No tienes mensajes",false);
            					}
					} else {
						 Log.e(TAG, "Hubo un error con la conexion");
						 if(menu != null) menu.findItem(R.id.eliminar_mensaje).setVisible(false);
						 //se muestra el error (&reintentar)
						 mostrarMensaje(getResources().getString(R.string.mensaje_error_conexion),true);
					}
			}
			@Override
			protected ResponseWS doInBackground(Integer... params) {
				// params[0] is the co_usuari passed to execute below.
				return AvisoWS.obtenerAvisos(params[0]);
			}
		}.execute(((ApplicationPT)getApplicationContext()).getSesion_manager().getSesion().getUsuario().getCo_usuari());
	}
	
	public void cargarAvisos(){
		// An empty list, for example after deleting the last aviso, falls through to the "No
		// tienes mensajes" view.
		if(l_avisos.size() > 0){
			//se genera el adaptador para el slider de las imagenes expandidas
			adapter_extendidas = new MensajesPagerAdapter(getSupportFragmentManager());
			//se recorre la lista y se crean las imagenes
			for (int i = 0; i < l_avisos.size(); i++) {
				//se agrega la imagen expandida
				adapter_extendidas.addFragment(MensajeImagenFragment.newInstance(l_avisos.get(i),i));
			}
					
			// Each fragment is created with its list index, so pager page i always matches
			// l_avisos index i.
			pager_extendidas.setAdapter(adapter_extendidas);
			
			//Se crea el listener que se encargara de realizar el cambio de los iconos
			//al desplazar el slider de las imagenes extendidas
			pager_extendidas.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						
				@Override
				public void onPageSelected(int position) {
					
					//Se actualiza el valor de la posición de la imagen a mostrar
					cambiarPosicionAviso(position);
					// cargarIconos must run before cambioPosicion: the icons are rebuilt around
					// the new centre first, then the animation slides them in from the old offset.
					cargarIconos();
					// false means the pager already changed page, so cambioPosicion must not call
					// setCurrentItem again.
					cambioPosicion(false);
					
				}
						
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
						
				@Override
				public void onPageScrollStateChanged(int state) {}
			});
			
			//Se inicia el valor de la posición asignar 0, ya que es el metodo de carga inicial
			posicion_aviso=0;
			cargarIconos();
		}else{
			 Log.e(TAG,"No hay avisos para mostrar");
			 //Si se obtuvo respuesta pero no resultados, simplemente se indica que no hay mensajes
			 mostrarMensaje("No tienes mensajes",false);
		}
	}
	
	public void cargarIconos(){
		
		// The icon row is rebuilt from scratch on every call; the old buttons and the list are
		// discarded.
		l_iconos=new ArrayList<ImageButton>();
		linear_scroll_layout.removeAllViews();
		//caso 0
		if(posicion_aviso == 0){
			for(int i=0; i < l_avisos.size(); i++) { 
				if(i==0){ 
					agregarIcono(l_avisos.get(i),i,RelativeLayout.CENTER_HORIZONTAL,null);
				} else {
					// Each icon is placed to the right of the previous one, anchored by that
					// aviso's co_aviso, which agregarIcono uses as the view id.
					agregarIcono(l_avisos.get(i),i,RelativeLayout.RIGHT_OF,l_avisos.get(i-1).getCo_aviso());
				}
			}
		}else{
			//el aviso central se coloca siempre al medio
			Aviso avi_central = l_avisos.get(posicion_aviso);
			// The selected aviso is centred, and the others are chained outward from it on both
			// sides.
			agregarIcono(avi_central,posicion_aviso,RelativeLayout.CENTER_HORIZONTAL,null);
			
			// This walks left from the centre, so each icon anchors to the one just built on its
			// right.
			for(int i=posicion_aviso-1; i>=0; i--) { 
					agregarIcono(l_avisos.get(i), i, RelativeLayout.LEFT_OF, l_avisos.get(i+1).getCo_aviso());
			}
			if(posicion_aviso < l_avisos.size()){
				// This walks right from the centre, anchoring each icon to its left neighbour.
				for(int i=posicion_aviso+1; i <l_avisos.size(); i++) { 
						agregarIcono(l_avisos.get(i),i,RelativeLayout.RIGHT_OF,l_avisos.get(i-1).getCo_aviso());
				}
			}
		}
		
		
	}
	
	/**
	 * The view id is set to avi.getCo_aviso(), so neighbouring icons can anchor to it.
	 * id_anchor_view must be non-null whenever layout_param is not CENTER_HORIZONTAL.
	 */
	public void agregarIcono(Aviso avi, int posicion,Integer layout_param,Integer id_anchor_view){
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Util.dpToPx(80), Util.dpToPx(80));
		params.leftMargin=Util.dpToPx(5);
		params.rightMargin=Util.dpToPx(5);
		params.topMargin=Util.dpToPx(5);
		params.bottomMargin=Util.dpToPx(5);
		ImageButton img_btn = new ImageButton(this);
		img_btn.setBackgroundColor(Color.WHITE);
		
		//*** Valores del imageButton ****
		img_btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// The tag holds the list index, which the click handler parses back into a pager page.
		img_btn.setTag(posicion);
		img_btn.setAdjustViewBounds(true);
		img_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i(TAG, "CLICK en boton - posicion: "+posicion_aviso);
				//se le indica al viewpager de las img expandidas que cambie a la misma del ícono seleccionado
				pager_extendidas.setCurrentItem(Integer.parseInt(""+v.getTag()));
			}
		});
		
		//Si debe ser centrado, se centra horizontalmente en el padre
		if(layout_param==RelativeLayout.CENTER_HORIZONTAL){
			// Both branches use co_aviso as the view id; it is the key the RIGHT_OF and LEFT_OF
			// rules resolve against.
			img_btn.setId(avi.getCo_aviso());
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			
		}else{
			//Si se alinea a un lado del ícono ancla
			img_btn.setId(avi.getCo_aviso());
			// The anchor is unboxed here, so a null anchor with a side rule throws.
			params.addRule(layout_param,(int)id_anchor_view);
		}
		
		img_btn.setLayoutParams(params);
		
		// The cached bitmap is used when present; otherwise the download stores the image in the
		// repository and sets it on this button when it finishes.
		Bitmap bm= ((ApplicationPT)getApplicationContext()).getBitmap_repository().obtenerBitMapByIdArcadj(avi.getId_arcadj_icono());
		if (bm!=null){
			img_btn.setImageBitmap(bm);
		}else{
			downloadImagenIcono(avi.getId_arcadj_icono(), img_btn);
		}
		linear_scroll_layout.addView(img_btn);
		l_iconos.add(img_btn);
		
	}
	public void cambiarPosicionAviso(int nueva){
		// The previous position is kept only so cambioPosicion can compute how far the row moved.
		this.posicion_aviso_ant=this.posicion_aviso;
		this.posicion_aviso=nueva;
	}
	
	
	private void cambioPosicion(boolean is_icon){
		
		Log.i(TAG, "CambioPosicion iconos: "+l_iconos.size());
		// The shift is the page difference times the 90dp icon step (80dp wide plus 5dp margins on
		// each side). For example, going from 1 to 3 gives 2 * dpToPx(90) pixels, and going back
		// from 3 to 1 gives the negative of that.
		int mover=(posicion_aviso-posicion_aviso_ant) * Util.dpToPx(90);
		Log.i(TAG,"A mover: "+mover);
		
		TranslateAnimation  translate;
		// The animation starts at that offset and ends at 0, and fill-after is off, so the row
		// ends in the layout already rebuilt by cargarIconos.
		translate = new TranslateAnimation(mover, 0, 0, 0);
		translate.setDuration(500);
		translate.setFillAfter(false);
		translate.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation a){
            }
            @Override
            public void onAnimationRepeat(Animation a){
            }
            @Override
            public void onAnimationEnd(Animation a){         
   			}
		});
		
		linear_scroll_layout.startAnimation(translate);
		
		// Only icon-driven calls move the pager; page-driven calls pass false.
		if(is_icon){
			pager_extendidas.setCurrentItem(posicion_aviso);
		}
	}
	
	private void downloadImagenIcono(final int arca_dj, final ImageButton img_btn){
		new AsyncTask<Integer,Object, Boolean>(){
           @Override
           protected void onPostExecute(Boolean result) {
               	if (result) {
						Log.i("downloadImagenExpandida", "Se pudo bajar la imagen");
						img_btn.setImageBitmap(((ApplicationPT)getApplicationContext()).getBitmap_repository().obtenerBitMapByIdArcadj(arca_dj));
				}else {
					Log.e("downloadImagenExpandida", "No se pudo bajar la imagen");
				}
           }
            
           @Override
  		   protected Boolean doInBackground(Integer... params) {
         	Boolean res=false;
         	 
			//se llama al webservice
				ResponseWS resws = ImageWS.obtenerArcadj(params[0],params[1]);
				//verificar la respuesta
				if (resws.getResponse_code() == HttpURLConnection.HTTP_OK || resws.getResponse_code() == HttpURLConnection.HTTP_NO_CONTENT ) {
					if (resws.getResponse() != null) {
						//Se guarda la imagen
						res=Util.guardarImagen(resws, params[0]);
					}else{
						Log.e(TAG, "No hay imagen.");
					}
				} else {
					Log.e(TAG,"Hubo un error al bajar la imagen: "+resws.getResponse_code());
				}
			return res;
		   }
        }.execute(arca_dj,Util.dpToPx(80));
	}
	
	public void reintentar(View view) {
		//Se re-intenta la carga
		findViewById(R.id.error_layout).setVisibility(View.GONE);
		findViewById(R.id.principal_layout).setVisibility(View.VISIBLE);
		obtenerAvisos();
    }
	
	public List<Aviso> getL_avisos(){
		return this.l_avisos;
		
	}
	
	 @Override
	    public void onStart() {
	        super.onStart();
	        Log.i(TAG, "OnStar()");
	        // The activity is about to become visible.
	    }
	    @Override
	    public void onPause() {
	        super.onPause();
	        Log.i(TAG, "OnPause()");
	        // Another activity is taking focus (this activity is about to be "paused").
	    }
	    @Override
	    public void onResume() {
	        super.onResume();
	        Log.i(TAG, "OnResume()");
	        // The activity has become visible (it is now "resumed").
	    }
	    @Override
	    protected void onStop() {
	        super.onStop();
	        Log.i(TAG, "onstop: ");
	        // The activity is no longer visible (it is now "stopped")
	    }
	    @Override
	    protected void onRestart() {
	        super.onRestart();
	        Log.i(TAG, "OnRestart()");
	    }
	    @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        Log.i(TAG, "OnDestroy()");
	        // The activity is about to be destroyed. The dialog goes with its window, so a request
	        // still running finds it already dismissed.
	        if(procesDialog != null) procesDialog.dismiss();
	    }
	    
	    
	    public void eliminarAviso(View view){
	    	//Primero se verifica que exista el array de avisos y el aviso en la posición actual
		if(l_avisos != null && posicion_aviso < l_avisos.size()){
			if(l_avisos.get(posicion_aviso)!=null){
				//Se crea un procesDialog a ser controlado por el async task que se creará
				procesDialog = ProgressDialog.show(this, null, "Se esta realizando al operaci\u00f3n", true, false);
				//se llama al metodo para eliminar el aviso
				new AsyncTask<Integer,Object, Boolean>(){
		            @Override
		            protected void onPostExecute(Boolean result) {
		            	//Se cierra el procesdialog
		            	  procesDialog.dismiss();
		                   
		            	  if(result){
			            	//Si todo ocurre correctamente se debe de borrar el aviso de la base de datos local (lista)
			            	l_avisos.remove(posicion_aviso);
			            	Log.i(TAG, "Se pudo eliminar el aviso : "+result);
			            	//se remueve todo el adaptador de imagenes expandidas e iconos en caso de que se haya borrado el único objeto de la lista. También se borran de la vista de la interface
			            	pager_extendidas.setAdapter(null);
			            	linear_scroll_layout.removeAllViews();
			            	//Se vuelve a cargar los avisos, usando la list actualizada (ya se encuentra faltando el aviso borrado)
			            	cargarAvisos();
			            } else {
			            	   Log.e(TAG, "No se ha podido registrar la carrera"+result);
			                   Toast toast = Toast.makeText(getApplicationContext(), "Al parecer hay un problema con la conexi\u00f3n. Vuelva a intentarlo", Toast.LENGTH_LONG);
			            	   toast.show();
			            }
		            }
		        	
		            @Override
					protected Boolean doInBackground(Integer... params) {
						boolean res=false;
						try {
							//se llama al services que elimina el aviso (parametros a enviar: co_usuari y co_aviso
						res = AvisoWS.eliminarAviso(params[0],params[1]);
							} catch(Exception ex){
	   		     	    		
	   		     	    		ex.printStackTrace();
	   		     	    }
						return res;
					}
		        }.execute(((ApplicationPT)getApplicationContext()).getSesion_manager().getSesion().getUsuario().getCo_usuari(),l_avisos.get(posicion_aviso).getCo_aviso());
				
				}
			}
	    }
	    
	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        // Inflate the menu; this adds items to the action bar if it is present.
	        Log.i(TAG, "onCreateOptionsMenu");
	    	getMenuInflater().inflate(R.menu.action_buzon, menu);
	    	// The menu is kept for the asynchronous callbacks that toggle eliminar_mensaje.
	    	this.menu = menu;
	    	menu.findItem(R.id.eliminar_mensaje).setVisible(l_avisos != null);
	    	return super.onCreateOptionsMenu(menu);
	    }
	    
	    @Override
	    public void onBackPressed() {
	    	// Back opens StartMapActivity with a slide transition instead of finishing this
	    	// activity.
	    	Intent intent = new Intent(this, StartMapActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.left_to_right_in, R.anim.left_to_right_out);
			
	    }
	    
	    @Override
	    public boolean onOptionsItemSelected(android.view.MenuItem item) {
	    // Pass the event to ActionBarDrawerToggle, if it returns
	    // true, then it has handled the app icon touch event
	    if (toggle.onOptionsItemSelected(item)) {
	        return true;
	    }
	    // Handle your other action bar items...
	    boolean resultado = true;
	    	switch (item.getItemId()) {
		        case R.id.eliminar_mensaje:
		        	//se elimina el aviso mostrado
		        	eliminarAviso(null);
		            break;
		        case android.R.id.home:
		            //Se simula la acción de retorno del menu principal que posee el dispositivo
			    	onBackPressed();
			    	break;
		        default:
		        	//se llama a su super para que se revisen los demas items
		        	resultado = super.onOptionsItemSelected(item);
		            break;
	        }
		    	return resultado;
		    }
	    
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// AvisoActivity returns co_aviso and an optional accion. ACCION_AVISO_ANTERIOR (2)
			// opens the aviso at the read position minus 1, and ACCION_AVISO_SIGUIENTE (1) opens
			// the one at plus 1.
			if(requestCode == READ_REQUEST_CODE)  {
				Log.i(TAG, "Retono de la lectura");
				//le enviamos el co_aviso del siguiente regreso 
				if(data!=null){
					// A missing or non-positive co_aviso means there is nothing to mark as read.
					if(data.getIntExtra("co_aviso",0)>0){
				//SE MARCA EN LA LISTA COMO LEIDO
					Log.i(TAG, "Retono co_aviso: "+data.getIntExtra("co_aviso", -1));
					Integer posicion_leido=null;
					for(int i=0;i<l_avisos.size();i++){
						
						if(l_avisos.get(i).getCo_aviso() == data.getIntExtra("co_aviso",-1)){
							//se marca como leido para actualizar los iconos (aun no) y se guarda la posición que sera usada posteriormente
							Log.i(TAG, "Se marcarar leido al aviso");
							posicion_leido=i;
							// Only the local flag changes here; the icons are refreshed by
							// cargarAvisos when no action follows.
							l_avisos.get(i).setIl_leido(true);
							break;
						}
						
					}
					//Si hay acción a realizar luego de la lectura del aviso
					if(data.getIntExtra("accion",0) > 0){
						//se inicializa la variable de la posición del aviso a mostrar
						Integer posicion_mostrar = null;
						//Si la acción es aviso anterior
	    				if(data.getIntExtra("accion",0) == ACCION_AVISO_ANTERIOR){
	    					//Se coloca el valor de la pos_mostrar como la posición del aviso leido menos 1
	    					posicion_mostrar = posicion_leido-1;
	    				//Si la acción es aviso siguiente
	    				}else if(data.getIntExtra("accion",0) == ACCION_AVISO_SIGUIENTE){
	    					//Se coloca el valor de la pos_mostrar como la posición del aviso leido más 1
	    					posicion_mostrar = posicion_leido+1;
	    				}
	    				//se busca el aviso en el array de avisos y se obtiene con la posicion_mostrar
	    				Aviso mostrar = l_avisos.get(posicion_mostrar);
	    				
	    				if(mostrar!=null){
	    					// The server is only asked to register the read when the local flag is
	    					// not yet set.
	    					if(!mostrar.isIl_leido()){
		    					//Si todavia no se ha marcado como leido se envia a marcarlo
		    					registrarLeida(mostrar.getCo_aviso());
		    				}
	    					Intent intent = new Intent(this, AvisoActivity.class);
	    					//SE le pasa la url hacia el aviso que sera mostrado
	    					intent.putExtra("url", mostrar.getUrl_destino());
	    					//Se asigna el co_aviso
	    					intent.putExtra("co_aviso", mostrar.getCo_aviso());
	    					//se asigna la posición del aviso para que sea usada posteriormente para el req_onact_res
	    					intent.putExtra("posicion",posicion_mostrar );
	    					//se envia el size del aviso para saber si el boton sig y anterior estaran habilitados o no
	    					intent.putExtra("avisos_size", l_avisos.size());
	    					// Reusing READ_REQUEST_CODE makes the next return come back through
	    					// this same method, which allows chained navigation.
	    					startActivityForResult(intent,READ_REQUEST_CODE);
	    				} else {
	    					return;
	    				}
					}else{
						//si no hay una acción se recargan los avisos
						//esto porque puede que el icono siguiente/anterior haya variado
		            	cargarAvisos();
					}
					
				}
				}
		}
		}
		
		public void registrarLeida(int co_aviso){
			 //se registra el aviso como leido
		       new AsyncTask<Integer,Object, ResponseWS>(){
		            @Override
		            protected void onPostExecute(ResponseWS result) {
		                   try{
			            	    // The counter only changes on a success code with a Boolean true
			            	    // body; any exception is logged and ignored.
			            	    if((result.getResponse_code() == HttpURLConnection.HTTP_OK || result.getResponse_code() == HttpURLConnection.HTTP_NO_CONTENT) && result.getResponse() !=null){
			            	    	if((Boolean)result.getResponse()){
			            	    		//si todo ha ido bien se descuenta el valor del numero de avisos presentes en el session_manager
			            	    		Log.i(TAG, "Num. mensajes: "+((ApplicationPT)getApplicationContext()).getSesion_manager().getNumero_avisos());
				            			((ApplicationPT)getApplicationContext()).getSesion_manager().setNumero_avisos(((ApplicationPT)getApplicationContext()).getSesion_manager().getNumero_avisos()-1);
				            			Log.i(TAG, "NUevo num. mensajes: "+((ApplicationPT)getApplicationContext()).getSesion_manager().getNumero_avisos());
			            	    	}
			                      } 
		                   }catch(Exception ex){
		   		     	    	Log.e(TAG, "Error: "+ex);
		   		     	    	ex.printStackTrace();
		   		     	    }
		            }
		        	
		            @Override
					protected ResponseWS doInBackground(Integer... params) {
						return AvisoWS.registrarLeida(params[0],params[1]);
					}
		        }.execute(((ApplicationPT)getApplicationContext()).getSesion_manager().getSesion().getUsuario().getCo_usuari(),co_aviso);
			
		}

		@Override
		public void cerrarMenu() {

			// Closes every open drawer; this is called through IMenuLateral.
			DrawerLayout mDrawerLayout=(DrawerLayout) findViewById(R.id.drawer_layout);
			mDrawerLayout.closeDrawers();
			
		}
}
