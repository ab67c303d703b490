/*
 * SAX ContentHandler that writes the events it receives as XML, with setters for format, encoding
 * and the writer or stream receiving the output.
 */
package com.torrazo.ibolt.commons.xml.proprietary;

import java.io.OutputStream;
import java.io.Writer;
import java.util.Properties;

import org.xml.sax.ContentHandler;

public interface IBXmlSerializer extends ContentHandler {
	void setOutputFormat(Properties properties);
    void setEncoding(String encoding);
    Writer getWriter();
    void setWriter(Writer writer);
    OutputStream getOutputStream();
    void setOutputStream(OutputStream outputStream);
    void close();
}
