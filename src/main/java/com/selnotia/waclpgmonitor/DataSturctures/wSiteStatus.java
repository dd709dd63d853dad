/*
 * Holds one site's status together with a list of per-bulk statuses, and derives totals and an
 * average from that list. Each of the three methods walks BulksStatus in full, so the list must be
 * set, not null, before any of them is called.
 */
package com.selnotia.waclpgmonitor.DataSturctures;

import java.util.ArrayList;

public class wSiteStatus {
	public String Name;
	public String Address;
	public String SiteId;
	public long CombinedAlertStatus;
	public ArrayList<wBulkStatus> BulksStatus;
	public String LastDeliveryTimeStamp;
	public double HourlyAVGLevel;
	public String StopTTEAVG;
	public int LastdeliveryLiters;	
	public int StopIndx;
	public boolean bIsCylinders = false;
	public int AutoChangeOverStatus;
	public int LastAutoChangeOverStatus;
	public boolean bAlertOn = false;
	
	/**
	 * Sums HourlyRequiredLiters over every bulk, e.g. 10 and 15 give 25; an empty list gives 0.
	 */
	public int GetTotalLitersRequired(){
		int Result = 0;
		for(int i = 0; i < BulksStatus.size(); i++){
			Result = Result + BulksStatus.get(i).HourlyRequiredLiters;
		}
		return Result;
	}
	
	public int GetTotalCapacity(){
		int Result = 0;
		for(int i = 0; i < BulksStatus.size(); i++){
			Result = Result + BulksStatus.get(i).Capacity;
		}
		return Result;
	}

	/**
	 * Averages LastLevelPercent over the bulks, e.g. 40 and 60 sum to 100 and give 100 / 2 = 50.
	 * With one bulk the sum is returned as is, and with none 0 is returned without dividing.
	 */
	public float GetAverageLastLevel(){
		float Result = 0;
		int ResultDiviser = 0;
		for(int i = 0; i < BulksStatus.size(); i++){
			Result = (float)(Result + BulksStatus.get(i).LastLevelPercent);
			ResultDiviser++;
		}
		
		if(ResultDiviser > 1)
			Result = Result / ResultDiviser;
		
		return Result;
	}
}
