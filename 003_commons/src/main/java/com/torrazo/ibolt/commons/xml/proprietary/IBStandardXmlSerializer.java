/*
 * Adapts the JDK's internal com.sun.org.apache.xml.internal ToXMLStream to IBXmlSerializer, so XML
 * can be written without a separate Xalan library. Every method forwards its arguments unchanged
 * to one ToXMLStream created with the wrapper. Format, encoding and the writer or stream should be
 * set before the first event. Events must arrive in SAX order: startDocument, nested and balanced
 * element events, then endDocument.
 */
package com.torrazo.ibolt.commons.xml.proprietary;

import com.sun.org.apache.xml.internal.serializer.ToXMLStream;

import java.io.OutputStream;
import java.io.Writer;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class IBStandardXmlSerializer implements IBXmlSerializer {
	/**
	 * One serializer per wrapper, never reassigned; it keeps the output target and element nesting
	 * state, so one instance serves one document at a time.
	 */
	private final ToXMLStream mSerializer;
	
	public IBStandardXmlSerializer() {
		mSerializer = new ToXMLStream();
	}
	
	// ====================================================================
	// IBXmlSerializer methods
	// ====================================================================
    @Override
    public void setOutputFormat(Properties properties) {
    	// Keys are the javax.xml.transform OutputKeys names, for example method, indent or
    	// encoding.
    	mSerializer.setOutputFormat(properties);
    }
    
    @Override
    public void setEncoding(String encoding) {
    	mSerializer.setEncoding(encoding);
    }
    
    @Override
    public Writer getWriter() {
    	return mSerializer.getWriter();
    }
    
    @Override
    public void setWriter(Writer writer) {
    	mSerializer.setWriter(writer);
    }
    
    @Override
    public OutputStream getOutputStream() {
    	return mSerializer.getOutputStream();
    }
    
    @Override
    public void setOutputStream(OutputStream outputStream) {
    	mSerializer.setOutputStream(outputStream);
    }
    
    @Override
    public void close() {
    	// Call after endDocument; events sent after closing have no defined target.
    	mSerializer.close();
    }
    
	// ====================================================================
	// ContentHandler methods (in alphabetical order)
	// ====================================================================
    @Override
	public void characters(char[] ch, int start, int length) throws SAXException {
    	// Writes ch[start, start+length) as escaped text content of the element currently open.
    	mSerializer.characters(ch, start, length);
	}

	@Override
    public void endDocument() throws SAXException {
    	// Flushes pending output to the target, so omitting it can leave the written XML
    	// truncated.
    	mSerializer.endDocument();
    }

    @Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    	mSerializer.endElement(namespaceURI, localName, qName);
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
		mSerializer.endPrefixMapping(prefix);
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		mSerializer.ignorableWhitespace(ch, start, length);
	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {
		mSerializer.processingInstruction(target, data);
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		mSerializer.setDocumentLocator(locator);
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
		mSerializer.skippedEntity(name);
	}

	@Override
	public void startDocument() throws SAXException {
		mSerializer.startDocument();
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// Must be balanced by an endElement with the same names; atts supplies the attributes
		// written into this start tag.
		mSerializer.startElement(namespaceURI, localName, qName, atts);
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		// Under the SAX contract this comes before the startElement it applies to, where the
		// namespace declaration is written.
		mSerializer.startPrefixMapping(prefix, uri);
	}
}
