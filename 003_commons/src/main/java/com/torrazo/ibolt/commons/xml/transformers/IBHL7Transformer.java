package com.torrazo.ibolt.commons.xml.transformers;

import com.torrazo.ibolt.commons.exception.IBRTException;
import com.torrazo.ibolt.commons.logging.IBLog;
import com.torrazo.ibolt.commons.logging.IBLogger;
import com.torrazo.ibolt.commons.util.IBStringUtils;
import com.torrazo.ibolt.commons.util.IBUtils;
import com.torrazo.ibolt.commons.xml.IBContentHandlerWrapper;
import com.torrazo.ibolt.commons.xml.IBSaxUtils;
import com.torrazo.ibolt.commons.xml.IBSchemaUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/*******************************************************************************
 * Description: Static utility conversion methods for HL7 files from/to XML and from/to XSD Schema.
 * Class Name: IBHL7Transformer
 ******************************************************************************/

public class IBHL7Transformer {

    private static IBLog sLog = IBLogger.getLog(IBHL7Transformer.class);

    /**
     * Maps each HL7 escape letter to the literal character it stands for: T the subcomponent
     * separator, S component, F field, R repetition, E the escape character itself. Both escaping
     * methods depend on the E entry staying last.
     */
    private static String[][] ESCAPE_CHARS = { { "T", "&" }, { "S", "^" }, { "F", "|" }, { "R", "~" },
            { "E", "\\" } };
    private static final String MASTER_ELEMENT = "MSH";
    private static final String MASTER_ELEMENT_SEP = MASTER_ELEMENT + ".1";
    private static final String MASTER_ELEMENT_SEPS = MASTER_ELEMENT + ".2";

    public IBHL7Transformer() {
    }

    /*******************************************************************************
     * Convert HL7 file to XSD.
     * Parameters: String hl7path, String xsdPath
     * Returns: void
     ******************************************************************************/
    public static void hl7ToXsd( String hl7Path, String xsdPath )
                                                                 throws IBRTException {
        if ( IBUtils.isEmpty( xsdPath ) ) {
            throw new IBRTException( -2, "String xsdPath" );
        }

        // Only a schema is produced, and without a required flag every element is declared
        // optional.
        hl7ToXml( hl7Path, null, xsdPath, ( Boolean )null, null, null );
    }


    /*******************************************************************************
     * Convert HL7 file to XSD with a Required parameter.
     * Parameters: String hl7path, String xsdPath, boolean required
     * Returns: void
     ******************************************************************************/
    public static void hl7ToXsd( String hl7Path, String xsdPath, boolean required )
                                                                                   throws IBRTException {
        if ( IBUtils.isEmpty( xsdPath ) ) {
            throw new IBRTException( -2, "String xsdPath" );
        }

        hl7ToXml( hl7Path, null, xsdPath, required, null, null );
    }

    /*******************************************************************************
     * Convert HL7 file to XML.
     * Parameters: String hl7path, String xmlPath
     * Returns: void
     ******************************************************************************/
    public static void hl7ToXml( String hl7Path, String xmlPath )
                                                                 throws IBRTException {
        if ( IBUtils.isEmpty( xmlPath ) ) {
            throw new IBRTException( -2, "String xmlPath" );
        }

        hl7ToXml( hl7Path, xmlPath, null, null );
    }

    /*******************************************************************************
     * Convert HL7 file to XML using the given input and output encodings.
     * Parameters: String hl7path, String xmlPath, String encodingIn, String encodingOut
     * Returns: void
     ******************************************************************************/
    public static void hl7ToXml( String hl7Path, String xmlPath, String encodingIn, String encodingOut )
                                                                                                        throws IBRTException {
        hl7ToXml( hl7Path, xmlPath, null, null, encodingIn, encodingOut );
    }

    /*******************************************************************************
     * Convert HL7 file to XML and XSD with a Required parameter
     * Parameters: String hl7path, String xmlPath, String xsdPath, boolean required, String encodingIn,
     * String encodingOut
     * Returns: void
     ******************************************************************************/
    public static void hl7ToXml( String hl7Path, String xmlPath, String xsdPath, boolean required,
                                 String encodingIn, String encodingOut )
                                                                        throws IBRTException {
        hl7ToXml( hl7Path, xmlPath, xsdPath, ( required ? Boolean.TRUE
                                                       : Boolean.FALSE ), encodingIn, encodingOut );
    }

