/*
 * Pairs one integer level with the date it was read.
 */
package com.selnotia.waclpgmonitor.DataSturctures;

import java.util.Date;

public class wBulkLog {
	public int Level;
	public Date ReadTime;
}
