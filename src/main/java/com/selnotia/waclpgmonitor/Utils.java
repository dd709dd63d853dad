/*
 * Static helpers for the site-status screens. They record errors into MainActivity, turn a site
 * alert bitmask into readable text filtered by the user's alert flags, and write a preference
 * integer. They also fetch site statuses over SOAP and parse them into wSiteStatus and wBulkStatus
 * lists. QuerySites stores its result in retMain or retPoller depending on bMainList. ReloadSites
 * later parses whichever of the two matches its own bMainList, so the two calls must use the same
 * flag. The parsed fields depend on MainActivity.ServerVersion.
 */
package com.selnotia.waclpgmonitor;

import android.content.Context;
import android.content.SharedPreferences;

import com.selnotia.waclpgmonitor.DataSturctures.wBulkStatus;
import com.selnotia.waclpgmonitor.DataSturctures.wSiteStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

public class Utils {
	/**
	 * Results kept apart by list: retMain for the main list and retPoller for the poller. A poll
	 * therefore never replaces the result the main list is parsing.
	 */
	static SoapObject retMain;
	static SoapObject retPoller;
	/**
	 * Only records the message and raises the flag in MainActivity; nothing is shown here.
	 */
	public static void HandleError(String sMsg)
	{
		MainActivity.GeneralError = sMsg;
		MainActivity.bErrorOn = true;
	}
	
	
	
	/**
	 * Adds one label per set bit, and only when the matching MainActivity flag is on. From the
	 * second label onward ", " is put first, and each label ends with a space. For example, 0x12
	 * with both flags on gives "<low threshold> , <unit late> ". A zero mask gives "".
	 */
	public static String GetAlertsText(Context ctx, int iSiteAlerts)
	{
		boolean bPrependComma=false;
		String alerts = "";
		
		if (MainActivity.AlertLowThreshold && (iSiteAlerts & 0x10)>0)
		{
			alerts += ctx.getString(R.string.LowThreshold) + " ";
			bPrependComma=true;
		}
		if (MainActivity.AlertUnitLate && (iSiteAlerts & 0x02)>0)
		{
			alerts += (bPrependComma? ", ":"") + ctx.getString(R.string.UnitLateAlertOn)+" ";
			bPrependComma=true;
		}
		if (MainActivity.AlertLowTTF && (iSiteAlerts & 0x0400)>0)
		{
			alerts += (bPrependComma? ", ":"") + ctx.getString(R.string.LowTTF)+" ";
			bPrependComma=true;
		}
		if (MainActivity.AlertFillUpAlert && (iSiteAlerts & 0x40)>0)
		{
			alerts += (bPrependComma? ", ":"") + ctx.getString(R.string.FillupOccured)+" ";
			bPrependComma=true;
		}
		// OnlineFillupUpdates is not among the four flags Settings saves.
		if (MainActivity.OnlineFillupUpdates && (iSiteAlerts & 0x4000)>0)
		{
			alerts += (bPrependComma? ", ":"") + ctx.getString(R.string.FillupStarted)+" ";
			bPrependComma=true;
		}
		
		return alerts;
	}


