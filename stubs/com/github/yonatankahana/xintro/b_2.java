// Stand-in for the intro library's builder, which no registry serves: Intent for IntroActivity.
package com.github.yonatankahana.xintro;

import android.content.Context;
import android.content.Intent;

import com.github.yonatankahana.xintro.b.a.a;

import java.util.List;

public class b_2 {
    private final Context context;
    private List<a> screens;

    private b_2(Context context) {
        this.context = context;
    }

    public static b_2 a(Context context) {
        return new b_2(context);
    }

    public b_2 a(List<a> screens) {
        this.screens = screens;
        return this;
    }

    public Intent a() {
        int[] images = new int[screens.size()];
        String[] texts = new String[images.length];
        for (int i = 0; i < images.length; i++) {
            images[i] = screens.get(i).image;
            texts[i] = screens.get(i).text;
        }
        return new Intent(context, IntroActivity.class)
                .putExtra(IntroActivity.IMAGES, images)
                .putExtra(IntroActivity.TEXTS, texts);
    }
}
