package jp.galmerio.oshiraseshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): Robolectric plays the phone. Bluetooth on, the launcher's activity started as
 * the launcher starts it, then what the screen shows and which screens the app opened next.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Phone.bluetoothOn();
        Context context = Phone.app();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("== " + activity.getTitle() + " (" + launcher.getSimpleName() + ")");
        PreferenceScreen screen = ((PreferenceActivity) activity).getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference p = screen.getPreference(i);
            boolean checked = p instanceof CheckBoxPreference && ((CheckBoxPreference) p).isChecked();
            System.out.println("  [" + (checked ? "x" : " ") + "] " + p.getTitle());
        }
        // Robolectric hands the started screens back newest first
        Deque<String> opened = new ArrayDeque<>();
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            opened.push(next.getComponent().getShortClassName());
        }
        for (String name : opened) {
            System.out.println("opened: " + name);
        }
        while ((next = shadowOf(activity).getNextStartedService()) != null) {
            System.out.println("started service: " + next.getComponent().getShortClassName());
        }
    }
}
