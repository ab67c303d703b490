/*
 * Validates XML in one of two ways. Raw input (a String system id, InputSource, InputStream, File
 * or byte[]) is parsed through IBSaxUtils with an optional schema and schema language. A Source,
 * or a DOM node wrapped as a Source, is instead checked by a javax.xml.validation Validator built
 * from a Schema taken from IBSchemaCache. Both paths install a CustomErrorHandler, which files
 * each SAX warning, error and fatal error into one ValidationResults. That result turns invalid
 * when an error or fatal error arrives. An exception escaping parsing or validation is logged at
 * debug level and also marks the result invalid instead of propagating.
 */
package com.torrazo.ibolt.commons.xml;

import com.torrazo.ibolt.commons.exception.IBRTException;
import com.torrazo.ibolt.commons.logging.IBLog;
import com.torrazo.ibolt.commons.logging.IBLogger;
import com.torrazo.ibolt.commons.util.IBUtils;
import com.torrazo.ibolt.commons.xml.handlers.IBSchemaCache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.Validator;

import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/*
 * Main class to validate XML document.
 */
public final class IBXmlValidator 
{
	private static IBLog sLog = IBLogger.getLog(IBXmlValidator.class);
	
	private IBXmlValidator()
	{
		// intentionally left blank
	}

	
	public static boolean isXmlSourceWellFormed(String xml)
	{
		// A non-empty language value here bypasses the "schema" default applied in
		// validateXmlSource.
		return validateXmlSource(xml, null, "$NONE$").isValid();
	}
	
	public static boolean isXmlSourceWellFormed(Object xml)
	{
		return validateXmlSource(xml, null, "$NONE$").isValid();
	}
	
	public static boolean isXmlSourceValid(String xml, String xmlSchema)
	{
		// A null language makes validateXmlSource fall back to "schema".
		return validateXmlSource(xml, xmlSchema, null).isValid();
	}
	
	
	
	public static ValidationResults validateXmlSource(String xml)
	{
		return validateXmlSource(xml, null, null);
	}
	
	public static ValidationResults validateXmlSource(String xml, String xmlSchema)
	{
		return validateXmlSource(xml, xmlSchema, null);
	}
	
	public static ValidationResults validateXmlSource(Object xml, Object xmlSchema)
	{
		return validateXmlSource(xml, xmlSchema, null);
	}
	
	
	/*
	 * validate that given XML input has a valid XML structure and return validation result.
	 */ 
	public static ValidationResults validateXmlSource(Object xml, Object xmlSchema, String schemaLang)
	{
		ValidationResults ret = new ValidationResults();
		InputSource	source = null;
		
		if (xml == null)
			throw new IBRTException(-2, "Object xml");
		
		// Null or empty languages from the overloads become "schema" before parsing.
		if (IBUtils.isEmpty(schemaLang))
			schemaLang = "schema";
		
		
		try 
		{
			Object ins = null;
			if (xml instanceof InputSource)
			{
				source = (InputSource) xml;
			}
			else
			if (xml instanceof String)
			{
				// SAX treats this String as a system id (a URI to read from), not as the XML text
				// itself.
				source = new InputSource((String) xml);
			}
			else
			if (xml instanceof InputStream)
			{
				source = new InputSource((InputStream) xml);
			}
			else
			if (xml instanceof File)
			{
				source = new InputSource(new FileInputStream((File) xml));
			}
			else
			if (xml instanceof byte[])
			{
				source = new InputSource(new ByteArrayInputStream((byte[]) xml));
			}
			else
				throw new IBRTException(-1, "Object xml: " + "String | InputSource | InputStream | File | byte[]");
			
			// The handler records problems into ret while parsing, so ret fills in during this
			// call rather than after it.
			IBSaxUtils.parseXmlSource(new CustomErrorHandler(ret), source, schemaLang, xmlSchema);
		}
		catch (Exception e) //NOTE handler should intercept any XML parsing errors
		{
			// unexpected parsing error
			if (sLog.isDebugEnabled())
				sLog.debug(null, e);
			
			// The exception is not recorded in any list, so a caller can see isValid() false while
			// all three counts are 0.
			ret.setValid(false);
		}
		
		return ret;
	}
	

	/*
	 * Validate XML document against given schema and return validation result.
	 */ 
	public static ValidationResults validateXmlDoc(Node doc, Source xmlSchema)
	{
		return validateXmlDoc(doc, new Source[]{xmlSchema});
	}
	