    /*******************************************************************************
     * Convert HL7 file to XML and XSD
     * Parameters: String hl7path, String xmlPath, String xsdPath, Boolean required, String encodingIn,
     * String encodingOut
     * Returns: void
     ******************************************************************************/
    private static void hl7ToXml( String hl7Path, String xmlPath, String xsdPath, Boolean required,
                                  String encodingIn, String encodingOut )
                                                                         throws IBRTException {
        if ( IBUtils.isEmpty( hl7Path ) ) {
            throw new IBRTException( -2, "String hl7path" );
        }
        if ( IBUtils.isEmpty( xmlPath ) && IBUtils.isEmpty( xsdPath ) ) {
            throw new IBRTException( -2, "String xmlPath or String xsdPath" );
        }

        InputStream hl7is = null;
        OutputStream xmlos = null;
        OutputStream xsdos = null;
        // When both paths are given, both files are written from a single pass over the input.
        boolean b2Xsd = !IBUtils.isEmpty( xsdPath );
        boolean b2Xml = !IBUtils.isEmpty( xmlPath );

        try {
            hl7is = new FileInputStream( hl7Path );
            if ( b2Xml ) {
                xmlos = new FileOutputStream( xmlPath );
            }
            if ( b2Xsd ) {
                xsdos = new FileOutputStream( xsdPath );
            }
            hl7ToXml( hl7is, xmlos, xsdos, required, encodingIn, encodingOut );
        } catch ( Exception e ) {
            if ( sLog.isErrorEnabled() ) {
                sLog.error( e );
            }
            throw new IBRTException( -12, e );
        } finally {
            // Guarded closes keep a stream that was never opened, or fails to close, from hiding
            // the original error.
            try {
                hl7is.close();
            } catch ( Exception e ) {
            }
            if ( b2Xml ) {
                try {
                    xmlos.close();
                } catch ( Exception e ) {
                }
            }
            if ( b2Xsd ) {
                try {
                    xsdos.close();
                } catch ( Exception e ) {
                }
            }
        }
    }

    /*******************************************************************************
     * Convert HL7 InputStream to XML and/or XSD
     * Parameters: InputStream hl7is, OutputStream xmlos, OutputStream xsdos
     * Returns: void
     ******************************************************************************/
    public static void hl7ToXml( InputStream hl7is, OutputStream xmlos, OutputStream xsdos )
                                                                                            throws IBRTException {
        hl7ToXml( hl7is, xmlos, xsdos, ( Boolean )null, null, null );
    }

    /*******************************************************************************
     * Convert HL7 InputStream to XML and/or XSD with a Required parameter
     * Parameters: InputStream hl7is, OutputStream xmlos, OutputStream xsdos, boolean required, String encodingIn,
     * String encodingOut
     * Returns: void
     ******************************************************************************/
    public static void hl7ToXml( InputStream hl7is, OutputStream xmlos, OutputStream xsdos, boolean required,
                                 String encodingIn, String encodingOut )
                                                                        throws IBRTException {
        hl7ToXml( hl7is, xmlos, xsdos, ( required ? Boolean.TRUE
                                                 : Boolean.FALSE ), encodingIn, encodingOut );
    }

    /*******************************************************************************
     * Convert HL7 InputStream to XML and/or XSD with a Required parameter
     * Parameters: InputStream hl7is, OutputStream xmlos, OutputStream xsdos, Boolean required, String encodingIn,
     * String encodingOut
     * Returns: void
     ******************************************************************************/
    private static void hl7ToXml( InputStream hl7is, OutputStream xmlos, OutputStream xsdos, Boolean required,
                                  String encodingIn, String encodingOut )
                                                                         throws IBRTException {
        if ( IBUtils.isEmpty( hl7is ) ) {
            throw new IBRTException( -2, "InputStream hl7is" );
        }
        if ( IBUtils.isEmpty( xmlos ) && IBUtils.isEmpty( xsdos ) ) {
            throw new IBRTException( -2, "OutputStream xmlos or OutputStream xsdos" );
        }

        // One option set serves both serializers; without encodingOut both documents are written
        // as UTF-8.
        String[][] xmlOptions = { { "method", "xml" }, { "indent", "yes" }, { "omit-xml-declaration", "no" },
                { "encoding", IBUtils.isEmpty( encodingOut ) ? "UTF-8" : encodingOut } };
        // A null required flag declares every element optional.
        boolean r = ( required == null ) ? false
                                        : required.booleanValue();
        BufferedReader b = null;
        ContentHandler xml = null;
        ContentHandler xsd = null;
        try {
            // A missing output gets a DefaultHandler, which ignores all events, so the conversion
            // below writes to both handlers unconditionally.
            xml = ( null != xmlos ) ? IBSaxUtils.getSerializerHandler( xmlos, xmlOptions ) : new DefaultHandler();
            IBContentHandlerWrapper xmlh = new IBContentHandlerWrapper( xml );

            xsd = ( null != xsdos ) ? IBSaxUtils.getSerializerHandler( xsdos, xmlOptions ) : new DefaultHandler();
            IBContentHandlerWrapper xsdh = new IBContentHandlerWrapper( xsd );

            // Holds elements names defined. You need to check if an element was defined before redefining it.
            Set declaredElements = new HashSet();

            xmlh.startDocument();
            xsdh.startDocument();
            IBSchemaUtils.schemaRoot( xsdh, false, true, null, null );

            // Without encodingIn the platform default charset is used. Closing this reader in the
            // finally block also closes the caller's hl7is.
            b = new BufferedReader( ( IBUtils.isEmpty( encodingIn ) ? new InputStreamReader( hl7is )
                                                                   : new InputStreamReader( hl7is, encodingIn ) ) );
            String s = null;
            boolean bRoot = true;
            String sRoot = "HL7";
            // Filled from the MSH line before any other segment is parsed.
            char[] separators = new char[ 3 ];
            char rsep = '~';
            char esc = '\\'; // escape character
            // readLine ends a line at CR, LF or CRLF, so segments ending in the HL7 carriage
            // return are read one per line; blank lines are skipped.
            while ( null != ( s = b.readLine() ) ) {
                if ( !IBUtils.isEmpty( s ) ) {
                    if ( bRoot ) {
                        bRoot = false;
                        // The first non-blank line must be the MSH segment, and any other first
                        // line aborts the conversion. The fixed positions after "MSH" hold the
                        // field separator, then the component, repetition, escape and subcomponent
                        // characters. For example, "MSH|^~\&|..." gives '|', '^', '~', '\' and
                        // '&'. The length check keeps charAt(7) in range.
                        if ( s.startsWith( MASTER_ELEMENT ) && s.length() > 7 ) {
                            // resolve separators tree
                            separators[ 0 ] = s.charAt( 3 );
                            separators[ 1 ] = s.charAt( 4 );
                            separators[ 2 ] = s.charAt( 7 );
                            rsep = s.charAt( 5 );
                            esc = s.charAt( 6 );

                            // write document root
                            sRoot = parseRootElementName( s, separators );
                            xmlh.startElement( sRoot );
                            startXsdComplexElement( xsdh, sRoot, null, true );
                            // write MSH line
                            parseSegment( xmlh, xsdh, declaredElements, s, null, separators, rsep, esc, 0, true,
                                          false, r );
                        } else {
                            throw new IBRTException( -12, "Missing " + MASTER_ELEMENT
                                                          + " segment" );
                        }
                    } else {
                        parseSegment( xmlh, xsdh, declaredElements, s, null, separators, rsep, esc, 0, false, false, r );
                    }
                }
            }

            // write end document element
            xmlh.endElement();
            // The root complex type is closed with a null set, matching how it was opened, so it
            // is always emitted.
            endXsdComplexElement( xsdh, null, null );

            xsdh.endElement();

            xmlh.endDocument();
            xsdh.endDocument();
        } catch ( Exception e ) {
            if ( sLog.isErrorEnabled() ) {
                sLog.error( e );
            }
            throw new IBRTException( -12, e );
        } finally {
            // Each close is guarded so that a reader never created, or a failing close, does not
            // replace the exception already thrown.
            try {
                b.close();
            } catch ( Exception e ) {
            }
            IBSaxUtils.closeSerializerHandler( xml );
            IBSaxUtils.closeSerializerHandler( xsd );
        }
    }

