/*
 * Shows a progress page whose weather icon swings back and forth with the rotate animation until
 * the page goes away; CameraFragment shows it while a shot is being saved.
 */
package ru.zennoto.abnormalweather;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.github.pwittchen.weathericonview.WeatherIconView;

public class ProgressFragment extends Fragment {

    public ProgressFragment() {
        // Required empty public constructor
    }


    public static ProgressFragment newInstance() {
        return new ProgressFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_in_progress, container, false);

        WeatherIconView progressBar = rootView.findViewById(R.id.in_progress_bar);

        Animation an = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
        // With REVERSE each repeat plays backwards, so the icon swings back instead of jumping to
        // its start.
        an.setRepeatMode(Animation.REVERSE);
        an.setRepeatCount(Animation.INFINITE);
        progressBar.startAnimation(an);

        return rootView;
    }
}
