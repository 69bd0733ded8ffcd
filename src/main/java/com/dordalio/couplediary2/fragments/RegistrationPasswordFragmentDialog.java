/*
 * Reuses the PIN pad to set a new password. The first complete entry is kept in prevPassword, and
 * the user is asked to type it again. A matching second entry is saved to UserInfo and then passed
 * to the parent check, which finds it equal to the stored value and unlocks. A mismatch shows a
 * message and clears the input. Unlike the parent, this dialog is cancelable and hides the reset
 * link.
 */
package com.dordalio.couplediary2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dordalio.couplediary2.R;

public class RegistrationPasswordFragmentDialog extends PasswordFragmentDialog {
    private TextView tvMessage;

    private String prevPassword = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Overrides the parent's setCancelable(false), so the user can back out of setting a
        // password.
        setCancelable(true);
    }

    @Override
    protected void checkPassword(String password) {
        if (prevPassword == null){
            prevPassword = password;
            tvMessage.setText(R.string.enter_again);

            clearInputPassword();
        } else {
            if (prevPassword.equals(password)) {
                Toast.makeText(getActivity(), R.string.lock_msg, Toast.LENGTH_SHORT).show();
                savePassword(password);
                // savePassword runs first, so the parent's comparison with UserInfo matches, which
                // calls the listener and dismisses.
                super.checkPassword(password);
            } else {
                Toast.makeText(getActivity(), R.string.password_not_equal_msg, Toast.LENGTH_SHORT).show();

                // prevPassword is kept, so the next entry is compared with the first one again.
                clearInputPassword();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);

        tvMessage = result.findViewById(R.id.tvMessage);
        tvMessage.setText(R.string.input_password_msg);

        TextView tvResetPassword = result.findViewById(R.id.tvResetPassword);
        // INVISIBLE rather than GONE keeps the link's space in the layout.
        tvResetPassword.setVisibility(View.INVISIBLE);

        return result;
    }
}
