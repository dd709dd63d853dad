/*
 * Drives the main monitoring screen. It loads stored settings, checks the user and the server with
 * SOAP calls, then lists monitored sites sorted by alert weight and shows the selected site's
 * bulks, level chart and map links. Network work runs in AsyncTask subclasses whose onPostExecute
 * methods update the UI and start further calls, so a refresh flows AsyncCallWS → RefreshDataview
 * → RefreshLogsForCurrentSite → AsyncCallGetLogs → RefreshChart or RefreshCylinderChart. Static
 * fields such as Sites, CurrentStop, UserId, the alert switches and ServerFlags hold the state
 * these steps share. Group and sub-group spinners filter the site query, and a debounced
 * autocomplete box can narrow it to one site id.
 */
package com.selnotia.waclpgmonitor;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.selnotia.waclpgmonitor.DataSturctures.StopMinData1;
import com.selnotia.waclpgmonitor.DataSturctures.wBulkLog;
import com.selnotia.waclpgmonitor.DataSturctures.wBulkStatus;
import com.selnotia.waclpgmonitor.DataSturctures.wGRoup;
import com.selnotia.waclpgmonitor.DataSturctures.wSiteLogs;
import com.selnotia.waclpgmonitor.DataSturctures.wSiteStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.ksoap2.serialization.SoapObject;

public class MainActivity extends Activity {

    /**
     * Holds every site shown in the list. AsyncCallWS refills it through Utils.ReloadSites and
     * RefreshDataview sorts it in place, so after a refresh it is ordered by alert weight.
     */
    static ArrayList<wSiteStatus> Sites = new ArrayList<wSiteStatus>();										// All sites data array
    /**
     * Stays -1 until it is read from preferences in onCreate or returned by the GetUser call. It
     * is sent with each autocomplete query.
     */
    public static int UserId=-1;
    /**
     * A value of 5 routes the user to MeterPage instead of the site list, both at startup and
     * after validation.
     */
    static int UserLevel=-1;
    /**
     * Set from an autocomplete pick. While it is longer than two characters it makes AsyncCallWS
     * query that one site, and it is emptied after each successful load.
     */
    static  String SpecificSiteId="";
    /**
     * The site whose details, bulks and chart are on screen. It is set by a tap or focus on a list
     * row, or to the first sorted site by RefreshDataview. The map and monitor buttons show a
     * prompt instead of acting while it is null.
     */
    public static wSiteStatus CurrentStop=null;
    public static boolean bErrorOn = false;
    /**
     * Group filters for the site query. 0 means no filter at that level, and both are reset to 0
     * whenever the group spinner is rebuilt.
     */
    int CurrentGroupId=0;
    int CurrentSubGroupId=0;
    /**
     * Row background colors: rows with an alert, the focused row, and plain rows.
     */
    String AlertColor="#f7bc88";
    String SelectedColor="#c3ebe2";
    String UnSelectedColor="#f9fff5";
    /**
     * Request codes that onActivityResult uses to tell the settings screen result from the meter
     * page result.
     */
    int ACTIVITY_SETTINGS = 18, ACTIVITY_METER=19;
    /**
     * ServerFlags is fetched only when ServerVersion is above 4, and bit 2 of it decides whether
     * the level-monitor button is shown.
     */
    public static int ServerVersion = 0;
    public static int ServerFlags = 0;
    public static String ServerUrl;
    public static String GeneralError ="";
    public static String UserName;
    /**
     * Bit mask built by LoadPrefs from the four alert switches: fill-up 0x40, low time-to-fill
     * 0x400, unit late 0x2, low threshold 0x10. With all four on it is 0x452.
     */
    public static long RequiredAlerts=0;
    public static String UserPassword;
    public static String CommandsUrl;
    /**
     * Alert switches loaded by LoadPrefs. GetAlertLevel counts an alert bit only when its switch
     * is on.
     */
    public static boolean AlertFillUpAlert;
    public static boolean AlertLowTTF;
    public static boolean AlertUnitLate;
    public static boolean AlertLowThreshold;
    public static boolean OnlineFillupUpdates;
    /**
     * Line colors for the first, second and third bulk series drawn by RefreshChart.
     */
    int Color1= Color.parseColor("#ffffbb33");
    int Color2 = Color.parseColor("#ff669900");
    int Color3 = Color.LTGRAY;
    int Color1a= Color.parseColor("#CEBB7D");
    int Color2a = Color.parseColor("#96E0A3");
    int Color3a = Color.LTGRAY;
    int ColorBgSelected= Color.parseColor("#E6E5FF");
    /**
     * Becomes true only when LoadPrefs reaches its end with every required key present and valid.
     */
    boolean SettingsOk=false;
    /**
     * Preferences file read by LoadPrefs and onCreate. It is static so other classes can reach it.
     */
    public static SharedPreferences settings ;
    int CurrUnitId=0;
    /**
     * Last position chosen in the period spinner. It starts at -1, so the first automatic
     * selection counts as a change.
     */
    int iCurrentSelection=-1;
    /**
     * Set in onCreate and used by the tasks to build progress dialogs, toasts and intents.
     */
    public static Context mContext;
    /**
     * Public flag that is set to false when the activity is destroyed.
     */
    public static boolean KeepRunning = true;
    /**
     * Flat list of the user's groups from GetUserGroups. Top-level entries have ParentGroupId 0,
     * and sub-groups carry their parent's GroupId.
     */
    static ArrayList<wGRoup> Groups;
    static SoapObject ret;
    Spinner Period;
    wSiteLogs SiteLogs;
    ViewPager viewPager=null;
    CustomPagerAdapter viewPagerAdapter=null;

    // ids of bulks layout elements
    int[] BulkIds = new int[] {R.id.Bulk1,R.id.Bulk2,R.id.Bulk3,R.id.Bulk4,R.id.Bulk5,R.id.Bulk6,R.id.Bulk7,R.id.Bulk8,R.id.Bulk9};


