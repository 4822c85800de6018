package sa.tordator;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import sa.tordator.utils.Constants;

/**
 * Shows the help of the screen that opened it, chosen by the Constants.HELP_TYPE extra.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView helpText = new TextView(this);
		helpText.setPadding(32, 32, 32, 32);
		if (getIntent().getIntExtra(Constants.HELP_TYPE, Constants.HOME_HELP) == Constants.SETTINGS_HELP) {
			helpText.setText(R.string.help_settings);
		} else {
			helpText.setText(R.string.help_home);
		}
		setContentView(helpText);
	}
}
