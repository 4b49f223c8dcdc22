/*
 * One slider page: newInstance stores an image resource id in the arguments, onCreate reads it
 * back, and onCreateView shows that image in slider_item_launcher or inflates the login layout
 * instead. setRetainInstance keeps this fragment instance across configuration changes.
 */
package teldenia.cliente.slider;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import teldenia.cliente.R;

public class SliderItemFragment extends Fragment {
	private static final String IMG_SRC = "img_src";
	private int img_src;
	
	public static SliderItemFragment newInstance(int img_src) {
		SliderItemFragment fragment = new SliderItemFragment();
		Bundle args = new Bundle();
		args.putInt(IMG_SRC, img_src);
		fragment.setArguments(args);
		fragment.setRetainInstance(true);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the id becomes -1, which sends onCreateView to the login layout.
		img_src = getArguments() != null ? getArguments().getInt(IMG_SRC) : -1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view;
		// Any id of 0 or less picks the login page, so newInstance(0) and a fragment without
		// arguments both show login.
		if(img_src > 0){
			ViewGroup group = (ViewGroup) inflater.inflate(
		            R.layout.slider_item_launcher, container, false);
			view = group;
			ImageView img = (ImageView) group.findViewById(R.id.image_slider);
			Log.i("SliderItemFragment", "img: "+img+" - src: "+img_src);
			if(img_src!=-1) img.setImageResource(img_src);
		}else{
			view = inflater.inflate(
		            R.layout.login, container, false);
		}
		return view;
	}

}
