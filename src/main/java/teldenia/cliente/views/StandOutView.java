/*
 * Draws a translucent black layer over the whole view with a transparent circle cut out of it, so
 * content beneath shows only through that circle. The circle's position and radius come from the
 * circle_standout XML attributes or from the setters. onSizeChanged creates an offscreen bitmap
 * and canvas. onDraw depends on them and repaints the bitmap on every frame: clear it, fill it
 * dark, erase the circle, then copy it onto the view's canvas.
 */
package teldenia.cliente.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import teldenia.cliente.R;

public class StandOutView extends View {

	/**
	 * Distances in pixels from the view's edges to the circle's bounding box. onDraw uses left
	 * over right and top over bottom only when the value is above zero.
	 */
	private float circle_left, circle_right, circle_top, circle_bottom;

	private float circle_radius;

	/**
	 * Offscreen bitmap, replaced on each size change; cv draws into it and is replaced together
	 * with it.
	 */
	private Bitmap bm;

	private Canvas cv;

	private Paint eraser;

	private Paint backg;

	private static final String TAG = "StandOutView";

	public StandOutView(Context context, AttributeSet attrs) {
		super(context, attrs);

		 // getDimension returns pixels; any attribute left out defaults to 0, which makes onDraw
		 // measure from the right or bottom edge instead.
		 TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.circle_standout);

		 circle_top = attributes.getDimension(R.styleable.circle_standout_circle_top, 0);
		 circle_bottom = attributes.getDimension(R.styleable.circle_standout_circle_bottom, 0);
		 circle_left = attributes.getDimension(R.styleable.circle_standout_circle_left, 0);
		 circle_right = attributes.getDimension(R.styleable.circle_standout_circle_right, 0);
		 circle_radius = attributes.getDimension(R.styleable.circle_standout_circle_radius, 0);

		 attributes.recycle();
		 
		 init();
	}

	public StandOutView(Context context) {
		super(context);
		init();
	}

	private void init() {

		eraser = new Paint();
		// CLEAR mode ignores colour and sets every covered pixel to fully transparent, which is
		// how the hole is cut; anti-aliasing softens its edge.
		eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		eraser.setAntiAlias(true);

		backg = new Paint();
		backg.setColor(0xFFFFFFFF);
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw || h != oldh) {
			// ARGB_8888 keeps an alpha channel, which the transparent hole needs.
			bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			cv = new Canvas(bm);
		}

		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public void onDraw(Canvas canvas) {
		Log.d(TAG, "onDraw: " + this.circle_left+ " - " + this.circle_right+ " - " + this.circle_top +" - " + this.circle_bottom);
		
		// Reset to transparent first; otherwise each frame's semi-transparent fill would blend
		// over the last one and darken it, and an old hole would not reappear cleanly.
		bm.eraseColor(0x00000000);

		cv.drawColor(0xBB000000);
		// draw transparent area
		float x = 0;
		// Example: left 20, radius 30 gives x = 50; with left 0, width 400 and right 20, x = 400 -
		// 50 = 350.
		if (circle_left > 0) {
			x = circle_left + circle_radius;
		} else {
			x = this.getWidth() - (circle_right + circle_radius);
		}

		float y = 0;
		if (circle_top > 0){
			y = circle_top + circle_radius;
		} else {
			y = this.getHeight() - (circle_bottom + circle_radius);
		}
		
		cv.drawCircle(x, y, circle_radius, eraser);
				


		// Render the resulting offscreen bitmap on the View
		canvas.drawBitmap(bm, 0, 0, null);

		super.onDraw(canvas);
	}

	public float getCircle_left() {
		return circle_left;
	}

	public void setCircle_left(float circle_left) {
		this.circle_left = circle_left;
	}

	public float getCircle_right() {
		return circle_right;
	}

	public void setCircle_right(float circle_right) {
		this.circle_right = circle_right;
	}

	public float getCircle_top() {
		return circle_top;
	}

	public void setCircle_top(float circle_top) {
		this.circle_top = circle_top;
	}

	public float getCircle_bottom() {
		return circle_bottom;
	}

	public void setCircle_bottom(float circle_bottom) {
		this.circle_bottom = circle_bottom;
	}

	public float getCircle_radius() {
		return circle_radius;
	}

	public void setCircle_radius(float circle_radius) {
		this.circle_radius = circle_radius;
	}
	
	
}
