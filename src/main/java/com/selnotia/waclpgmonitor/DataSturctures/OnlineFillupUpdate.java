/*
 * Holds one set of public fields, times as strings and amounts as ints, with no methods; whatever
 * code fills it sets each field directly.
 */
package com.selnotia.waclpgmonitor.DataSturctures;

public class OnlineFillupUpdate {
	public String UpdateTime;
	public String UpdateTimeUnit;
	public String TruckCode;
	public String StartFillTime;
	public String StartLevelTime;
	public int StartLiters;
	public int TruckLiters;
	public int UnitLevel;
	public String StopId;
	public String CustomerName;
	public int UnitId;
	public int BulksCount;
	public int Status;
	public int TotalCapacity;
}
