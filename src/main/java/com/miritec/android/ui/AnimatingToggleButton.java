/*
 * A toggle button that briefly swaps its left compound drawable for a given icon using spin-out
 * and spin-in animations, then swaps the original drawables back after a delay. The shared state
 * is the cached original drawables and the running animation. flipToIcon spins out, stores the
 * originals, shows the icon and calls flipIn. When flipIn ends with the icon showing, flipBack
 * runs 5000 ms later: it spins out, restores the originals, clears the cache and calls flipIn once
 * more. That last flipIn ends the sequence because the cache is empty. abort cancels the animation
 * and restores the drawables whenever the view is hidden or the checked state changes.
 */
package com.miritec.android.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ToggleButton;

import com.miritec.android.safetymap.R;

public class AnimatingToggleButton extends ToggleButton {
    /**
     * Original left, top, right and bottom drawables while the icon is shown; null means the
     * button shows its own drawables, and flipBack and abort both use that as their signal.
     */
    private Drawable[] cachedCompoundDrawables;
    /**
     * Animation now running, or null; abort cancels it through this field.
     */
    private Animation currentAnimation;

    public AnimatingToggleButton(Context context) {
        super(context);
    }

    public AnimatingToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void flipToIcon(final Drawable drawable) {
        if (!isChecked()) {
            // A non-null cache means the icon is already shown, so a second request is ignored
            // until flipBack or abort clears it.
            if (cachedCompoundDrawables == null) {
                currentAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.spin_out);
                currentAnimation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        currentAnimation = null;
                        // The view may have been hidden while spinning out; abort then restores
                        // the drawables and no icon is swapped in.
                        if (!isShown()) {
                            abort();
                        } else {
                            // The originals are saved before the icon replaces them so that
                            // flipBack or abort can put all four back.
                            cachedCompoundDrawables = getCompoundDrawables();
                            setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                            flipIn();
                        }
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                startAnimation(currentAnimation);
            }
        }
    }

    private void flipIn() {
        currentAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.spin_in);
        currentAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                currentAnimation = null;
                if (!isShown()) {
                    abort();
                } else if (cachedCompoundDrawables != null) {
                    // This branch runs only after the icon was swapped in; after flipBack has
                    // cleared the cache, the final spin-in stops here without scheduling another
                    // flip.
                    postDelayed(new Runnable() {
                        public void run() {
                            flipBack();
                        }
                    }, 5000);
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(currentAnimation);
    }

    /**
     * The delayed runnable can fire after the view is hidden or after abort has cleared the cache;
     * abort then leaves things unchanged.
     */
    private void flipBack() {
        if (isShown() && cachedCompoundDrawables != null) {
            currentAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.spin_out);
            currentAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    currentAnimation = null;
                    if (isShown() && cachedCompoundDrawables != null) {
                        setCompoundDrawablesWithIntrinsicBounds(cachedCompoundDrawables[0], cachedCompoundDrawables[1], cachedCompoundDrawables[2], cachedCompoundDrawables[3]);
                        // The cache is cleared before flipIn so that its end handler sees null and
                        // does not schedule another flip.
                        cachedCompoundDrawables = null;
                        flipIn();
                    } else {
                        abort();
                    }
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
            startAnimation(currentAnimation);
        } else {
            abort();
        }
    }

    @Override
    public void setChecked(boolean checked) {
        // Only a real change of state stops the flip sequence; setting the same value leaves a
        // running animation alone.
        if (checked != isChecked()) {
            abort();
        }
        super.setChecked(checked);
    }

    private void abort() {
        if (currentAnimation != null) {
            // Animation.cancel() exists only above this API level, so older devices just drop the
            // reference and the listener still runs.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
                currentAnimation.cancel();
            }
            currentAnimation = null;
        }
        if (cachedCompoundDrawables != null) {
            setCompoundDrawablesWithIntrinsicBounds(cachedCompoundDrawables[0], cachedCompoundDrawables[1], cachedCompoundDrawables[2], cachedCompoundDrawables[3]);
            cachedCompoundDrawables = null;
        }
    }

}
