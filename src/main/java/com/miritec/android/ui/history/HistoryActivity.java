/*
 * Shows one user's location history on a map and in a list, with a seek bar that picks which
 * record the display starts from. Loading begins once the service is available, from either
 * onServiceConnected or onStart, and runs in LoadHistoryTask. On success, setRecords sorts the
 * records and sets the seek bar range. Each user change to the seek bar re-runs
 * onPeriodFilterChanged, which rebuilds the numbered markers for at most ten records from that
 * position and recenters the map. The list adapter and the overlay both index the shared records
 * list as seek bar progress plus row, so row i and marker i are the same record.
 */
package com.miritec.android.ui.history;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.miritec.android.data.HistoryRecord;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseMapActivity;
import com.miritec.android.ui.ProgressAsyncTask;
import com.miritec.android.utils.DateFormatter;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;
import com.miritec.android.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Location history activity
 */
public class HistoryActivity extends
    BaseMapActivity
{
    private static final String LOG_TAG = "HistoryActivity";
    public static final String EXTRA_USERID = "com.miritec.ui.USER_ID";
    /**
     * Caps how many records are shown at once. With 25 records and the seek bar at 20, 5 remain
     * and all are shown; at 3, 22 remain and only 10 are shown.
     */
    private static final int MAX_ITEMS_COUNT = 10;

    private ListView history_list;
    private MapView mapview;
    private SeekBar period_selector;
    private TextView period_thumb, message;
    private Drawable markerBase;
    private RelativeLayout period_container;
    private HistoryItemizedOverlay overlay;
    private Toast recordDetails = null;
    /**
     * Starts true, so Back pressed before any records arrive switches to map mode instead of
     * leaving the screen.
     */
    private Boolean isModeList = true;
    private HistoryListAdapter adapter;
    /**
     * Stays null until setRecords receives a non-empty list; every position helper indexes into
     * it.
     */
    private List<HistoryRecord> records = null;
    /**
     * Non-null while a load is running. onComplete clears it, so this is what stops onStart and
     * onServiceConnected from starting a second load at the same time.
     */
    private LoadHistoryTask loadTask;
    private TextView topBarText;

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.history);
        init();
        setEventHandlers();
    }

    @Override
    protected void onServiceConnected()
    {
        // Skips the load if onStart already started one after the service became available.
        if(loadTask == null) {
            loadTask = new LoadHistoryTask();
            loadTask.execute(getIntent().getStringExtra(EXTRA_USERID));
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Metrics.event("history");
        // Covers later starts where the service is already available; the null check avoids a
        // duplicate of a load already running.
        if(getService() != null && loadTask == null) {
            loadTask = new LoadHistoryTask();
            loadTask.execute(getIntent().getStringExtra(EXTRA_USERID));
            Metrics.event("history-loading");
        }
    }

    void centerLocation(int pos) {
        centerLocation(pos, true);
    }

    /**
     * pos is relative to the seek bar start, not an absolute index. A user tap animates the map
     * and shows the popup; a refilter jumps instantly without a popup. Both paths end at zoom
     * level 16.
     */
    private void centerLocation(int pos, boolean showPopup) {
        MapController mc = mapview.getController();
        HistoryRecord rec = this.getRecordByPosition(pos);
        if (showPopup) {
            mc.animateTo(rec.getPoint());
        } else {
            mc.setCenter(rec.getPoint());
        }
        mc.setZoom(16);
        if (showPopup) {
            this.showHistoryPopup(rec);
        }
    }

    /**
     * Keeps a single Toast and its inflated view for the activity's lifetime, so each later tap
     * only rewrites the two text fields and shows it again.
     */
    private void showHistoryPopup(HistoryRecord rec) {
        View convertView;
        if (this.recordDetails == null) {
            convertView = this.getLayoutInflater().inflate(R.layout.history_popup, null);
            recordDetails = new Toast(this.getApplicationContext());
            recordDetails.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, -180);
            recordDetails.setDuration(Toast.LENGTH_LONG);
            recordDetails.setView(convertView);
        } else {
            convertView = recordDetails.getView();
        }
        ((TextView) convertView.findViewById(R.id.text_period)).setText(rec.getPeriodText());
        ((TextView) convertView.findViewById(R.id.text_address)).setText(rec.getAddress());
        recordDetails.show();


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In list mode, Back switches to the map instead of closing; in map mode it falls through
        // to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && isModeList) {
            setModeMap();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }



    private void setEventHandlers() {
        this.topBarText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (isModeList) {
                    setModeMap();
                } else {
                    setModeList();
                }
            }
        });

        this.period_selector.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags refilter. The setProgress(0) call in setRecords reports fromUser
                // as false, which is why setRecords calls onPeriodFilterChanged itself.
                if (fromUser) {
                    onPeriodFilterChanged();
                }
            }
        });

        this.history_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list row position uses the same seek-bar-relative indexing as
                // centerLocation, so the map centers on the tapped record.
                centerLocation(position);
                setModeMap();
            }
        });
    }

    private void init() {
        this.history_list = (ListView) this.findViewById(R.id.history_list);
        this.mapview = (MapView)this.findViewById(R.id.mapview);
        this.period_selector = (SeekBar)this.findViewById(R.id.period_selector);
        this.period_thumb = (TextView)this.findViewById(R.id.period_thumb);
        this.period_thumb.setTypeface(null, Typeface.BOLD);
        this.period_thumb.setText("History Range");
        this.message = (TextView)this.findViewById(R.id.message);
        this.period_container = (RelativeLayout)this.findViewById(R.id.period_container);

        this.mapview.setBuiltInZoomControls(true);

        // The same drawable is both the overlay's default marker and the bottom layer of every
        // numbered marker built in getMarkerWithNumber.
        this.markerBase = this.getResources().getDrawable(R.drawable.history_marker);
        this.overlay = new HistoryItemizedOverlay(this.markerBase, this);
        this.mapview.getOverlays().add(this.overlay);

        this.history_list.setVerticalFadingEdgeEnabled(false);
        this.topBarText = (TextView) findViewById(R.id.txt_top_bar);
        this.topBarText.setTextColor(Color.BLUE);
    }

    private void setModeMap() {
        Metrics.event("history-map");
        this.setControlsVisible(View.VISIBLE);
        this.topBarText.setText("Switch to List View");
        this.mapview.setVisibility(View.VISIBLE);
        this.history_list.setVisibility(View.GONE);
        this.isModeList = false;
    }

    private void setModeList() {
        Metrics.event("history-list");
        this.setControlsVisible(View.VISIBLE);
        this.topBarText.setText("Switch to Map View");
        this.mapview.setVisibility(View.GONE);
        this.history_list.setVisibility(View.VISIBLE);
        this.isModeList = true;
    }

    private void showMessage(String messageString) {
        this.setControlsVisible(View.INVISIBLE);
        this.mapview.setVisibility(View.GONE);
        this.history_list.setVisibility(View.GONE);
        this.message.setText(messageString);
    }

    private void setControlsVisible(int visibility) {
        this.period_container.setVisibility(visibility);
    }

    private void setRecords(List<HistoryRecord> records) {
        // A null or empty list shows a message and leaves records null; onComplete then finishes
        // the activity.
        if (records == null || records.size() == 0) {
            this.showMessage("This person does not have history");
            return;
        }
        this.setModeMap();
        this.records = records;
        Collections.sort(this.records);

        adapter = new HistoryListAdapter();
        this.history_list.setAdapter(adapter);
        // A maximum of size minus one keeps every start position on a real record. With a single
        // record the maximum is 0 and the bar cannot move.
        this.period_selector.setMax(this.records.size() - 1);
        this.period_selector.setProgress(0);
        // The labels at the two ends of the seek bar come from the first and last records after
        // sorting.
        HistoryRecord firstRecord = this.records.get(0);

        DateFormatter formatter = new DateFormatter(firstRecord.getStartTime());
        String ago = formatter.formatAsLasted();
        ago = Utils.capitalizeFirstLetters(ago);
        ((TextView) this.findViewById(R.id.period_text_min)).setText(ago);

        HistoryRecord lastRecord = this.records.get(this.records.size()-1);
        formatter = new DateFormatter(lastRecord.getStartTime());
        ago = (formatter.formatAsLasted());
        ago = Utils.capitalizeFirstLetters(ago);
        ((TextView) this.findViewById(R.id.period_text_max)).setText(ago);
        this.onPeriodFilterChanged();
    }

    private void onPeriodFilterChanged() {
        // Posted to the UI thread because the adapter and map view must only be touched there.
        runOnUiThread(new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
                ArrayList<OverlayItem> items = new ArrayList<OverlayItem>(HistoryActivity.this.getShowingRecordsCount());
                for (int i = 0; i < HistoryActivity.this.getShowingRecordsCount(); i++) {
                    HistoryRecord rec = HistoryActivity.this.getRecordByPosition(i);
                    OverlayItem item = new OverlayItem(rec.getPoint(), Integer.toString(i + 1), rec.getAddress());
                    // Markers use the same one-based absolute number as the list rows. With the
                    // start at 4, marker i = 0 is labelled 5.
                    int num = HistoryActivity.this.getRecordByPositionNumber(i);
                    item.setMarker(getMarkerWithNumber(num));
                    items.add(item);

                }
                HistoryRecord seeked = HistoryActivity.this.records.get(getStartPosition());
                DateFormatter formatter = new DateFormatter(seeked.getStartTime());

                HistoryActivity.this.overlay.addOverlays(items);
                HistoryActivity.this.mapview.invalidate();
                // Jumps to the first visible record without opening the popup.
                centerLocation(0, false);
            }
        });
    }

    /**
     * Draws the number in white onto a transparent bitmap the size of the base marker, then stacks
     * that bitmap over the base drawable in a LayerDrawable.
     */
    private Drawable getMarkerWithNumber( int number )
    {
        // The intrinsic size is already in pixels, and the bitmap is sized from it.
        int markerWidth = this.markerBase.getIntrinsicWidth();
        int markerHeight = this.markerBase.getIntrinsicHeight();
        Bitmap b = Bitmap.createBitmap( markerWidth, markerHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        // Centres the text in the marker height minus 5 dp at the bottom, so the number sits
        // slightly above the exact middle.
        int height = markerHeight - Utils.convertDipsToPixels(this, 5);
        Paint paint = new Paint();
        String text = Integer.toString(number);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(Utils.convertDipsToPixels(this, 18));
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.SANS_SERIF);
        float width = paint.measureText(text);
        int x = (int)((markerWidth - width) / 2);
        // ascent is negative, so this baseline puts the text's vertical middle at height / 2. For
        // example, height 40, ascent -14 and descent 4 give (40 + 10) / 2 = 25.
        int y = (int)(height - (paint.ascent() + paint.descent())) / 2;

        canvas.drawText(text, x, y, paint);
        BitmapDrawable drNumber = new BitmapDrawable(b);
        Drawable markerWithNumber = new LayerDrawable(new Drawable[] { this.markerBase, drNumber });
        // Bounds run from -w/2 to w/2 and from -h to 0, so the marker's bottom centre sits on the
        // map point.
        markerWithNumber.setBounds(-markerWidth/2, -markerHeight, markerWidth/2, 0);
        return markerWithNumber;
    }

    private int getStartPosition() {
        return period_selector.getProgress();
    }

    private int getShowingRecordsCount() {
        // For example, 12 records with the seek bar at 9 give a count of 3. The seek bar maximum
        // keeps this count at least 1.
        int count = this.records.size() - getStartPosition();
        if (count > MAX_ITEMS_COUNT) {
            count = MAX_ITEMS_COUNT;
        }

        return count;
    }

    private int getRecordByPositionNumber(int position) {
        // Converts a relative row into a one-based absolute number, so start 0 and row 0 give 1.
        return getStartPosition() + position + 1;
    }

    private HistoryRecord getRecordByPosition(int position) {
        // Callers keep position below getShowingRecordsCount, which keeps the index inside the
        // list.
        return this.records.get(getStartPosition() + position);
    }

    private class HistoryListAdapter extends BaseAdapter {
        public int getCount() {
            return HistoryActivity.this.getShowingRecordsCount();
        }
        public Object getItem(int position) {
            return HistoryActivity.this.getRecordByPosition(position);
        }
        public long getItemId(int position) {
            return position;
        }
        public View getView(int pos, View convertView, ViewGroup parent) {
            HistoryRecord rec = HistoryActivity.this.getRecordByPosition(pos);
            View view = HistoryActivity.this.getLayoutInflater().inflate(R.layout.history_item, null);
            ((TextView) view.findViewById(R.id.number)).setText(Integer.toString(HistoryActivity.this.getRecordByPositionNumber(pos)) + ".");
            ((TextView) view.findViewById(R.id.text_period)).setText(rec.getPeriodText());
            ((TextView) view.findViewById(R.id.text_address)).setText(rec.getAddress());
            return view;
        }
    }

    private class LoadHistoryTask
        extends ProgressAsyncTask<String, Void, Exception>
    {
        /**
         * The task's own result, which shadows the activity field. It is only handed over through
         * setRecords, which sorts it and stores it.
         */
        private List<HistoryRecord> records;

        public LoadHistoryTask() {
            super(HistoryActivity.this, "Loading history...");
        }
        @Override
        protected Exception doInBackground(String... params) {
            String userId = params[0];
            try {
                records = lifeService.getHistory(userId);
                return null;
            } catch (Exception e) {
                Log.e(LOG_TAG, "Could not get history", e);
                return e;
            }
        }

        @Override
        protected void onComplete(Exception result) {
            // On failure the user sees a centred toast and the screen closes.
            if(result != null) {
                Toast toast = Toast.makeText(HistoryActivity.this, "Failed to read history records",
                                             Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
                finish();
            } else {
                setRecords(records);

                // setRecords has already shown its no-history message; the screen then closes as
                // well.
                if(records == null || records.isEmpty()) {
                    finish();
                }
            }

            // Cleared in every outcome, so a later onStart can load again.
            loadTask = null;
            Metrics.event("history-loaded");
        }
    }
}
