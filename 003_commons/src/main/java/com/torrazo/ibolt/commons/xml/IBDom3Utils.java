/*
 * Serializes DOM nodes through the DOM Level 3 Load and Save API, using a
 * DOMImplementationRegistry that the static initializer creates once and every method shares. The
 * serialize overloads check their target (system id, byte stream or writer), build an LSOutput,
 * optionally set its encoding, and all end in the three-argument serialize, which creates an
 * LSSerializer and writes. serializeAsString writes to a String instead. When no registry or LS
 * implementation is available, the factory helpers return null, the serialize methods return false
 * and serializeAsString returns null.
 */
package com.torrazo.ibolt.commons.xml;

import com.torrazo.ibolt.commons.exception.IBRTException;
import com.torrazo.ibolt.commons.logging.IBLog;
import com.torrazo.ibolt.commons.logging.IBLogger;
import com.torrazo.ibolt.commons.util.IBBase64;
import com.torrazo.ibolt.commons.util.IBUtils;

import java.io.Writer;

import org.w3c.dom.Node;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.w3c.dom.ls.LSSerializerFilter;

/**
 * Utility class for DOMImplementation
 */

public class IBDom3Utils {

   //---------------- Members --------------------------
   private static DOMImplementationRegistry sDomRgistry = null;
   private static IBLog sLog = IBLogger.getLog(IBDom3Utils.class);


   //-------------------- static initialization --------------------
   static {

      // A failure here is only logged and sDomRgistry stays null, so later helpers return null
      // instead of throwing.
      try {
         sDomRgistry = DOMImplementationRegistry.newInstance();
      }
      catch (Exception e) {
         if (sLog.isErrorEnabled()) {
            sLog.error("Exception in getting DOMImplementationRegistry", e);
         }
      }
   }


   //---------------- Serialization Methods ------------------------------------------------------------
   public static boolean serialize(Node node, String systemId) {
      return serialize(node, systemId, null);
   }

   /**
    * An empty encoding is left unset, so the serializer picks the encoding itself.
    */
   public static boolean serialize(Node node, String systemId, String encoding) {
      if (IBUtils.isEmpty(systemId)) {
         throw new IBRTException(-2, "String systemId");
      }
      LSOutput out = newLSOutput();
      if (out == null) {
         return false;
      }
      
      if (!IBUtils.isEmpty(encoding)) {
         out.setEncoding(encoding);
      }
      out.setSystemId(systemId);
      return serialize(node, out);
   }

   public static boolean serialize(Node node, IBBase64.OutputStream os, String encoding) {
      if (null == os) {
         throw new IBRTException(-2, "OutputStream os");
      }

      LSOutput out = newLSOutput();
      if (out == null) {
         return false;
      }

      if (!IBUtils.isEmpty(encoding)) {
         out.setEncoding(encoding);
      }
      out.setByteStream(os);
      return serialize(node, out);
   }

   public static boolean serialize(Node node, Writer writer) {
      if (null == writer) {
         throw new IBRTException(-2, "Writer writer");
      }

      LSOutput out = newLSOutput();
      if (out == null) {
         return false;
      }
      out.setCharacterStream(writer);
      return serialize(node, out);
   }

   public static boolean serialize(Node node, LSOutput out) {
      return serialize(node, out, 
                       null  //filter
                       );
   }

   /**
    * The node is checked first, so a null node throws even when no LS implementation exists. Any
    * exception from creating or writing is logged and becomes false; otherwise the result is
    * whatever LSSerializer.write reports.
    */
   public static boolean serialize(Node node, LSOutput out, LSSerializerFilter filter) {
      if (null == node) {
         throw new IBRTException(-2, "Node node");
      }
      try {
         LSSerializer ser = newLSSerializer();
         if (ser == null) {
            return false;
         }

         // A fresh LSOutput created here has no destination set on it.
         if (out == null) {
            out = newLSOutput();
         }
         if (out == null) {
            return false;
         }

         // A null filter leaves the serializer's default unfiltered output.
         if (filter != null) {
            ser.setFilter(filter);
         }
         return ser.write(node, out);
      }
      catch (Exception e) {
         if (sLog.isErrorEnabled()) {
            sLog.error("Exception in serialize()", e);
         }
         return false;
      }
   }

   public static String serializeAsString(Node node) {
      return serializeAsString(node, null);
   }

   /**
    * Unlike serialize, this neither checks the node for null nor catches exceptions from
    * writeToString; null comes back only when no serializer can be created.
    */
   public static String serializeAsString(Node node, LSSerializerFilter filter) {
      String serializedOutput = null;
      LSSerializer serializer = newLSSerializer();
      if (serializer != null) {
         if (filter != null) {
            serializer.setFilter(filter);
         }
         serializedOutput = serializer.writeToString(node);
      }
      return serializedOutput;
   }


   //---------------- Helper Methods ------------------------------------------------------------
   public static DOMImplementationLS getDomImplLS() {
      // The registry is asked for an implementation with the "LS" feature, and the cast assumes it
      // implements DOMImplementationLS; a null registry from a failed static setup yields null.
      return (sDomRgistry == null) 
              ? null
              : (DOMImplementationLS)sDomRgistry.getDOMImplementation("LS");
   }

   /**
    * Each of these factory helpers creates a new object on every call and returns null when no LS
    * implementation is available.
    */
   public static LSOutput newLSOutput() {
      LSOutput lsOut = null;
      DOMImplementationLS domImplLS = getDomImplLS();
      if (domImplLS != null) {
         lsOut = domImplLS.createLSOutput();
      }
      return lsOut;
   }

   public static LSInput newLSInput() {
      LSInput lsIn = null;
      DOMImplementationLS domImplLS = getDomImplLS();
      if (domImplLS != null) {
         lsIn = domImplLS.createLSInput();
      }
      return lsIn;
   }

   public static LSSerializer newLSSerializer() {
      LSSerializer serializer = null;
      DOMImplementationLS domImplLS = getDomImplLS();
      if (domImplLS != null) {
         serializer = domImplLS.createLSSerializer();
      }
      return serializer;
   }


}
