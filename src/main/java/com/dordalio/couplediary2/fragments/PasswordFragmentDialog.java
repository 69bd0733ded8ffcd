/*
 * Full-screen PIN pad that unlocks the host when the entered digits match the stored password.
 * Each key press appends its label to inputPassword and redraws the four dots. Once passwordLength
 * characters are in, checkPassword compares the first passwordLength of them with the value in
 * UserInfo. A match, or no stored password, calls the host's OnPasswordListener and dismisses; the
 * input is cleared in every case. Subclasses reuse the pad by overriding checkPassword and calling
 * savePassword or clearInputPassword.
 */
package com.dordalio.couplediary2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dordalio.couplediary2.R;
import com.dordalio.couplediary2.models.UserInfo;

public class PasswordFragmentDialog extends DialogFragment {

    private OnPasswordListener onPasswordListener = null;

    /**
     * clearInputPassword replaces this with a new buffer rather than emptying it in place.
     */
    protected StringBuffer inputPassword = new StringBuffer();
    /**
     * updateView draws one dot for each ImageView in pointViewList, not for each of
     * passwordLength, so the two agree only while both are four.
     */
    protected int passwordLength = 4;

    private ImageView[] pointViewList;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
        // Back presses and outside taps do not close this dialog; the dismiss in checkPassword
        // does.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.dialog_fragment_password, container, false);

        View.OnClickListener onNumberClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView textView = (TextView) v;

                // Appends the tapped view's text, so each digit's value comes from its button
                // label.
                inputPassword.append(textView.getText());

                updateView();

                // For example, after taps 1, 2, 3 and 4 the buffer holds 4 characters and
                // checkPassword receives "1234".
                if (inputPassword.length() >= passwordLength){
                    checkPassword(inputPassword.substring(0, passwordLength));

                }
            }
        };

        pointViewList = new ImageView[]{
                result.findViewById(R.id.ivPointA),
                result.findViewById(R.id.ivPointB),
                result.findViewById(R.id.ivPointC),
                result.findViewById(R.id.ivPointD)
        };


        result.findViewById(R.id.tvNumA).setOnClickListener(onNumberClickListener);
        result.findViewById(R.id.tvNumB).setOnClickListener(onNumberClickListener);
        result.findViewById(R.id.tvNumC).setOnClickListener(onNumberClickListener);
        result.findViewById(R.id.tvNumD).setOnClickListener(onNumberClickListener);
        result.findViewById(R.id.tvNumE).setOnClickListener(onNumberClickListener);
        result.findViewById(R.id.tvNumF).setOnClickListener(onNumberClickListener);
        result.findViewById(R.id.tvNumG).setOnClickListener(onNumberClickListener);
        result.findViewById(R.id.tvNumH).setOnClickListener(onNumberClickListener);
        result.findViewById(R.id.tvNumI).setOnClickListener(onNumberClickListener);
        result.findViewById(R.id.tvNumJ).setOnClickListener(onNumberClickListener);


        result.findViewById(R.id.ivBackDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On an empty buffer the tap is ignored.
                if (inputPassword.length() > 0){
                    inputPassword.deleteCharAt(inputPassword.length() - 1);
                    updateView();
                }
            }
        });


        TextView tvResetPassword = result.findViewById(R.id.tvResetPassword);
        tvResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records when a reset was first requested. A stored 0 means none yet, so later
                // taps keep the first timestamp.
                Toast.makeText(getActivity(), R.string.reset_password_confirm_msg, Toast.LENGTH_SHORT).show();

                long initialize = UserInfo.getLong(getActivity(), UserInfo.KEY_PASSWORD_INITIALIZE, 0);
                if (initialize == 0) {
                    UserInfo.putLong(getActivity(), UserInfo.KEY_PASSWORD_INITIALIZE, System.currentTimeMillis());
                }
            }
        });

        return result;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        updateView();
    }


    private void updateView(){
        // Dot i is active when more than i characters are entered. With 2 characters, dots 0 and 1
        // are active and dots 2 and 3 are inactive.
        for (int i = 0; i < pointViewList.length; i++){
            ImageView pointView = pointViewList[i];

            if (inputPassword != null) {
                boolean isActive = inputPassword.length() > i;

                if (isActive) {
                    pointView.setImageResource(R.drawable.active_circle);
                } else {
                    pointView.setImageResource(R.drawable.inactive_circle);
                }
            } else {
                pointView.setImageResource(R.drawable.inactive_circle);
            }
        }
    }

    protected void savePassword(String password){
        UserInfo.putString(getActivity(), UserInfo.KEY_PASSWORD, password);
    }

    /**
     * Without a listener nothing unlocks or dismisses, even on a match, but the input is still
     * cleared.
     */
    protected void checkPassword(String password){
        String curPassword = UserInfo.getString(getActivity(), UserInfo.KEY_PASSWORD, "");

        // An empty stored password unlocks with any input
        if (onPasswordListener != null){
            if ("".equals(curPassword) || password.equals(curPassword)) {
                onPasswordListener.onPasswordUnlock();

                dismiss();
            }
        }

        // Runs on every outcome, so the next attempt starts from an empty buffer.
        clearInputPassword();
    }

    protected void clearInputPassword(){
        inputPassword = new StringBuffer();
        updateView();
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity becomes the listener only if it implements the interface.
        if (context instanceof OnPasswordListener){
            onPasswordListener = (OnPasswordListener) context;
        }
    }

    public interface OnPasswordListener {
        void onPasswordUnlock();
    }
}
