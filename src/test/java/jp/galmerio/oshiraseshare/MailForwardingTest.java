package jp.galmerio.oshiraseshare;

import static jp.galmerio.oshiraseshare.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.List;

import jp.galmerio.oshiraseshare.mail.MailData;
import standin.OtherAppsProvider;

@RunWith(RobolectricTestRunner.class)
public class MailForwardingTest {
    private static final Uri SOFTBANK_MESSAGE = Uri.parse("content://decoremail/message");
    private static final Uri GMAIL_INBOX = Uri.parse("content://com.google.android.gm/user@gmail.com/label/^i");
    private static final Uri CONTACTS_DATA = Uri.parse("content://com.android.contacts/data");

    private BluetoothSocket device;
    private ServiceController<InfoShareService> service;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        for (String authority : new String[] {"decoremail", "com.google.android.gm",
                "com.android.email.provider", "com.android.contacts"}) {
            Robolectric.setupContentProvider(OtherAppsProvider.class, authority);
        }
        shadowOf(AccountManager.get(app())).addAccount(new Account("user@gmail.com", "com.google"));
        insert(GMAIL_INBOX, "numUnreadConversations", 2, "numConversations", 10);
        insert(Uri.parse("content://com.android.email.provider/account"), "_id", 1, "displayName", "会社",
                "emailAddress", "me@example.com");

        bluetoothOn();
        BluetoothDevice paired = bond("00:11:22:33:44:55", "Notice")[0];
        InfoSharePreference pref = new InfoSharePreference(app());
        pref.setAddress(paired.getAddress());
        pref.setChkGmail(true);
        device = clientSocket(paired);
        service = Robolectric.buildService(InfoShareService.class).create().startCommand(0, 1);
        idleFor(Duration.ofSeconds(3));
        assertEquals("HONEYBEELINK_VER100_READY?", received(device));
        answer(device, "+HONEYBEELINK_OK");
        waitUntil(() -> shadowOf(service.get()).getLastForegroundNotification() != null);
        alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    private static Uri insert(Uri uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        return app().getContentResolver().insert(uri, values);
    }

    /** SoftBank mail receives a message (type 1 Email, 2 SMS) from address (null: no sender row). */
    private static void softbankMessage(int id, int type, long time, int read, String subject, String text, String address) {
        if (address != null) insert(Uri.parse("content://decoremail/extapp/address/message/" + id),
                "ref_addressType", 0, "ref_displayName", address + "/TYPE=PLMN", "ref_address", address);
        insert(SOFTBANK_MESSAGE, "ref_id", id, "ref_folderId", -1, "ref_flagRead", read, "ref_msgType", type,
                "ref_timeStamp", time, "ref_subject", subject, "ref_textContent", text);
        idle();
    }

    /** The Email app receives an unread message from its account, and the PC mail watcher arms its send. */
    private void pcMail(String from, long time, int armed) {
        insert(Uri.parse("content://com.android.email.provider/message/"), "displayName", "鈴木",
                "timeStamp", time, "subject", "見積", "flagRead", 0, "accountKey", 1, "fromList", from);
        waitUntil(() -> alarms.getScheduledAlarms().size() == armed);
    }

