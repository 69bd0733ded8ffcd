/*
 * Pages one EffectFragment per string in dataList, with the last page a NextEffectFragment. Each
 * page gets its string under the question key and has automatic animation turned off.
 * instantiateItem records each fragment the pager creates or restores, so getFragment can return
 * the page held for a position.
 */
package com.dordalio.couplediary2.adapters;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.dordalio.couplediary2.fragments.EffectFragment;
import com.dordalio.couplediary2.fragments.NextEffectFragment;
import com.dordalio.couplediary2.models.HTTP_KEY_SET;

public class GuideAdapter extends FragmentStatePagerAdapter {
    private Fragment[] fragments;

    private String[] dataList;

    public GuideAdapter(@NonNull FragmentManager fm, String[] dataList) {
        super(fm);

        this.dataList = dataList;

        // One slot per string; a slot stays null until the pager instantiates that page.
        this.fragments = new Fragment[dataList.length];
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        EffectFragment fragment;
        // With three strings, positions 0 and 1 get a plain EffectFragment and position 2 gets
        // NextEffectFragment.
        if(position == dataList.length - 1) {
            fragment = new NextEffectFragment();
        } else {
            fragment = new EffectFragment();
        }

        Bundle bundle = new Bundle();
        bundle.putString(HTTP_KEY_SET.KEY_QUESTION, dataList[position]);
        bundle.putBoolean(EffectFragment.KEY_AUTO_ANIMATION, false);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // The bounds check keeps the cache from overflowing if the pager asks for a position past
        // the slots made in the constructor.
        if(fragments.length > position) {
            fragments[position] = fragment;
        }
        return fragment;
    }

    /**
     * Returns null for a page not yet instantiated; slots are only written in instantiateItem, so
     * a slot keeps its last fragment after the pager removes that page.
     */
    public Fragment getFragment(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return dataList.length;
    }
}
