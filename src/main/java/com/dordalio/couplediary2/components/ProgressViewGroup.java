/*
 * A RelativeLayout that can overlay a spinner on its content. The ProgressBar is created lazily on
 * the first draw, added as a child, and on every draw recentred at up to 150 px per side.
 * showProgress and hideProgress swap visibility between the spinner and all other children, then
 * request a redraw. bShownProgress holds the requested state until the spinner exists.
 */
package com.dordalio.couplediary2.components;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.dordalio.couplediary2.R;

public class ProgressViewGroup extends RelativeLayout {
    public ProgressViewGroup(Context context) {
        super(context);
    }

    public ProgressViewGroup(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressViewGroup(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private boolean bShownProgress = false;
    private ProgressBar progressBar = null;
    /**
     * Largest side of the spinner in pixels.
     */
    private int progressBarMaxSize = 150;

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // If hideProgress or nothing was called before the first draw, the new spinner starts as
        // GONE; otherwise it starts visible.
        if(progressBar == null) {
            progressBar = new ProgressBar(new ContextThemeWrapper(getContext(), R.style.AppTheme));
            if(!bShownProgress) {
                progressBar.setVisibility(View.GONE);
            }
            this.addView(progressBar);
        }
        // A 400x100 canvas gives a 150x100 spinner with a left margin of 125 and a top margin of
        // 0.
        int width = Math.min(progressBarMaxSize, canvas.getWidth());
        int height = Math.min(progressBarMaxSize, canvas.getHeight());

        LayoutParams lp = new LayoutParams(width, height);
        lp.leftMargin = Math.max(0, (canvas.getWidth() - width) / 2);
        lp.topMargin = Math.max(0, (canvas.getHeight() - height) / 2);

        progressBar.setLayoutParams(lp);
    }

    public void showProgress() {
        bShownProgress = true;

        setShownProgress(true);
        invalidate();
    }

    public void hideProgress() {
        bShownProgress = false;

        setShownProgress(false);
        invalidate();
    }

    public void setShownProgress(boolean bShownProgress) {
        this.bShownProgress = bShownProgress;

        // Once the spinner has been added it is one of these children too, so the loop also sets
        // its visibility.
        for(int i=getChildCount()-1; i>-1; i--) {
            getChildAt(i).setVisibility(bShownProgress ? View.INVISIBLE : View.VISIBLE);
        }

        // Runs after the loop so that the spinner ends up in the opposite state to the other
        // children.
        if(progressBar != null) {
            progressBar.setVisibility(bShownProgress ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