    /** Fires the next send alarm as the phone does. */
    private void fireAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull("a send is armed", alarm);
        alarms.fireAlarm(alarm);
        idle();
    }

    @Test
    public void newEmailFromAContactGoesToTheDevice() throws Exception {
        insert(CONTACTS_DATA, "display_name", "山田太郎", "data1", "taro@example.jp",
                "mimetype", "vnd.android.cursor.item/email_v2");
        softbankMessage(5, 1, 1000, 0, "会議\uE415", "", "taro@example.jp");
        fireAlarm();
        assertEquals("\"DATA\",\"山田太郎\",\"taro@example.jp\",\"会議\uE6F0\",\"Email\",\"\",\"1\"\r\n",
                received(device));
    }

    @Test
    public void newSmsFromAHyphenatedNumberGoesToTheDeviceWithItsText() throws Exception {
        insert(CONTACTS_DATA, "display_name", "花子", "data1", "090-1234-5678",
                "mimetype", "vnd.android.cursor.item/phone_v2");
        softbankMessage(6, 2, 2000, 0, "", "明日10時に", "09012345678");
        fireAlarm();
        assertEquals("\"DATA\",\"花子\",\"09012345678\",\"明日10時に\",\"SMS\",\"\",\"1\"\r\n", received(device));
    }

    @Test
    public void gmailCountsGrowingSendTheNumberOfNewUnread() throws Exception {
        ContentValues counts = new ContentValues();
        counts.put("numUnreadConversations", 5);
        counts.put("numConversations", 12);
        app().getContentResolver().update(GMAIL_INBOX, counts, null, null);
        idle();
        fireAlarm();
        assertEquals("\"DATA\",\"\",\"\",\"\",\"Gmail\",\"\",\"3\"\r\n", received(device));
    }

    @Test
    public void newPCmailGoesToTheDeviceWithItsAccount() throws Exception {
        pcMail("suzuki@example.co.jp.other", 3000, 1);
        fireAlarm();
        assertEquals("\"DATA\",\"鈴木\",\"suzuki@example.co.jp\",\"見積\",\"PCmail\",\"会社\",\"1\"\r\n",
                received(device));
    }

    @Test
    public void noNewMailSendsNothing() throws Exception {
        // Gmail: unread grew but the total did not
        ContentValues counts = new ContentValues();
        counts.put("numUnreadConversations", 3);
        app().getContentResolver().update(GMAIL_INBOX, counts, null, null);
        idle();
        assertNull(alarms.peekNextScheduledAlarm());
        // Email: the newest message was already read when the alarm fires
        softbankMessage(7, 1, 4000, 1, "既読", "", "taro@example.jp");
        fireAlarm();
        assertEquals(0, shadowOf(device).getOutputStreamSink().available());
    }

    @Test
    public void uncheckingABoxStopsItsWatchersAndCancelsTheirPendingSends() throws Exception {
        softbankMessage(8, 1, 5000, 0, "件名", "", "taro@example.jp");
        pcMail("suzuki@example.co.jp.other", 5000, 2);
        uncheckEmail();
        assertNull(alarms.peekNextScheduledAlarm());
        softbankMessage(9, 1, 6000, 0, "件名", "", "taro@example.jp");
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void mailWithNoUsableSenderStillGoesToTheDevice() throws Exception {
        softbankMessage(12, 1, 8000, 0, "お知らせ", "", null);
        fireAlarm();
        assertEquals("\"DATA\",\"\",\"\",\"お知らせ\",\"Email\",\"\",\"1\"\r\n", received(device));
        pcMail("", 8000, 1);
        fireAlarm();
        assertEquals("\"DATA\",\"鈴木\",\"\",\"見積\",\"PCmail\",\"会社\",\"1\"\r\n", received(device));
    }

    private void uncheckEmail() {
        app().sendBroadcast(new Intent(InfoShareActivity.ACTION_MAIL_CHECK_CHANGED)
                .putExtra(InfoShareActivity.EXTRA_SHARE_MAIL, "Email")
                .putExtra(InfoShareActivity.EXTRA_SHARE_STATE, false));
        idle();
    }

    @Test
    public void aSecondStartKeepsOneWatcherPerBox() throws Exception {
        service.startCommand(0, 2);
        uncheckEmail();
        softbankMessage(13, 1, 9000, 0, "件名", "", "taro@example.jp");
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void twoSendsAreSpacedByTheSendInterval() throws Exception {
        softbankMessage(10, 1, 7000, 0, "件名", "", "taro@example.jp");
        softbankMessage(11, 2, 7000, 0, "", "本文", "09012345678");
        List<ShadowAlarmManager.ScheduledAlarm> armed = alarms.getScheduledAlarms();
        assertEquals(2, armed.size());
        long spacing = Math.abs(armed.get(1).triggerAtTime - armed.get(0).triggerAtTime);
        assertTrue("spacing " + spacing, spacing > 9000 && spacing < 11000);
    }

    @Test
    public void countsOver999AreWrittenAs999AndLongFieldsAreCut() {
        MailData data = new MailData();
        data.setFromName("n".repeat(30));
        data.setFromAddress("a".repeat(300));
        data.setSubject("s".repeat(60));
        data.setMailType("Email");
        data.setAccount("c".repeat(30));
        data.setRecenCount(1200);
        assertEquals("\"DATA\",\"" + "n".repeat(24) + "\",\"" + "a".repeat(255) + "\",\"" + "s".repeat(50)
                + "\",\"Email\",\"" + "c".repeat(24) + "\",\"999\"\r\n", data.getSppDataFormat());
    }
}
