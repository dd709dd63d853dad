package com.selnotia.waclpgmonitor;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Pages of the main ViewPager: the panels main.xml declares inside R.id.viewpager, handed back as
 * they were inflated, so every view of them exists from onCreate on.
 */
public class CustomPagerAdapter extends PagerAdapter {

    View[] Pages;

    public CustomPagerAdapter(Context context)
    {
        ViewPager pager = ((Activity) context).findViewById(R.id.viewpager);
        Pages = new View[pager.getChildCount()];
        for(int i=0;i<Pages.length;i++)
            Pages[i] = pager.getChildAt(i);
    }

    @Override
    public int getCount() {
        return Pages.length;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        return Pages[position];
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The pages stay in the pager: they are declared in the layout, not made here.
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
