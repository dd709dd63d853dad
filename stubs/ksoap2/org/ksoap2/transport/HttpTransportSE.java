/*
 * Stub: a small replacement, written for this project, for the ksoap2 class of this name (the
 * library is not served by the registries here). It POSTs the envelope's request to the URL with
 * the SOAPAction header and parses the answer; a SOAP fault or an HTTP error throws.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE {
	/** Keeps requestDump and responseDump of the last call. */
	public boolean debug;
	public String requestDump;
	public String responseDump;
	private final String url;
	private HttpURLConnection connection;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		SoapSerializationEnvelope env = (SoapSerializationEnvelope) envelope;
		byte[] request = env.createRequestData();
		connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(request);
		}
		int status = connection.getResponseCode();
		byte[] response;
		try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			response = in == null ? new byte[0] : in.readAllBytes();
		}
		String text = new String(response, StandardCharsets.UTF_8);
		if (debug) {
			requestDump = new String(request, StandardCharsets.UTF_8);
			responseDump = text;
		}
		if (status != HttpURLConnection.HTTP_OK && !text.contains("Fault>")) {
			throw new IOException("HTTP request failed, HTTP status: " + status);
		}
		env.parse(response);
	}

	public void reset() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}
}
