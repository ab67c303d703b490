/*
 * Splits an XML file into several smaller XML files by streaming it through SAX. split checks its
 * arguments and passes the file to a CustomContentHandler that tracks element depth. Events above
 * the split level are recorded as SaxEvent objects in a SaxEventsRecorder. When parsing goes
 * deeper than that level, a new serializer part is opened, the recorded ancestor events are
 * replayed into it, and later events are forwarded to it directly. A part ends after elementsCount
 * elements at depth level+1 (the root is depth 1), or when their parent ends; the recorded events
 * are then closed in reverse order so each part is well-formed.
 */
package com.torrazo.ibolt.commons.xml.transformers;

import com.torrazo.ibolt.commons.exception.IBRTException;
import com.torrazo.ibolt.commons.logging.IBLog;
import com.torrazo.ibolt.commons.logging.IBLogger;
import com.torrazo.ibolt.commons.util.IBFilesUtils;
import com.torrazo.ibolt.commons.util.IBUtils;
import com.torrazo.ibolt.commons.xml.IBSaxUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**IBXmlSplitter splits an xml file into smaller parts.
 *
 */
public class IBXmlSplitter {

  /**
   * Used here only for debug tracing of parse events.
   */
  private static IBLog sLog = IBLogger.getLog( IBXmlSplitter.class );



  /**The method splits source xml file to parts.
   * Each resulted file is written to destDirPath and is named by
   * destFilePrefix followed by a numeric postfix.
   * <br>
   * @param file - xml file to split; not null
   * @param level - level of tags on which to split; parameter value must be >0;
   * value of 1 means that elements under the root element of a file would be
   * splitted. Greater values mean more deep level on which to split.
   * @param elementsCount - elements per file. For example, given
   * level=2 and elementsCount=10, the result parts of file would contain
   * each 10 elements under the first level elements.
   * @param destDirPath - a path to a directory
   * for the result parts; not null; if the directory doesn't exist, then
   * it would be created.
   * @param destFilePrefix - optional prefix for the postfix numbers; if empty,
   * the source file name without extension is used.
   * @param encoding - optional encoding; UTF-8 if empty.
   * @return the number of created parts
   * @exception IBRTException - thrown due to:<ul>
   * <li>bad arguments - empty file or destDirPath, level or elementsCount less than 1
   * <li>file is not found
   * </ul>*/
  public static int split( String file, int level, int elementsCount, 
                           String destDirPath, 
                           String destFilePrefix,
                           String encoding) throws IBRTException{

    

    // All checks run before any directory is created, so bad arguments leave the file system
    // unchanged.
    if( IBUtils.isEmpty(file) ){
      throw new IBRTException(-2, "String file");
    }
    if( IBUtils.isEmpty(destDirPath) ){
      throw new IBRTException(-2, "String destDirPath");
    }
    if( level<1 ){
      throw new IBRTException(-1, "level<1");
    }
    if( elementsCount<1 ){
      throw new IBRTException(-1, "elementsCount<1");
    }
    if( !IBFilesUtils.fileExists(file) ){
      throw new IBRTException(-6,file);
    }

    // Creates the destination directory and any missing parents; an existing directory is left as
    // is.
    new File(destDirPath).mkdirs();

    if( IBUtils.isEmpty( destFilePrefix )){
      destFilePrefix = IBFilesUtils.getFileNameNoExtension(file);
    }

    // A new handler per call keeps the depth, the counters and the recorder local to this split.
    CustomContentHandler ch = new CustomContentHandler( level, 
                                                        elementsCount, 
                                                        destDirPath, 
                                                        destFilePrefix,
                                                        encoding );
    // All part files are written from the handler callbacks during this parse; the path string is
    // passed as the SAX system identifier of the InputSource.
    IBSaxUtils.parseXmlSource(ch, new InputSource(file), "$NONE$",null);

    // Read after parsing ends; it equals the number of part files opened, because the counter
    // grows once per opened serializer.
    return ch.getPartsCount();
  }

  //
  //===============               Private Classes           ===============
  //

  private static class SaxSkippedEntityEvent extends SaxEvent{
    /**
     * A skipped entity has no closing counterpart, so close does nothing.
     */
    private final String mName;
    SaxSkippedEntityEvent( String name ){
      super();
      mName = name;
    }
    void play(ContentHandler handler) throws SAXException {
      handler.skippedEntity( mName );
    }
    void close(ContentHandler handler) throws SAXException {
      //do nothing
    }
  }//class SaxSkippedEntityEvent

