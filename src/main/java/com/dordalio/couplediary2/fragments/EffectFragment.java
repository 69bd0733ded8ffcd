/*
 * Shows a question text that fades in with a Tween alpha animation. The question is read under
 * HTTP_KEY_SET.KEY_QUESTION from the arguments, or from the saved state after recreation. onResume
 * starts the fade unless KEY_AUTO_ANIMATION is false. Hiding the fragment from the user resets the
 * text to invisible and cancels the animation. Subclasses can change the layout by overriding
 * inflate, but it must still contain tvQuestion.
 */
package com.dordalio.couplediary2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dordalio.couplediary2.R;
import com.dordalio.couplediary2.models.HTTP_KEY_SET;
import com.dordalio.library.tweens.Tween;

public class EffectFragment extends Fragment {
    /**
     * Read with a default of true, so the fade runs on every resume unless the bundle sets this to
     * false.
     */
    public static final String KEY_AUTO_ANIMATION = "key_auto_animation";

    private TextView tvQuestion;
    private Bundle args;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View result = inflate(inflater, container, savedInstanceState);

        tvQuestion = result.findViewById(R.id.tvQuestion);
        tvQuestion.setAlpha(0);

        return result;
    }

    /**
     * Hook for subclasses; onCreateView uses whatever view this returns.
     */
    public View inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_effect, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Saved state is used when present because onSaveInstanceState copies the whole args
        // bundle into it.
        if (savedInstanceState == null){
            args = getArguments();
        } else {
            args = savedInstanceState;
        }

        tvQuestion.setText(args.getString(HTTP_KEY_SET.KEY_QUESTION));
        tvQuestion.setAlpha(0);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (args != null && args.getBoolean(KEY_AUTO_ANIMATION, true)){
            startAni();
        }
    }

    public void startAni(){
        tvQuestion.setAlpha(0);
        // Resetting alpha to 0 first makes each call replay the fade from fully transparent.
        Tween.alphaAnim(tvQuestion, 1, 0.005f, null);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putAll(args);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The null check covers a visibility change that arrives before onCreateView has bound the
        // text view.
        if (!isVisibleToUser && tvQuestion != null){
            tvQuestion.setAlpha(0);
            Tween.cancelAnim(tvQuestion);
        }
    }
}
