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
        Fragment fragment = null ;
        switch (position){
            case 0:
                NewHomeFragment homeFragment = new NewHomeFragment();
                fragment = homeFragment;
                break;
            case 1:
                StoreFragment storeFragment = new StoreFragment();
                fragment = storeFragment;
                break;
            case 2:
                UserFragment userFragment = new UserFragment();
                fragment = userFragment;
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 3;
    }
}
