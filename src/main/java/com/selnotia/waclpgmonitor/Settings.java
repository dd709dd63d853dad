/*
 * Lets the user pick a company by name, enter credentials, toggle four alert types, and save them
 * to the "WacLpgMonitor" preferences. A typed name is turned into a code through
 * ServerNamesAndCodes. That code is then turned into a service URL, orders URL or display name
 * through ServerUrlsAndCodes. Create user takes this path: resolve the URL, set
 * MainActivity.ServerUrl, run AsyncGetServerVersion, then AsyncGetServerFlags, then start NewUser
 * for a result. When NewUser returns, onActivityResult reloads the stored credentials. The static
 * settings field is null until onCreate assigns it, and the lookups and handlers depend on it.
 */
package com.selnotia.waclpgmonitor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

public class Settings extends Activity {
	/**
	 * Shared with every lookup here. GetCompanyUrl calls contains on it, so that lookup can only
	 * run after onCreate has assigned it.
	 */
	static SharedPreferences settings;

	EditText UserName, UserPassword;
	String ServerCompanyCode;
	private  AutoSuggestAdapter autoSuggestAdapter;
	AutoCompleteTextView autoCompleteTextView ;
	/**
	 * Each row is {company code, display name}, and many names share one code. Column 1 feeds the
	 * autocomplete list. GetCompanyCodeByName scans top to bottom, so for a repeated name the
	 * first row wins.
	 */
	String [][] ServerNamesAndCodes =  
		{                    {"110","Argentina"},
    	{"110","YPF"},
    	{"110","Shell"},
    	{"110","PERU"},
    	{"110","Qantu"},
    	{"110","Primax"},
    	{"110","Amarilla"},
    	{"110","ACODIKE"},
    	{"110","fogas"},
    	{"110","NACIONAL"},
    	{"110","AMAZON"},
    	{"110","Enex"},
    	{"110","AMAZON"},
    	{"110","Fogas"},
    	{"110","Butangas"},
    	{"110","Easigas"},
    	{"110","Extragas"},
    	{"110","AUCAMP"},

		{"121","דודית"},
 		{"121","גז יגל"},
 		{"121","אורגז"},
 		{"121","גזגל"},
 		{"121","דלק גז"},
 		{"121","palgaz"},
 		{"121","דלק"},
 		{"121","נגבה"},
 		{"121","אדמטי"},
 		{"121","קדמה"},
 		{"121","סונול"},
 		{"121","גזקום"},
 		{"121","אינטרגז"},
 		{"121","מן אנרגיה"},
 		{"121","אינספשן גז"},
 		{"121","וואק ישראל"},
 		{"121","Wac Israel"},

		{"20","פזגז"},
		{"40","סופרגז"},
		{"23","wac test external"},
		{"50","Supergasbras"},
		{"60","Copagas"},
		{"70","דורגז"},
		{"80","Ultragas"},
		{"90","אמישראגז"},
		{"100","Lipigas"},
		{"110","Wac Global"},
		{"121","וואק ישראל"},
		{"130","Diversco"},
		{"140","דלקל"}

	};

	
	/**
	 * Each row is {code, service URL, orders URL, display name}, and the orders URL may be empty.
	 * A name whose code has no row here resolves to an empty URL. Both Save and Create user reject
	 * that.
	 */
	String [][] ServerUrlsAndCodes =  
		{                  {"22", "http://192.168.20.88/WacMobileService/Webservice1.asmx","","wac test internal"},
						   {"23", "http://203.0.113.10/WacMobileService/Webservice1.asmx","","wac test external"},
	                       {"40", "https://service.company-a.example/WacMobileService/Webservice1.asmx" ,"https://www.company-a.example/?CategoryID=160","סופרגז"},
	                       {"20", "https://service.company-b.example/WacMobileService/Webservice1.asmx","","פזגז"},
						   {"50", "https://tenant50.platform.example/WacMobileService/Webservice1.asmx","","Supergasbras"},
						   {"60", "https://tenant60.platform.example/WacMobileService/Webservice1.asmx","","Copagas"},
						   {"70", "https://service.company-c.example/WacMobileService/Webservice1.asmx","","דורגז"},
						   {"80", "https://service.company-d.example/WacMobileService/Webservice1.asmx","","Ultragas"},
						   {"90", "https://203.0.113.20/WacMobileService/Webservice1.asmx","","אמישראגז"},
						   {"100", "https://tenant100.platform.example/WacMobileService/Webservice1.asmx","","Lipigas"},
						   {"110", "https://tenant110.platform.example/WacMobileService/Webservice1.asmx","","Wac Global"},
						   {"121", "https://tenant121.platform.example/WacMobileService121/Webservice1.asmx","","וואק ישראל"},
						   {"130", "https://tenant130.platform.example/WacMobileService/Webservice1.asmx","","Diversco"},
						   {"140", "https://tenant140.platform.example/WacMobileService/Webservice1.asmx","","דלקל"}

	};

	
	/**
	 * Request code passed to startActivityForResult for NewUser. onActivityResult only reacts when
	 * it gets this value back.
	 */
	int UserCreation = 111;
	ArrayList <String> Companies;
	
