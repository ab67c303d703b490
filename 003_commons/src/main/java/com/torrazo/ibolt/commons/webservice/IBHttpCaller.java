/*
 * Sends HTTP GET and POST requests through Apache Commons HttpClient and wraps each reply in an
 * HttpResponse that keeps the executed method open until release is called. Every public request
 * method funnels into executeHttpRequestImpl. It builds a fresh client per call and applies
 * charset, timeout, credentials and headers. It then turns params into a query string, form
 * fields, multipart parts or one raw body before executing. executeHttpDocRequest builds on this:
 * it stores the request document in params, posts it and parses the reply body into a DOM. Callers
 * must release every returned HttpResponse, as testHttpRequest and executeHttpDocRequest do in
 * finally blocks.
 */
package com.torrazo.ibolt.commons.webservice;

import com.torrazo.ibolt.commons.exception.IBRTException;
import com.torrazo.ibolt.commons.util.IBFilesUtils;
import com.torrazo.ibolt.commons.util.IBStringUtils;
import com.torrazo.ibolt.commons.util.IBUtils;
import com.torrazo.ibolt.commons.xml.IBDomUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.FileRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.w3c.dom.Document;

public class IBHttpCaller
{
	/**
	 * Pairs the executed method with its status code; body and header reads go straight to that
	 * method, so they belong before release hands the connection back.
	 */
	public static class HttpResponse {
		private final HttpMethodBase mMethod;
		private final int mStatus;
		/**
		 * Set by release and read only by finalize, which uses it to print its warning.
		 */
		private boolean mReleased = false;

		private HttpResponse(HttpMethodBase method, int statusCode) {
			mMethod = method; mStatus = statusCode;
		}

		public boolean isStatusOK() { return mStatus == HttpStatus.SC_OK; }
		public int getStatusCode() { return mStatus; }
		public String getStatusText() { return HttpStatus.getStatusText(mStatus); }

		public byte[] getBody() throws IOException {
			return mMethod.getResponseBody();
		}

		public InputStream getBodyAsStream() throws IOException {
			return mMethod.getResponseBodyAsStream();
		}

		public String getBodyAsString() throws IOException {
			return mMethod.getResponseBodyAsString();
		}

		public String getCharSet() { return mMethod.getResponseCharSet(); }

		/**
		 * Keeps only the media type before the first ';' and trims it, so "text/xml;
		 * charset=UTF-8" gives "text/xml"; a missing header is handed to IBUtils.ntz before the
		 * trim.
		 */
		public String getContentType() {
			String ctn = getHeader("Content-Type");
			if(ctn != null && ctn.indexOf(";") != -1) {
				String[] parts = IBStringUtils.splitList(ctn, ";");
				if(parts != null && parts.length > 0) ctn = parts[0];
			}
			ctn = IBUtils.ntz(ctn).trim();
			return ctn;
		}
		
		public long getContentLength() { return mMethod.getResponseContentLength(); }

		public String getHeader(String headerName) {
			Header h = mMethod.getResponseHeader(headerName);
			return h == null ? null : h.getValue();
		}

		/**
		 * Returns null rather than an empty Properties when there are no headers; a repeated
		 * header name keeps only its last value because setProperty overwrites.
		 */
		public Properties getHeaders() {
			Properties props = null;
			Header[] hdrs = mMethod.getResponseHeaders();
			if(!IBUtils.isEmpty(hdrs)) {
				props = new Properties();
				for(int i=0, n=hdrs.length; i<n; i++) {
					if(hdrs[i] != null) props.setProperty(hdrs[i].getName(), hdrs[i].getValue());
				}
			}
			return props;
		}

		/**
		 * Any exception from releaseConnection is swallowed and the response is still marked
		 * released.
		 */
		public void release() {
			try { mMethod.releaseConnection(); } catch(Exception e) {}
			mReleased = true;
		}
		