    /*******************************************************************************
     * Converts XML to HL7 file without trimming string values
     * Parameters: String xmlPath, String hl7path
     * Returns: void
     ******************************************************************************/
    public static void xmlToHl7( String xmlPath, String hl7Path )
                                                                 throws IBRTException {
        xmlToHl7( xmlPath, hl7Path, ( String )null, null );
    }

    /*******************************************************************************
     * Converts XML to HL7 file without trimming string values
     * Parameters: String xmlPath, String hl7path, String encoding
     * Returns: void
     ******************************************************************************/
    public static void xmlToHl7( String xmlPath, String hl7Path, String encoding )
                                                                                  throws IBRTException {
        xmlToHl7( xmlPath, hl7Path, encoding, null );
    }

    /*******************************************************************************
     * Converts XML to HL7 file
     * Parameters: String xmlPath, String hl7path, String encoding, boolean trimString
     * Returns: void
     ******************************************************************************/
    public static void xmlToHl7( String xmlPath, String hl7Path, String encoding, boolean trimString )
                                                                                                      throws IBRTException {
        xmlToHl7( xmlPath, hl7Path, encoding, ( trimString ? Boolean.TRUE
                                                          : Boolean.FALSE ) );
    }

    /*******************************************************************************
     * Converts XML to HL7 file with final string values trim parameter.
     * Parameters: String xmlPath, String hl7path, String encoding, Boolean trimString
     * Returns: void
     ******************************************************************************/
    private static void xmlToHl7( String xmlPath, String hl7Path, String encoding, Boolean trimString )
                                                                                                       throws IBRTException {
        if ( IBUtils.isEmpty( hl7Path ) ) {
            throw new IBRTException( -2, "String hl7path" );
        }
        if ( IBUtils.isEmpty( xmlPath ) ) {
            throw new IBRTException( -2, "String xmlPath" );
        }

        OutputStream hl7os = null;
        InputStream xmlis = null;

        try {
            xmlis = new FileInputStream( xmlPath );
            hl7os = new FileOutputStream( hl7Path );
            xmlToHl7( xmlis, hl7os, encoding, trimString );
        } catch ( Exception e ) {
            if ( sLog.isErrorEnabled() ) {
                sLog.error( e );
            }
            throw new IBRTException( -12, e );
        } finally {
            try {
                xmlis.close();
            } catch ( Exception e ) {
            }
            try {
                hl7os.close();
            } catch ( Exception e ) {
            }
        }
    }

