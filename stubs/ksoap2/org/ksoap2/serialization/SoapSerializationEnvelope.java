/*
 * Stub: a small replacement, written for this project, for the ksoap2 class of this name (the
 * library is not served by the registries here). It writes a SOAP 1.1 request from the output
 * SoapObject and parses the answer into SoapObjects and String values.
 */
package org.ksoap2.serialization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/** Writes the parameters in the request's namespace, as an ASP.NET service reads them. */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** The first child of the response element: the method's result. */
	public Object getResponse() {
		SoapObject body = (SoapObject) bodyIn;
		return body.getPropertyCount() == 0 ? null : body.getProperty(0);
	}

	public byte[] createRequestData() {
		SoapObject request = (SoapObject) bodyOut;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"")
				.append(ENV).append("\"><v:Body><").append(request.name).append(" xmlns=\"").append(request.namespace).append("\">");
		for (PropertyInfo p : request.properties) {
			sb.append('<').append(p.name).append(dotNet ? ">" : " xmlns=\"\">").append(escape(String.valueOf(p.value)))
					.append("</").append(p.name).append('>');
		}
		sb.append("</").append(request.name).append("></v:Body></v:Envelope>");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Parses a response envelope into bodyIn; a SOAP fault throws. */
	public void parse(byte[] response) throws IOException {
		Element body;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(response)).getDocumentElement();
			body = firstChild(firstChild(envelope));
		} catch (Exception e) {
			throw new IOException("Invalid SOAP response: " + e.getMessage(), e);
		}
		if (body == null) {
			throw new IOException("Empty SOAP body");
		}
		if ("Fault".equals(body.getLocalName())) {
			throw new IOException("SOAP fault: " + body.getTextContent().trim());
		}
		bodyIn = toSoapObject(body);
	}

	static Element firstChild(Element e) {
		for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	static SoapObject toSoapObject(Element e) {
		SoapObject so = new SoapObject(e.getNamespaceURI(), "anyType");
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Element c = (Element) n;
				PropertyInfo p = new PropertyInfo();
				p.name = c.getLocalName();
				p.value = firstChild(c) != null || c.getTextContent().isEmpty() ? toSoapObject(c) : c.getTextContent();
				so.addProperty(p);
			}
		}
		return so;
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
