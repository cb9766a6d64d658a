/*
 * Draws a warning badge in the top-right corner of its bounds when a family member's location is
 * older than one day, and draws nothing otherwise. The badge is chosen once, in the constructor,
 * and is sized against the current bounds on each draw.
 */
package com.miritec.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;

public class BadgeDrawable extends Drawable {
    private static final String LOG_TAG = "BadgeDrawable";

    /**
     * Null when the member's location is recent enough; draw then does nothing.
     */
    private Drawable badge;

    public BadgeDrawable(Context context, FamilyMember member) {
        // warn when the member's location is older than one day
        if (!member.showOnMap(86400000L)) {
            badge = context.getResources().getDrawable(R.drawable.icon_warning_sml);
        }
    }

    @Override
    public void draw(Canvas canvas) {

        if (badge != null) {
            Rect bounds = new Rect(getBounds());
            // The badge is shrunk to half the bounds height when its height is more than half; for
            // example, bounds 40 high and a 30x30 badge give a scale of 20/30, so a 20x20 badge is
            // drawn at the top-right.
            if (badge.getIntrinsicHeight() * 2 > bounds.height()) {
                float desiredScale = (bounds.height() / 2f) / (float) badge.getIntrinsicHeight();
                bounds.left = bounds.right - (int) Math.floor(desiredScale * badge.getIntrinsicWidth());
                bounds.bottom = bounds.top + (int) Math.floor(desiredScale * badge.getIntrinsicHeight());
            } else {
                badge.getIntrinsicWidth();
                badge.getIntrinsicHeight();
                // Smaller badges keep their own size and are shifted 5 px past the right edge; for
                // example, a 16-wide badge spans from right-11 to right+5.
                int overlapWidth = 5;
                bounds.left = bounds.right - badge.getIntrinsicWidth() + overlapWidth;
                bounds.right += overlapWidth;
                bounds.bottom = bounds.top + badge.getIntrinsicHeight();
            }
            badge.setBounds(bounds);
            badge.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return 0;
    }

}
