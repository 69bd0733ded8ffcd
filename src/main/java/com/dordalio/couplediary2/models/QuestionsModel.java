/*
 * Paged list of questions in a chosen language. Subclasses change only the title and the extra
 * request parameters. load calls the overridable defaultRequestParams, adds the page and language,
 * and hands the parsed "data" array to the listener. Changing the language drops the cached pages.
 */
package com.dordalio.couplediary2.models;

import android.content.Context;

import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dordalio.couplediary2.HTTP_PATH;
import com.dordalio.couplediary2.R;
import com.dordalio.couplediary2.models.datas.QuestionData;
import com.dordalio.library.models.BaseBoardModel;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionsModel extends BaseBoardModel<QuestionData> {
    /**
     * Defaults to "en" until setLanguage is called.
     */
    private String languageCode = "en";

    /**
     * Clears before storing the new code, and only when the code differs, so setting the same
     * language again keeps the loaded pages.
     */
    public void setLanguage(String languageCode) {
        if (!this.languageCode.equals(languageCode))
            clear();

        this.languageCode = languageCode;
    }

    public String getTitle(Context context) {
        return context.getString(R.string.best_questions);
    }

    public String getLanguageCode() {
        return this.languageCode;
    }

    protected RequestParams defaultRequestParams(Context context) {
        return HttpModel.defaultRequestParams(context);
    }

    @Override
    protected void load(Context context, int offset, final OnLoadCompleteListener onLoadCompleteListener) {
        RequestParams requestParams = defaultRequestParams(context);
        requestParams.put("page", offset);
        // Uses the same key as the "language" entry from HttpModel.defaultRequestParams, so the
        // model's code is sent in its place.
        requestParams.put("language", this.languageCode);
        HttpModel.post(context, HTTP_PATH.SELECT_QUESTIONS, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Gson gson = new Gson();
                    QuestionsModel.this.setTotalPage(response.getInt("totalPage"));
                    // A JSONException is printed and the listener is not called. A null listener
                    // is allowed.
                    QuestionData[] list = gson.fromJson(response.getString("data"), QuestionData[].class);
                    if (onLoadCompleteListener != null)
                        onLoadCompleteListener.onLoadComplete(new ArrayList<>(Arrays.asList(list)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
