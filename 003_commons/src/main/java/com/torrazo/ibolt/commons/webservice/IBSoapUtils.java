/*
 * Sends SOAP messages with the SAAJ API and returns the first element of the reply body wrapped as
 * a DOM document. Every sendSOAPMessage overload ends in the ten-argument version. That version
 * sets up the message: XML declaration, optional charset, HTTP headers including SOAPAction and
 * Basic auth, SOAP header entries, and the request document as body. It then calls the endpoint on
 * a one-use connection and closes it. A SOAP fault in the reply is thrown as IBSoapFaultException.
 */
package com.torrazo.ibolt.commons.webservice;

import com.torrazo.ibolt.commons.exception.IBRTException;
import com.torrazo.ibolt.commons.util.IBBase64;
import com.torrazo.ibolt.commons.util.IBUtils;
import com.torrazo.ibolt.commons.xml.IBDomUtils;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IBSoapUtils
{
	/**
	 * Joins username and password with ':' after passing each through IBUtils.ntz, then
	 * Base64-encodes the pair behind "Basic ".
	 */
	public static String buildBasicAuthHedaer(String username, String password) {
		return "Basic " +
			IBBase64.encodeString(
				IBUtils.ntz(username) + ":" + IBUtils.ntz(password)
			);
	}

	/**
	 * Parses the bytes into a Document first; null bytes become a null document, which the main
	 * overload rejects with IBRTException -2.
	 */
	public static Document sendSOAPMessage(byte[] xml, String urlStr, String soapAction, String charset)
			throws SOAPException, MalformedURLException
	{
		return sendSOAPMessage(xml == null ? null : IBDomUtils.parseXmlSource(new ByteArrayInputStream(xml), IBDomUtils.getDocBuilder(null, null, true, false)), urlStr, soapAction, charset);
	}

	public static Document sendSOAPMessage(Document doc, String urlStr, String soapAction)
		throws SOAPException, MalformedURLException
	{
		return sendSOAPMessage(doc, urlStr, soapAction, (String)null);
	}

	/**
	 * No response builder, credentials, extra headers or SOAP header entries are passed.
	 */
	public static Document sendSOAPMessage(Document doc, String urlStr, String soapAction, String charset)
		throws SOAPException, MalformedURLException
	{
		return sendSOAPMessage(doc, null, urlStr, soapAction, null, null, charset, null, null, null);
	}

	/**
	 * No credentials and no SOAPAction are set here, so any SOAPAction must come in httpHdrs.
	 */
	public static Document sendSOAPMessage(Document doc, String urlStr, String charset, Properties httpHdrs)
		throws SOAPException, MalformedURLException
	{
		return sendSOAPMessage(doc, urlStr, null /* soapAction */, null, charset, httpHdrs, null, null);
	}

	/**
	 * Sends without a SOAPAction header and without a response document builder.
	 */
	public static Document sendSOAPMessage(Document doc, String urlStr, String username, String password,
		String charset, Properties httpHdrs, org.w3c.dom.Node xmlHdr, String[][] soapHdrs)
		throws SOAPException, MalformedURLException
	{
		return sendSOAPMessage(doc, null, urlStr, null /* soapAction */, username, password, charset, httpHdrs, xmlHdr, soapHdrs);
	}

	/**
	 *
	 * @param reqDoc - document to send
	 * @param docBuilder - used to create the response document
	 * @param urlStr - url
	 * @param soapAction - see SOAPAction
	 * @param username - basic authentication
	 * @param password - basic authentication
	 * @param charset - e.g., UTF-8
	 * @param httpHdrs - additional HTTP headers
	 * @param header - to pass the document to the SOAP header
	 * @param soapHdrs - additional SOAP headers. array of strings (name, prefix, namespace URI, value)
	 * @return response document
	 * @throws SOAPException
	 * @throws MalformedURLException
	 */
	public static Document sendSOAPMessage(Document reqDoc, DocumentBuilder docBuilder, String urlStr, String soapAction,
		String username, String password, String charset, Properties httpHdrs, org.w3c.dom.Node header, String[][] soapHdrs)
		throws SOAPException, MalformedURLException
	{
		// Fails with -2 before any URL parsing, which can throw MalformedURLException next.
		if(reqDoc == null || IBUtils.isEmpty(urlStr)) throw new IBRTException(-2, "Document input, String endpointUrl");

		URL endpointUrl = new URL(urlStr);

		SOAPFactory soapFactory = SOAPFactory.newInstance();
		SOAPMessage message = MessageFactory.newInstance().createMessage();
		message.setProperty(SOAPMessage.WRITE_XML_DECLARATION, "true");
		if(!IBUtils.isEmpty(charset)) message.setProperty(SOAPMessage.CHARACTER_SET_ENCODING, charset);

		// SOAPAction goes into the caller's Properties, which is modified and loses any SOAPAction
		// it held.
		if(!IBUtils.isEmpty(soapAction)) {
			if(httpHdrs == null) httpHdrs = new Properties();
			httpHdrs.setProperty("SOAPAction", soapAction);
		}

		MimeHeaders httpHeaders = message.getMimeHeaders();
		if(httpHdrs != null) {
			String name = null;
			// propertyNames also yields names inherited from the Properties defaults.
			for(Enumeration keys = httpHdrs.propertyNames(); keys.hasMoreElements();) {
				name = (String)keys.nextElement();
				httpHeaders.addHeader(name, httpHdrs.getProperty(name));
			}
		}
		// addHeader appends, so an Authorization also given in httpHdrs would be sent alongside
		// this one.
		if(!IBUtils.isEmpty(username))
			httpHeaders.addHeader("Authorization", buildBasicAuthHedaer(username, password));

		javax.xml.soap.SOAPHeader soapHeader = message.getSOAPHeader();
		if(soapHdrs != null) {
			for(int i=0, n=soapHdrs.length; i<n; i++) {
				// Null rows and rows shorter than four strings are skipped; columns after the
				// fourth are ignored.
				if(soapHdrs[i] != null && soapHdrs[i].length > 3)
					soapHeader.addHeaderElement(soapFactory.createName(soapHdrs[i][0], soapHdrs[i][1], soapHdrs[i][2])).addTextNode(soapHdrs[i][3]);
			}
		}
		if(null != header) {
			// A Document is replaced by its root element, which is deep-copied into the SOAP part
			// through importNode.
			if(header instanceof Document) header = ((Document)header).getDocumentElement();
			soapHeader.appendChild(soapHeader.getOwnerDocument().importNode(header, true));
		}

		message.getSOAPBody().addDocument(reqDoc);

		SOAPConnectionFactory soapConFactory = SOAPConnectionFactory.newInstance();
		SOAPConnection soapCon = soapConFactory.createConnection();
		SOAPMessage reply = null;
		// The connection is used for this one call and closed afterwards; errors from close are
		// swallowed.
		try {
			reply = soapCon.call(message, endpointUrl);
		} finally {
			if(soapCon != null) try {
				soapCon.close();
			} catch(Exception e) {}
		}
		if(reply != null) {
			SOAPBody body = reply.getSOAPBody();
			// A fault wins over any body content. Otherwise only the first child element of the
			// body is kept, and an empty body returns null.
			if(body.hasFault()) throw new IBSoapFaultException(body.getFault());
			Element bodyEl = (Element)IBDomUtils.getChildElementNodes(body).stream().findFirst().orElse(null);
			return bodyEl == null ? null : IBDomUtils.wrapElementWithDocument(
				docBuilder == null ? null : docBuilder.newDocument(), bodyEl, false);
		}
		return null;
	}
}
