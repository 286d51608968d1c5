/*
 * An ImageView that sizes itself so its drawable keeps its aspect ratio inside a bound. The
 * constructor reads the XML attributes once into final fields, and each onMeasure pass uses them.
 * The bound starts as the parent's measure spec minus padding, and it can be tightened by a
 * fraction of a chosen ancestor's size. The final size is then derived from the drawable's
 * intrinsic size.
 */
package com.welvaren.lagurepvblikoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	/**
	 * Set from bit 0 of the adjust attribute; together with adjustHeight it chooses which
	 * measuring branch runs.
	 */
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * The fractions of the target ancestor's width and height that the content may use; both
	 * default to 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;
	/**
	 * -1 means no target ancestor was given.
	 */
	private final int targetViewId;
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle)
	{	
		super(context, attrs, defStyle);
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit mask: bit 0 turns on width adjustment and bit 1 turns on height
        // adjustment, so a value of 3 turns on both.
        adjustWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        targetViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_targetView, -1);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Recycled only after all reads; typedArray must not be used past this point.
        typedArray.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{		
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int paddingHorizontal = getPaddingLeft() + getPaddingRight();
		final int paddingVertical = getPaddingTop() + getPaddingBottom();
		// An unspecified spec, as a scrolling parent gives, sets no bound.
		double maxWidth = (widthMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : widthSize - paddingHorizontal;
		double maxHeight = (heightMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : heightSize - paddingVertical;
		// When both ratios are 1.0, the ancestor is never looked up and the bound comes from the
		// spec alone.
		if (targetViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			// Walk up the view ancestors until the target view is found or the top of the hierarchy is reached
			ViewParent parent = this.getParent();
			// The top of the hierarchy can be a non-View parent, and then the loop stops.
			View v = (parent instanceof View) ? (View)parent : null;
			while (v != null)
			{
				if (v.getId() == targetViewId)
				{
					final ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null)
					{
						// A fixed layout size is preferred; MATCH_PARENT and WRAP_CONTENT are
						// negative, so the measured size is used for them. Example: lp.width 400,
						// widthRatio 0.5 and padding 20 give 180.
						final double ancestorMaxWidth = ((lp.width > 0 ? lp.width : v.getMeasuredWidth()) * widthRatio) - paddingHorizontal;
						final double ancestorMaxHeight = ((lp.height > 0 ? lp.height : v.getMeasuredHeight()) * heightRatio) - paddingVertical;
						// A non-positive result, such as from an unmeasured ancestor, is ignored,
						// and the bound is only ever lowered.
						if (ancestorMaxWidth > 0.0 && maxWidth > ancestorMaxWidth)
							maxWidth = ancestorMaxWidth;
						if (ancestorMaxHeight > 0.0 && maxHeight > ancestorMaxHeight)
							maxHeight = ancestorMaxHeight;
					}
					// Before the ancestor's first layout its measured size is still 0: measure
					// again once it has one.
					if (!ViewCompat.isLaidOut(v))
						post(new Runnable() {
							@Override
							public void run() {
								requestLayout();
							}
						});
					// Only the nearest ancestor with the matching id is used.
					break;
				}
				parent = v.getParent();
				v = (parent instanceof View) ? (View)parent : null;
			}
		}
		final Drawable drawable = getDrawable();
		if (drawable != null)
		{
			if (adjustWidth && adjustHeight)
			{
				final double drawableW = drawable.getIntrinsicWidth();
				final double drawableH = drawable.getIntrinsicHeight();
				// A drawable with no intrinsic size reports -1, and no bound at all leaves nothing to
				// fit; both fall back to default measuring.
				if (drawableW > 0.0 && drawableH > 0.0 && !(Double.isInfinite(maxWidth) && Double.isInfinite(maxHeight)))
				{
					final double widthScale = Math.abs(maxWidth / drawableW);
					final double heightScale = Math.abs(maxHeight / drawableH);
					// The smaller scale makes the drawable fit both bounds. Example: a bound of
					// 300x400 and a drawable of 100x200 give scales of 3 and 2, so the content is
					// 200x400. If one bound is infinite, its scale is infinite and the other one
					// wins.
					final double ratio = (widthScale > heightScale) ? heightScale : widthScale;
					// Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
					// added back because maxWidth and maxHeight exclude it.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + ratio * drawableW) + paddingHorizontal, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(0.5 + ratio * drawableH) + paddingVertical, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (adjustWidth)
			{
				final double w = drawable.getIntrinsicWidth();
				if (w > 0.0 && !Double.isInfinite(maxWidth))
				{
					// The width spec is kept and the height follows the drawable's aspect.
					// Example: maxWidth 300 and a 100x50 drawable give h = 150.
					final double h = maxWidth * drawable.getIntrinsicHeight() / w;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(0.5 + h) + paddingVertical, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (adjustHeight)
			{
				final double h = drawable.getIntrinsicHeight();
				if (h > 0.0 && !Double.isInfinite(maxHeight))
				{
					// This mirrors the width case: the height spec is kept and the width is
					// derived from maxHeight.
					final double w = maxHeight * drawable.getIntrinsicWidth() / h;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + w) + paddingHorizontal, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
