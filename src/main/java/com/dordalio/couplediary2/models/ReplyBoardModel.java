/*
 * Holds the paged replies for one diary order number. load posts the page and order number,
 * records the total page count and reply count, and passes the parsed "list" to the base listener.
 * getReplyCount returns the count from the most recent successful load.
 */
package com.dordalio.couplediary2.models;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dordalio.couplediary2.HTTP_PATH;
import com.dordalio.couplediary2.models.datas.ReplyData;
import com.dordalio.library.models.BaseBoardModel;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplyBoardModel extends BaseBoardModel<ReplyData> {

    private int order_num = -1;
    private int replyCount = 0;

    /**
     * Clears the cached pages only when the order number changes.
     */
    public void setOrderNum(int order_num) {
        if (this.order_num != order_num) {
            this.order_num = order_num;
            clear();
        }
    }

    @Override
    protected void load(Context context, int offset, final OnLoadCompleteListener onLoadCompleteListener) {
        RequestParams requestParams = HttpModel.defaultRequestParams(context);
        requestParams.put("page", offset);
        requestParams.put("order_num", order_num);
        HttpModel.post(context, HTTP_PATH.SELECT_REPLY, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Gson gson = new GsonBuilder().create();

                try {
                    ReplyBoardModel.this.setTotalPage(response.getInt("totalPage"));
                    // Updated on each successful page load, so getReplyCount shows the server's
                    // latest total.
                    ReplyBoardModel.this.replyCount = response.getInt("reply_count");
                    ReplyData[] replies = gson.fromJson(response.getString("list"), ReplyData[].class);
                    onLoadCompleteListener.onLoadComplete(new ArrayList<>(Arrays.asList(replies)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public int getReplyCount() {
        return this.replyCount;
    }
}
