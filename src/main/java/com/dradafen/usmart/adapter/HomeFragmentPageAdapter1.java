/*
 * Feeds three pages to a pager: DeviceFragment1 at position 0, SceneFragment1 at 1 and
 * GroupFragment1 at 2.
 */
package com.dradafen.usmart.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dradafen.usmart.fragment.DeviceFragment1;
import com.dradafen.usmart.fragment.GroupFragment1;
import com.dradafen.usmart.fragment.SceneFragment1;

public  class HomeFragmentPageAdapter1 extends FragmentPagerAdapter {

 public HomeFragmentPageAdapter1(FragmentManager fm) {
        super(fm);
 }

 //得到每个页面
 @Override
 public Fragment getItem(int position) {
        // A fresh fragment is created only when the pager has none cached for that position; any
        // position other than 0 to 2 returns null, and the count of three keeps the pager from
        // asking for one.
        Fragment fragment = null;
        switch (position){
                case 0:
                        fragment =  new DeviceFragment1();
                        break;
                case 1:
                        fragment = new SceneFragment1();
                        break;
                case 2:
                        fragment = new GroupFragment1();
                        break;
        }
        return fragment;
 }

 //返回页面个数
 @Override
 public int getCount() {
  return 3;
 }
}
