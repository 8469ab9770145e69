/*
 * Renders a drawable in a given state as a cached bitmap. The state drawable is rasterised, its
 * borders are cropped, and the result is scaled to the current bounds size. If a background
 * drawable was given, that result is then painted onto a rasterised background with SRC_ATOP. The
 * bitmap is rebuilt whenever setState reports a change or setBounds changes the size; draw only
 * centres the cached bitmap. The constructor seeds the size from intrinsic sizes before its
 * setState call, so a bitmap built there uses those sizes.
 */
package com.solroria.taskstodo.ui.dialog.datetime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import com.solroria.util.BitmapUtils;

/**
 * Draws the current state of a drawable as a bitmap scaled to the bounds,
 * optionally painted onto a background drawable (only where the background is opaque).
 */
public class StateBitmapDrawable extends Drawable
{
	/**
	 * May be null; without it the scaled state bitmap is drawn on its own.
	 */
	private final Drawable backgroundDrawable;
	private final Drawable stateDrawable;
	/**
	 * Stays -1 without a background, which Drawable treats as having no intrinsic size.
	 */
	private final int intrinsicWidth;
	private final int intrinsicHeight;
	/**
	 * The cached rendering read by draw; each rebuild replaces it with a new bitmap.
	 */
	private Bitmap bitmap;
	/**
	 * Target size for the scaled state bitmap: first the intrinsic size of the background, or else
	 * of the state drawable, then whatever setBounds gives.
	 */
	private int boundsWidth;
	private int boundsHeight;
	
	StateBitmapDrawable(Context context, final int[] stateSet)
	{
		// Uses the platform default button drawable as the state drawable, with no background.
		this(null, context.getResources().getDrawable(android.R.drawable.btn_default), stateSet);
	}
	
	StateBitmapDrawable(final Drawable backgroundDrawable, final Drawable stateDrawable, final int[] stateSet)
	{
		this.backgroundDrawable = backgroundDrawable;
		this.stateDrawable = stateDrawable;
		boundsWidth = backgroundDrawable != null ? backgroundDrawable.getIntrinsicWidth() : stateDrawable.getIntrinsicWidth();
		boundsHeight = backgroundDrawable != null ? backgroundDrawable.getIntrinsicHeight() : stateDrawable.getIntrinsicHeight();
		intrinsicWidth = backgroundDrawable != null ? backgroundDrawable.getIntrinsicWidth() : -1;
		intrinsicHeight = backgroundDrawable != null ? backgroundDrawable.getIntrinsicHeight() : -1;
		setState(stateSet);
	}
	
	private void buildBitmap()
	{
		// Rasterised as ARGB_8888 so the alpha channel survives cropping and scaling.
		final Bitmap stateBitmap = BitmapUtils.cropBorders(BitmapUtils.drawableToBitmap(stateDrawable, Bitmap.Config.ARGB_8888));
		// The last argument turns on bilinear filtering while scaling to the bounds size.
		final Bitmap scaledStateBitmap = Bitmap.createScaledBitmap(stateBitmap, boundsWidth, boundsHeight, true);
		if (backgroundDrawable != null)
		{
			final Bitmap bitmapCopy = BitmapUtils.drawableToBitmap(backgroundDrawable, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bitmapCopy);
			final Paint paint = new Paint();
			// SRC_ATOP keeps source pixels only where the background has alpha and keeps the
			// background's alpha, so transparent parts of the background stay transparent.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
			canvas.drawBitmap(scaledStateBitmap, 0.0f, 0.0f, paint);
			bitmap = bitmapCopy;
		} else
		{
			bitmap = scaledStateBitmap;
		}
	}
	
	@Override
	public boolean isStateful()
	{
		return true;
	}

	@Override
	public void draw(Canvas canvas)
	{
		// The bitmap is centred in the bounds that setBounds passes on to super.
		final Rect bounds = getBounds();
		final Rect dest = new Rect();
		// Only left and top of the centred rect are used. With bounds 0,0,100,40 and a 61×21
		// bitmap, the size passed is 60×20, giving dest.left 20 and dest.top 10.
		Gravity.apply(Gravity.CENTER, bitmap.getWidth()-1, bitmap.getHeight()-1, bounds, dest);
		canvas.drawBitmap(bitmap, dest.left, dest.top, null);
	}

	@Override
	public boolean setState(final int[] stateSet)
	{
		// The bitmap is rebuilt only when the wrapped drawable reports that its state actually
		// changed.
		final boolean changed = stateDrawable.setState(stateSet);
		if (changed)
		{
			buildBitmap();
			invalidateSelf();
		}
		return changed;
	}
	
	@Override
	public int[] getState()
	{
		return stateDrawable.getState();
	}
	
	@Override
	public void setBounds(final Rect bounds)
	{
		// Routed through the four-int overload so size tracking and rebuilding happen in one
		// place.
		setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
	}
	
	@Override
	public void setBounds(int left, int top, int right, int bottom)
	{
		final int oldWidth = boundsWidth;
		final int oldHeight = boundsHeight;
		// Super is called first so getBounds, used by draw, already holds the new rect.
		super.setBounds(left, top, right, bottom);
		boundsWidth = right - left;
		boundsHeight = bottom - top;
		// A move that keeps the same size keeps the cached bitmap.
		if (oldWidth != boundsWidth || oldHeight != boundsHeight)
		{
			buildBitmap();
		}
	}

	@Override
	public int getIntrinsicWidth()
	{
		return intrinsicWidth;
	}

	@Override
	public int getIntrinsicHeight()
	{
		return intrinsicHeight;
	}

	@Override
	public void setAlpha(int alpha)
	{
		stateDrawable.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
		stateDrawable.setColorFilter(cf);
	}

	@Override
	public int getOpacity()
	{
		// Opacity is taken from the state drawable alone, not from the background.
		return stateDrawable.getOpacity();
	}

}
