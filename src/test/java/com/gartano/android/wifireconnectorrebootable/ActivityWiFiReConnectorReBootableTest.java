/*
 * Drives ActivityWiFiReConnectorReBootable under Robolectric against a real ServiceBGChecker whose
 * binder answers the activity's bind. The tests then check what the screen's labels, log view,
 * menu actions, repeating alarm and timed redraws show or store. Each test seeds the default
 * SharedPreferences under the Prefs9420_ keys before calling launch, because the screen reads them
 * as it starts. It then acts through menu clicks, button clicks or the main looper's clock, and
 * reads back text views, preferences, the WifiManager and the AlarmManager shadow. The main looper
 * is idled after each action so that posted callbacks have run before anything is asserted.
 */
package com.gartano.android.wifireconnectorrebootable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.gartano.android.solution9420wifireconnectorbootable.R;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * JUnit makes a new instance for each test, so the fields below are taken afresh every time from
 * the application Robolectric sets up for that test.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityWiFiReConnectorReBootableTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    /**
     * Set by launch; tests that build the activity themselves leave it null.
     */
    private ServiceBGChecker service;
    /**
     * Kept so tests can move the activity through pause and read its dialogs after it is set up.
     */
    private ActivityController<ActivityWiFiReConnectorReBootable> controller;
    private ActivityWiFiReConnectorReBootable activity;

    /** Makes the service answer the activity's bind, as the phone would, and launches the screen. */
    private void launch() {
        // The service is created first so that onBind hands back the binder of this very instance,
        // which the tests then compare by identity with activity.service.
        service = Robolectric.buildService(ServiceBGChecker.class).create().get();
        // Without this registration the activity's bindService gets no binder, and its connection
        // never receives the service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ServiceBGChecker.class), service.onBind(new Intent()));
        // setup runs create, start, postCreate, resume and visible in that order, so the layout
        // exists and the bind has been asked for once this returns.
        controller = Robolectric.buildActivity(ActivityWiFiReConnectorReBootable.class).setup();
        activity = controller.get();
        // The connection callback and any work the activity posts are queued on the main looper,
        // so the views are only up to date after this idle.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void menu(int id) {
        // The idle after the click lets follow-up work run, such as the bind that ServiceOn
        // starts.
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    @Test
    public void openingTheScreenBindsTheServiceAndArmsTheAlarm() {
        launch();
        assertSame(service, activity.service);
        // On an empty store the service's create seeds both times to now and the counter reads 0,
        // so both elapsed labels show zero days, hours and minutes.
        assertEquals("[0d 0h 0m] (0)", text(R.id.textview_timeuplast));
        assertEquals("[0d 0h 0m]", text(R.id.textview_timemaster));
        // The log view is the header, the stored log (empty here) and a closing newline.
        assertEquals("[Log - All Events]\n\n", text(R.id.bodyText));
        // Robolectric's screen is 320x470 px at 160 dpi: a 3.5" diagonal, so text 2.4 mm (15 px) high.
        assertEquals(15f, ((TextView) activity.findViewById(R.id.bodyText)).getTextSize(), 0f);
        // Launching arms a repeating alarm every 120000 ms, that is 2 minutes, aimed at
        // MyStartServiceReceiver.
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(120000, alarm.getIntervalMs());
        assertEquals(MyStartServiceReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void serviceOnSetsTheFlagResetsTheCounterAndTurnsWifiOn() {
        // With the service disabled before launch, the activity does not bind and its label reads
        // [Service Off]; the counter starts at 4 so that the reset to 0 can be seen.
        prefs.edit().putBoolean("Prefs9420_ServiceEnable", false).putInt("Prefs9420_CountReConnecter", 4).commit();
        wifi.setWifiEnabled(false);
        launch();
        assertNull(activity.service);
        assertEquals("[Service Off]", text(R.id.textview_timeuplast));

        // Lower bound for the TimeUpLast stamp that ServiceOn writes.
        long before = System.currentTimeMillis();
        menu(R.id.ServiceOn);
        assertTrue(prefs.getBoolean("Prefs9420_ServiceEnable", false));
        assertEquals(0, prefs.getInt("Prefs9420_CountReConnecter", -1));
        assertTrue(prefs.getLong("Prefs9420_TimeUpLast", -1) >= before);
        assertTrue(wifi.isWifiEnabled());
        // ServiceOn also binds again, and the idle inside menu lets the connection arrive.
        assertSame(service, activity.service);
        assertEquals("[0d 0h 0m] (0)", text(R.id.textview_timeuplast));
    }

    @Test
    public void serviceOffSavesTheLogsStopsTheServiceAndShowsTheStoredLogs() {
        launch();
        // An entry put only into the service's in-memory log; ServiceOff must save it so that the
        // stored copy shown afterwards holds it.
        service.logAll.insert(0, "01/01  00:02:00 - Failed \n");
        menu(R.id.ServiceOff);
        assertNull(activity.service);
        // The service stops itself rather than being stopped from outside.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(prefs.getBoolean("Prefs9420_ServiceEnable", true));
        assertEquals("[Service Off]", text(R.id.textview_timeuplast));
        assertEquals("[Log - All Events]\n01/01  00:02:00 - Failed \n\n", text(R.id.bodyText));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Turning the service off cancels the alarm, and ServiceOn arms it again at the same 120 s
        // interval.
        assertNull(alarms.getNextScheduledAlarm());
        menu(R.id.ServiceOn);
        assertEquals(120000, alarms.getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void theTwoButtonsPickTheLogView() {
        launch();
        // Fills the fail log directly and the attempts log through autoTurnOnWifi, so that each
        // view has something of its own to show.
        service.logFailOnly.insert(0, "fail\n");
        service.autoTurnOnWifi(0);
        // button1b steps through the views: Fail Only, then ReConnect Attemps, then All Events,
        // then Fail Only again.
        activity.findViewById(R.id.button1b).performClick();
        assertEquals("[Log - Fail Only]\nfail\n\n", text(R.id.bodyText));
        activity.findViewById(R.id.button1b).performClick();
        assertTrue(text(R.id.bodyText).startsWith("[Log - ReConnect Attemps]\n"));
        assertTrue(text(R.id.bodyText).contains(" [TurnOnWiFi]\n"));
        activity.findViewById(R.id.button1b).performClick();
        assertEquals("[Log - All Events]\n\n", text(R.id.bodyText));
        activity.findViewById(R.id.button1b).performClick();
        // After the fourth button1b click moved to Fail Only, button1a goes straight back to All
        // Events.
        activity.findViewById(R.id.button1a).performClick();
        assertEquals("[Log - All Events]\n\n", text(R.id.bodyText));
    }

    @Test
    public void clearEmptiesTheServiceLogsAndTheStoredCopy() {
        // Stored copies seeded before launch are what the screen shows at first, with no extra
        // newline after them.
        prefs.edit().putString("Prefs9420_LogAll", "old\n").putString("Prefs9420_LogAttemp", "old\n").commit();
        launch();
        assertEquals("[Log - All Events]\nold\n", text(R.id.bodyText));
        menu(R.id.ScreenClear);
        assertEquals("[Log - All Events]\n", text(R.id.bodyText));
        assertEquals("[Log - ReConnect Attemps]\n", service.getLogAttempts());
        // Clearing stores a single newline for each log.
        assertEquals("\n", prefs.getString("Prefs9420_LogAll", null));
        assertEquals("\n", prefs.getString("Prefs9420_LogAttemp", null));
        // Saving right after a clear writes an empty string, not the newline that the clear
        // stored.
        service.saveLogs();
        assertEquals("", prefs.getString("Prefs9420_LogAll", null));
    }

    @Test
    public void resetSetsBothTimesToNowAndTheCounterToZero() {
        long now = System.currentTimeMillis();
        // TimeUpLast one hour ago and TimeMaster two hours ago, with counter 3, give the labels
        // "[0d 1h 0m] (3)" and "[0d 2h 0m]" checked below.
        prefs.edit().putLong("Prefs9420_TimeUpLast", now - 3_600_000).putLong("Prefs9420_TimeMaster", now - 7_200_000)
                .putInt("Prefs9420_CountReConnecter", 3).commit();
        launch();
        assertEquals("[0d 1h 0m] (3)", text(R.id.textview_timeuplast));
        assertEquals("[0d 2h 0m]", text(R.id.textview_timemaster));
        menu(R.id.ResetMaster);
        assertEquals("[0d 0h 0m] (0)", text(R.id.textview_timeuplast));
        assertEquals("[0d 0h 0m]", text(R.id.textview_timemaster));
        assertTrue(prefs.getLong("Prefs9420_TimeMaster", -1) >= now);
    }

    @Test
    public void aboutShowsTheDialogThatOkOrLeavingCloses() {
        launch();
        menu(R.id.About);
        // The dialog that was shown last, here the one the About item opened.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("About Software", shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.about_software), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());

        menu(R.id.About);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Pausing the activity dismisses an open About dialog without any button being pressed.
        controller.pause();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theBoundScreenRedrawsEveryMinuteAfterTwoAndStopsWhenPaused() {
        launch();
        Looper looper = Looper.getMainLooper();
        // Changed after launch, so only a redraw can show it: at 119 s the label still reads (0),
        // and at 120 s it reads (1).
        prefs.edit().putInt("Prefs9420_CountReConnecter", 1).commit();
        shadowOf(looper).idleFor(Duration.ofSeconds(119));
        assertEquals("[0d 0h 0m] (0)", text(R.id.textview_timeuplast));
        shadowOf(looper).idleFor(Duration.ofSeconds(1));
        assertEquals("[0d 0h 0m] (1)", text(R.id.textview_timeuplast));
        prefs.edit().putInt("Prefs9420_CountReConnecter", 2).commit();
        // Later redraws come every 60 s, so the value written at 120 s appears at 180 s and not at
        // 179 s.
        shadowOf(looper).idleFor(Duration.ofSeconds(59));
        assertEquals("[0d 0h 0m] (1)", text(R.id.textview_timeuplast));
        shadowOf(looper).idleFor(Duration.ofSeconds(1));
        assertEquals("[0d 0h 0m] (2)", text(R.id.textview_timeuplast));

        // Once paused, 180 s pass with no redraw, so the label keeps the (2) from before.
        controller.pause();
        prefs.edit().putInt("Prefs9420_CountReConnecter", 3).commit();
        shadowOf(looper).idleFor(Duration.ofSeconds(180));
        assertEquals("[0d 0h 0m] (2)", text(R.id.textview_timeuplast));
    }

    @Test
    public void pausingBeforeTheServiceAnswersTheBindStillUnbinds() {
        // No binder is registered for the service here, so the bind is never answered and
        // activity.service stays unset.
        controller = Robolectric.buildActivity(ActivityWiFiReConnectorReBootable.class).create().start().resume();
        // The connection that bindService recorded, which pause must hand back to unbindService
        // even though it was never connected.
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        controller.pause();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
    }

    @Test
    public void aFailedCheckIsLoggedAndShownThenWifiIsCycledOnce() throws Exception {
        // Closing the socket at the end of this block leaves its port with no listener, so the
        // check's requests through this proxy cannot connect and the check fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyHost", "localhost");
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        launch();
        // Starts the check directly instead of through the alarm and receiver.
        service.onStartCommand(new Intent(app, ServiceBGChecker.class), 0, 1);
        ServiceBGCheckerTest.waitForTheCheck(service, 1000);
        String entry = "\\d\\d/\\d\\d  \\d\\d:\\d\\d:\\d\\d - Failed \n";
        assertTrue(text(R.id.bodyText), text(R.id.bodyText).matches("\\[Log - All Events]\n" + entry + "\n"));
        assertTrue(service.getLogFailOnly(), service.getLogFailOnly().matches("\\[Log - Fail Only]\n" + entry + "\n"));
        // Right after the failure Wi-Fi is off; the first reconnect tick, 7 s later, turns it back
        // on.
        assertFalse(wifi.isWifiEnabled());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(wifi.isWifiEnabled());
        // Two more ticks pass with no second cycle: the counter stays at 1 and the attempts log
        // holds one TurnOnWiFi entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals(1, prefs.getInt("Prefs9420_CountReConnecter", 0));
        // Splitting with limit -1 keeps trailing pieces, so the piece count minus one equals the
        // number of matches.
        assertEquals(1, service.getLogAttempts().split("\\[TurnOnWiFi]", -1).length - 1);
    }

    @Test
    public void elapsedLabelsShowDaysHoursMinutesAndZeroForFutureTimes() {
        long now = System.currentTimeMillis();
        // TimeUpLast is (25 * 60 + 5) minutes ago, 1505 minutes, which shows as 1 day, 1 hour and
        // 5 minutes. TimeMaster lies one hour ahead, and a future time shows as zero.
        prefs.edit().putLong("Prefs9420_TimeUpLast", now - (25 * 60 + 5) * 60_000L)
                .putLong("Prefs9420_TimeMaster", now + 3_600_000).putInt("Prefs9420_CountReConnecter", 2).commit();
        launch();
        assertEquals("[1d 1h 5m] (2)", text(R.id.textview_timeuplast));
        assertEquals("[0d 0h 0m]", text(R.id.textview_timemaster));
    }
}
