/*
 * Runs the chat screen inside the main activity: it wires the compose box and send button, lists
 * stored chat messages through a cursor adapter, and redraws that list when a chat-update
 * broadcast arrives. Sending, refreshing, marking read and resending are passed to the app's
 * service as intents limited to this package, while the list only reads the local database. The
 * constructor attaches listeners only, so setup must run before rows appear. Calling setup again
 * just requeries an open cursor, and tearDown releases the pending intent, receiver, cursor and
 * helper so the next setup builds them again.
 */
package com.miritec.android.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miritec.android.data.ChatMessage;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.database.ChatHelper;
import com.miritec.android.managers.MessagesManager;
import com.miritec.android.safetymap.R;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;
import com.miritec.android.push.PushNotificationReceiver;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Registers itself as a receiver for the package's CHAT_UPDATE action during setup, so onReceive
 * is its refresh hook.
 */
public class MessagesView extends BroadcastReceiver {
    private final static String LOG_TAG = "MessagesView";

    /**
     * Opened in setup and closed in tearDown; the open-message listener also reads full messages
     * through it.
     */
    private ChatHelper helper;
    private MessagesCursorAdapter cursorAdapter;
    private MainActivity activity;
    /**
     * Handed to the activity to manage; set to null by tearDown so the next setup takes the
     * rebuild branch.
     */
    private Cursor cursor;

