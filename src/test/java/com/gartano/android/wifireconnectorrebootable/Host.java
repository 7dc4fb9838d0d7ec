/*
 * The phone's stand-in for a run of the app: Robolectric plays the phone, and this class does the
 * phone's part and no more. It sets the phone's clock to this machine's, makes ServiceBGChecker and
 * has it answer the activity's bind, delivers BOOT_COMPLETED, launches the launcher activity, fires
 * the alarm that the app registered, hands the start that MyStartServiceReceiver asks for to that same
 * service, lets the check end and one 7 s reconnect tick pass, lets the clock run on to the screen's
 * first redraw, 120 s after the launch, then prints the screen and saves it as target/screen.png.
 * Surefire's own run leaves it out by its name; README.md says how to start it.
 */
package com.gartano.android.wifireconnectorrebootable;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.gartano.android.solution9420wifireconnectorbootable.R;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Host {
    @Test
    public void run() throws Exception {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ServiceBGChecker service = Robolectric.buildService(ServiceBGChecker.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ServiceBGChecker.class), service.onBind(new Intent()));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ActivityWiFiReConnectorReBootable activity =
                Robolectric.buildActivity(ActivityWiFiReConnectorReBootable.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        if (start != null) {
            service.onStartCommand(start, 0, 1);
            ServiceBGCheckerTest.waitForTheCheck(service, 3000);
        }
        System.out.println("Wi-Fi after the check: " + (wifi.isWifiEnabled() ? "on" : "off"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        System.out.println("Wi-Fi 7 s later: " + (wifi.isWifiEnabled() ? "on" : "off"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(113));

        System.out.println("==== " + activity.getTitle());
        System.out.println(text(activity, R.id.textview_timelabel1) + text(activity, R.id.textview_timeuplast));
        System.out.println(text(activity, R.id.textview_timelabel2) + text(activity, R.id.textview_timemaster));
        System.out.println(text(activity, R.id.bodyText));
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream png = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static String text(ActivityWiFiReConnectorReBootable activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