		/**
		 * Any method that is not a PostMethod is printed as GET; on any exception the default
		 * Object text is returned instead.
		 */
		public String toString() {
			try {
				StringBuffer sbf = new StringBuffer();
				sbf.append(isStatusOK() ? "SUCCESS" : "FAILED").append(" ").append(mMethod.getStatusCode())
					.append(" ").append(mMethod.getStatusText()).append(IBUtils.NLN);
				sbf.append(mMethod instanceof PostMethod ? "POST" : "GET").append(" ")
					.append(mMethod.getURI().toString()).append(IBUtils.NLN);
				Header[] hdrs = mMethod.getResponseHeaders();
				if(!IBUtils.isEmpty(hdrs)) {
					for(int i=0, n=hdrs.length; i<n; i++)
						sbf.append(hdrs[i].getName()).append(": ").append(hdrs[i].getValue()).append(IBUtils.NLN);
				}
				sbf.append("ContentLength: ").append(mMethod.getResponseContentLength()).append(IBUtils.NLN);
				return sbf.toString();
			} catch(Exception e) { return super.toString(); }
		}
		
		/**
		 * Only reports, at garbage collection, a response whose release was never called; it does
		 * not release the connection itself.
		 */
		protected void finalize() throws Throwable {
			if(!mReleased) System.out.println("WARNING: IBHttpCaller.HttpResponse has not been released!");
		}
	}

	/**
	 * Fallback handed to IBUtils.ntz when executeHttpDocRequest gets no parameter name for the
	 * request document.
	 */
	public static final String XML_PRM_NAME = "xml";

	/**
	 * Sends a request with no params. GET follows redirects; POST moves any URL query into form
	 * fields (queryToParams is true). Any status other than 200 becomes IBRTException -13 carrying
	 * code and text. The response is released on both paths.
	 */
	public static void testHttpRequest(String url, boolean post, String username, String password, int timeout) throws Exception {
		HttpResponse response = null;
		try {
			if(post) {
				response = executeHttpPostRequest(url, null, username, password, false, false, null, null, false, true, null, timeout);
			} else {
				response = executeHttpGetRequest(url, null, username, password, false, true, false, null, null, timeout);
			}
			if(!response.isStatusOK()) throw new IBRTException(-13,
					"[#" + response.getStatusCode() + "] " + response.getStatusText());
		} finally {
			if(response != null) response.release();
		}

	}

	/**
	 * GET with no preemptive auth, redirects followed, no Expect: 100-continue, and no extra
	 * headers or params.
	 */
	public static HttpResponse executeHttpGetRequest(String url, String charset, String username, String password, int timeout)
		throws IOException
	{
		return executeHttpGetRequest(url, charset, username, password, false, true, false, null, null, timeout);
	}

	/**
	 * No query charset is passed, so the impl falls back to charset for encoding added params into
	 * the query string.
	 */
	public static HttpResponse executeHttpGetRequest(String url, String charset, String username, String password,
			boolean preemptiveAuth, boolean followRedirects, boolean expectContinue, Map headers, Map params, int timeout) 
			throws IOException
	{
		return executeHttpRequestImpl(false, url, charset, null, username, password, preemptiveAuth, followRedirects,
			expectContinue, headers, params, false, false, null, timeout);
	}

	/**
	 * Posts reqDoc and parses the reply body as XML. The caller's params map, if given, is
	 * modified because the document is stored in it. Non-200 replies raise -13. When
	 * checkRespContentType is set, a type without "text/xml" raises -14, so "application/soap+xml"
	 * would be rejected.
	 */
	public static Document executeHttpDocRequest(Document reqDoc, DocumentBuilder docBuilder, String url, String charset, 
			String queryCharset, String username, String password, boolean preemptiveAuth, boolean expectContinue,
			Map headers, Map params, boolean multipart, boolean queryToParams, boolean rawXml, String xmlPrmName, boolean checkRespContentType,
			int timeout) 
			throws IOException
	{
		if(IBUtils.isEmpty(url)) throw new IBRTException(-2, "String url");

		Document respDoc = null;
		xmlPrmName = IBUtils.ntz(xmlPrmName, XML_PRM_NAME);
		// Only in raw mode is the parameter name handed on, which makes the impl send that value
		// alone as the request body instead of as a form field.
		String rawXmlPrmName = rawXml ? xmlPrmName : null;
		if(params == null) params = new HashMap();
		// Raw and multipart modes get the Document itself, so the impl or buildPart serializes it
		// and marks it text/xml; a plain form post gets it serialized here as a string in charset.
		params.put(xmlPrmName, rawXml || multipart ? (Object)reqDoc : IBDomUtils.serializeAsString(reqDoc, charset));
		HttpResponse response = null;
		try {
			response = executeHttpPostRequest(url, charset, queryCharset, username, password, preemptiveAuth, expectContinue,
				headers, params, multipart, queryToParams, rawXmlPrmName, timeout);
			if(!response.isStatusOK())
				throw new IBRTException(-13, response.getStatusText() + " [#" + response.getStatusCode() + "]");
			if(checkRespContentType) {
				String contentType = response.getContentType();
				if(contentType != null && contentType.indexOf("text/xml") == -1)
					throw new IBRTException(-14, contentType);
			}
			// Parsing happens inside the try, before the finally releases the connection the
			// stream reads from; a null stream leaves the result null.
			InputStream inStream = response.getBodyAsStream();
			if(inStream != null) respDoc = IBDomUtils.parseXmlSource(inStream, docBuilder);
		} finally {
			if(response != null) response.release();
		}
		return respDoc;
	}