    public MessagesView(MainActivity activity) {
        this.activity = activity;

        activity.findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text is trimmed before both the check and the send, so "  hi  " goes out as "hi"
                // and whitespace-only input sends nothing.
                EditText edit = (EditText) MessagesView.this.activity.findViewById(R.id.edit_message);
                String message = edit.getText().toString();
                if (!TextUtils.isEmpty(message.trim())) {
                    Intent service = new Intent(v.getContext().getPackageName() + ".service.SEND_MESSAGE").setPackage(v.getContext().getPackageName());
                    service.putExtra("com.miritec.service.MESSAGE", message.trim());
                    v.getContext().startService(service);
                    Metrics.event("message-view-send");
                    // Clearing the box fires afterTextChanged, which disables the send button
                    // again.
                    edit.setText("");
                }
            }
        });
        EditText edit = (EditText) activity.findViewById(R.id.edit_message);
        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every editor action, including the enter key, goes through the send button's
                // click so the same empty check applies; returning true consumes the action.
                MessagesView.this.activity.findViewById(R.id.btn_send).performClick();
                return true;
            }
        });
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessagesView.this.activity.collapseSideMenu();
            }
        });
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the button in line with the send check: it is enabled only while the
                // trimmed text is non-empty.
                MessagesView.this.activity.findViewById(R.id.btn_send).setEnabled((s.toString().trim().length() > 0));
            }
        });
        // Disabled until the first text change enables it.
        this.activity.findViewById(R.id.btn_send).setEnabled(false);

        // Strips line breaks from typed or pasted text
        InputFilter filterReturn = new InputFilter() {
            // Returns null to accept the source unchanged when it has no newline; otherwise
            // returns a copy of the source range with every newline removed, so pasting "a\nb"
            // inserts "ab".
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (source.charAt(i) == '\n') {
                        StringBuilder sb = new StringBuilder(source.subSequence(start, end));
                        // Walks from the end so each deletion leaves the indexes still to be
                        // checked unchanged.
                        for (int j = sb.length() - 1; j >= 0; j--) {
                            if (sb.charAt(j) == '\n')
                                sb.deleteCharAt(j);
                        }
                        return sb.toString();
                    }
                }
                return null;
            }
        };
        InputFilter[] filters;
        // Appends to any filters already on the box instead of replacing them, so limits set
        // elsewhere stay active.
        if (edit.getFilters() == null) {
            filters = new InputFilter[]{filterReturn};
        } else {
            filters = new InputFilter[edit.getFilters().length + 1];
            System.arraycopy(edit.getFilters(), 0, filters, 0, edit.getFilters().length);
            filters[filters.length - 1] = filterReturn;
        }
        edit.setFilters(filters);

        ListView list = (ListView) activity.findViewById(R.id.list_messages);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row tap here only collapses an open side menu; opening or resending a message
                // is handled by the per-row listeners set in bindView.
                if (MessagesView.this.activity.isSideMenuShowing())
                    MessagesView.this.activity.collapseSideMenu();
            }
        });
        // The empty view shows whenever the adapter reports zero rows, which includes the time
        // when no service is bound.
        list.setEmptyView(activity.findViewById(R.id.list_empty));
    }

    public void setup() {
        // Creates or updates a broadcast pending intent with request code 0; it is not kept here,
        // and tearDown finds it again by the same action and code and cancels it.
        Intent intent = new Intent(activity.getPackageName() + ".CHAT_TRAP");
        PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager mgr = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the untagged chat notification and then the per-member ones, which use the member
        // ID as tag with the same ID.
        mgr.cancel(PushNotificationReceiver.NOTIFICATION_ID);
        // With no bound service, the per-member notifications are left alone and no update or
        // mark-read request is sent.
        if (activity.getService() != null) {
            try {
                // A RemoteException is logged, and the update and mark-read requests are still
                // sent.
                String[] userIDs = activity.getService().getFamilyUserIDs();
                for (String userID : userIDs)
                    mgr.cancel(userID, PushNotificationReceiver.NOTIFICATION_ID);
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "Could not clear notifications", e);
            }

            Intent updateIntent = new Intent(activity.getPackageName() + ".service.UPDATE_MESSAGES").setPackage(activity.getPackageName());
            activity.startService(updateIntent);

            Intent readIntent = new Intent(activity.getPackageName() + ".service.MARK_MESSAGES_READ").setPackage(activity.getPackageName());
            activity.startService(readIntent);
        }

        // An open cursor is only requeried, which keeps the existing adapter and receiver;
        // registration happens only on the rebuild branch, so repeated setup calls between
        // tearDowns register this receiver once.
        if (cursor != null && !cursor.isClosed())
            cursor.requery();
        else {
            // Closes a leftover helper before it is replaced.
            if (helper != null)
                helper.close();
            helper = new ChatHelper(activity);
            cursor = MessagesManager.getMessageViewCursor(helper);
            // Hands the cursor to the activity so its lifecycle deactivates and requeries it.
            activity.startManagingCursor(cursor);

            cursorAdapter = new MessagesCursorAdapter(activity, cursor);

            IntentFilter filter = new IntentFilter(activity.getPackageName() + ".CHAT_UPDATE");
            activity.registerReceiver(this, filter);

            ListView list = (ListView) activity.findViewById(R.id.list_messages);
            list.setAdapter(cursorAdapter);
        }
    }

    /**
     * Pins each visible row's message, time and location text widths to their current pixel
     * widths, so later layout passes keep those sizes until unlockWidth. The time view is checked
     * only if the message view was found, and the location view only if the time view was found.
     * Only rows attached now are changed; rows bound later get their sizes in bindView.
     */
    public void lockWidth() {
        ListView list = (ListView) activity.findViewById(R.id.list_messages);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView view = (TextView) child.findViewById(R.id.txt_message);
            if (view != null) {
                ViewGroup.LayoutParams p = view.getLayoutParams();
                p.width = view.getWidth();
                view.setLayoutParams(p);

                view = (TextView) child.findViewById(R.id.txt_time);
                if (view != null) {
                    p = view.getLayoutParams();
                    p.width = view.getWidth();
                    view.setLayoutParams(p);

                    view = (TextView) child.findViewById(R.id.txt_location);
                    if (view != null) {
                        p = view.getLayoutParams();
                        p.width = view.getWidth();
                        view.setLayoutParams(p);
                    }
                }
            }
        }
    }

    /**
     * Sets the same three views back to wrap-content width and lifts the one-line limit that
     * bindView sets on the message while the side menu is showing.
     */
    public void unlockWidth() {
        ListView list = (ListView) activity.findViewById(R.id.list_messages);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView view = (TextView) child.findViewById(R.id.txt_message);
            if (view != null) {
                view.setMaxLines(Integer.MAX_VALUE);
                ViewGroup.LayoutParams p = view.getLayoutParams();
                p.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.setLayoutParams(p);

                view = (TextView) child.findViewById(R.id.txt_time);
                if (view != null) {
                    p = view.getLayoutParams();
                    p.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    view.setLayoutParams(p);

                    view = (TextView) child.findViewById(R.id.txt_location);
                    if (view != null) {
                        p = view.getLayoutParams();
                        p.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        view.setLayoutParams(p);
                    }
                }
            }
        }
    }

    public void tearDown() {
        Intent intent = new Intent(activity.getPackageName() + ".CHAT_TRAP");
        // FLAG_NO_CREATE returns null when no matching pending intent exists, so nothing is
        // created just to be cancelled.
        PendingIntent ni = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_NO_CREATE);
        if (ni != null)
            ni.cancel();

        EditText edit = (EditText) activity.findViewById(R.id.edit_message);
        if (edit != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the soft keyboard opened from the compose box.
            imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        }

        // Unregister update receiver
        try {
            // Unregistering a receiver that was never registered, such as after a setup with an
            // open cursor or a second tearDown, throws IllegalArgumentException, which this catch
            // absorbs.
            activity.unregisterReceiver(this);
        } catch (Exception e) {
            // Ignore
        }

        // Close cursor
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        // Close helper
        if (helper != null) {
            helper.close();
            helper = null;
        }
    }

    /**
     * Binds one chat row per cursor row, reading columns by position: 1 text, 2 sender ID, 3
     * status, 4 time in milliseconds, 5 alert level, 6 and 7 location parts, 8 message ID.
     */
    private class MessagesCursorAdapter extends CursorAdapter {
        private LayoutInflater inflater;

        public MessagesCursorAdapter(Context context, Cursor c) {
            // The true argument turns on auto-requery when the cursor's content changes.
            super(context, c, true);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Reports zero rows while the activity or its service is missing, so the list falls
            // back to its empty view.
            if (MessagesView.this.activity == null || MessagesView.this.activity.getService() == null)
                return 0;
            else
                return super.getCount();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return inflater.inflate(R.layout.list_message_item, null);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            boolean myMessage = false;
            FamilyMember member = null;
            String memberID = cursor.getString(2);
            if (MessagesView.this.activity != null && MessagesView.this.activity.getService() != null && memberID != null) {
                try {
                    // A RemoteException leaves myMessage false and member null, so the row's
                    // content is not bound.
                    myMessage = memberID.equals(MessagesView.this.activity.getService().getActiveFamilyMemberID());
                    member = MessagesView.this.activity.getService().getFamilyMember(memberID);
                } catch (RemoteException ignore) {
                }

                if (member != null) {
                    // Avatar
                    ImageView img = (ImageView) view.findViewById(R.id.img_avatar);
                    // Uses the cached member photo, or the default member drawable when there is
                    // none.
                    Bitmap photo = MessagesView.this.activity.getFamilyPhotoCache().getFamilyPhoto(context, memberID);
                    if (photo == null)
                        img.setImageDrawable(context.getResources().getDrawable(R.drawable.member_photo));
                    else
                        img.setImageBitmap(photo);

                    // Message
                    String message = cursor.getString(1);
                    // Shows the sender's first name in bold with a colon, then the message; for
                    // example "1 < 2" is encoded as "1 &lt; 2" and shows as "1 < 2".
                    TextView txtMessage = (TextView) view.findViewById(R.id.txt_message);
                    // The message is HTML-encoded before insertion, so it is shown as plain text.
                    txtMessage.setText(Html.fromHtml("<b>" + member.firstName + ":</b> " + TextUtils.htmlEncode(String.valueOf(message))));

                    // Time; status 1 = sending, 2 = sending failed
                    TextView txtTime = (TextView) view.findViewById(R.id.txt_time);
                    View failed = view.findViewById(R.id.txt_failed);
                    // Any status other than 1 or 2 falls through to showing the formatted
                    // timestamp.
                    int status = cursor.getInt(3);
                    long time = cursor.getLong(4);
                    if (status == 1) {
                        txtTime.setVisibility(View.VISIBLE);
                        txtTime.setText("Sending...");
                        failed.setVisibility(View.GONE);
                    } else if (status == 2) {
                        txtTime.setVisibility(View.GONE);
                        failed.setVisibility(View.VISIBLE);
                    } else {
                        Calendar messageTime = Calendar.getInstance();
                        messageTime.setTimeInMillis(time);
                        Calendar nowTime = Calendar.getInstance();
                        nowTime.setTimeInMillis(System.currentTimeMillis());
                        // "Today" needs both under 24 hours elapsed and the same day of the month:
                        // a message at 23:00 seen at 08:00 next day is 9 hours old but on a
                        // different day, so it gets the dated form.
                        if (((nowTime.getTimeInMillis() - messageTime.getTimeInMillis()) < (1000 * 60 * 60 * 24)) &&
                                (nowTime.get(Calendar.DAY_OF_MONTH) == messageTime.get(Calendar.DAY_OF_MONTH))) {
                            // hh is the 12-hour clock and aa the AM/PM marker, formatted in the
                            // device's default locale and time zone.
                            SimpleDateFormat format = new SimpleDateFormat("'Today' - hh:mm aa");
                            txtTime.setText(format.format(messageTime.getTime()));
                        } else {
                            SimpleDateFormat format = new SimpleDateFormat("MMM dd - hh:mm aa");
                            txtTime.setText(format.format(messageTime.getTime()));
                        }
                        txtTime.setVisibility(View.VISIBLE);
                        failed.setVisibility(View.GONE);
                    }

                    // Alert Styles
                    int alertLevel = cursor.getInt(5);
                    View imgBubble = view.findViewById(R.id.panel_bubble);
                    // Level 1 is green and level 2 red, and any other value is blue; the "_right"
                    // drawables are used for the active member's own messages.
                    if (alertLevel == 1) {
                        imgBubble.setBackgroundResource(myMessage ? R.drawable.bubble_green_right : R.drawable.bubble_green);
                    } else if (alertLevel == 2) {
                        imgBubble.setBackgroundResource(myMessage ? R.drawable.bubble_red_right : R.drawable.bubble_red);
                    } else {
                        imgBubble.setBackgroundResource(myMessage ? R.drawable.bubble_blue_right : R.drawable.bubble_blue);
                    }

                    // Position bubble
                    View panelAvatar = view.findViewById(R.id.panel_avatar);
                    // Own messages put the avatar at the right edge with the bubble to its left;
                    // others are mirrored. Passing 0 to addRule clears the opposite rule, which
                    // recycled rows need because they keep the placement from their last bind.
                    if (myMessage) {
                        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) imgBubble.getLayoutParams();
                        p.addRule(RelativeLayout.RIGHT_OF, 0);
                        p.addRule(RelativeLayout.LEFT_OF, R.id.panel_avatar);
                        // Converts 5 density-independent pixels to pixels; at density 2.0 that is
                        // a 10-pixel margin.
                        p.setMargins(0, 0, (int) (5 * view.getResources().getDisplayMetrics().density), 0);
                        imgBubble.setLayoutParams(p);
                        imgBubble.requestLayout();

                        p = (RelativeLayout.LayoutParams) panelAvatar.getLayoutParams();
                        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                        panelAvatar.setLayoutParams(p);
                        panelAvatar.requestLayout();
                    } else {
                        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) imgBubble.getLayoutParams();
                        p.addRule(RelativeLayout.RIGHT_OF, R.id.panel_avatar);
                        p.addRule(RelativeLayout.LEFT_OF, 0);
                        p.setMargins((int) (5 * view.getResources().getDisplayMetrics().density), 0, 0, 0);
                        imgBubble.setLayoutParams(p);
                        imgBubble.requestLayout();

                        p = (RelativeLayout.LayoutParams) panelAvatar.getLayoutParams();
                        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                        panelAvatar.setLayoutParams(p);
                        panelAvatar.requestLayout();
                    }

                    // Location
                    TextView txtLocation = (TextView) view.findViewById(R.id.txt_location);
                    String location1 = cursor.getString(6);
                    String location2 = cursor.getString(7);
                    // Hidden only when both parts are empty; a null part becomes "" so "null" is
                    // never printed, so "Main St" with a null second part shows "Near: Main St "
                    // with a trailing space.
                    if ((TextUtils.isEmpty(location1)) && (TextUtils.isEmpty(location2))) {
                        txtLocation.setVisibility(View.GONE);
                    } else {
                        txtLocation.setVisibility(View.VISIBLE);
                        location1 = (location1 != null) ? location1 : "";
                        location2 = (location2 != null) ? location2 : "";
                        txtLocation.setText(String.format("Near: %s %s", location1, location2));
                    }

                    // While the side menu is showing, time, message and location are fixed at
                    // 200dp each and the message is clipped to one line; 200dp at density 1.5 is
                    // 300 pixels.
                    if (MessagesView.this.activity.isSideMenuShowing()) {
                        ViewGroup.LayoutParams p = txtTime.getLayoutParams();
                        p.width = (int) (200 * MessagesView.this.activity.getResources().getDisplayMetrics().density);
                        txtTime.setLayoutParams(p);

                        p = txtMessage.getLayoutParams();
                        p.width = (int) (200 * MessagesView.this.activity.getResources().getDisplayMetrics().density);
                        txtMessage.setMaxLines(1);
                        txtMessage.setLayoutParams(p);

                        p = txtLocation.getLayoutParams();
                        p.width = (int) (200 * MessagesView.this.activity.getResources().getDisplayMetrics().density);
                        txtLocation.setLayoutParams(p);
                    }

                    String messageID = cursor.getString(8);
                    // Failed messages get a resend handler and every other row opens the detail
                    // screen; setting it here replaces the listener from the row's earlier bind.
                    if (status == 2)
                        view.setOnClickListener(new ResendMessageListener(messageID));
                    else
                        view.setOnClickListener(new OpenMessageListener(messageID));
                }
            }
        }
    }

    /**
     * Handles the CHAT_UPDATE broadcast by requerying the adapter's cursor and then invalidating
     * and re-laying out the list and its parent; before the first setup there is no adapter and
     * nothing happens.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (cursorAdapter != null) {
            cursorAdapter.getCursor().requery();
            ListView list = (ListView) activity.findViewById(R.id.list_messages);
            list.invalidate();
            ((View) list.getParent()).invalidate();
            ((View) list.getParent()).requestLayout();
        }
    }

    private class OpenMessageListener implements View.OnClickListener {
        private String messageID;

        public OpenMessageListener(String messageID) {
            this.messageID = messageID;
        }

        @Override
        public void onClick(View v) {
            // Loads the full message when the row is clicked rather than at bind time, so it
            // reflects the row currently in the database.
            ChatMessage message = helper.getMessage(messageID);
            Intent intent = new Intent(activity, MessageViewActivity.class);
            intent.putExtra("com.miritec.ui.MESSAGE", message);
            activity.startActivity(intent);
        }
    }

    private class ResendMessageListener implements View.OnClickListener {
        private String messageID;

        public ResendMessageListener(String messageID) {
            this.messageID = messageID;
        }

        @Override
        public void onClick(View v) {
            // Sends only the message ID to the service's resend action; the row's status changes
            // when the list is next refreshed.
            Intent removeIntent = new Intent(activity.getPackageName() + ".service.RESEND_MESSAGE").setPackage(activity.getPackageName());
            removeIntent.putExtra("com.miritec.service.MESSAGE_ID", messageID);
            activity.startService(removeIntent);
        }
    }
}
