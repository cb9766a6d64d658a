/*
 * Shows a single history record on a map, together with its two address lines, optional HTML debug
 * text and a list of other visit times. All of these come from intent extras. The record and the
 * list of other visits are used without null checks, so callers must supply both extras.
 */
package com.miritec.android.ui.history;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miritec.android.data.HistoryRecord;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseMapActivity;
import com.miritec.android.ui.map.SafetyMapView;

import java.util.List;

public class DebugHistoryMapActivity extends BaseMapActivity {

  public static final String EXTRA_HISTORY_RECORD = "com.miritec.ui.EXTRA_HISTORY_RECORD";
  public static final String EXTRA_USER_ID = "com.miritec.ui.EXTRA_USER_ID";
  public static final String EXTRA_OTHER_VISITS = "com.miritec.ui.EXTRA_OTHER_VISITS";

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle, R.layout.debug_history_map);

    HistoryRecord record = getIntent().getParcelableExtra(EXTRA_HISTORY_RECORD);
    String userId = getIntent().getStringExtra(EXTRA_USER_ID);
    SafetyMapView mapView = (SafetyMapView)findViewById(R.id.mapview);
    // Limits the family overlay to this user and selects them before the overlay is refreshed.
    mapView.getFamilyOverlay().setShowUser(userId);
    mapView.setSelected(userId);
    mapView.setEnabled(true);
    mapView.setClickable(true);
    mapView.updateFamilyOverlay();

    TextView address1View = (TextView)findViewById(R.id.txt_address1);
    address1View.setText(record.getAddress1());
    TextView address2View = (TextView)findViewById(R.id.txt_address2);
    address2View.setText(record.getAddress2());
    TextView debugView = (TextView)findViewById(R.id.txt_debug);
    // The debug scroll area is made visible only when the record carries non-empty debug text. The
    // text is rendered as HTML.
    if (!TextUtils.isEmpty(record.debugInfo)) {
      findViewById(R.id.scroll_debug).setVisibility(View.VISIBLE);
      debugView.setText(Html.fromHtml(record.debugInfo));
    }
    List<String> times = getIntent().getStringArrayListExtra(EXTRA_OTHER_VISITS);
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
    // Each visit string becomes one row of a simple one-line list.
    for (String time : times) {
      adapter.add(time);
    }
    ListView listView = (ListView)findViewById(R.id.list_other_visits);
    listView.setAdapter(adapter);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add("Label");
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected boolean isRouteDisplayed() {
    // Tells the map framework that no route is shown on this map.
    return false;
  }
}
