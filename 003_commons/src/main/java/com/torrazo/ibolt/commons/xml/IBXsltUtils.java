package com.torrazo.ibolt.commons.xml;

import com.torrazo.ibolt.commons.exception.IBRTException;
import com.torrazo.ibolt.commons.lang.IBMutableVariant;
import com.torrazo.ibolt.commons.logging.IBLog;
import com.torrazo.ibolt.commons.logging.IBLogger;
import com.torrazo.ibolt.commons.util.IBStringUtils;
import com.torrazo.ibolt.commons.util.IBUtils;
import com.torrazo.ibolt.commons.xml.handlers.IBXsltErrorListener;
import com.torrazo.ibolt.commons.xml.handlers.IBXsltTemplatesCache;
import com.torrazo.ibolt.commons.xml.handlers.IBXsltURIResolver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avalon.framework.logger.ConsoleLogger;
import org.apache.fop.apps.Driver;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.Options;
import org.apache.fop.messaging.MessageHandler;
import org.xml.sax.InputSource;

public class IBXsltUtils 
{
	/**
	 * This must stay above the static block. Static initializers run in textual order, so the
	 * error path of loadConfig would otherwise see a null sLog.
	 */
	static IBLog sLog = IBLogger.getLog(IBXsltUtils.class);
	/**
	 * A bad or missing FOP config is only logged, so the class still loads and the XSLT helpers
	 * stay usable.
	 */
	static
	{
		try 
		{
			loadConfig();
		}
		catch (Exception e)
		{
			if (sLog.isErrorEnabled())
				sLog.error("Failed loading FOP config file", e);
			//NOTE do not prevent other components from functioning
		}
	}

	
	/**
	 * create source for XSLT processing
	 * 
	 * @param systemId
	 * @return source for the given system id, or null if it is empty
	 */
	public static Source	getSource(String systemId)
	{
		// A null or empty id gives null. Otherwise the string is used as a URI, not as content.
		return IBUtils.isEmpty(systemId) ? null : new StreamSource(systemId);
	}
	
	public static Result getResult(String systemId)
	{
		return IBUtils.isEmpty(systemId) ? null : new StreamResult(systemId);
	}
	
	
	public static javax.xml.transform.ErrorListener	getXsltDefErrorListener()
	{
		return new IBXsltErrorListener();
	}
	
	public static URIResolver getXsltDefURIResolver()
	{
		return new IBXsltURIResolver();
	}
	

	/**
	 * createTrasformerHandler with source
	 *  
	 * @param xslt
	 * @param result
	 * @return transformer handler, or null if it could not be created
	 */
	public static TransformerHandler getSAXTrasformerHandler(Source xslt, Result result)
	{
		return getSAXTrasformerHandler(xslt, result, null, null);
	}
	
	
	/**
	 * convert xmlSource to streamable SAX format using given resources (if any)
	 * 
	 * @param xslt 
	 * @param result 
	 * @param xsltParams
	 * @param xsltOutProps
	 */
	public static TransformerHandler getSAXTrasformerHandler(Source xslt, Result result, Object xsltParams, Object xsltOutProps)
	{
		// A new factory is made on every call, and the cast below is valid only once the SAX
		// feature check has passed.
		TransformerFactory factory = TransformerFactory.newInstance();
		
		if (factory.getFeature(SAXTransformerFactory.FEATURE) == false)
			throw new UnsupportedOperationException("SAX tranformations not supported");
	
		
		TransformerHandler handler = null;
		
		try 
		{
			if (xslt != null)
				handler = ((SAXTransformerFactory) factory).newTransformerHandler(xslt);
			else
				handler = ((SAXTransformerFactory) factory).newTransformerHandler();
		} 
		catch (TransformerConfigurationException e)
		{
			// A configuration failure is only logged. The method then returns null without
			// applying the result or the arguments.
			if (sLog.isErrorEnabled())
				sLog.error("getSAXTrasformerHandler() failed", e);
		}

		if (handler != null)
		{
			if (result != null)
				handler.setResult(result);
			
			// A null listener, resolver and flag mean the default error listener and URI resolver
			// are installed.
			setTransformerArguments(handler.getTransformer(), xsltParams, xsltOutProps, null, null, null);
		}
		
		return handler;
	}

	
	/**
	 * setTransformerArguments() for multiple params
	 * 
	 * @param transformer
	 * @param xsltParams
	 * @param xsltOutProps
	 * @param errorListener
	 * @param resolver
	 * @param useDefaultsOnly
	 */
	public static void setTransformerArguments(Transformer transformer, Object xsltParams, Object xsltOutProps, 
			javax.xml.transform.ErrorListener errorListener , URIResolver resolver, Boolean useDefaultsOnly)
	{
		if (transformer == null)
			return;

		// Null counts as FALSE, so defaults are filled in. With TRUE, only a listener and resolver
		// given by the caller are set, and nulls leave the transformer's own in place.
		if (useDefaultsOnly == null)
			useDefaultsOnly = Boolean.FALSE;
		
		// fall back to the default error listener and URI resolver unless only defaults are requested
		if (useDefaultsOnly == false)
		{
			if (errorListener == null) 
			{
				errorListener = getXsltDefErrorListener();
			}
			
			if (resolver == null)
			{
				resolver = getXsltDefURIResolver();
			}
		}
		
		if (xsltParams != null)
			setTransformerParams(transformer, xsltParams);
		
		if (xsltOutProps != null)
			setTransformerOutputProps(transformer, xsltOutProps);

		if (errorListener != null)
			transformer.setErrorListener(errorListener);
		
		if (resolver != null)
			transformer.setURIResolver(resolver);
	}
	

