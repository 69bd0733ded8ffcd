/*
 * Shows an EffectFragment for one diary question and, on the first tap, replaces itself with
 * WriteActivity for the same order number. The question text, question index and order number come
 * from intent extras on first creation (the ints default to -1) and from the saved state after
 * recreation. toArgsBundle packs them both for the fragment and for onSaveInstanceState, so the
 * same keys round-trip. Creating the screen also marks the matching entry in the shared
 * DiaryBoardModel as shown.
 */
package com.dordalio.couplediary2;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentTransaction;

import com.dordalio.couplediary2.fragments.EffectFragment;
import com.dordalio.couplediary2.models.DiaryBoardModel;
import com.dordalio.couplediary2.models.HTTP_KEY_SET;
import com.dordalio.couplediary2.models.datas.DiaryItemData;
import com.dordalio.library.utils.SingletonContainer;

public class EffectActivity extends BaseActivity {

    private String question;
    private int question_idx = -1;
    private int order_num = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_effect);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        EffectFragment fragment = new EffectFragment();

        // onSaveInstanceState always writes all three keys, so this restore branch finds them.
        if (savedInstanceState != null) {
            question = savedInstanceState.getString(HTTP_KEY_SET.KEY_QUESTION);
            question_idx = savedInstanceState.getInt(HTTP_KEY_SET.KEY_QUESTION_IDX);
            order_num = savedInstanceState.getInt(HTTP_KEY_SET.KEY_ORDER_NUM);
        }
        else {
            question = getIntent().getStringExtra(HTTP_KEY_SET.KEY_QUESTION);
            question_idx = getIntent().getIntExtra(HTTP_KEY_SET.KEY_QUESTION_IDX, -1);
            order_num = getIntent().getIntExtra(HTTP_KEY_SET.KEY_ORDER_NUM, -1);
        }

        fragment.setArguments(toArgsBundle());

        ft.replace(R.id.flContent, fragment);
        ft.commit();

        // order_num이 같은 아이템이 있으면 shown = 1 로 수정
        DiaryBoardModel diaryBoard = SingletonContainer.getInstance(DiaryBoardModel.class);
        int size = diaryBoard.getCount();

        // Starts at count-1, walks down to 0 and stops at the first match, so if several entries
        // share an order_num only the highest-indexed one is updated. An empty board runs zero
        // times.
        while (--size > -1) {
            DiaryItemData data = diaryBoard.getData(size);

            if (data.order_num == order_num) {
                data.shown = 1;
                diaryBoard.setData(size, data);
                break;
            }
        }
    }

    private Bundle toArgsBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(HTTP_KEY_SET.KEY_QUESTION, question);
        bundle.putInt(HTTP_KEY_SET.KEY_QUESTION_IDX, question_idx);
        bundle.putInt(HTTP_KEY_SET.KEY_ORDER_NUM, order_num);

        return bundle;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent only receives touches that no view consumed; lifting a finger here
        // moves on to writing.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            goWriteActivity();
        }

        return super.onTouchEvent(event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putAll(toArgsBundle());
    }

    protected void goWriteActivity() {
        Intent intent = new Intent(this, WriteActivity.class);
        intent.putExtra(HTTP_KEY_SET.KEY_ORDER_NUM, order_num);

        // finish() takes effect after this method returns, so WriteActivity still starts and this
        // screen is not kept behind it.
        finish();
        startActivity(intent);
    }

}
