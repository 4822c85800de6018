package sa.tordator;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import sa.tordator.services.MonitorService;

/**
 * Stands in for the trace map, as no map renderer is part of this app: it lists the locations
 * that MonitorService reported since the app started, newest first.
 */
public class TraceMapActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView traceText = new TextView(this);
		traceText.setPadding(32, 32, 32, 32);

		List<Location> locations = MonitorService.getRecentLocations();
		if (locations.isEmpty()) {
			traceText.setText(R.string.no_locations);
		} else {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			StringBuilder trace = new StringBuilder();
			for (Location location : locations) {
				trace.append(format.format(new Date(location.getTime())))
						.append("  ").append(location.getLatitude())
						.append(", ").append(location.getLongitude()).append('\n');
			}
			traceText.setText(trace);
		}

		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(traceText);
		setContentView(scrollView);
	}
}
