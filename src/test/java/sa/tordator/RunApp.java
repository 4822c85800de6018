package sa.tordator;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.Menu;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone's launcher would, with Robolectric as its host, and prints what the
 * main screen shows. Run with: mvn -B -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The phone's sticky battery broadcast, which MainActivity reads
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        app.sendStickyBroadcast(battery);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        for (int id : new int[]{R.id.imgPanic, R.id.imgDispatch, R.id.imgPanicTwo, R.id.imgDispatchTwo}) {
            Button button = activity.findViewById(id);
            System.out.println("Button: " + button.getText() + (button.isShown() ? "" : " (hidden)"));
        }
        System.out.println("Battery: " + ((ProgressBar) activity.findViewById(R.id.batteryProgress)).getProgress() + "%");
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
