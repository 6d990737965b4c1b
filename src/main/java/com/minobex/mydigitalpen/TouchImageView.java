/*
 * Subclasses ImageView with no added behaviour, only the constructors that code and layout
 * inflation call.
 */
package com.minobex.mydigitalpen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The drawing screens' canvas view: shows the bitmap the pen's strokes are drawn on. */
@SuppressLint("AppCompatCustomView")
public class TouchImageView extends ImageView {

    public TouchImageView(Context context) {
        super(context);
    }

    /**
     * This AttributeSet constructor is the one that inflation from XML calls.
     */
    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
