/*
 * Screen for sending a short text message, either one of three stored presets or freely typed
 * text, by handing it to a background service and waiting for a broadcast reply. When the device
 * is in airplane mode, onCreate skips the layout and only shows a dialog that ends the screen.
 * Otherwise every send goes through sendText, which locks the controls, registers
 * MessageSentReceiver and starts the service with a one-shot PendingIntent. The receiver unlocks
 * the controls and then either closes the screen or shows a retry title. The sentReceiver field is
 * shared by sendText, the receiver and onStop, which unregisters it and cancels any reply still
 * pending.
 */
package com.miritec.android.ui;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.database.SettingsProvider;
import com.miritec.android.safetymap.R;
import com.miritec.android.utils.Metrics;

public class QuickNoteActivity extends BaseActivity {

    /**
     * Action of the reply broadcast. sendText and onStop both build a PendingIntent from it with
     * request code 0, so onStop's lookup finds the one sendText created.
     */
    private static final String ACTION_MESSAGE_COMPLETE = "com.miritec.ui.MESSAGE_COMPLETE";

    /**
     * Set while a send is awaiting its reply and null when none is registered; keeping it lets
     * sendText replace an older receiver and onStop unregister it.
     */
    private MessageSentReceiver sentReceiver;

    @Override
    protected void onCreate(Bundle icicle) {
		// A missing setting reads as 0, so only an explicit 1 counts as airplane mode.
		boolean inAirplaneMode = android.provider.Settings.System.getInt(getContentResolver(),
		        android.provider.Settings.System.AIRPLANE_MODE_ON, 0) == 1;

		if (inAirplaneMode) {
			// Called without a layout, so none of the views looked up elsewhere in this class are
			// inflated in this branch; only the dialog is shown.
			super.onCreate(icicle);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("Cannot send quick notes");
	        builder.setMessage("Messages cannot be sent in family" +
	        		" channel while your phone is in airplane mode.");
	        builder.setCancelable(true);
	        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	        });
	        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	// The screen is finished before the settings screen opens, so returning from
	            	// settings does not land back on this blocked screen.
	            	QuickNoteActivity.this.finish();
	        		Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
	        		startActivity(intent);
	            }
	        });
	        AlertDialog alert = builder.show();
	        // Close, Settings and a back-press cancel all end in dismissal, which finishes the
	        // screen.
	        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					QuickNoteActivity.this.finish();
				}
			});
		} else {
			super.onCreate(icicle, R.layout.quicknote);
	
			findViewById(R.id.btn_edit).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					QuickNoteEditDialog dialog = new QuickNoteEditDialog(QuickNoteActivity.this);
					dialog.show();
					// When the edit dialog closes by Done or Cancel, the preset buttons reread
					// their labels so edited presets show at once.
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							updateButtons();
						}
					});
				}
			});
	
			findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					QuickNoteActivity.this.finish();
				}
			});
	
			Button btnSend = (Button) findViewById(R.id.btn_send);
			btnSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					EditText editText = (EditText) findViewById(R.id.edit_message);
					String message = editText.getText().toString();
					// Typed text and preset taps are logged under different event names, and then
					// both go through sendText.
					Metrics.event("quick-note-custom");
					sendText(message);
				}
			});
			// Send starts disabled because the field begins empty. The watcher below enables it
			// once the text has a non-blank character: "  " keeps it off and " hi" turns it on.
			btnSend.setEnabled(false);
	
			EditText editText = (EditText) findViewById(R.id.edit_message);
			editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					findViewById(R.id.btn_send).setEnabled(s.toString().trim().length() > 0);
				}
	
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});
			// Any editor action, such as the keyboard's done or send key, is routed to the Send
			// button's click so both paths share one handler.
			editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					findViewById(R.id.btn_send).performClick();
					return true;
				}
			});
	
			// Fills the preset labels from settings on first show.
			updateButtons();
		}
	}

    @Override
    protected void onStart() {
    	super.onStart();
    	Metrics.event("quick-note");
    }

    @Override
    protected void onStop() {
        // Leaving the screen drops the reply listener, so a reply arriving after onStop no longer
        // touches these views.
        if (sentReceiver != null) {
            unregisterReceiver(sentReceiver);
            sentReceiver = null;
        }

        Intent listenerIntent = new Intent(ACTION_MESSAGE_COMPLETE);

        // FLAG_NO_CREATE returns the existing PendingIntent, or null, without creating one.
        // Cancelling it means the reply can no longer be sent through it.
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, listenerIntent,
                PendingIntent.FLAG_NO_CREATE);
        if (pending != null) {
            pending.cancel();
        }

        super.onStop();
    }

    private void updateButtons() {
        // One listener serves all three preset buttons. It sends whatever label the tapped button
        // shows, which is the stored preset set just below.
        View.OnClickListener listener =new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button button = (Button) view;
                String message = button.getText().toString();
    			Metrics.event("quick-note-default");
                sendText(message);
            }
        };

        Button button1 = (Button) findViewById(R.id.btn_quicknote1);
        // Keys quicknote1 to quicknote3 are the ones QuickNoteEditDialog writes, and its constants
        // supply the default labels.
        button1.setText(SettingsProvider.getString(this, "quicknote1",
                QuickNoteEditDialog.DEFAULT_QUICKNOTE_1));
        button1.setOnClickListener(listener);
        
        Button button2 = (Button) findViewById(R.id.btn_quicknote2);
        button2.setText(SettingsProvider.getString(this, "quicknote2",
                QuickNoteEditDialog.DEFAULT_QUICKNOTE_2));
        button2.setOnClickListener(listener);
        
        Button button3 = (Button) findViewById(R.id.btn_quicknote3);
        button3.setText(SettingsProvider.getString(this, "quicknote3",
                QuickNoteEditDialog.DEFAULT_QUICKNOTE_3));
        button3.setOnClickListener(listener);
    }

    /**
     * Receives the reply broadcast for the send started in sendText and undoes the locking done
     * there.
     */
    private class MessageSentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            findViewById(R.id.progress).setVisibility(View.INVISIBLE);
            Button button1 = (Button) findViewById(R.id.btn_quicknote1);
            button1.setEnabled(true);
            Button button2 = (Button) findViewById(R.id.btn_quicknote2);
            button2.setEnabled(true);
            Button button3 = (Button) findViewById(R.id.btn_quicknote3);
            button3.setEnabled(true);
            Button cancel = (Button) findViewById(R.id.btn_cancel);
            cancel.setEnabled(true);
            Button edit = (Button) findViewById(R.id.btn_edit);
            edit.setEnabled(true);
            EditText editText = (EditText) findViewById(R.id.edit_message);
            editText.setEnabled(true);
            Button btnSend = ((Button) findViewById(R.id.btn_send));
            // Send is re-enabled only if the field still holds text.
            btnSend.setEnabled(editText.getText().length() > 0);

            // The presence of the MESSAGE_SENT extra marks success; any reply without it is
            // treated as a failure.
            if (intent.hasExtra("com.miritec.service.MESSAGE_SENT")) {
                if (!QuickNoteActivity.this.isFinishing()) {
	                QuickNoteActivity.this.finish();
	                // Window animations are cleared and the slide_up transition is applied, so the
	                // screen leaves with that animation instead of the default one.
	                QuickNoteActivity.this.getWindow().setWindowAnimations(0);
                    QuickNoteActivity.this.overridePendingTransition(R.anim.slide_up,
                    		R.anim.slide_up);
                }

                // The application context is used so the toast can outlive this finishing screen.
                Toast toast = Toast.makeText(getApplicationContext(),
                        "Your message was sent successfully", Toast.LENGTH_LONG);
                toast.show();
            } else {
                // On failure the controls are already unlocked and only the title changes, so the
                // user can retry from the same screen.
                if (!QuickNoteActivity.this.isFinishing()) {
	                TextView textView = (TextView) findViewById(R.id.txt_title);
	                textView.setText("Oops! Please try again.");
                }
            }
        }
    }

    private void sendText(String text) {
        // Every control that could start another send or leave the screen is disabled until the
        // receiver answers, so a second send cannot be started from these controls mid-flight.
        ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        progress.setVisibility(View.VISIBLE);
        Button button1 = (Button) findViewById(R.id.btn_quicknote1);
        button1.setEnabled(false);
        Button button2 = (Button) findViewById(R.id.btn_quicknote2);
        button2.setEnabled(false);
        Button button3 = (Button) findViewById(R.id.btn_quicknote3);
        button3.setEnabled(false);
        Button cancel = (Button) findViewById(R.id.btn_cancel);
        cancel.setEnabled(false);
        Button btnSend = ((Button) findViewById(R.id.btn_send));
        btnSend.setEnabled(false);
        Button edit = (Button) findViewById(R.id.btn_edit);
        edit.setEnabled(false);
        EditText editText = (EditText) findViewById(R.id.edit_message);
        editText.setEnabled(false);

        TextView textView = (TextView) findViewById(R.id.txt_title);
        textView.setText("Sending Quick Note...");

        // A receiver left from an earlier send is unregistered before a new one replaces it, so
        // two receivers never react to one reply.
        if (sentReceiver != null) {
            unregisterReceiver(sentReceiver);
        }
        sentReceiver = new MessageSentReceiver();
        IntentFilter filter = new IntentFilter(ACTION_MESSAGE_COMPLETE);
        registerReceiver(sentReceiver, filter);

        // setPackage restricts the service intent to this app's own package.
        Intent intent = new Intent(getPackageName() + ".service.SEND_MESSAGE").setPackage(getPackageName());
        intent.putExtra("com.miritec.service.MESSAGE", text);
        // The service reads DELETE_ON_FAIL and the listener extra. FLAG_ONE_SHOT lets the reply
        // PendingIntent be sent only once.
        intent.putExtra("com.miritec.service.DELETE_ON_FAIL", true);
        Intent listenerIntent = new Intent(ACTION_MESSAGE_COMPLETE);
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, listenerIntent,
                PendingIntent.FLAG_ONE_SHOT);
        intent.putExtra("com.miritec.service.LISTENER_INTENT", pending);

        startService(intent);

        // Hide keyboard.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Any window token of this screen works here; the title view's token is used.
        imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
    }
}
