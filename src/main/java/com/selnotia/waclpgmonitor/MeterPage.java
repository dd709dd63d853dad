/*
 * Shows the signed-in meter user's meter data in labelled text views. onCreate starts
 * AsyncGetMeterPageData, which puts up a wait dialog and fetches the reply for MainActivity.UserId
 * in doInBackground. Then, on the UI thread, it copies the reply's properties into MeterData and
 * calls RefreshData. A null reply ends with a connection-failure toast, and a parse error is only
 * printed.
 */
package com.selnotia.waclpgmonitor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.selnotia.waclpgmonitor.DataSturctures.PrivateMeterPageData;

import org.ksoap2.serialization.SoapObject;

/**
 * The meter reader's page (user level 5): the user's meter data. Its Settings button returns
 * RESULT_OK, so MainActivity opens Settings; Back returns RESULT_CANCELED and MainActivity finishes.
 */
public class MeterPage extends Activity {

    /**
     * Only onPostExecute fills this and only RefreshData reads it. UnitId, GasLitersToKg, Latitude
     * and Longitude are parsed into it but never shown on this page.
     */
    PrivateMeterPageData MeterData = new PrivateMeterPageData();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meterpage);

        new AsyncGetMeterPageData().execute();
    }

    /**
     * Any other clicked view is ignored. Settings ends the page with RESULT_OK and an empty
     * intent.
     */
    public void OnButtonClick(View v)
    {
        if (v.getId() == R.id.Settings) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    void ShowField(int ViewId, int LabelId, Object Value)
    {
        TextView txt = (TextView) findViewById(ViewId);
        // Writes the label, a colon and the value's string form; for example, 1200 is shown as the
        // label followed by ": 1200".
        txt.setText(String.format("%s: %s", getString(LabelId), Value));
    }

    void RefreshData()
    {
        ((TextView) findViewById(R.id.Name)).setText(MeterData.Name);
        ShowField(R.id.StopId, R.string.SiteId, MeterData.StopId);
        ShowField(R.id.CustomerId, R.string.CustomerId, MeterData.CustomerId);
        ShowField(R.id.Address, R.string.Address, MeterData.Address);
        ShowField(R.id.LastTransmission, R.string.LastUpdate, MeterData.LastTransmission);
        ShowField(R.id.LastMeterLiters, R.string.LastMeterLiters, MeterData.LastMeterLiters);
        ShowField(R.id.CurrentWeekLiters, R.string.CurrentWeekLiters, MeterData.CurrentWeekLiters);
        ShowField(R.id.MonthLiters, R.string.MonthLiters, MeterData.MonthLiters);
        ShowField(R.id.SinceBillingLiters, R.string.SinceBillingLiters, MeterData.SinceBillingLiters);

        // Joins every week with a comma and a space, so {10, 20, 30} gives "10, 20, 30".
        String Weeks = "";
        for (int i = 0; i < MeterData.WeekLiters.length; i++)
            Weeks += (i > 0 ? ", " : "") + MeterData.WeekLiters[i];
        ShowField(R.id.WeekLiters, R.string.WeekLiters, Weeks);
    }

    public class AsyncGetMeterPageData extends AsyncTask<String, Void, Void> {
        ProgressDialog WaitDialog = null;
        SoapObject rt;

        @Override
        protected Void doInBackground(String... params) {
            // Runs off the UI thread and keeps the reply in rt for onPostExecute, which treats a
            // null rt as a failed connection.
            rt = WebService.GetPrivateUserMeterPageData(MainActivity.UserId);
            return null;
        }

        @Override
        protected void onPreExecute() {
            WaitDialog = new ProgressDialog(MeterPage.this);
            WaitDialog.setMessage(getString(R.string.Processing_TXT));
            WaitDialog.setIndeterminate(true);
            // Not cancelable, so the page cannot be used until the task ends.
            WaitDialog.setCancelable(false);
            WaitDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is dismissed before either outcome is handled, so failure paths close it
            // too.
            if (WaitDialog != null && WaitDialog.isShowing())
                WaitDialog.dismiss();

            if (rt == null) {
                Toast.makeText(MeterPage.this, getString(R.string.FailedToConnectToServer), Toast.LENGTH_LONG).show();
                return;
            }
            try {
                // A missing property or an unparsable number throws into the catch. The fields set
                // so far stay in MeterData, and the page is not refreshed.
                MeterData.Name = rt.getPrimitivePropertyAsString("Name");
                // Replaces every "T" with a space, which turns the date-time separator into a
                // space.
                MeterData.LastTransmission = rt.getPrimitivePropertyAsString("LastTransmission").replace("T", " ");
                MeterData.StopId = rt.getPrimitivePropertyAsString("StopId");
                MeterData.UnitId = Integer.parseInt(rt.getPrimitivePropertyAsString("UnitId"));
                MeterData.CustomerId = rt.getPrimitivePropertyAsString("CustomerId");
                MeterData.Address = rt.getPrimitivePropertyAsString("Address");
                MeterData.LastMeterLiters = Integer.parseInt(rt.getPrimitivePropertyAsString("LastMeterLiters"));
                MeterData.MonthLiters = Integer.parseInt(rt.getPrimitivePropertyAsString("MonthLiters"));
                MeterData.SinceBillingLiters = Integer.parseInt(rt.getPrimitivePropertyAsString("SinceBillingLiters"));
                MeterData.CurrentWeekLiters = Integer.parseInt(rt.getPrimitivePropertyAsString("CurrentWeekLiters"));
                MeterData.GasLitersToKg = Double.parseDouble(rt.getPrimitivePropertyAsString("GasLitersToKg"));
                MeterData.Latitude = Double.parseDouble(rt.getPrimitivePropertyAsString("Latitude"));
                MeterData.Longitude = Double.parseDouble(rt.getPrimitivePropertyAsString("Longitude"));

                SoapObject Weeks = (SoapObject) rt.getProperty("WeekLiters");
                // Bounded by both counts: extra weeks from the server are dropped, and if fewer
                // arrive the remaining entries keep their earlier values.
                for (int i = 0; i < Weeks.getPropertyCount() && i < MeterData.WeekLiters.length; i++)
                    MeterData.WeekLiters[i] = Integer.parseInt(Weeks.getProperty(i).toString());

                RefreshData();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
