package com.torrazo.ibolt.commons.xml;

import com.torrazo.ibolt.commons.exception.IBRTException;
import com.torrazo.ibolt.commons.util.IBUtils;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Wrapper for {@link ContentHandler}.<br>
 * 
 * Easier to use for building a structure of an xml.<br>
 */

public class IBContentHandlerWrapper implements ContentHandler {
   
   //--------------------------------------------------------------------------
   // Members
   //--------------------------------------------------------------------------
   /**
    * This datamember hold the wrapped handler 
    */
   private final ContentHandler  mHandler;
   
   /**
    * Attributes gathered here stay until clearAttributes() is called, so every later element
    * started without explicit attributes is given the same set again.
    */
   private AttributesImpl        mAttrs = new AttributesImpl();
   
   /**
    * Holds one {uri, localName, qName} array per open element. It is pushed in startElement and
    * popped in endElement, and endElement() reads its top.
    */
   Stack                         mNamesStack = new Stack();
   
   
   //--------------------------------------------------------------------------
   // Constructor
   //--------------------------------------------------------------------------
   /**
    * Constructor for the wrapper class
    * @param handler - The ContentHandler to wrap
    */
   public IBContentHandlerWrapper(ContentHandler handler) {
      // Unwraps nested wrappers so mHandler is never itself a wrapper. Events then reach the real
      // handler directly, and each wrapper keeps its own names stack.
      while (handler instanceof IBContentHandlerWrapper) {
         handler = ((IBContentHandlerWrapper)handler).getWrappedHandler();
      }
      // After unwrapping, this is null only when the argument itself was null, because a wrapper's
      // mHandler is never null.
      if (null == handler) {
         throw new IBRTException(-2, "ContentHandler handler");
      } 
      
      mHandler = handler;
   }
   
   //--------------------------------------------------------------------------
   // Methods
   //--------------------------------------------------------------------------
   public ContentHandler getWrappedHandler() {
      return mHandler;
   }
   
   /**
    * 
    * @param name
    * @param value
    */
   public void addAttribute(String name, String value) {
      // Stored with a null namespace URI, the name as both localName and qName, and the type
      // "xsd:string".
      mAttrs.addAttribute(null, name, name, "xsd:string", value);
   }
   
   /**
    * 
    * @param name
    * @param type
    * @param value
    */
   public void addAttribute(String name, String type, String value) {
      mAttrs.addAttribute(null, name, name, type, value);
   }
   
   /**
    * 
    * @param uri
    * @param localName
    * @param qName
    * @param type
    * @param value
    */
   public void addAttribute(String uri, String localName, String qName, String type, String value) {
      mAttrs.addAttribute(uri, localName, qName, type, value);
   }
   
   public void clearAttributes() {
      mAttrs.clear();
   }
   
   /**
    * 
    * @param name
    * @throws SAXException
    */
   public void startElement(String name) throws SAXException {
      startElement(name, mAttrs);
   }
   
   /**
    * 
    * @param name
    * @param attributes
    * @throws SAXException
    */
   public void startElement(String name, Attributes attributes) throws SAXException {
     startElement(null, name, name, attributes);
   }

   /**
    * 
    * @param uri
    * @param localName
    * @param qName
    * @throws SAXException
    */
   public void startElement(String uri, String localName, String qName) throws SAXException {
      startElement(uri, localName, qName, mAttrs);
   }
   
   /**
    * 
    * @param string
    * @throws SAXException
    */
   public void characters(String string) throws SAXException {
      // A null string sends nothing, while an empty string still sends a zero-length characters
      // call.
      if (!(null == string)) {
         mHandler.characters(string.toCharArray(), 0, string.length());
      }
   }
   
   /**
    * 
    * @param name
    * @throws SAXException
    */
   public void endElement(String name) throws SAXException {
      endElement(null, name, name);
   }
   
   /**
    * Ends the element most recently started.
    * @throws SAXException
    */
   public void endElement() throws SAXException {
      // Uses peek, not pop, because the three-argument endElement pops after forwarding. With no
      // open element, Stack.peek throws EmptyStackException.
      String[] names= (String[])mNamesStack.peek();
      if (!IBUtils.isEmpty(names)) {
         endElement(names[0], names[1], names[2]);
      } else {
         endElement(null, null, null);
      }
   }
  
