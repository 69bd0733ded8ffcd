/*
 * Pages one WriteFragment per Bundle in the array given to setDataList, and hands that Bundle to
 * the fragment as its arguments. Until an array is set, getCount is 0 and the pager shows no
 * pages.
 */
package com.dordalio.couplediary2.adapters;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.dordalio.couplediary2.fragments.WriteFragment;

public class DiaryViewPagerAdapter extends FragmentStatePagerAdapter {
    private Bundle[] dataList = null;

    public DiaryViewPagerAdapter(@NonNull FragmentManager fm) {
        super(fm);
    }

    /**
     * The array reference is stored as given, and notifyDataSetChanged together with
     * getItemPosition returning POSITION_NONE makes the pager rebuild every page.
     */
    public void setDataList(Bundle[] dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        WriteFragment fragment = new WriteFragment();
        fragment.setArguments(dataList[position]);
        return fragment;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Pages made from the old array are dropped and made again from the new one.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return dataList != null ? dataList.length : 0;
    }
}
