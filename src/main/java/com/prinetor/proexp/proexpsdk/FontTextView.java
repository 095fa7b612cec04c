/*
 * Text view that takes its typeface from an asset path held in the string resource referenced by
 * android:fontFamily in its layout attributes. Views created without attributes, or without a
 * resource reference there, keep the default typeface.
 */
package com.prinetor.proexp.proexpsdk;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class FontTextView extends AppCompatTextView {
    public FontTextView(Context context) {
        super(context);
        init(context, null);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null){
            final String attr = "fontFamily";
            final String namespace = "http://schemas.android.com/apk/res/android";
            // getAttributeResourceValue returns the default 0 when android:fontFamily is missing
            // or not a reference, which skips the custom font.
            int fontId = attrs.getAttributeResourceValue(namespace, attr, 0);
            String customFont = fontId == 0 ? null : context.getString(fontId);
            Typeface tf = null;
            if (customFont != null) {
                // Errors from createFromAsset are ignored; a null typeface leads to a logged
                // warning rather than a crash.
                try {
                    tf = Typeface.createFromAsset(context.getAssets(), customFont);
                } catch (Exception e) {
                }
                if (tf != null) {
                    setTypeface(tf);
                    setTransformationMethod(null);
                } else {
                    ProExpApp.warn("Font not found: %s", customFont);
                }
            }
        }
    }

}