  /**
   * Replays a processing instruction recorded above the split level; like text, it has nothing to
   * close.
   */
  private static class SaxProcessingInstructionEvent extends SaxEvent{
    private final String mTarget;
    private final String mData;
    SaxProcessingInstructionEvent( String target, String data ){
      super();
      mTarget = target;
      mData = data;
    }
    void play(ContentHandler handler) throws SAXException {
      handler.processingInstruction(mTarget, mData);
    }
    void close(ContentHandler handler) throws SAXException {
        //do nothing
      }
  }//class SaxProcessingInstructionEvent

  private static class SaxIgnorableWhitespaceEvent extends SaxEvent{
    private final char[] mCh;
    private final int mStart;
    private final int mLength;
    /**
     * The characters are copied because a SAX parser may reuse its array after the callback
     * returns; the copy starts at index 0, so mStart is always 0.
     */
    SaxIgnorableWhitespaceEvent( char[] ch, int start, int length ){
      super();
      mCh = new char[length];
      System.arraycopy(ch, start, mCh, 0, length);
      mStart = 0;
      mLength = length;
    }
    void play(ContentHandler handler) throws SAXException {
      handler.ignorableWhitespace( mCh, mStart, mLength);
    }
    void close(ContentHandler handler) throws SAXException {
      //do nothing
    }
  }//class SaxIgnorableWhitespaceEvent

  /**
   * The only event besides elements with a closing action: close ends the mapping, so each
   * replayed mapping is balanced inside every part.
   */
  private static class SaxPrefixMappingEvent extends SaxEvent{
    private final String mPrefix;
    private final String mUri;

    SaxPrefixMappingEvent( String prefix, String uri  ){
      super();
      mPrefix = prefix;
      mUri = uri;
    }
    void play(ContentHandler handler) throws SAXException {
      handler.startPrefixMapping(mPrefix, mUri);
    }
    void close(ContentHandler handler) throws SAXException {
      handler.endPrefixMapping(mPrefix);
    }
  }//class SaxPrefixMappingEvent

  private static class SaxCharsEvent extends SaxEvent{
    private final char[] mCh;
    private final int mStart;
    private final int mLength;

    /**
     * Copies the text in the same way as SaxIgnorableWhitespaceEvent, so recorded text survives
     * buffer reuse by the parser.
     */
    SaxCharsEvent( char[] ch, int start, int length ){
      super();
      mCh = new char[length];
      System.arraycopy(ch, start, mCh, 0, length);
      mStart = 0;
      mLength = length;
    }

    void play(ContentHandler handler) throws SAXException {
      handler.characters(mCh, mStart, mLength);
    }

    void close(ContentHandler handler) throws SAXException {
      //do nothing
    }

  }//class SaxCharsEvent

  private static class SaxElementEvent extends SaxEvent{
    private final String mNamespaceURI;
    private final String mLocalName;
    private final String mQName;
    private final Attributes mAtts;
    
    SaxElementEvent( String namespaceURI, String localName, 
                     String qName, Attributes atts ){
      super();
      mNamespaceURI = namespaceURI;
      mLocalName = localName;
      mQName = qName;
      // Attributes are copied into an AttributesImpl because the parser's Attributes object is
      // valid only during the startElement call.
      mAtts = new AttributesImpl(atts);
    }

    void play(ContentHandler handler) throws SAXException {
      handler.startElement(mNamespaceURI, mLocalName, mQName, mAtts);
    }
    
    /**
     * Emits the matching end tag; this is how the replayed ancestors are closed at the end of each
     * part.
     */
    void close(ContentHandler handler) throws SAXException {
      handler.endElement(mNamespaceURI, mLocalName, mQName);
    }
  }//class SaxElementEvent

  /**
   * Each recorded event can be replayed into a new part (play) and balanced at the end of that
   * part (close).
   */
  private static abstract class SaxEvent{
    abstract void play(ContentHandler handler) throws SAXException;
    abstract void close(ContentHandler handler) throws SAXException;
  }//class SaxEvent

  /**
   * Ordered list of the events seen above the split level; it works as a stack of ancestor context
   * that is replayed into each new part.
   */
  private static class SaxEventsRecorder{
    private List mEvents = new ArrayList();
    void record( SaxEvent event ){
      mEvents.add(event);
    }
    int size(){
      return mEvents.size();
    }
    /**
     * Removes events from the end until only size remain; with a size taken from mMarks, this
     * drops an ended element and everything recorded after its parent's start.
     */
    void truncate( int size ){
      while( mEvents.size()>size ){
        mEvents.remove( mEvents.size()-1 );
      }
    }
    /**
     * Replays in recording order, so a prefix mapping comes before the element it was reported
     * with.
     */
    void playEvents( ContentHandler handler ) throws SAXException{
      int size = mEvents.size();
      for(int i=0; i<size; i++){
        SaxEvent event = (SaxEvent)mEvents.get(i);
        event.play( handler );  
      }
    }
    /**
     * Walks backwards so the innermost element ends first; for recorded root then A, this gives
     * </A> and then </root>.
     */
    void closeEvents( ContentHandler handler ) throws SAXException{
      int size = mEvents.size();
      for(int i=size; i>0; i--){
        SaxEvent event = (SaxEvent)mEvents.get(i-1);
        event.close(handler);
      }
    }
  }//class SaxEventsRecorder

