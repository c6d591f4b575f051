/*
 * A text span that draws and measures its text with one of the shared typefaces, chosen at
 * construction from bold and italic flags. When the incoming paint already had bold or italic that
 * the chosen typeface lacks, it imitates that style with fake bold or skew before swapping the
 * typeface.
 */
package com.valtalix.connect.ui.widget;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.valtalix.connect.ui.ConnectUIFactory;

public class WXDTypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public WXDTypefaceSpan() {
        // The no-argument form always uses the regular typeface.
        typeface = ConnectUIFactory.getRegularTypeface();
    }
    public WXDTypefaceSpan(boolean bold, boolean italic) {
        if(bold && italic) {
            typeface = ConnectUIFactory.getBoldItalicTypeface();
        }
        else
        if(bold) {
            typeface = ConnectUIFactory.getBoldTypeface();
        }
        else
        if(italic) {
            typeface = ConnectUIFactory.getItalicTypeface();
        }
        else {
            typeface = ConnectUIFactory.getRegularTypeface();
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Both draw and measure go through the same method, so measured width matches the drawn
        // text.
        createMyTextPaint(ds);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        createMyTextPaint(paint);
    }

    private void createMyTextPaint(Paint ds) {
        // The typeface already on the paint may be null; that is treated as no style.
        Typeface mPreviousTypeface = ds.getTypeface();

        int mPreviousStyle = 0;
        if (mPreviousTypeface != null) {
            mPreviousStyle = mPreviousTypeface.getStyle();
        }

        // Keeps the style bits the old typeface had that the new one lacks. For example, old
        // BOLD_ITALIC with a new regular typeface leaves both bits, so the text gets fake bold and
        // a -0.25 skew.
        int duplicateStyle = mPreviousStyle& ~this.typeface.getStyle();
        if ((duplicateStyle & Typeface.BOLD) != 0) {
            ds.setFakeBoldText(true);
        }
        if ((duplicateStyle & Typeface.ITALIC) != 0) {
            ds.setTextSkewX(-0.25f);
        }

        ds.setTypeface(this.typeface);
    }
}
