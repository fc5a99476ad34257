/*
 * Supplies three pager pages in order: settings at 0, weather at 1 and camera at 2, each built
 * fresh through its newInstance. getCount keeps the pager to those three positions; any other
 * index would yield null.
 */
package ru.zennoto.abnormalweather.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import ru.zennoto.abnormalweather.CameraFragment;
import ru.zennoto.abnormalweather.SettingsFragment;
import ru.zennoto.abnormalweather.WeatherFragment;

public class WeatherPagerAdapter extends FragmentPagerAdapter {

    public WeatherPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        Fragment fragment = null;
        switch (i) {
            case 0:
                fragment = SettingsFragment.newInstance();
            break;
            case 1:
                fragment = WeatherFragment.newInstance();
            break;
            case 2:
                fragment = CameraFragment.newInstance();
            break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return 3;
    }

    
}
