/*
 * Shows the detail of one diary entry, picked by order number, as one row per answer, together
 * with a reply button that shows the reply count. onViewCreated reads the order number and calls
 * load. load posts it to the diary-detail endpoint. setDataJsonStr parses the response and passes
 * the items to setDataList, which inflates each row through applyData. The row marked as the
 * user's own has a write icon that opens an edit dialog, and an edit sent back from that dialog
 * rebuilds all rows. While the fragment is resumed, a view-update broadcast reloads any reply
 * dialog that is open.
 */
package com.dordalio.couplediary2.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.GsonBuilder;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.dordalio.couplediary2.BaseActivity;
import com.dordalio.couplediary2.HTTP_PATH;
import com.dordalio.couplediary2.R;
import com.dordalio.couplediary2.components.ProgressViewGroup;
import com.dordalio.couplediary2.models.DiaryDetailModel;
import com.dordalio.couplediary2.models.HTTP_KEY_SET;
import com.dordalio.couplediary2.models.HttpModel;
import com.dordalio.couplediary2.models.datas.DetailDiaryItemData;
import com.dordalio.library.utils.SingletonContainer;

import cz.msebera.android.httpclient.Header;

import java.text.DateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class WriteFragment extends Fragment {
    private ProgressViewGroup pvContent;
    private LinearLayout llContent;
    private DiaryDetailModel diaryDetailModel;
    private TextView tvReply;
    /**
     * Tag used both when showing the reply dialog and when the receiver looks it up, so the two
     * must stay the same.
     */
    private String TAG_FRAGMENT_REPLY = "tag_fragment_reply";

    /**
     * Stays -1 until onViewCreated reads it from the arguments or the saved state. It is sent by
     * load, handed to the reply dialog and written back in onSaveInstanceState.
     */
    private int order_num = -1;
    private JSONObject dataJson = null;
    /**
     * Items currently rendered. findMyData searches this array, and the edit callback replaces
     * entries in it in place before rebuilding the rows.
     */
    private DetailDiaryItemData[] detailDiaryItemDataList = null;

    /**
     * Acts only when a ReplyDialogFragment is currently found under the reply tag; otherwise the
     * broadcast is ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Fragment fragment = getFragmentManager().findFragmentByTag(TAG_FRAGMENT_REPLY);
            if (fragment instanceof ReplyDialogFragment)
                ((ReplyDialogFragment) fragment).load(false);
        }
    };
    /**
     * Set from the response's reply_count or from the reply dialog's callback, then shown by
     * updateView.
     */
    private int replyCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_write, container, false);
        this.pvContent = v.findViewById(R.id.pvContent);
        this.llContent = v.findViewById(R.id.llContent);
        this.tvReply = v.findViewById(R.id.tvReply);

        this.diaryDetailModel = SingletonContainer.getInstance(DiaryDetailModel.class);
        return v;
    }

    @Override
    public void onResume() {
        // The receiver is registered here and unregistered in onPause, so it only hears broadcasts
        // while the fragment is resumed.
        if (getContext() != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BaseActivity.BROADCAST_VIEW_UPDATE_ACTION);
            getContext().registerReceiver(receiver, filter);
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        if (getContext() != null) {
            getContext().unregisterReceiver(receiver);
        }

        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On re-creation the saved bundle is used, because onSaveInstanceState writes the same
        // key. If the key is missing, getInt gives 0.
        Bundle bundle = savedInstanceState == null ? getArguments() : savedInstanceState;
        order_num = bundle.getInt(HTTP_KEY_SET.KEY_ORDER_NUM);

        tvReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is built on every click. Its listener copies the dialog's reply
                // count back into this fragment and refreshes the label.
                final ReplyDialogFragment fragment = new ReplyDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putInt(HTTP_KEY_SET.KEY_ORDER_NUM, order_num);
                fragment.setArguments(bundle);
                fragment.setOnReplyListener(new ReplyDialogFragment.OnReplyListener() {
                    @Override
                    public void onReplyCount(int replyCount) {
                        WriteFragment.this.replyCount = replyCount;
                        updateView();
                    }
                });
                fragment.show(getFragmentManager(), TAG_FRAGMENT_REPLY);
            }
        });

        // Called after the click listener is set, so the button works while the request is still
        // running.
        load();
    }

    /**
     * Shows the progress view, then posts the order number along with the default token, email and
     * language parameters. On failure only the progress view is hidden.
     */
    protected void load() {
        pvContent.showProgress();
        RequestParams requestParams = HttpModel.defaultRequestParams(getActivity());
        requestParams.put("order_num", order_num);
        HttpModel.post(getActivity(), HTTP_PATH.SELECT_DIARY_DETAIL, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                setDataJsonStr(responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                pvContent.hideProgress();
            }
        });
    }

    private void toggleKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
    }

    /**
     * The "diary" value is a JSON array string that Gson maps to DetailDiaryItemData[]. If "diary"
     * is null, nothing is rendered. A JSONException is printed and leaves the view as it was.
     */
    public void setDataJsonStr(String dataJsonStr) {
        try {
            dataJson = new JSONObject(dataJsonStr);
            if (!dataJson.isNull("diary")) {
                setDataList(new GsonBuilder().create().fromJson(dataJson.getString("diary"), DetailDiaryItemData[].class));
                this.replyCount = dataJson.getInt("reply_count");
                updateView();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the label from the string resource. For example, a replyCount of 3 gives "<reply>
     * (3)", while 0 gives the bare label. The activity check skips the update when a callback
     * arrives after the fragment is detached.
     */
    private void updateView() {
        if (getActivity() != null) {
            String replyStr = getActivity().getString(R.string.reply);
            if (replyCount > 0)
                replyStr = String.format("%s (%d)", replyStr, replyCount);

            tvReply.setText(replyStr);
        }
    }

    /**
     * Clears the rows and rebuilds one row per item. Rows are inflated without being attached,
     * then added, so the layout parameters from llContent apply. With a null array or no context
     * the list is left empty.
     */
    public void setDataList(DetailDiaryItemData[] detailDiaryItemDataList) {
        pvContent.hideProgress();
        llContent.removeAllViews();

        this.detailDiaryItemDataList = detailDiaryItemDataList;
        if (this.detailDiaryItemDataList != null && getContext() != null) {
            for (int i=0; i < this.detailDiaryItemDataList.length; ++i) {
                View subView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_diary_detail, llContent, false);
                applyData(subView, this.detailDiaryItemDataList[i]);
                llContent.addView(subView);
            }
        }
    }

    /**
     * Masks the partner's answer until the user has written one. For example, if the partner has
     * text and the user's own entry is missing or empty, the no_show_answer string is shown. If
     * the partner's content is empty, the text set earlier stays and the hint shows.
     */
    private void checkShownContent(EditText etContent, DetailDiaryItemData data) {
        DetailDiaryItemData myData = findMyData(detailDiaryItemDataList);
        if (!isEmpty(data.content) && (myData == null || isEmpty(myData.content))) {
            etContent.setText(getString(R.string.no_show_answer));
        } else if (data != null && !isEmpty(data.content)) {
            etContent.setText(data.content);
        }
    }

    private boolean isEmpty(String content) {
        return content == null || "".equals(content);
    }

    /**
     * Returns the first item with my == 1, or null when there is none or the array is null.
     */
    private DetailDiaryItemData findMyData(DetailDiaryItemData[] datas) {
        if (datas != null) {
            for (DetailDiaryItemData data : datas)
                if (data.my == 1)
                    return data;
        }

        return null;
    }

    /**
     * The user's own row hides the heart, shows the write icon and uses the content hint. A
     * partner row shows the heart, hides the write icon and may have its text masked. The click
     * listener is set on every row, but it can only be reached where the icon is visible.
     */
    public void applyData(View view, final DetailDiaryItemData data) {
        TextView tvNickname = view.findViewById(R.id.tvNickname);
        TextView tvRegistration = view.findViewById(R.id.tvRegistration);
        ImageView ivHeart = view.findViewById(R.id.ivHeart);
        final EditText etContent = view.findViewById(R.id.etContent);
        ImageView ivWrite = view.findViewById(R.id.ivWrite);

        if (data != null) {
            if (data.nickname != null && !"".equals(data.nickname))
                tvNickname.setText(data.nickname);

            // The registration time is read as UTC database time and shown in the device's default
            // date-time format and time zone.
            Calendar date = HttpModel.parseDateFormat(data.registration);
            tvRegistration.setText(DateFormat.getDateTimeInstance().format(date.getTime()));

            Boolean isMy = (data.my == 1);

            if (isMy) {
                ivHeart.setVisibility(View.GONE);
                etContent.setHint(R.string.content_hint);
                etContent.setText(data.content);
                ivWrite.setVisibility(View.VISIBLE);
            } else {
                ivHeart.setVisibility(View.VISIBLE);
                etContent.setHint(R.string.hint_no_write_partner);
                etContent.setText(data.content);
                ivWrite.setVisibility(View.GONE);
                checkShownContent(etContent, data);
            }

            // The field is made read-only in place. Edits go through WriteDiaryDialogFragment
            // instead.
            etContent.setClickable(false);
            etContent.setFocusable(false);
            etContent.setFocusableInTouchMode(false);

            ivWrite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WriteDiaryDialogFragment fragment = new WriteDiaryDialogFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt(WriteDiaryDialogFragment.DIARY_IDX, data.idx);
                    fragment.setArguments(bundle);
                    fragment.setOnWriteDiaryUpdateListener(new WriteDiaryDialogFragment.OnWriteDiaryUpdateListener() {
                        @Override
                        public void onUpdate(DetailDiaryItemData data) {
                            // Scans from the last index down to 0 and replaces every entry whose
                            // idx matches. It then rebuilds all rows, so the edited content and
                            // the masking of the partner's row are both refreshed.
                            if (detailDiaryItemDataList != null && data != null) {
                                for (int i=detailDiaryItemDataList.length; --i > -1;)
                                    if (detailDiaryItemDataList[i].idx == data.idx) {
                                        detailDiaryItemDataList[i] = data;
                                    }
                                setDataList(detailDiaryItemDataList);
                            }
                        }
                    });
                    // executePendingTransactions commits the show right away, so getDialog has a
                    // dialog to return on the next line.
                    fragment.show(getFragmentManager(), null);
                    getFragmentManager().executePendingTransactions();
                    final Dialog dialog = fragment.getDialog();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(HTTP_KEY_SET.KEY_ORDER_NUM, order_num);
    }
}
