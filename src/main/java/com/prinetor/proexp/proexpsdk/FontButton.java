/*
 * Button that takes its typeface from an asset whose path is the string resource named by
 * android:fontFamily in the layout, and that shows all text in lower case. When the font cannot be
 * loaded, the default typeface stays and a warning is logged.
 */
package com.prinetor.proexp.proexpsdk;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontButton  extends AppCompatButton {
    public FontButton(Context context) {
        super(context);
        init(context, null);
    }

    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FontButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null){
            final String attr = "fontFamily";
            final String namespace = "http://schemas.android.com/apk/res/android";
            // A value of 0 means the attribute is absent or not a resource reference, and then no
            // custom font is applied.
            int fontId = attrs.getAttributeResourceValue(namespace, attr, 0);
            String customFont = fontId == 0 ? null : context.getString(fontId);
            Typeface tf = null;
            if (customFont != null) {
                // Any failure while loading the asset is swallowed, which leaves tf null so the
                // warning branch runs instead.
                try {
                    tf = Typeface.createFromAsset(context.getAssets(), customFont);
                } catch (Exception e) {
                }
                if (tf != null) {
                    setTypeface(tf);
                    // Clearing the transformation method removes the button's all-caps transform,
                    // so the lowercased text below shows as set.
                    setTransformationMethod(null);
                } else {
                    ProExpApp.warn("Font not found: %s", customFont);
                }
            }
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Every text set on the button, including text from XML, is lowercased with the default
        // locale; null passes through unchanged.
        super.setText(text == null ? null : text.toString().toLowerCase(), type);
    }
}
