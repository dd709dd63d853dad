/*
 * Holds one unit's id, sensor count and three separate lists of level readings, with no behavior.
 */
package com.selnotia.waclpgmonitor.DataSturctures;

import java.util.ArrayList;

public class wSiteLogs {
	public int UnitId;
	public int NumOfSensors;
	public ArrayList<wBulkLog> BulksLog1;
	public ArrayList<wBulkLog> BulksLog2;
	public ArrayList<wBulkLog> BulksLog3;
}