  /**
   * Depth-tracking SAX handler that decides for each event whether to forward it to the current
   * part, record it as context, or drop it.
   */
  private static class CustomContentHandler extends DefaultHandler{

    private final int mLevel;
    private final int mElementsCount;
    private final String mDestDirPath;
    private final String mDestFilePrefix;

    private SaxEventsRecorder mEventsRecorder = new SaxEventsRecorder();
    //recorder size after the start event of the parent of the element recorded at each level
    private final int[] mMarks;

    /**
     * Current element depth: 0 outside the root and 1 inside it; it is increased on each start and
     * decreased on each end.
     */
    private int mLevelCounter = 0;
    /**
     * Elements at depth mLevel+1 completed in the current part; reset to 0 whenever a part is
     * closed.
     */
    private int mElCounter = 0;

    /**
     * Number of parts opened so far; it also supplies the postfix of the next part's file name.
     */
    private int mPartsCounter = 0;

      //propagate parse events to the real handler
    private boolean mPropagateEvents = false;
    //record events
    private boolean mRecordOn = true;

    /**
     * Serializer of the part being written, or null between parts.
     */
    private ContentHandler mHandler = null;

    /**
     * Output settings shared by all parts: indented xml with a declaration, in the given encoding
     * or UTF-8.
     */
    private final String[][] mXmlOutputProps;


    CustomContentHandler( int level, int elementsCount, 
                          String destDirPath, String destFilePrefix,
                          String encoding ){
      super();
      mLevel = level;
      // Marks are written only at mMarks[depth+1] for depths below level, which is indexes 2 to
      // level. Index 1 is never written and stays 0, so ending the root truncates the recorder to
      // empty.
      mMarks = new int[level+1];
      mElementsCount = elementsCount;
      mDestDirPath = destDirPath;
      mDestFilePrefix = destFilePrefix;

      mXmlOutputProps = new String[][]{{OutputKeys.METHOD,"xml"},
                                       {OutputKeys.INDENT,"yes"},
                                       {OutputKeys.OMIT_XML_DECLARATION,"no"},
                                       {OutputKeys.ENCODING, 
                                         IBUtils.isEmpty(encoding)? "UTF-8" : encoding}};

    }

    public int getPartsCount() {
      return mPartsCounter;
    }

    /**
     * Returns true once depth exceeds the split level. On the first such event of a part, it opens
     * the next file, starts its document and replays the recorded ancestors. For example, with
     * level=1 the recorded root start is replayed when the first child at depth 2 arrives.
     * Recording stops because the context is already captured.
     */
    private boolean propagateEvents() throws SAXException{
      boolean propagateEvents = false;   
      if(mLevelCounter>mLevel){
        if( mHandler==null ){
          mHandler = IBSaxUtils.getSerializerHandler(IBFilesUtils.concatPath(mDestDirPath,
                                                      mDestFilePrefix+IBFilesUtils.getPostfix(mPartsCounter++,Integer.MAX_VALUE)),
                                                     mXmlOutputProps);
          mHandler.startDocument();
          mEventsRecorder.playEvents( mHandler );

          if(sLog.isDebugEnabled()){ sLog.debug("mHandler.startDocument()"); }

        }
        mRecordOn = false;
        propagateEvents = true;
      } 
      return propagateEvents;
    }

