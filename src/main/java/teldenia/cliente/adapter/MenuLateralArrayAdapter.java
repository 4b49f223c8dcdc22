/*
 * Binds side-menu entries to list rows and turns a tap on a row into navigation. getView inflates
 * or reuses a row, fills its icon from the application's bitmap repository, its name, and a
 * highlight for the selected entry, then stores the row's index in the view tag. The click
 * listener reads that tag back to find the entry, closes the menu when the host implements
 * IMenuLateral, and then switches on the entry's code. For each code it either closes the menu
 * again, if the host is already the target screen, or starts the target activity with any needed
 * extras.
 */
package teldenia.cliente.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import teldenia.cliente.ApplicationPT;
import teldenia.cliente.BuzonEntradaActivity;
import teldenia.cliente.CarrerasActivity;
import teldenia.cliente.DireccionesActivity;
import teldenia.cliente.FeedbackActivity;
import teldenia.cliente.PaquetesActivity;
import teldenia.cliente.PerfilActivity;
import teldenia.cliente.R;
import teldenia.cliente.StartMapActivity;
import teldenia.cliente.interfaces.IMenuLateral;
import teldenia.cliente.menu.MenuItem;

public class MenuLateralArrayAdapter extends ArrayAdapter<MenuItem> {
	private static final String TAG = "MenuLateralArrayAdapter";
	Context mContext; 
	int layoutResourceId;    
	ArrayList<MenuItem> data = null;
	