    /*******************************************************************************
     * Converts XML InputStream to HL7 OutputStream without trimming string values
     * Parameters: InputStream xmlis, OutputStream hl7os, String encoding
     * Returns: void
     ******************************************************************************/
    public static void xmlToHl7( InputStream xmlis, OutputStream hl7os, String encoding )
                                                                                         throws IBRTException {
        xmlToHl7( xmlis, hl7os, encoding, null );
    }

    /*******************************************************************************
     * Converts XML InputStream to HL7 OutputStream with final string values trim parameter
     * Parameters: InputStream xmlis, OutputStream hl7os, String encoding, boolean trimString
     * Returns: void
     ******************************************************************************/
    public static void xmlToHl7( InputStream xmlis, OutputStream hl7os, String encoding, boolean trimString )
                                                                                                                 throws IBRTException {
        xmlToHl7( xmlis, hl7os, encoding, ( trimString ? Boolean.TRUE
                                                      : Boolean.FALSE ) );
    }

    /*******************************************************************************
     * Converts XML InputStream to HL7 OutputStream with final string values trim parameter
     * Parameters: InputStream xmlis, OutputStream hl7os, String encoding, Boolean trimString
     * Returns: void
     ******************************************************************************/
    private static void xmlToHl7( InputStream xmlis, OutputStream hl7os, String encoding, Boolean trimString )
                                                                                                                 throws IBRTException {
        // A null trim flag keeps values as they are.
        boolean t = ( trimString == null ) ? false
                                          : trimString.booleanValue();
        BufferedWriter hl7w = null;
        try {
            // Without an encoding the HL7 output uses the platform default charset.
            hl7w = new BufferedWriter( ( IBUtils.isEmpty( encoding ) ? new OutputStreamWriter( hl7os )
                                                                    : new OutputStreamWriter( hl7os, encoding ) ) );
            // The handler writes each segment line to hl7w as soon as its element closes.
            IBSaxUtils.parseXmlSource( new CustomContentHandler( hl7w, t ), new InputSource( xmlis ), "$NONE$", null,
                                       false, ( Object[][] )null, ( Object[][] )null );
        } catch ( Exception e ) {
            if ( sLog.isErrorEnabled() ) {
                sLog.error( e );
            }
            throw new IBRTException( -12, e );
        } finally {
            try {
                hl7w.flush();
            } catch ( Exception e ) {
            }
            try {
                hl7w.close();
            } catch ( Exception e ) {
            }
        }
    }

    /*******************************************************************************
     * parse segment and write to output
     * Parameters:
     * Returns: void
     ******************************************************************************/
    private static void parseSegment( IBContentHandlerWrapper xmlh, IBContentHandlerWrapper xsdh,
                                      Set hsDeclaredElements, String s, String sPar, char[] separators, char rsep,
                                      char esc, int level, boolean bHeaderSpec, boolean bElementProcessed,
                                      boolean bRequired )
                                                         throws Exception {

        // Splits on this level's separator and on the repetition separator, giving
        // segArr[field][repetition].
        String[][] segArr = IBStringUtils.split2DList( s, Character.toString( separators[ level ] ),
                                                       Character.toString( rsep ), false, false );
        if ( IBUtils.isEmpty( sPar ) ) {
            sPar = segArr[ 0 ][ 0 ]; // segment name
        }
        // Only top-level segment calls open and close their own element; recursive calls find it
        // already open.
        if ( !bElementProcessed ) {
            startXsdComplexElement( xsdh, sPar, hsDeclaredElements, bRequired );
            xmlh.startElement( sPar );
        }

        if ( bHeaderSpec && level == 0 ) {
            xsdSimpleElement( xsdh, sPar + ".1", hsDeclaredElements, bRequired );
            xmlh.element( sPar + ".1", String.valueOf( separators[ 0 ] ) ); // write seperator
            xsdSimpleElement( xsdh, sPar + ".2", hsDeclaredElements, bRequired );
            // The encoding characters field contains the repetition separator itself, so the split
            // breaks it into two repetitions. Joining them with rsep restores the original: "^" +
            // '~' + "\&" gives "^~\&". MSH.1 is the field separator, which the split consumes and
            // never returns as a value.
            xmlh.element( sPar + ".2", segArr[ 1 ][ 0 ] + rsep + segArr[ 1 ][ 1 ] ); // write seperators
        }
        // First index to convert. MSH starts after its name and encoding characters (2), other
        // segments after their name (1), and nested components at 0.
        int nIndex = ( bHeaderSpec && level == 0 ) ? 2
                                                  : ( level == 0 ) ? 1
                                                                  : 0;
        if ( nIndex < segArr.length ) {
            String s1 = null;
            for ( int i = nIndex, importTo = segArr.length; i < importTo; i++ ) {
                // For ordinary segments the split index already equals the HL7 field number, so
                // "PID|a" gives PID.1 = a. MSH numbers are one higher because MSH.1 is not in the
                // split. Components and subcomponents are numbered from 1, so index 0 inside PID.5
                // becomes PID.5.1.
                s1 = sPar + "." + ( ( level == 0 && !bHeaderSpec ) ? i
                                                                  : i + 1 );
                xmlh.startElement( s1 ); // write start tag
                if ( segArr[ i ] != null ) {
                    if ( segArr[ i ].length > 1 ) {
                        // case repetitive sub segments
                        for ( int j = 0, jImportTo = segArr[ i ].length; j < jImportTo; j++ ) {
                            if ( j > 0 ) {
                                // open new tag after characters termination, unless first time
                                xmlh.endElement(); // write end tag
                                xmlh.startElement( s1 ); // write start tag
                            }
                            String sVal = segArr[ i ][ j ];
                            // A value is split further only when it contains the next level's
                            // separator. At subcomponent level (2) there is no deeper separator,
                            // so the text is written as it is.
                            if ( separators.length > level + 1 && sVal.indexOf( separators[ level + 1 ] ) != -1 ) {
                                startXsdComplexElement( xsdh, s1, hsDeclaredElements, bRequired );
                                // The caller has already opened s1 in the XML and its complex type
                                // in the schema, so the recursive call passes
                                // bElementProcessed=true and opens or closes neither again.
                                parseSegment( xmlh, xsdh, hsDeclaredElements, sVal, s1, separators, rsep, esc, level + 1,
                                              false, true, bRequired );
                                endXsdComplexElement( xsdh, s1, hsDeclaredElements );
                            } else {
                                xsdSimpleElement( xsdh, s1, hsDeclaredElements, bRequired );
                                xmlh.characters( unespaceSpecialChars( sVal, esc ) );
                            }
                        }
                    } else {
                        String sVal = segArr[ i ][ 0 ];
                        if ( separators.length > level + 1 && sVal.indexOf( separators[ level + 1 ] ) != -1 ) {
                            startXsdComplexElement( xsdh, s1, hsDeclaredElements, bRequired );
                            parseSegment( xmlh, xsdh, hsDeclaredElements, sVal, s1, separators, rsep, esc, level + 1,
                                          false, true, bRequired );
                            endXsdComplexElement( xsdh, s1, hsDeclaredElements );
                        } else {
                            xsdSimpleElement( xsdh, s1, hsDeclaredElements, bRequired );
                            xmlh.characters( unespaceSpecialChars( sVal, esc ) );
                        }
                    }
                } else {
                    // A null entry still produces an empty element, so later field numbers keep
                    // their positions, and it is declared as a simple string.
                    xsdSimpleElement( xsdh, s1, hsDeclaredElements, bRequired );
                }
                xmlh.endElement(); // write end tag
            }
        }

        if ( !bElementProcessed ) {
            xmlh.endElement();
            endXsdComplexElement( xsdh, sPar, hsDeclaredElements );
        }
    }

