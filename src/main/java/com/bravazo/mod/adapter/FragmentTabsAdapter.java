/*
 * Creates, reattaches and detaches pager pages through one fragment transaction per pager update.
 * instantiateItem and destroyItem add to the shared transaction, and finishUpdate commits it and
 * runs it at once, so the pages' views exist before the pager matches them in isViewFromObject.
 * setUp wires an adapter into a layout that has a pager and a tab strip.
 */
package com.bravazo.mod.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.bravazo.mod.R;

/**
 * Pages of a ViewPager that are framework fragments. They live in the given (child) fragment
 * manager, tagged by pager id and position, so a rebuilt pager finds the same fragments again.
 */
public class FragmentTabsAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    private final String[] titles;
    private final Fragment[] pages;
    /**
     * Open from the first instantiateItem or destroyItem call of an update until finishUpdate;
     * null otherwise.
     */
    private FragmentTransaction transaction;

    public FragmentTabsAdapter(FragmentManager fragmentManager, String[] titles, Fragment... pages) {
        this.fragmentManager = fragmentManager;
        this.titles = titles;
        this.pages = pages;
    }

    /**
     * Puts the pages into the `pager` of rootView and their titles into its `tabs`.
     */
    public static ViewPager setUp(View rootView, FragmentManager fragmentManager, String[] titles, Fragment... pages) {
        // rootView must contain views with the ids pager and tabs.
        ViewPager pager = (ViewPager) rootView.findViewById(R.id.pager);
        pager.setAdapter(new FragmentTabsAdapter(fragmentManager, titles, pages));
        ((TabLayout) rootView.findViewById(R.id.tabs)).setupWithViewPager(pager);
        return pager;
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // titles must have at least as many entries as pages.
        return titles[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        // The tag combines container id and position, e.g. "page:<id>:2", so a fragment the
        // manager already holds for that slot is found again instead of adding pages[position]
        // twice.
        String tag = "page:" + container.getId() + ":" + position;
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            // Attaching a detached fragment rebuilds its view without creating a new fragment.
            transaction.attach(fragment);
        } else {
            fragment = pages[position];
            transaction.add(container.getId(), fragment, tag);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        // Detach keeps the fragment and its state in the manager, so instantiateItem can attach it
        // again under its tag.
        transaction.detach((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // commitAllowingStateLoss does not throw when the host state has already been saved;
            // executePendingTransactions then runs the transaction right away.
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches only once its fragment has created a view, which finishUpdate ensures by
        // running the transaction.
        return ((Fragment) object).getView() == view;
    }
}
