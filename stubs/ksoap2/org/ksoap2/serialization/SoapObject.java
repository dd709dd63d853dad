/*
 * Stub: a small replacement, written for this project, for the ksoap2 class of this name (the
 * library is not served by the registries here). Only the members the app calls are present.
 * A parsed element with child elements, or with no text at all, is a SoapObject named "anyType";
 * an element with text is its String value.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {
	final String namespace;
	final String name;
	final ArrayList<PropertyInfo> properties = new ArrayList<>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(PropertyInfo propertyInfo) {
		properties.add(propertyInfo);
		return this;
	}

	public Object getProperty(int index) {
		return properties.get(index).value;
	}

	public Object getProperty(String name) {
		for (PropertyInfo p : properties) {
			if (p.name.equals(name)) {
				return p.value;
			}
		}
		throw new RuntimeException("illegal property: " + name);
	}

	public int getPropertyCount() {
		return properties.size();
	}

	/** The property's text, or "" when it is not a primitive value. */
	public String getPrimitivePropertyAsString(String name) {
		Object value = getProperty(name);
		return value instanceof SoapObject ? "" : String.valueOf(value);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append('{');
		for (PropertyInfo p : properties) {
			sb.append(p.name).append('=').append(p.value).append("; ");
		}
		return sb.append('}').toString();
	}
}
