/*
 * Shows the waiting screen after a taxi is requested: a 45-second countdown with a spinning image,
 * then a panel to retry or give up. The ride, payment type, reservation time and retry count come
 * from the intent extras or the saved bundle, and are written back in onSaveInstanceState.
 * Retrying calls CarreraWS.pedirTaxi, and cancelling or the "AQUÍ" link calls
 * CarreraWS.cancelarSolicitud. When either reply has il_taxsel true, notificarTaxista opens the
 * driver map in a new task. The shared timer is cancelled by the countdown's end,
 * notificarTaxista, the non-confirming back path and onDestroy.
 */
package teldenia.cliente;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import teldenia.cliente.slider.CustomFragmentPagerAdapter;
import teldenia.cliente.slider.SliderItemFragment;
import teldenia.cliente.util.Carrera;
import teldenia.cliente.util.ResponseWS;
import teldenia.cliente.ws.CarreraWS;

public class TaxisActivity extends ActionBarActivity{
	private static final String TAG = "TaxisActivity";
	private ViewPager pager;
	private TextView mensaje_comunicacion_lbl;
	private TextView mensaje_cambio_lbl;
	private Button cancelar_btn;
	private ProgressDialog procesDialog;
	private RelativeLayout esperando_layout;
	
	/**
	 * Seconds left in the current countdown, reset to 45 by empezarTimer and only changed on the
	 * UI thread.
	 */
	private int contador;
	private Timer timer;
	
	private ImageView timer_img;
	private Animation animation_timer;
	
	private Carrera carrera=null;
	private Integer tipo_pago=null;
	private Long fe_reserv=null;
	/**
	 * Number of the current request, counted from 1; values of 5 or more mean no more retries are
	 * offered.
	 */
	private Integer reintento=null;
	
	public static final String PARAM_TIPO_PAGO="tipo_pago";
	public static final String PARAM_FE_RESERV="fe_reserv";
	public static final String PARAM_CO_REINTE="co_reinte";
	
