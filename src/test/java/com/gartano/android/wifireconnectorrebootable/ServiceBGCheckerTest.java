/*
 * Exercises ServiceBGChecker and the boot and alarm path without an activity. The checks cover a
 * connection check routed through a local page server, which the JVM's HTTP proxy properties point
 * to, and the reconnect handler's 7 s ticks and their end. They also cover the alarm that the boot
 * broadcast arms and the enable flag it consults, and the saving and restoring of logs and seeded
 * times across service instances. The static waitForTheCheck is also used by the activity test to
 * wait out the check's background work.
 */
package com.gartano.android.wifireconnectorrebootable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import pageserver.PageServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceBGCheckerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    /** Runs the main looper until the check has logged its entry, whose time holds a ':', or tries run out. */
    static void waitForTheCheck(ServiceBGChecker service, int tries) throws InterruptedException {
        // The log header holds no ':', so only a logged entry's time ends the loop. Each try
        // sleeps 10 ms and then runs what the check posted to the main looper, so 1000 tries wait
        // about 10 s. Running out of tries returns quietly and leaves the caller's asserts to
        // fail.
        for (int i = 0; i < tries && !service.getLogAll().contains(":"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aSuccessfulCheckIsLoggedAndEndsTheReconnectTicks() throws Exception {
        // Port 0 takes a free port, and the proxy properties send every request for the checked
        // pages to this server.
        ServerSocket pages = PageServer.start(0);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(pages.getLocalPort()));
        try {
            ServiceBGChecker service = Robolectric.buildService(ServiceBGChecker.class).create().get();
            // A pending reconnect tick queued first, so that a successful check can be seen to
            // cancel it.
            service.reconnectHandler.scheduleWifiTurnOn(7000);
            service.onStartCommand(new Intent(app, ServiceBGChecker.class), 0, 1);
            waitForTheCheck(service, 1000);
            assertTrue(service.getLogAll(), service.getLogAll().matches("\\[Log - All Events]\n\\d\\d/\\d\\d  \\d\\d:\\d\\d:\\d\\d - Success \n\n"));
            assertEquals("[Log - Fail Only]\n\n", service.getLogFailOnly());
            assertFalse(service.reconnectHandler.hasMessages(9));
            assertTrue(wifi.isWifiEnabled());
        } finally {
            // Closing the socket ends the server thread's accept loop.
            pages.close();
        }
    }

    @Test
    public void theReconnectTicksEndAfterAHundred() {
        ServiceBGChecker service = Robolectric.buildService(ServiceBGChecker.class).create().get();
        service.reconnectHandler.scheduleWifiTurnOn(7000);
        // After 100 ticks of 7 s, 700 s in all, a further tick is still queued; one more 7 s ends
        // them, and the counter records a single reconnect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7 * 100));
        assertTrue(service.reconnectHandler.hasMessages(9));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertFalse(service.reconnectHandler.hasMessages(9));
        assertEquals(1, prefs.getInt("Prefs9420_CountReConnecter", 0));
    }

    @Test
    public void bootArmsTheAlarmWhichStartsTheServiceOnlyWhileEnabled() throws Exception {
        // The boot broadcast arms the same 120 s repeating alarm as the activity does.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(120000, alarm.getIntervalMs());

        // Firing the alarm's PendingIntent runs the receiver, which asks for the service to start
        // while the enable flag is on.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ServiceBGChecker.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // getNextStartedService removes the start it returns, so the null below means that no new
        // start was asked for once the flag is off.
        prefs.edit().putBoolean("Prefs9420_ServiceEnable", false).commit();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void logsAreSavedOnDestroyAndRestoredAndTheFirstRunSeedsBothTimes() {
        // The first create on an empty store seeds TimeUpLast and TimeMaster with the same value.
        ServiceController<ServiceBGChecker> first = Robolectric.buildService(ServiceBGChecker.class).create();
        long seeded = prefs.getLong("Prefs9420_TimeUpLast", -1);
        assertTrue(seeded > 0);
        assertEquals(seeded, prefs.getLong("Prefs9420_TimeMaster", -1));
        first.get().logFailOnly.insert(0, "fail\n");
        first.get().autoTurnOnWifi(0);
        // Destroying the service saves its logs, which the next instance's create restores.
        first.destroy();

        ServiceBGChecker second = Robolectric.buildService(ServiceBGChecker.class).create().get();
        assertEquals("[Log - Fail Only]\nfail\n\n", second.getLogFailOnly());
        assertTrue(second.getLogAttempts().endsWith(" [TurnOnWiFi]\n\n"));

        // With TimeMaster missing, create copies TimeUpLast into it, so a stored 5 comes back as
        // TimeMaster.
        prefs.edit().remove("Prefs9420_TimeMaster").putLong("Prefs9420_TimeUpLast", 5).commit();
        Robolectric.buildService(ServiceBGChecker.class).create();
        assertEquals(5, prefs.getLong("Prefs9420_TimeMaster", -1));
    }
}
