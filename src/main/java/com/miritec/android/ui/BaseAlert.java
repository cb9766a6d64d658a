/*
 * A title-less, cancelable dialog built on a transparent style. It lets subclasses show or hide a
 * progress wheel, a message text and a button, all found by id in the content layout. Subclasses
 * may pass their own layout to onCreate, but it must use the same ids for these helpers to find
 * the views.
 */
package com.miritec.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.utils.Log;

public class BaseAlert extends Dialog {
    private static final String LOG_TAG = "BaseAlert";

    public BaseAlert(Context context) {
        super(context, R.style.TransparentDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        // With no layout given, the default alert layout is used.
        onCreate(icicle, R.layout.base_alert);
    }

    /**
     * Subclasses call this with their own layout; its views need the base alert ids.
     */
    protected void onCreate(Bundle icicle, int resId) {
        super.onCreate(icicle);
        setContentView(resId);
    }

    /**
     * Hides the progress wheel.
     */
    protected void hideProgress() {
        try {
            // No cast is made here, so any view with this id is hidden.
            View uiProgress = this.findViewById(R.id.base_alert_progress);
            if (uiProgress != null) {
                uiProgress.setVisibility(View.GONE);
            }
        } catch (ClassCastException e) {
            Log.e(LOG_TAG, "Exception thrown attempting to hide progress");
        }
    }

    /**
     * Get the progress wheel.
     */
    protected ProgressBar getProgress() {
        // Returns null when the layout has no such id; the cast throws if the view is not a
        // ProgressBar, since this getter does not catch that.
        ProgressBar uiProgress = (ProgressBar) findViewById(R.id.base_alert_progress);
        return uiProgress;
    }

    /**
     * Hide the message view.
     */
    protected void hideMessage() {
        try {
            // A wrong view type only gets logged here, while getMessage would throw.
            TextView uiMessage = (TextView) this.findViewById(R.id.base_alert_message);
            if (uiMessage != null) {
                uiMessage.setVisibility(View.GONE);
            }
        } catch (ClassCastException e) {
            Log.e(LOG_TAG, "Exception thrown attempting to hide message");
        }
    }

    /**
     * Get the message view. 
     */
    protected TextView getMessage() {
        TextView uiMessage = (TextView) findViewById(R.id.base_alert_message);
        return uiMessage;
    }

    /**
     * Hide the button.
     */
    protected void hideButton() {
        try {
            Button uiButton = (Button) this.findViewById(R.id.base_alert_btn);
            if (uiButton != null) {
                uiButton.setVisibility(View.GONE);
            }
        } catch (ClassCastException e) {
            Log.e(LOG_TAG, "Exception thrown attempting to hide button");
        }
    }

    /**
     * Get the button.
     */
    protected Button getButton() {
        Button uiButton = (Button) findViewById(R.id.base_alert_btn);
        return uiButton;
    }

    /**
     * Does nothing when the layout has no message view.
     */
    protected void setMessage(String message) {
        try {
            TextView messageView = (TextView) this.findViewById(R.id.base_alert_message);
            if (messageView != null) {
                messageView.setText(message);
                messageView.invalidate();
            }
        } catch (ClassCastException e) {
            Log.e(LOG_TAG, "Exception thrown attempting to set message");
        }
    }

}
