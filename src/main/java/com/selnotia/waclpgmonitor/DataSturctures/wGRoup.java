/*
 * Group ids and a name; toString returns at most the first 20 characters of Name, which must be
 * set (not null) before it is called.
 */
package com.selnotia.waclpgmonitor.DataSturctures;

public class wGRoup {
	public int GroupId;
	public int ParentGroupId;
	public String Name;
	int MaxGroupNameLen = 20; 
	public String toString(){
		if(Name.length() < MaxGroupNameLen)
			return Name;
		return Name.substring(0, MaxGroupNameLen);
	}
}
