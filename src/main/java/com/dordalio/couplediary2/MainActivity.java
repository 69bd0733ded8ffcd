/*
 * Main diary screen: it takes the DiaryBoardModel from SingletonContainer, wires the header
 * buttons and the list, then runs checkConnection. That request fills the couple connection
 * fragment and stores the connection index in the model. It then takes one path: nextQuestion when
 * the server's now and order dates fall on different days, load when they do not, or emptyDiary
 * when there is no connection. The index in the model is the switch that updateList reads, so
 * refreshes from resume, delete and next question depend on checkConnection having set it.
 * Progress is shown before the request, and each success or failure path ends by hiding it.
 */
package com.dordalio.couplediary2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.dordalio.couplediary2.adapters.DiaryAdapter;
import com.dordalio.couplediary2.components.ProgressViewGroup;
import com.dordalio.couplediary2.fragments.ConnectionCoupleFragment;
import com.dordalio.couplediary2.fragments.RegistrationPasswordFragmentDialog;
import com.dordalio.couplediary2.models.DiaryBoardModel;
import com.dordalio.couplediary2.models.HTTP_KEY_SET;
import com.dordalio.couplediary2.models.HttpModel;
import com.dordalio.couplediary2.models.datas.DiaryItemData;
import com.dordalio.couplediary2.push.MyFirebaseInstanceIDService;
import com.dordalio.library.listeners.EndlessScrollListener;
import com.dordalio.library.models.BaseBoardModel;
import com.dordalio.library.utils.SingletonContainer;

import cz.msebera.android.httpclient.Header;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the connection fragment's listener so that a completed pairing calls onUpdateCouple
 * here.
 */
public class MainActivity extends BaseLockActivity implements ConnectionCoupleFragment.OnConnectionCoupleFragmentListener {
    private ImageView ivSettings;
    private ImageView ivLock;
    private ImageView ivReload;
    private ImageView ivBell;
    private ProgressViewGroup pvDiaryList;
    private ListView lvDiaryList;
    private RelativeLayout rlNextQuestion;

    /**
     * Adapter behind lvDiaryList; load and updateList refill it, and onLoadMore appends to it.
     */
    private DiaryAdapter diaryAdapter;
    private DiaryBoardModel diaryBoardModel;
    /**
     * Kept as a field so load and updateList can call clear on it after they replace the adapter
     * contents.
     */
    private EndlessScrollListener endlessScrollListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Fetched before initialize because the listeners and the first checkConnection call all
        // go through this model.
        diaryBoardModel = SingletonContainer.getInstance(DiaryBoardModel.class);