    /**
     * Builds the screen and loads settings. If any required value is missing it opens Settings;
     * otherwise it starts the site load and the group fetch. The server version check runs in
     * parallel either way. A stored user level of 5 then opens MeterPage, and any other level
     * schedules the repeating alarm.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        mContext = this;

        // Quantity range
        String[] RangeList = new String[] {
                getString(R.string.TwoWeeks), getString(R.string.OneMonth), getString(R.string.ThreeMonth)
        };

        viewPager = findViewById(R.id.viewpager);
        viewPagerAdapter= new CustomPagerAdapter(this);
        viewPager.setAdapter(viewPagerAdapter);
        // Keeps three pages on each side of the current page alive instead of recreating them.
        viewPager.setOffscreenPageLimit(3);

        Groups = new ArrayList<wGRoup>();

        ArrayAdapter<String> adp2 = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, RangeList);
        Period=(Spinner)findViewById(R.id.Period);
        Period.setAdapter(adp2);
        Period.setOnItemSelectedListener
                (new Spinner.OnItemSelectedListener()
                {
                    public void onItemSelected (AdapterView <?> parent, View view, int position, long id)
                    {
                        // The spinner fires once when it is first laid out. That call reloads logs
                        // only if a unit is already chosen (CurrUnitId above 0); otherwise it just
                        // stores the position. Later changes reload the logs so the chart covers
                        // the new period.
                        if(iCurrentSelection!=position)
                            if(CurrUnitId>0)
                                RefreshLogsForCurrentSite();
                        iCurrentSelection=position;
                    }

                    public void onNothingSelected (AdapterView <?> parent) {

                    }
                });

        // Must be assigned before LoadPrefs below, which reads every setting from it.
        settings = getSharedPreferences("WacLpgMonitor", MODE_PRIVATE);

        // Set event handlers of auto complete control
        autoCompleteTextView = (AppCompatAutoCompleteTextView) findViewById(R.id.SiteSearch);
        // Creates the suggestion adapter and the debounce handler. The text view must already be
        // found above.
        InitializeAutoComplete();


        LoadPrefs(); //Read user settings & validate

        //Check server version
        new AsyncGetServerVersion().execute();

        // With incomplete settings the user is sent to Settings, and loading resumes in
        // onActivityResult once they return with RESULT_OK.
        if(!SettingsOk)
            LaunchSettings();
        else
        {
            LoadStopsFromWS();
            GetUserGroup();
        }

        // Restores the identity saved by an earlier GetUser validation, so the meter-reader check
        // below works without a network call.
        if(settings.contains("UserId"))			// if we have a user id
        {
            UserId= settings.getInt("UserId",-1);
            UserLevel = settings.getInt("UserLevel",-1);
        }

        if(UserLevel==5)  // Meters reader
            startActivityForResult(new Intent(mContext, MeterPage.class), ACTIVITY_METER);
        else
        scheduleAlarm();
    }

    /**
     * Turns the autocomplete SOAP reply into suggestion strings made of site id, tab, name. For
     * example, SiteId 1234 and Name North Yard give "1234\tNorth Yard". The item click handler
     * splits on that tab to recover the id. A malformed entry ends the loop, and the entries read
     * before it are still shown.
     */
    void FillResults(SoapObject results)
    {
        List<String> suggestions = new ArrayList<>();
        StopMinData1 sms;

        try {
            for (int i = 0; i < results.getPropertyCount(); i++) {

                sms = new StopMinData1();
                SoapObject SiteSoap = (SoapObject) results.getProperty(i);
                sms.SiteId = SiteSoap.getProperty("SiteId").toString();
                sms.Name = SiteSoap.getProperty("Name").toString();

                suggestions.add(sms.SiteId + "\t" + sms.Name);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Notify suggestions are ready
        autoSuggestAdapter.setData(suggestions);
        autoSuggestAdapter.notifyDataSetChanged();
    }

    /**
     * Hides the soft keyboard for whichever view holds focus. Any failure is logged rather than
     * thrown.
     */
    void HideKeyBoard()
    {
        try {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        catch (Exception ex)
        {
            Log.e("HideKeyBoard()",ex.toString());
        }
    }

    void LaunchSettings()
    {
        startActivityForResult(new Intent(mContext, Settings.class), ACTIVITY_SETTINGS);
    }

    void StartPollingService()
    {
        this.startService(new Intent(this, BackgroundPoller.class));
    }

    void StopPollingService()
    {
        this.stopService(new Intent(this, BackgroundPoller.class));
    }

    @Override
    public void onDestroy()
    {
        // The flag is cleared before the base class tears the activity down.
        KeepRunning = false;
        super.onDestroy();
    }

    /**
     * Starts AsyncCallWS, which picks its query from the current group, sub-group and
     * SpecificSiteId.
     */
    void LoadStopsFromWS()
    {
        new AsyncCallWS().execute();
    }

    /*
    Handle UI buttons click
     */
    public void OnButtonClickMain(View v)
    {
        // Dispatches by view id. The null-site check for the two map buttons comes before the
        // branches that start AsyncShowOnMap, so a map lookup starts only once a site is selected.
        // Reordering those branches would let the lookup run with no site.
        try {
            // Reloads with the current filters and clears the search box. Clearing the box starts
            // no search, because the debounce handler skips empty text.
            if (v.getId() == R.id.RefreshData) {
                LoadStopsFromWS();
                autoCompleteTextView.setText("");
            }
            else if (v.getId() == R.id.Settings)
                LaunchSettings();
            else if (v.getId() == R.id.Exit)
                finish();
            else if ((v.getId() == R.id.ShowOnGoogleMap || v.getId() == R.id.ShowOnWaze) && CurrentStop == null)
                Toast.makeText(MainActivity.mContext, mContext.getString(R.string.SelectSite), Toast.LENGTH_LONG).show();
            else if (v.getId() == R.id.ShowOnGoogleMap)
                new AsyncShowOnMap(false).execute();
            else if (v.getId() == R.id.ShowOnWaze)
                new AsyncShowOnMap(true).execute();
            else if(v.getId()==R.id.PlaceOrder || v.getId()==R.id.CompanyLogo) {
                // A link of three characters or fewer is treated as absent, and the button then
                // does nothing.
                if(CommandsUrl.length()>3)
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CommandsUrl)));
            }
            else if(v.getId()==R.id.MonitorLevel)
            {
                if(CurrentStop!=null) {
                    // Bit 14 of the site's combined alert status marks a delivery in progress.
                    // Only then does the live fill-up view open.
                    if((CurrentStop.CombinedAlertStatus & (1 << 14)) == 0)
                        Toast.makeText(MainActivity.mContext, mContext.getString(R.string.NoDeliveryInProgress), Toast.LENGTH_LONG).show();
                    else
                        startActivity(new Intent(mContext, OnlineFillupView.class));
                }
                else
                    Toast.makeText(MainActivity.mContext, mContext.getString(R.string.SelectSite), Toast.LENGTH_LONG).show();

            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When Settings returns OK, the settings are re-read. If they are still incomplete the
        // user is sent back; otherwise the user is checked against the server before loading.
        // Backing out of Settings reopens the meter page only for level 5 users, and other users
        // stay on the current list.
        if(requestCode ==ACTIVITY_SETTINGS)
        {
            if(resultCode==RESULT_OK)
            {
                LoadPrefs(); //Read user settings & validate
                if(!SettingsOk)
                    LaunchSettings();
                else
                {
                    new AsyncCallIsUserValid().execute();
                }
            }
            else // Back key
                    if(UserLevel==5) // Meters reader
                        startActivityForResult(new Intent(mContext, MeterPage.class), ACTIVITY_METER);
        }
        else if(requestCode==ACTIVITY_METER)
        {
            // OK from the meter page opens Settings; any other result finishes this activity.
            if(resultCode==RESULT_OK)
                LaunchSettings();
            else
                finish();
        }
    }
    /*
    Async call to get the groups the user is assigned to
     */
    private class AsyncCallGetUserGroups extends AsyncTask<String, Void, Void> {
        ProgressDialog WaitDialog = null;
        SoapObject rt;

        @Override
        protected Void doInBackground(String... params) {
            // Fetches the group list for the stored credentials on a worker thread. If the call
            // returns nothing, rt stays null.
            rt = (SoapObject) WebService.invokeWS(UserName,UserPassword,"GetUserGroups");

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {

            try
            {
                if (WaitDialog != null && WaitDialog.isShowing()) {
                    WaitDialog.dismiss();
                }


                // Cleared even when the call failed, so a failed fetch leaves no groups and
                // GroupsUpdated collapses the group panel.
                Groups.clear();	// reflect the current content of the groups array
                if(rt!=null)
                {
                    for(int i=0;i<rt.getPropertyCount();i++) {

                       Object GroupEntry =  rt.getProperty(i);
                       // Entries that are not nested SoapObjects are skipped. If an id field fails
                       // to parse, the catch below keeps the groups added so far and GroupsUpdated
                       // is not called.
                       if(GroupEntry instanceof SoapObject) {
                           SoapObject GroupSoap = (SoapObject) GroupEntry;
                           wGRoup g = new wGRoup();

                           g.GroupId = Integer.parseInt(GroupSoap.getProperty("GroupId").toString());
                           g.ParentGroupId = Integer.parseInt(GroupSoap.getProperty("ParentGroupId").toString());
                           g.Name = GroupSoap.getProperty("Name").toString();
                           Groups.add(g);
                       }
                    }
                }

                GroupsUpdated();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }


    }

    /*
    Async call to check if user is valid defined
     */
    private class AsyncCallIsUserValid extends AsyncTask<String, Void, Void> {
        ProgressDialog WaitDialog = null;
        SoapObject rt;

        @Override
        protected Void doInBackground(String... params) {
            // Asks the server for the account matching the stored name and password.
            rt = (SoapObject) WebService.invokeWS(UserName,UserPassword,"GetUser");

            return null;
        }

        @Override
        protected void onPreExecute() {
            // A non-cancelable dialog blocks input until onPostExecute dismisses it.
            WaitDialog = new ProgressDialog(mContext);
            WaitDialog.setMessage(MainActivity.this.getString(R.string.Processing_TXT));
            WaitDialog.setIndeterminate(true);
            WaitDialog.setCancelable(false);
            WaitDialog.show();

        }

        @Override
        protected void onPostExecute(Void result) {

            try
            {
                if (WaitDialog != null && WaitDialog.isShowing()) {
                    WaitDialog.dismiss();
                }

                // A null reply means the server could not be reached, and nothing is stored.
                if (rt == null) {
                    Toast.makeText(MainActivity.mContext, MainActivity.this.getString(R.string.FailedToConnectToServer), Toast.LENGTH_LONG).show();
                    return;
                }

                boolean bValidUser = false;
                // An empty reply counts as an invalid user. UserId and UserLevel are assigned even
                // when UserId is negative, but only a non-negative id is saved to preferences and
                // accepted.
                if (rt.getPropertyCount() > 0) {


                    UserId = Integer.valueOf(rt.getProperty("UserId").toString());
                    UserLevel = Integer.valueOf(rt.getProperty("UserLevel").toString());

                    if (UserId >= 0) {
                        bValidUser = true;
                        Utils.setIniInt("UserId", UserId);
                        Utils.setIniInt("UserLevel", UserLevel);
                    }

                }
                if (!bValidUser) {
                    Toast.makeText(MainActivity.mContext, MainActivity.this.getString(R.string.InvalidUser), Toast.LENGTH_LONG).show();
                    return;
                }

                // Level 5 goes to MeterPage. Other users get the group UI reset, a fresh group
                // fetch and a site reload.
                if(UserLevel==5)  // Meters reader
                    startActivityForResult(new Intent(mContext, MeterPage.class), ACTIVITY_METER);
                else { // Visual Level meters
                    UserValid();
                    LoadStopsFromWS();
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }

    }

    /*
    Get user group assignments
     */
    void GetUserGroup()
    {
        new MainActivity.AsyncCallGetUserGroups().execute();
    }

    /*
    Read user settings, validate them and replace tool bar icon according to the company code
     */
    void LoadPrefs()
    {

         // Each required key is checked in turn. The first missing or invalid one returns with
         // SettingsOk false and leaves later fields unread. ServerUrl must have at least three
         // characters and UserName must be non-empty, while UserPassword, CommandsUrl and
         // AlertLowThreshold only need to exist.
         if(settings.contains("ServerUrl")) {
            ServerUrl = settings.getString("ServerUrl", "");
            if(ServerUrl.length()<3)
            {
                SettingsOk = false;
                return;
            }
         }
         else
         {
             SettingsOk = false;
             return;
         }

         if(settings.contains("UserName")) {
            UserName = settings.getString("UserName", "");
             if(UserName.length()<1)
             {
                 SettingsOk = false;
                 return;
             }
         }
         else
         {
             SettingsOk = false;
             return;
         }

        if(settings.contains("UserPassword"))
            UserPassword = settings.getString("UserPassword","");
         else
        {
            SettingsOk = false;
            return;
        }

        if(settings.contains("CommandsUrl"))
            CommandsUrl = settings.getString("CommandsUrl","");
        else
        {
            SettingsOk = false;
            return;
        }

        if(settings.contains("AlertLowThreshold"))
            AlertLowThreshold = settings.getBoolean("AlertLowThreshold",true);
        else
        {
            SettingsOk = false;
            return;
        }

        // Replace company logo according to company settings
        if(settings.contains("CompanyCode")) {
            // The company code is stored as a string and parsed to an int. Codes not listed in the
            // switch fall back to the default logo.
            int CompanyCode = Integer.valueOf(settings.getString("CompanyCode", "0"));
            ImageView img = (ImageView) findViewById(R.id.CompanyLogo);

            switch (CompanyCode) {
                case 20:
                    img.setBackgroundResource(R.drawable.logo_paz);break;
                case 40:
                    img.setBackgroundResource(R.drawable.logo_super);break;
                case 100:
                    img.setBackgroundResource(R.drawable.logo_lipi);break;
                case 50:
                    img.setBackgroundResource(R.drawable.logo_shv);break;
                default:
                    img.setBackgroundResource(R.drawable.logo_wac);
            }
        }
        else
        {
            SettingsOk = false;
            return;
        }


        // These three switches default to on when absent and do not affect SettingsOk.
        AlertFillUpAlert = settings.getBoolean("AlertFillUpAlert",true);
        AlertLowTTF = settings.getBoolean("AlertLowTTF",true);
        AlertUnitLate = settings.getBoolean("AlertUnitLate",true);

        // Rebuilt from zero on each load so that a switch turned off clears its bit. Example: with
        // only AlertLowTTF and AlertUnitLate on, the mask is 0x400 | 0x2 = 0x402.
        RequiredAlerts=0;
        if(AlertFillUpAlert)
                 RequiredAlerts |= 0x40L;
        if(AlertLowTTF)
                 RequiredAlerts |= 0x400L;
        if(AlertUnitLate)
                 RequiredAlerts |= 2L;
        if(AlertLowThreshold)
            RequiredAlerts |= 0x10L;

        SettingsOk = true;
    }

    /*
    Async call to get the level logs of the selected unit
     */
    private class AsyncCallGetLogs extends AsyncTask<String, Void, Void> {
        ProgressDialog WaitDialog = null;
        SoapObject LogRet;
        /**
         * Unit whose logs are fetched. It is fixed when the task is created, so a later selection
         * does not change this request.
         */
        int mUnitId;

        public AsyncCallGetLogs(int UnitId)
        {
            mUnitId = UnitId;
        }

        @Override
        protected Void doInBackground(String... params) {

            // Maps the period spinner position to a day count: 0 gives 14, 1 gives 30, and 2 or
            // more gives 90.
            int iItem = Period.getSelectedItemPosition();
            int NumOfdays=14; // 2 weeks

            if(iItem>1)
                NumOfdays = 90;  // 3 months
            else if(iItem>0)
                NumOfdays =30;  // 1 month


             LogRet = WebService.invokeGetLogs1(mUnitId,NumOfdays);


            return null;
        }

        @Override
        protected void onPreExecute() {
            WaitDialog = new ProgressDialog(mContext);
            WaitDialog.setMessage(MainActivity.this.getString(R.string.Processing_TXT));
            WaitDialog.setIndeterminate(true);
            WaitDialog.setCancelable(false);
            WaitDialog.show();

        }

        @Override
        protected void onPostExecute(Void result) {

            try
            {
                if (WaitDialog != null && WaitDialog.isShowing()) {
                    WaitDialog.dismiss();
                }

                // On failure the previous SiteLogs and chart stay as they were.
                if (LogRet == null) {
                    Toast.makeText(mContext, MainActivity.this.getString(R.string.FailedToConnectToServer), Toast.LENGTH_SHORT).show();
                    return;
                }

                // SiteLogs is replaced here, before parsing. If parsing throws, the partly filled
                // object stays and no chart is drawn.
                SiteLogs = new wSiteLogs();

                SiteLogs.UnitId = Integer.parseInt(LogRet.getProperty("UnitId").toString());
                SiteLogs.NumOfSensors = Integer.parseInt(LogRet.getProperty("NumOfSensors").toString());
                SiteLogs.BulksLog1 = new ArrayList<wBulkLog>();
                SoapObject log = (SoapObject)LogRet.getProperty("BulksLog1");

                // Server timestamps put a T between date and time. The T is replaced by a space to
                // match this pattern before parsing.
                SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                for(int i=0;i<log.getPropertyCount();i++)
                {
                    wBulkLog BulkLog = new wBulkLog();
                    SoapObject readlog = (SoapObject)log.getProperty(i);

                    BulkLog.Level = Integer.parseInt(readlog.getProperty("Level").toString());
                    BulkLog.ReadTime = dt.parse(readlog.getProperty("ReadTime").toString().replace("T"," "));

                    SiteLogs.BulksLog1.add(BulkLog);
                }

                // Sensor lists two and three are read only when NumOfSensors says those sensors
                // exist, so BulksLog2 and BulksLog3 otherwise stay unset. RefreshChart checks
                // NumOfSensors the same way before using them.
                if(SiteLogs.NumOfSensors>1)
                {
                    SiteLogs.BulksLog2 = new ArrayList<wBulkLog>();
                    SoapObject log2 = (SoapObject)LogRet.getProperty("BulksLog2");

                    for(int i=0;i<log2.getPropertyCount();i++)
                    {
                        wBulkLog BulkLog = new wBulkLog();
                        SoapObject readlog = (SoapObject)log2.getProperty(i);

                        BulkLog.Level = Integer.parseInt(readlog.getProperty("Level").toString());
                        BulkLog.ReadTime = dt.parse(readlog.getProperty("ReadTime").toString().replace("T"," "));

                        SiteLogs.BulksLog2.add(BulkLog);
                    }
                }

                if(SiteLogs.NumOfSensors>2)
                {
                    SiteLogs.BulksLog3 = new ArrayList<wBulkLog>();
                    SoapObject log3 = (SoapObject)LogRet.getProperty("BulksLog3");

                    for(int i=0;i<log3.getPropertyCount();i++)
                    {
                        wBulkLog BulkLog = new wBulkLog();
                        SoapObject readlog = (SoapObject)log3.getProperty(i);

                        BulkLog.Level = Integer.parseInt(readlog.getProperty("Level").toString());
                        BulkLog.ReadTime = dt.parse(readlog.getProperty("ReadTime").toString().replace("T"," "));

                        SiteLogs.BulksLog3.add(BulkLog);
                    }
                }

                // if it is is a cylinders site then refresh accordingly
                if(CurrentStop.bIsCylinders)
                    RefreshCylinderChart();
                else
                RefreshChart();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }


    }

    /*
    Notify UI that groups were updated
     */
    void GroupsUpdated()
    {
        // Filters are reset first because the rebuilt spinner starts on the All entry, whose id is
        // 0.
        CurrentGroupId = 0;
        CurrentSubGroupId = 0;

        LinearLayout GroupSelection = (LinearLayout)findViewById(R.id.GroupSelection);

        // With no groups, the panel is shrunk to one pixel high rather than hidden, and the Find
        // control is made invisible.
        if(Groups.size()==0)
        {
            GroupSelection.getLayoutParams().height = 1;
            findViewById(R.id.Find).setVisibility(View.INVISIBLE);
        }
        else {
            findViewById(R.id.Find).setVisibility(View.VISIBLE);
            GroupSelection.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
            GroupSelection.requestLayout();

            // The spinner gets an All entry with GroupId 0 followed by top-level groups only.
            // Sub-groups appear in the second spinner after a parent is chosen.
            ArrayList<wGRoup> GroupList = new ArrayList<wGRoup>();
            wGRoup g = new wGRoup();
            g.GroupId = 0;
            g.Name = getString(R.string.GroupAll);
            GroupList.add(g);

            for (int i = 0; i < Groups.size(); i++) {
                if (Groups.get(i).ParentGroupId == 0)
                    GroupList.add(Groups.get(i));
            }

            ArrayAdapter<wGRoup> adp = new ArrayAdapter<wGRoup>(this, android.R.layout.simple_spinner_item, GroupList);
            Spinner GroupCombo = (Spinner) findViewById(R.id.GroupCombo);
            GroupCombo.setAdapter(adp);
            GroupCombo.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {

                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Picking a group clears the search box. A positive id fills the
                            // sub-group spinner, while All hides it and resets CurrentSubGroupId.
                            // The site list is not reloaded here; the new filter applies on the
                            // next load, such as the Refresh button.
                            wGRoup g = (wGRoup) parent.getSelectedItem();
                            CurrentGroupId = g.GroupId;
                            autoCompleteTextView.setText("");

                            if (CurrentGroupId > 0)
                                SetSubGroups();
                            else
                                HideSubGroups();

                            HideKeyBoard();
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                        }

                    });
        }
    }

    /*
    Hide sub group controls
     */
    void HideSubGroups()
    {
        Spinner SubGroupCombo = (Spinner) findViewById(R.id.SubGroupCombo);
        SubGroupCombo.setVisibility(View.INVISIBLE);
        CurrentSubGroupId = 0;
    }

    /*
   Set sub group controls
    */
    void SetSubGroups()
    {
        // Builds All plus the direct children of CurrentGroupId. Example: group 7 with children 12
        // and 15 gives three entries and a visible spinner. A group with no children leaves only
        // All, so the spinner is hidden and the sub-group filter is reset to 0.
        ArrayList<wGRoup> GroupList = new ArrayList<wGRoup>();
        wGRoup g = new wGRoup();
        g.GroupId = 0;
        g.Name = getString(R.string.SubGroupAll);
        GroupList.add(g);

        for(int i=0;i<Groups.size();i++)
        {
            if(Groups.get(i).ParentGroupId==CurrentGroupId)
                GroupList.add(Groups.get(i));
        }

        Spinner SubGroupCombo = (Spinner) findViewById(R.id.SubGroupCombo);

        if(GroupList.size()==1)
        {
            CurrentSubGroupId = 0;
            SubGroupCombo.setVisibility(View.INVISIBLE);
            return;
        }

        SubGroupCombo.setVisibility(View.VISIBLE);
        ArrayAdapter<wGRoup> adp = new ArrayAdapter<wGRoup>(this,android.R.layout.simple_spinner_item, GroupList);
        SubGroupCombo.setAdapter(adp);
        SubGroupCombo.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
        {
            public void onItemSelected (AdapterView <?> parent, View view, int position, long id)
            {
                wGRoup g = (wGRoup)parent.getSelectedItem();
                // Only records the sub-group; the filter takes effect on the next site load.
                CurrentSubGroupId = g.GroupId;

            }

            public void onNothingSelected (AdapterView <?> parent) {}
        });
    }

    public class AsyncCallWS extends AsyncTask<String, Void, Void>
    {
        ProgressDialog WaitDialog=null;
        boolean bDataValid;

        @Override
        protected Void doInBackground(String... params) {

            // With no group filter, or with a site id longer than two characters, the plain site
            // query runs with SpecificSiteId. Otherwise the group query runs with the current
            // group and sub-group. The boolean result tells onPostExecute whether to use the data.
            if((CurrentSubGroupId==0 && CurrentGroupId==0) ||	(SpecificSiteId.length()>2))
                bDataValid = Utils.QuerySites(true,SpecificSiteId);
            else
                bDataValid = Utils.QuerySites(CurrentGroupId, CurrentSubGroupId,false,0L,200,true);

            return null;
        }

        @Override
        protected void onPreExecute() {
            WaitDialog = new ProgressDialog(mContext);
            WaitDialog.setMessage(mContext.getString(R.string.Processing_TXT));
            WaitDialog.setIndeterminate(true);
            WaitDialog.setCancelable(false);
            WaitDialog.show();

        }

        @Override
        protected void onPostExecute(Void result) {

            try
            {
                if(WaitDialog!=null && WaitDialog.isShowing()){
                    WaitDialog.dismiss();
                }

                if(!bDataValid)
                {
                Toast.makeText(mContext, mContext.getString(R.string.FailedToConnectToServer), Toast.LENGTH_LONG).show();
                    return;
                }

                // Refills the shared Sites list through Utils before the view is rebuilt.
                Utils.ReloadSites(Sites, true);

                // Cleared so the next refresh goes back to the group or full query.
                SpecificSiteId="";			// reset the specific stop id property

                autoCompleteTextView.setText(""); // clear the auto complete control

            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                return;
            }

            // Runs only after a successful load. The early returns above leave the previous list
            // on screen.
            RefreshDataview();
        }


    }

    /*
    Complete left side panel with selected site details & bulks
     */
    void FormatBulksStopLayout(LinearLayout v,final wSiteStatus st)
    {
        // Builds the row text as HTML. It holds the site name, the first bulk's last transmission
        // (blank when the site has no bulks), and the average days to fill.
        String szNew = String.format("&nbsp;<b>%s</b><br/>&nbsp;%s<br/>&nbsp;%s: %s",
                st.Name,
                st.BulksStatus.size()>0 ? getString(R.string.LastRead) +":<br>" +st.BulksStatus.get(0).LastTransmission : "",
                getString(R.string.DaysToFill),
                st.StopTTEAVG);

        // Any enabled alert gives a weight above 0. That appends the alert text and marks the
        // site, so focus changes restore the alert color. This method only sets bAlertOn to true
        // and does not clear it.
        if(GetAlertLevel(st)>0)
        {
            szNew+=String.format("<br/><b>%s: %s</b>",getString(R.string.Alerts),
                    Utils.GetAlertsText(this,(int)st.CombinedAlertStatus));
            st.bAlertOn=true;
        }


        TextView StopDetails = (TextView) v.findViewById(R.id.StopDetails);
        StopDetails.setText(Html.fromHtml(szNew));

        ProgressBar BulkProgressBar = (ProgressBar) v.findViewById(R.id.LevelProgressStop);
        // The bar shows the hourly average level truncated to an int. The text beside it shows
        // GetAverageLastLevel with one decimal, so the two can differ.
        BulkProgressBar.setProgress((int)st.HourlyAVGLevel);

        // show progress percentage
        TextView tv = (TextView) v.findViewById(R.id.TextProgress);
        tv.setText(String.format("%.1f%%",st.GetAverageLastLevel()));

        BulkProgressBar.setScaleY(2f);
        v.setFocusableInTouchMode(true);

        TextView tvBulks = (TextView) v.findViewById(R.id.NumOfBulks);
        if(st.BulksStatus.size()>1)
            tvBulks.setText(String.format("%s: %d",getString(R.string.Bulks), st.BulksStatus.size()));
        else
            tvBulks.setText(String.format("%s: 1",getString(R.string.Tank)));

        if(st.bAlertOn)
            v.findViewById(R.id.StopData).setBackgroundColor(Color.parseColor(AlertColor));

        // Tapping a row makes it the current site and loads logs for its first bulk's UnitId.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CurrentStop = st;
                CurrUnitId = CurrentStop.BulksStatus.get(0).UnitId;
                RefreshLogsForCurrentSite();
            }
        });


        // Gaining focus highlights the row and calls performClick, so moving focus with keys
        // selects the site just as a tap does. Losing focus restores the alert or plain color.
        v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                final LinearLayout l = (LinearLayout) v;
                if(hasFocus) {
                    l.findViewById(R.id.StopData).setBackgroundColor(Color.parseColor(SelectedColor));
                    l.performClick();
                }
                else
                {
                    if(st.bAlertOn)
                        l.findViewById(R.id.StopData).setBackgroundColor(Color.parseColor(AlertColor));
                    else
                        l.findViewById(R.id.StopData).setBackgroundColor(Color.parseColor(UnSelectedColor));
                }
            }
        });
    }

    /*
    Fill LPG cylinders site details
     */
    void FormatCylindersStopLayout(LinearLayout v,final wSiteStatus st)
    {
        String szNew = String.format("&nbsp;<b>%s</b><br/> %s<br/>",
                st.Name,
                st.BulksStatus.get(0).TypeName);

        // Timestamps starting with "000" are left out of the text.
        if(!st.LastDeliveryTimeStamp.startsWith("000"))
        szNew+= String.format("&nbsp;%s:<br/>%s<br/>",getString(R.string.LastReplacement),st.LastDeliveryTimeStamp);
        if(!st.BulksStatus.get(0).LastTransmission.startsWith("000"))
        szNew+= String.format("&nbsp;%s:<br/>%s<br/>",getString(R.string.LastUpdate),st.BulksStatus.get(0).LastTransmission);

        // The images reflect the cylinder state. A UnitId of 0 shows grey images. Otherwise a
        // status of 0 in AutoChangeOverStatus or LastAutoChangeOverStatus shows red and marks the
        // site as alerting, and any other value shows green.
        ImageView ImgLeft = (ImageView) v.findViewById(R.id.leftcyl);
        ImageView ImgRight = (ImageView) v.findViewById(R.id.switchover);

        // set images according to connectivity
        if(st.BulksStatus.get(0).UnitId==0)
        {
            ImgLeft.setBackgroundResource(R.drawable.greycylinder);
            ImgRight.setBackgroundResource(R.drawable.centerblack);
        }
        else {
            if (st.AutoChangeOverStatus == 0) {  // red cylinder
                ImgLeft.setBackgroundResource(R.drawable.redcylinder);
                st.bAlertOn=true;
            }
            else
                ImgLeft.setBackgroundResource(R.drawable.greencylinder);

            if(st.LastAutoChangeOverStatus==0) { // red center
                ImgRight.setBackgroundResource(R.drawable.centerred);
                st.bAlertOn=true;
            }
            else
                ImgRight.setBackgroundResource(R.drawable.centergreen);
        }

        TextView StopDetails = (TextView) v.findViewById(R.id.StopDetails);
        StopDetails.setText(Html.fromHtml(szNew));

        // Both sides get the same count-by-weight label, with the weight truncated. For example, 2
        // cylinders of 12.5 give "2X12".
        String NumOfCyl = String.format("%dX%d",st.BulksStatus.get(0).NumOfCylinders,(int)st.BulksStatus.get(0).Weight);
        TextView tvCylRight = (TextView) v.findViewById(R.id.TextRight);
        tvCylRight.setText(NumOfCyl);

        tvCylRight = (TextView) v.findViewById(R.id.TextLeft);
        tvCylRight.setText(NumOfCyl);

        v.setFocusableInTouchMode(true);


        if(st.bAlertOn)
            v.findViewById(R.id.StopData).setBackgroundColor(Color.parseColor(AlertColor));

        // Tap and focus behave as in FormatBulksStopLayout.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CurrentStop = st;
                CurrUnitId = CurrentStop.BulksStatus.get(0).UnitId;
                RefreshLogsForCurrentSite();
            }
        });


        v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                final LinearLayout l = (LinearLayout) v;
                if(hasFocus) {
                    l.findViewById(R.id.StopData).setBackgroundColor(Color.parseColor(SelectedColor));
                    l.performClick();
                }
                else
                {
                    if(st.bAlertOn)
                        l.findViewById(R.id.StopData).setBackgroundColor(Color.parseColor(AlertColor));
                    else
                        l.findViewById(R.id.StopData).setBackgroundColor(Color.parseColor(UnSelectedColor));
                }
            }
        });
    }

    //Show sorted sites list in the client area
    public void RefreshDataview()
    {
        if(Sites==null)
            return;

        // Sort sites by urgency
        Collections.sort(Sites, new Comparator<wSiteStatus>() {

            @Override
            public int compare(wSiteStatus lhs, wSiteStatus rhs) {
                // Sorts by descending alert weight. For example, a site with low threshold and
                // fill-up alerts (4+4=8) comes before one with unit late and low time-to-fill
                // (2+1=3). Collections.sort is stable, so equal weights keep their previous order.
                return GetAlertLevel(rhs)-GetAlertLevel(lhs);
            }
        });

        LinearLayout lv = (LinearLayout) findViewById(R.id.Stops);
        // All rows are rebuilt from scratch on each call.
        lv.removeAllViews();
        LayoutInflater ltInflater = LayoutInflater.from(this);

        for(int i=0;i<Sites.size();i++) {

            final wSiteStatus st = Sites.get(i);

            // Bulk-tank sites and cylinder sites use different row layouts and formatters.
            if (!st.bIsCylinders) {

                final LinearLayout v = (LinearLayout) ltInflater.inflate(R.layout.stop_layout, null, false);
                FormatBulksStopLayout(v, st);

                lv.addView(v);
            }
            else // This is LPG cylinders site
            {
                final LinearLayout v = (LinearLayout) ltInflater.inflate(R.layout.stop_cyl_layout, null, false);
                FormatCylindersStopLayout(v, st);

                lv.addView(v);
            }
        }

        // The site with the highest weight is selected automatically and its logs are requested,
        // replacing any earlier selection.
        if(Sites.size()>0) {
            CurrentStop = Sites.get(0);
            CurrUnitId = CurrentStop.BulksStatus.get(0).UnitId;
            RefreshLogsForCurrentSite();
        }

    }

    /*
    Show bulk details for all bulks of selected site
     */
    void RefreshLogsForCurrentSite()
    {
        // The log fetch starts first and finishes later on the UI thread. The bulk panels below
        // are filled straight away from data already in CurrentStop.
        new AsyncCallGetLogs(CurrUnitId).execute();

        try {

            for(int i=0;i<9;i++) {
                final LinearLayout v = (LinearLayout) findViewById(BulkIds[i]);

                // Panels are matched to bulks by index. Example: a site with 3 bulks shows panels
                // 0 to 2 and shrinks panels 3 to 8 to two pixels high. Cylinder sites hide all
                // nine.
                if (i >= CurrentStop.BulksStatus.size() || CurrentStop.bIsCylinders) {                //Bulk does not exist
                    v.getLayoutParams().height = 2;
                    v.setVisibility(View.INVISIBLE);
                    v.requestLayout();
                    continue;
                }

                wBulkStatus BulkData = CurrentStop.BulksStatus.get(i);
                ProgressBar pb = (ProgressBar) v.findViewById(R.id.LevelProgress);
                pb.setProgress((int)BulkData.LastLevelPercent);

                // show progress percentage
                TextView tv = (TextView) v.findViewById(R.id.TextProgress);
                tv.setText(String.format("%.1f%%",BulkData.LastLevelPercent));

                v.setVisibility(View.VISIBLE);
                v.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                v.requestLayout();

                TextView tvBulks = (TextView) v.findViewById(R.id.BulkDetails);
                tvBulks.setText(String.format("%s: %s \r\n%s: %d %s\r\n%s: %d\r\n%s: %d",
                        getString(R.string.Bulk),
                        BulkData.BulkId,
                        getString(R.string.TotalCapacity),
                        CurrentStop.BulksStatus.get(i).Capacity,
                        getString(R.string.Liters),
                        getString(R.string.LitersRequired),
                        CurrentStop.BulksStatus.get(i).HourlyRequiredLiters,
                        getString(R.string.Unit),
                        CurrentStop.BulksStatus.get(i).UnitId));

            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns a weighted sum of the enabled alerts present in CombinedAlertStatus, from 0 to 11.
     * Bit 10 (low time-to-fill) adds 1, bit 1 (unit late) adds 2, bit 4 (low threshold) adds 4 and
     * bit 6 (fill-up) adds 4. A bit whose switch is off adds nothing, so turning a switch off can
     * reorder the list.
     */
    static int GetAlertLevel(wSiteStatus st1)
    {
        int Res=0;
        if(AlertLowTTF)
            if((st1.CombinedAlertStatus & (1<<10))>0)
                ++Res;
        if(AlertUnitLate)
            if((st1.CombinedAlertStatus & (1<<1))>0)
                Res+=2;
        if(AlertLowThreshold)
            if((st1.CombinedAlertStatus & (1<<4))>0)
                Res+=4;
        if(AlertFillUpAlert)
            if((st1.CombinedAlertStatus & (1<<6))>0)
                Res+=4;
        return Res;
    }

    /*
    Update chart for lpg cylinders site
     */
    void RefreshCylinderChart()
    {
        try {
            if(CurrentStop==null)
                return;

            TextView tv = (TextView)findViewById(R.id.ChartHeader);
            tv.setText(CurrentStop.Name);

            // The bar chart takes the place of the line chart in the same area; RefreshChart does
            // the opposite.
            BarChart chart = (BarChart) findViewById(R.id.barchart);
            findViewById(R.id.chart).setVisibility(View.GONE);
            chart.setVisibility(View.VISIBLE);
            chart.removeAllViews();

            chart.getDescription().setEnabled(false);
            // if more than 15 entries are displayed in the chart, no values will be
            // drawn
            chart.setMaxVisibleValueCount(15);

            TextView vt = (TextView) findViewById(R.id.t1);
            vt.setText(String.format("%s: %s", getString(R.string.SiteId), CurrentStop.SiteId));

            vt = (TextView) findViewById(R.id.t2);
            vt.setText(String.format("%s: %s", getString(R.string.Site), CurrentStop.Name));

            vt = (TextView) findViewById(R.id.t3);
            vt.setText(String.format("%s: %s", getString(R.string.Address), CurrentStop.Address));

            vt = (TextView) findViewById(R.id.t4);
            vt.setText(String.format("%s: %s", getString(R.string.DaysToFill), CurrentStop.StopTTEAVG));

            // Lines t5 and t6 describe side 1 and side 2. t6 is blanked when the site has a single
            // side.
            if(CurrentStop.BulksStatus.size()>0) {
                vt = (TextView) findViewById(R.id.t5);
                vt.setText(String.format("%s 1:   %d X %s", getString(R.string.Side), CurrentStop.BulksStatus.get(0).NumOfCylinders,CurrentStop.BulksStatus.get(0).TypeName));
                vt.setVisibility(View.VISIBLE);
            }

            if(CurrentStop.BulksStatus.size()>1) {
                vt = (TextView) findViewById(R.id.t6);
                vt.setText(String.format("%s 2:   %d X %s", getString(R.string.Side), CurrentStop.BulksStatus.get(1).NumOfCylinders,CurrentStop.BulksStatus.get(1).TypeName));
            }
            else
                ((TextView) findViewById(R.id.t6)).setText("");
            // Liters required do not apply to cylinder sites, so the field is blanked.
            vt = (TextView) findViewById(R.id.RequiredLiters);
            vt.setText("");

            ArrayList<IBarDataSet>  dataSets = new ArrayList<>() ;
            ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
            ArrayList<BarEntry> yVals2 = new ArrayList<BarEntry>();
            // Reads the logs most recently parsed by AsyncCallGetLogs.
            int iNumOfLogs = SiteLogs.BulksLog1.size();

            // With fewer than two logs no data sets are added, and the chart is given empty data.
            if(iNumOfLogs>1) {
                wBulkLog log;

                // Starts at index 1, so the first log is not drawn. A level below 50 becomes a
                // green bar of height 80 in Switch On; otherwise it becomes a red bar of height 20
                // in Switch Off. Example: levels 30 and 70 give one green 80 bar and one red 20
                // bar. Each bar uses its log index as x.
                for (int i = 1; i < iNumOfLogs; i++) {
                    log = SiteLogs.BulksLog1.get(i);
                    String szLabel = String.format("%d/%d",log.ReadTime.getMonth(),log.ReadTime.getDate());
                    if (log.Level<50)
                       yVals2.add(new BarEntry( i, 80, szLabel));
                    else
                        yVals1.add(new BarEntry(i, 20, szLabel));
                }

                BarDataSet set1 = new BarDataSet(yVals1, "Switch Off");
                BarDataSet set2 = new BarDataSet(yVals2, "Switch On");
                set1.setColor(Color.RED);
                set2.setColor(Color.GREEN);
                dataSets.add(set1);
                dataSets.add(set2);
            }


            BarData data = new BarData(dataSets);
            chart.setData(data);

            XAxis x = chart.getXAxis();
            x.setDrawLabels(false);
            x.setPosition(XAxis.XAxisPosition.BOTTOM);

            // Both axes are fixed to 0–100, which keeps the 20 and 80 bar heights at constant
            // positions.
            chart.getAxisLeft().setAxisMaximum(100);
            chart.getAxisLeft().setAxisMinimum(0);
            chart.getAxisRight().setAxisMaximum(100);
            chart.getAxisRight().setAxisMinimum(0);

            chart.getData().setDrawValues(false);
            chart.invalidate();
            chart.animate();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /*
    Update chart for selected storage tank
     */
    void RefreshChart()
    {
        try {
            if(CurrentStop==null)
                return;

            TextView tv = (TextView)findViewById(R.id.ChartHeader);
            tv.setText(CurrentStop.Name);



            // Shows the line chart and hides the bar chart used for cylinder sites.
            LineChart chart = (LineChart) findViewById(R.id.chart);
            findViewById(R.id.barchart).setVisibility(View.GONE);
            chart.setVisibility(View.VISIBLE);
            chart.removeAllViews();

            chart.getDescription().setEnabled(false);
            // if more than 15 entries are displayed in the chart, no values will be
            // drawn
            chart.setMaxVisibleValueCount(15);

            TextView vt = (TextView) findViewById(R.id.t1);
            vt.setText(String.format("%s: %s", getString(R.string.SiteId), CurrentStop.SiteId));

            vt = (TextView) findViewById(R.id.t2);
            vt.setText(String.format("%s: %s", getString(R.string.LastFillup), CurrentStop.LastDeliveryTimeStamp.replace("T"," ")));

            vt = (TextView) findViewById(R.id.t3);
            vt.setText(String.format("%s: %s", getString(R.string.DaysToFill), CurrentStop.StopTTEAVG));

            vt = (TextView) findViewById(R.id.t4);
            vt.setText(String.format("%s: %.1f %%", getString(R.string.AveragLevel), CurrentStop.HourlyAVGLevel));

            // An address containing "anyType" is treated as absent, and its line is hidden.
            if(!CurrentStop.Address.contains("anyType"))
            {
                vt = (TextView) findViewById(R.id.t5);
                vt.setText(String.format("%s: %s", getString(R.string.Address), CurrentStop.Address));
                vt.setVisibility(View.VISIBLE);
            }
            else
            {
                findViewById(R.id.t5).setVisibility(View.GONE);
            }

            vt = (TextView) findViewById(R.id.t6);
            vt.setText(String.format("%s: %d", getString(R.string.TotalCapacity), CurrentStop.GetTotalCapacity()));

            vt = (TextView) findViewById(R.id.RequiredLiters);
            vt.setText(String.format("%s: %d", getString(R.string.LitersRequired), CurrentStop.GetTotalLitersRequired()));


            ArrayList<ILineDataSet>  dataSets = new ArrayList<>() ;
            List<Entry> yVals1 = new ArrayList<Entry>();

            int iNumOfLogs = SiteLogs.BulksLog1.size();

            if(iNumOfLogs>0) {
                wBulkLog log;

                // Each point uses the reading time in epoch milliseconds as x and the level as y.
                // MyXAxisValueFormatter turns these x values into axis labels.
                for (int i = 0; i < iNumOfLogs; i++) {
                    log = SiteLogs.BulksLog1.get(i);
                    yVals1.add(new Entry(log.ReadTime.getTime(), log.Level));
                }

                LineDataSet set1 = new LineDataSet(yVals1, getString(R.string.Bulk) + "[1]");

                set1.setColor(Color1);
                set1.setCircleRadius(2f);
                set1.setValueTextColor(Color1);
                set1.setLineWidth(2f);

                dataSets.add(set1);
            }

            // The second and third series are added only when the unit has those sensors and they
            // hold at least one reading.
            if(SiteLogs.NumOfSensors>1)
            {
                wBulkLog log;
                List<Entry> yVals2 = new ArrayList<Entry>();

                iNumOfLogs = SiteLogs.BulksLog2.size();
                if(iNumOfLogs>0){
                    for (int i = 0; i < iNumOfLogs; i++) {
                        log = SiteLogs.BulksLog2.get(i);
                        yVals2.add(new Entry(log.ReadTime.getTime(), log.Level));
                    }

                    LineDataSet set2 = new LineDataSet(yVals2, getString(R.string.Bulk) + "[2]");

                    set2.setColor(Color2);
                    set2.setCircleRadius(2f);
                    set2.setLineWidth(2f);
                    set2.setValueTextColor(Color2);

                    dataSets.add(set2);
                }
            }

            if(SiteLogs.NumOfSensors>2)
            {
                wBulkLog log;
                List<Entry> yVals3 = new ArrayList<Entry>();

                iNumOfLogs = SiteLogs.BulksLog3.size();
                if(iNumOfLogs>0){
                    for (int i = 0; i < iNumOfLogs; i++) {
                        log = SiteLogs.BulksLog3.get(i);
                        yVals3.add(new Entry(log.ReadTime.getTime(), log.Level));
                    }

                    LineDataSet set3 = new LineDataSet(yVals3, getString(R.string.Bulk) + "[3]");

                    set3.setCircleRadius(2f);
                    set3.setLineWidth(2f);
                    set3.setColor(Color3);
                    set3.setValueTextColor(Color3);

                    dataSets.add(set3);
                }
            }

            // set data
            LineData data = new LineData(dataSets);
            chart.setData(data);
            chart.getXAxis().setValueFormatter(new MyXAxisValueFormatter());

            // Both y axes are fixed to 0–100 so charts of different sites share one scale.
            chart.getAxisLeft().setAxisMaximum(100);
            chart.getAxisLeft().setAxisMinimum(0);
            chart.getAxisRight().setAxisMaximum(100);
            chart.getAxisRight().setAxisMinimum(0);

            chart.invalidate();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    void UserValid()
    {
        // Empties the groups and refreshes the UI first, so the panel collapses and the sub-group
        // spinner hides (only All remains). The new group list then arrives from GetUserGroup.
        Groups.clear();
        GroupsUpdated();
        SetSubGroups();
        GetUserGroup();
    }

    // Starts notifications services
    public void scheduleAlarm()
    {
        // Construct an intent that will execute the AlarmReceiver
        Intent intent = new Intent(getApplicationContext(), MyAlarmReceiver.class);

        // Create a PendingIntent to be triggered when the alarm goes off
        final PendingIntent pIntent = PendingIntent.getBroadcast(this, 12345,
                intent, PendingIntent.FLAG_IMMUTABLE);

        // update every 15 minutes
        long firstMillis = System.currentTimeMillis() + 10*1000; // first alarm in 10 seconds
        // The alarm broadcasts to MyAlarmReceiver through the pending intent built above. This
        // method sets the schedule and does no polling itself.
        AlarmManager alarm = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);

        // Fires about every 15 minutes, starting 10 s from now. Being inexact, the system may batch
        // or shift deliveries. Scheduling again with an equal PendingIntent (same request code and
        // intent) replaces the earlier alarm instead of adding a second one.
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstMillis, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pIntent);
    }

    //Gets the sites which match user input prefix
    private class AsyncAutoComplete extends AsyncTask<String, Void, Void> {

        SoapObject Results;
        String mPartialId;

        public AsyncAutoComplete(String  PartialId)
        {
            mPartialId = PartialId;
        }

        @Override
        protected Void doInBackground(String... params) {
            // Sends the typed prefix with the user id and level. A null reply leaves the current
            // suggestions unchanged.
            Results = WebService.invokeAutoComplete(mPartialId,UserId,UserLevel);
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {

            try
            {

            if(Results!=null)
                FillResults(Results);
            }
            catch(Exception ex)
            {
                    ex.printStackTrace();
            }
        }


    }


    //Gets the server version and then the server flags
    public class  AsyncGetServerVersion extends AsyncTask<String, Void, Void> {


        @Override
        protected Void doInBackground(String... params) {
            ServerVersion = WebService.GetServiceVersion();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Flags are requested only from servers whose version is above 4. Otherwise
            // ServerFlags keeps its previous value and the monitor button keeps its layout
            // visibility.
            if(ServerVersion>4)
               new AsyncGetServerFlags().execute();
        }
    }

    public class  AsyncGetServerFlags extends AsyncTask<String, Void, Void> {


        @Override
        protected Void doInBackground(String... params) {
            ServerFlags = WebService.GetServerFlags();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Bit 2 (value 4) of the flags decides whether the level-monitor button is visible or
            // removed from the layout.
            if((ServerFlags & (1<<2))>0)
                findViewById(R.id.MonitorLevel).setVisibility(View.VISIBLE);
            else
                findViewById(R.id.MonitorLevel).setVisibility(View.GONE);
        }
    }

    public class AsyncShowOnMap extends AsyncTask<String, Void, Void> {
        ProgressDialog WaitDialog=null;
        SoapObject Location;
        boolean bDataValid, mbShowWaze;

        public AsyncShowOnMap(boolean bShowWaze)
        {
            mbShowWaze = bShowWaze;
        }

        @Override
        protected Void doInBackground(String... params) {

                // The click handler starts this only with a selected site.
                Location = WebService.invokeGetLocation(UserName,UserPassword,CurrentStop.SiteId);

            return null;
        }

        @Override
        protected void onPreExecute() {
            WaitDialog = new ProgressDialog(mContext);
            WaitDialog.setMessage(mContext.getString(R.string.Processing_TXT));
            WaitDialog.setIndeterminate(true);
            WaitDialog.setCancelable(false);
            WaitDialog.show();

        }

        @Override
        protected void onPostExecute(Void result) {

            try
            {
                if(WaitDialog!=null && WaitDialog.isShowing()){
                    WaitDialog.dismiss();
                }

                if(Location==null)
                {
                    Toast.makeText(mContext, mContext.getString(R.string.FailedToConnectToServer), Toast.LENGTH_LONG).show();
                    return;
                }

                // The location reply holds latitude then longitude as integers in millionths of a
                // degree. A latitude of 0 means no position is stored.
                int lat = Integer.parseInt(Location.getProperty(0).toString());
                int lon = Integer.parseInt(Location.getProperty(1).toString());

                if(lat==0)
                {
                    Toast.makeText(mContext, mContext.getString(R.string.NoLocationForSite), Toast.LENGTH_LONG).show();
                    return;
                }

                Uri gmmIntentUri=null;

                // Values are divided by 1e6 and formatted with Locale.US so the decimal separator
                // is a dot; for example, 32085300 becomes 32.085300. Waze gets its own URI scheme,
                // and otherwise a Google Maps directions link is used.
                if(mbShowWaze) {
                    gmmIntentUri = Uri.parse(String.format(Locale.US, "waze://?ll=%f,%f", lat / 1e6, lon / 1e6));
                }else
                {
                    gmmIntentUri = Uri.parse(String.format(Locale.US, "http://maps.google.com/maps?daddr=%f,%f", lat / 1e6, lon / 1e6));
                }

                // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);


                // Attempt to start an activity that can handle the Intent
                startActivity(mapIntent);

            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                return;
            }

            // After a successful launch the list is rebuilt, which re-sorts it and reselects the
            // first site.
            RefreshDataview();
        }


    }

    // handle auto complete large panel
    private static final long AUTO_COMPLETE_DELAY = 300;
    /**
     * Message code that marks a pending search. AUTO_COMPLETE_DELAY is the pause, in milliseconds,
     * that must follow the last keystroke.
     */
    private static final int TRIGGER_AUTO_COMPLETE = 100;
    private Handler handler;
    private AutoSuggestAdapter autoSuggestAdapter;
    AppCompatAutoCompleteTextView autoCompleteTextView ;

    void InitializeAutoComplete()
    {
        autoSuggestAdapter = new AutoSuggestAdapter(this, android.R.layout.simple_spinner_item);
        // Suggestions appear only after three characters are typed.
        autoCompleteTextView.setThreshold(3);
        autoCompleteTextView.setAdapter(autoSuggestAdapter);
        autoCompleteTextView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        String text = autoSuggestAdapter.getObject(i);

                        // The id is everything before the tab added by FillResults. The load then
                        // queries only that site, and the box is cleared afterwards.
                        SpecificSiteId = text.substring(0,text.indexOf("\t"));

                        LoadStopsFromWS();
                        HideKeyBoard();
                        autoCompleteTextView.setText("");
                    }
                });
        autoCompleteTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Don't care
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each keystroke cancels the pending search and schedules a new one 300 ms later.
                // Quick typing therefore sends one request after the pause rather than one per
                // key.
                handler.removeMessages(TRIGGER_AUTO_COMPLETE);
                handler.sendEmptyMessageDelayed(TRIGGER_AUTO_COMPLETE,
                        AUTO_COMPLETE_DELAY);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Don't care
            }
        });
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == TRIGGER_AUTO_COMPLETE) {
                    // Empty text, such as after the code clears the box, starts no search.
                    if (!TextUtils.isEmpty(autoCompleteTextView.getText())) {
                        // Start filling site search results
                        new AsyncAutoComplete(autoCompleteTextView.getText().toString()).execute();
                    }
                }
                // Returning false lets the handler's own handleMessage run as well, which does
                // nothing for a plain Handler.
                return false;
            }
        });
    }

}
