/*
 * An ImageView that sizes itself to its drawable's intrinsic aspect ratio, following an aspectFit
 * bit set read from XML attributes. The constructor reads the attributes once into final fields,
 * and every measure pass in onMeasure uses them. The space the parent offers can first be capped
 * to a fraction of a chosen ancestor's size. The derived sizes are then handed to ImageView as
 * EXACTLY specs.
 */
package com.brireno.carinsuranceclaim;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean matchWidth;
	private final boolean matchHeight;
	/**
	 * -1 means no reference ancestor is set, and the ancestor walk in onMeasure is skipped.
	 */
	private final int referenceViewId;
	/**
	 * These ratios multiply the reference ancestor's size, and both default to 1.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// The array must be recycled once the values are read, which happens just below.
		final TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// aspectFit is a bit set. Bit 1 keeps the given width and derives the height, bit 2
		// keeps the height and derives the width, and both bits fit the drawable inside both
		// bounds.
		matchWidth = (attr.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 1) == 1;
		matchHeight = (attr.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 2) == 2;
		referenceViewId = attr.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
		widthRatio = attr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.f);
		heightRatio = attr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.f);

		attr.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();
		// Both values start as the content area the parent offers, that is, the spec size minus
		// padding.
		double width = widthSize - horizontalPadding;
		double height = heightSize - verticalPadding;

		// With both ratios exactly 1, no cap is applied even when a reference id is set.
		if (referenceViewId != -1 && (widthRatio != 1. || heightRatio != 1.))
		{
			// reduce to the size of the referenced ancestor view
			ViewParent v = getParent();

			// The walk ends at the root, whose parent is not a View.
			while (v instanceof View)
			{
				View pv = (View)v;
				if (pv.getId() == referenceViewId)
				{
					ViewGroup.LayoutParams lp = pv.getLayoutParams();

					if (lp != null)
					{
						// A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
						// are negative, so the measured width is used instead. For example, a
						// measured width of 400, a ratio of 0.5 and padding of 20 give rw = 180.
						double rw = (lp.width > 0 ? lp.width : pv.getMeasuredWidth()) * widthRatio - horizontalPadding;
						double rh = (lp.height > 0 ? lp.height : pv.getMeasuredHeight()) * heightRatio - verticalPadding;

						// The cap only ever shrinks the size, and a result of zero or less is
						// ignored.
						if (rw > 0 && width > rw)
						{
							width = rw;
						}

						if (rh > 0 && height > rh)
						{
							height = rh;
						}
					}

					// The walk stops at the first ancestor with the id, even when its layout
					// params are null.
					break;
				}

				v = pv.getParent();
			}
		}

		Drawable d = getDrawable();

		if (d != null)
		{
			if (matchWidth && matchHeight)
			{
				final double dw = d.getIntrinsicWidth();
				final double dh = d.getIntrinsicHeight();

				if (dw > 0 && dh > 0)
				{
					// The smaller scale makes the drawable fit inside both bounds. For example,
					// bounds of 300x300 and a 200x100 drawable give min(1.5, 3) = 1.5, so the
					// result is 300x150.
					double scale = Math.min(Math.abs(width / dw), Math.abs(height / dh));

					width = dw * scale;
					height = dh * scale;
					width += horizontalPadding;
					height += verticalPadding;

					// Adding 0.5 before the int cast rounds to the nearest pixel.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(width + 0.5), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(height + 0.5), MeasureSpec.EXACTLY));
				}
				else
				{
					// Drawables with no intrinsic size report -1, so measuring falls back to the
					// parent's specs.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (matchWidth)
			{
				final double w = d.getIntrinsicWidth();

				if (w > 0)
				{
					// For example, a content width of 300 and a 200x100 drawable give a height of
					// 150 before padding.
					final double h = d.getIntrinsicHeight() * width / w;

					// The original width spec passes through unchanged, so an ancestor width cap
					// changes only the derived height.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(h + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (matchHeight)
			{
				final double h = d.getIntrinsicHeight();

				if (h > 0)
				{
					final double w = d.getIntrinsicWidth() * height / h;

					// This mirrors the matchWidth case, with the roles of width and height
					// swapped.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
