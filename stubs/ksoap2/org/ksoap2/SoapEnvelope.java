/*
 * Stub: a small replacement, written for this project, for the ksoap2 class of this name (the
 * library is not served by the registries here). Only the members the app calls are present.
 */
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public int version;
	/** The parsed response element, filled by the transport. */
	public Object bodyIn;
	/** The request object, written by the transport. */
	public Object bodyOut;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