	/**
	 * Passes no query charset, so decoding the URL query under queryToParams uses charset; POST
	 * never sets redirect following.
	 */
	public static HttpResponse executeHttpPostRequest(String url, String charset, String username, String password,
			boolean preemptiveAuth, boolean expectContinue, Map headers, Map params, boolean multipart,
			boolean queryToParams, String rawXmlPrm, int timeout) throws IOException
	{
		return executeHttpRequestImpl(true, url, charset, null /* use same charset */, username, password,
			preemptiveAuth, false, expectContinue, headers, params, multipart, queryToParams,
			rawXmlPrm, timeout);
	}

	/**
	 * Same as the overload above, but the URL query is decoded with queryCharset while the body
	 * uses charset.
	 */
	public static HttpResponse executeHttpPostRequest(String url, String charset, String queryCharset, String username, String password,
			boolean preemptiveAuth, boolean expectContinue, Map headers, Map params, boolean multipart,
			boolean queryToParams, String rawXmlPrm, int timeout) throws IOException
	{
		return executeHttpRequestImpl(true, url, charset, queryCharset, username, password,
			preemptiveAuth, false, expectContinue, headers, params, multipart, queryToParams,
			rawXmlPrm, timeout);
	}

	/**
	 * Steps run in this order: validate, set client params, create method, auth, headers,
	 * query-to-params, body, execute. A new HttpClient is made per call, so nothing is shared
	 * between calls. The returned HttpResponse holds the method unreleased. The finally shuts down
	 * or idles the connection manager whether execution succeeded or threw.
	 */
	private static HttpResponse executeHttpRequestImpl(boolean post, String url, String charset, String queryCharset,
			String username, String password, boolean preemptiveAuth, boolean followRedirects,
			boolean expectContinue, Map headers, Map params, boolean multipart,
			boolean queryToParams, String rawXmlPrm, int timeout) throws IOException
	{
		if(IBUtils.isEmpty(url)) throw new IBRTException(-2, "String url");
		// With only charset given, the same charset serves for both the query and the body.
		if(IBUtils.isEmpty(queryCharset)) queryCharset = charset;

		HttpClientParams hcp = new HttpClientParams();
		if(!IBUtils.isEmpty(charset)) {
			// the charset will be used to encode the query string (in case of
			// GET or POST with raw PRM) or any POST parameter
			hcp.setContentCharset(charset);
			hcp.setCredentialCharset(charset);
			hcp.setHttpElementCharset(charset);
		}
		// Zero or negative timeout keeps the library defaults.
		if(timeout > 0) {
			hcp.setSoTimeout(timeout); // used also when reading sockets (in contrast with CONNECTION_TIMEOUT)
			// Bounds the wait to obtain a connection from the manager.
			hcp.setConnectionManagerTimeout(timeout);
		}
		HttpClient client = new HttpClient(hcp);
		HttpResponse retVal = null;
		HttpMethodBase method = null;
		try {
			if(post) {
				method = new PostMethod(url);
			} else {
				method = new GetMethod(url);
			}

			if(expectContinue) {
				method.getParams().setBooleanParameter(HttpMethodParams.USE_EXPECT_CONTINUE, true);
			}

			// Authentication is enabled only for a non-empty username; credentials apply to
			// AuthScope.ANY, and Digest is tried before Basic.
			boolean authn = !IBUtils.isEmpty(username);
			method.setDoAuthentication(authn);
			if(authn) {
				client.getParams().setAuthenticationPreemptive(preemptiveAuth);
				client.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));

				List schemes = new ArrayList(2);
				schemes.add(AuthPolicy.DIGEST);
				schemes.add(AuthPolicy.BASIC);
				client.getParams().setParameter(AuthPolicy.AUTH_SCHEME_PRIORITY, schemes);
			}