	/**
	 * Returns an empty string unless the code has a row in ServerUrlsAndCodes. If the preferences
	 * hold "ServerBaseUrl", the result is that base with the code appended; otherwise it is the
	 * table URL. For example, a base of "X/" and code "110" give "X/110". An empty code never
	 * matches a row, so it yields "".
	 */
	String GetCompanyUrl(String sCompanyCode)
	{
		int i;
		
		for (i=0;i<ServerUrlsAndCodes.length;i++)
		{
			if (ServerUrlsAndCodes[i][0].equals(sCompanyCode))
			{
				return settings.contains("ServerBaseUrl") ? settings.getString("ServerBaseUrl", "") + sCompanyCode : ServerUrlsAndCodes[i][1];
			}
		}
		
		
		return "";
	}
	
	
	/**
	 * Gives the display name in column 3 for the first row whose code matches exactly, or "" if
	 * none does.
	 */
	String GetCompanyName(String sCompanyCode)
	{
		int i;
		
		for (i=0;i<ServerUrlsAndCodes.length;i++)
		{
			if (ServerUrlsAndCodes[i][0].equals(sCompanyCode))
			{
				return ServerUrlsAndCodes[i][3];
			}
		}
		
		
		return "";
	}

	
	/**
	 * Matching uses exact, case-sensitive equals on the full name, so a partly typed or
	 * differently cased name returns "".
	 */
	String GetCompanyCodeByName(String sCompanyName)
	{
		int i;
		
		for (i=0;i<ServerNamesAndCodes.length;i++)
		{
			if (ServerNamesAndCodes[i][1].equals(sCompanyName))
			{
				return ServerNamesAndCodes[i][0];
			}
		}
		
		
		return "";
	}
	
	/**
	 * May return "" either when the code is unknown or when that row has no orders URL.
	 */
	String GetCompanyOrdersUrl(String sCompanyCode)
	{
		int i;
		
		for (i=0;i<ServerUrlsAndCodes.length;i++)
		{
			if (ServerUrlsAndCodes[i][0].equals(sCompanyCode))
			{
				return ServerUrlsAndCodes[i][2];
			}
		}
		
		
		return "";
	}

	
	
	/**
	 * Reverse lookup by exact URL string against column 1 only, so a URL built from
	 * "ServerBaseUrl" will not match.
	 */
	String GetCompanyCode(String sCompanyUrl)
	{
		int i;
		
		for (i=0;i<ServerUrlsAndCodes.length;i++)
		{
			if (ServerUrlsAndCodes[i][1].equals(sCompanyUrl))
			{
				return ServerUrlsAndCodes[i][0];
			}
		}
		
		
		return "";
	}
	
	
	
	
	/**
	 * Fills the form from saved preferences. It also copies SpecificSiteId into MainActivity as a
	 * side effect of opening this screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		String CompanyName;
		
		super.onCreate(savedInstanceState);
		Log.e("Settings", ":-)");
		setContentView(R.layout.settings);
		
		settings = getSharedPreferences("WacLpgMonitor", MODE_PRIVATE);
		MainActivity.SpecificSiteId = settings.getString("SpecificSiteId", "");

		
		autoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.ServerCompany);
		// Must run after autoCompleteTextView is found, because InitializeAutoComplete sets the
		// adapter on it.
		InitializeAutoComplete();
		
		
		ServerCompanyCode = settings.getString("CompanyCode", "");
		CompanyName = settings.getString("CompanyName", "");
		// A saved name is used only if it is longer than one character. Otherwise the name is
		// derived from the saved code. For example, an empty name with code "121" shows the URL
		// table's display name for 121.
		if (CompanyName.length()>1)
		{
			autoCompleteTextView.setText(CompanyName);	
		}
		else
		{
			if (ServerCompanyCode.length()>0)
			{
				autoCompleteTextView.setText(GetCompanyName(ServerCompanyCode));
			}
		}
		
		UserName = (EditText)findViewById(R.id.UserName);
		UserPassword = (EditText)findViewById(R.id.UserPassword);
		UserName.setText(settings.getString("UserName", ""));
		UserPassword.setText(settings.getString("UserPassword", ""));
		GetCompanyCode(settings.getString("ServerUrl", ""));
		
		CheckBox cb = (CheckBox) findViewById(R.id.LowThreshold);
		// Each alert checkbox defaults to checked when its key has never been saved.
		cb.setChecked(settings.getBoolean("AlertLowThreshold", true));	
		cb = (CheckBox) findViewById(R.id.FillUpAlert);
		cb.setChecked(settings.getBoolean("AlertFillUpAlert", true));	
		cb = (CheckBox) findViewById(R.id.LowTTF);
		cb.setChecked(settings.getBoolean("AlertLowTTF", true));	
		cb = (CheckBox) findViewById(R.id.UnitLate);
		cb.setChecked(settings.getBoolean("AlertUnitLate", true));	

		TextView tv = (TextView) findViewById(R.id.Version);
		tv.setText("Version: 4.9");
		
	}
	
	/**
	 * Lists every name in table order, so repeated names appear as often as they are stored.
	 * Suggestions show once two characters are typed.
	 */
	void InitializeAutoComplete()
	{
		 Companies = new ArrayList<String>();
		 for (int i=0;i<ServerNamesAndCodes.length;i++)
		 {
			 Companies.add(ServerNamesAndCodes[i][1]);
		 }
		 
		 ArrayAdapter<String> adapter
         = new ArrayAdapter<String>(this,
                                    android.R.layout.select_dialog_item,
                                    Companies);
		 autoCompleteTextView.setThreshold(2);
		 autoCompleteTextView.setAdapter(adapter);
	}