    /*******************************************************************************
     * Parse HL7 root element
     * Parameters:
     * Returns: String
     ******************************************************************************/
    private static String parseRootElementName( String s, char[] separators ) {
        String sRoot = "HL7";
        String[] segArr = s.split( "\\" + separators[ 0 ] );
        // Splitting "MSH|^~\&|A|B|C|D|E|F|ADT^A01" on '|' puts "ADT^A01" at index 8. Component
        // separators become dots and trailing dots are removed, so "ADT^A01^" yields "ADT.A01".
        // With fewer than nine parts the root stays "HL7". The backslash prefix makes a regex
        // metacharacter such as '|' match literally.
        if ( segArr.length > 8 ) {
            sRoot = segArr[ 8 ]; // root element
        }
        return IBStringUtils.trimEndExpr( sRoot.replace( separators[ 1 ], '.' ), ".", true ); // remove dots at
                                                                                                // end of root element value
    }

    /*******************************************************************************
     * Escape HL7 special charachters
     * Parameters:
     * Returns: String
     ******************************************************************************/
    private static String espaceSpecialChars( String s, char esc ) {
        if ( !IBUtils.isEmpty( s ) ) {
            boolean b = false;
            // Escapes each special character in table order. Once any replacement has been made,
            // the loop stops before the last pair, so the escape characters just inserted around
            // T, S, F or R are not escaped a second time. The last pair is applied only to values
            // that contained none of the other characters. With esc '\', "a&b" becomes "a\T\b".
            for ( int i = 0, max = ESCAPE_CHARS.length; i < max && ( b == false || i != max - 1 ); i++ ) {
                if ( s.indexOf( ESCAPE_CHARS[ i ][ 1 ] ) != -1 ) {
                    s = IBStringUtils.searchReplace( s, ESCAPE_CHARS[ i ][ 1 ], esc + ESCAPE_CHARS[ i ][ 0 ] + esc );
                    b = true;
                }
            }
        }
        return s;
    }

    /*******************************************************************************
     * Unescape HL7 special charachters
     * Parameters:
     * Returns: String
     ******************************************************************************/
    private static String unespaceSpecialChars( String s, char esc ) {
        if ( !IBUtils.isEmpty( s ) ) {
            // replace all occurances
            for ( int i = 0, max = ESCAPE_CHARS.length; i < max; i++ ) {
                if ( s.indexOf( esc + ESCAPE_CHARS[ i ][ 0 ] + esc ) != -1 ) {
                    s = IBStringUtils.searchReplace( s, esc + ESCAPE_CHARS[ i ][ 0 ] + esc, ESCAPE_CHARS[ i ][ 1 ] );
                }
            }
        }
        return s;
    }