			// Redirect handling is set only for GET; POST keeps the library default.
			if(!post) method.setFollowRedirects(followRedirects);
			// A String value adds one header, and a String[] adds the same header name once per
			// element. Values of any other type and empty keys are ignored. Keys must be Strings
			// or the cast fails.
			if(!IBUtils.isEmpty(headers)) {
				String key = null;
				Object value = null;
				Iterator iter = headers.keySet().iterator();
				while(iter.hasNext()) {
					key = (String)iter.next();
					if(IBUtils.isEmpty(key)) continue;
					value = headers.get(key);
					if(value instanceof String) method.addRequestHeader(key, (String)headers.get(key));
					else if(value instanceof String[]) {
						String[] vals = (String[])value;
						for(int i=0, n=vals.length; i<n; i++)
							method.addRequestHeader(key, vals[i]);
					}
				}
			}

			// Moves the URL query into the body, but not in raw mode, where the body is only the
			// raw value. Form posts get each pair as a parameter. Multipart merges the pairs into
			// params, putting the query value first: params {a:"1"} with query a=2 gives a ->
			// ["2","1"]. The query is then cleared so values are not sent twice.
			if(post) {
				boolean rawXml = !IBUtils.isEmpty(rawXmlPrm) && null != params && params.containsKey(rawXmlPrm);
				if(queryToParams && !rawXml) {
					String qry = ((PostMethod)method).getQueryString();
					if(!IBUtils.isEmpty(qry)) {
						String[][] qryArr = IBStringUtils.qryStringToArray(qry, queryCharset);
						String key = null;
						String[] val = null;
						if(multipart && params == null) params = new HashMap();
						for(int i=0,n=qryArr.length; i<n; i++) {
							if(IBUtils.isEmpty(qryArr[i][0])) continue;
							if(!multipart) {
								((PostMethod)method).addParameter(qryArr[i][0], IBUtils.ntz(qryArr[i][1]));
							} else {
								if(!params.containsKey(qryArr[i][0]))
									params.put(qryArr[i][0], qryArr[i][1]);
								else {
									Object obj = params.get(qryArr[i][0]);
									Object[] arr = obj instanceof Object[]
										? IBUtils.concatArrays(new Object[] { qryArr[i][1] }, (Object[])obj)
										: new Object[] { qryArr[i][1], obj};
									params.put(qryArr[i][0], arr);
								}
							}
						}
					}
					((PostMethod)method).setQueryString("");
				}
			}

