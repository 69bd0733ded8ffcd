/*
 * Guide carousel: a ViewPager of six pages whose texts alternate between three guide texts and the
 * guide question, with a circle indicator bound to it. Each time a page is selected, the animation
 * of its EffectFragment starts. The first page is started through a post, so the pager has created
 * its fragments first.
 */
package com.dordalio.couplediary2;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.dordalio.couplediary2.adapters.GuideAdapter;
import com.dordalio.couplediary2.fragments.EffectFragment;

import me.relex.circleindicator.CircleIndicator;

public class GuideActivity extends BaseActivity {

    private CircleIndicator indicator;
    private ViewPager vpGuide;
    private GuideAdapter guideAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guide);

        indicator = findViewById(R.id.indicator);
        vpGuide = findViewById(R.id.vpGuide);

        // ViewPager raises limits below 1 to 1, so neighbouring pages are still built.
        vpGuide.setOffscreenPageLimit(0);
        vpGuide.setAdapter(guideAdapter = new GuideAdapter(getSupportFragmentManager()
                , new String[] {getString(R.string.guide_0), getString(R.string.guide_question)
            , getString(R.string.guide_1), getString(R.string.guide_question)
            , getString(R.string.guide_2), getString(R.string.guide_question)}));

        vpGuide.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                startFragmentAnimation(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        vpGuide.post(new Runnable() {
            @Override
            public void run() {
                startFragmentAnimation(0);
            }
        });

        indicator.setViewPager(vpGuide);
    }

    private void startFragmentAnimation(int position) {
        // The null check skips positions for which the adapter returns no fragment.
        EffectFragment effectFragment = (EffectFragment) guideAdapter.getFragment(position);

        if (effectFragment != null) {
            effectFragment.startAni();
        }
    }
}
