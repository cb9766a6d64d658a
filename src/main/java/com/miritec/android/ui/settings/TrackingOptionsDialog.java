/*
 * Shows a preference dialog with a checkbox and a four-step seek bar for background tracking.
 * onBindDialogView loads the saved "background_enable" flag and "frequency" value into the two
 * widgets, and onDialogClosed writes them back only when the user confirms. Three parallel switch
 * tables turn seek bar positions 0..3 into millisecond intervals and labels: 15 minutes, 30
 * minutes, one hour and twelve hours. After saving, a checked box starts updates, while an
 * unchecked one stops them and then resets them. getContext is overridden so every lookup in the
 * dialog uses one cached, themed context.
 */
package com.miritec.android.ui.settings;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miritec.android.database.SettingsProvider;
import com.miritec.android.managers.UpdateDispatch;
import com.miritec.android.safetymap.R;
import com.miritec.android.utils.Metrics;

public class TrackingOptionsDialog extends DialogPreference {

    private static final String LOG_TAG = "TrackingOptionsDialog";

    /**
     * Both widgets are set in onBindDialogView and stay null until the dialog has been shown,
     * which onDialogClosed checks before it saves anything.
     */
    private CheckBox checkBox;
    private SeekBar seekBar;

    public TrackingOptionsDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void onDialogClosed (boolean positiveResult)
    {
        // A cancelled dialog, or one closed before its view was bound, leaves the stored settings
        // and the update state untouched.
        if( positiveResult == true && checkBox != null && seekBar != null ) {

            SettingsProvider.set(getContext(), "background_enable", checkBox.isChecked());
            // Stored as milliseconds, e.g. progress 2 becomes 60*60*1000 = 3,600,000.
            SettingsProvider.set(getContext(), "frequency", getFrequencyFromProgress( seekBar.getProgress() ) );

            if( checkBox.isChecked() == true ) {
                UpdateDispatch.startUpdates( getContext() , false);
            } else {
                // Turning tracking off both stops and resets updates, in that order.
                UpdateDispatch.stopUpdates(getContext());
                UpdateDispatch.resetUpdates(getContext());
            }
        }
    }


    /**
     * Created on the first getContext call and reused by every later call.
     */
    private Context wrappedContext;

    @Override
    public Context getContext() {
        Context ret;
        if( wrappedContext != null ) {
            ret = wrappedContext;
        } else {
            // Wraps the preference's own context in the platform's android.R.style.Theme.
            wrappedContext = new ContextThemeWrapper( super.getContext(), android.R.style.Theme);
            ret = wrappedContext;
        }
        return ret;
    }

    protected void onBindDialogView(View view) {

        /*Set up the checkbox and toggle it when clicking on the checkbox text as well*/
        final View fview = view;
        // Tapping the label forwards a click to the checkbox, so it toggles exactly as if the
        // checkbox itself had been touched.
        view.findViewById(R.id.txt_background).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fview.findViewById(R.id.cbx_background).performClick();
            }
        });
        checkBox = ((CheckBox)view.findViewById(R.id.cbx_background));
        checkBox.setChecked( SettingsProvider.getBoolean( getContext(), "background_enable", true ) );


        /*Intervals: 15 minutes / 30 minutes / 1 hour / 12 hours */
        seekBar = (SeekBar)view.findViewById(R.id.seek_frequency);

        /*Create a listener to change the amount of time displayed to the user */
        seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
        {

            // This also fires when the setProgress call below moves the bar, so binding can log
            // the metrics event too.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                Metrics.event("settings-change-bg");
                TextView progress_text = (TextView)view.findViewById(R.id.txt_time);
                progress_text.setText( getFrequencyStringFromProgress(progress) );
                progress_text.postInvalidate();
                progress_text.requestLayout();

            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        TextView textView = (TextView) view.findViewById(R.id.txt_time);
        /* Get information from the database and apply changes to the seekbar progress */
        seekBar.setProgress( getProgressValueFromFrequency( SettingsProvider.getInt(getContext(), "frequency", 15 * 60 * 1000)) );
        // The label is set directly because setProgress raises no callback when the position does
        // not change, e.g. a stored 15 minutes keeps progress 0.
        textView.setText( getFrequencyStringFromProgress(seekBar.getProgress()) ) ;

        Metrics.event("settings-tracking");
    }

    /**
     * Maps positions 0..3 to milliseconds, and any other position falls back to 15 minutes. The
     * largest value, 12*60*60*1000 = 43,200,000, fits in an int.
     */
    private int getFrequencyFromProgress(int progress) {
        int ret;
        switch(progress)
        {
            case 0:
                ret = 15 * 60 * 1000;
                break;
            case 1:
                ret = 30 * 60 * 1000;
                break;
            case 2:
                ret = 60 * 60 * 1000;
                break;
            case 3 :
                ret = 12 * 60 * 60 * 1000;
                break;
            default:
                ret = 15 * 60 * 1000;
        }
        return ret;
    }
    /**
     * Recognizes only the four exact interval values. Any other stored frequency, e.g. 45 minutes,
     * is shown at position 0.
     */
    private int getProgressValueFromFrequency(int freq) {
        int ret;
        switch(freq)
        {
            case 15 * 60 * 1000:
                ret = 0;
                break;
            case 30 * 60 * 1000:
                ret = 1;
                break;
            case 60 * 60 * 1000:
                ret = 2;
                break;
            case 12 * 60 * 60 * 1000 :
                ret = 3;
                break;
            default:
                ret = 0;
        }
        return ret;
    }

    /**
     * Uses the same position mapping as getFrequencyFromProgress, so a label always matches the
     * interval that will be saved.
     */
    private String getFrequencyStringFromProgress(int progress) {
        String ret;
        switch(progress)
        {
            case 0:
                ret = "15 Min";
                break;
            case 1:
                ret = "30 Min";
                break;
            case 2:
                ret = "One Hour";
                break;
            case 3 :
                ret = "Half a Day";
                break;
            default:
                ret = "15 Min";
        }
        return ret;
    }
}
