package sa.tordator;

import android.view.Menu;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/**
 * Starts the app as a phone's launcher would, with Robolectric as its host, and prints what the
 * main screen shows. Run with: mvn -B -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void start() throws InterruptedException {
        // The phone's sticky battery broadcast, then the launcher intent
        MainActivity activity = Phone.launch().get();
        ProgressBar battery = activity.findViewById(R.id.batteryProgress);
        Phone.idleUntil(() -> battery.getProgress() > 0);

        for (int id : new int[]{R.id.imgPanic, R.id.imgDispatch, R.id.imgPanicTwo, R.id.imgDispatchTwo}) {
            Button button = activity.findViewById(id);
            System.out.println("Button: " + button.getText() + (button.isShown() ? "" : " (hidden)"));
        }
        System.out.println("Battery: " + battery.getProgress() + "%");
        System.out.println(((TextView) activity.findViewById(R.id.txtLocationPolicy)).getText());
        System.out.println(((TextView) activity.findViewById(R.id.txtCopyright)).getText());
        // The host builds the options menu
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle() + (menu.getItem(i).isVisible() ? "" : " (hidden)"));
        }
        activity.finish();
    }
}
