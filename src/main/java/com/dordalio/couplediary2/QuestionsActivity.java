/*
 * Shows a paged list of questions from one of four question sources, which the user cycles through
 * with the prev and next arrows, and sends the question the user picks back to the server together
 * with order_num. accept() reloads the first page of the current source into the adapter and
 * resets the EndlessScrollListener, and the scroll listener then appends later pages through
 * nextLoad. The selected language code is pushed into every source before a reload. Switching
 * language, switching source and returning via onResume all end in accept(). Writing, editing,
 * deleting and liking go to the server through HttpModel. Picking a question sets REQUEST_SUCCESS
 * as the result and finishes the activity once the server accepts it.
 */
package com.dordalio.couplediary2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.dordalio.couplediary2.models.HTTP_KEY_SET;
import com.dordalio.couplediary2.models.HttpModel;
import com.dordalio.couplediary2.models.LatelyQuestionsModel;
import com.dordalio.couplediary2.models.MyQuestionsModel;
import com.dordalio.couplediary2.models.PopularityQuestionsModel;
import com.dordalio.couplediary2.models.QuestionLanguage;
import com.dordalio.couplediary2.models.QuestionsModel;
import com.dordalio.couplediary2.models.datas.QuestionData;
import com.dordalio.library.listeners.EndlessScrollListener;
import com.dordalio.library.models.BaseBoardModel;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionsActivity extends BaseActivity {

    /**
     * Result code passed to setResult once the server accepts the chosen question, so the caller
     * can tell a completed pick from a plain back press.
     */
    public static final int REQUEST_SUCCESS = 1000;
    private ArrayAdapter<QuestionData> questionDataArrayAdapter;
    private ListView lvQuestions;
    /**
     * Sent as "order_num" with the chosen question. It stays -1 when the launching intent carries
     * no such extra.
     */
    private int order_num = -1;
    private EndlessScrollListener endlessScrollListener;
    /**
     * Language code given to new and edited questions and to every source. initialize replaces it
     * through setQuestionLanguage with the R.string.language resource, so "en" holds only until
     * then.
     */
    private String selectedLanguageCode = "en";
    private TextView tvLanguage;
    private ImageView ivWrite;
    private TextView tvTitle;
    /**
     * The fixed array of four sources indexed by questionsModelIdx. The prev and next arrows wrap
     * around at both ends.
     */
    private QuestionsModel[] questionsModelList = {
            new PopularityQuestionsModel(),
            new LatelyQuestionsModel(),
            new QuestionsModel(),
            new MyQuestionsModel(),
    };
    private int questionsModelIdx = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questions);
        // On first launch order_num is read from the intent. On recreation it is read from the
        // bundle written in onSaveInstanceState, so it survives configuration changes.
        if (savedInstanceState == null) {
            order_num = getIntent().getIntExtra(HTTP_KEY_SET.KEY_ORDER_NUM, -1);
        } else {
            order_num = savedInstanceState.getInt(HTTP_KEY_SET.KEY_ORDER_NUM);
        }
        initialize();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(HTTP_KEY_SET.KEY_ORDER_NUM, order_num);
        super.onSaveInstanceState(outState);
    }

    private QuestionsModel getQuestionsModel() {
        return questionsModelList[questionsModelIdx];
    }

    private void prevQuestionsModel() {
        // Pre-decrement, then wrap. With four sources, going back from index 0 lands on index 3.
        if (--questionsModelIdx < 0) {
            questionsModelIdx = questionsModelList.length - 1;
        }
        // Resets the listener's paging state so the new source starts counting pages from its
        // first page. The null check covers calls made before initialize assigns the listener.
        if (endlessScrollListener != null) {
            endlessScrollListener.clear();
        }
        accept();
    }

    private void nextQuestionsModel() {
        // Pre-increment, then wrap. Going forward from index 3 returns to 0.
        if (++questionsModelIdx >= questionsModelList.length) {
            questionsModelIdx = 0;
        }
        if (endlessScrollListener != null) {
            endlessScrollListener.clear();
        }
        accept();
    }

    private void initialize() {
        lvQuestions = findViewById(R.id.lvQuestions);
        tvLanguage = findViewById(R.id.tvLanguage);
        ivWrite = findViewById(R.id.ivWrite);
        tvTitle = findViewById(R.id.tvTitle);

        findViewById(R.id.ivPrev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prevQuestionsModel();
            }
        });
        findViewById(R.id.ivNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextQuestionsModel();
            }
        });
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Rows are inflated by hand from adapter_question, so the resource id 0 given to
        // ArrayAdapter is never used for view creation. Listeners are attached again on every
        // getView because a recycled row may now show a different QuestionData.
        lvQuestions.setAdapter(questionDataArrayAdapter = new ArrayAdapter<QuestionData>(this, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.adapter_question, parent, false);
                }
                final QuestionData questionData = getItem(position);

                final TextView tvQuestion = convertView.findViewById(R.id.tvQuestion);
                ImageView ivGood = convertView.findViewById(R.id.ivGood);
                ImageView ivEdit = convertView.findViewById(R.id.ivEdit);
                final TextView tvGood = convertView.findViewById(R.id.tvGood);
                ivGood.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        RequestParams params = HttpModel.defaultRequestParams(QuestionsActivity.this);
                        params.put("target_idx", questionData.idx);
                        // Like request. The server's response text is written straight into this
                        // row's tvGood as the new count, with no list reload.
                        HttpModel.post(QuestionsActivity.this, HTTP_PATH.QUESTION_GOOD, params, new TextHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                                tvGood.setText(responseString);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                            }
                        });
                    }
                });
                ivEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getContext() != null) {

                            AlertDialog dialog = new AlertDialog.Builder(getContext())
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AlertDialog alertDialog = (AlertDialog) dialog;

                                            EditText etQuestion = alertDialog.findViewById(R.id.etQuestion);
                                            CheckBox cbPublic = alertDialog.findViewById(R.id.cbPublic);
                                            // Empty text closes the dialog without a request.
                                            // Otherwise the row's QuestionData is changed in
                                            // place, so the list object holds the new content
                                            // before the server answers.
                                            if (!"".equals(etQuestion.getText().toString())) {
                                                questionData.content = etQuestion.getText().toString();
                                                // checked public box maps to type 0, otherwise 1
                                                questionData.type = cbPublic.isChecked() ? 0 : 1;
                                                questionData.language = selectedLanguageCode;

                                                // questionData comes from the loaded list here, so
                                                // writeQuestion includes its question_idx when that
                                                // index is positive.
                                                writeQuestion(questionData, new JsonHttpResponseHandler() {
                                                    @Override
                                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                                        super.onSuccess(statusCode, headers, response);
                                                        // All four sources are cleared, not just the current
                                                        // one, since the changed question may be cached in
                                                        // any of them. accept then reloads only the current
                                                        // source.
                                                        for (QuestionsModel questionsModel : questionsModelList) {
                                                            questionsModel.clear();
                                                        }
                                                        accept();
                                                    }
                                                });
                                            }
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            RequestParams params = HttpModel.defaultRequestParams(QuestionsActivity.this);
                                            params.put("question_idx", questionData.idx);
                                            // Delete request keyed by question_idx. On success it
                                            // takes the same clear-all-then-accept path as an
                                            // edit.
                                            HttpModel.post(QuestionsActivity.this, HTTP_PATH.REMOVE_QUESTION, params, new JsonHttpResponseHandler() {
                                                @Override
                                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                                    super.onSuccess(statusCode, headers, response);
                                                    for (QuestionsModel questionsModel : questionsModelList) {
                                                        questionsModel.clear();
                                                    }
                                                    accept();
                                                }
                                            });
                                        }
                                    })
                                    .setView(R.layout.dialog_question_insert).create();
                            // The fields of the dialog layout are looked up only after show(),
                            // once the setView layout has been inflated into the dialog.
                            dialog.show();

                            EditText etQuestion = dialog.findViewById(R.id.etQuestion);
                            TextView tvDialogLanguage = dialog.findViewById(R.id.tvLanguage);
                            CheckBox cbPublic = dialog.findViewById(R.id.cbPublic);
                            etQuestion.setText(questionData.content);
                            // Displays the language stored with the question. Saving writes
                            // selectedLanguageCode into the question, not this displayed value.
                            tvDialogLanguage.setText(questionData.language);
                            // Type 0 checks the box, matching the mapping used when saving.
                            cbPublic.setChecked(questionData.type == 0);
                        }
                    }
                });
                // Both icons are hidden first because the row may be recycled. Then own questions
                // (my == 1) show the edit icon and all others show the like icon, so exactly one
                // of the two is visible.
                ivEdit.setVisibility(View.GONE);
                ivGood.setVisibility(View.GONE);
                if (questionData.my == 1) {
                    ivEdit.setVisibility(View.VISIBLE);
                } else {
                    ivGood.setVisibility(View.VISIBLE);
                }
                tvQuestion.setText(questionData.content);
                tvGood.setText(String.format("%d", questionData.good));
                return convertView;
            }
        });
        // Tapping a row submits that question as the pick through setQuestionIdx, which closes the
        // activity on success.
        lvQuestions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                QuestionData questionData = questionDataArrayAdapter.getItem(position);
                if (questionData != null) {
                    setQuestionIdx(questionData.idx);
                }
            }
        });
        // Asks the current source for its next page and appends it when the load completes. The
        // return value is read from hasNext right after nextLoad is called, and tells the listener
        // whether more pages may follow.
        lvQuestions.setOnScrollListener(endlessScrollListener = new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                getQuestionsModel().nextLoad(QuestionsActivity.this, new BaseBoardModel.OnLoadCompleteListener() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onLoadComplete(ArrayList<?> items) {
                        questionDataArrayAdapter.addAll((ArrayList<QuestionData>) items);
                    }
                });
                return getQuestionsModel().hasNext();
            }
        });
        tvLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds display names in parallel with the codes array. idx starts at 0, so when
                // the selected code is not in the list the first entry is preselected.
                final String[] languageList = getResources().getStringArray(R.array.language_list);
                String[] languageItemList = new String[languageList.length];
                int idx = 0;
                String code = selectedLanguageCode;
                for (int i = 0; i < languageList.length; i++) {
                    String language = languageList[i];
                    languageItemList[i] = QuestionLanguage.getDisplay(language);
                    if (code.equals(language)) {
                        idx = i;
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(QuestionsActivity.this);
                builder.setSingleChoiceItems(languageItemList, idx, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes the same codes array, mapping the tapped display name back
                        // to its code.
                        setQuestionLanguage(languageList[which]);
                        dialog.dismiss();
                    }
                })
                        .setNegativeButton(R.string.cancel, null);
                builder.show();
            }
        });
        ivWrite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog = new AlertDialog.Builder(QuestionsActivity.this)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AlertDialog alertDialog = (AlertDialog) dialog;

                                EditText etQuestion = alertDialog.findViewById(R.id.etQuestion);
                                CheckBox cbPublic = alertDialog.findViewById(R.id.cbPublic);
                                if (!"".equals(etQuestion.getText().toString())) {
                                    QuestionData questionData = new QuestionData();
                                    questionData.content = etQuestion.getText().toString();
                                    questionData.type = cbPublic.isChecked() ? 0 : 1;
                                    questionData.language = selectedLanguageCode;

                                    writeQuestion(questionData, new JsonHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                            super.onSuccess(statusCode, headers, response);
                                            try {
                                                // The server returns the new question's
                                                // question_idx, which is submitted as the pick at
                                                // once, so writing a question also selects it and
                                                // closes the screen on success. A missing key only
                                                // logs the exception and the activity stays open.
                                                setQuestionIdx(response.getInt("question_idx"));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .setView(R.layout.dialog_question_insert).create();
                dialog.show();
                TextView tvDialogLanguage = dialog.findViewById(R.id.tvLanguage);
                // A new question's dialog shows the currently selected language code, the same
                // code the save writes.
                tvDialogLanguage.setText(selectedLanguageCode);
            }
        });
        // Sets the starting language from resources, which also performs the first accept().
        // onResume then calls accept again.
        setQuestionLanguage(getString(R.string.language));
    }

    /**
     * question_idx is included only when idx is positive. The caller supplies the handler so that
     * the edit and create paths can react differently to the same request.
     */
    private void writeQuestion(QuestionData questionData, JsonHttpResponseHandler responseHandler) {
        RequestParams params = HttpModel.defaultRequestParams(QuestionsActivity.this);
        if (questionData.idx > 0) {
            params.put("question_idx", questionData.idx);
        }
        params.put("content", questionData.content);
        params.put("type", questionData.type);
        params.put("language", questionData.language);
        HttpModel.post(QuestionsActivity.this, HTTP_PATH.WRITE_QUESTION, params, responseHandler);
    }

    /**
     * Sends the chosen question with order_num. Success sets REQUEST_SUCCESS and finishes; on
     * failure the activity stays open.
     */
    private void setQuestionIdx(int questionIdx) {
        RequestParams params = HttpModel.defaultRequestParams(this);
        params.put("question_idx", questionIdx);
        params.put("order_num", order_num);
        HttpModel.post(QuestionsActivity.this, HTTP_PATH.CHANGE_QUESTION, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                setResult(REQUEST_SUCCESS);
                finish();
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

            }
        });
    }

    /**
     * Stores the code, pushes it into each source so later loads and pages use it, updates the
     * label and reloads the current source.
     */
    protected void setQuestionLanguage(String code) {
        selectedLanguageCode = code;
        for (QuestionsModel questionsModel : questionsModelList) {
            questionsModel.setLanguage(code);
        }
        tvLanguage.setText(QuestionLanguage.getDisplay(code));
        accept();
    }

    /**
     * Refetches the current source every time the activity returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        accept();
    }

    /**
     * The title is guarded by a null check on tvTitle, which initialize assigns. The completion
     * callback clears the adapter and the scroll listener before adding, so each result replaces
     * the list rather than appending, and paging restarts from the first page.
     */
    private void accept() {
        if (tvTitle != null) {
            tvTitle.setText(getQuestionsModel().getTitle(QuestionsActivity.this));
        }
        getQuestionsModel().accept(QuestionsActivity.this, new BaseBoardModel.OnLoadCompleteListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onLoadComplete(ArrayList<?> items) {
                questionDataArrayAdapter.clear();
                endlessScrollListener.clear();
                questionDataArrayAdapter.addAll((ArrayList<QuestionData>) items);
            }
        });
    }
}
