/*
 * Animates three child views of an inflated layout in a repeating, staggered bob: each view rises
 * 20 pixels over 400 ms and then falls back. On the first pass, lin1 starts lin2 and lin2 starts
 * lin3 when each reaches the top, and after that each view loops on its own. The context field
 * acts as a running flag: detaching nulls it, and every animation end checks it before scheduling
 * more, so all three loops stop.
 */
package com.garnoro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class Progress extends LinearLayout {

    private Context context;

    /**
     * This constructor leaves the layout uninflated and starts no animation, and context stays
     * null; only the attribute constructor, used when inflating from XML, does these things.
     */
    public Progress(Context context) {
        super(context);
    }

    public Progress(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        inflate(getContext(), R.layout.progress, this);

        animLin(1, true);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        context = null;
    }

    /**
     * An x of 1 picks lin1, 2 picks lin2, and any other value picks lin3. save is true only on the
     * chain's first pass, so lin2 and lin3 start once each, 400 ms apart, and every later call
     * passes false.
     */
    private void animLin(final int x, final boolean save) {

        final View v;
        if (x == 1) {
            v = findViewById(R.id.lin1);
        } else if (x == 2) {
            v = findViewById(R.id.lin2);
        } else {
            v = findViewById(R.id.lin3);
        }

        v.animate().setDuration(400)
                .translationY(-20)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (context == null) {
                            return;
                        }
                        if (x == 1 && save) {
                            animLin(2, true);
                        }
                        if (x == 2 && save) {
                            animLin(3, false);
                        }
                        v.clearAnimation();
                        v.animate().setDuration(400)
                                .translationY(0)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        if (context == null) {
                                            return;
                                        }
                                        v.clearAnimation();
                                        animLin(x, false);
                                    }
                                });
                    }
                });

    }

}
