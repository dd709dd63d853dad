package com.selnotia.waclpgmonitor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;


import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wacservice.WacServer;

/** Starts the web service stand-in for each test and runs the app against it, from a clean state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected WacServer server;

    @Before
    public void startServer() throws Exception {
        server = startServer("", "");
        MainActivity.UserId = -1;
        MainActivity.UserLevel = -1;
        MainActivity.SpecificSiteId = "";
        MainActivity.CurrentStop = null;
        MainActivity.ServerVersion = 0;
        MainActivity.ServerFlags = 0;
        MainActivity.Sites.clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A stand-in whose data has the text "from" replaced by "to". */
    protected static WacServer startServer(String from, String to) throws Exception {
        Path data = Files.createTempFile("wacdata", ".xml");
        Files.writeString(data, Files.readString(Path.of("stubs/server/wacdata.xml")).replace(from, to));
        return new WacServer(data.toString(), 0);
    }

    protected SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("WacLpgMonitor", 0);
    }

    /** Points the app's company addresses at the stand-in. */
    protected void pointAtServer() {
        prefs().edit().putString("ServerBaseUrl", server.url()).commit();
    }

    /** Complete saved settings of user demo, who sees every site. */
    protected void saveSettings(String user, String password) {
        pointAtServer();
        prefs().edit().putString("ServerUrl", server.url() + "110").putString("UserName", user)
                .putString("UserPassword", password).putString("CommandsUrl", "").putBoolean("AlertLowThreshold", true)
                .putString("CompanyCode", "110").putString("CompanyName", "Wac Global").commit();
    }

    protected MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> MainActivity.mContext == main);
        return main;
    }

    /** Runs the main looper, with its clock, until the condition holds; fails after 10 s. */
    protected static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }
}
