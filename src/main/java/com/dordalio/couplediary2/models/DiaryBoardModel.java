/*
 * Holds the paged list of diary items for one connection index, built on BaseBoardModel's cached
 * dataList. load posts the page and connection index and hands the parsed list to the base class's
 * listener. The other methods edit the cached items in place, so screens can reflect a change
 * without reloading.
 */
package com.dordalio.couplediary2.models;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.dordalio.couplediary2.HTTP_PATH;
import com.dordalio.couplediary2.models.datas.DiaryItemData;
import com.dordalio.library.models.BaseBoardModel;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class DiaryBoardModel extends BaseBoardModel<DiaryItemData> {
    /**
     * Stays -1 until setConnectionIdx is called. It is sent with every page request.
     */
    private int connectionIdx = -1;

    /**
     * Clears the cached pages only when the index really changes, so setting the same index again
     * keeps the loaded data.
     */
    public void setConnectionIdx(int connectionIdx) {
        if (this.connectionIdx != connectionIdx) {
            this.connectionIdx = connectionIdx;
            clear();
        }
    }

    public int getConnectionIdx() {
        return connectionIdx;
    }

    @Override
    protected void load(Context context, int offset, final OnLoadCompleteListener onLoadCompleteListener) {
        RequestParams requestParams = HttpModel.defaultRequestParams(context);
        requestParams.put("page", offset);
        requestParams.put("connection_idx", this.connectionIdx);
        // On success the page count and the "list" array are read from the response. A
        // JSONException is printed and the listener is not called. A failure does nothing here
        // beyond what HttpModel.post adds.
        HttpModel.post(context, HTTP_PATH.SELECT_DIARY, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Gson gson = new GsonBuilder().create();
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    DiaryBoardModel.this.setTotalPage(jsonObject.getInt("totalPage"));
                    DiaryItemData[] array = gson.fromJson(jsonObject.getString("list"), DiaryItemData[].class);
                    onLoadCompleteListener.onLoadComplete(new ArrayList<>(Arrays.asList(array)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }
        });
    }

    /**
     * Matches order numbers to the question index modulo 365. For example, order_num 400 and
     * questionIdx 35 both give 35, so that item's question is replaced. Every matching item is
     * changed, not just the first.
     */
    public void changeQuestion(int questionIdx, String question) {
        if (this.dataList != null) {
            for (int i=0; i<this.dataList.size(); ++i) {
                DiaryItemData data = this.dataList.get(i);
                if (data.order_num%365 == questionIdx%365) {
                    data.question = question;
                    this.dataList.set(i, data);
                }
            }
        }
    }

    /**
     * Searches from the end, so if several items share an order number, the one with the highest
     * index is returned. Returns null when there is no match or no list.
     */
    public DiaryItemData findDataByOrderNum(int order_num) {
        if (this.dataList != null) {
            for (int i=dataList.size(); --i > -1;) {
                DiaryItemData data = this.dataList.get(i);
                if (data.order_num == order_num)
                    return data;
            }
        }
        return null;
    }

    public void remove(int order_num) {
        DiaryItemData itemData = findDataByOrderNum(order_num);

        if (this.dataList != null && itemData != null)
            this.dataList.remove(itemData);
    }

    /**
     * Replaces the last item with the same idx and stops. If nothing matches, the list is
     * unchanged.
     */
    public void update(DiaryItemData data) {
        for (int i = dataList.size(); --i > -1;)
            if (dataList.get(i).idx == data.idx) {
                dataList.set(i, data);
                break;
            }
    }
}