	public MenuLateralArrayAdapter(Context mContext, int layoutResourceId,ArrayList<MenuItem> data) 
	{
		super(mContext,layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.mContext = mContext;
		this.data = data;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
	    if(view == null)
	    {
	    	   // The adapter's context must be an Activity, since only an Activity supplies the
	    	   // inflater used here.
	    	   LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
	    	   view = inflater.inflate(layoutResourceId, parent, false); 
	    }
	    
	        try
	        {
	    	    // The icon is looked up by the entry's resource id; a null result is handled below
	    	    // by clearing the image.
	    	    Bitmap bm_img = ((ApplicationPT)getContext().getApplicationContext()).getBitmap_repository().obtenerBitMapByResId(mContext.getResources(), data.get(position).getLayout_resource_id()); 
	    	           
    	        
	  	       // Both branches set the image, because a reused row would otherwise keep the icon
	  	       // of the entry it showed before.
	  	       if(bm_img != null)
	           {
	    	       ((ImageView)view.findViewById(R.id.item_img)).setImageBitmap(bm_img);
	           }
	           else
	           {
	  	       	   ((ImageView)view.findViewById(R.id.item_img)).setImageBitmap(null);
	           }
		       
		       	((TextView)view.findViewById(R.id.item_txt)).setText(data.get(position).getNombre());
	        
		       	//Si es una opcion seleccionada
		       	if(data.get(position).isSelected())
		       	{
		       		// Every field is set in both branches so that a reused row never carries over
		       		// the highlight or bold text of another entry.
		       		view.setBackgroundColor(0xfff0f0f0);
		       		((TextView)view.findViewById(R.id.item_txt)).setTypeface(null, Typeface.BOLD);
		       	}
		       	else
		       	{
		    	    view.setBackgroundColor(0xFFFFFFFF);
		    	    ((TextView)view.findViewById(R.id.item_txt)).setTypeface(null, Typeface.NORMAL);
		       	}
		       	
		       	// The listener gets the entry's index from this tag, so the tag must be set before
		       	// any tap can happen.
		       	view.setTag(position);
		       	
		    	// A new listener is set on every bind and replaces the one left on a reused row.
		    	view.setOnClickListener(
		    			new View.OnClickListener() {			
							@Override
							public void onClick(View v) {
								if(mContext instanceof IMenuLateral)
								{
									((IMenuLateral)mContext).cerrarMenu();
								}
								
								// The Integer tag is turned into a String and parsed back into the
								// list index.
								MenuItem m = data.get(Integer.parseInt(""+v.getTag()));
								switch(m.getCodigo())
								{
									case MenuItem.COD_PERFIL:
											if(mContext instanceof PerfilActivity)
											{
												((IMenuLateral)mContext).cerrarMenu();												
											}
											else
											{
												Intent intent = new Intent(mContext, PerfilActivity.class);										
												mContext.startActivity(intent);
											}
										break;
									case MenuItem.COD_HISTORIAL:
										
											// CarrerasActivity serves both history and active
											// trips, so the "tipo" value decides whether the
											// current screen already matches; if the type differs,
											// a new instance is started with TIPO_HISTORIAL.
											if(mContext instanceof CarrerasActivity && ((CarrerasActivity)mContext).getTipo() == CarrerasActivity.TIPO_HISTORIAL)
											{
												((IMenuLateral)mContext).cerrarMenu();												
											}
											else
											{
												Intent intent = new Intent(mContext, CarrerasActivity.class);
												intent.putExtra("tipo", CarrerasActivity.TIPO_HISTORIAL);				
												mContext.startActivity(intent);
											}					
										break;
									case MenuItem.COD_ACTIVO:
										
											// Same check as the history case, but for TIPO_ACTIVA,
											// so switching from history to active starts a new
											// CarrerasActivity.
											if(mContext instanceof CarrerasActivity && ((CarrerasActivity)mContext).getTipo() == CarrerasActivity.TIPO_ACTIVA)
											{
												((IMenuLateral)mContext).cerrarMenu();												
											}
											else
											{
												Intent intent = new Intent(mContext, CarrerasActivity.class);
												intent.putExtra("tipo", CarrerasActivity.TIPO_ACTIVA);				
												mContext.startActivity(intent);
											}					
										break;
									case MenuItem.COD_FAVORITOS:			
											if(mContext instanceof DireccionesActivity)
											{
												((IMenuLateral)mContext).cerrarMenu();												
											}
											else
											{
												Intent intent = new Intent(mContext, DireccionesActivity.class);
												// The favourites screen is told through "tipo" that
												// it was opened from the menu.
												intent.putExtra("tipo", DireccionesActivity.TIPO_LLAMADA_MENU);				
												mContext.startActivity(intent);
											}					
										break;	
									case MenuItem.COD_BANDEJA:			
											if(mContext instanceof BuzonEntradaActivity)
											{
												((IMenuLateral)mContext).cerrarMenu();												
											}
											else
											{
												Intent intent = new Intent(mContext, BuzonEntradaActivity.class);
												mContext.startActivity(intent);
											}					
										break;
									case MenuItem.COD_COMENTARIO:			
											if(mContext instanceof FeedbackActivity)
											{
												((IMenuLateral)mContext).cerrarMenu();												
											}
											else
											{
												Intent intent = new Intent(mContext, FeedbackActivity.class);
												mContext.startActivity(intent);
											}											
										break;	
									case MenuItem.COD_COMPRAR:			
											if(mContext instanceof PaquetesActivity)
											{
												((IMenuLateral)mContext).cerrarMenu();												
											}
											else
											{
												Intent intent = new Intent(mContext, PaquetesActivity.class);
												mContext.startActivity(intent);
											}											
										break;								
									case MenuItem.COD_PIDEUNTAXI:			
											if(mContext instanceof StartMapActivity)
											{
												((IMenuLateral)mContext).cerrarMenu();												
											}
											else
											{
												Intent intent = new Intent(mContext, StartMapActivity.class);
												mContext.startActivity(intent);
											}											
										break;
								
								}							
							}
				});
	        }
	        catch(Exception ex)
	        {
	        	// Any failure while binding is logged, and the row is still returned, possibly
	        	// only partly filled.
	        	Log.e(TAG, "Error pintando menu", ex);
	        }
	        
	    return view;
	}
	
	@Override
	public long getItemId(int position) {
		// The item id is the entry's menu code, not its position, so ids stay tied to menu options
		// when the list order changes.
		return data.get(position).getCodigo();
	}

}
