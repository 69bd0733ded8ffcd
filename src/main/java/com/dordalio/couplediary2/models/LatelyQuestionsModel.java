/*
 * Question list that asks the server for the "lately" list type and shows the lately title.
 * Everything else comes from QuestionsModel.
 */
package com.dordalio.couplediary2.models;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.dordalio.couplediary2.R;

public class LatelyQuestionsModel extends QuestionsModel {
    public String getTitle(Context context) {
        return context.getString(R.string.lately);
    }

    @Override
    protected RequestParams defaultRequestParams(Context context) {
        RequestParams requestParams = HttpModel.defaultRequestParams(context);
        requestParams.put("list_type", "lately");
        return requestParams;
    }
}