	@Override
	public void onCreate(Bundle icicle){
		super.onCreate(icicle);
		setContentView(R.layout.esperando_taxi);
		Bundle extras = getIntent().getExtras();
		if(extras!=null){
			// The intent extras are read first. A saved bundle (the activity made again, for example
			// after a rotation, with its original intent) then replaces them.
			carrera = (Carrera)extras.getSerializable("carrer");
			tipo_pago = extras.getInt(PARAM_TIPO_PAGO);
			fe_reserv = extras.getLong(PARAM_FE_RESERV);
			reintento = extras.getInt(PARAM_CO_REINTE);
		}
		if(carrera==null || icicle!=null){
			carrera = (Carrera)icicle.getSerializable("carrer");
			tipo_pago = icicle.getInt(PARAM_TIPO_PAGO);
			fe_reserv = icicle.getLong(PARAM_FE_RESERV);
			reintento = icicle.getInt(PARAM_CO_REINTE);
		}
		
		// getInt returns 0 for a missing key, so an absent count becomes 1 here, as does any value
		// below 1.
		if(reintento==null || reintento<1){
			reintento=1;
		}
		
		Log.d(TAG, "Reintento que vino: "+reintento);
		
		mensaje_comunicacion_lbl = (TextView)findViewById(R.id.mensaje_comunicacion_lbl);
		mensaje_cambio_lbl = (TextView)findViewById(R.id.mensaje_cambio_lbl);
		cancelar_btn = (Button)findViewById(R.id.cancelar_pedido_btn);
		esperando_layout = (RelativeLayout)findViewById(R.id.espera_layout);
		pager = (ViewPager)findViewById(R.id.slider_esperando);
		timer_img = (ImageView)findViewById(R.id.timer_img);
		
		//Revisar si se hicieron mas de 5 solicitudes
		if(reintento < 5){
			// With the first request (reintento 1) up to 4 the countdown starts; at 5 or more the
			// screen goes straight to the final no-taxi panel.
			empezarTimer();
		}else{
			noHayTaxis();
		}
		
		cancelar_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed(true);
			}
		});
		
		findViewById(R.id.confirmar_reintento_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pedirTaxiWS();
			}
		});
		
		findViewById(R.id.cancelar_reintento_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelarSolicitud(null);
			}
		});
		
		findViewById(R.id.noway_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed(false);
			}
		});
		
		((ApplicationPT) this.getApplicationContext()).getGcm_manager().registrarActivity(this);

		// The three spaces after "AQUÍ" leave room for the settings icon placed at index 14 below.
		String texto = "Presiona AQUÍ   para agregar el destino de tu carrera, cambiar tu tipo de pago o programar carreras";
		SpannableString link = new SpannableString(texto);
		// "Presiona " is 9 characters, so start is 9 and the bold, clickable span covers indices 9
		// to 12.
		int start = texto.indexOf("AQUÍ");
		link.setSpan(new StyleSpan(Typeface.BOLD), start, start+"AQUÍ".length(), 0);
		MyClickableSpan mySpan = new MyClickableSpan(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Click en ir a avanzado!!!!!");
				cancelarSolicitud("avanzado");
			}
		});
		link.setSpan(mySpan, start, start+"AQUÍ".length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
		
		//Icono en el espacio que sigue a "AQUÍ "
		Bitmap icon = ((ApplicationPT) this.getApplicationContext()).getBitmap_repository().obtenerBitMapByResId(getResources(), R.drawable.ic_config);
		// Index 14 is the middle of the three spaces after "AQUÍ", so the icon keeps one blank on
		// each side.
		link.setSpan(new ImageSpan(this, icon), 14, 15, SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
		
		mensaje_cambio_lbl.append(link);
		makeLinksFocusable(mensaje_cambio_lbl);
	}
	
	/**
	 * Forwards span clicks to the given listener and turns off the underline, so the link is
	 * marked only by the bold style.
	 */
	class MyClickableSpan extends ClickableSpan {
	    private View.OnClickListener mListener;

	    public MyClickableSpan(View.OnClickListener listener) {
	        mListener = listener;
	    }

	    @Override
	    public void onClick(View tv) {
	        mListener.onClick(tv);
	    }

	    @Override
	    public void updateDrawState(TextPaint ds) {
	        ds.setUnderlineText(false);
	    }
	}
	/**
	 * Clickable spans only react to touches when the TextView uses LinkMovementMethod, so it is
	 * installed unless one is already set or links are disabled.
	 */
	private void makeLinksFocusable(TextView tv) {
        MovementMethod m = tv.getMovementMethod();
        
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            if (tv.getLinksClickable()) {
                tv.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }
	
	/**
	 * Shows the countdown panel, hides the retry panel and restarts the rotation of timer_img;
	 * every call creates a new Timer and overwrites the field.
	 */
	public void empezarTimer(){
		findViewById(R.id.timer_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.reintento_layout).setVisibility(View.GONE);
		
		contador = 45;
		timer = new Timer();
		// The task runs at once and then every 1000 ms, and each tick is posted to the UI thread
		// so contador and the views are only touched there.
		timer.schedule(new TimerTask(){
			@Override
			public void run() {
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						// The first tick takes 45 to 44 at 0 s, zero is reached at 44 s, and the
						// tick at 45 s stops the timer and the animation and shows the no-taxi
						// panel.
						if(contador > 0){
							contador--;
						}else{
							timer.cancel();
							noHayTaxis();
							animation_timer.cancel();
						}
					}
				});
			}
		}, 0, 1000);
		animation_timer = AnimationUtils.loadAnimation(this, R.anim.rotate_around_center_point);
		timer_img.startAnimation(animation_timer);
	}
	
	/**
	 * Below 5 requests the retry panel offers another try; otherwise the retry buttons are swapped
	 * for the single noway button and the final message.
	 */
	public void noHayTaxis(){
		if(reintento<5){
			findViewById(R.id.timer_layout).setVisibility(View.GONE);
			findViewById(R.id.reintento_layout).setVisibility(View.VISIBLE);
			TextView mensaje_reintento_lbl = (TextView) findViewById(R.id.mensaje_reintento_lbl);
			mensaje_reintento_lbl.setText(R.string.mensaje_pedirtaxi_reintento);
		}else{
			findViewById(R.id.timer_layout).setVisibility(View.GONE);
			findViewById(R.id.reintento_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.reintento_boton_layout).setVisibility(View.GONE);
			findViewById(R.id.noway_boton_layout).setVisibility(View.VISIBLE);
			TextView mensaje_reintento_lbl = (TextView) findViewById(R.id.mensaje_reintento_lbl);
			mensaje_reintento_lbl.setText(R.string.mensaje_pedirtaxi_noway);
		}
	}
	
	/**
	 * Asks the service to cancel the current ride behind a progress dialog the user cannot
	 * dismiss; opcion null returns to the previous screen, "avanzado" opens
	 * PresupuestoMapActivity, and any other value does nothing further after a successful reply.
	 */
	private void cancelarSolicitud(String opcion){
		Log.i(TAG, "A cancelar carrera..");
		final String destino = opcion;
		procesDialog = ProgressDialog.show(this, null, "Espere unos segundos...", true, false);
		new AsyncTask<Integer, Object, ResponseWS>(){
			@Override
			protected ResponseWS doInBackground(Integer... params) {
				return CarreraWS.cancelarSolicitud(params[0]);
			}
			@Override
			protected void onPostExecute(final ResponseWS res) {
				try {
					Log.i(TAG, "Hubo resultado");
					try{
						// A failure to dismiss is only logged, so the reply is still handled.
						procesDialog.dismiss();
					}catch(Exception ex){
						Log.e(TAG, "Error: "+ex);
						ex.printStackTrace();
					}
		        	// 200 and 204 count as success; any other code shows the connection error, and
		        	// an empty or missing body shows the app error.
		        	if(res.getResponse_code()==HttpURLConnection.HTTP_OK || res.getResponse_code()==HttpURLConnection.HTTP_NO_CONTENT){
		        		if(res.getResponse()!=null && !((String)res.getResponse()).isEmpty()){
		        			JSONObject jo = new JSONObject(""+res.getResponse());
		        			Log.d(TAG, "Il_taxsel: "+jo.getBoolean("il_taxsel"));
		        			// A true il_taxsel means a driver already took the ride, so the screen
		        			// moves on to the driver map instead of going back.
		        			if(jo.getBoolean("il_taxsel")){
		        				//El id de carrera no elimino
		        				notificarTaxista();
		        			}else{
		        				if(destino==null){
		        					//ir al inicio
			        				onBackPressed(false);
			        			}else if(destino.equals("avanzado")){
			        				Intent intent = new Intent(TaxisActivity.this,PresupuestoMapActivity.class);
									intent.putExtra("carrera", carrera);
									startActivity(intent);
									finish();
			        			}
		        			}
		        		}else{
			        		Toast.makeText(TaxisActivity.this, TaxisActivity.this.getResources().getString(R.string.mensaje_error_app), Toast.LENGTH_SHORT).show();
			        	}
		        	}else{
		        		Toast.makeText(TaxisActivity.this, TaxisActivity.this.getResources().getString(R.string.mensaje_error_conexion), Toast.LENGTH_SHORT).show();
		        	}
				} catch (Exception ex) {
					Log.e(TAG, "Error: "+ex);
					ex.printStackTrace();
				}
			}
		}.execute(carrera.getCo_carrer());
	}
	
	/**
	 * The counter goes up before the check, so from 1 the requests sent carry 2, 3 and 4, and
	 * reaching 5 shows the final panel without calling the service.
	 */
	public void pedirTaxiWS(){		
		reintento++;
		//Revisar si se hicieron mas de 5 solicitudes
		if(reintento < 5){
			procesDialog = ProgressDialog.show(this, "", "Espere unos segundos...", true, false);
			new AsyncTask<Integer, Integer, ResponseWS>(){
				@Override
				protected ResponseWS doInBackground(Integer... params) {
					// The service receives the ride code, payment type and new retry number; the
					// other arguments are passed as null.
					return CarreraWS.pedirTaxi(carrera.getCo_carrer(), tipo_pago, null, reintento, null, null, null);
				}
				@Override
				protected void onPostExecute(final ResponseWS res) {
					try {
						Log.i(TAG, "pedirTaxi res : "+res);
						if(procesDialog!=null){
							try{procesDialog.dismiss();}catch(Exception e){}
						}
			        	if(res.getResponse_code()==HttpURLConnection.HTTP_OK || res.getResponse_code()==HttpURLConnection.HTTP_NO_CONTENT){
			        		if(res.getResponse()!=null && !((String)res.getResponse()).isEmpty()){
			        			JSONObject jo = new JSONObject(""+res.getResponse());
			        			Log.d(TAG, "Il_taxsel: "+jo.getBoolean("il_taxsel"));
			        			Log.d(TAG, "co_intent: "+jo.getInt("co_intent"));
			        			// getBoolean and getInt throw when a key is missing or has the
			        			// wrong type; the outer catch only logs it, leaving the screen as
			        			// it is.
			        			if(jo.getBoolean("il_taxsel")){                                                                   
			        				notificarTaxista();
			        			}else{
			        				//empezar el timer de vuelta
			        				carrera.setEstado_carrera(2);
			        				// No driver took the ride, so the ride is marked with state 2
			        				// and a new 45-second countdown starts.
			        				empezarTimer();
			        			}
			        		}else{
				        		Toast.makeText(TaxisActivity.this, TaxisActivity.this.getResources().getString(R.string.mensaje_error_app), Toast.LENGTH_SHORT).show();
				        	}
			        	}else{
			        		Toast.makeText(TaxisActivity.this, TaxisActivity.this.getResources().getString(R.string.mensaje_error_conexion), Toast.LENGTH_SHORT).show();
			        	}
					} catch (Exception ex) {
						Log.e(TAG, "Error: "+ex);
						ex.printStackTrace();
					}
				}
			}.execute();
		}else{
			//mostrar mensaje de que no hay taxis
			noHayTaxis();
		}
	}
	
	/**
	 * Called when a driver accepts: resets the manager's new-ride state, stops the countdown and
	 * adds one to the active-ride count before opening the driver map.
	 */
	public void notificarTaxista(){
		Log.i(TAG, "Un taxista respondio...");
    	((ApplicationPT)this.getApplicationContext()).getCarrera_manager().resetCarreraNueva();
    	if(timer!=null){
    		timer.cancel();
    	}
		
		((ApplicationPT)this.getApplicationContext()).getCarrera_manager().setNumero_carreras_activas(
				((ApplicationPT)this.getApplicationContext()).getCarrera_manager().getNumero_carreras_activas()+1);
		
		Toast toast = Toast.makeText(getApplicationContext(), "Tu taxi está en camino ", Toast.LENGTH_LONG);
        toast.show();
        
        Intent intent = new Intent(TaxisActivity.this,MapaTaxistaActivity.class);
		intent.putExtra("co_carrer", carrera.getCo_carrer());
		// CLEAR_TOP together with NEW_TASK, plus CLEAR_TASK from Honeycomb on, start
		// MapaTaxistaActivity with the earlier screens removed.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
	    startActivity(intent);
		finish();
	}
	public Integer getCoCarrera(){
		return carrera.getCo_carrer();
	}
	
	/**
	 * Stores the four values under the keys that onCreate reads back, so a recreated activity
	 * keeps its ride and retry count.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState){
		Log.i(TAG, "onSaveInstanceState() nu_orden: "+carrera);
		super.onSaveInstanceState(outState);
		outState.putSerializable("carrer", carrera);
		outState.putInt(PARAM_TIPO_PAGO, tipo_pago);
		outState.putLong(PARAM_FE_RESERV, fe_reserv);
		outState.putInt(PARAM_CO_REINTE, reintento);
	}
	
	public void moverCarrito(){
	}
	
	/**
	 * Fades esperando_layout in and mensaje_comunicacion_lbl out, each over 1500 ms and kept at
	 * their final opacity; the first animation's end listener fills the pager with three slides of
	 * the same image and shows it in place of the message.
	 */
	private void comenzarPublicidad(){
		final int duration = 1500;
		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(duration);
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
		    public void onAnimationStart(Animation animation) {}
		    public void onAnimationRepeat(Animation animation) {}
		    public void onAnimationEnd(Animation animation) {
		    	CustomFragmentPagerAdapter adapter = new CustomFragmentPagerAdapter(getSupportFragmentManager(), pager);
		    	adapter.addFragment(SliderItemFragment.newInstance(R.drawable.lima));
		    	adapter.addFragment(SliderItemFragment.newInstance(R.drawable.lima));
		    	adapter.addFragment(SliderItemFragment.newInstance(R.drawable.lima));
		    	pager.setAdapter(adapter);
		    	
		    	mensaje_comunicacion_lbl.setVisibility(View.GONE);
				pager.setVisibility(View.VISIBLE);
		    }           
		});
		
		AlphaAnimation animation2 = new AlphaAnimation(0.0f, 1.0f);
		animation2.setDuration(duration);
		animation2.setInterpolator(new AccelerateInterpolator());
		animation2.setFillAfter(true);
		
		AlphaAnimation animation3 = new AlphaAnimation(1.0f, 0.0f);
		animation3.setDuration(duration);
		animation3.setInterpolator(new AccelerateInterpolator());
		animation3.setFillAfter(true);

		esperando_layout.setVisibility(View.VISIBLE);
		esperando_layout.startAnimation(animation2);
		mensaje_comunicacion_lbl.setAnimation(animation3);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(timer!=null){
			timer.cancel();
		}
	}

	/**
	 * The back key always asks for confirmation, which cancels the ride on the server before
	 * leaving.
	 */
	@Override
	public void onBackPressed() {
		onBackPressed(true);
	}
	
	/**
	 * true shows the cancel dialog; false stops the countdown and leaves through the default back
	 * handling without calling the service.
	 */
	public void onBackPressed(boolean confirmation){
		if(confirmation){
			showCancelConfirmation(this);
		}else{
			if(timer!=null){
				timer.cancel();
			}
			super.onBackPressed();
		}
	}
	
    /**
     * "Si" runs cancelarSolicitud(null), which returns to the previous screen only after the
     * server confirms the cancellation; "No" just closes the dialog.
     */
    private void showCancelConfirmation(Context context){
        new AlertDialog.Builder(context)
        .setTitle("Cancelar Pedido")
    	.setMessage("¿Estas seguro que deseas cancelar el pedido de taxi?")
    	.setPositiveButton("Si", new android.content.DialogInterface.OnClickListener(){
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		Log.i(TAG, "Se dio click a si");
        		cancelarSolicitud(null);
        	}
        })
        .setNegativeButton("No", new android.content.DialogInterface.OnClickListener(){
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		dialog.dismiss();
        	}
        })
        .show();
    }
}
