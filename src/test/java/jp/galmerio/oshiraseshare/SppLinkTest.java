/*
 * Robolectric tests of InfoShareService's Bluetooth SPP link: each test starts the service, drives
 * it with broadcasts, simulated sockets and the scheduler clock, and checks the link state and the
 * saved address. The state is read through private fields with reflection, and the handshake
 * question is read back from the socket. A "+HONEYBEELINK_OK" answer should bring a foreground
 * notification and a pair-changed broadcast with connected=true, while failed connects broadcast
 * connected=false. Every started service is recorded in services so that tearDown destroys it.
 */
package jp.galmerio.oshiraseshare;

import static jp.galmerio.oshiraseshare.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.galmerio.oshiraseshare.spp.SPPConnectManager;

@RunWith(RobolectricTestRunner.class)
public class SppLinkTest {
    /**
     * The address of the device bonded in setUp; tests compare the saved preference address
     * against it.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private BluetoothDevice device;
    private InfoSharePreference pref;

    @Before
    public void setUp() {
        // Bluetooth is switched on before bonding; bond returns an array, and index 0 is the
        // device for ADDRESS.
        bluetoothOn();
        device = bond(ADDRESS, "Notice")[0];
        // Tests write the saved address through this before a service starts and read back what
        // the service saved.
        pref = new InfoSharePreference(app());
    }

    /**
     * Filled only through started(); a test that destroys a service itself removes it here first,
     * so tearDown does not destroy it twice.
     */
    private final List<ServiceController<InfoShareService>> services = new ArrayList<>();

    /** Ends every service that a test started, so that no thread of its link stays behind. */
    @After
    public void tearDown() {
        for (ServiceController<InfoShareService> sc : services) sc.destroy();
    }

    private ServiceController<InfoShareService> startService() {
        // create() runs onCreate and startCommand(0, 1) runs onStartCommand with flags 0 and start
        // id 1, as a plain startService would.
        return started(Robolectric.buildService(InfoShareService.class).create().startCommand(0, 1));
    }

    /**
     * Kept separate from startService so that controllers built from an intent, as in the
     * settings-screen test, are also destroyed in tearDown.
     */
    private ServiceController<InfoShareService> started(ServiceController<InfoShareService> sc) {
        services.add(sc);
        return sc;
    }

    private SPPConnectManager link(InfoShareService service) {
        // Reads the private field directly, so renaming mSPPConnectManager breaks every test that
        // uses this.
        return ReflectionHelpers.getField(service, "mSPPConnectManager");
    }

    private static Intent lastPairBroadcast() {
        // Gives null when no such broadcast was sent, which the NG-answer test relies on.
        return lastBroadcast(InfoShareActivity.ACTION_PAIR_DEVICE_CHANGED);
    }

    /** Starts the service with the saved device and answers the handshake's question. */
    private ServiceController<InfoShareService> connectAndAsk(BluetoothSocket socket) throws Exception {
        pref.setAddress(ADDRESS);
        ServiceController<InfoShareService> sc = startService();
        assertEquals(SPPConnectManager.STATE_LISTEN, link(sc.get()).getState());
        // Together these two waits trace the 3 s delay before connecting: at 2900 ms the link must
        // not yet be connected, and only after the last 100 ms may it connect.
        idleFor(Duration.ofMillis(2900));
        assertNotEquals(SPPConnectManager.STATE_CONNECTED, link(sc.get()).getState());
        idleFor(Duration.ofMillis(100));
        // The connect runs on its own thread, so the test polls the state instead of asserting
        // right after the clock moves.
        waitUntil(() -> link(sc.get()).getState() == SPPConnectManager.STATE_CONNECTED);
        assertEquals("HONEYBEELINK_VER100_READY?", received(socket));
        return sc;
    }