	/**
	 * setTransformerParams(): accept Map, 2DimArray, etc...
	 * 
	 * @param transformer
	 * @param params
	 */
	public static void setTransformerParams(Transformer transformer, Object params)
	{
		if (transformer == null || params == null)
			return;
		
		// Each row is read as the name at index 0 and the value at index 1. A repeated name
		// overwrites the earlier value.
		String[][] mat = IBStringUtils.get2DimArrayFromVar(new IBMutableVariant(params));
		if (!IBUtils.isEmpty(mat))
		{
			for (int i = 0; i < mat.length; i++)
			{
				if (sLog.isDebugEnabled())
					sLog.debug("setting transformer param: " + mat[i][0] + " = " + mat[i][1]);
				
				transformer.setParameter(mat[i][0], mat[i][1]);
			}
		}
		
	}


	/**
	 * setTransformerOutputProps(): accept Map, 2DimArray, etc...
	 * 
	 * @param transformer
	 * @param outputProps
	 */
	public static void setTransformerOutputProps(Transformer transformer, Object outputProps)
	{
		if (transformer == null || outputProps == null)
			return;
		
		String[][] mat = IBStringUtils.get2DimArrayFromVar(new IBMutableVariant(outputProps));
		if (!IBUtils.isEmpty(mat))
		{
			for (int i = 0; i < mat.length; i++)
			{
				if (sLog.isDebugEnabled())
					sLog.debug("setting transformer output properties: " + mat[i][0] + " = " + mat[i][1]);
				
				transformer.setOutputProperty(mat[i][0], mat[i][1]);
			}
		}
		

		// default the Xalan indent amount to 2 when it is unset or 0
		String indent = transformer.getOutputProperty("{http://xml.apache.org/xalan}indent-amount");
		// This runs only when outputProps is non-null, and an explicit "0" cannot be kept. For
		// example, indent-amount "4" stays 4, while an unset value or "0" becomes 2.
		if (IBStringUtils.isInArray(indent, new String[]{null, "0"}))
			transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");  
	}

	
	
	/**
	 * transform xml document to a file, stream in given format
	 * 
	 * @param xml
	 * @param xslt
	 * @param result
	 */
	public static void transform(Source xml, Object xslt, Result result) throws TransformerException
	{
		transform(xml, xslt, null, null, result, null, null, null, null, null);
	}
	
	/**
	 * transform xml document to a file, stream in given format
	 * 
	 * @param xml
	 * @param xslt
	 * @param result
	 * @param xsltParams
	 */
	public static void transform(Source xml, Object xslt, Result result, Object xsltParams) throws TransformerException
	{
		transform(xml, xslt, null, null, result, xsltParams, null, null, null, null);
	}
	
