/*
 * Image view that sizes itself from its drawable's aspect ratio, with an optional cap taken from
 * an ancestor view's size. The constructor reads from XML which dimensions to derive, an ancestor
 * id and width and height ratios. onMeasure first shrinks the content size to the ratio times that
 * ancestor's size. It then either scales the drawable to fit both dimensions or derives one
 * dimension from the other, and passes exact specs to ImageView.onMeasure. With no drawable, or no
 * flag set, the incoming specs go to ImageView unchanged.
 */
package com.fentera.ringtonesmobilelegendnew;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Bits of fixAspectRatio: 0x1 derives height from width, 0x2 derives width from height, and a
     * value of 3 fits the drawable inside both.
     */
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    private final double widthRatio;
    private final double heightRatio;
    /**
     * Resource id of the ancestor used as a cap; -1 when the attribute is absent, which turns the
     * cap off. Both ratios default to 1.
     */
    private final int parentId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The TypedArray is recycled right after the reads because Android pools these arrays.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        int flags = attributes.getInt(R.styleable.AspectRatioImageView_fixAspectRatio, 0x0);
        useWidthRatio = (flags & 0x1) == 0x1;
        useHeightRatio = (flags & 0x2) == 0x2;
        parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_relativeToViewId, -1);
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        attributes.recycle();
    }

    /**
     * Sizes are worked in content pixels (spec size minus padding), and padding is added back
     * before specs are handed to ImageView.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // These may go negative when padding exceeds the spec size; the fit-both branch takes
        // absolute values of the scales.
        double width = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double height = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // The cap runs only when a ratio differs from 1, so with both ratios at 1 the ancestor is
        // never searched.
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = getParent() instanceof View ? (View) getParent() : null;
            // Walks up the hierarchy until the view with parentId is found. If it is never found,
            // no cap is applied. A parent that is not a View ends the walk.
            while (parent != null) {
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        double newWidth, newHeight;
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead. Example: width 400, widthRatio 0.5 and padding 20 give 180,
                        // which replaces any larger content width.
                        if (params.width > 0) {
                            newWidth = params.width * widthRatio - horizontalPadding;
                        } else {
                            newWidth = parent.getMeasuredWidth() * widthRatio - horizontalPadding;
                        }
                        if (params.height > 0) {
                            newHeight = params.height * heightRatio - verticalPadding;
                        } else {
                            newHeight = parent.getMeasuredHeight() * heightRatio - verticalPadding;
                        }
                        // A cap only ever shrinks the size, and a non-positive cap, such as one
                        // from an ancestor not yet measured, is ignored.
                        if (newWidth > 0 && width > newWidth) {
                            width = newWidth;
                        }
                        if (newHeight > 0 && height > newHeight) {
                            height = newHeight;
                        }
                    }
                    break;
                } else {
                    parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
                }
            }
        }

        Drawable d = getDrawable();

        if (d != null) {

            // fit to container - scaled to fit smallest of either width or height
            if (useWidthRatio && useHeightRatio) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // Example: a 200x100 drawable in 300x300 content gives scale min(1.5, 3) =
                    // 1.5, so 300x150 plus padding, both EXACTLY; adding 0.5 before the cast
                    // rounds to the nearest pixel.
                    double scale = Math.min(Math.abs(width / intrinsicWidth), Math.abs(height / intrinsicHeight));
                    int newWidth = (int) (scale * intrinsicWidth + 0.5) + horizontalPadding;
                    int newHeight = (int) (scale * intrinsicHeight + 0.5) + verticalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
                } else {
                    // Drawables without an intrinsic size report -1, so they fall back to normal
                    // measuring.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            // fixed width, scale to max height if required
            } else if (useWidthRatio) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0) {
                    // Scale height to maintain aspect ratio
                    int newHeight = (int) (0.5 + width * intrinsicHeight / intrinsicWidth) + verticalPadding;
                    heightMode = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMode);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            // fixed height only
            } else if (useHeightRatio) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // Scale width to maintain aspect ratio
                    int newWidth = (int) (0.5 + height * intrinsicWidth / intrinsicHeight) + horizontalPadding;
                    widthMode = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMode, heightMeasureSpec);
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
