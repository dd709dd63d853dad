/*
 * Registers a new user for the company passed in by the launching Intent, sends the details to the
 * server in the background, and on success stores login settings and returns RESULT_OK. onCreate
 * reads the company code and name from the extras. The Save button copies the form into instance
 * fields, which AsyncCreateTempPrivateUser then reads off the UI thread. The server's result code
 * decides between OnUserCreationSuccess and an error dialog, while Cancel returns RESULT_CANCELED.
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
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class NewUser extends AppCompatActivity {

    /**
     * Filled by OnButtonClick before the task starts, then read by doInBackground and
     * OnUserCreationSuccess.
     */
    String ServerCompanyCode,CompanyName, Username,Password,email,phone, FullName,UserCode, Lang;
    /**
     * UserType stays 1 and is sent with every creation request.
     */
    int CompanyId, UserType=1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e("NewUser", ":-)");

        setContentView(R.layout.newuser);
        // Both extras are null if the launching Intent did not supply them.
        ServerCompanyCode = getIntent().getStringExtra("ServerCompanyCode");
        CompanyName = getIntent().getStringExtra("CompanyName");

        TextView txt = (TextView)findViewById(R.id.CompanyName);
        txt.setText(CompanyName);
    }

    /**
     * One-button dialog whose button only dismisses it.
     */
    void ResultDialog(String Msg, String Title)
    {
        new AlertDialog.Builder(this)
                .setMessage(Msg)
                .setTitle(Title)
                .setNegativeButton(R.string.Ok, null)
                .show();
    }

    /**
     * The static MainActivity fields make the running app treat the user as level 4, tied to
     * UserCode as its site. The same values go to the "WacLpgMonitor" preferences so they survive
     * a restart.
     */
    void OnUserCreationSuccess()
    {
        MainActivity.SpecificSiteId = UserCode;
        MainActivity.UserLevel = 4;


        SharedPreferences.Editor prefsEditor = getSharedPreferences("WacLpgMonitor", MODE_PRIVATE).edit();

        prefsEditor.putString("UserName", Username);
        prefsEditor.putString("UserPassword", Password);
        prefsEditor.putString("ServerUrl", MainActivity.ServerUrl);
        prefsEditor.putString("CompanyCode", ServerCompanyCode);
        prefsEditor.putString("CompanyName", CompanyName);
        prefsEditor.putString("SpecificSiteId", UserCode);
        prefsEditor.putInt("UserLevel", MainActivity.UserLevel);
        // commit writes synchronously, so the settings are stored before finish returns control to
        // the caller.
        prefsEditor.commit();

        Intent resultIntent = new Intent();
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Dispatches on the id of the clicked view; other ids do nothing.
     */
    public void OnButtonClick(View v)
    {
        if (v.getId() == R.id.cancel_action) {
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
        }
        else if (v.getId() == R.id.UserCodeMeaning) {
            ResultDialog(getString(R.string.UserCodeMeaning),getString(R.string.UserCode));
        }
        else if (v.getId() == R.id.Save) {

            EditText editText = (EditText)findViewById(R.id.UserName);
            Username = editText.getText().toString();
            editText = (EditText)findViewById(R.id.UserPassword);
            Password = editText.getText().toString();
            editText = (EditText)findViewById(R.id.Email);
            email = editText.getText().toString();
            editText = (EditText)findViewById(R.id.PhoneNumber);
            phone = editText.getText().toString();
            editText = (EditText)findViewById(R.id.FullName);
            FullName = editText.getText().toString();
            editText = (EditText)findViewById(R.id.UserCode);
            UserCode = editText.getText().toString();

            // Length is not trimmed, so a field holding only spaces passes this check. Any empty
            // field shows a dialog and sends no request.
            if (Username.length()==0 || phone.length()==0 || Password.length()==0 || email.length()==0 ||
                FullName.length()==0 || UserCode.length()==0) {
                ResultDialog(getString(R.string.AllFieldsAreMandatory), getString(R.string.UserCreation));
            }
            else {
                // Two-letter language code of the device locale, for example "en".
                Lang = Locale.getDefault().getLanguage();
                // ServerCompanyCode must be decimal integer text, because Integer.valueOf throws
                // otherwise.
                CompanyId = Integer.valueOf(ServerCompanyCode);

                // Every field above must already be set, since doInBackground reads them directly.
                new AsyncCreateTempPrivateUser().execute();
            }
        }
    }

    public class AsyncCreateTempPrivateUser extends AsyncTask<String, Void, Void> {

        ProgressDialog WaitDialog = null;
        /**
         * Stays -10 unless the call returns, which falls to the default failure branch.
         */
        int res = -10;

        protected Void doInBackground(String... params) {

            // Blocking network call, which is why it runs on the task's worker thread.
            res = WebService.CreateTempPrivateUser(Username, Password, email, phone,
                                                    FullName, UserCode, CompanyName, UserType, CompanyId, Lang);

            return null;
        }

        @Override
        protected void onPreExecute() {
            WaitDialog = new ProgressDialog(NewUser.this);
            WaitDialog.setMessage(MainActivity.mContext.getString(R.string.Processing_TXT));
            WaitDialog.setIndeterminate(true);
            // Not cancelable, so the form cannot be used while the request is pending.
            WaitDialog.setCancelable(false);
            WaitDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            // The wait dialog is dismissed before any result dialog opens or the activity
            // finishes.
            if (WaitDialog != null && WaitDialog.isShowing())
                WaitDialog.dismiss();

            switch (res) {
                case 1:
                    OnUserCreationSuccess();
                    break;
                case -16: //Failed to create user.
                    ResultDialog(getString(R.string.UserCreationFailure), getString(R.string.UserCreation));
                    break;
                case -17: //Invalid Customer's site code.
                    ResultDialog(getString(R.string.InvalidCustomerCode), getString(R.string.UserCreation));
                    break;
                case -18: //User already exists.
                    ResultDialog(getString(R.string.UserAlreadyExists), getString(R.string.UserCreation));
                    break;
                case -19: //Customer is not monitored on server.
                    ResultDialog(getString(R.string.SiteNotMonitored), getString(R.string.UserCreation));
                    break;
                // Any code not listed, including the initial -10, shows the generic failure
                // message.
                default:
                    ResultDialog(getString(R.string.UserCreationFailure), getString(R.string.UserCreation));
                    break;
            }
        }
    }
}