	/**
	 * transform xml document to a file, stream in given format
	 * 
	 * @param xml
	 * @param xslt
	 * @param result
	 * @param xsltParams
	 * @param xsltOutProps
	 */
	public static void transform(Source xml, Object xslt, Result result, Object xsltParams, Object xsltOutProps) throws TransformerException
	{
		transform(xml, xslt, null, null, result, xsltParams, xsltOutProps, null, null, null);
	}
	
	
	/**
	 * transform xml document to a file, stream in given format: use associated stylesheet if present
	 * 
	 * @param xml
	 * @param xslt 
	 * @param useAssociatedStylesheet 
	 * @param allowUsageOfDefaultXslt 
	 * @param result
	 * @param xsltParams
	 * @param xsltOutProps 
	 * @param xsltErrorListener 
	 * @param xsltURIResolver 
	 * @param xsltUseDefaultsOnly 
	 */
	public static void transform(Source xml, Object xslt, Boolean useAssociatedStylesheet, Boolean allowUsageOfDefaultXslt,
				Result result, Object xsltParams, Object xsltOutProps, 
				javax.xml.transform.ErrorListener xsltErrorListener,
				URIResolver xsltURIResolver, Boolean xsltUseDefaultsOnly)
		throws TransformerException
	{
		if (xml == null)
			throw new IBRTException(-2, "Source xml");
		//NOTE other params are optional
		
		if (xslt != null && xslt instanceof Source == false && xslt instanceof Templates == false)
			throw new IBRTException(-1, "Object xslt");
		
		if (result == null)
			throw new IBRTException(-2, "Result result");
		
		if (sLog.isDebugEnabled())
		{
			sLog.debug("transform: " + 
					"xml=" + xml + "::" + xml.getSystemId() + 
					", xslt=" + xslt + (xslt instanceof Source ? "::" + ((Source) xslt).getSystemId() : "") + 
					", result=" + result + "::" + result.getSystemId() + 
					", params=" + xsltParams + 
					", outProps=" + xsltOutProps);
		}

		// With no xslt, the xml-stylesheet instruction of the source is tried first by default.
		// The identity fallback is off unless asked for, so a source without such an instruction
		// throws below.
		if (useAssociatedStylesheet == null)
		{
			useAssociatedStylesheet = Boolean.TRUE;
		}
		
		if (allowUsageOfDefaultXslt == null)
		{
			allowUsageOfDefaultXslt = Boolean.FALSE;
		}
		
		
		Transformer transformer = null;

		TransformerFactory factory = null;
		if (xslt != null)
		{
			if (xslt instanceof Source)
			{
				// Source stylesheets go through IBXsltTemplatesCache, while a Templates object
				// gives a new Transformer on every call.
				transformer = IBXsltTemplatesCache.getTransformer((Source) xslt);
			}
			else
			if (xslt instanceof Templates)
			{
				Templates templ = (Templates) xslt;
				transformer = templ.newTransformer();
			}
			else
				throw new IBRTException(-1, "Object xslt");
			
		}
		else
		{
			factory = TransformerFactory.newInstance();
			
			if (useAssociatedStylesheet)
			{
				Source assoc = factory.getAssociatedStylesheet(xml, null, null, null);
				if (assoc != null)
				{
					transformer = IBXsltTemplatesCache.getTransformer(assoc);
				}
			}
			
			if (transformer == null &&
				allowUsageOfDefaultXslt)
				transformer = factory.newTransformer();

			// This is reached when no stylesheet was given, none is associated and the identity
			// copy is not allowed.
			if (transformer == null)
				throw new IBRTException(-2, "Object xslt");
		}
			

		setTransformerArguments(transformer, xsltParams, xsltOutProps, xsltErrorListener, xsltURIResolver, xsltUseDefaultsOnly);
		
		transformer.transform(xml, result);
	}

	
	/**
	 * transform FO file to target file in given format
	 * 
	 * @param foFile
	 * @param targetFile
	 * @param targetFormat
	 * @throws IOException
	 * @throws FOPException
	 */
	public static void transformFO(String foFile, String targetFile, String targetFormat) 
		throws IOException, FOPException
	{
		if (sLog.isDebugEnabled())
		{
			sLog.debug("transformFO: foFile=" + foFile + ", targetFile=" + targetFile + ", format=" + targetFormat);
		}
		
		if (IBUtils.isEmpty(foFile) || IBUtils.isEmpty(targetFile))
			throw new IBRTException(-2, "String foFile, String targetFile");
		
		InputStream in = null;
		try
		{
			in = new BufferedInputStream(new FileInputStream(foFile));
			
			// The input stream is closed in the finally block, even if rendering fails.
			transformFO(new InputSource(in), targetFile, targetFormat);
		}
		finally
		{
			try { in.close(); } catch(Exception e) {}
		}
	}
	

