/*
 * A full-screen dialog that loads one diary entry by its index and lets the user change its text.
 * onActivityCreated sets up the views, posts the detail request and shows progress, and setData
 * fills the views and hides the progress when the response arrives. The write button sends changed
 * text to the write endpoint. On success it passes the returned entry to
 * OnWriteDiaryUpdateListener, sends a push message, copies wrote_num into the shared
 * DiaryBoardModel and closes the dialog. The arguments are copied into the saved state so the same
 * diary index is used after recreation.
 */
package com.dordalio.couplediary2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dordalio.couplediary2.HTTP_PATH;
import com.dordalio.couplediary2.R;
import com.dordalio.couplediary2.WriteActivity;
import com.dordalio.couplediary2.components.ProgressViewGroup;
import com.dordalio.couplediary2.models.DiaryBoardModel;
import com.dordalio.couplediary2.models.HttpModel;
import com.dordalio.couplediary2.models.datas.DetailDiaryItemData;
import com.dordalio.couplediary2.models.datas.DiaryItemData;
import com.dordalio.couplediary2.push.MyFirebaseMessageSender;
import com.dordalio.library.utils.SingletonContainer;

import cz.msebera.android.httpclient.Header;

import java.text.DateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WriteDiaryDialogFragment extends FullScreenDialogFragment {

    private ProgressViewGroup pvContent = null;
    private TextView tvNickname = null, tvRegistrationDate = null;
    private EditText etContent = null;
    private ImageView ivWrite = null, ivBack = null;
    private DetailDiaryItemData data = null;
    /**
     * Argument key for the diary index; onSaveInstanceState copies it into the saved state, and
     * onActivityCreated restores it from there.
     */
    public static String DIARY_IDX = "diary_idx";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // After recreation the saved bundle, which holds a copy of the arguments, replaces the
        // arguments so that getArguments() below still finds the diary index.
        if(savedInstanceState != null) {
            setArguments(savedInstanceState);
        }

        final int diary_idx = getArguments().getInt(DIARY_IDX);
        RequestParams params = HttpModel.defaultRequestParams(getContext());
        params.put("diary_idx", diary_idx);
        HttpModel.post(getContext(), HTTP_PATH.SELECT_DIARY_DETAIL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                DetailDiaryItemData newData = null;
                try {
                    JSONArray diaryArray = response.getJSONArray("diary");
                    // An empty diary array closes the dialog, but setData(null) still runs to hide
                    // the progress.
                    if(diaryArray.length() > 0) {
                        Gson gson = new GsonBuilder().create();
                        // Only the first element of the array is used; if parsing throws, newData
                        // stays null and setData(null) leaves the write button with nothing to
                        // send.
                        newData = gson.fromJson(diaryArray.getString(0), DetailDiaryItemData.class);
                    }
                    else {
                        dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setData(newData);
            }
        });

        ivWrite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is sent only when the entry has loaded and differs from the stored
                // content; otherwise the button just closes the dialog.
                if(data != null && !etContent.getText().toString().equals(data.content)) {
                    write(data.idx, etContent.getText().toString(), data.question_idx, data.order_num);
                }
                else {
                    dismiss();
                }
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Progress is shown after the request starts and stays until setData hides it, whatever
        // the response holds.
        pvContent.showProgress();
    }

    /**
     * A null entry clears data but leaves the views as they are; a null content keeps whatever the
     * editor already shows.
     */
    private void setData(DetailDiaryItemData newData) {
        pvContent.hideProgress();
        data = newData;

        if(newData != null) {
            tvNickname.setText(newData.nickname);

            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
            // The registration value is parsed by HttpModel and shown as a short date in the
            // device's locale.
            tvRegistrationDate.setText(dateFormat.format(HttpModel.parseDateFormat(newData.registration).getTime()));

            if (newData.content != null) {
                etContent.setText(newData.content);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_write_diary, container, false);

        pvContent = view.findViewById(R.id.pvContent);
        tvNickname = view.findViewById(R.id.tvNickname);
        tvRegistrationDate = view.findViewById(R.id.tvRegistrationDate);
        etContent = view.findViewById(R.id.etContent);
        ivWrite = view.findViewById(R.id.ivWrite);
        ivBack = view.findViewById(R.id.ivBack);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // All the arguments are copied, not only the diary index.
        outState.putAll(getArguments());
    }

    public interface OnWriteDiaryUpdateListener {
        void onUpdate(DetailDiaryItemData data);
    }
    private OnWriteDiaryUpdateListener onWriteDiaryUpdateListener = null;
    public void setOnWriteDiaryUpdateListener(OnWriteDiaryUpdateListener onWriteDiaryUpdateListener) {
        this.onWriteDiaryUpdateListener = onWriteDiaryUpdateListener;
    }

    /**
     * The listener, the push message and the wrote_num update run only on success; a failed
     * request leaves the dialog open.
     */
    protected void write(int diary_idx, String content, int question_idx, final int order_num) {
        final RequestParams pm = HttpModel.defaultRequestParams(getActivity());
        pm.put("content", content);
        pm.put("question_idx", question_idx);
        JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                Gson gson = new GsonBuilder().create();
                // The whole response body is parsed as the updated entry and handed to the
                // listener.
                DetailDiaryItemData data = gson.fromJson(response.toString(), DetailDiaryItemData.class);
                if(data != null) {
                    if(onWriteDiaryUpdateListener != null) {
                        onWriteDiaryUpdateListener.onUpdate(data);
                    }
                }

                if(getActivity() != null) {
                    // Same pattern as reply pushes: for order_num 5 the text shows 6 and the
                    // bundle carries 5 % 365 = 5.
                    String message = String.format(getActivity().getString(R.string.push_new_diary_message), order_num+1);
                    Bundle bundle = new Bundle();
                    bundle.putInt("order_num", order_num % 365);
                    MyFirebaseMessageSender.sendPushMessage(getActivity(), message, WriteActivity.class.getSimpleName(), bundle);
                }

                try {
                    // If wrote_num is missing, the JSONException is only printed, the cached item
                    // keeps its old count and the dialog still closes.
                    int wrote_num = response.getInt("wrote_num");
                    DiaryBoardModel diaryBoardModel = SingletonContainer.getInstance(DiaryBoardModel.class);
                    // The shared model is looked up by order number, so lists using that singleton
                    // see the new wrote_num after update().
                    DiaryItemData diaryItemData = diaryBoardModel.findDataByOrderNum(order_num);
                    if(diaryItemData != null) {
                        diaryItemData.wrote_num = wrote_num;
                        diaryBoardModel.update(diaryItemData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                dismiss();
            }
        };

        // an existing diary is updated by its idx, a new one is created for the order number
        if(diary_idx > -1) {
            pm.put("diary_idx", diary_idx);
        }
        else {
            pm.put("order_num", order_num);
        }
        HttpModel.post(getActivity(), HTTP_PATH.WRITE_DIARY, pm, handler, new HttpModel.HttpFailureMessageHandler() {
            @Override
            public boolean onFailure(Context context, int statusCode) {
                // A 401 shows the unauthorized toast and returns true; every other status goes to
                // the default failure handling.
                if(statusCode == 401) {
                    Toast.makeText(context, R.string.fail_unauthorized, Toast.LENGTH_SHORT).show();
                    return true;
                }
                return super.onFailure(context, statusCode);
            }
        });
    }

    @Override
    public void dismiss() {
        // super.dismiss() is called only while a fragment manager is attached, so async callbacks
        // that arrive after the fragment is detached do nothing.
        if(getFragmentManager() != null) {
            super.dismiss();
        }
    }
}
