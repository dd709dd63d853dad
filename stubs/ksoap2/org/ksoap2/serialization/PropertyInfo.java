/*
 * Stub: a small replacement, written for this project, for the ksoap2 class of this name (the
 * library is not served by the registries here). Only the members the app calls are present.
 */
package org.ksoap2.serialization;

public class PropertyInfo {
	public String name;
	public Object value;
	public Object type;

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public void setType(Object type) {
		this.type = type;
	}
}
