package com.miritec.android.ui.alerts;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.miritec.android.ui.BaseAlert;

/**
 * A message in the app's alert style (BaseAlert's layout) with a button that closes it.
 */
public class AlertDialog extends BaseAlert {
    private final String message;

    public AlertDialog(Context context, String message) {
        super(context);
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // This dialog only shows text, so BaseAlert's progress indicator is hidden.
        hideProgress();
        setMessage(message);
        // The button only closes the dialog; no answer reaches the caller.
        getButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
