/*
 * Sizes an ImageView to its drawable's aspect ratio, optionally capped by a fraction of an
 * ancestor view's size. The constructor reads the fit flags, the ancestor id and the two ratios
 * once from styled attributes. onMeasure first takes the content size offered by the parent specs,
 * minus padding. It then shrinks that size to the ratio-scaled size of the matching ancestor, if
 * one is configured. Finally it converts the result into exact specs for super.onMeasure according
 * to the fit flags.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean fitHeightToWidth;
	private final boolean fitWidthToHeight;
	/**
	 * -1 means no ancestor cap; the two ratios below default to 1.0.
	 */
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, ViewAttributes.Styleable.AspectRatioImageView, defStyle, 0);
		// attribute 0 holds the fit mode flags: 1 = height from width, 2 = width from height
		fitHeightToWidth = (a.getInt(0, 0) & 01) == 01;
		fitWidthToHeight = (a.getInt(0, 0) & 02) == 02;
		referenceViewId = a.getResourceId(2, -1);
		widthRatio = a.getFloat(3, 1.0f);
		heightRatio = a.getFloat(1, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingHorizontal = getPaddingLeft() + getPaddingRight();
		int paddingVertical = getPaddingTop() + getPaddingBottom();
		double desiredWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
		double desiredHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;
		
		// The ancestor is consulted only when an id is set and at least one ratio differs from
		// 1.0, so ratios left at 1.0 never cap anything.
		if (referenceViewId != -1 && (widthRatio != 1.0f || heightRatio != 1.0f)) {
			View referenceView = getParent() instanceof View ? (View) getParent() : null;
			while (referenceView != null) {
				if (referenceView.getId() == referenceViewId) {
					ViewGroup.LayoutParams params = referenceView.getLayoutParams(); 
					if (params != null) {
						int actualReferenceViewWidth;
						// A positive layout size is a fixed dimension and is used directly;
						// MATCH_PARENT and WRAP_CONTENT are negative, so the ancestor's measured
						// size is used instead, which may still be 0 before it has been measured.
						if (params.width > 0) {
							actualReferenceViewWidth = params.width;
						} else {
							actualReferenceViewWidth = referenceView.getMeasuredWidth(); 
						}
						double maxDesiredWidth;
						if (actualReferenceViewWidth > 0) {
							// Example: ancestor width 600, widthRatio 0.5, horizontal padding 20
							// gives a cap of 280 content pixels; a non-positive cap (-1) means no
							// limit.
							maxDesiredWidth = actualReferenceViewWidth * widthRatio - paddingHorizontal;
						} else {
							maxDesiredWidth = -1;
						}
						
						int actualReferenceViewHeight;
						if (params.height > 0) {
							actualReferenceViewHeight = params.height;
						} else {
							actualReferenceViewHeight = referenceView.getMeasuredHeight(); 
						}
						double maxDesiredHeight;
						if (actualReferenceViewHeight > 0) {
							maxDesiredHeight = actualReferenceViewHeight * heightRatio - paddingVertical;
						} else {
							maxDesiredHeight = -1;
						}
						if (maxDesiredWidth > 0 && desiredWidth > maxDesiredWidth) {
							desiredWidth = maxDesiredWidth;
						}
						if (maxDesiredHeight > 0 && desiredHeight > maxDesiredHeight) {
							desiredHeight = maxDesiredHeight;
						}
					}
					// The search stops at the nearest ancestor with the id, even when it has no
					// layout params.
					break;
				} else {
					referenceView = referenceView.getParent() instanceof View ? (View) referenceView.getParent() : null;
				}
			}
		}

		Drawable d = getDrawable();
		if (d != null) {
			if (fitHeightToWidth && fitWidthToHeight) {
				double drawableWidth = d.getIntrinsicWidth();
				double drawableHeight = d.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, so the ratio is unknown and
				// default measuring is used.
				if (drawableWidth > 0 && drawableHeight > 0) {
					// Uniform scale that fits both axes. Example: desired 300x400, drawable 100x50
					// gives min(3, 8) = 3, so 300x150 before padding is added back; adding 0.5
					// before the int cast rounds to nearest.
					double scaleHeight = Math.min(Math.abs(desiredWidth / drawableWidth), Math.abs(desiredHeight / drawableHeight));
					int width = (int) ((drawableWidth * scaleHeight) + 0.5);
					int height = (int) ((drawableHeight * scaleHeight) + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec(width + paddingHorizontal, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(height + paddingVertical, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitHeightToWidth) {
				double drawableWidth = d.getIntrinsicWidth();
				if (drawableWidth > 0) {
					// Width spec is kept as given; height becomes desiredWidth times the
					// drawable's height/width ratio, e.g. 300 * 50 / 100 = 150, plus vertical
					// padding.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
							(int) ((desiredWidth * d.getIntrinsicHeight() / drawableWidth) + 0.5) + paddingVertical, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitWidthToHeight) {
				double drawableHeight = d.getIntrinsicHeight();
				if (drawableHeight > 0) {
					// Mirror of the branch above: height spec kept, width derived from
					// desiredHeight and the drawable's width/height ratio.
					super.onMeasure(MeasureSpec.makeMeasureSpec(
							(int) ((desiredHeight * d.getIntrinsicWidth() / drawableHeight) + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
