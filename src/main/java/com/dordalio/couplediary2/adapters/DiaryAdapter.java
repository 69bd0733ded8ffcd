/*
 * Binds each DiaryItemData to a freshly inflated diary row. The row shows a day number, the
 * question and the short-format registration date, and wrote_num and isShown() choose which icons
 * appear. Tapping the delete icon sends the item's order_num to whatever listener was set through
 * setOnDiaryListener; with no listener set, the tap does nothing.
 */
package com.dordalio.couplediary2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dordalio.couplediary2.R;
import com.dordalio.couplediary2.models.HttpModel;
import com.dordalio.couplediary2.models.datas.DiaryItemData;

import java.text.DateFormat;
import java.util.Calendar;

public class DiaryAdapter extends ArrayAdapter<DiaryItemData> {

    private OnDiaryListener onDiaryListener = null;

    public DiaryAdapter(@NonNull Context context) {
        super(context, 0);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_diary, parent, false);

        final DiaryItemData data = getItem(position);
        Calendar calendar = HttpModel.parseDateFormat(data.registration);
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

        TextView tvQuestion = view.findViewById(R.id.tvQuestion);
        TextView tvRegistration = view.findViewById(R.id.tvRegistration);
        TextView tvOrderNum = view.findViewById(R.id.tvOrderNum);
        ImageView ivDelete = view.findViewById(R.id.ivDelete);
        ImageView ivHeart = view.findViewById(R.id.ivHeart);
        ImageView ivNoContent = view.findViewById(R.id.ivNoContent);

        // The day number wraps every 365 entries: order_num 0 shows 1, 364 shows 365, and 365
        // shows 1 again.
        tvOrderNum.setText(String.format("%d", (data.order_num % 365) + 1));
        tvQuestion.setText(data.question);
        tvRegistration.setText(dateFormat.format(calendar.getTime()));

        // When wrote_num is 0, only the delete icon shows; any other value hides it and hands the
        // heart to checkHeart.
        if (data.wrote_num == 0) {
            ivDelete.setVisibility(View.VISIBLE);

            ivHeart.setVisibility(View.GONE);
        } else {
            ivDelete.setVisibility(View.GONE);
            checkHeart(ivHeart, data);
        }

        // Exactly one of the question text and the no-content image is visible, chosen by
        // isShown().
        if (data.isShown()) {
            tvQuestion.setVisibility(View.VISIBLE);

            ivNoContent.setVisibility(View.GONE);
        } else {
            tvQuestion.setVisibility(View.GONE);

            ivNoContent.setVisibility(View.VISIBLE);
        }

        // data is final, so each click handler keeps its own row's item, and onDiaryListener is
        // read at click time, so a listener set after the rows are drawn still gets the tap.
        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onDiaryListener != null) {
                    onDiaryListener.onDelete(data.order_num);
                }
            }
        });

        return view;
    }

    /**
     * Shows the full heart when wrote_num is above 1, and the left-half heart for any other value
     * (1 in the path from getView).
     */
    private void checkHeart(ImageView ivHeart, DiaryItemData data) {
        ivHeart.setVisibility(View.VISIBLE);
        if(data.wrote_num > 1) {
            ivHeart.setImageResource(R.drawable.icon_heart);
        } else {
            ivHeart.setImageResource(R.drawable.icon_heart_left);
        }
    }

    public void setOnDiaryListener(OnDiaryListener onDiaryListener) {
        this.onDiaryListener = onDiaryListener;
    }

    public interface OnDiaryListener {
        void onDelete(int orderNum);
    }
}