	/**
	 * Sends the typed name and ServerCompanyCode to NewUser. The Create user branch sets that code
	 * before the async chain that ends here.
	 */
	void LaunchUserCreation()
	{
        Intent i = new Intent(Settings.this, NewUser.class);
        // Pass Extra Parameter
        Bundle bundle = new Bundle();
        bundle.putString("CompanyName", autoCompleteTextView.getText().toString());
        bundle.putString("ServerCompanyCode", ServerCompanyCode);
        i.putExtras(bundle);
		startActivityForResult(i, UserCreation);
	}

	
	//-------  Handle Buttons ---------
	public void OnButtonClick(View v) {
		if (v.getId() == R.id.cancel_action) {
			finish();
		}
		else if (v.getId() == R.id.create_user)
		{
			String sCompanyName = autoCompleteTextView.getText().toString(); 
			if (sCompanyName.length()==0)
			{
				Toast.makeText(MainActivity.mContext, getString(R.string.YouMustTypeCompanyName), Toast.LENGTH_LONG).show();
				return;
			}
			// The empty-name case is rejected above. An unknown name gives code "", then URL "",
			// so the invalid-name toast stops the flow.
			ServerCompanyCode = GetCompanyCodeByName(sCompanyName);
			String url =  GetCompanyUrl(ServerCompanyCode);
			if (url.length()==0)
			{
				Toast.makeText(MainActivity.mContext, getString(R.string.InvalidCompanyName), Toast.LENGTH_LONG).show();
				return;
			}
			// Set before the background version query starts, and left set even if the server
			// later turns out not to support user creation.
			MainActivity.ServerUrl = url;
			new AsyncGetServerVersion().execute();

		}
		else if (v.getId() == R.id.Save) {
			// The name is validated before any put. Returning early leaves the editor uncommitted,
			// so nothing is saved for an invalid name.
			SharedPreferences.Editor editor = settings.edit();
			String CompanyCode = GetCompanyCodeByName(autoCompleteTextView.getText().toString());
			String ServerUrl = GetCompanyUrl(CompanyCode);
			if (ServerUrl.length()==0)
			{
				Toast.makeText(MainActivity.mContext, getString(R.string.InvalidCompanyName), Toast.LENGTH_LONG).show();
				return;
			}
			editor.putString("CompanyName", autoCompleteTextView.getText().toString());
			editor.putString("ServerUrl", ServerUrl);
			editor.putString("CompanyCode", CompanyCode);
			// Stored even when empty, because not every company row has an orders URL.
			editor.putString("CommandsUrl", GetCompanyOrdersUrl(CompanyCode));
			editor.putString("UserName", UserName.getText().toString());
			editor.putString("UserPassword", UserPassword.getText().toString());

			CheckBox cb = (CheckBox) findViewById(R.id.LowThreshold);
			editor.putBoolean("AlertLowThreshold", cb.isChecked());	
			// Each checkbox is saved and also copied into a MainActivity flag. Utils.GetAlertsText
			// reads those flags, so the change applies without reloading preferences.
			MainActivity.AlertLowThreshold = cb.isChecked();
			cb = (CheckBox) findViewById(R.id.FillUpAlert);
			editor.putBoolean("AlertFillUpAlert", cb.isChecked());	
			MainActivity.AlertFillUpAlert = cb.isChecked();
			cb = (CheckBox) findViewById(R.id.LowTTF);
			editor.putBoolean("AlertLowTTF", cb.isChecked());	
			MainActivity.AlertLowTTF = cb.isChecked();
			cb = (CheckBox) findViewById(R.id.UnitLate);
			editor.putBoolean("AlertUnitLate", cb.isChecked());	
			MainActivity.AlertUnitLate = cb.isChecked();


			// commit writes synchronously, so the values are on disk before RESULT_OK reaches the
			// caller.
			editor.commit();

			Intent intent = new Intent();
			setResult(RESULT_OK, intent); 
			finish();
		}
	}

