/*
 * An EffectFragment that uses the fragment_effect_next layout. Tapping the rlView area opens
 * MainActivity and finishes the current activity. It keeps the parent's question fade and argument
 * handling.
 */
package com.dordalio.couplediary2.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dordalio.couplediary2.MainActivity;
import com.dordalio.couplediary2.R;

public class NextEffectFragment extends EffectFragment {
    private RelativeLayout rlView;

    @Override
    public View inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_effect_next, container, false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // super.onCreateView calls the overridden inflate, so result is the next layout and rlView
        // is found in it.
        View result = super.onCreateView(inflater, container, savedInstanceState);

        rlView = result.findViewById(R.id.rlView);

        return result;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                startActivity(intent);
                // Finishing the current activity takes it off the back stack, so pressing back in
                // MainActivity does not return here.
                getActivity().finish();
            }
        });
    }
}
