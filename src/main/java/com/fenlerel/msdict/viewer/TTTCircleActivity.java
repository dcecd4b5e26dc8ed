/*
 * Shows a small pulsing circle window near the top-left corner. Tapping it looks up the text from
 * the "ttt-text" extra through DictionaryManager and closes the window. If it is not tapped, it
 * closes itself after five seconds. onCreate starts the animation and the timer, and
 * onAttachedToWindow moves the window once it is attached.
 */
package com.fenlerel.msdict.viewer;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.fenlerel.msdict.viewer.config.DictionaryManager;

public class TTTCircleActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView circleIcon;
    private String tttText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ttt_circle);

        circleIcon = findViewById(R.id.imageCircleIcon);

        if (circleIcon != null) {
            circleIcon.setOnClickListener(this);
        }

        if (getIntent().hasExtra("ttt-text")) {
            tttText = getIntent().getStringExtra("ttt-text");
        }

        RelativeLayout circleLayout = findViewById(R.id.pulse_circle);
        // The cast requires pulse_circle's background to be an AnimationDrawable, otherwise
        // onCreate throws a ClassCastException.
        AnimationDrawable animation = (AnimationDrawable) circleLayout.getBackground();
        animation.start();

        setTitle(" ");

        // After 5000 ms the activity finishes itself, unless it is already finishing, for example
        // after a tap.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (!isFinishing()) {
                    try {
                        finish();
                    } catch (Exception e) {

                    }
                }
            }
        }, 5000);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        View v = this.getWindow().getDecorView();

        // The decor view only has window layout params once it is attached, which is why the
        // window is repositioned here rather than in onCreate.
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();

        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.x = 10;       // new position
        lp.y = 0;

        // Assigning flags replaces every flag the window had with FLAG_WATCH_OUTSIDE_TOUCH alone.
        lp.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        this.getWindowManager().updateViewLayout(v, lp);
    }

    @Override
    public void onClick(View v) {
        if (v == circleIcon) {
            // A tap does nothing when the extra was missing or empty, which leaves the five-second
            // timer to close the window.
            if (!TextUtils.isEmpty(tttText)) {
                DictionaryManager.getInstance(this).searchWord(this, tttText);
                finish();
            }
        }
    }
}
