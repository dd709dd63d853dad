package com.selnotia.waclpgmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selnotia.waclpgmonitor.DataSturctures.wSiteStatus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import wacservice.WacServer;

/** Starts the web service stand-in for each test and runs the app against it, from a clean state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected WacServer server;
    /**
     * Set by openSettings and read by returnFromSettings, so a Settings screen must be opened
     * before its result is returned.
     */
    Intent settingsIntent;

    @Before
    public void startServer() throws Exception {
        server = startServer("", "");
        // MainActivity keeps these in static fields, which outlive any one activity, so each test
        // starts from the same values.
        MainActivity.ServerUrl = null;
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
        // A fresh temporary copy is made on each call, so a text replacement affects only that
        // server.
        Path data = Files.createTempFile("wacdata", ".xml");
        Files.writeString(data, Files.readString(Path.of("stubs/server/wacdata.xml")).replace(from, to));
        return new WacServer(data.toString(), 0);
    }

    protected SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("WacLpgMonitor", 0);
    }

    /** Points the app's company addresses at the stand-in. */
    protected void pointAtServer() {
        // signIn and saveSettings both call this first.
        prefs().edit().putString("ServerBaseUrl", server.url()).commit();
    }

    /** Complete saved settings of the given user, pointing at the stand-in. */
    protected void saveSettings(String user, String password) {
        pointAtServer();
        prefs().edit().putString("ServerUrl", server.url() + "110").putString("UserName", user)
                .putString("UserPassword", password).putString("CommandsUrl", "").putBoolean("AlertLowThreshold", true)
                .putString("CompanyCode", "110").putString("CompanyName", "Wac Global").commit();
    }

    protected MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until MainActivity's static mContext refers to this activity.
        idleUntil(() -> MainActivity.mContext == main);
        return main;
    }

    /** Starts MainActivity and waits for its site list of the given size. */
    protected MainActivity startMainWithSites(int count) {
        MainActivity main = startMain();
        LinearLayout stops = main.findViewById(R.id.Stops);
        // Waits for both the row count and SiteLogs, so later steps see a complete list.
        idleUntil(() -> stops.getChildCount() == count && main.SiteLogs != null);
        return main;
    }

    protected static List<String> siteNames() {
        List<String> names = new ArrayList<>();
        for (wSiteStatus site : MainActivity.Sites)
            names.add(site.Name);
        return names;
    }

    /** The Settings screen MainActivity has just opened. */
    protected Settings openSettings(MainActivity main) {
        // Takes and removes the next started activity, which must be Settings.
        settingsIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.class.getName(), settingsIntent.getComponent().getClassName());
        return Robolectric.buildActivity(Settings.class, settingsIntent).setup().get();
    }

    /** Hands the Settings screen's result back to MainActivity. */
    protected void returnFromSettings(MainActivity main, Settings settings) {
        // Delivers the Settings screen's result code and intent to MainActivity as the result for
        // settingsIntent.
        shadowOf(main).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
    }

    protected static void fillSettings(Settings settings, String company, String user, String password) {
        settings.autoCompleteTextView.setText(company);
        settings.UserName.setText(user);
        settings.UserPassword.setText(password);
    }

    /** Signs in through Settings as a user does. */
    protected MainActivity signIn(String user, String password) {
        pointAtServer();
        MainActivity main = startMain();
        Settings settings = openSettings(main);
        // The company is entered by the name that saveSettings stores for code 110.
        fillSettings(settings, "Wac Global", user, password);
        click(settings, R.id.Save);
        returnFromSettings(main, settings);
        return main;
    }

    protected static String latestToast() {
        // Returns as soon as any toast exists and then reads the latest one.
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String latestDialogMessage() {
        // Waits for a showing appcompat AlertDialog, then reads its message view.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Runs the main looper, with its clock, until the condition holds; fails after 15 s. */
    protected static void idleUntil(BooleanSupplier condition) {
        // The 15 s limit is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass moves the looper clock 50 ms and runs whatever falls due, so a 2 s delayed
            // post runs after 40 passes. The 10 ms sleep lets worker threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A final idle runs whatever was posted by the step that met the condition.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }
}
