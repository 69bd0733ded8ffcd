/*
 * Question list that asks the server for the "popularity" list type and shows the popularity
 * title. Everything else comes from QuestionsModel.
 */
package com.dordalio.couplediary2.models;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.dordalio.couplediary2.R;

public class PopularityQuestionsModel extends QuestionsModel {
    public String getTitle(Context context) {
        return context.getString(R.string.popularity);
    }

    @Override
    protected RequestParams defaultRequestParams(Context context) {
        RequestParams requestParams = HttpModel.defaultRequestParams(context);
        requestParams.put("list_type", "popularity");
        return requestParams;
    }
}
