/*
 * Supplies the three pages of a pager: NewHomeFragment at position 0, StoreFragment at 1 and
 * UserFragment at 2.
 */
package com.dradafen.usmart.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dradafen.usmart.fragment.NewHomeFragment;
import com.dradafen.usmart.fragment.StoreFragment;
import com.dradafen.usmart.fragment.UserFragment;

public class FragmentAdapter1 extends FragmentPagerAdapter {
    public FragmentAdapter1(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls getItem only when it holds no fragment for a position, so
        // each call builds a new instance; other positions return null, but getCount keeps the
        // pager within 0 to 2.
        Fragment fragment = null ;
        switch (position){
            case 0:
                fragment = new NewHomeFragment();
                break;
            case 1:
                fragment = new StoreFragment();
                break;
            case 2:
                fragment = new UserFragment();
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 3;
    }
}