    private void closeHandler(){
      if( mHandler != null ){
        try{
          IBSaxUtils.closeSerializerHandler( mHandler );
        }catch(Exception ignore){/*absorb*/}
        mHandler = null;
      }
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
      mLevelCounter++;

      // Evaluated after the increment, so the element is classified by its own depth.
      mPropagateEvents = propagateEvents();

      if(sLog.isDebugEnabled()){ sLog.debug("<"+qName+">"); }
      if(sLog.isDebugEnabled()){ sLog.debug("mLevelCounter:"+mLevelCounter); }

      if( mPropagateEvents ){
        mHandler.startElement(namespaceURI, localName, qName, atts);
      }
      else{
        // Recording is off from the first part opened under a split-level element until that
        // element ends, so text between its children is neither recorded nor written.
        if( mRecordOn ){
          mEventsRecorder.record(new SaxElementEvent(namespaceURI, localName, qName, atts));
          // For level=2 with no prefix mappings, the root start at depth 1 sets mMarks[2]=1, the
          // recorder size right after it; ending a depth-2 element later truncates back to 1.
          if( mLevelCounter<mLevel ){
            mMarks[mLevelCounter+1] = mEventsRecorder.size();
          }
        }
      }
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
      // mPropagateEvents still reflects the element being ended, so its end tag goes to the same
      // part as its start tag.
      if( mPropagateEvents ){
        mHandler.endElement( namespaceURI, localName, qName);
      }

      mLevelCounter--;

      // An element at depth mLevel+1 has just ended. After elementsCount of them, the part is
      // closed by ending the replayed ancestors and then the document.
      if( mLevelCounter == (mLevel) ){
        mElCounter++;
        if( mElCounter >= mElementsCount ){

          if(sLog.isDebugEnabled()){ sLog.debug("mHandler.endDocument()***"); }

          mEventsRecorder.closeEvents( mHandler );
          mHandler.endDocument();
          closeHandler();
          mElCounter = 0;
        }
      }
      //left the split level: finish the current part
      if( mLevelCounter<mLevel && mHandler!=null ){

        if(sLog.isDebugEnabled()){ sLog.debug("mHandler.endDocument()"); }

        // Handles a part that holds fewer than elementsCount elements because their parent ended;
        // resetting the count makes the next parent start a fresh part.
        mEventsRecorder.closeEvents( mHandler );
        mHandler.endDocument();
        closeHandler();
        mElCounter = 0;
      }

      //a recorded element is closed: forget its events and record the next one
      if( mLevelCounter<mLevel ){
        // Drops the ended element and anything recorded after its parent's start, so the next
        // sibling is recorded on top of the same ancestors.
        mEventsRecorder.truncate( mMarks[mLevelCounter+1] );
        mRecordOn = true;
      }

      // Recomputed at the new depth; at or above the split level this returns false, so later
      // events are recorded or dropped instead of forwarded.
      mPropagateEvents = propagateEvents();

      if(sLog.isDebugEnabled()){ sLog.debug("</"+qName+">"); }
      if(sLog.isDebugEnabled()){ sLog.debug("mLevelCounter:"+mLevelCounter); }

    }

    public void characters(char[] ch, int start, int length) throws SAXException {

      if(sLog.isDebugEnabled()){ sLog.debug("charachters:"+new String(ch, start, length));}

      if( mPropagateEvents ){
        mHandler.characters(ch, start, length);
      }
      else{
        if( mRecordOn ){
          // Text above the split level is kept so it appears in every part that replays this
          // context.
          mEventsRecorder.record(new SaxCharsEvent(ch, start, length));
        }
      }
    }

    /**
     * Recorded mappings are ended by SaxPrefixMappingEvent.close when a part ends, so
     * endPrefixMapping calls that are not forwarded are ignored.
     */
    public void endPrefixMapping(String prefix) throws SAXException {
      if( mPropagateEvents ){
        mHandler.endPrefixMapping( prefix);
      }
    }

    /**
     * No location information is needed, so the locator is ignored.
     */
    public void setDocumentLocator(Locator locator) {
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
      if( mPropagateEvents ){
        mHandler.startPrefixMapping( prefix, uri );
      }
      else{
        if( mRecordOn ){
          mEventsRecorder.record(new SaxPrefixMappingEvent(prefix, uri));
        }
      }
    }

    public void skippedEntity(String name) throws SAXException {
      if( mPropagateEvents ){
        mHandler.skippedEntity(name);
      }
      else{
        if( mRecordOn ){
          mEventsRecorder.record(new SaxSkippedEntityEvent(name));
        }
      }
    }

    /**
     * Each part gets its start and end document calls from propagateEvents and endElement, so the
     * source document's own calls are ignored.
     */
    public void startDocument() throws SAXException {
     
    }

    public void endDocument() throws SAXException {
      
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
      if( mPropagateEvents ){
        mHandler.ignorableWhitespace( ch, start, length);
      }
      else{
        if( mRecordOn ){
          mEventsRecorder.record(new SaxIgnorableWhitespaceEvent(ch, start, length));
        }
      }
    }

    public void processingInstruction(String target, String data) throws SAXException {
      if( mPropagateEvents ){
        mHandler.processingInstruction(target, data);
      }
      else{
        if( mRecordOn ){
          mEventsRecorder.record(new SaxProcessingInstructionEvent(target, data));
        }
      }
    }

  }//class CustomContentHandler

}