	/**
	 * A SiteID longer than 2 characters triggers a single-site query, stored in retMain whatever
	 * bMainList is. Otherwise the user's credentials query fills retMain or retPoller. A null
	 * result or any exception, including a null SiteID, returns false.
	 */
	public static boolean QuerySites( boolean bMainList, String SiteID)
	{
		try {
			if (SiteID.length()>2)
			{
				retMain = (SoapObject) WebService.invokeWS(SiteID, "", "GetWacStatusForStopId");
				if (retMain == null) {
					return false;
				}
				
			}
			else
			{
				if  (bMainList)
				{
					retMain = (SoapObject) WebService.invokeWS(MainActivity.UserName, MainActivity.UserPassword, "GetWacStatusPrivate");	
					if (retMain == null) {
						return false;
					}
				}
				else
				{
					retPoller = (SoapObject) WebService.invokeWS(MainActivity.UserName, MainActivity.UserPassword, "GetWacStatusPrivate");		
					if (retPoller == null) {
						return false;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	

	/**
	 * Filtered query by group, subgroup and alert bitmap, with the same retMain or retPoller
	 * choice as the other overload. It returns false on a null result or an exception.
	 */
	public static boolean QuerySites(int GroupId,int SubGroupId, boolean bOnlyWithAlerts, long RequiredAlertsBitmap,
			int MaxResults, boolean bMainList)
	{
		try {
			if  (bMainList)
			{
				retMain =  (SoapObject) WebService.GetWacStatuses(MainActivity.UserName, MainActivity.UserPassword,  GroupId,  SubGroupId,
					 bOnlyWithAlerts,  RequiredAlertsBitmap,  MaxResults);		
				if (retMain == null) {
					return false;
				}
			}
			else
			{
				retPoller =  (SoapObject) WebService.GetWacStatuses(MainActivity.UserName, MainActivity.UserPassword,  GroupId,  SubGroupId,
						 bOnlyWithAlerts,  RequiredAlertsBitmap,  MaxResults);		
				if (retPoller == null) {
					return false;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	

	/**
	 * Does nothing when MainActivity.mContext is null. Otherwise it writes through
	 * MainActivity.settings and commits synchronously.
	 */
	public static void setIniInt(
			String group,
			int value)
	{
		if (MainActivity.mContext==null)
		{
			return;
		}
	    SharedPreferences.Editor editor = MainActivity.settings.edit();
	    editor.putInt(group, value);

	    editor.commit();
	    return ;
	}


	/**
	 * Rebuilds SitesList from the stored SOAP result. Any parse error returns false and leaves the
	 * sites already added in the list. If SitesList is null, the first add throws, is caught, and
	 * returns false.
	 */
	public static boolean ReloadSites(ArrayList <wSiteStatus> SitesList, boolean bMainList)
	{
		Calendar c = Calendar.getInstance();
		Date CurrentDate;
		wSiteStatus thisSite;
		SoapObject ThisBulkStatusSoap;
		wBulkStatus BulkStatus;
		if (SitesList !=null)
		{
			SitesList.clear();
		}
		// Gives midnight of today in local time, the reference for both the day count and the
		// fill-up check.
		CurrentDate = c.getTime();
		CurrentDate.setHours(0);
		CurrentDate.setMinutes(0);
		CurrentDate.setSeconds(0);
		try {
			// Reads the result chosen by bMainList. If the matching QuerySites call never
			// succeeded, the null field throws here and the method returns false.
			int siteCount = (bMainList?retMain:retPoller).getPropertyCount();
			for (int i = 0; i < siteCount; i++) {
				Object wSiteObject = (bMainList?retMain.getProperty(i):retPoller.getProperty(i));

				// Properties that are not objects are skipped, so siteCount can be larger than the
				// number of sites added.
				if (wSiteObject instanceof SoapObject) {
					SoapObject ThisSiteSoap = (SoapObject) wSiteObject;
					thisSite = new wSiteStatus();
					thisSite.Name = ThisSiteSoap.getProperty("Name").toString();
					thisSite.SiteId = ThisSiteSoap.getProperty("SiteId").toString();
					thisSite.Address = ThisSiteSoap.getProperty("Address").toString();
					thisSite.LastDeliveryTimeStamp = ThisSiteSoap.getProperty("LastDeliveryTimeStamp").toString().replace("T", " ");
					// StopIndx is read only from servers above version 6, and bIsCylinders only
					// from version 16 on. Older servers keep the field defaults.
					if (MainActivity.ServerVersion>6)
					{
						String stopIndx = ThisSiteSoap.getProperty("StopIndx").toString();
						thisSite.StopIndx = Integer.parseInt(stopIndx);
					}
					if (MainActivity.ServerVersion>=16)
					{
						thisSite.bIsCylinders = Boolean.parseBoolean(ThisSiteSoap.getPrimitivePropertyAsString("bIsCylinders"));
					}
					// Cylinder sites read change-over statuses. Other sites read alert status,
					// last delivery liters and hourly level.
					if (thisSite.bIsCylinders)
					{
						String AutoChangeOverStatus = ThisSiteSoap.getPrimitivePropertyAsString("AutoChangeOverStatus");
						thisSite.AutoChangeOverStatus = Integer.parseInt(AutoChangeOverStatus);
						String LastAutoChangeOverStatus = ThisSiteSoap.getPrimitivePropertyAsString("LastAutoChangeOverStatus");
						thisSite.LastAutoChangeOverStatus = Integer.parseInt(LastAutoChangeOverStatus);
					}
					else
					{
						thisSite.CombinedAlertStatus = Long.parseLong(ThisSiteSoap.getProperty("CombinedAlertStatus").toString());
						String LastdeliveryLiters = ThisSiteSoap.getProperty("LastdeliveryLiters").toString();
						thisSite.LastdeliveryLiters = Integer.parseInt(LastdeliveryLiters);
	
						String HourlyAVGLevel = ThisSiteSoap.getProperty("HourlyAVGLevel").toString();
						thisSite.HourlyAVGLevel = Double.parseDouble(HourlyAVGLevel);
					}
					// After "T" becomes a space, the first 19 characters are exactly the
					// "yyyy-MM-dd HH:mm:ss" pattern parsed below.
					if (thisSite.LastDeliveryTimeStamp.length()>19)
					{
						thisSite.LastDeliveryTimeStamp = thisSite.LastDeliveryTimeStamp.substring(0, 19);
					}
					
					
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					thisSite.StopTTEAVG = ThisSiteSoap.getProperty("StopTTEAVG").toString().replace("T", " ");
					
	                Date d1 = formatter.parse(thisSite.StopTTEAVG); 
	                // Example: a value at noon ten days ago minus today's midnight is 9.5 days,
	                // which integer division turns into "9". A date in the future is clamped to
	                // "0" below.
	                long diffInMilliSeconds = CurrentDate.getTime() - d1.getTime(); 
	                
	                long diffDays = ((diffInMilliSeconds/(24*60*60*1000))%365); // Whole days of difference, with full years cut off
	                if (diffDays<0)
	                {
	                	diffDays = 0; // Negative differences count as zero days
	                }
	                thisSite.StopTTEAVG = String.valueOf(diffDays);
                    
	            
	                // Flag a fill-up if the last delivery happened after the start of today
					if (thisSite.LastDeliveryTimeStamp.length()>5)
					{
						// A bad timestamp ends the whole reload with false, not just this site.
						try {
							Date d2 = formatter.parse(thisSite.LastDeliveryTimeStamp);
							if (d2.after(CurrentDate))
							{
								// Bit 0x40 is the one GetAlertsText reports as a fill-up, so this
								// also marks today's deliveries.
								thisSite.CombinedAlertStatus |= 0x40; 
							}
						} catch( Exception ex ) {
							ex.printStackTrace();
							return false;
						}
					}
					
					
					// Each site gets a new bulk list, so no state carries over from the previous
					// site.
					SoapObject retBulksStatus = (SoapObject) ThisSiteSoap.getProperty("BulksStatus");
					thisSite.BulksStatus = new ArrayList <wBulkStatus> (); 
					for (int j=0;j<retBulksStatus.getPropertyCount();j++)
					{
						ThisBulkStatusSoap =  (SoapObject) retBulksStatus.getProperty(j);
						BulkStatus = new wBulkStatus();
						BulkStatus.BulkId = ThisBulkStatusSoap.getProperty("BulkId").toString();
						BulkStatus.UnitId = Integer.parseInt(ThisBulkStatusSoap.getProperty("UnitId").toString());
						
						
						if (thisSite.bIsCylinders)
						{
							String NumOfCylinders =  ThisBulkStatusSoap.getPrimitivePropertyAsString("NumOfCylinders");
							BulkStatus.NumOfCylinders = Integer.parseInt(NumOfCylinders);
	
							String Weight =  ThisBulkStatusSoap.getPrimitivePropertyAsString("Weight");
							BulkStatus.Weight = Double.parseDouble(Weight);

							BulkStatus.TypeName =  ThisBulkStatusSoap.getPrimitivePropertyAsString("TypeName");
						}
						// TTF, min_number and last transmission are read only for bulks with a
						// positive UnitId. Others keep their defaults.
						if (BulkStatus.UnitId>0)
						{
							BulkStatus.TTF = ThisBulkStatusSoap.getProperty("TTF").toString();
							BulkStatus.min_number = ThisBulkStatusSoap.getProperty("min_number").toString();
							BulkStatus.LastTransmission = ThisBulkStatusSoap.getProperty("LastTransmission").toString().replace("T", " ");
							if (BulkStatus.LastTransmission.length()>19)
							{
								BulkStatus.LastTransmission = BulkStatus.LastTransmission.substring(0, 19);
							}
						}
						// Parsed for every bulk, whether or not it is a cylinder site.
						String CurrentLevelPercent = ThisBulkStatusSoap.getProperty("CurrentLevelPercent").toString();
						BulkStatus.CurrentLevelPercent = Integer.parseInt(CurrentLevelPercent);
						
						String LastLevelPercent = ThisBulkStatusSoap.getProperty("LastLevelPercent").toString();
						BulkStatus.LastLevelPercent = Integer.parseInt(LastLevelPercent);
	
						String WeightedLitersPerDay = ThisBulkStatusSoap.getProperty("WeightedLitersPerDay").toString();
						BulkStatus.WeightedLitersPerDay = Double.parseDouble(WeightedLitersPerDay);
	
						String Capacity = ThisBulkStatusSoap.getProperty("Capacity").toString();
						BulkStatus.Capacity = Integer.parseInt(Capacity);
						
						String HourlyRequiredLiters = ThisBulkStatusSoap.getProperty("HourlyRequiredLiters").toString();
						BulkStatus.HourlyRequiredLiters = Integer.parseInt(HourlyRequiredLiters);
						
						thisSite.BulksStatus.add(BulkStatus);
					}
					
					// A site is added only after all its bulks have parsed, so a failure in any
					// bulk leaves that site out.
					SitesList.add(thisSite);
					
				}
			}

		} 
		catch (Exception e) 
		{ 
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	
}
