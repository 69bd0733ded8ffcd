/*
 * Tints a drawable and sets a view background. Before Lollipop, tinting falls back to an SRC_IN
 * color filter; later versions use DrawableCompat's tint.
 */
package com.dordalio.library;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import androidx.core.graphics.drawable.DrawableCompat;

public class VersionCode {

    public static void setTint(Drawable drawable, int bgColor){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            // mutate() gives this drawable its own state, so drawables that share the same
            // constant state are not tinted with it.
            drawable.mutate().setColorFilter(bgColor, PorterDuff.Mode.SRC_IN);
        } else{
            DrawableCompat.setTint(drawable, bgColor);
        }
    }

    public static void setBackgroundDrawable(View view, Drawable drawable){
        view.setBackground(drawable);
    }

}
