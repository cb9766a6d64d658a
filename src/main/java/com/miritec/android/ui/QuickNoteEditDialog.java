/*
 * Dialog for editing the three preset quick notes. It loads them from settings under keys
 * quicknote1 to quicknote3 and lets the user change them. On Done it writes them back, while
 * Cancel only closes it. The activity that opens it rereads the same keys when it is dismissed.
 */
package com.miritec.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.miritec.android.database.SettingsProvider;
import com.miritec.android.safetymap.R;

public class QuickNoteEditDialog extends Dialog {

    /**
     * Defaults used both here and by QuickNoteActivity when a preset has no stored value.
     */
    public static final String DEFAULT_QUICKNOTE_1 = "Running late";
    public static final String DEFAULT_QUICKNOTE_2 = "On my way";
    public static final String DEFAULT_QUICKNOTE_3 = "Got to school";

    public QuickNoteEditDialog(Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.quicknote_edit);

        // One watcher is shared by all three fields, so Done's enabled state follows only the
        // field edited last. For example, clearing field one disables Done, and then typing in
        // field two enables it again.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                findViewById(R.id.btn_done).setEnabled(s.toString().trim().length() > 0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        };

        String quicknote1 = SettingsProvider.getString(getContext(),
                "quicknote1", DEFAULT_QUICKNOTE_1);
        EditText edit = (EditText) findViewById(R.id.edit_quicknote1);
        // Newlines are stripped before display, so "On my\nway" shows as "On myway".
        edit.setText(quicknote1.replaceAll("\n", ""));
        edit.addTextChangedListener(watcher);

        String quicknote2 = SettingsProvider.getString(getContext(),
                "quicknote2", DEFAULT_QUICKNOTE_2);
        edit = (EditText) findViewById(R.id.edit_quicknote2);
        edit.setText(quicknote2.replaceAll("\n", ""));
        edit.addTextChangedListener(watcher);

        String quicknote3 = SettingsProvider.getString(getContext(),
                "quicknote3", DEFAULT_QUICKNOTE_3);
        edit = (EditText) findViewById(R.id.edit_quicknote3);
        edit.setText(quicknote3.replaceAll("\n", ""));
        edit.addTextChangedListener(watcher);

        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before saving, and the values are still read from its
                // fields afterward.
                dismiss();

                EditText edit = (EditText) findViewById(R.id.edit_quicknote1);
                // Each value is trimmed and then has its newlines removed, so " a\nb " is stored
                // as "ab".
                SettingsProvider.set(getContext(), new String[] { "quicknote1", edit.getText()
                        .toString().trim().replaceAll("\n", "") });

                edit = (EditText) findViewById(R.id.edit_quicknote2);
                SettingsProvider.set(getContext(), new String[] { "quicknote2", edit.getText()
                        .toString().trim().replaceAll("\n", "") });

                edit = (EditText) findViewById(R.id.edit_quicknote3);
                SettingsProvider.set(getContext(), new String[] { "quicknote3", edit.getText()
                        .toString().trim().replaceAll("\n", "") });
            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
