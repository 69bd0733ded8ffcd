/*
 * Animates a view's alpha toward a target on a TimeChecker. Each tick closes a fixed fraction of
 * the remaining gap. A static map keeps one running animation per view, and a new animation for a
 * view first stops the old one.
 */
package com.dordalio.library.tweens;

import android.view.View;

import com.dordalio.library.utils.TimeChecker;

import java.util.HashMap;
import java.util.Map;

public class Tween {

    /**
     * Created on first use. Entries are removed by cancelAnim or by the checker's timeComplete
     * callback.
     */
    private static Map<View, TimeChecker> tweenMap;

    public static void cancelAnim(View view){
        if(tweenMap != null && tweenMap.containsKey(view)){
            tweenMap.remove(view).stop();
        }
    }

    public static TimeChecker alphaAnim(final View view, final float targetAlpha, final float speed, final OnTweenListener onTweenListener){
        if(tweenMap == null) tweenMap = new HashMap<>();
        cancelAnim(view);
        final TimeChecker timeChecker = new TimeChecker(0, 33);
        tweenMap.put(view, timeChecker);
        timeChecker.addOnTimeCheckerHandler(new TimeChecker.OnTimeCheckerHandler() {
            @Override
            public void tick() {
                float nowAlpha = view.getAlpha();
                float v = targetAlpha - nowAlpha;
                // Easing example: from alpha 0 to target 1 with speed 0.5, the ticks give 0.5,
                // 0.75, 0.875, and so on. It snaps to the target once the gap is 0.01 or less. A
                // speed of 0 never closes the gap, so the animation does not finish.
                if(Math.abs(v) > 0.01f){
                    view.setAlpha(nowAlpha+v*speed);
                } else{
                    timeChecker.stop();
                    view.setAlpha(targetAlpha);
                    if(onTweenListener != null) onTweenListener.onComplete();
                }
            }

            @Override
            public void timeComplete() {
                tweenMap.remove(view);
            }
        });
        timeChecker.start();

        return timeChecker;
    }

}
