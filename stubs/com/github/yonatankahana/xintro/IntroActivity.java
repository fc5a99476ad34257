// Stand-in for the intro library's activity, which no registry serves: shows each screen in
// turn; a tap advances, and it finishes after the last.
package com.github.yonatankahana.xintro;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IntroActivity extends Activity {
    static final String IMAGES = "images";
    static final String TEXTS = "texts";
    private int[] images;
    private String[] texts;
    private int shown;
    private ImageView image;
    private TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        images = getIntent().getIntArrayExtra(IMAGES);
        texts = getIntent().getStringArrayExtra(TEXTS);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        image = new ImageView(this);
        text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        root.addView(image, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(text);
        root.setOnClickListener(v -> {
            shown++;
            show();
        });
        setContentView(root);
        show();
    }

    /** Shows the current screen, or finishes after the last. */
    private void show() {
        if (images == null || shown >= images.length) {
            finish();
            return;
        }
        image.setImageResource(images[shown]);
        text.setText(texts[shown]);
    }
}
