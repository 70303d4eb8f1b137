/*
 * Sizes an ImageView so that its box follows the drawable's intrinsic aspect ratio. The
 * constructor copies a mode bit set, an optional ancestor id and two ratio factors from XML
 * attributes into final fields. onMeasure takes the space offered by the specs, less padding, and
 * may shrink it to a fraction of that ancestor's size. It then passes super.onMeasure an exact
 * spec derived from the drawable; otherwise the incoming specs pass through unchanged.
 */
package com.brarovex.topbirdringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    /**
     * -1 means no ancestor is consulted; any other value is compared with the ids of ancestor
     * views.
     */
    private final int ratioParentId;
    /**
     * Multipliers for the ancestor's size; when both keep their 1.0 default, the ancestor is never
     * looked up.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The mode is a bit set: 1 derives the height from the width, 2 derives the width from the
        // height, and 3 fits the drawable within both.
        this.useWidthRatio = ((a.getInt(R.styleable.AspectRatioImageView_ratioMode, 0) & 1) == 1);
        // The mode is read twice with the same result; for mode 3, 3 & 1 == 1 and 3 & 2 == 2, so
        // both flags are set.
        this.useHeightRatio = ((a.getInt(R.styleable.AspectRatioImageView_ratioMode, 0) & 2) == 2);
        this.ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_ratioWidth, 1.0F);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_ratioHeight, 1.0F);
        a.recycle();
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // The spec mode is ignored, so AT_MOST, EXACTLY and UNSPECIFIED sizes all count as
        // available space; the result goes negative when padding exceeds it.
        double widthSize = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double heightSize = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // Limit the available size by the size of the configured ancestor times the ratios.
        if (this.ratioParentId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            // Capping applies only when a ratio differs from 1.0. Only the nearest ancestor with
            // the matching id is used, and the loop stops there even if that ancestor has no
            // layout params. The search ends at the window's root, whose parent is not a view.
            for (View parent = (View) this.getParent(); parent != null;
                    parent = parent.getParent() instanceof View ? (View) parent.getParent() : null) {
                if (parent.getId() == this.ratioParentId) {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        double parentWidth;
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so they fall back to the measured width.
                        // Example: width 400, widthRatio 0.5 and padding 20 give 400 * 0.5 - 20 =
                        // 180.
                        if (layoutParams.width > 0) {
                            parentWidth = layoutParams.width * this.widthRatio - paddingWidth;
                        } else {
                            parentWidth = parent.getMeasuredWidth() * this.widthRatio - paddingWidth;
                        }

                        double parentHeight;
                        if (layoutParams.height > 0) {
                            parentHeight = layoutParams.height * this.heightRatio - paddingHeight;
                        } else {
                            parentHeight = parent.getMeasuredHeight() * this.heightRatio - paddingHeight;
                        }

                        // A cap of zero or less is ignored, and a cap only shrinks: a heightSize
                        // of 500 with a parentHeight of 300 becomes 300.
                        if (parentHeight > 0.0D && heightSize > parentHeight) {
                            heightSize = parentHeight;
                        }

                        if (parentWidth > 0.0D && widthSize > parentWidth) {
                            widthSize = parentWidth;
                        }
                    }
                    break;
                }
            }
        }

        Drawable d = this.getDrawable();
        if (d != null) {
            // Both bits: the smaller ratio wins, so the drawable fits both limits. Example: space
            // 300 x 200 and drawable 100 x 50 give scale = min(3, 4) = 3, so the view measures 300
            // x 150 plus padding.
            if (this.useWidthRatio && this.useHeightRatio) {
                double iw = d.getIntrinsicWidth();
                double ih = d.getIntrinsicHeight();
                if (iw > 0.0D && ih > 0.0D) {
                    double scale = Math.min(Math.abs(widthSize / iw), Math.abs(heightSize / ih));
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (iw * scale + 0.5D) + paddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (scale * ih + 0.5D) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.useWidthRatio) {
                double iw = d.getIntrinsicWidth();
                if (iw > 0.0D) {
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (widthSize * d.getIntrinsicHeight() / iw + 0.5D) + paddingHeight,
                            MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.useHeightRatio) {
                double ih = d.getIntrinsicHeight();
                if (ih > 0.0D) {
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (d.getIntrinsicWidth() * heightSize / ih + 0.5D)
                            + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // Mode 0 measures as a plain ImageView, so any cap computed above has no effect.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
