/*
 * Shows a mixed list of search results in which each entry is a JSONObject, a DireccionFavorita or
 * an ArrayAdapterSeparador header. getViewTypeCount and getItemViewType split the rows into two
 * kinds, so separators get their own layout and are only reused for separators. getView picks the
 * fields to fill by the entry's class. For JSON entries it also chooses by which key is present:
 * "nombre", "name" (Foursquare-style, with location and category) or "formatted_address". Each
 * row's tag holds the entry object itself.
 */
package teldenia.cliente.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

import teldenia.cliente.ApplicationPT;
import teldenia.cliente.R;
import teldenia.cliente.util.ArrayAdapterSeparador;
import teldenia.cliente.util.DireccionFavorita;

public class SearchResultArrayAdapter extends ArrayAdapter<Object> {
	private static final String TAG = "SearchResultArrayAdapter";
	Context mContext;
	int layoutResourceId;
	Object[] data = null;

	/**
	 * toString is called on each entry here, so entries must be non-null.
	 */
	public SearchResultArrayAdapter(Context mContext, int layoutResourceId,Object[] data) {
		super(mContext, layoutResourceId, data);
		for(int i = 0; i < data.length; i++){
			Log.d(TAG, "data: " + data[i].toString());
		}
		
		this.layoutResourceId = layoutResourceId;
		this.mContext = mContext;
		this.data = data;
	}
	
	// Separators and results have their own layouts, so the list recycles a row only for its kind
	@Override
	public int getViewTypeCount(){
		return 2;
	}

	@Override
	public int getItemViewType(int position){
		// The values 0 and 1 must stay below getViewTypeCount's 2.
		return data[position] instanceof ArrayAdapterSeparador ? 1 : 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent){
		if (view == null) {
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			// The layout is chosen only when a new view is inflated; a recycled view is always of
			// the entry's kind (getItemViewType).
			if(data[position] instanceof ArrayAdapterSeparador){
				view = inflater.inflate(R.layout.array_adapter_separador, parent, false);
			}else{
				view = inflater.inflate(layoutResourceId, parent, false);				
			}			
		}

		try {	
				Log.d(TAG, "Pintando data: " + data[position].toString());
				view.setTag(data[position]);
				
				if(data[position] instanceof JSONObject){
					JSONObject jo = (JSONObject)data[position];
					// Keys are checked in order, so an object with both "nombre" and "name" is
					// shown as a sector. An object with none of the three keys leaves whatever the
					// reused row already showed.
					if(jo.has("nombre")){
						// Visibility is set both ways in every branch because a reused row may
						// come from a different kind of entry.
						view.findViewById(R.id.foursquare_layout).setVisibility(View.GONE);
						view.findViewById(R.id.nombre_sector_lbl).setVisibility(View.VISIBLE);
						((TextView)view.findViewById(R.id.nombre_sector_lbl)).setText(jo.getString("nombre"));
						((ImageView)view.findViewById(R.id.categoria_img)).setImageBitmap(((ApplicationPT)getContext().getApplicationContext()).getBitmap_repository().obtenerBitMapByResId(getContext().getResources(), R.drawable.paradas));
					}else if(jo.has("name")){
						view.findViewById(R.id.foursquare_layout).setVisibility(View.VISIBLE);
						view.findViewById(R.id.nombre_sector_lbl).setVisibility(View.GONE);
						((TextView)view.findViewById(R.id.nombre_lugar_lbl)).setText(jo.getString("name"));
						
						// getJSONObject throws if "location" is missing; the catch below then
						// leaves the row partly filled. A missing address blanks the label.
						if(jo.getJSONObject("location").has("address")){
							((TextView)view.findViewById(R.id.direccion_lbl)).setText(jo.getJSONObject("location").getString("address"));
						}else{
							((TextView)view.findViewById(R.id.direccion_lbl)).setText("");
						}
						
						Bitmap bm_img = null;
						// The category icon is looked up only when a non-empty category object
						// exists; otherwise bm_img stays null and the image is cleared.
						if(jo.has("category") && jo.getJSONObject("category").length() > 0)
							bm_img = ((ApplicationPT)getContext().getApplicationContext()).getBitmap_repository().obtenerBitMapByIdFoursquare(jo.getJSONObject("category").getString("id"));
						
						if(bm_img != null)
				           {
							((ImageView)view.findViewById(R.id.categoria_img)).setImageBitmap(bm_img);
				           }
				           else
				           {
							((ImageView)view.findViewById(R.id.categoria_img)).setImageBitmap(null);
				           }						
					}else if(jo.has("formatted_address")){
						// An address-only result shows the address in the single label and has no
						// icon.
						view.findViewById(R.id.foursquare_layout).setVisibility(View.GONE);
						view.findViewById(R.id.nombre_sector_lbl).setVisibility(View.VISIBLE);
						((TextView)view.findViewById(R.id.nombre_sector_lbl)).setText(jo.getString("formatted_address"));
						((ImageView)view.findViewById(R.id.categoria_img)).setImageBitmap(null);
					}
				}else if(data[position] instanceof DireccionFavorita){
					DireccionFavorita df = (DireccionFavorita)data[position];
					view.findViewById(R.id.foursquare_layout).setVisibility(View.VISIBLE);
					view.findViewById(R.id.nombre_sector_lbl).setVisibility(View.GONE);
					
					// A null or empty name shows "(sin definir)" instead of a blank label.
					if(df.getNombre() != null && !df.getNombre().isEmpty())
						((TextView)view.findViewById(R.id.nombre_lugar_lbl)).setText(df.getNombre());
					else
						((TextView)view.findViewById(R.id.nombre_lugar_lbl)).setText("(sin definir)");
					
					((TextView)view.findViewById(R.id.direccion_lbl)).setText(df.getDireccion());					
					// The favourite's icon is looked up by its getId_arcadj value; a null result
					// clears the image.
					Bitmap bm_img = ((ApplicationPT)getContext().getApplicationContext()).getBitmap_repository().obtenerBitMapByIdArcadj(df.getId_arcadj());
										
					if(bm_img != null)
			           {
						((ImageView)view.findViewById(R.id.categoria_img)).setImageBitmap(bm_img);
			           }
			           else
			           {
						((ImageView)view.findViewById(R.id.categoria_img)).setImageBitmap(null);
			           }
				}else if(data[position] instanceof ArrayAdapterSeparador){
					((TextView)view.findViewById(R.id.separador_lbl)).setText(((ArrayAdapterSeparador)data[position]).getTexto());
				}
		} catch (Exception ex) {
			// Failures are only printed, and the view is returned in whatever state it reached.
			ex.printStackTrace();
		}

		return view;
	}
}