    /*******************************************************************************
     * Declare simple typed element
     * Parameters:
     * Returns: void
     ******************************************************************************/
    private static void xsdSimpleElement( IBContentHandlerWrapper xsdh, String name, Set hsDeclaredElements,
                                          boolean bRequired )
                                                             throws SAXException {
        // Names already declared are skipped and new ones recorded; with a null set every call
        // emits a declaration.
        if ( hsDeclaredElements != null ) {
            if ( xsdElementExists( name, hsDeclaredElements ) ) {
                return;
            }
            hsDeclaredElements.add( name );
        }
        // Optional elements get minOccurs "0" and maxOccurs "unbounded"; required ones pass null
        // for both.
        IBSchemaUtils.simpleElement( xsdh, name, "xsd:string", null, bRequired ? null
                                                                              : "0", bRequired ? null
                                                                                              : "unbounded" );
    }

    /*******************************************************************************
     * Start declare complex typed element
     * Parameters:
     * Returns: void
     ******************************************************************************/
    private static void startXsdComplexElement( IBContentHandlerWrapper xsdh, String name, Set hsDeclaredElements,
                                                boolean bRequired )
                                                                   throws SAXException {
        // Start and end of a complex declaration must answer this check the same way, or the
        // schema's sequence and complex type tags become unbalanced. The name is recorded only in
        // endXsdComplexElement, so on a first occurrence it is still unknown here and at its end.
        // With a null set it is always emitted, which is how the document root is written.
        if ( xsdElementExists( name, hsDeclaredElements ) ) {
            return;
        }

        IBSchemaUtils.startComplexElement( xsdh, name, bRequired ? null
                                                                : "0", bRequired ? null
                                                                                : "unbounded" );
        IBSchemaUtils.startSequense( xsdh, null, null );
    }

    /*******************************************************************************
     * End declare complex typed element
     * Parameters:
     * Returns: void
     ******************************************************************************/
    private static void endXsdComplexElement( IBContentHandlerWrapper xsdh, String name, Set hsDeclaredElements )
                                                                                                                 throws SAXException {
        // Recording the name when its declaration closes means every later segment or field with
        // that name produces no schema output. Through the prefix rule in xsdElementExists,
        // neither does any child of a recorded segment. Each segment type is therefore declared
        // from its first occurrence only.
        if ( hsDeclaredElements != null ) {
            if ( xsdElementExists( name, hsDeclaredElements ) ) {
            	return;
            }
            hsDeclaredElements.add( name );
        }

        IBSchemaUtils.endSequense( xsdh );
        IBSchemaUtils.endComplexElement( xsdh );
    }

    /*******************************************************************************
     * Checks whether element exists in the declared XSD elements list.
     * if element doesn't exist it checks whether its parent segment element exists.
     * Parameters: String name, Set hsDeclaredElements
     * Returns: boolean
     ******************************************************************************/
    static boolean xsdElementExists( String name, Set hsDeclaredElements ) {
        boolean b = false;
        int l = 0;
        // A name also counts as declared when the part before its first dot is recorded, so
        // "PID.5.1" counts once "PID" is in the set. Only the first dot matters: "PID.5" in the
        // set does not cover "PID.5.1". An empty name or a null set gives false.
        if ( !IBUtils.isEmpty( name ) && null != hsDeclaredElements ) {
            if ( hsDeclaredElements.contains( name ) ) {
                b = true;
            } else if ( -1 != ( l = name.indexOf( '.' ) ) ) {
                b = hsDeclaredElements.contains( name.substring( 0, l ) );
            }
        }
        return b;
    }

    /*******************************************************************************
     * Count dots in string
     * Parameters:
     * Returns: int
     ******************************************************************************/
    private static int countDots( String s ) {
        return countOccurs( s, "." );
    }

    /*******************************************************************************
     * Count occurances in string
     * Parameters:
     * Returns: int
     ******************************************************************************/
    private static int countOccurs( String s, String occur ) {
        int i = 0;
        if ( !IBUtils.isEmpty( s ) ) {
            // StringTokenizer treats occur as a set of delimiter characters and skips empty
            // tokens, so only separators between non-empty parts are counted. "PID.5.1" gives 2,
            // "a..b" gives 1 and "a." gives 0; null or empty input gives 0.
            i = Math.max( ( new StringTokenizer( s, occur ) ).countTokens() - 1, 0 );
        }
        return i;
    }

    /**
     * Rebuilds HL7 text from the XML layout hl7ToXml writes: a root, one element per segment, and
     * fields, components and subcomponents named by dotted numbers such as PID.5.1. Separators
     * come from the document's own MSH.1 and MSH.2.
     */
    private static class CustomContentHandler extends DefaultHandler {

