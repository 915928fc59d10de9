/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads a flag that
 * selects which sides follow the ratio, an optional ancestor id and two fractions. onMeasure can
 * narrow the available width and height to a fraction of that ancestor. It then derives one side,
 * or both sides, from the drawable's proportions and passes exact measure specs to ImageView's own
 * measuring. Without a drawable, with no flag set, or with a non-positive intrinsic size,
 * measuring falls through to ImageView unchanged.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Set from bit 1 of the flag attribute; set alone, the height is derived from the available
     * width.
     */
    private final boolean useWidthRatio;
    /**
     * Set from bit 2; a flag value of 3 sets both, and the drawable is then scaled to fit inside
     * both bounds.
     */
    private final boolean useHeightRatio;
    /**
     * -1 when the attribute is absent, which turns off the ancestor search.
     */
    private final int ratioParentId;
    /**
     * Fractions of the ancestor's width and height; both default to 1.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attribute indices are positional: 0 is the side flag, 1 the height fraction, 2 the
        // ancestor id and 3 the width fraction.
        TypedArray array = context.obtainStyledAttributes(attrs, ViewAttrs.Styleable.AspectRatioImageView, defStyle, 0);
        useWidthRatio = (array.getInt(0, 0) & 1) == 1;
        useHeightRatio = (array.getInt(0, 0) & 2) == 2;
        ratioParentId = array.getResourceId(2, -1);
        widthRatio = array.getFloat(3, 1f);
        heightRatio = array.getFloat(1, 1f);
        // Recycle only after every value has been read, since the TypedArray cannot be used
        // afterwards.
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Content bounds before any ancestor limit. Under an UNSPECIFIED mode the spec size is no
        // real bound, but the single-side branches still use it.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // If ratioParent is available, restrict to that
        if (ratioParentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // The search runs only when a fraction differs from 1; with both at 1 the ancestor is
            // ignored. The walk goes up through View parents until the id matches or a non-View
            // parent ends it.
            View parent = getParent() instanceof View ? (View) getParent() : null;
            while (parent != null) {
                if (parent.getId() == ratioParentId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        // A positive fixed layout size is preferred; MATCH_PARENT and WRAP_CONTENT
                        // are negative, so they fall back to the measured size. Example: params
                        // width 600, fraction 0.5 and padding 20 give 280.
                        double ratioWidth = params.width > 0 ? params.width : parent.getMeasuredWidth();
                        ratioWidth = ratioWidth * widthRatio - horizontalPadding;
                        double ratioHeight;
                        if (params.height > 0) {
                            ratioHeight = params.height * heightRatio - verticalPadding;
                        } else {
                            ratioHeight = parent.getMeasuredHeight() * heightRatio - verticalPadding;
                        }
                        // The ancestor limit can only shrink a bound, and a non-positive result is
                        // ignored.
                        if (ratioWidth > 0 && maxWidth > ratioWidth) {
                            maxWidth = ratioWidth;
                        }
                        if (ratioHeight > 0 && maxHeight > ratioHeight) {
                            maxHeight = ratioHeight;
                        }
                    }
                    // The first ancestor with the id ends the walk, even when it has no layout
                    // params.
                    break;
                }
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (useWidthRatio && useHeightRatio) {
                double desiredWidth = drawable.getIntrinsicWidth();
                double desiredHeight = drawable.getIntrinsicHeight();

                if (desiredWidth > 0 && desiredHeight > 0) {
                    // The smaller scale keeps both sides inside the bounds. Example: a 200x100
                    // drawable in a 400x400 box scales by min(2, 4) = 2, giving 400x200 before
                    // padding. Adding 0.5 rounds to the nearest pixel.
                    // An unspecified side sets no bound, and with neither side bounded the
                    // intrinsic size is kept.
                    double widthScale = widthMode == MeasureSpec.UNSPECIFIED
                            ? Double.MAX_VALUE : Math.abs(maxWidth / desiredWidth);
                    double heightScale = heightMode == MeasureSpec.UNSPECIFIED
                            ? Double.MAX_VALUE : Math.abs(maxHeight / desiredHeight);
                    double multiplier = Math.min(widthScale, heightScale);
                    if (multiplier == Double.MAX_VALUE) {
                        multiplier = 1;
                    }
                    int width = (int) (0.5 + desiredWidth * multiplier);
                    int height = (int) (0.5 + desiredHeight * multiplier);
                    width += horizontalPadding;
                    height += verticalPadding;

                    // Both specs become EXACTLY, so ImageView takes the computed size rather than
                    // its own.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useWidthRatio) {
                double desiredWidth = drawable.getIntrinsicWidth();
                if (desiredWidth > 0) {
                    // The width spec is left as given and only the height is fixed. Example: 300
                    // px of content width and a 200x100 drawable give 150 px plus vertical
                    // padding.
                    int height = (int) (0.5 + maxWidth * drawable.getIntrinsicHeight() / desiredWidth) + verticalPadding;
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useHeightRatio) {
                double desiredHeight = drawable.getIntrinsicHeight();
                if (desiredHeight > 0) {
                    // Mirrors the width case. Example: 400 px of content height and a 200x100
                    // drawable give a width of 800 plus horizontal padding.
                    int width = (int) (0.5 + maxHeight * drawable.getIntrinsicWidth() / desiredHeight) + horizontalPadding;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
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
