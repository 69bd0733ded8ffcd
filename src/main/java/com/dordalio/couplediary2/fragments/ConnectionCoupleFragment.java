/*
 * Shows the user's own nickname and connection code, lets them share that code as text, and lets
 * them enter a partner's code to link as a couple. All displayed data lives in the fragment
 * arguments under the KEY_ constants. onSaveInstanceState copies the arguments into the saved
 * state and onViewCreated copies them back, so updateView can redraw after recreation.
 * onCreateView must run first to bind the views that initialize and updateView use. A successful
 * connection request tells the host activity through OnConnectionCoupleFragmentListener and sends
 * a push message; failures with 400 or 409 show their own toasts.
 */
package com.dordalio.couplediary2.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.dordalio.couplediary2.HTTP_PATH;
import com.dordalio.couplediary2.R;
import com.dordalio.couplediary2.components.ProgressViewGroup;
import com.dordalio.couplediary2.models.HttpModel;
import com.dordalio.couplediary2.push.MyFirebaseMessageSender;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

public class ConnectionCoupleFragment extends Fragment {
    public static final String KEY_NICKNAME = "nickname";
    public static final String KEY_CONNECTION_CODE = "connection_code";
    public static final String KEY_CONNECTION_USER_LIST = "connection_user_list";

    /**
     * Set only in onAttach when the host activity implements the interface; otherwise it stays
     * null, which onSuccess checks for.
     */
    private OnConnectionCoupleFragmentListener onConnectionCoupleFragmentListener = null;

    private ImageView ivSearch;
    private EditText etCoupleCode;

    private TextView tvCoupleCode;
    private TextView tvMyNickname;
    private TextView tvPartner;
    private ImageView ivHeart;
    private ImageView ivShare;
    private LinearLayout llConnectionUser;
    private ProgressViewGroup pbSearch;


    /**
     * Attaches args as the fragment arguments, which updateView and the share button read under
     * KEY_NICKNAME, KEY_CONNECTION_CODE and KEY_CONNECTION_USER_LIST.
     */
    public static ConnectionCoupleFragment newInstance(Bundle args) {
        ConnectionCoupleFragment result = new ConnectionCoupleFragment();
        result.setArguments(args);
        return result;
    }

    public ConnectionCoupleFragment() {
        super();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // After recreation, the arguments are replaced with a copy of what onSaveInstanceState
        // wrote, which keeps the nickname, code and user list.
        if (savedInstanceState != null){
            Bundle args = new Bundle();
            args.putAll(savedInstanceState);
            setArguments(args);
        }

        initialize();
    }

    /**
     * Wires the search and share buttons, then draws the current arguments; this needs the views
     * bound in onCreateView.
     */
    private void initialize() {
        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputCouple = etCoupleCode.getText().toString();
                // An empty code shows the hint toast instead of sending a request; any non-empty
                // text, even spaces, is sent as is.
                if ("".equals(inputCouple)){
                    Toast.makeText(getActivity(), R.string.hint_connection_couple, Toast.LENGTH_SHORT).show();
                } else {
                    connectionCouple(inputCouple);
                }
            }
        });

        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = getArguments();
                // With no arguments the share tap does nothing.
                if (args != null){
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // The share text is the share message followed by the share URL, with {user}
                    // and {code} replaced from the arguments; a missing key becomes an empty
                    // string.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, (getString(R.string.share_connection_couple) + " " + getString(R.string.share_url))
                            .replace("{user}", args.getString(KEY_NICKNAME, ""))
                            .replace("{code}", args.getString(KEY_CONNECTION_CODE, "")));
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                }
            }
        });


        updateView();
    }

    public void updateView(){
        // Reads the arguments again on each call; if there are none, the views keep whatever they
        // already show.
        Bundle args = getArguments();
        if (args != null){
            tvMyNickname.setText(args.getString(KEY_NICKNAME, ""));
            tvCoupleCode.setText(args.getString(KEY_CONNECTION_CODE, ""));

            ArrayList<String> userList = args.getStringArrayList(KEY_CONNECTION_USER_LIST);
            // A missing or empty list means no partner yet, so the code-entry row stays visible
            // and icon_heart_left is shown.
            if (userList == null || userList.size() == 0){
                llConnectionUser.setVisibility(View.VISIBLE);
                ivHeart.setImageResource(R.drawable.icon_heart_left);
            } else {
                // With a partner the entry row is hidden, and only the first name in the list is
                // shown.
                llConnectionUser.setVisibility(View.GONE);
                tvPartner.setText(userList.get(0));
                ivHeart.setImageResource(R.drawable.icon_heart);
            }

        }
    }

    /**
     * Sends the code with the default request parameters to the connection endpoint, and shows the
     * progress view until a response arrives.
     */
    private void connectionCouple(String code) {
        RequestParams params = HttpModel.defaultRequestParams(getActivity());
        params.put(KEY_CONNECTION_CODE, code);

        pbSearch.showProgress();

        HttpModel.post(getActivity(), HTTP_PATH.CONNECTION_USER, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // The host is notified before the push message is sent and the progress view is
                // hidden.
                if (onConnectionCoupleFragmentListener != null) {
                    onConnectionCoupleFragmentListener.onUpdateCouple();
                }

                MyFirebaseMessageSender.sendPushMessage(getActivity(), getString(R.string.push_connection_couple_message));

                pbSearch.hideProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }
        }, new HttpModel.HttpFailureMessageHandler() {
            @Override
            public boolean onFailure(Context context, int statusCode) {
                // Progress is hidden for every failure status before a message is chosen.
                pbSearch.hideProgress();

                // 400 and 409 show their own toasts and return true; any other status returns the
                // base handler's result. For example, a 409 shows fail_couple_code.
                if (statusCode == 400){
                    Toast.makeText(context, R.string.hint_connection_couple, Toast.LENGTH_SHORT).show();
                } else if (statusCode == 409){
                    Toast.makeText(context, R.string.fail_couple_code, Toast.LENGTH_SHORT).show();
                } else {
                    return super.onFailure(context, statusCode);
                }

                return true;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Bundle args = getArguments();
        if (args != null){
            outState.putAll(args);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity becomes the listener only if it implements the interface.
        if (context instanceof OnConnectionCoupleFragmentListener){
            onConnectionCoupleFragmentListener = (OnConnectionCoupleFragmentListener) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_connection_couple, container, false);

        ivSearch = result.findViewById(R.id.ivSearch);
        etCoupleCode = result.findViewById(R.id.etCoupleCode);
        tvCoupleCode = result.findViewById(R.id.tvCoupleCode);
        tvMyNickname = result.findViewById(R.id.tvMyNickname);
        tvPartner = result.findViewById(R.id.tvPartner);
        ivHeart = result.findViewById(R.id.ivHeart);
        ivShare = result.findViewById(R.id.ivShare);
        llConnectionUser = result.findViewById(R.id.llConnectionUser);
        pbSearch = result.findViewById(R.id.pbSearch);

        return result;
    }


    /**
     * Implemented by the host activity to learn that a couple connection succeeded.
     */
    public interface OnConnectionCoupleFragmentListener {
        void onUpdateCouple();
    }
}
