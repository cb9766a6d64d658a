/*
 * Builds the FAQ help screen. onCreate loads the faq_screen layout through the base activity and
 * sets the back title to the faq string. It then fills the FlipMenu with eleven entries, each
 * pairing a title resource with its answer resource. onStart passes the "help-faq" tag to
 * Metrics.event each time the screen starts.
 */
package com.miritec.android.ui.help;

import android.os.Bundle;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.view.FlipMenu;
import com.miritec.android.utils.Metrics;

public class FaqActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle, R.layout.faq_screen);
        final TextView titleTV = (TextView) findViewById(R.id.txt_backtitle);
        titleTV.setText(R.string.faq);


        // Entries are added in numeric order, faq01 to faq11. Each call takes the title string
        // first and the answer string second, so a new question needs one more title/data pair and
        // one more call.
        final FlipMenu flipMenu = (FlipMenu) findViewById(R.id.faq_menu1);
        flipMenu.addMenuItem(getString(R.string.faq01_title), getString(R.string.faq01_data));
        flipMenu.addMenuItem(getString(R.string.faq02_title), getString(R.string.faq02_data));
        flipMenu.addMenuItem(getString(R.string.faq03_title), getString(R.string.faq03_data));
        flipMenu.addMenuItem(getString(R.string.faq04_title), getString(R.string.faq04_data));
        flipMenu.addMenuItem(getString(R.string.faq05_title), getString(R.string.faq05_data));
        flipMenu.addMenuItem(getString(R.string.faq06_title), getString(R.string.faq06_data));
        flipMenu.addMenuItem(getString(R.string.faq07_title), getString(R.string.faq07_data));
        flipMenu.addMenuItem(getString(R.string.faq08_title), getString(R.string.faq08_data));
        flipMenu.addMenuItem(getString(R.string.faq09_title), getString(R.string.faq09_data));
        flipMenu.addMenuItem(getString(R.string.faq10_title), getString(R.string.faq10_data));
        flipMenu.addMenuItem(getString(R.string.faq11_title), getString(R.string.faq11_data));
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Because this is in onStart and not onCreate, the event is sent on every return to this
        // screen, not only when the activity is first created.
        Metrics.event("help-faq");
    }
}
