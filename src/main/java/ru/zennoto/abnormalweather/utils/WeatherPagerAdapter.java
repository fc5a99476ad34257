package ru.zennoto.abnormalweather.utils;

import android.support.v4.b.l;
import android.support.v4.b.q;
import android.support.v4.b.u;

import ru.zennoto.abnormalweather.CameraFragment;
import ru.zennoto.abnormalweather.SettingsFragment;
import ru.zennoto.abnormalweather.WeatherFragment;

/**
 * Three fixed pages: settings, weather and camera.
 */
public class WeatherPagerAdapter extends u {

    public WeatherPagerAdapter(q fm) {
        super(fm);
    }

    @Override
    public l a(int i) {
        // Positions outside 0-2 return null.
        l fragment = null;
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
    public int b() {
        return 3;
    }

    
}
