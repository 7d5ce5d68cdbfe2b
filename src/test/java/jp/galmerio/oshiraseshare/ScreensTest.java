package jp.galmerio.oshiraseshare;

import static jp.galmerio.oshiraseshare.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private InfoSharePreference pref;

    @Before
    public void setUp() {
        pref = new InfoSharePreference(app());
    }

    /** A returning user: a device saved, the splash already seen. */
    private void savedDevice() {
        pref.setAddress(ADDRESS);
        pref.setChkSplash(true);
    }

    private static InfoShareActivity launch() {
        return Robolectric.buildActivity(InfoShareActivity.class).setup().get();
    }

    /** Every screen that activity opened, in the order it opened them. */
    private static List<String> opened(Activity activity) {
        List<String> names = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            names.add(next.getComponent().getShortClassName());
        }
        Collections.reverse(names);
        return names;
    }

    private static void serviceRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app(), InfoShareService.class);
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.singletonList(info));
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** The user taps the setting box at position index. */
    private static CheckBoxPreference tap(InfoShareActivity activity, int index) {
        ListView list = activity.getListView();
        list.performItemClick(null, index, index);
        idle();
        return (CheckBoxPreference) activity.getPreferenceScreen().getPreference(index);
    }

    @Test
    public void firstLaunchShowsTheBoxesOpensSetupAndSplashAndStartsTheService() {
        bluetoothOn();
        InfoShareActivity activity = launch();
        PreferenceScreen screen = activity.getPreferenceScreen();
        String[] titles = {"アプリ起動", "Eメール", "SMS", "Gmail"};
        boolean[] checked = {true, true, true, false};
        assertEquals(4, screen.getPreferenceCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], screen.getPreference(i).getTitle());
            assertEquals(checked[i], ((CheckBoxPreference) screen.getPreference(i)).isChecked());
        }
        assertEquals(List.of(".InitSettingActivity", ".SplashActivity"), opened(activity));
        assertEquals(InfoShareService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void splashOkWithTheBoxCheckedIsNotShownAgain() {
        pref.setAddress(ADDRESS);
        Intent splash = shadowOf(launch()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());

        Activity unchecked = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        unchecked.findViewById(R.id.btn_ok).performClick();
        assertTrue(unchecked.isFinishing());
        assertEquals(List.of(".SplashActivity"), opened(launch()));

        Activity checked = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        checked.findViewById(R.id.display_check).performClick();
        checked.findViewById(R.id.btn_ok).performClick();
        assertTrue(checked.isFinishing());
        assertEquals(List.of(), opened(launch()));
    }

    @Test
    public void initialSetupWithBluetoothOffSavesTheChosenDevice() {
        pref.setChkSplash(true);
        InfoShareActivity main = launch();
        Intent initIntent = shadowOf(main).getNextStartedActivity();
        InitSettingActivity init = Robolectric.buildActivity(InitSettingActivity.class, initIntent).setup().get();

        init.findViewById(R.id.init_entry).performClick();
        Intent dialog = shadowOf(init).getNextStartedActivity();
        assertEquals(ISBluetoothOnActivity.class.getName(), dialog.getComponent().getClassName());
        shadowOf(init).receiveResult(dialog, Activity.RESULT_OK, null);
        Intent list = shadowOf(init).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());
        Intent chosen = new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, ADDRESS);
        shadowOf(init).receiveResult(list, Activity.RESULT_OK, chosen);
        assertTrue(init.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(init).getResultCode());

        shadowOf(main).receiveResult(initIntent, Activity.RESULT_OK, shadowOf(init).getResultIntent());
        assertEquals(ADDRESS, pref.getAddress());
        assertEquals("", pref.getPreAddress());
        assertNotNull(lastBroadcast(InfoShareActivity.ACTION_DEVICE_LIST_CHANGED));
    }

    @Test
    public void initialSetupBackAsksAndCancels() {
        InitSettingActivity init = Robolectric.buildActivity(InitSettingActivity.class).setup().get();
        init.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(init.isFinishing());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(init.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(init).getResultCode());
    }

    @Test
    public void initialSetupClosesOnResumeOnceAnAddressIsSaved() {
        ActivityController<InitSettingActivity> c = Robolectric.buildActivity(InitSettingActivity.class).setup();
        assertFalse(c.get().isFinishing());
        pref.setAddress(ADDRESS);
        c.pause().resume();
        assertTrue(c.get().isFinishing());
    }

    /** The adapter reports that its state changed to state. */
    private static void bluetoothState(int state) {
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }

    @Test
    public void bluetoothDialogAlreadyOnCancelsAtOnce() {
        bluetoothOn();
        Activity activity = Robolectric.buildActivity(ISBluetoothOnActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void bluetoothDialogYesTurnsBluetoothOnAndEndsOk() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        Activity activity = Robolectric.buildActivity(ISBluetoothOnActivity.class).setup().get();
        AlertDialog ask = latestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(adapter.isEnabled());

        bluetoothState(BluetoothAdapter.STATE_TURNING_ON);
        AlertDialog wait = latestDialog();
        assertNotSame(ask, wait);
        assertTrue(wait.isShowing());
        assertEquals(activity.getString(R.string.btset_on_task_message), shadowOf(wait).getMessage().toString());

        bluetoothState(BluetoothAdapter.STATE_ON);
        assertFalse(wait.isShowing());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void bluetoothDialogTurningOnThatFailsClosesTheWaitAndCancels() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        Activity activity = Robolectric.buildActivity(ISBluetoothOnActivity.class).setup().get();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        bluetoothState(BluetoothAdapter.STATE_TURNING_ON);
        bluetoothState(BluetoothAdapter.STATE_OFF);
        assertFalse(latestDialog().isShowing());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void bluetoothDialogNoCancels() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        Activity activity = Robolectric.buildActivity(ISBluetoothOnActivity.class).setup().get();
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    private static List<String> rows(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add((String) list.getAdapter().getItem(i));
        return rows;
    }

    private static void found(BluetoothDevice device) {
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    @Test
    public void deviceListScansAddsFoundDevicesAndReturnsTheClickedAddress() {
        BluetoothAdapter adapter = bluetoothOn();
        bond(ADDRESS, "Notice", "66:77:88:99:AA:BB", "Headset");
        ActivityController<DeviceListActivity> c = Robolectric.buildActivity(DeviceListActivity.class).setup();
        c.windowFocusChanged(true);
        DeviceListActivity activity = c.get();
        List<String> paired = rows(activity, R.id.paired_devices);
        Collections.sort(paired);
        assertEquals(List.of("Headset", "Notice"), paired);

        activity.findViewById(R.id.button_scan).performClick();
        assertEquals(activity.getString(R.string.scanning), activity.getTitle().toString());
        assertTrue(adapter.isDiscovering());

        BluetoothDevice fresh = adapter.getRemoteDevice("12:34:56:78:9A:BC");
        shadowOf(fresh).setName("Fresh");
        BluetoothDevice nameless = adapter.getRemoteDevice("12:34:56:78:9A:BD");
        BluetoothDevice bonded = adapter.getRemoteDevice("12:34:56:78:9A:BE");
        shadowOf(bonded).setName("Bonded");
        shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
        found(fresh);
        found(nameless);
        found(bonded);
        assertEquals(List.of("Fresh"), rows(activity, R.id.new_devices));
        ListView newList = activity.findViewById(R.id.new_devices);
        ListView pairedList = activity.findViewById(R.id.paired_devices);
        assertEquals(48, newList.getLayoutParams().height);
        assertEquals(96, pairedList.getLayoutParams().height);

        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertEquals(activity.getString(R.string.select_device), activity.getTitle().toString());

        newList.performItemClick(newList.getAdapter().getView(0, null, newList), 0, 0);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("12:34:56:78:9A:BC",
                shadowOf(activity).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
    }

    @Test
    public void deviceListReturnsTheTappedRowsDeviceWhenNamesRepeatOrAreUnknown() {
        bluetoothOn();
        bond(ADDRESS, "Notice", "66:77:88:99:AA:BB", "Notice", "12:34:56:78:9A:BC", null);
        Set<String> returned = new HashSet<>();
        for (int row = 0; row < 3; row++) {
            ActivityController<DeviceListActivity> c = Robolectric.buildActivity(DeviceListActivity.class).setup();
            c.windowFocusChanged(true);
            assertTrue(rows(c.get(), R.id.paired_devices).contains("12:34:56:78:9A:BC"));
            ListView list = c.get().findViewById(R.id.paired_devices);
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
            returned.add(shadowOf(c.get()).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        }
        assertEquals(Set.of(ADDRESS, "66:77:88:99:AA:BB", "12:34:56:78:9A:BC"), returned);
    }

    @Test
    public void deviceListWithNothingPairedOrFound() {
        bluetoothOn();
        ActivityController<DeviceListActivity> c = Robolectric.buildActivity(DeviceListActivity.class).setup();
        c.windowFocusChanged(true);
        DeviceListActivity activity = c.get();
        assertEquals(List.of(activity.getString(R.string.none_paired)), rows(activity, R.id.paired_devices));
        activity.findViewById(R.id.button_scan).performClick();
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertEquals(List.of(activity.getString(R.string.none_found)), rows(activity, R.id.new_devices));
    }

    @Test
    public void menuConnectTurnsAppStartOnStartsTheServiceAndOpensTheList() {
        savedDevice();
        pref.setAppStartCheck(false);
        InfoShareActivity activity = launch();
        assertNull(shadowOf(activity).getNextStartedService());

        shadowOf(activity).clickMenuItem(R.id.connect_scan);
        assertTrue(((CheckBoxPreference) activity.findPreference("start_checkbox")).isChecked());
        assertNotNull(shadowOf(activity).getNextStartedService());
        assertEquals(List.of(".ISBluetoothOnActivity"), opened(activity));

        bluetoothOn();
        shadowOf(activity).clickMenuItem(R.id.connect_scan);
        assertEquals(List.of(".DeviceListActivity"), opened(activity));
    }

    @Test
    public void menuDeviceInfoShowsTheSavedDevice() {
        bluetoothOn();
        bond(ADDRESS, "Notice");
        savedDevice();
        InfoShareActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.show_device_info);
        Intent info = shadowOf(main).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(DeviceInfoActivity.class, info).setup().get();
        assertEquals("Notice", ((TextView) activity.findViewById(R.id.device_name)).getText().toString());
        assertEquals(ADDRESS, ((TextView) activity.findViewById(R.id.mac_address)).getText().toString());
        assertEquals("SPP", ((TextView) activity.findViewById(R.id.service)).getText().toString());
        activity.findViewById(R.id.button_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuDeviceInfoWithNoSavedDeviceToastsNonePaired() {
        pref.setChkSplash(true);
        InfoShareActivity main = launch();
        opened(main);
        shadowOf(main).clickMenuItem(R.id.show_device_info);
        assertEquals(List.of(), opened(main));
        assertEquals(main.getString(R.string.none_paired), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void boxesStopTheServiceAndTellItOfMailChanges() {
        bluetoothOn();
        savedDevice();
        InfoShareActivity activity = launch();
        serviceRunning();
        assertFalse(tap(activity, 0).isChecked());
        assertEquals(InfoShareService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertFalse(pref.getAppStartCheck());

        String[] names = {"Email", "SMS", "Gmail"};
        boolean[] after = {false, false, true};
        for (int i = 0; i < 3; i++) {
            assertEquals(after[i], tap(activity, i + 1).isChecked());
            Intent changed = lastBroadcast(InfoShareActivity.ACTION_MAIL_CHECK_CHANGED);
            assertEquals(names[i], changed.getStringExtra(InfoShareActivity.EXTRA_SHARE_MAIL));
            assertEquals(after[i], changed.getBooleanExtra(InfoShareActivity.EXTRA_SHARE_STATE, !after[i]));
        }
        assertFalse(pref.getChkEmail());
        assertFalse(pref.getChkSms());
        assertTrue(pref.getChkGmail());
        assertEquals(activity.getString(R.string.comfirm_gmail_message),
                shadowOf(latestDialog()).getMessage().toString());
    }

    @Test
    public void pairingSuccessToastsOnTheSettingsScreen() {
        bluetoothOn();
        bond(ADDRESS, "Notice");
        pref.setChkSplash(true);
        InfoShareActivity main = launch();
        Intent init = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(init, Activity.RESULT_OK,
                new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, ADDRESS));
        app().sendBroadcast(new Intent(InfoShareActivity.ACTION_PAIR_DEVICE_CHANGED).putExtra("connected", true));
        idle();
        assertEquals("Notice" + main.getString(R.string.msg_device_paired_success), ShadowToast.getTextOfLatestToast());
        assertEquals(ADDRESS, pref.getAddress());
    }

    @Test
    public void bluetoothStateReceiverStartsAndStopsTheService() {
        pref.setAppStartCheck(false);
        bluetoothState(BluetoothAdapter.STATE_ON);
        assertNull(shadowOf(app()).getNextStartedService());

        pref.setAppStartCheck(true);
        bluetoothState(BluetoothAdapter.STATE_ON);
        assertEquals(InfoShareService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());

        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        idle();
        assertNotNull(shadowOf(app()).getNextStartedService());

        bluetoothState(BluetoothAdapter.STATE_OFF);
        assertEquals(InfoShareService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }
}