	/**
	 * create target (PDF/SVG) file
	 * NOTE target is closed after transformation 
	 * 
	 * @param foSource
	 * @param targetFile 
	 * @param targetFormat 
	 * @throws IOException
	 * @throws FOPException
	 */
	public static void transformFO(InputSource foSource, String targetFile, String targetFormat) 
		throws IOException, FOPException
	{
		if (IBUtils.isEmpty(foSource) || IBUtils.isEmpty(targetFile))
			throw new IBRTException(-2, "InputSource foSource, String targetFile");
		
		// The driver is built before the target file is opened, so a failure here creates no file.
		Driver driver = getFOPDriver(targetFormat);

		OutputStream	out = null;
		try
		{
			out = new BufferedOutputStream(new FileOutputStream(targetFile));
			
			driver.setOutputStream(out);
			
			driver.setInputSource(foSource);
			driver.run();
		}
		finally
		{
			// Closing also flushes the buffered output, and close errors are ignored.
			try	{ out.close(); } catch (Exception e) {}
		}
	}
	
	
	/**
	 * transform XML to target file after transforming it with given XSLT stylesheet
	 * 
	 * @param foSource XML to convert
	 * @param xslt XSLT transformation to apply before the FO conversion
	 * @param targetFile
	 * @param targetFormat
	 * @throws TransformerException 
	 * @throws FileNotFoundException 
	 */
	public static void transformFO(Source foSource, Source xslt, String targetFile, String targetFormat) 
		throws TransformerException, FileNotFoundException
	{
		transformFO(foSource, xslt, targetFile, targetFormat, null, null);
	}
	
	
	/**
	 * transform XML to target file with transform params
	 * 
	 * @param foSource
	 * @param xslt
	 * @param targetFile
	 * @param targetFormat
	 * @param xsltParams
	 * @param xsltOutProps
	 * @throws FileNotFoundException
	 */
	public static void transformFO(Source foSource, Object xslt, String targetFile, String targetFormat, 
			Object xsltParams, Object xsltOutProps) throws TransformerException, FileNotFoundException
	{
		if (IBUtils.isEmpty(targetFile))
			throw new IBRTException(-2, "String targetFile");

		if (sLog.isDebugEnabled())
		{
			sLog.debug("transformFO: " +  
					"xml=" + foSource + "::" + foSource.getSystemId() + 
					", xslt=" + xslt + (xslt instanceof Source ? "::" + ((Source) xslt).getSystemId() : "") + 
					", targetFile=" + targetFile +
					", format=" + targetFormat + 
					", params=" + xsltParams + 
					", outProps=" + xsltOutProps);
		}
		
		OutputStream target = null; 
		
		try
		{
			// The target file is closed in the finally block below, because the stream overload
			// leaves it open.
			target = new BufferedOutputStream(new FileOutputStream(targetFile));
			transformFO(foSource, xslt, target, targetFormat, xsltParams, xsltOutProps);
		}
		finally
		{
			try { target.close(); } catch (Exception e) {}
		}
	}
	
	
	/**
	 * transform XML to an OuptutStream using secified params 
	 * 
	 * @param src
	 * @param xslt
	 * @param target
	 * @param format
	 * @param xsltParams
	 * @param xsltOutProps
	 * @throws TransformerException
	 */
	public static void transformFO(Source src, Object xslt, OutputStream target, String format, 
			Object xsltParams, Object xsltOutProps) throws TransformerException
	{
		// The stream is written but not closed here, so the caller keeps ownership of it.
		if (null == target)
			throw new IBRTException(-2, "OutputStream target");

		if (sLog.isDebugEnabled())
		{
			sLog.debug("transformFO: " +  
					"xml=" + src + "::" + src.getSystemId() + 
					", xslt=" + xslt + (xslt instanceof Source ? "::" + ((Source) xslt).getSystemId() : "") + 
					", target=" + target.getClass().getName() + 
					", format=" + format + 
					", params=" + xsltParams + 
					", outProps=" + xsltOutProps);
		}

		Driver driver = getFOPDriver(format);
		driver.setOutputStream(target);
	    // XSLT output goes straight into FOP as SAX events. The stylesheet must therefore produce
	    // XSL-FO, and no intermediate FO file is written.
	    Result resultFOP = new SAXResult(driver.getContentHandler());
			
	    // Defaults apply here. With xslt null the source needs an associated stylesheet, because
	    // the identity copy is not allowed, so plain FO input cannot be passed this way.
	    transform(src, xslt, null, null, resultFOP, xsltParams, xsltOutProps, null, null, null);
	}

	
	/**
	 * get FOP Driver object
	 * 
	 * @param format
	 * @return FOP driver rendering to the given format
	 */
	private static Driver getFOPDriver(String format)
	{
		Driver driver = new Driver();
		
		ConsoleLogger fopLogger = new ConsoleLogger(3);
		// This is a static call made again on every driver creation, so it is not limited to this
		// driver.
		MessageHandler.setScreenLogger(fopLogger);
		driver.setLogger(fopLogger);

		// renderer 1 by default, 9 for SVG output
		int renderer = 1;
		// The match ignores case, and null or any other format keeps the default renderer.
		if ("SVG".equalsIgnoreCase(format))
			renderer = 9;
		driver.setRenderer(renderer);
		
		return driver;
	}
	

	/*
	 * Load FOP config file named by a system property
	 */
	private static void loadConfig() throws FOPException
	{
		// An unset or empty property means no config is loaded and no error is raised.
		String fopConfig = System.getProperty("com.torrazo.ibolt.commons.fop.config");
		if (!IBUtils.isEmpty(fopConfig))
		{
			 // Only the constructor's side effect is relied on, and the instance is discarded.
			 new Options(new File(fopConfig));
			
			if (sLog.isDebugEnabled())
			{
				sLog.debug("loaded FOP config file: " + fopConfig);
			}
		}
	}
	
}
