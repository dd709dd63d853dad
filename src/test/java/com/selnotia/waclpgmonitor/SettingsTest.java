/*
 * Exercises the Settings and NewUser screens against the test server. Saving a known company
 * writes its server address, codes, credentials and alert switches to shared preferences, while an
 * unknown name or Cancel writes nothing. Company names are suggested once two letters are typed.
 * Creating a user goes from Settings to NewUser and back, and the result is fed to Settings with
 * receiveResult. Server refusals appear as dialogs, which latestDialogMessage reads after
 * ShadowDialog.reset has cleared earlier ones.
 */
package com.selnotia.waclpgmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTestBase {

    @Test
    public void saveStoresSettingsAndReopenShowsThem() {
        pointAtServer();
        MainActivity main = startMain();
        Settings settings = openSettings(main);
        // The company name is given in Hebrew letters and must be stored exactly as typed.
        fillSettings(settings, "סופרגז", "demo", "demo1");
        ((CheckBox) settings.findViewById(R.id.UnitLate)).setChecked(false);
        click(settings, R.id.Save);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals("סופרגז", prefs().getString("CompanyName", ""));
        // The stored server address is the test server's url with the company code appended.
        assertEquals(server.url() + "40", prefs().getString("ServerUrl", ""));
        assertEquals("40", prefs().getString("CompanyCode", ""));
        assertEquals("https://www.company-a.example/?CategoryID=160", prefs().getString("CommandsUrl", ""));
        assertEquals("demo1", prefs().getString("UserPassword", ""));
        assertFalse(prefs().getBoolean("AlertUnitLate", true));
        // These reads use the opposite of the expected value as their default, so passing proves
        // each value was written: UnitLate false after unchecking, LowTTF true as left.
        assertTrue(prefs().getBoolean("AlertLowTTF", false));

        returnFromSettings(main, settings);
        // Returning from Settings makes main load sites; the test waits until the static list
        // holds all five.
        idleUntil(() -> MainActivity.Sites.size() == 5);
        assertEquals(R.drawable.logo_super, shadowOf(main.findViewById(R.id.CompanyLogo).getBackground()).getCreatedFromResId());

        // A freshly built Settings must read its fields back from the stored preferences.
        Settings reopened = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals("סופרגז", reopened.autoCompleteTextView.getText().toString());
        assertEquals("demo", reopened.UserName.getText().toString());
        assertFalse(((CheckBox) reopened.findViewById(R.id.UnitLate)).isChecked());
    }

    @Test
    public void unknownCompanyOrCancelStoresNothing() {
        pointAtServer();
        MainActivity main = startMain();
        Settings settings = openSettings(main);
        fillSettings(settings, "Nowhere Gas", "demo", "demo1");
        click(settings, R.id.Save);
        assertEquals("Unknown company name", latestToast());
        assertFalse(settings.isFinishing());

        fillSettings(settings, "Wac Global", "demo", "demo1");
        click(settings, R.id.cancel_action);
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        // Cancel after typing a valid company still leaves no user name in preferences.
        assertFalse(prefs().contains("UserName"));
    }

    @Test
    public void companyListSuggestsNamesAfterTwoLetters() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        settings.autoCompleteTextView.setText("W");
        assertFalse(settings.autoCompleteTextView.enoughToFilter());
        settings.autoCompleteTextView.setText("Wa");
        ListAdapter names = settings.autoCompleteTextView.getAdapter();
        // Filtering finishes after setText returns, so the test waits until the count drops below
        // the full company list.
        idleUntil(() -> names.getCount() < settings.Companies.size());
        List<Object> suggested = new ArrayList<>();
        for (int i = 0; i < names.getCount(); i++)
            suggested.add(names.getItem(i));
        // The lower-case entry shows that matching ignores case.
        assertEquals(List.of("Wac Israel", "wac test external", "Wac Global"), suggested);
        assertTrue(settings.GetCompanyUrl("90").startsWith("https://"));
    }

    @Test
    public void createUserNeedsACompanyAndAServerThatSupportsIt() throws Exception {
        pointAtServer();
        Settings settings = openSettings(startMain());
        click(settings, R.id.create_user);
        assertEquals("Please type the company name first", latestToast());

        // User name and password may be empty; the company name alone lets NewUser start.
        fillSettings(settings, "Wac Global", "", "");
        click(settings, R.id.create_user);
        idleUntil(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(NewUser.class.getName(), intent.getComponent().getClassName());
        assertEquals("Wac Global", intent.getStringExtra("CompanyName"));

        // Each pair of strings is passed to startServer to restart it; for either restart, the
        // create-user click must answer with the unsupported-action dialog.
        for (String[] change : new String[][] {{"version=\"17\"", "version=\"16\""}, {"flags=\"20\"", "flags=\"4\""}}) {
            server.stop();
            server = startServer(change[0], change[1]);
            pointAtServer();
            // Clears earlier dialogs so latestDialogMessage reads the one this click shows.
            ShadowDialog.reset();
            click(settings, R.id.create_user);
            assertEquals("This action is not supported by the company's server", latestDialogMessage());
        }
    }

    @Test
    public void newUserIsCreatedAndSettingsShowsIt() {
        pointAtServer();
        Settings settings = openSettings(startMain());
        fillSettings(settings, "Wac Global", "", "");
        click(settings, R.id.create_user);
        idleUntil(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        NewUser newUser = Robolectric.buildActivity(NewUser.class, intent).setup().get();
        assertEquals("Wac Global", text(newUser, R.id.CompanyName));

        fillNewUser(newUser, "newbie", "S1001");
        click(newUser, R.id.Save);
        idleUntil(newUser::isFinishing);
        // fillNewUser built the full name as "Full " plus the user name.
        assertEquals("Full newbie", newUser.FullName);
        assertEquals(Activity.RESULT_OK, shadowOf(newUser).getResultCode());
        assertEquals(4, prefs().getInt("UserLevel", 0));
        assertEquals("S1001", prefs().getString("SpecificSiteId", ""));
        // On success NewUser stores the level and site, plus a server url ending in the company
        // code 110.
        assertEquals(server.url() + "110", prefs().getString("ServerUrl", ""));

        // Handing NewUser's result to Settings fills in the new user name and shows the approval
        // notice.
        shadowOf(settings).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals("newbie", settings.UserName.getText().toString());
        assertEquals("Your user was created. You will be notified when it is approved.", latestDialogMessage());

        // Queries the server directly with the password fillNewUser set, confirming that the user
        // was stored with level 4 as text.
        assertEquals("4", ((org.ksoap2.serialization.SoapObject) WebService.invokeWS("newbie", "secret", "GetUser")).getProperty("UserLevel"));
    }

    @Test
    public void newUserShowsTheServersRefusals() {
        pointAtServer();
        // NewUser is started here without Settings, so the server url and company extras are set
        // by hand.
        MainActivity.ServerUrl = server.url() + "110";
        Intent intent = new Intent().putExtra("CompanyName", "Wac Global").putExtra("ServerCompanyCode", "110");
        NewUser newUser = Robolectric.buildActivity(NewUser.class, intent).setup().get();
        click(newUser, R.id.Save);
        assertEquals("All fields are mandatory", latestDialogMessage());

        // Each row holds a user name, a site code and the refusal the server's answer must show.
        String[][] cases = {{"dana", "S1001", "This user already exists"}, {"newbie", "S9999", "Invalid customer site code"},
                {"newbie", "S1005", "This site is not monitored"}};
        for (String[] c : cases) {
            ShadowDialog.reset();
            fillNewUser(newUser, c[0], c[1]);
            click(newUser, R.id.Save);
            assertEquals(c[2], latestDialogMessage());
        }
        // None of the refusals closes the screen.
        assertFalse(newUser.isFinishing());

        ShadowDialog.reset();
        click(newUser, R.id.UserCodeMeaning);
        assertEquals("The user code is your site's code, printed on your gas bill.", latestDialogMessage());
        click(newUser, R.id.cancel_action);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(newUser).getResultCode());
        assertTrue(newUser.isFinishing());
    }

    /**
     * Fills all six NewUser fields; the password is always "secret", and the email and full name
     * are built from the user name, which the success test checks through FullName.
     */
    static void fillNewUser(NewUser newUser, String user, String userCode) {
        ((EditText) newUser.findViewById(R.id.UserName)).setText(user);
        ((EditText) newUser.findViewById(R.id.UserPassword)).setText("secret");
        ((EditText) newUser.findViewById(R.id.Email)).setText(user + "@example.com");
        ((EditText) newUser.findViewById(R.id.PhoneNumber)).setText("0501234567");
        ((EditText) newUser.findViewById(R.id.FullName)).setText("Full " + user);
        ((EditText) newUser.findViewById(R.id.UserCode)).setText(userCode);
    }
}
