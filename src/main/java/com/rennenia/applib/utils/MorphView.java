/*
 * Gives a LinearLayout a rounded-rectangle GradientDrawable background whose fill colour comes
 * from a Configuration object; construction installs a default Configuration, and replacing it
 * repaints the fill.
 */
package com.rennenia.applib.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.rennenia.applib.R;

public class MorphView extends LinearLayout {

    private Configuration configuration;

    private GradientDrawable backgroundDrawable;

    public MorphView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void init(Context context) {
        // Configuration is an inner class whose initializer reads the outer view's context, so it
        // can only be built after super(context, attrs) has run.
        configuration = new Configuration();
        backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
        backgroundDrawable.setColor(configuration.getColor());

        // The radius is in raw pixels, not dp.
        backgroundDrawable.setCornerRadius(5);
        setBackground(backgroundDrawable);
    }

    public Configuration getConfiguration() {
        return this.configuration;
    }

    public void setConfiguration(MorphView.Configuration configuration) {
        this.configuration = configuration;

        // Only the colour is applied; the drawable keeps its shape and radius, and a null argument
        // throws here.
        backgroundDrawable.setColor(configuration.getColor());
    }

    /**
     * Non-static, so callers create one with view.new Configuration(); each starts with a white
     * fill colour.
     */
    public class Configuration {

        private int width;
        private int height;
        private int minWidth;
        private int minHeight;

        private int color;
        private int defaultColor;

        {
            width = 50;
            height = 50;

            minWidth = 40;
            minHeight = 40;

            color = Color.WHITE;

            defaultColor = ContextCompat.getColor(MorphView.this.getContext(), R.color.colorAccent);
        }

        public int getColor() {
            return this.color;
        }

    }

    public void setMorphListener(MorphListener morphListener) {
    }

    public interface MorphListener {

    }

}
