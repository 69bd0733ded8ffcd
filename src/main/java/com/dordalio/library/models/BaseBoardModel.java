/*
 * Holds a paged list of items for a board-style screen, where a subclass supplies the fetch for
 * one page. load restarts from page 0, and nextLoad moves on to the next page while hasNext allows
 * it. Each fetched page is appended to the shared dataList, then handed on to the caller's
 * listener. nowPage and totalPage track the position; subclasses report the page count through
 * setTotalPage.
 */
package com.dordalio.library.models;

import android.content.Context;

import java.util.ArrayList;

public abstract class BaseBoardModel<T> {

    private int totalPage;
    private int nowPage;

    protected ArrayList<T> dataList;

    /**
     * Subclass contract: fetch the zero-based page nowPage and pass its items to the listener.
     * Call setTotalPage if more pages should be reachable.
     */
    protected abstract void load(Context context, int nowPage, OnLoadCompleteListener onLoadCompleteListener);

    public interface OnLoadCompleteListener{
        void onLoadComplete(ArrayList<?> dataList);
    }

    public BaseBoardModel(){
        dataList = null;
        nowPage = 0;
        totalPage = 0;
    }

    public void load(Context context, OnLoadCompleteListener onLoadCompleteListener){
        clear();
        load(context, nowPage, new OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(ArrayList<?> dataList) {
                addAll(dataList);
                // Here dataList is the callback parameter, not the field. The caller gets a
                // shallow copy of just this page, not the accumulated list.
                onLoadCompleteListener.onLoadComplete((ArrayList<?>) dataList.clone());
            }
        });

    }

    public void nextLoad(Context context, final OnLoadCompleteListener onLoadCompleteListener){
        if(hasNext()){
            // The page number is advanced before the fetch starts, so the subclass receives the
            // new page index.
            nowPage++;
            load(context, nowPage, new OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(ArrayList<?> dataList) {
                    addAll(dataList);
                    onLoadCompleteListener.onLoadComplete((ArrayList<?>) dataList.clone());
                }
            });
        }
    }

    /**
     * The cast is unchecked because of erasure. An item of the wrong type is only detected later,
     * when it is read as T.
     */
    @SuppressWarnings("unchecked")
    public void addAll(ArrayList<?> mlist){
        if(dataList == null) dataList = new ArrayList<>();

        for(Object data : mlist){
            dataList.add((T) data);
        }
    }

    public void add(Object object){
        if(dataList == null) dataList = new ArrayList<>();
        dataList.add((T)object);
    }

    public int getCount(){
        if(dataList == null) return 0;
        return dataList.size();
    }

    public T getData(int index){
        return dataList.get(index);
    }

    public void setData(int index, T data){
        dataList.set(index, data);
    }

    public void clear(){
        nowPage = 0;
        dataList = null;
    }

    public void accept(Context context, OnLoadCompleteListener onLoadCompleteListener){
        // Fetches from page 0 when nothing has been loaded yet. Otherwise the accumulated field
        // list itself is passed, not a copy.
        if(dataList == null) load(context, onLoadCompleteListener);
        else onLoadCompleteListener.onLoadComplete(dataList);
    }

    protected void setTotalPage(int totalPage){
        this.totalPage = totalPage;
    }

    public boolean hasNext(){
        // Example: totalPage 3 and nowPage 1 gives 2 < 3, which is true. With nowPage 2 it is
        // false. While totalPage stays 0, there is never a next page.
        return nowPage+1 < totalPage;
    }

}
