/*
 * Shows two text fields filled from the default shared preferences, or from the default names when
 * nothing is stored yet. The save button writes both trimmed entries back under the same keys and
 * then closes the screen.
 */
package sa.tordator;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import sa.tordator.utils.Constants;

import static sa.tordator.SettingsActivity.KEY_PREF_OFFENDER_NAME;
import static sa.tordator.SettingsActivity.KEY_PREF_VICTIM_NAME;

/**
 * Sets the victim's and the offender's names, which the settings screen leaves out.
 */
public class SetupActivity_Old extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup);

		// Declared final so the click listener below can use it. The same default preferences file
		// is both read here and written on save.
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		final EditText victimName = findViewById(R.id.victimNameEditText);
		final EditText offenderName = findViewById(R.id.offenderNameEditText);
		// Stored values are loaded first, so reopening the screen shows what was saved last.
		victimName.setText(settings.getString(KEY_PREF_VICTIM_NAME, Constants.DEFAULT_VICTIM_NAME));
		offenderName.setText(settings.getString(KEY_PREF_OFFENDER_NAME, Constants.DEFAULT_OFFENDER_NAME));

		findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// apply() writes asynchronously, so finish() doesn't wait on the disk. Trimming
				// means a name made only of spaces is saved as an empty string.
				settings.edit()
						.putString(KEY_PREF_VICTIM_NAME, victimName.getText().toString().trim())
						.putString(KEY_PREF_OFFENDER_NAME, offenderName.getText().toString().trim())
						.apply();
				finish();
			}
		});
	}
}
