/*
 * Callback that Tween.alphaAnim calls when a view's alpha reaches its target.
 */
package com.dordalio.library.tweens;

public interface OnTweenListener {
    void onComplete();
}
