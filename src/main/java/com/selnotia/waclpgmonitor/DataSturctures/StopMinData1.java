/*
 * Holds three string fields for a site, with no behavior.
 */
package com.selnotia.waclpgmonitor.DataSturctures;

public class StopMinData1 {
	public String SiteId;
	public String Name;
	public String CustomerId;
}
