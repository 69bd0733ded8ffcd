/*
 * A FrameLayout that draws a full-size cover bitmap over its children and slides it sideways. The
 * cover is a white fill with a centred left icon and a line down its left edge. It is built on the
 * first draw and starts at -width, just off the left side. closeAnimation slides it to 0 to cover
 * the children, and openAnimation slides it back to -width. A TimeChecker drives the slide: each
 * tick halves the gap and redraws, and once within 10 px it snaps to the target and calls the
 * listener.
 */
package com.dordalio.couplediary2.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.dordalio.couplediary2.R;
import com.dordalio.library.utils.TimeChecker;

public class SlideViewGroup extends FrameLayout {
    /* Time Checker */
    private TimeChecker timeChecker = null;

    private float position = 0;     // 새로 그릴 좌표
    private float targetPosition = 0;   // 목표 좌표
    private Bitmap backView = null;     // backView
    /**
     * Starts true, matching the cover's starting place off the left side.
     */
    private Boolean open = true;     // open 상태

    /**
     * Stays 0 until the first draw, so openAnimation called before then targets 0.
     */
    private int canvasWidth = 0;    // width
    private int canvasHeight = 0;   // height

    public SlideViewGroup(Context context) {
        super(context);

        initialize();
    }

    public SlideViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public SlideViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize();
    }

    /**
     * close 애니메이션
     * @param onAnimationListener 애니메이션 종료 리스너
     */
    public void closeAnimation(OnAnimationListener onAnimationListener) {
        targetPosition = 0;
        open = false;

        playAnimation(onAnimationListener);
    }

    /**
     * open 애니메이션
     * @param onAnimationListener 애니메이션 종료 리스너
     */
    public void openAnimation(OnAnimationListener onAnimationListener) {
        targetPosition = -canvasWidth;
        open = true;

        playAnimation(onAnimationListener);
    }

    /**
     * @return open 여부
     */
    public boolean isOpen() {
        return open;
    }

    /**
     * 애니메이션
     * @param onAnimationListener 애니메이션 종료 리스너
     */
    private void playAnimation(final OnAnimationListener onAnimationListener) {
        // Stops the running slide so two timers never move position at once; the new slide carries
        // on from the current position, so reversing mid-slide is smooth.
        if(isAnimating()) {
            timeChecker.stop();
            timeChecker = null;
        }

        timeChecker = new TimeChecker(0, 16);
        timeChecker.addOnTimeCheckerHandler(new TimeChecker.OnTimeCheckerHandler() {
            @Override
            public void tick() {
                // Sliding from -1000 to 0 goes -500, -250, -125, -62.5, -31.25, -15.6, -7.8, and
                // on that seventh tick the gap is under 10, so it snaps to 0.
                position += (targetPosition - position) * 0.5f;

                if(Math.abs(position - targetPosition) < 10) {
                    position = targetPosition;
                    // Cleared before onComplete, so isAnimating() is false inside the listener and
                    // it can start another slide.
                    timeChecker.stop();
                    timeChecker = null;

                    if (onAnimationListener != null) {
                        onAnimationListener.onComplete();
                    }
                }

                invalidate();
            }

            @Override
            public void timeComplete() {

            }
        });
        timeChecker.start();
    }

    /**
     * @return 애니메이션 진행 여부
     */
    public boolean isAnimating() {
        return timeChecker != null;
    }

    /**
     * back view 생성
     * @param width    가로
     * @param height   세로
     * @return 생성된 비트맵
     */
    private Bitmap createBackView(int width, int height) {
        // Resets position so the newly built cover begins fully off the left side.
        position = -width;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        //왼쪽 아이콘 바탕
        Bitmap icon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_left);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(paint);
        // Centres the icon using integer halves of the leftover width and height.
        canvas.drawBitmap(icon, (width - icon.getWidth()) / 2, (height - icon.getHeight()) / 2, new Paint());
        //가장자리 라인
        paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), R.color.line));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        canvas.drawLine(0, 0, 0, height, paint);

        return bitmap;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Stored so that openAnimation knows how far left to slide.
        canvasWidth = canvas.getWidth();
        canvasHeight = canvas.getHeight();

        // The bitmap is built once, so later size changes keep the first size.
        if(backView == null) {
            backView = createBackView(canvas.getWidth(), canvas.getHeight());
        }

        // Drawn after super.dispatchDraw, so the cover lies on top of the children.
        canvas.drawBitmap(backView, position, 0, new Paint());
    }

    /**
     * 초기화
     */
    public void initialize() {

    }

    public interface OnAnimationListener {
        /**
         * 애니메이션 종료 리스너
         */
        void onComplete();
    }
}