	/*
	 * see validateXmlSource(Source, Source)
	 */ 
	public static ValidationResults validateXmlDoc(Node doc, Source[] xmlSchemas)
	{
		// Wrapping the node lets the Validator read the in-memory tree without serialising it.
		return validateXmlSource(new DOMSource(doc), xmlSchemas);
	}
	
	
	/*
	 * Validate XML source against given schema and return validation result.
	 * 
	 * NOTES:
	 * 		Format of source must be one supported by Schema Validator (e.g. StreamSource, DOMSource, SAXSource)
	 * 		Schema access should be done through IBSchemaCache.getSchema(Source[])
	 */ 
	public static ValidationResults validateXmlSource(Source xml, Source xmlSchema)
	{
		return validateXmlSource(xml, new Source[]{xmlSchema});
	}
	
	/*
	 * see validateXmlSource(Source, Source)
	 */ 
	public static ValidationResults validateXmlSource(Source xml, Source[] xmlSchemas)
	{
		Schema schema;
		
		// An empty or null schema array is rejected before the cache lookup.
		if (IBUtils.isEmpty(xmlSchemas))
			throw new IBRTException(-2, "Source[] schemas");
		
		// The Schema comes from IBSchemaCache rather than being compiled here.
		schema = IBSchemaCache.getSchema(xmlSchemas);
		return validateXmlSource(xml, schema);
	}

	
	/*
	 * see validateXmlSource(Source, Source)
	 */ 
	public static ValidationResults validateXmlSource(Source xml, Schema schema)
	{
		Validator validator;
		
		ValidationResults ret;
		
		if (xml == null)
			throw new IBRTException(-2, "Source xml");
		
		if (schema == null)
			throw new IBRTException(-2, "Schema schemas");
		
		// A new Validator is created on every call, so no validator state is shared between calls.
		validator = schema.newValidator();
		ret = new ValidationResults();
		// The handler must be installed before validate(); without one, a Validator throws on the
		// first error instead of collecting it.
		validator.setErrorHandler(new CustomErrorHandler(ret));
		
		try 
		{
			validator.validate(xml);
		}
		catch (Exception e) //NOTE handler should intercept any XML parsing errors
		{
			// unexpected validation error
			if (sLog.isDebugEnabled())
				sLog.debug(null, e);
			
			ret.setValid(false);
		}
		
		return ret;
	}
	
	
	
	/**
	 * Maps the three SAX callbacks to type codes 0 (fatal), 1 (error) and 2 (warning) in a shared
	 * ValidationResults. The callbacks return normally, which lets the parser continue past
	 * recoverable problems.
	 */
	private static class CustomErrorHandler extends DefaultHandler
	{
		private final ValidationResults mValidation;
		
		/**
		 * Fetched lazily on the first entity lookup, then reused for the rest of this handler's
		 * life.
		 */
		private EntityResolver mResolver = null;
		
		
		CustomErrorHandler(ValidationResults validation)
		{
			mValidation = validation;
		}
		

		public void error (SAXParseException ex) throws SAXException
		{
			this.mValidation.addError(ex, 1);
		}
		
		public void fatalError (SAXParseException ex) throws SAXException
		{
			this.mValidation.addError(ex, 0);
		}
		
		public void warning(SAXParseException ex) throws SAXException
		{
			this.mValidation.addError(ex, 2);
		}
		
		
		/**
		 * If the resolver throws IOException, null is returned. Under SAX, null makes the parser
		 * open the system id itself.
		 */
		public InputSource resolveEntity(String publicId, String systemId) throws SAXException
		{
			if (mResolver == null)
				mResolver = IBXmlUtils.getDefEntityResolver();
		
			InputSource ret = null;
			try
			{
				ret = mResolver.resolveEntity(publicId, systemId);
			}
			catch (IOException e)
			{
				//NOTE report as invalid source
			}
			
			return ret;
		}
	}


	/*
	 * Class used as return value from validateXmlSource() and validateXmlDoc()
	 */
	public static class ValidationResults 
	{
		// 0 = fatal error, 1 = error, 2 = warning; types up to the threshold mark the XML invalid
		private int mThreshold = 1;
		/**
		 * Starts true and is turned false only by setValid or addError.
		 */
		private boolean mSuccess = true;
		
		/**
		 * The three lists are created on first use. Null means nothing was recorded, which the
		 * count and get methods report as 0 or an empty list.
		 */
		private Collection mWarnings = null;
		private Collection mErrors = null;
		private Collection mFatalErrors = null;
		