        private final BufferedWriter mWriter;
        private boolean mTrimVals = false; // trim all XML values when this is true
        /**
         * These defaults are replaced by the MSH.2 values before the first other segment is
         * written.
         */
        private char[] mSeps = new char[ 3 ];
        private char mRepSep = '~';
        private char mEscChar = '\\'; // escape character
        private StringBuffer mLine = new StringBuffer();
        private int mLevel = -1;
        private String mElementName = null;
        private String mPrevElementName = null;
        private List mRowElements = new ArrayList();
        private String mRowElementName = null;
        private StringBuffer mElementContent = new StringBuffer();
        private boolean mInMaster = true;

        /*******************************************************************************
         * CustomContentHandler Constructor
         * Parameters: BufferedWriter writer, boolean trim - trim all XML values
         * Returns:
         ******************************************************************************/
        CustomContentHandler( BufferedWriter writer, boolean trim ) {
            this.mWriter = writer;
            this.mTrimVals = trim;
        }

        /*******************************************************************************
         * overrides the SAX startElement method, collecting start-element info
         * Parameters: parameter associated with the super.startElement(...) method
         ******************************************************************************/
        @Override
        public void startElement( String uri, String localName, String qName, Attributes attributes )
                                                                                                     throws SAXException {
            // The document root is at level 0, segments at 1, fields at 2, components at 3 and
            // subcomponents at 4; mLevel starts at -1 so the root lands on 0.
            mLevel++;
            mPrevElementName = mElementName;
            mElementName = qName;
            // Collects every name started in the current segment; isRepeating counts and consumes
            // entries, and the list is cleared when the segment ends.
            mRowElements.add( mElementName );
            if ( mLevel == 1 ) {
                mRowElementName = qName;
            }

            if ( sLog.isDebugEnabled() ) {
                sLog.debug( "startElement <" + qName + "> level= " + mLevel );
            }

            if ( mLevel == 1 ) { // current element is a segment element
                if ( MASTER_ELEMENT.equalsIgnoreCase( qName ) ) { // read the first segment element
                    mInMaster = true; // the master segment is always the first segment element in the message.
                }
            }

            // MSH writes its name together with MSH.2, so only other segments start their line
            // here.
            if ( mLevel == 1 && !mInMaster ) { // a new non-master segment starts
                mLine.append( mRowElementName ); // start the segment line with the segment name
            }
            // initialize element content
            mElementContent.setLength( 0 );
        }

        /*******************************************************************************
         * overrides the SAX characters method, collecting character information
         * Parameters: the parameters associated with the super.characters(...) method
         ******************************************************************************/
        @Override
        public void characters( char[] ch, int start, int length )
                                                                   throws SAXException {
            // get current element string representation
            String s = new String( ch, start, length );
            // trim irrelevant parts from string
            if ( s.indexOf( "\n" ) != -1 || s.indexOf( "\r" ) != -1 || s.indexOf( "\t" ) != -1 ) {
                // trim value from following characters: chr(9) chr(10) chr(13)
                s = s.trim();
            }
            // SAX may deliver one value in several calls, so chunks accumulate until the element
            // ends. A chunk containing a tab, CR or LF is trimmed, which reduces indentation
            // between elements to nothing. Other chunks keep their spaces unless trimming is on.
            mElementContent.append( s );
        }

        /*******************************************************************************
         * overrides the SAX endElement method, collecting end-element info
         * Parameters: the parameters associated with the super.endElement(...) method
         ******************************************************************************/
        @Override
        public void endElement( String uri, String localName, String qName )
                                                                            throws SAXException {
            if ( sLog.isDebugEnabled() ) {
                sLog.debug( "endElement <" + qName + "> mElementName:" + mElementName + ": "
                            + mElementContent.toString() );
            }
            // Only a leaf matches here, because mElementName is the element most recently started.
            // When a parent closes after its children nothing is appended, and the parent's name
            // becomes the previous name for the next sibling's separator choice.
            if ( mElementName.equalsIgnoreCase( qName ) ) {
                if ( mInMaster ) { // in master segment
                    if ( mLevel == 2 ) { // master segment elements are on level 2
                        // MSH.1 supplies the field separator. MSH.2 supplies the component,
                        // repetition, escape and subcomponent characters in that order, as in
                        // "^~\&", so it needs at least four characters. The line starts as
                        // "MSH|^~\&" when MSH.2 ends.
                        if ( MASTER_ELEMENT_SEP.equalsIgnoreCase( mElementName ) ) {
                            mSeps[ 0 ] = mElementContent.charAt( 0 );
                        } else if ( MASTER_ELEMENT_SEPS.equalsIgnoreCase( mElementName ) ) {
                            mSeps[ 1 ] = mElementContent.charAt( 0 );
                            mSeps[ 2 ] = mElementContent.charAt( 3 );
                            mRepSep = mElementContent.charAt( 1 );
                            mEscChar = mElementContent.charAt( 2 );
                            mLine.append( MASTER_ELEMENT ).append( mSeps[ 0 ] ).append( mElementContent );
                        }
                        // if not MSH.1 or MSH.2 disable concating element contents
                        else {
                            mInMaster = false;
                        }
                    }
                    // if not level 2 disable concating element contents
                    else {
                        // Any other MSH element, including components below level 2, ends this
                        // special handling, and it stays off until the next MSH segment starts.
                        mInMaster = false;
                    }
                }
                if ( !( mInMaster ) ) { // disable concating element contents when in master segment element tree
                    String s = mElementContent.toString();
                    if ( mTrimVals ) {
                        s = s.trim();
                    }
                    char sep = getSep();
                    // Every leaf, empty or not, adds a separator and its escaped text, so empty
                    // elements keep the positions of later fields.
                    mLine.append( sep ).append( espaceSpecialChars( s, mEscChar ) );
                }
            } else { // end element name with out previous start element name
                mElementName = qName;
            }

            // A segment ends at level 1; its line is written followed by the platform line
            // separator.
            if ( mLevel == 1 ) {
                // write the end line
                writeLine();
                mRowElements.clear();
            }
            mLevel--;
        }