        pvDiaryList = findViewById(R.id.pvDiaryList);
        lvDiaryList = findViewById(R.id.lvDiaryList);
        ivReload = findViewById(R.id.ivReload);
        rlNextQuestion = findViewById(R.id.rlNextQuestion);
        ivSettings = findViewById(R.id.ivSettings);
        ivLock = findViewById(R.id.ivLock);
        ivBell = findViewById(R.id.ivBell);
        initialize();
    }

    private void initialize() {
        ivBell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getBaseContext(), NotificationListActivity.class));
            }
        });
        ivSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivityForResult(intent, SettingsActivity.REQUEST_CODE);
            }
        });

        lvDiaryList.setAdapter(diaryAdapter = new DiaryAdapter(this));
        diaryAdapter.setOnDiaryListener(new DiaryAdapter.OnDiaryListener() {
            @Override
            public void onDelete(final int order_num) {
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(R.string.delete_msg)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                RequestParams requestParams = HttpModel.defaultRequestParams(MainActivity.this);
                                requestParams.put("order_num", order_num);

                                HttpModel.post(MainActivity.this, HTTP_PATH.REMOVE_DIARY, requestParams,
                                        new JsonHttpResponseHandler() {
                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                                try {
                                                    // The order number removed locally is the one echoed
                                                    // in the response, not the captured order_num.
                                                    // updateList then reloads the list from the model.
                                                    diaryBoardModel.remove(response.getInt("order_num"));
                                                    updateList();
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }, new HttpModel.HttpFailureMessageHandler() {
                                            @Override
                                            public boolean onFailure(Context context, int statusCode) {
                                                // A 401 shows the failure toast and a 409 is
                                                // silenced, both returning true; any other code is
                                                // passed to the base handler.
                                                switch (statusCode) {
                                                    case 401:
                                                        Toast.makeText(context, R.string.fail_remove, Toast.LENGTH_SHORT).show();
                                                        return true;
                                                    case 409:
                                                        return true;
                                                    default:
                                                        return super.onFailure(context, statusCode);
                                                }
                                            }
                                        });
                            }
                        })
                        .create().show();
            }
        });
        lvDiaryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                DiaryItemData diaryItemData = diaryAdapter.getItem(i);
                if (diaryItemData != null) {

                    Intent intent;
                    // Entries already shown open WriteActivity with just the order number. Other
                    // entries open EffectActivity, which is passed the question text and its index
                    // as well.
                    if (diaryItemData.isShown()) {
                        //이동
                        intent = new Intent(MainActivity.this, WriteActivity.class);
                        intent.putExtra(HTTP_KEY_SET.KEY_ORDER_NUM, diaryItemData.order_num);
                    } else {
                        //연출 화면
                        intent = new Intent(MainActivity.this, EffectActivity.class);
                        intent.putExtra(HTTP_KEY_SET.KEY_QUESTION, diaryItemData.question);
                        intent.putExtra(HTTP_KEY_SET.KEY_QUESTION_IDX, diaryItemData.question_idx);
                        intent.putExtra(HTTP_KEY_SET.KEY_ORDER_NUM, diaryItemData.order_num);
                    }
                    startActivity(intent);
                }
            }
        });

        lvDiaryList.setOnScrollListener(endlessScrollListener = new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                // Each page request appends its items to the adapter when it completes. The
                // boolean handed back to the scroll listener is hasNext, read once nextLoad
                // returns.
                diaryBoardModel.nextLoad(MainActivity.this, new BaseBoardModel.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(ArrayList<?> items) {
                        diaryAdapter.addAll((ArrayList<DiaryItemData>) items);
                    }
                });
                return diaryBoardModel.hasNext();
            }
        });

        ivReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the model first means checkConnection rebuilds the board from scratch
                // instead of adding to old pages.
                diaryBoardModel.clear();
                checkConnection();
            }
        });

        rlNextQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextQuestion();
            }
        });

        ivLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty saved password means no lock is set, so the tap opens the registration
                // dialog. Otherwise, saving an empty password removes the lock and the icon is
                // refreshed.
                if ("".equals(getSavedPassword())) {
                    RegistrationPasswordFragmentDialog dialog = new RegistrationPasswordFragmentDialog();
                    dialog.show(getSupportFragmentManager(), "");
                } else {
                    savePassword("");
                    updateLockIconUpdate();
                    Toast.makeText(MainActivity.this, R.string.unlock_msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // checkConnection only starts an asynchronous request here; the lock icon and the token
        // upload below do not wait for its result.
        checkConnection();
        updateLockIconUpdate();
        // 토큰저장.
        tokenUpdate();

    }

    /**
     * Uploads the stored push token only when it is non-null and non-empty, and passes no response
     * handler.
     */
    private void tokenUpdate() {
        String pushToken = MyFirebaseInstanceIDService.getPushToken(this);
        if (pushToken != null && !"".equals(pushToken)) {
            RequestParams params = HttpModel.defaultRequestParams(this);
            params.put("push_registration_id", pushToken);
            HttpModel.post(this, HTTP_PATH.UPDATE_USER_PUSH_ID, params, null);
        }
    }

    private void nextQuestion() {
        // Scrolls to the top, then asks the server to advance to the next question. On success the
        // model is cleared and updateList reloads it; on failure only the progress view is hidden,
        // and the current list stays.
        lvDiaryList.smoothScrollToPosition(0);
        HttpModel.post(MainActivity.this, HTTP_PATH.NEXT_DIARY, HttpModel.defaultRequestParams(this), new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                diaryBoardModel.clear();
                updateList();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                pvDiaryList.hideProgress();
            }
        });
    }

    private void checkConnection() {
        /**
         * 1. 접속상태를 체크하고 연결 화면을 갱신한다.
         * 2. 연결되어 있으면 질문 날짜가 지났을 때 다음 질문을 받고, 아니면 기존 데이터를 불러온다.
         */
        pvDiaryList.showProgress();
        // The progress view shown above is hidden on every outcome: the load paths hide it when
        // their data arrives, emptyDiary hides it directly, and JSON or HTTP errors hide it in the
        // catch and failure handlers.
        HttpModel.post(this, HTTP_PATH.CHECK_CONNECTION, HttpModel.defaultRequestParams(this), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // 앱 이용자 닉네임
                    Bundle bundle = new Bundle();
                    bundle.putString(ConnectionCoupleFragment.KEY_NICKNAME, response.getString("nickname"));
                    bundle.putString(ConnectionCoupleFragment.KEY_CONNECTION_CODE, response.getString("connection_code"));
                    ArrayList<String> linkedUserNicknames = new ArrayList<>();
                    // The user list key is optional; without it the fragment receives an empty
                    // list rather than no list.
                    if (response.has("connection_user_list")) {
                        JSONArray connectionUserList = response.getJSONArray("connection_user_list");
                        for (int i = 0; i < connectionUserList.length(); i++) {
                            linkedUserNicknames.add(connectionUserList.getJSONObject(i).getString("nickname"));
                        }
                    }
                    bundle.putStringArrayList(ConnectionCoupleFragment.KEY_CONNECTION_USER_LIST, linkedUserNicknames);
                    // The fragment is replaced on each successful check, so it shows the nickname,
                    // code and users from the latest response.
                    setFragment(R.id.flConnection, ConnectionCoupleFragment.newInstance(bundle));

                    // -1 stands for no connection. If the key is missing, the model keeps its old
                    // index, but the branch below calls emptyDiary, which resets it to -1.
                    int connection_idx = -1;
                    if (response.has("connection_idx")) {
                        connection_idx = response.getInt("connection_idx");
                        setConnectionIdx(connection_idx);
                    }
                    if (connection_idx > -1) {
                        Calendar now = null, order_date = null;
                        // If either timestamp is missing, both stay null and the check falls
                        // through to load.
                        if (response.has("now") && response.has("order_date")) {
                            now = HttpModel.parseDateFormat(response.getString("now"));
                            order_date = HttpModel.parseDateFormat(response.getString("order_date"));
                        }
                        // Only the calendar day counts here. Both dates are formatted with the
                        // default date-only format, so two times on the same day give equal
                        // strings and load runs, while a change of day triggers nextQuestion.
                        DateFormat format = DateFormat.getDateInstance();
                        if (now != null && order_date != null && !format.format(now.getTime()).equals(format.format(order_date.getTime()))) {
                            nextQuestion();

                        } else {
                            load();
                        }
                        // The next-question bar is visible only while connected; emptyDiary hides
                        // it again.
                        rlNextQuestion.setVisibility(View.VISIBLE);
                    } else {
                        emptyDiary();
                    }
                } catch (JSONException e) {
                    pvDiaryList.hideProgress();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                pvDiaryList.hideProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                pvDiaryList.hideProgress();
            }
        });
    }

    /**
     * Puts the screen in the unconnected state. With the index at -1, later updateList calls only
     * clear the adapter.
     */
    protected void emptyDiary() {
        pvDiaryList.hideProgress();
        rlNextQuestion.setVisibility(View.GONE);
        setConnectionIdx(-1);
        diaryBoardModel.clear();
        diaryAdapter.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after onCreate, when checkConnection
        // may not have set the index yet.
        updateList();
    }

    public void updateList() {
        if (diaryBoardModel.getConnectionIdx() > -1) {
            pvDiaryList.showProgress();
            // Unlike load, this path shows the progress view itself, and it resets the scroll
            // listener after refilling the adapter.
            diaryBoardModel.accept(this, new BaseBoardModel.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(ArrayList<?> items) {
                    diaryAdapter.clear();
                    diaryAdapter.addAll((ArrayList<DiaryItemData>) items);
                    pvDiaryList.hideProgress();
                    endlessScrollListener.clear();
                }
            });
        } else {
            diaryAdapter.clear();
        }
    }

    private void load() {
        // Does not show progress itself; it relies on checkConnection having shown it, and hides
        // it once the items arrive.
        diaryBoardModel.load(this, new BaseBoardModel.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(ArrayList<?> items) {
                endlessScrollListener.clear();
                diaryAdapter.clear();
                diaryAdapter.addAll((ArrayList<DiaryItemData>) items);
                pvDiaryList.hideProgress();
            }
        });
    }

    @Override
    public void onReceiverViewUpdate() {
        // After the base class update, the full connection check runs again so that the fragment
        // and the list follow the new state.
        super.onReceiverViewUpdate();
        checkConnection();
    }

    public void setConnectionIdx(int connectionIdx) {
        // Writes into the shared model, where updateList and emptyDiary read and reset it.
        diaryBoardModel.setConnectionIdx(connectionIdx);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SettingsActivity.REQUEST_CODE:
                // Only a returned intent changes anything. Its nickname is written into the
                // existing fragment's argument bundle and the fragment redraws; with no fragment
                // in flConnection, nothing changes.
                if (data != null) {
                    String nickname = data.getStringExtra(SettingsActivity.KEY_NICKNAME);
                    ConnectionCoupleFragment f = (ConnectionCoupleFragment) getSupportFragmentManager().findFragmentById(R.id.flConnection);
                    if (f != null) {
                        Bundle bundle = f.getArguments();
                        bundle.putString(ConnectionCoupleFragment.KEY_NICKNAME, nickname);
                        f.setArguments(bundle);
                        f.updateView();
                    }
                }
                break;

        }
    }

    private void setFragment(int viewId, Fragment fragment) {
        FragmentTransaction transaction = null;
        try {
            // Committing after the activity state has been saved throws IllegalStateException,
            // which can happen when a network response arrives late. The catch below drops that
            // replacement.
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(viewId, fragment);
            transaction.commit();
        } catch (IllegalStateException e) {
            // 상태 저장 이후의 교체는 무시한다.
        }
    }

    /**
     * Called by the connection fragment once pairing completes: the screen checks the connection
     * again, hides the soft keyboard, and confirms with a toast.
     */
    @Override
    public void onUpdateCouple() {
        /**
         * 접속완료 시 해당 화면은 refresh 되게 한다.
         */
        checkConnection();
        // getCurrentFocus is null when no view holds focus, and then there is no window token to
        // hide the keyboard from.
        View focusLayout = getCurrentFocus();
        if (focusLayout != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusLayout.getWindowToken(), 0);
        }
        Toast.makeText(this, R.string.connected_msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPasswordUnlock() {
        // After the base class handles the unlock, the lock icon is refreshed to match the saved
        // password.
        super.onPasswordUnlock();
        updateLockIconUpdate();
    }

    private void updateLockIconUpdate() {
        // An empty saved password shows the open lock; any other value shows the closed lock.
        int drawableResId = ("".equals(getSavedPassword()) ? R.drawable.icon_lock_open : R.drawable.icon_lock);
        ivLock.setImageResource(drawableResId);
    }
}
