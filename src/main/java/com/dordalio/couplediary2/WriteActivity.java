/*
 * Shows one diary entry, identified by order_num, together with its question and its neighbours.
 * load posts order_num to SELECT_DIARY_HISTORY, puts the returned question in the header, and
 * pushes it into the shared DiaryBoardModel. It then rebuilds historyList as Bundles of order
 * number, registration date and question index. selectDiary swaps in a WriteFragment for the
 * chosen entry and fills the previous, current and next labels from historyList. A rating dialog
 * posts the current question_idx as good or bad. The screen reloads on the reload button, on a
 * receiver update, and on a success result from QuestionsActivity.
 */
package com.dordalio.couplediary2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.dordalio.couplediary2.fragments.WriteFragment;
import com.dordalio.couplediary2.models.DiaryBoardModel;
import com.dordalio.couplediary2.models.HTTP_KEY_SET;
import com.dordalio.couplediary2.models.HttpModel;
import com.dordalio.library.utils.SingletonContainer;

import cz.msebera.android.httpclient.Header;

import java.text.DateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WriteActivity extends BaseLockActivity {

	public static final String KEY_ORDER_NUM = "order_num";
	/**
	 * The value -1 means no number was supplied. It is still sent to the server as-is.
	 */
	private int order_num = -1;
	
	private TextView tvQuestion;
	private ImageView ivBack;
	private ImageView ivQuestionsChange;
	private ImageView ivReload;
	/**
	 * Stays null until the first response that has a "history" key. selectDiary and setOrderText
	 * both index into it.
	 */
	private Bundle[] historyList = null;
	/**
	 * Set only when a history item matches order_num. While it is -1, both rating buttons do
	 * nothing.
	 */
	private int question_idx = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write);

		tvQuestion = findViewById(R.id.tvQuestion);
		ivBack = findViewById(R.id.ivBack);
		ivQuestionsChange = findViewById(R.id.ivQuestionsChange);
		ivReload = findViewById(R.id.ivReload);

		if (savedInstanceState != null) {
			// Restored from the value saved in onSaveInstanceState, so the same entry reloads
			// after the activity is recreated.
			order_num = savedInstanceState.getInt(KEY_ORDER_NUM);
		} else {
			order_num = getIntent().getIntExtra(KEY_ORDER_NUM, -1);
		}
		initialize();
	}

	private void initialize() {
		ivReload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				load();
			}
		});
		ivQuestionsChange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(WriteActivity.this,
						QuestionsActivity.class);
				// QuestionsActivity receives the number under the HTTP_KEY_SET key, not under this
				// class's KEY_ORDER_NUM.
				i.putExtra(HTTP_KEY_SET.KEY_ORDER_NUM, order_num);
				startActivityForResult(i, 0);
			}
		});
		findViewById(R.id.tvRate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog dialog = new AlertDialog.Builder(WriteActivity.this)//
						.setTitle(R.string.rate_question)//
						.setMessage(tvQuestion.getText())//
						.setNeutralButton(R.string.bad, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (question_idx > -1) {
									RequestParams params = HttpModel.defaultRequestParams(WriteActivity.this);
									params.put("target_idx", question_idx);
									HttpModel.post(WriteActivity.this, HTTP_PATH.QUESTION_BAD, params, new TextHttpResponseHandler() {
										@Override
										public void onSuccess(int statusCode, Header[] headers, String responseString) {
											Toast.makeText(WriteActivity.this, R.string.thank_you_feedback, Toast.LENGTH_SHORT).show();
										}
										// A failed rating post is ignored, with no message to the
										// user.
										@Override
										public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
										}
									});
								}
							}
						}).setNegativeButton(android.R.string.cancel, null)//
						.setPositiveButton(R.string.good, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (question_idx > -1) {
									RequestParams params = HttpModel.defaultRequestParams(WriteActivity.this);
									params.put("target_idx", question_idx);
									HttpModel.post(WriteActivity.this, HTTP_PATH.QUESTION_GOOD, params, new TextHttpResponseHandler() {
										@Override
										public void onSuccess(int statusCode, Header[] headers, String responseString) {
											Toast.makeText(WriteActivity.this, R.string.thank_you_feedback, Toast.LENGTH_SHORT).show();
										}
										@Override
										public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
										}
									});
								}
							}
						}).create();
				dialog.show();
			}
		});
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		load();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// checkAppraisal runs after the default back handling has started.
		checkAppraisal();
	}
	
	@Override
	public void onReceiverViewUpdate() {
		super.onReceiverViewUpdate();
		// The receiver's update triggers a full refetch from the server.
		load();
	}

	private void load() {
		RequestParams params = HttpModel.defaultRequestParams(this);
		params.put(KEY_ORDER_NUM, order_num);
		HttpModel.post(this//
				, HTTP_PATH.SELECT_DIARY_HISTORY//
				, params//
				, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						try {
							DiaryBoardModel model = SingletonContainer.getInstance(DiaryBoardModel.class);

							String question = response.getString("question");
							tvQuestion.setText(question);
							// Keeps the shared board model's question for this entry in step with
							// what is shown here.
							model.changeQuestion(order_num, question);
							
							// If "history" is missing, historyList and the fragment keep their
							// previous state.
							if (response.has("history")) {
								JSONArray history = response.getJSONArray("history");
								Bundle bundle;
								historyList = new Bundle[history.length()];
								
								int currentIndex = -1;
								for (int i = 0; i < history.length(); i++) {
									JSONObject obj = history.getJSONObject(i);

									bundle = new Bundle();
									// This local order_num shadows the field, so the match below
									// has to name WriteActivity.this.order_num explicitly.
									int order_num = obj.getInt(KEY_ORDER_NUM);
									bundle.putInt(KEY_ORDER_NUM, order_num);
									bundle.putString("registration", obj.getString("registration"));
									int questionIdx = obj.getInt("question_idx");
									bundle.putInt("question_idx", questionIdx);

									if (order_num == WriteActivity.this.order_num) {
										currentIndex = i;
										question_idx = questionIdx;
									}


									historyList[i] = bundle;
								}
								// If no item matched, currentIndex is still -1. selectDiary then
								// shows a toast and leaves the screen.
								selectDiary(currentIndex);
							}
						} catch (JSONException e) {
							// Parse errors are only logged, so fields set before the failure, such
							// as the question text, stay updated.
							e.printStackTrace();
						}
					}
				});
	}
	
	private void selectDiary(int currentIndex) {
		Bundle bundle;
		try {
			if (currentIndex > -1 && //
					currentIndex < historyList.length) {
				bundle = historyList[currentIndex];
				
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				WriteFragment fragment = new WriteFragment();
				// The fragment gets a copy, so changes it makes to its arguments do not touch the
				// historyList entry.
				Bundle viewBundle = (Bundle) bundle.clone();
				fragment.setArguments(viewBundle);
				ft.replace(R.id.flDiary, fragment);
				ft.commit();
				// previous, current and next entries of the history
				setOrderText(findViewById(R.id.tvOrderNumPrev)//
						, findViewById(R.id.tvOrderDatePrev)//
						, currentIndex + 1//
						, true);
				// The middle label is the current entry and is not clickable. With currentIndex 2,
				// the "prev" label shows historyList[3] and the "next" label shows historyList[1].
				setOrderText(findViewById(R.id.tvOrderNum)//
						, findViewById(R.id.tvOrderDate)//
						, currentIndex//
						, false);
				setOrderText(findViewById(R.id.tvOrderNumNext)//
						, findViewById(R.id.tvOrderDateNext)//
						, currentIndex - 1//
						, true);
			} else {
				// An out-of-range index, including -1 from load, means the entry was not found, so
				// the activity closes.
				Toast.makeText(this, R.string.exist_diary, Toast.LENGTH_SHORT).show();
				onBackPressed();
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	private void setOrderText(TextView tvOrderNum, TextView tvOrderDate, final int index, boolean clickable) {
		Bundle bundle = null;
		// An index one past either end, such as -1 or historyList.length, leaves bundle null.
		// Those labels stay blank and cannot be clicked.
		if (index > -1 && index < historyList.length) {
			bundle = historyList[index]; 
		}
		
		final View layout = (View) tvOrderNum.getParent();
		tvOrderNum.setText("");
		tvOrderDate.setText("");
		// The old listener is cleared first, so a slot that became empty no longer navigates.
		layout.setOnClickListener(null);
		
		if (bundle != null) {
			int order_num = bundle.getInt(KEY_ORDER_NUM);
			Calendar date = HttpModel.parseDateFormat(bundle.getString("registration"));
			DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);

			// The shown number is one-based: a stored order_num of 4 appears as "5".
			tvOrderNum.setText(String.format("%d", order_num + 1));
			tvOrderDate.setText(format.format(date.getTime()));
			
			if (clickable) {
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Moving to a neighbour reuses historyList without a server call. The
						// field order_num and question_idx are left unchanged.
						selectDiary(index);
					}
				});
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The list is reloaded only when QuestionsActivity returns its success code. Any other
		// result leaves the screen as it is.
		if (resultCode == QuestionsActivity.REQUEST_SUCCESS) {
			load();
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate, so a recreated activity shows the same entry.
		outState.putInt(KEY_ORDER_NUM, order_num);
	}
}
