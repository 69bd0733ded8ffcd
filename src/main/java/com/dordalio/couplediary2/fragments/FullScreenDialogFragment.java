/*
 * A dialog fragment that applies the full_screen_dialog style in onCreate, before its dialog is
 * built, so subclasses get that style.
 */
package com.dordalio.couplediary2.fragments;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dordalio.couplediary2.R;

public class FullScreenDialogFragment extends DialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
    }
}
