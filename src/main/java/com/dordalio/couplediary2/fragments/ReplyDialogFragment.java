/*
 * A full-screen dialog that lists the replies for one order number and lets the user post and
 * delete replies. The order number comes from the arguments on first creation and from saved state
 * after recreation, and it is put into a new ReplyBoardModel before the first load. A full load
 * clears and rebuilds the rows and reports the model's reply count to OnReplyListener, while
 * scrolling near the end pulls the next page through nextLoad. Posting sends the text to the
 * insert endpoint and, on success, sends a push message and runs a full load. Deleting removes
 * only the tapped row.
 */
package com.dordalio.couplediary2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dordalio.couplediary2.HTTP_PATH;
import com.dordalio.couplediary2.R;
import com.dordalio.couplediary2.WriteActivity;
import com.dordalio.couplediary2.components.ProgressViewGroup;
import com.dordalio.couplediary2.components.ReplyMoreScrollView;
import com.dordalio.couplediary2.models.HTTP_KEY_SET;
import com.dordalio.couplediary2.models.HttpModel;
import com.dordalio.couplediary2.models.ReplyBoardModel;
import com.dordalio.couplediary2.models.datas.ReplyData;
import com.dordalio.couplediary2.push.MyFirebaseMessageSender;
import com.dordalio.library.models.BaseBoardModel;

