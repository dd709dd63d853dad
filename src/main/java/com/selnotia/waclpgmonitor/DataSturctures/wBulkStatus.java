/*
 * Holds one bulk's status as public fields with no behavior. LastTransmission, TTF and min_number
 * start as empty strings, while BulkId and TypeName start null.
 */
package com.selnotia.waclpgmonitor.DataSturctures;

public class wBulkStatus {
	public String BulkId;
	public String LastTransmission = "";
	public int UnitId;
	public double CurrentLevelPercent;
	public double LastLevelPercent;
	public double Weight;
	public double WeightedLitersPerDay;	
	public String TTF = "";
	public int NumOfCylinders;
	public int Capacity;
	public int HourlyRequiredLiters;
	public int ProductType;
	public String TypeName;
	public String min_number = ""; 
	
}
