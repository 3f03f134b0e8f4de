/*
 * Two-page pager adapter, with MyShareFragment at position 0 and ShareToMeFragment at 1.
 */
package com.dradafen.usmart.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dradafen.usmart.fragment.MyShareFragment;
import com.dradafen.usmart.fragment.ShareToMeFragment;

public class ShareFragmentAdapter extends FragmentPagerAdapter {

    public ShareFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a new fragment for the requested position; positions other than 0 and 1
        // return null, which getCount keeps the pager from requesting.
        Fragment fragment = null;
        switch (position){
            case 0:
                fragment = new MyShareFragment();
                break;
            case 1:
                fragment = new ShareToMeFragment();
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