   /**
    * 
    * @param name
    * @throws SAXException
    */
   public void element(String name) throws SAXException {
      element(name, null, mAttrs);
   }
   
   /**
    * 
    * @param name
    * @param value
    * @throws SAXException
    */
   public void element(String name, String value) throws SAXException {
      element(name, value, mAttrs);
   }
   
   /**
    * 
    * @param name
    * @param value
    * @param attributes
    * @throws SAXException
    */
   public void element(String name, String value, Attributes attributes) throws SAXException {
      element(null, name, name, value, attributes);
   }
   
   /**
    * 
    * @param uri
    * @param localName
    * @param qName
    * @param value
    * @param attributes
    * @throws SAXException
    */
   public void element(String uri, String localName, String qName, String value, Attributes attributes) throws SAXException {
      // A null value gives an element with no text. The text goes through the char[] overload, so
      // it reaches mHandler the same way as in characters(String).
      startElement(uri, localName, qName, attributes);
      if (!(null == value)) {
         characters(value.toCharArray(), 0, value.length());
      }
      endElement(uri, localName, qName);
   }
   
   //--------------------------------------------------------------------------
   // Override Methods
   //--------------------------------------------------------------------------
   /** 
    * {@inheritDoc}
    * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
    */
   @Override
   public void setDocumentLocator(Locator locator) {
      mHandler.setDocumentLocator(locator);
   }

   /** 
    * {@inheritDoc}
    * @see org.xml.sax.ContentHandler#startDocument()
    */
   @Override
   public void startDocument() throws SAXException {
      mHandler.startDocument();
   }

   /** 
    * {@inheritDoc}
    * @see org.xml.sax.ContentHandler#endDocument()
    */
   @Override
   public void endDocument() throws SAXException {
      mHandler.endDocument();
      // Runs only after the wrapped handler has finished the document. It is skipped if
      // mHandler.endDocument throws.
      IBSaxUtils.closeSerializerHandler(this);
   }
   
   /** 
    * {@inheritDoc}
    * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String, java.lang.String)
    */
   @Override
   public void startPrefixMapping(String prefix, String uri) throws SAXException {
      mHandler.startPrefixMapping(prefix, uri);
      
   }
   
   /** 
    * {@inheritDoc}
    * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
    */
   @Override
   public void endPrefixMapping(String prefix) throws SAXException {
      mHandler.endPrefixMapping(prefix);
   }
   
   /** 
    * {@inheritDoc}
    * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
    */
   @Override
   public void startElement(String uri, String localName, String qName, Attributes atts)
      throws SAXException {
      // Pushed before forwarding, so if the wrapped handler throws, the names remain on the stack.
      mNamesStack.push(new String[] { uri, localName, qName });
      mHandler.startElement(uri, localName, qName, atts);
   }

   /** 
    * {@inheritDoc}
    * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
    */
   @Override
   public void endElement(String uri, String localName, String qName) throws SAXException {
      // Pops the top entry whatever names are passed, so the stack stays in step only when start
      // and end calls are balanced. If mHandler throws, nothing is popped.
      mHandler.endElement(uri, localName, qName);
      mNamesStack.pop();
   }

   /** 
    * {@inheritDoc}
    * @see org.xml.sax.ContentHandler#characters(char[], int, int)
    */
   @Override
   public void characters(char[] ch, int start, int length) throws SAXException {
       mHandler.characters(ch, start, length);
   }

   /** 
    * {@inheritDoc}
    * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
    */
   @Override
   public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
      mHandler.ignorableWhitespace(ch, start, length);
   }
   
   /** 
    * {@inheritDoc}
    * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String, java.lang.String)
    */
   @Override
   public void processingInstruction(String target, String data) throws SAXException {
      mHandler.processingInstruction(target, data);
   }
   
   /** 
    * {@inheritDoc}
    * @see org.xml.sax.ContentHandler#skippedEntity(java.lang.String)
    */
   @Override
   public void skippedEntity(String name) throws SAXException {
      mHandler.skippedEntity(name);
   }
}