    @Test
    public void connectsToSavedDeviceAndGoesForegroundOnOk() throws Exception {
        BluetoothSocket socket = clientSocket(device);
        ServiceController<InfoShareService> sc = connectAndAsk(socket);
        ShadowService service = shadowOf(sc.get());
        // Before any answer the service is not in the foreground; only the OK answer should move
        // it there.
        assertNull(service.getLastForegroundNotification());

        answer(socket, "+HONEYBEELINK_OK");
        waitUntil(() -> service.getLastForegroundNotification() != null);
        assertEquals(R.drawable.status_icon, service.getLastForegroundNotification().icon);
        // The extra defaults to false here, so a broadcast missing "connected" fails the check.
        assertTrue(lastPairBroadcast().getBooleanExtra("connected", false));
    }

    @Test
    public void failedConnectRestoresThePreviousAddressOnTheSettingsScreen() throws Exception {
        String previous = "66:77:88:99:AA:BB";
        bond(previous, "Old", ADDRESS, "Notice");
        pref.setAddress(previous);
        pref.setChkSplash(true);
        // Closing the socket ahead of time makes the connect to this device fail.
        clientSocket(device).close();
        InfoShareActivity activity = Robolectric.buildActivity(InfoShareActivity.class).setup().get();
        Intent serviceStart = shadowOf(activity).getNextStartedService();
        // The activity's setup started the service; the intent it sent is reused to build the
        // controller, with create() only.
        ServiceController<InfoShareService> sc = started(Robolectric.buildService(InfoShareService.class, serviceStart).create());

        shadowOf(activity).clickMenuItem(R.id.connect_scan);
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());
        shadowOf(activity).receiveResult(list, android.app.Activity.RESULT_OK,
                new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, ADDRESS));
        // Choosing a device saves it at once and moves the old address to the pre-address slot.
        assertEquals(ADDRESS, pref.getAddress());
        assertEquals(previous, pref.getPreAddress());

        idleFor(Duration.ofSeconds(3));
        waitUntil(() -> lastPairBroadcast() != null);
        // The extra defaults to true here, so only an explicit false passes.
        assertFalse(lastPairBroadcast().getBooleanExtra("connected", true));
        // Lets the main looper deliver the failure broadcast, after which the old address is back
        // in place.
        idle();
        assertEquals(previous, pref.getAddress());
        // The toast puts the failed device's bond name, "Notice", in front of the message text.
        assertEquals("Noticeを" + activity.getString(R.string.msg_device_paired_failed),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(SPPConnectManager.STATE_LISTEN, link(sc.get()).getState());
    }

    @Test
    public void anotherAnswerLeavesTheServiceOutOfTheForeground() throws Exception {
        BluetoothSocket socket = clientSocket(device);
        ServiceController<InfoShareService> sc = connectAndAsk(socket);
        answer(socket, "+HONEYBEELINK_NG");
        // the answer has been read once the handshake's 10 s timer is cancelled
        waitUntil(() -> ReflectionHelpers.getField(sc.get(), "mTimer") == null);
        assertNull(shadowOf(sc.get()).getLastForegroundNotification());
        // A non-OK answer sends no pair-changed broadcast at all, not even one with
        // connected=false.
        assertNull(lastPairBroadcast());
    }

    @Test
    public void lostLinkLeavesTheForegroundAndListensAgain() throws Exception {
        BluetoothSocket socket = clientSocket(device);
        ServiceController<InfoShareService> sc = connectAndAsk(socket);
        answer(socket, "+HONEYBEELINK_OK");
        waitUntil(() -> shadowOf(sc.get()).getLastForegroundNotification() != null);

        // Closing the feeder ends the socket's input stream, which the link treats as a lost
        // connection.
        shadowOf(socket).getInputStreamFeeder().close();
        waitUntil(() -> shadowOf(sc.get()).isForegroundStopped());
        assertEquals(SPPConnectManager.STATE_LISTEN, link(sc.get()).getState());
    }

    @Test
    public void incomingConnectionSavesThatDevicesAddress() throws Exception {
        ServiceController<InfoShareService> sc = startService();
        // Nothing is saved at the start, so the address below can only come from the incoming
        // connection.
        assertEquals("", pref.getAddress());
        Object acceptThread = ReflectionHelpers.getField(link(sc.get()), "mAcceptThread");
        // The listening server socket is reached through two private fields: the accept thread,
        // then its socket.
        BluetoothServerSocket server = ReflectionHelpers.getField(acceptThread, "mmServerSocket");

        // Simulates a remote device connecting to the listening socket and gives back the socket
        // for that connection.
        BluetoothSocket socket = shadowOf(server).deviceConnected(device);
        waitUntil(() -> ADDRESS.equals(pref.getAddress()));
        assertEquals(SPPConnectManager.STATE_CONNECTED, link(sc.get()).getState());
        // The incoming side also asks the handshake question first.
        assertEquals("HONEYBEELINK_VER100_READY?", received(socket));
    }

    @Test
    public void deviceListChangedConnectsToTheNewlySavedAddress() throws Exception {
        ServiceController<InfoShareService> sc = startService();
        // With no saved address, 5 s pass without any connect; the link keeps listening.
        idleFor(Duration.ofSeconds(5));
        assertEquals(SPPConnectManager.STATE_LISTEN, link(sc.get()).getState());

        pref.setAddress(ADDRESS);
        app().sendBroadcast(new Intent(InfoShareActivity.ACTION_DEVICE_LIST_CHANGED));
        // The DEVICE_LIST_CHANGED broadcast only triggers the connect, which again comes after the
        // 3 s delay.
        idleFor(Duration.ofSeconds(3));
        waitUntil(() -> link(sc.get()).getState() == SPPConnectManager.STATE_CONNECTED);
        assertEquals("HONEYBEELINK_VER100_READY?", received(clientSocket(device)));
    }

    @Test
    public void newBondWhileListeningConnectsToThatDeviceAndSavesIt() throws Exception {
        ServiceController<InfoShareService> sc = startService();
        // A BOND_BONDED change for a device, while no address is saved, leads to a connect to that
        // device and saves its address.
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        idleFor(Duration.ofSeconds(3));
        waitUntil(() -> ADDRESS.equals(pref.getAddress()));
        assertEquals(SPPConnectManager.STATE_CONNECTED, link(sc.get()).getState());
    }

    private static long failedConnects() {
        // Counts every pair-changed broadcast sent so far with connected=false; one without the
        // extra counts as connected and is skipped.
        return shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> InfoShareActivity.ACTION_PAIR_DEVICE_CHANGED.equals(i.getAction())
                        && !i.getBooleanExtra("connected", true))
                .count();
    }

    @Test
    public void withNoSavedDeviceTheBondedDevicesAreTriedAgainOnTheNextEvent() throws Exception {
        // The closed socket makes each connect to the only bonded device fail, so each try adds
        // one failure broadcast.
        clientSocket(device).close();
        startService();
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        idleFor(Duration.ofSeconds(3));
        waitUntil(() -> failedConnects() == 1);
        // the next try finds every bonded device tried
        idleFor(Duration.ofSeconds(3));

        // The ACL_CONNECTED event starts the tries again, which brings the failure count from 1 to
        // 2.
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idleFor(Duration.ofSeconds(3));
        waitUntil(() -> failedConnects() == 2);
    }

    @Test
    public void stoppingTheServiceEndsTheLinkAndItsThreads() throws Exception {
        BluetoothSocket socket = clientSocket(device);
        ServiceController<InfoShareService> sc = connectAndAsk(socket);
        SPPConnectManager link = link(sc.get());
        Thread connected = ReflectionHelpers.getField(link, "mConnectedThread");
        assertTrue(connected.isAlive());
        // Removed first so tearDown does not destroy this controller a second time.
        services.remove(sc);
        sc.destroy();
        // The state is already STATE_NONE when destroy() returns, before the thread has ended.
        assertEquals(SPPConnectManager.STATE_NONE, link.getState());
        // Waits up to 2 s for the connected thread to end after its socket is closed.
        connected.join(2000);
        assertFalse(connected.isAlive());
    }
}
