/*
 * Shows live progress of a fill-up at MainActivity.CurrentStop and keeps polling the server while
 * the screen is open. onCreate starts a plain thread running UpdateThread. That loop launches
 * AsyncGetFillupUpdate about every eleven seconds until KeepRunning is cleared by Cancel or
 * onDestroy. Each task copies the returned SOAP record into the shared FillData and calls
 * RefreshData. RefreshData redraws the header, the percentage bars and the high-level warning, and
 * beeps while a fill is active and a level is above 83%.
 */
package com.selnotia.waclpgmonitor;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selnotia.waclpgmonitor.DataSturctures.OnlineFillupUpdate;

import java.util.Locale;

import org.ksoap2.serialization.SoapObject;

public class OnlineFillupView extends Activity {

    Context mContext = null;
    OnlineFillupUpdate FillData;
    ToneGenerator Beeper;

    /**
     * GetStartLevelDialogOpen holds back new requests while true; KeepRunning ends the polling
     * loop once false.
     */
    boolean GetStartLevelDialogOpen = false, bStartLevelWasCalled = false, KeepRunning = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.online_fillup);
        mContext = this;

        FillData = new OnlineFillupUpdate();

        final UpdateThread mt = new UpdateThread();
        // The wrapper sends any exception from the loop, such as an interrupted sleep, to
        // Utils.HandleError instead of letting it escape the thread.
        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {
                    mt.run();
                }
                catch(Exception e){
                    Utils.HandleError(e.toString());
                }
            }
        };
        new Thread(r).start();

        // toLanguageTag needs API 21, hence the version check. Under the he-IL locale the two bars
        // are rotated 90 degrees.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Locale.getDefault().toLanguageTag().equals("he-IL")) {
                ProgressBar bar;

                bar = (ProgressBar) findViewById(R.id.LevelTruckProgress);
                bar.setRotation(90);

                bar = (ProgressBar) findViewById(R.id.LevelUnitProgress);
                bar.setRotation(90);
            }
        }
    }

    public void onDestroy()
    {
        // The loop notices this after at most one one-second sleep. The tone generator holds an
        // audio resource, so it is released here.
        KeepRunning = false;
        if (Beeper != null)
            Beeper.release();
        super.onDestroy();
    }

    public void OnButtonClickFillupView(View v)
    {
        if (v.getId() == R.id.cancel_action) {
            KeepRunning = false;
            finish();
        }
    }

    /**
     * Created on first use and reused, so repeated alerts share one generator. Each call plays a
     * 500 ms tone.
     */
    void Beep(){
        if (Beeper == null)
            Beeper = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        Beeper.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT, 500);
    }

    /**
     * Called from onPostExecute, so it runs on the UI thread.
     */
    void RefreshData(){
        int CurrentLevel;
        int CapacityPercent=0;
        String Header;
        ProgressBar bar;

        // Reset on every refresh, so the warning shows only while some current level is still
        // above the threshold.
        findViewById(R.id.LevelHi).setVisibility(View.GONE);

        // Status 1 means started, 4 means ended, and any other value counts as in progress.
        switch(FillData.Status)
        {
            case 1: Header = getString(R.string.FillupStarted); break;
            case 4: Header = getString(R.string.FillupEnded);
                    // Already on the UI thread, so this runs at once; it hides both in-progress
                    // indicators when the fill has ended.
                    runOnUiThread(new Runnable() {
                                      public void run() {
                                          findViewById(R.id.UnitInProgress).setVisibility(View.GONE);
                                          findViewById(R.id.TruckInProgress).setVisibility(View.GONE);
                                      }
                                  });
                break;
            default: Header = getString(R.string.FillupInProgress); break;
        }

        TextView txt = (TextView)findViewById(R.id.ProgressHeader);
        txt.setText(Header);

        txt = (TextView)findViewById(R.id.Customer);
        txt.setText(String.format("%s:  %s", FillData.CustomerName, FillData.StopId));

        if (FillData.StartLiters > 0)
        {
            // Integer division plus one: 1200 of 5000 litres gives 120000/5000 = 24, plus 1 = 25%.
            // CapacityPercent stays 0 when there is no start reading.
            CapacityPercent = (FillData.StartLiters * 100) / FillData.TotalCapacity + 1;
            txt = (TextView)findViewById(R.id.StartLevel);
            txt.setText(String.format("%d%%  %s", CapacityPercent, FillData.StartLevelTime));
        }

        txt = (TextView)findViewById(R.id.NumOfTanks);
        txt.setText(String.valueOf(FillData.BulksCount));

        txt = (TextView)findViewById(R.id.TotalCapacity);
        txt.setText(String.format("%d %s", FillData.TotalCapacity, getString(R.string.Liters)));

        if (FillData.TruckCode.length() == 0)
            findViewById(R.id.TruckData).setVisibility(View.GONE);
        else {
            bar = (ProgressBar) findViewById(R.id.LevelTruckProgress);
            // Primary progress is the level before filling; secondary progress is the level
            // reached so far.
            bar.setProgress(CapacityPercent);

            if (FillData.TruckLiters > 0) {

                // Current level is the start plus what the truck delivered. With 1200 + 2000 =
                // 3200 of 5000, that is 64 + 1 = 65%.
                CurrentLevel = FillData.TruckLiters + FillData.StartLiters;
                int percent = (CurrentLevel * 100) / FillData.TotalCapacity + 1;
                String tmp = String.format("%d%%", percent);
                txt = (TextView) findViewById(R.id.CurrentLevelTruck);
                txt.setText(tmp);
                bar.setSecondaryProgress(percent);

                txt = (TextView) findViewById(R.id.LevelTruckProgressLabel);
                txt.setText(tmp);
                findViewById(R.id.LevelTruckProgressLabel).bringToFront();

                if (FillData.Status != 4)
                    findViewById(R.id.TruckInProgress).setVisibility(View.VISIBLE);

                txt = (TextView) findViewById(R.id.TruckLiters);
                txt.setText(String.valueOf(FillData.TruckLiters));

                // Above 83% the high-level warning shows, and it beeps unless the fill has ended
                // (status 4).
                if (percent > 83) {
                    findViewById(R.id.LevelHi).setVisibility(View.VISIBLE);
                    if (FillData.Status != 4)
                        Beep();
                }

                txt = (TextView) findViewById(R.id.LastUpdateTruck);
                txt.setText(FillData.UpdateTime);
            }
            else {
                // With nothing delivered yet, secondary equals primary, so the bar shows no added
                // segment.
                bar.setSecondaryProgress(CapacityPercent);
                findViewById(R.id.TruckInProgress).setVisibility(View.GONE);
            }
        }
        if (FillData.UnitId == 0)
            findViewById(R.id.UnitData).setVisibility(View.GONE);
        else {
            bar = (ProgressBar) findViewById(R.id.LevelUnitProgress);
            bar.setProgress(CapacityPercent);

            // UnitLevel already arrives as a percentage and is used without conversion.
            if (FillData.UnitLevel > 0) {
                String tmp = String.format("%d%%", FillData.UnitLevel);
                txt = (TextView) findViewById(R.id.CurrentLevelUnit);
                txt.setText(tmp);

                txt = (TextView) findViewById(R.id.LevelUnitProgressLabel);
                txt.setText(tmp);

                // Unlike the truck bar, the unit's current level is drawn directly from the server
                // value.
                bar.setSecondaryProgress(FillData.UnitLevel);

                if (FillData.Status != 4)
                    findViewById(R.id.UnitInProgress).setVisibility(View.VISIBLE);

                if (FillData.UnitLevel > 83) {
                    findViewById(R.id.LevelHi).setVisibility(View.VISIBLE);
                    if (FillData.Status != 4)
                        Beep();
                }

                txt = (TextView) findViewById(R.id.LastUpdateUnit);
                txt.setText(FillData.UpdateTimeUnit);
            }
            else {
                bar.setSecondaryProgress(CapacityPercent);
                findViewById(R.id.UnitInProgress).setVisibility(View.GONE);
            }
        }
    }

    public class AsyncGetFillupUpdate extends AsyncTask<String, Void, Void> {
        SoapObject UpdateRet;

        protected Void doInBackground(String... params) {
            // The first argument is always empty here; the stop is chosen by CurrentStop.StopIndx.
            UpdateRet = WebService.GetFillupUpdate("",MainActivity.CurrentStop.StopIndx);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (UpdateRet == null) {
                Toast.makeText(mContext, mContext.getString(R.string.FailedToConnectToServer), Toast.LENGTH_LONG).show();
                return;
            }
            try {
                // TotalCapacity is parsed first because zero means there is no data. Returning
                // here also keeps RefreshData from dividing by zero.
                FillData.TotalCapacity = Integer.parseInt(UpdateRet.getPrimitivePropertyAsString("TotalCapacity"));

                if (FillData.TotalCapacity == 0){
                    Toast.makeText(mContext, mContext.getString(R.string.NoData), Toast.LENGTH_LONG).show();
                    return;
                }

                FillData.CustomerName  = UpdateRet.getPrimitivePropertyAsString("CustomerName");
                FillData.StopId = UpdateRet.getPrimitivePropertyAsString("StopId");
                FillData.StartFillTime = UpdateRet.getPrimitivePropertyAsString("StartFillTime");
                FillData.StartLevelTime= UpdateRet.getPrimitivePropertyAsString("StartLevelTime");
                FillData.UpdateTime = UpdateRet.getPrimitivePropertyAsString("UpdateTime");
                FillData.UpdateTimeUnit = UpdateRet.getPrimitivePropertyAsString("UpdateTimeUnit");
                FillData.TruckCode = UpdateRet.getPrimitivePropertyAsString("TruckCode");

                // A parse failure is caught below. Fields assigned before the failure keep their
                // new values, and RefreshData is skipped.
                FillData.StartLiters = Integer.parseInt(UpdateRet.getPrimitivePropertyAsString("StartLiters"));
                FillData.TruckLiters = Integer.parseInt(UpdateRet.getPrimitivePropertyAsString("TruckLiters"));
                FillData.UnitLevel = Integer.parseInt(UpdateRet.getPrimitivePropertyAsString("UnitLevel"));
                FillData.Status = Integer.parseInt(UpdateRet.getPrimitivePropertyAsString("Status"));
                FillData.UnitId = Integer.parseInt(UpdateRet.getPrimitivePropertyAsString("UnitId"));
                FillData.BulksCount = Integer.parseInt(UpdateRet.getPrimitivePropertyAsString("BulksCount"));

                RefreshData();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                Utils.HandleError(ex.toString());
            }
        }
    }

    private class UpdateThread {

        public int run() throws Exception {

            // k counts loop passes since the last request.
            int k=0;
            long interval = 1000;

            // Requests an update every ~10 seconds, paused while the start-level dialog is open
            while(KeepRunning) {
                if (k == 0) {
                    new AsyncGetFillupUpdate().execute();
                }

                Thread.sleep(interval);

                // Post-increment means the check sees 10 on the eleventh pass, and k is then reset
                // so the next pass sends a request. While GetStartLevelDialogOpen is true, k keeps
                // climbing past 10 with no reset. The first check after the dialog closes resets
                // k.
                if (k++ >= 10 && !GetStartLevelDialogOpen) {
                    k=0;
                }
            }

            return 0;
        }
    }
}