			// Raw mode applies when rawXmlPrm names a key present in params; that one value
			// becomes the whole body and every other param is ignored. Otherwise params go to the
			// query (GET), to form fields (POST), or to multipart parts.
			RequestEntity bodyEntity = null;
			List parts = post && multipart ? new ArrayList() : null;
			if(post && !IBUtils.isEmpty(rawXmlPrm) && params != null && params.containsKey(rawXmlPrm)) {
				Object obj = params.get(rawXmlPrm);
				// Only the first element of an array is used. A DOM node is serialized in charset
				// and gets Content-Type text/xml unless the caller set one. Unrecognized types are
				// sent via toString.
				if(!IBUtils.isEmpty(obj)) {
					if(obj instanceof Object[]) obj = ((Object[])obj)[0];
					// An empty charset becomes null, leaving StringRequestEntity to its own
					// default.
					String bodyCharset = IBUtils.isEmpty(charset) ? null : charset;
					if(obj instanceof String) bodyEntity = new StringRequestEntity((String)obj, null, bodyCharset);
					else if(obj instanceof InputStream) bodyEntity = new InputStreamRequestEntity((InputStream)obj);
					else if(obj instanceof File) bodyEntity = new FileRequestEntity((File)obj, null);
					else if(obj instanceof byte[]) bodyEntity = new ByteArrayRequestEntity((byte[])obj);
					else if(obj instanceof org.w3c.dom.Node) {
						bodyEntity = new StringRequestEntity(IBDomUtils.serializeAsString((org.w3c.dom.Node)obj, charset), null, bodyCharset);
						if(IBUtils.isEmpty(method.getRequestHeader("Content-Type")))
							method.setRequestHeader("Content-Type", "text/xml");
					} else
						bodyEntity = new StringRequestEntity(obj.toString());
				}
				if(bodyEntity != null) ((PostMethod)method).setRequestEntity(bodyEntity);
			} else if(params != null) {
				String key = null;
				Object value = null;
				// GET starts from the URL's existing query so params are appended to it.
				String qry = !post ? ((HttpMethodBase)method).getQueryString() : null;
				Iterator iter = params.keySet().iterator();
				while(iter.hasNext())
				{
					key = (String)iter.next();
					if(IBUtils.isEmpty(key)) continue;

					value = params.get(key);
					// Null values are skipped; for GET and form POST every value is cast to
					// String, so streams, files, bytes and nodes fit only multipart, via
					// buildPart.
					if(value == null) continue;

					// An array repeats the key once per element, so {"id": ["1","2"]} adds id
					// twice, with 1 and then 2.
					if(value instanceof Object[]) {
						Object[] vals = (Object[])value;
						for(int i=0,n=vals.length; i<n; i++) {
							if(!post) qry = IBStringUtils.addQryStringParam(qry, key, (String)vals[i], true, queryCharset);
							else if(!multipart) ((PostMethod)method).addParameter(key, (String)vals[i]);
							else parts.add(buildPart(key, vals[i], charset));
						}
					} else {
						if(!post) qry = IBStringUtils.addQryStringParam(qry, key, (String)value, true, queryCharset);
						else if(!multipart) ((PostMethod)method).addParameter(key, (String)value);
						else parts.add(buildPart(key, value, charset));
					}
				}

				// Multipart builds its entity from all collected parts, even when there are none;
				// form fields were added directly to the PostMethod above.
				if(!post) ((HttpMethodBase)method).setQueryString(qry);
				else if(multipart)
					((PostMethod)method).setRequestEntity(new MultipartRequestEntity((Part[])parts.toArray(new Part[parts.size()]), ((HttpMethodBase)method).getParams()));
			}

			// A non-2xx status does not throw here; it is returned in the HttpResponse for the
			// caller to check, while IOExceptions propagate.
			int status = client.executeMethod(method);
			retVal = new HttpResponse(method, status);
		} finally {
			// Errors while shutting down are swallowed so they cannot replace the request's result
			// or its exception.
			try {
				HttpConnectionManager conMgr = client.getHttpConnectionManager();
				if(conMgr instanceof MultiThreadedHttpConnectionManager)
					((MultiThreadedHttpConnectionManager)conMgr).shutdown();
				else conMgr.closeIdleConnections(0);
			} catch(Exception e) {}
		}

		return retVal;
	}

	/**
	 * Turns one param value into a multipart part. An InputStream is read fully into memory, named
	 * after the field, and closed even if the copy fails. A File keeps its own name, and a byte[]
	 * is named after the field. A DOM node is serialized as text/xml in charset, and anything else
	 * is sent through toString.
	 */
	private static Part buildPart(String name, Object value, String charset) throws IOException {
		Part part = null;
		if(value instanceof String)
			part = new StringPart(name, (String)value, IBUtils.isEmpty(charset) ? null : charset);
		else if(value instanceof InputStream) {
			ByteArrayOutputStream byteStr = new ByteArrayOutputStream();
			try {
				IBFilesUtils.writeInputStreamToOutputStream((InputStream)value, byteStr);
				part = new FilePart(name, new ByteArrayPartSource(name, byteStr.toByteArray()));
			} finally {
				try { byteStr.close(); } catch(Exception e) {}
				try { ((InputStream)value).close(); } catch(Exception e) {}
			}
		} else if(value instanceof File) {
			part = new FilePart(name, (File)value, null, charset);
		} else if(value instanceof byte[]) {
			part = new FilePart(name, new ByteArrayPartSource(name, (byte[])value));
		} else if(value instanceof org.w3c.dom.Node) {
			part = new StringPart(name, IBDomUtils.serializeAsString((org.w3c.dom.Node)value, charset));
			((StringPart)part).setContentType("text/xml");
			if(!IBUtils.isEmpty(charset)) ((StringPart)part).setCharSet(charset);
		} else /* unknown type, using toString() */
			part = new StringPart(name, value.toString());
		return part;
	}
}