	@Override
	//--- This is a callback after Activity is finished and return values
    protected void onActivityResult(int requestCode, 
    		int resultCode, Intent data) {
		
		
        // Any other request code, or a result other than RESULT_OK, leaves the form unchanged with
        // no message.
        if (requestCode == UserCreation) 
        {
            if(resultCode == RESULT_OK){
            	
            	// Reload the credentials after creating a user
            	UserName.setText(settings.getString("UserName", ""));
    			UserPassword.setText(settings.getString("UserPassword", ""));
            	

            	AlertDialog.Builder alert = new AlertDialog.Builder(this);
            
            	alert.setMessage(getString(R.string.YouWillBeNotified))
            	.setTitle(getString(R.string.UserCreationSuccess))
            	.setNegativeButton(R.string.Ok, null)
                .show();

            }
        }
	}
	
	
	
	/**
	 * Second step of the Create user chain, started only by AsyncGetServerVersion. It fetches the
	 * server flag word in the background behind a progress dialog that cannot be cancelled.
	 */
	public class AsyncGetServerFlags extends AsyncTask<String, Void, Void> {
		ProgressDialog WaitDialog=null;
	
		@Override
		protected Void doInBackground(String... params) {
			MainActivity.ServerFlags = WebService.GetServerFlags();
			return null;
		}
		@Override
		protected void onPreExecute() {
			WaitDialog = new ProgressDialog(Settings.this);
			WaitDialog.setMessage(MainActivity.mContext.getString(R.string.Processing_TXT));
			WaitDialog.setIndeterminate(true);
			WaitDialog.setCancelable(false);
			WaitDialog.show();
			return;
		}
		@Override
		protected void onPostExecute(Void voids) {
			// Close the progress dialog
			if (WaitDialog!=null )
			{
				if (WaitDialog.isShowing())
				{
					WaitDialog.dismiss();
				}
			}
			// Tests the bit with value 16. For example, flags 17 give 17 & 16 = 16, which starts
			// NewUser; flags 15 give 0, which shows the not-supported dialog.
			if ((MainActivity.ServerFlags & 16)>0)
			{
				LaunchUserCreation();
			}
			else
			{
            	AlertDialog.Builder alert = new AlertDialog.Builder(Settings.this);
                alert.setMessage(getString(R.string.ActionNotSupportedByServer))
                .setTitle(getString(R.string.UserCreation))
                .setNegativeButton(R.string.Ok, null)
                    .show();
			}
			return;
		}

	}

	
		/**
		 * Written on the background thread by AsyncGetServerVersion and read in its onPostExecute.
		 * Starts at 0 until a query completes.
		 */
		int ServerVersion = 0;

	/**
	 * First step of the Create user chain. It queries the service version at the
	 * MainActivity.ServerUrl just set, behind a progress dialog that cannot be cancelled.
	 */
	public class AsyncGetServerVersion extends AsyncTask<String, Void, Void> {
		ProgressDialog WaitDialog=null;
	
		@Override
		protected Void doInBackground(String... params) {
			ServerVersion = WebService.GetServiceVersion() ;
			return null;
		}
		@Override
		protected void onPreExecute() {
			WaitDialog = new ProgressDialog(Settings.this);
			WaitDialog.setMessage(MainActivity.mContext.getString(R.string.Processing_TXT));
			WaitDialog.setIndeterminate(true);
			WaitDialog.setCancelable(false);
			WaitDialog.show();
			return;
		}
		@Override
		protected void onPostExecute(Void voids) {
			// Close the progress dialog
			if (WaitDialog!=null )
			{
				if (WaitDialog.isShowing())
				{
					WaitDialog.dismiss();
				}
			}
			// Strictly greater than 16, so version 16 still gets the not-supported dialog. Only a
			// newer server goes on to the flags query.
			if (ServerVersion>16)
			{
				new AsyncGetServerFlags().execute();
			}
			else
			{
            	AlertDialog.Builder alert = new AlertDialog.Builder(Settings.this);
                alert.setMessage(getString(R.string.ActionNotSupportedByServer))
                .setTitle(getString(R.string.UserCreation))
                .setNegativeButton(R.string.Ok, null)
                    .show();
			}
			return;
		}

	}

	
	
	
}
