/*
 * Shows one day of a family member's history in a DebugHistoryView, with previous and next day
 * buttons and a header that opens a month calendar dialog. Once the service is available, a
 * LoadHistoryTask fetches the records for the user id in the intent. It reverses their natural
 * sort order and groups records at nearby places under shared colours, then hands both the records
 * and the colour map to the view. setDate truncates the chosen day to local midnight, sets the
 * header label and passes the day to the view. The loadTask field stops a second load from
 * starting while one is running.
 */
package com.miritec.android.ui.history;

import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.data.HistoryRecord;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.ProgressAsyncTask;
import com.miritec.android.utils.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DebugHistoryActivity extends BaseFamilyMemberActivity {
  private static final String LOG_TAG = "DebugHistoryActivity";

  /**
   * Milliseconds in 24 hours. The day buttons add or subtract this, and setDate then truncates the
   * result back to midnight.
   */
  public static final long ONE_DAY = 86400000;

  /**
   * Colours given out to groups of nearby records. Once all eight are used, any further group gets
   * no colour.
   */
  private static final int[] colors = {
      Color.rgb(255, 255, 0),
      Color.rgb(0, 0, 255),
      Color.rgb(0, 255, 0),
      Color.rgb(255, 120, 0),
      Color.rgb(255, 0, 255),
      Color.rgb(255, 0, 0),
      Color.rgb(0, 255, 255),
      Color.rgb(255, 128, 128),
  };

  /**
   * The day being shown, held at local midnight by setDate.
   */
  private Calendar date;
  /**
   * Non-null while a load is in progress; onComplete sets it back to null.
   */
  private LoadHistoryTask loadTask;

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle, R.layout.debug_history);
    setDate(System.currentTimeMillis());

    findViewById(R.id.txt_timeframe).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        DebugHistoryView historyView = (DebugHistoryView)findViewById(R.id.history_first);
        List<HistoryRecord> records = historyView.getRecords();
        // The calendar dialog opens only when the view already holds records. Its lower bound is
        // the start time of the view's first record and its upper bound is now.
        if (records != null && !records.isEmpty()) {
          Calendar low = Calendar.getInstance();
          low.setTimeInMillis(records.get(0).getStartTime());
          Calendar high = Calendar.getInstance();
          high.setTimeInMillis(System.currentTimeMillis());
          DebugHistoryNavDialog dialog = new DebugHistoryNavDialog(DebugHistoryActivity.this, low, high, date);
          dialog.show();
          // Dismissing through the cancel button leaves getSelectedDay null, so the shown day
          // stays as it was.
          dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
              Calendar selected = ((DebugHistoryNavDialog) dialog).getSelectedDay();
              if (selected != null) {
                setDate(selected.getTimeInMillis());
              }
            }
          });
        }
      }
    });
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Both onStart and onServiceConnected can start the load. The null check means only the first
    // caller with a service actually creates a task.
    if (getService() != null && loadTask == null) {
      loadTask = new LoadHistoryTask();
      loadTask.execute(getIntent().getStringExtra("com.miritec.ui.USER_ID"));
    }
  }

  @Override
  public void onServiceConnected() {
    if (loadTask == null) {
      loadTask = new LoadHistoryTask();
      loadTask.execute(getIntent().getStringExtra("com.miritec.ui.USER_ID"));
    }
  }

  /**
   * Truncates both the requested time and now to midnight, so the labels below compare whole days.
   */
  private void setDate(long date) {
    this.date = Calendar.getInstance();
    this.date.setTimeInMillis(date);
    Calendar now = Calendar.getInstance();
    now.setTimeInMillis(System.currentTimeMillis());
    this.date.set(Calendar.MILLISECOND, 0);
    this.date.set(Calendar.SECOND, 0);
    this.date.set(Calendar.MINUTE, 0);
    this.date.set(Calendar.HOUR_OF_DAY, 0);
    now.set(Calendar.MILLISECOND, 0);
    now.set(Calendar.SECOND, 0);
    now.set(Calendar.MINUTE, 0);
    now.set(Calendar.HOUR_OF_DAY, 0);

    TextView timeframeView = (TextView)findViewById(R.id.txt_timeframe);
    View nextDay = findViewById(R.id.btn_next_day);
    // The listeners are re-registered on every call. Each replaces the one before, so a button
    // never holds more than one.
    nextDay.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setDate(DebugHistoryActivity.this.date.getTimeInMillis() + DebugHistoryActivity.ONE_DAY);
      }
    });
    View prevDay = findViewById(R.id.btn_prev_day);
    prevDay.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setDate(DebugHistoryActivity.this.date.getTimeInMillis() - DebugHistoryActivity.ONE_DAY);
      }
    });

    // On today the next button is disabled, so the user cannot step into future days.
    if (now.equals(this.date)) {
      timeframeView.setText("Today");
      nextDay.setEnabled(false);
    } else if ((now.getTimeInMillis() - this.date.getTimeInMillis()) <= DebugHistoryActivity.ONE_DAY) {
      timeframeView.setText("Yesterday");
      nextDay.setEnabled(true);
    } else if ((now.getTimeInMillis() - this.date.getTimeInMillis()) <= (5 * DebugHistoryActivity.ONE_DAY)) {
      nextDay.setEnabled(true);
      switch (this.date.get(Calendar.DAY_OF_WEEK)) {
      case Calendar.SUNDAY:    timeframeView.setText("Sunday");    break;
      case Calendar.MONDAY:    timeframeView.setText("Monday");    break;
      case Calendar.TUESDAY:   timeframeView.setText("Tuesday");   break;
      case Calendar.WEDNESDAY: timeframeView.setText("Wednesday"); break;
      case Calendar.THURSDAY:  timeframeView.setText("Thursday");  break;
      case Calendar.FRIDAY:    timeframeView.setText("Friday");    break;
      case Calendar.SATURDAY:  timeframeView.setText("Saturday");  break;
      }
    } else {
      // Older days show the month and day of month, for example "March, 4".
      SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM, d");
      timeframeView.setText(dateFormat.format(this.date.getTime()));
      nextDay.setEnabled(true);
    }

    DebugHistoryView historyView = (DebugHistoryView)findViewById(R.id.history_first);
    historyView.setDay(this.date);
  }

  /**
   * Loads the history off the UI thread and builds a map from record index to colour. onComplete
   * then applies both to the view on the UI thread, or closes the activity if loading failed.
   */
  private class LoadHistoryTask extends ProgressAsyncTask<String, Void, Exception> {

    private List<HistoryRecord> records;
    private String userId;
    private Map<Integer, Integer> colorMap;

    public LoadHistoryTask() {
      super(DebugHistoryActivity.this, "Loading history...");
    }

    @Override
    protected Exception doInBackground(String... params) {
      userId = params[0];
      try {
        records = getService().getHistory(userId);
        // Sorting and then reversing leaves the records in the reverse of their natural order.
        Collections.sort(records);
        Collections.reverse(records);
      } catch (Exception e) {
        Log.e(LOG_TAG, "Could not get history", e);
        return e;
      }

      // Each record whose second address line does not start with "travel" (case-insensitive) is
      // compared with the earlier records that are not yet linked. At the first one close enough,
      // the record either takes that record's colour, or both take the next free palette colour.
      int colorIndex = 0;
      colorMap = new HashMap<Integer, Integer>();
      long start = System.currentTimeMillis();
      Set<Integer> linked = new HashSet<Integer>();
      for (int i = 0; i < records.size(); i++) {
        HistoryRecord currentRecord = records.get(i);
        if (currentRecord.getAddress2().toLowerCase().startsWith("travel")) {
          continue;
        }
        for (int n = 0; n < i; n++) {
          // A record that joined a group is skipped as a candidate. Later records therefore match
          // the group's first record, which is never added to linked.
          if (linked.contains(n)) {
            continue;
          }
          HistoryRecord prevRecord = records.get(n);
          float distance = distance(currentRecord.getLocation(), prevRecord.getLocation());
          // The threshold is accuracy divided by 1000, compared to kilometres, with a floor of
          // 0.7. For example, an accuracy of 1500 gives 1.5 km, and an accuracy of 200 gives 0.7
          // km.
          if (distance < Math.max(currentRecord.getAccuracy()/1000.0, .7f)) {
            if (colorMap.containsKey(n)) {
              colorMap.put(i, colorMap.get(n));
              linked.add(i);
              break;
            } else if (colorIndex < colors.length) {
              colorMap.put(n, colors[colorIndex]);
              colorMap.put(i, colors[colorIndex++]);
              linked.add(i);
            }
            // The search stops at the first close record even when no palette colour is left. That
            // record then stays uncoloured and unlinked.
            break;
          }
        }
      }
      return null;
    }

    /**
     * Haversine great-circle distance in kilometres, computed with float precision. A null
     * location returns Float.MAX_VALUE, so it never falls under the grouping threshold.
     */
    private float distance(Location loc1, Location loc2) {
      if (loc1 != null && loc2 != null) {
        // haversine formula
        float R = 6371; // km
        float dLat = (float)Math.toRadians(loc2.getLatitude()-loc1.getLatitude());
        float dLon = (float)Math.toRadians(loc2.getLongitude()-loc1.getLongitude());
        float lat1 = (float)Math.toRadians(loc1.getLatitude());
        float lat2 = (float)Math.toRadians(loc2.getLatitude());

        float a = (float)Math.sin(dLat/2) * (float)Math.sin(dLat/2) +
                (float)Math.sin(dLon/2) * (float)Math.sin(dLon/2) * (float)Math.cos(lat1) * (float)Math.cos(lat2);
        float c = 2 * (float)Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        float d = R * c;
        return d;
      } else {
        return Float.MAX_VALUE;
      }
    }

    @Override
    protected void onComplete(Exception result) {
      // On failure a centred toast is shown and the activity closes.
      if (result != null) {
        Toast toast = Toast.makeText(DebugHistoryActivity.this, "Failed to read history records", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        DebugHistoryActivity.this.finish();
      } else {
        DebugHistoryView historyView = (DebugHistoryView)findViewById(R.id.history_first);
        historyView.setRecords(userId, records);
        historyView.setColorMap(colorMap);
      }
      // Clearing the field lets a later onStart or service connection load again.
      loadTask = null;
    }
  }
}