		ValidationResults()
		{
			super();
		}
		

		public boolean isValid()
		{
			return this.mSuccess;
		}
		
		void setValid(boolean success)
		{
			this.mSuccess = success;
		}
		
		
		public int getWarningsCount()
		{
			return this.mWarnings == null ? 0 : this.mWarnings.size();
		}

		public int getErrorsCount()
		{
			return this.mErrors == null ? 0 : this.mErrors.size();
		}

		public int getFatalErrorsCount()
		{
			return this.mFatalErrors == null ? 0 : this.mFatalErrors.size();
		}

		
		public Collection getWarnings()
		{
			// Returns a read-only view rather than a copy, so entries added later remain visible
			// through it.
			return this.mWarnings == null ? Collections.EMPTY_LIST : 
				Collections.unmodifiableCollection(this.mWarnings);
		}
		
		public Collection getErrors()
		{
			return this.mErrors == null ? Collections.EMPTY_LIST : 
				Collections.unmodifiableCollection(this.mErrors);
		}
		
		public Collection getFatalErrors()
		{
			return this.mFatalErrors == null ? Collections.EMPTY_LIST : 
				Collections.unmodifiableCollection(this.mFatalErrors);
		}
		
		
		/**
		 * Type 0 goes to fatal errors and 2 to warnings. Every other value, including out-of-range
		 * ones, goes to errors.
		 */
		void addError(SAXParseException ex, int type)
		{
			switch (type)
			{
			case 0:
			{
				if (this.mFatalErrors == null)
				{
					this.mFatalErrors = new ArrayList();
				}
				
				this.mFatalErrors.add(ex);
				break;
			}
			
			case 2:
			{
				if (this.mWarnings == null)
				{
					this.mWarnings = new ArrayList();
				}
				
				this.mWarnings.add(ex);
				break;
			}
			
			default:
			{
				if (this.mErrors == null)
				{
					this.mErrors = new ArrayList();
				}
				
				this.mErrors.add(ex);
				break;
			}
			}
			
			// With threshold 1, a warning (2) leaves the XML valid, while an error (1) or fatal
			// error (0) makes it invalid. An unknown type such as 5 is stored as an error but
			// leaves validity unchanged; -1 is stored as an error and invalidates.
			if (this.mThreshold >= type)
			{
				this.mSuccess = false;
			}
		}
		
		
		public String toString()
		{
			StringBuffer str = new StringBuffer();
			
			// A valid result prints only this line, even if warnings were recorded.
			if (this.mSuccess)
			{
				str.append("XML is valid");
			}
			else
			{
				str.append("XML is invalid").append(IBUtils.NLN);
				
				// Lists are printed in the order warnings, errors, fatal errors, each with its
				// count as a header.
				if (this.mWarnings != null)
				{
					str.append("Warnings (").append(this.mWarnings.size()).append("):").append(IBUtils.NLN);
					for (Iterator i = this.mWarnings.iterator(); i.hasNext(); )
					{
						describeException((SAXParseException) i.next(), str);
					}
				}
				
				if (this.mErrors != null)
				{
					str.append("Errors (").append(this.mErrors.size()).append("):").append(IBUtils.NLN);
					for (Iterator i = this.mErrors.iterator(); i.hasNext(); )
					{
						describeException((SAXParseException) i.next(), str);
					}
				}
				
				if (this.mFatalErrors != null)
				{
					str.append("Fatal errors (").append(this.mFatalErrors.size()).append("):").append(IBUtils.NLN);
					for (Iterator i = this.mFatalErrors.iterator(); i.hasNext(); )
					{
						describeException((SAXParseException) i.next(), str);
					}
				}
				
			}
			
			return str.toString();
		}


		/**
		 * Appends the message and the line and column position; SAXParseException reports -1 when
		 * the position is unknown. Any wrapped exception's message follows on its own line.
		 */
		private void describeException(SAXParseException ex, StringBuffer str)
		{
			str.append(ex.getMessage()).append(IBUtils.NLN);
			str.append("line:" + ex.getLineNumber());
			str.append(", column:" + ex.getColumnNumber()).append(IBUtils.NLN);
			
			// A null nested exception adds nothing.
			Exception nested = ex.getException();
			if (nested != null)
			{
				str.append("nested exception: ").append(nested.getMessage()).append(IBUtils.NLN);
			}
		}

	}//inner class ValidationResults
	
	
	
}
