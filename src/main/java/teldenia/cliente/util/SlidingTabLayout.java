package teldenia.cliente.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Barra de pestanias de un ViewPager: una pestania por pagina, con el titulo que da el adaptador.
 * Tocar una pestania cambia de pagina, y una linea bajo la pestania seleccionada sigue al pager.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	/**
	 * Da el color de la linea bajo la pestania de cada posicion.
	 */
	public interface TabColorizer {
		int getIndicatorColor(int position);
	}

	private static final int ALTO_INDICADOR_DP = 3;
	private static final int PADDING_TAB_DP = 12;
	private static final int COLOR_INDICADOR = 0xFF33B5E5;

	private final LinearLayout tabs_layout;
	private final Paint indicador_paint = new Paint();
	private final float density;

	private ViewPager view_pager;
	private ViewPager.OnPageChangeListener page_listener;
	private TabColorizer colorizer;
	private boolean distribuir = false;

	// Pagina seleccionada y fraccion desplazada hacia la siguiente
	private int posicion = 0;
	private float desplazamiento = 0;

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);

		tabs_layout = new LinearLayout(context);
		tabs_layout.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabs_layout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Con true las pestanias se reparten el ancho a partes iguales. Se aplica al llamar a
	 * setViewPager.
	 */
	public void setDistributeEvenly(boolean distribuir) {
		this.distribuir = distribuir;
	}

	public void setCustomTabColorizer(TabColorizer colorizer) {
		this.colorizer = colorizer;
		invalidate();
	}

	/**
	 * Recibe los eventos del pager; la barra los escucha primero y luego se los pasa.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.page_listener = listener;
	}

	/**
	 * El pager ya debe tener su adaptador: las pestanias se crean de sus paginas.
	 */
	public void setViewPager(ViewPager view_pager) {
		tabs_layout.removeAllViews();
		this.view_pager = view_pager;
		if (view_pager != null) {
			view_pager.addOnPageChangeListener(new PagerListener());
			crearTabs();
			posicion = view_pager.getCurrentItem();
			desplazamiento = 0;
		}
	}

	private void crearTabs() {
		PagerAdapter adapter = view_pager.getAdapter();
		int padding = (int) (PADDING_TAB_DP * density);

		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setTypeface(Typeface.DEFAULT_BOLD);
			tab.setPadding(padding, padding, padding, padding);

			LinearLayout.LayoutParams params;
			if (distribuir)
				params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
			else
				params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

			final int posicion_tab = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					view_pager.setCurrentItem(posicion_tab);
				}
			});
			tabs_layout.addView(tab, params);
		}
	}

	private void moverIndicador(int posicion, float desplazamiento) {
		this.posicion = posicion;
		this.desplazamiento = desplazamiento;

		// Deja visible la pestania seleccionada cuando no caben todas
		View tab = tabs_layout.getChildAt(posicion);
		if (tab != null)
			scrollTo(tab.getLeft() + (int) (desplazamiento * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2, 0);
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		View tab = tabs_layout.getChildAt(posicion);
		if (tab == null)
			return;

		float izquierda = tabs_layout.getLeft() + tab.getLeft();
		float derecha = tabs_layout.getLeft() + tab.getRight();
		View siguiente = tabs_layout.getChildAt(posicion + 1);
		if (desplazamiento > 0 && siguiente != null) {
			izquierda += (tabs_layout.getLeft() + siguiente.getLeft() - izquierda) * desplazamiento;
			derecha += (tabs_layout.getLeft() + siguiente.getRight() - derecha) * desplazamiento;
		}

		indicador_paint.setColor(colorizer != null ? colorizer.getIndicatorColor(posicion) : COLOR_INDICADOR);
		canvas.drawRect(izquierda, getHeight() - ALTO_INDICADOR_DP * density, derecha, getHeight(), indicador_paint);
	}

	private class PagerListener implements ViewPager.OnPageChangeListener {

		private int estado_scroll = ViewPager.SCROLL_STATE_IDLE;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			moverIndicador(position, positionOffset);
			if (page_listener != null)
				page_listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}

		@Override
		public void onPageSelected(int position) {
			// Sin arrastre en curso no llegan onPageScrolled, asi que se mueve aqui
			if (estado_scroll == ViewPager.SCROLL_STATE_IDLE)
				moverIndicador(position, 0);
			if (page_listener != null)
				page_listener.onPageSelected(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			estado_scroll = state;
			if (page_listener != null)
				page_listener.onPageScrollStateChanged(state);
		}
	}
}
