/*
 * Public fields with defaults set: empty strings, zeros, a six-slot zero WeekLiters array and 235
 * for GasLitersToKg. LastTransmission alone starts null.
 */
package com.selnotia.waclpgmonitor.DataSturctures;

public class PrivateMeterPageData {
	public String Name = "";
	public String LastTransmission;
	public String StopId = "";
	public int UnitId = 0;
	public String CustomerId = "";
	public String Address = "";
	public int LastMeterLiters = 0;
	public int[] WeekLiters = {0,0,0,0,0,0};
	public int MonthLiters = 0;
	public int SinceBillingLiters = 0;
	public int CurrentWeekLiters = 0;
	public double GasLitersToKg = 235;
	public double Latitude = 0;
	public double Longitude = 0;
}