import cz.msebera.android.httpclient.Header;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ReplyDialogFragment extends FullScreenDialogFragment {
    private ImageView ivBack = null, ivReload = null, ivWrite = null;
    private EditText etReply = null;
    /**
     * Stays -1 until onViewCreated reads it, and is then sent with every reply post and used to
     * build the push message.
     */
    private int order_num = -1;
    private ReplyMoreScrollView svReply = null;
    private LinearLayout llReplyContent = null;
    private ReplyBoardModel replyBoardModel = null;
    private ProgressViewGroup pvWrite = null, pvContent = null;
    /**
     * Called at the end of every full load with the model's reply count; deleting a row does not
     * call it.
     */
    public interface OnReplyListener {
        void onReplyCount(int count);
    }
    private OnReplyListener onReplyListener = null;
    public void setOnReplyListener(OnReplyListener onReplyListener) {
        this.onReplyListener = onReplyListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_reply, container, false);

        llReplyContent = view.findViewById(R.id.llReplyContent);
        svReply = view.findViewById(R.id.svReply);
        etReply = view.findViewById(R.id.etReply);
        ivWrite = view.findViewById(R.id.ivWrite);
        ivReload = view.findViewById(R.id.ivReload);
        pvContent = view.findViewById(R.id.pvContent);
        ivBack = view.findViewById(R.id.ivBack);
        pvWrite = view.findViewById(R.id.pvWrite);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On first creation the value comes from the arguments; after recreation it comes from the
        // bundle that onSaveInstanceState fills under the same key.
        if(savedInstanceState == null) {
            order_num = getArguments().getInt(HTTP_KEY_SET.KEY_ORDER_NUM);
        }
        else {
            order_num = savedInstanceState.getInt(HTTP_KEY_SET.KEY_ORDER_NUM);
        }

        // A new model is built each time the view is created and is given the order number before
        // load() sends its first request.
        replyBoardModel = new ReplyBoardModel();
        replyBoardModel.setOrderNum(order_num);

        load();

        svReply.setOnLoadMoreListener(new ReplyMoreScrollView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Unlike load(), the next page is added without clearing rows; addReplyContent
                // puts each row at index 0, so every new row lands above the existing ones.
                replyBoardModel.nextLoad(getContext(),new BaseBoardModel.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(ArrayList<?> data) {
                        for(Object obj : data) {
                            addReplyContent((ReplyData) obj);
                        }
                        // Whether more can be loaded is set from the model before loadComplete()
                        // is called, so the scroll view knows whether to ask again.
                        svReply.setCanLoadMore(replyBoardModel.hasNext());
                        svReply.loadComplete();
                    }
                });
            }
        });

        etReply.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Recolors the write button on every edit, including when the text is cleared in
                // code after a successful post.
                updateView();
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        etReply.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the Done action sends the reply; returning false for other actions leaves
                // them to the default handling.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    writeReply(etReply.getText().toString());
                    return true;
                }
                else {
                    return false;
                }
            }
        });
        ivWrite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                writeReply(etReply.getText().toString());
            }
        });

        ivReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden before a full reload with progress shown.
                actionEndInsertText();
                load();
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        updateView();
    }

    private void writeReply(String msg) {
        // Only the exact empty string is skipped, so whitespace-only text is still posted.
        if(!"".equals(msg)) {
            RequestParams pm = HttpModel.defaultRequestParams(getActivity());
            pm.put("content", msg);
            pm.put("order_num", order_num);
            // The keyboard is closed and the list scrolled down before the request starts, and the
            // write progress spins until either callback hides it.
            actionEndInsertText();
            pvWrite.showProgress();
            HttpModel.post(getActivity(), HTTP_PATH.INSERT_REPLY, pm, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    // Progress is hidden before the activity check, so it stops even if the
                    // response arrives after the dialog has left its activity.
                    pvWrite.hideProgress();
                    if(getActivity() != null) {
                        // The message shows order_num + 1 while the bundle carries order_num %
                        // 365; for order_num 400 that is 401 in the text and 35 in the bundle.
                        String message = String.format(getActivity().getString(R.string.push_new_reply_message), order_num + 1);
                        Bundle bundle = new Bundle();
                        bundle.putInt("order_num", order_num % 365);
                        MyFirebaseMessageSender.sendPushMessage(getActivity(), message, WriteActivity.class.getSimpleName(), bundle);

                        // Clearing the text fires the TextWatcher, which turns the write button
                        // back to the empty color, and the following load() rebuilds the list with
                        // the new reply.
                        etReply.setText("");
                        load();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                    pvWrite.hideProgress();
                }
            });
        }
    }

    private void actionEndInsertText() {
        // Skipped when detached; otherwise it hides the keyboard for the reply field's window and
        // scrolls the list to the bottom.
        if(getContext() != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etReply.getWindowToken(), 0);

            svReply.fullScroll(View.FOCUS_DOWN);
        }
    }

    public void load() {
        load(true);
    }

    /**
     * With true, the content progress is shown and the scroll view's content size is reset before
     * the request; with false, both steps are skipped.
     */
    public void load(boolean showProgress) {
        if(showProgress) {
            pvContent.showProgress();
            svReply.scrollContentSizeReset();
        }

        replyBoardModel.load(getContext(),new BaseBoardModel.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(ArrayList<?> data) {
                pvContent.hideProgress();
                // Every old row is removed first, so a full load replaces the list rather than
                // appending to it.
                llReplyContent.removeAllViews();
                svReply.setCanLoadMore(replyBoardModel.hasNext());
                for (Object obj : data) {
                    addReplyContent((ReplyData) obj);
                }

                // Each full load ends at the bottom of the list with the keyboard closed.
                actionEndInsertText();

                if(onReplyListener != null) {
                    onReplyListener.onReplyCount(replyBoardModel.getReplyCount());
                }
            }
        });
    }

    private void updateView() {
        // Empty text gives the tertiary color and any other text gives the primary color.
        int color = "".equals(etReply.getText().toString()) ? R.color.colorTertiary : R.color.colorPrimary;

        ivWrite.setColorFilter(ContextCompat.getColor(getActivity(), color));
    }

    private void addReplyContent(ReplyData data) {
        // Rows are not built when the fragment is detached, so late page callbacks add nothing.
        if(getContext() != null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            final View view = inflater.inflate(R.layout.adapter_reply, llReplyContent, false);
            TextView tvNickname = view.findViewById(R.id.tvNickname);
            TextView tvUserIdx = view.findViewById(R.id.tvUserIdx);
            TextView tvContent = view.findViewById(R.id.tvContent);
            ImageView ivDelete = view.findViewById(R.id.ivDelete);
            ImageView ivHeart = view.findViewById(R.id.ivHeart);
            TextView tvDate = view.findViewById(R.id.tvDate);

            tvNickname.setText(data.nickname);
            // A user_idx of 12 is shown as " #12", with a leading space.
            tvUserIdx.setText(String.format(" #%d", data.user_idx));
            tvContent.setText(data.content);
            Calendar calendar = HttpModel.parseDateFormat(data.registration_date);
            // The server date is parsed by HttpModel and then shown in the device's default
            // date-time format.
            DateFormat dateTimeInstance = DateFormat.getDateTimeInstance();
            tvDate.setText(dateTimeInstance.format(calendar.getTime()));

            // A my value of 1 shows the delete icon and hides the heart; any other value does the
            // reverse.
            if (data.my == 1) {
                ivDelete.setVisibility(View.VISIBLE);
                ivHeart.setVisibility(View.GONE);
            } else {
                ivDelete.setVisibility(View.GONE);
                ivHeart.setVisibility(View.VISIBLE);
            }

            ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    RequestParams params = HttpModel.defaultRequestParams(getContext());
                    // The server removes the reply by its idx; on failure the row is left in
                    // place.
                    params.put("reply_idx", data.idx);
                    HttpModel.post(getContext(), HTTP_PATH.REMOVE_REPLY, params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            // removes the whole reply row, not the delete button
                            llReplyContent.removeView(view);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                        }
                    });
                }
            });

            // Index 0 puts each new row at the top of the container.
            llReplyContent.addView(view, 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keeps the order number across recreation so onViewCreated can read it back.
        outState.putInt(HTTP_KEY_SET.KEY_ORDER_NUM, order_num);
    }
}
