/*
 * An ImageView that sizes itself to keep its drawable's proportions, with an optional cap set as a
 * fraction of an ancestor view's size. The constructor reads a mode bit field and two ratios from
 * XML attributes once. onMeasure first shrinks the available content size to that cap. It then
 * turns the drawable's intrinsic size into EXACTLY specs and hands them to the superclass. When
 * there is no drawable, no usable intrinsic size, no mode, or an unbounded side it needs, the
 * original specs go to the superclass unchanged.
 */
package com.fenviren.teloletbuspariwisata;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	private final int ratioTargetId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of aspectRatioMode makes height follow width and bit 2 makes width follow height.
		// A mode of 3 sets both bits and fits the drawable into the space; the default 0 sets
		// neither.
		useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 1) == 1;
		useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 2) == 2;
		ratioTargetId = a.getResourceId(R.styleable.AspectRatioImageView_ratioTarget, View.NO_ID);
		// Both ratios default to 1.0, and the ancestor cap is applied only when at least one of
		// them differs from 1.0.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		final int pad_width = getPaddingLeft() + getPaddingRight();
		final int pad_height = getPaddingTop() + getPaddingBottom();

		// These are content sizes: padding is taken off here and added back after scaling.
		double width_measured = MeasureSpec.getSize(widthMeasureSpec) - pad_width;
		double height_measured = MeasureSpec.getSize(heightMeasureSpec) - pad_height;

		double width_target = -1.0, height_target = -1.0;

		if ((ratioTargetId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			// Walk up the parents until the view with the target id is found.
			View targetView = this;
			// The walk starts at the parent, so this view never matches itself; if no ancestor has
			// the id, the loop ends with null and no cap applies.
			do {
				final ViewParent parent = targetView.getParent();
				targetView = (parent instanceof View) ? (View) parent : null;
			} while ((targetView != null) && (targetView.getId() != ratioTargetId));
			if (targetView != null) {
				ViewGroup.LayoutParams lp = targetView.getLayoutParams();
				if (lp != null) {
					// A fixed positive layout size is used first; MATCH_PARENT and WRAP_CONTENT
					// are negative, so they fall back to the ancestor's last measured size.
					// Example: lp.width 400, widthRatio 0.5, horizontal padding 20 gives a target
					// of 180.
					width_target = lp.width > 0 ? lp.width : targetView.getMeasuredWidth();
					width_target *= widthRatio;
					width_target -= pad_width;

					height_target = lp.height > 0 ? lp.height : targetView.getMeasuredHeight();
					height_target *= heightRatio;
					height_target -= pad_height;
				}
			}
		}

		// A target left at -1, or one that padding pushed to zero or below, caps nothing.
		if ((width_target > 0) && (width_measured > width_target)) {
			width_measured = width_target;
		}
		if ((height_target > 0) && (height_measured > height_target)) {
			height_measured = height_target;
		}

		Drawable drawable;

		if ((drawable = getDrawable()) != null) {
			int width;
			int height;
			if (useWidthRatio && useHeightRatio) {
				width = drawable.getIntrinsicWidth();
				height = drawable.getIntrinsicHeight();
				if ((width > 0) && (height > 0) && ((widthMode != MeasureSpec.UNSPECIFIED) || (heightMode != MeasureSpec.UNSPECIFIED))) {
					// Example: a 200x100 drawable in 300x300 of content space gives ratios 1.5 and
					// 3.0, and the smaller, 1.5, scales both sides to 300x150 before padding is
					// added.
					double w_ratio = Math.abs(width_measured / width);
					double h_ratio = Math.abs(height_measured / height);
					// An unspecified side (as in a scroll container) doesn't bound the scale.
					if (heightMode == MeasureSpec.UNSPECIFIED) {
						h_ratio = w_ratio;
					} else if (widthMode == MeasureSpec.UNSPECIFIED) {
						w_ratio = h_ratio;
					}
					h_ratio = Math.min(w_ratio, h_ratio);
					w_ratio = h_ratio;

					// Adding 0.5 before the int cast rounds non-negative sizes to the nearest
					// pixel.
					width = (int) (width * w_ratio + 0.5) + pad_width;
					height = (int) (height * h_ratio + 0.5) + pad_height;

					widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
				} else {
					// let super class deal with it.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if (useWidthRatio) {
				width = drawable.getIntrinsicWidth();
				if ((width > 0) && (widthMode != MeasureSpec.UNSPECIFIED)) {
					// Only the height spec is replaced; the incoming width spec passes through.
					// Example: width_measured 300 with a 200x100 drawable gives a height of 150
					// plus vertical padding.
					height = (int) (0.5 + width_measured * drawable.getIntrinsicHeight() / width) + pad_height;

					heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
				} else {
					// let super class deal with it.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

			} else if (useHeightRatio) {
				height = drawable.getIntrinsicHeight();
				if ((height > 0) && (heightMode != MeasureSpec.UNSPECIFIED)) {
					width = (int) (0.5 + height_measured * drawable.getIntrinsicWidth() / height) + pad_width;

					widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
				} else {
					// let super class deal with it.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			}
			else {
				// let super class deal with it.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
		} else {
			// let super class deal with it.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		// let super class measure with the computed specs
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
