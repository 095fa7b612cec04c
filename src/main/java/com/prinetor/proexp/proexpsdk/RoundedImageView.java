/*
 * An ImageView that clips what it draws to a rounded rectangle. The radius, and whether it is a
 * percentage of the width, come from the radius and radiusIsPercent attributes in the app
 * namespace. The clip path is built on first draw from the view's size and reused after that.
 */
package com.prinetor.proexp.proexpsdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class RoundedImageView extends AppCompatImageView {

    Path clipPath;
    int radius;
    boolean radiusIsPercent;

    final String NAME_SPACE = "http://schemas.android.com/apk/res-auto";

    public RoundedImageView(Context context) {
        super(context);

        InitImage();
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        InitImage(attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        InitImage(attrs);
    }

    private void InitImage() {
        InitImage(null);
    }

    /**
     * With no attributes, radius stays 0 and no clipping happens. A missing or negative radius
     * attribute falls back to 5.
     */
    private void InitImage(AttributeSet attrs) {
        if (attrs != null) {
            radius = attrs.getAttributeIntValue(NAME_SPACE, "radius", -1);
            if (radius < 0)
                radius = 5;

            radiusIsPercent = attrs.getAttributeBooleanValue(NAME_SPACE, "radiusIsPercent", false);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With a radius of 0 there is no path, so the image draws unclipped.
        if (getClipPath() != null) {
            canvas.clipPath(getClipPath());
        }

        super.onDraw(canvas);
    }

    public Path getClipPath() {

        // The path is built once, from the width and height at that moment, and reused afterwards.
        if (clipPath == null && radius > 0) {
            // Percent example: a width of 200 and a radius of 10 give 2000 / 100 = 20 px corners,
            // using integer division.
            int cornerRadius = radiusIsPercent ? (getWidth() * radius) / 100 : radius;
            clipPath = new Path();
            RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
            clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
        }

        return clipPath;
    }

}