        /*******************************************************************************
         * Return the appropriate separator for the current level
         * Parameters: none
         * Returns: char
         ******************************************************************************/
        private char getSep() {
            char s = ' ';
            if ( isRepeating() ) {
                s = mRepSep;
            } else {
                // diffPast holds the current name's dot count and diffPresent the previous name's.
                // At equal depth the index is dots+1-2: "PID.5.2" after "PID.5.1" gives 1, the
                // component separator, and "PID.6" after "PID.5" gives 0, the field separator. A
                // current name deeper than the previous one always takes the field separator, e.g.
                // "PID.5.1" after "PID.4", or the first field after the segment name. When the
                // previous name is deeper, the nesting level decides (2 field, 3 component).
                // Results below 2 clamp to index 0.
                int diffPast = countDots( mElementName );
                int diffPresent = countDots( mPrevElementName );
                int index = ( diffPresent > diffPast ) ? mLevel
                                                      : diffPresent + 1;
                index = ( diffPresent < diffPast ) ? 2
                                                  : index;
                index = ( index < 2 ) ? 0
                                     : ( index - 2 );
                s = mSeps[ index ];
            }
            return s;
        }

        /*******************************************************************************
         * Return whether the current element is part of an HL7 repeating structure
         * Assumption:
         * => HL7 repeating structure is defined by:
         * 1. continuous occurrence (more than one) of the same, similarly named and identified element.
         * 2. a continuous occurrence of more than one, similarly started with prefix, qualified level 0 element.
         * Parameters: none
         * Returns: boolean
         ******************************************************************************/
        private boolean isRepeating() {
            // Example: for a repeated field with components, the second <PID.3> puts that name
            // into mRowElements twice. Its first component is then preceded by the repetition
            // separator, and removing one occurrence sends the next component back to the
            // component separator, giving "a^b~c^d". A plain repeated text field is caught by the
            // first test, because its name equals the previous element's.
            boolean b = false;
            if ( mElementName.equalsIgnoreCase( mPrevElementName ) ) {
                b = true;
                mRowElements.remove( mElementName );
            } else {
                String s = getLevel0AncestorElement( mElementName );
                if ( s != null && 1 < countContained( mRowElements, s ) ) {
                    b = true;
                    mRowElements.remove( s );
                }
            }
            return b;
        }

        /*******************************************************************************
         * Return the number of level 1 items prefixed with the particular level 0 element
         * Parameters: List l, String levelZeroElements
         * Returns: int
         ******************************************************************************/
        private int countContained( List l, String levelZeroElements ) {
            int n = 0;
            if ( l.contains( levelZeroElements ) ) {
                for ( Iterator i = l.iterator(); i.hasNext(); ) {
                    if ( levelZeroElements.equalsIgnoreCase( ( String )i.next() ) ) {
                        n++;
                    }
                }
            }
            return n;
        }

        /*******************************************************************************
         * Return level "0" element that is a parent of elementName or the same element
         * Parameters: String elementName
         * Returns: String
         ******************************************************************************/
        private String getLevel0AncestorElement( String elementName ) {
            // Cuts the name before its second dot, so "PID.5.1" becomes "PID.5". A name with one
            // dot is returned unchanged and a name without dots gives null.
            String s = null;
            if ( -1 != elementName.indexOf( "." ) ) {
                s = elementName;
            }
            int ind2 = -1;
            int ind = elementName.indexOf( "." );
            if ( ind != -1 ) {
                ind2 = elementName.indexOf( ".", ind + 1 );
            }
            if ( ind2 != -1 ) {
                s = elementName.substring( 0, ind2 );
            }
            return s;
        }

        /*******************************************************************************
         * If not empty, write the HL7 segment line to the output file
         * Parameters: none
         * Returns: void
         ******************************************************************************/
        private void writeLine() {
            // An empty line is skipped, and the buffer is cleared only after a successful write.
            // The exception thrown here is unchecked, since writeLine declares none, and it stops
            // the parse.
            if ( !IBUtils.isEmpty( mLine ) ) {
                try {
                    mWriter.write( mLine.toString() );
                    mWriter.newLine();
                    mLine.delete( 0, mLine.length() );
                } catch ( Exception e ) {
                    if ( sLog.isErrorEnabled() ) {
                        sLog.error( e );
                    }
                    throw new IBRTException( -12, e );
                }
            }
        }
    }
}
