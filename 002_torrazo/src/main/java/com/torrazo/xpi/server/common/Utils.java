package com.torrazo.xpi.server.common;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.mozilla.intl.chardet.nsDetector;

/**
 * Utility class
 */
public final class Utils {
  /*********************************************************************************************
   * Utilities
   **********************************************************************************************/
  static final long[] date_day_tab = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365 };

  /**
   * 400 * 365 + 97 leap days. The Gregorian calendar repeats exactly after this many days.
   */
  static final long DAYSINFOURCENT = 146097;
  /**
   * 100 * 365 + 24, because a plain century lacks the leap day of its hundredth year.
   */
  static final long DAYSINCENTURY = 36524;
  /**
   * 4 * 365 + 1.
   */
  static final long DAYSINFOURYEAR = 1461;
  static final long DAYSINYEAR = 365;
  /**
   * This is the longest month. Dividing a day-of-year by it gives a month guess that is never too
   * high and at most one too low.
   */
  static final long DAYSINMONTH = 31;

  static final long DATE_BUDDHIST_GAP = 543;
  
  public static final String GROUP_ENV_KEY = "LOOKUPGROUPS";
  public static final String LOCATORS_ENV_KEY = "LOOKUPLOCATORS";
  public static final String IBOLT_HOME_KEY = "com.torrazo.ibolt.home";
  public static final int ONE_SECOND = 1000; //One second
  public static final int ONE_MINUTE = 1000 * 60; //One minute

  /**
   * Convert a string to an enum.
   * @param <T>
   * @param enumeration
   * @param value
   * @param ignoreCase
   * @return
   */
  public static <T extends Enum<T>> T resolveEnumFromString(Class<T> enumeration, String value, boolean ignoreCase) {
    if(ignoreCase) {
      for (T enumValue : enumeration.getEnumConstants()) {
        // The value is trimmed but must not be null. The first constant in declaration order that
        // matches wins.
        if (enumValue.name().equalsIgnoreCase(value.trim())) {
          return enumValue;
        }
      }
      throw new IllegalArgumentException("value '" + value + "' cannot be resolved into Enum " + enumeration.getName());
    }
    else {
      // This lookup is case-sensitive, and an unknown name throws IllegalArgumentException from
      // Enum.valueOf.
      return Enum.valueOf(enumeration, value.trim());
    }    
  }

  /**
   * Return the current method's name (the method that called this method).
   * @return
   */
  public static String getCurrentMethodName() {
    String returnedValue = null;
    try {
      StackTraceElement[] frames = Thread.currentThread().getStackTrace();
      // Frame 0 is getStackTrace, frame 1 is this method and frame 2 is its caller. A shorter
      // stack throws and yields "N/A".
      returnedValue = frames[2].getMethodName();
    }
    catch (Exception ex) {
      returnedValue = "N/A";
    }

    return returnedValue;
  }

  /**
   * Return the caller's caller method name.
   * @return
   */
  public static String getCallerMethodName() {
    String returnedValue = null;
    try {
      StackTraceElement[] frames = Thread.currentThread().getStackTrace();
      // Frame 3 is one level above the caller.
      returnedValue = frames[3].getMethodName();
    }
    catch (Exception ex) {
      returnedValue = "N/A";
    }

    return returnedValue;
  }

  /**
   * Return a throwable object's stack as a string.
   * @param throwable
   * @return
   */
  public static String getStackTrace(Throwable throwable) {
    
    String stackTraceAsString = "";
    
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw, true);
    // A null throwable throws NullPointerException here.
    throwable.printStackTrace(pw);
    pw.flush();
    sw.flush();
    stackTraceAsString = sw.toString();
    pw.close();
    try {
      sw.close();
    }
    catch (IOException ex) { ex.printStackTrace(); }
    
    return stackTraceAsString;
  }

  /**
   * DBG debug prompt
   * @param msg
   */
  @Deprecated
  public static void DBG_Read(String msg) {
    System.out.println(msg);
    try {
      // Blocks until a byte arrives on standard input.
      System.in.read();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Convert any java object to a byte array (of the object).
   * @param obj
   * @return
   */
  public byte[] toByteArray(Object obj) {
    byte[] bytes = null;            
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {            
        ObjectOutputStream oos = new ObjectOutputStream(bos);             
        oos.writeObject(obj);
        oos.flush();               
        oos.close(); 
        bos.close();
        bytes = bos.toByteArray();             
    }
    catch(IOException ex) {
      Logger.logMessage(LogLevel.LEVEL_ERROR, LogModules.GENERAL, "toByteArray", ex, 0);
    }
    return bytes;
  }
  
  /**
   * Convert a byte array to an object.
   * @param bytes
   * @return
   */
  public Object toObject(byte[] bytes) {
    Object obj = null;           
    try {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ObjectInputStream ois = new ObjectInputStream(bis); 
        obj = ois.readObject();
    } 
    catch(IOException ex) {
      Logger.logMessage(LogLevel.LEVEL_ERROR, LogModules.GENERAL, "toObject(from ByteArray)", ex, 0);
    }
    catch(ClassNotFoundException ex) {
      Logger.logMessage(LogLevel.LEVEL_ERROR, LogModules.GENERAL, "toObject(from ByteArray)", ex, 0);
    }
       
    return obj;
  }

  /**
   * Returns true if string is: null or empty.
   * @param string
   * @return
   */
  public static boolean isEmpty(String string) {
        return string == null || string.isEmpty();
  }

  /**
   * Returns true if string is: null or empty or blank (prefix+postfix whitespaces).
   * @param string
   * @return
   */
  public static boolean isEmptyOrBlank(String string) {
        // isEmpty runs first, so trim is never called on null.
        return isEmpty(string) || isEmpty(string.trim());
  }
  
  /**
   * Gets rid of quotation marks.
   * @param src the string from which the quotation marks should be removed.
   * @return a new string that does not contain quotation marks.
   */
  public static String ensureNoQuotes(String src) {
    if (src == null) {
      return null;
    }
    String res = src;
    // Only the text between the first and last double quote is kept, so a"b"c becomes b and ""
    // becomes empty. With fewer than two quotes the string is returned as is.
    int quotesIndex = src.indexOf('"');
    if (quotesIndex >= 0) {
      int quotesEnd = src.lastIndexOf('"');
      if (quotesEnd > quotesIndex) {
        res = src.substring(quotesIndex + 1, quotesEnd);
      }
    }
    return res;
  }

  /**
   * Adds specific time interval to the current date and represents the calculated date as java Date object.
   * For example type can be Calendar.YEAR, Calendar.MONTH, Calendar.DATE - the function will add
   * number years, months or days to the current date.
   * @param type
   * @param number
   * @return New calculated date
   */
  public static Date getDateCalculated(int type, int number) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(new Date());
    cal.add(type, number);
    return cal.getTime();
  }
  
  public static Date fromMagicDate(long date)
  {
    long day = 0;
    long year = 0;
    long month = 0;

    // Zero and negative values stand for no date and give null.
    if (date <= 0)
    {
      day = 0;
      year = 0;
      month = 0;
      return null;
    }
    
    // Day 1 is January 1, 0001, so making the count zero-based lets whole 400-, 100-, 4- and
    // 1-year blocks be divided out in turn.
    date --; // Count days from jan 1. 0001
    
    long cent4 = date / DAYSINFOURCENT;
    date -= cent4 * DAYSINFOURCENT;
    
    long cent = date / DAYSINCENTURY;  // 100 years - 36524 days
    // The last day of a 400-year block (offset 146096) divides to 4 centuries. Capping at 3 keeps
    // it as December 31 of the fourth century, which holds the extra leap day.
    if (cent > 3) cent = 3;
    date -= cent * DAYSINCENTURY;
    long year4 = date / DAYSINFOURYEAR; // 4 years - 1461 days
    date -= year4 * DAYSINFOURYEAR;
    year = date / DAYSINYEAR;
    // The same cap applies to the last day of a 4-year block (offset 1460 / 365 = 4), which
    // belongs to its leap year.
    if (year > 3) year = 3;
    date -= year * DAYSINYEAR;
    year = cent4 * 400 + cent * 100 + year4 * 4 + year + 1;

    long leapyear = 0;
    if (((year%4 == 0) && (year%100 != 0)) || (year%400 == 0 )) leapyear = 1;

    // Correction to the month/day counts is normal year.
    // In a leap year day/month is bigger by one day after dates
    // February 29 and later.
    // Actually the date_day_tab[] are subtracting days for some
    // month combinations.
    month = date/DAYSINMONTH + 1;
    // date_day_tab holds the days before each month in a common year. Index 12 (365) is reached
    // only when offset 365 in a leap year guesses month 12.
    day = date_day_tab[(int)month];

    // In a leap year every month from February on ends one day later.
    if ( (leapyear!=0) && (month>1) ) day++;
    // An offset at or past the end of the guessed month means the guess was one too low.
    if ( date>=day ) month++;
    else {
      day = date_day_tab[(int)month-1]; // Prev month

      // The start of the previous month moves only for months after February.
      if ( (leapyear!=0) && (month>2) ) day++;
    }

    // Worked example: value 60 gives offset 59 in year 1. The guessed month 2 ends at 59, so month
    // becomes 3 and day is 59 - 59 + 1 = 1, which is March 1, 0001. Value 1 gives January 1, 0001.
    day = date - day + 1;

    //Must set January to 0 max is set to 11....
    
    Calendar cal = Calendar.getInstance();
    
    // Calendar months are zero-based. set(y, m, d) leaves the current time of day in the hour,
    // minute, second and millisecond fields.
    cal.set((int)year, (int)month-1, (int)day);
    Date retDate = new Date(cal.getTimeInMillis());
    return retDate;
  }
  
  public static void showMessage()
  {
    showMessage("DEBUG");
  }

  public static void showMessage(String message)
  {
    // Opens a modal dialog with no parent and blocks until it is closed, so a display is needed.
    JOptionPane.showMessageDialog(null, message);
  }
  
  /**
   * Takes seconds since midnight in local time. For example, 3725 gives 01:02:05 on today's date,
   * with the current milliseconds kept. Zero and negative values give null, so midnight itself
   * yields null.
   */
  public static Date fromMagicTime(int time)
  {
    int hour; 
    int minute;
    int second;
    
    if (time <= 0) return null;
    hour = time/3600;
    time -= hour * 3600;
    minute = time/60;
    second = time - minute * 60;

    Calendar cal = Calendar.getInstance();
    
    cal.set(Calendar.HOUR_OF_DAY,hour);
    cal.set(Calendar.MINUTE,minute);
    cal.set(Calendar.SECOND,second);

    return new Date(cal.getTimeInMillis());
  }
  
  /**
   * Returns the time only part of the given Date object,
   * according to the local-default timezone.
   * @param time
   * @return
   */
  public static Integer toMagicTime(Date time)
  {
    // Inverse of fromMagicTime. The result is seconds since local midnight, from 0 to 86399, and
    // the date part is ignored.
    Calendar cal = Calendar.getInstance();
    cal.setTime(time);
    int hour = cal.get(Calendar.HOUR_OF_DAY);
    int min  = cal.get(Calendar.MINUTE);
    int sec  = cal.get(Calendar.SECOND);
    
    return new Integer((int)(hour*3600 + min*60 + sec));
  }


  /**
   * Inverse of fromMagicDate in the default time zone. January 1, 0001 gives 1, and March 1, 0001
   * gives 59 + 1 = 60.
   */
  public static Long toMagicDate(Date date) {
    try {
      long LeapYear = 0;
      long doy = 0;
      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      long year = cal.get(Calendar.YEAR);
      long month = cal.get(Calendar.MONTH) + 1  ;
      long day = cal.get(Calendar.DATE);
      long Cent4, Cent, Year4, PrevDays, CurrDays;

      // Leap status is taken from the real year, before the year is made zero-based.
      if (((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0)) {
        LeapYear = 1;
      }

      // All-zero parts give 0, meaning no date. Any other zero part, or a month above 12, gives
      // 1000000000.
      if ((day == 0) && (month == 0) && (year == 0)) {
        return new Long(0);
      } else if ((day == 0) || (month == 0) || (year == 0) || (month > 12)) {
        return new Long(1000000000);
      } else {

        year -= 1; // Count days from jan 1. 0001

        Cent4 = year / 400;
        year -= Cent4 * 400;
        Cent = year / 100; // 100 years - 36524 days
        year -= Cent * 100;
        Year4 = year / 4; // 4 years - 1461 days
        year -= Year4 * 4;

        PrevDays = date_day_tab[(int) month - 1]; // Days before this month
        CurrDays = date_day_tab[(int) month];

        // In a leap year, February and later end a day later, and only months after February also
        // start a day later.
        if ((LeapYear != 0) && (month > 1)) {
          CurrDays += 1; // Correction .

          if (month > 2) {
            PrevDays += 1; // Correction .
          }
        }

        // A day past the month length, such as February 29 in a common year, gives 1000000000.
        if (day > (CurrDays - PrevDays)) {
          return new Long(1000000000);
        } else {
          doy = PrevDays + day;
        }

        return new Long(
            (Cent4 * DAYSINFOURCENT) + (Cent * DAYSINCENTURY) + (Year4 * DAYSINFOURYEAR) + (year * DAYSINYEAR)
            + doy);
      }
    } catch (Throwable th) {
      // Any failure, including a null date, prints the trace and returns 0.
      th.printStackTrace();
    }
    return new Long(0);
  }

  /**
   * Extract variable name from full string.
   * For example, for string: 008572.LocalParam.ResultVar = SetParam('ResultVar',ResultVar.Value)
   * the function will return ResultVar.
   * @param fullString
   * @return
   */
  public static String extractVariableName(String fullString) {
    if (fullString != null) {
      int firstOccur = fullString.indexOf("'");
      int lastOccur = fullString.lastIndexOf("'");
      // Takes the text between the first and last apostrophe. With fewer than two apostrophes,
      // substring throws StringIndexOutOfBoundsException.
      return fullString.substring(firstOccur + 1, lastOccur);
    }
    return null;
  }


  /**
   * Determine scope type of variable through its full string description.
   * @param fullString
   * @return
   */
  public static String extractVariableScope(String fullString) {

    // This is checked before the prefixes, so SetParam or GetParam anywhere in the string wins. A
    // null string throws.
    if (fullString.contains("SetParam") || fullString.contains("GetParam")) {
      return "L";
    }
    if (fullString.startsWith("SharedValSet") || fullString.startsWith("SharedValGet")) {
      return "G";
    }
    //no scope - task, program or global variable
    return "";
  }

  public static void printSystemProperties() {
    Properties properties = System.getProperties();
    for (Map.Entry<Object, Object> property : properties.entrySet()) {
      System.out.println(property.getKey() + " = " + property.getValue());
    }
  }
  
  public static String criteria(String criteria) {
    return String.format("Criteria:[%s]", criteria);
  }
  
  /*A private static final SimpleDateFormat field for formatting time information*/
  private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
  public static String formatTime(Date date) {
    // SimpleDateFormat keeps mutable state, so the shared instance is locked while formatting.
    synchronized (TIME_FORMAT) {
      return TIME_FORMAT.format(date);
    }
  }

  /*A private static final SimpleDateFormat field for formatting date information*/
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
  public static String formatDate(Date date) {
    synchronized (DATE_FORMAT) {
      return DATE_FORMAT.format(date);
    }
  }
  
  public static void sleep(long interval) {
    try {
      // An interrupt ends the sleep early. It is only printed and the method returns normally.
      Thread.sleep(interval);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /*
   * Handling data upload: precise UTF-8 detection algorithm
   */
  public static final String UTF_8 = "UTF-8";
  public static final String UNICODE = "UTF-16";

  /**
   * Returns whether byte array is valid UTF-8 data
   * @param input - byte array input
   * @return true if data is valid UTF-8
   */

  public static Boolean isValidUTF8(byte[] input) {
    // A new decoder reports malformed or unmappable input by throwing, so any invalid sequence
    // yields false. An empty array yields true.
    CharsetDecoder cs = Charset.forName(UTF_8).newDecoder();
    try {
      cs.decode(ByteBuffer.wrap(input));
    } catch (CharacterCodingException e) {
      return false;
    }
    return true;
  }

  /**
   * Returns the data type of byte array
   * @param argv - byte array input
   * @return B- binary, U- UTF16, A- ASCII, 8 - UTF8
   */

  public static String getBlobDataType(byte[] argv) {
    final int len;
    String type = "";

    try {
      len = argv.length;

      nsDetector det = new nsDetector(len);

      det.HandleData(argv, len);
      det.DataEnd();
      String[] s = det.getProbableCharsets();

      boolean isAscii = det.isAscii(argv, len);
      if (!isAscii && s.length > 0 && s[0].startsWith("windows")) {// one weakness of the detection algorithm based on
                                                                   // the absence
        isAscii = true; // of 0x00 that hinders with single byte unicode detection
      }

      // TODO: Check if det.isUTF8(argv, 0) can be used for detection
      boolean isUTF8 = isValidUTF8(argv);

      boolean isUTF16 = false;
      boolean isBinary = false;

      // The binary and UTF-16 checks run only when the ASCII and UTF-8 verdicts agree. Otherwise
      // the result is "A" or "8" from those verdicts alone.
      if ((isAscii && isUTF8) || (!isAscii && !isUTF8)) {

        for (int i = 0; i < s.length; i++) {
          // "nomatch" among the probable charsets marks the data as binary.
          if (s[i].equals("nomatch")) {
            isBinary = true;
            break;
          }
        }
        if (!isBinary) {
          for (int i = 0; i < len; i++) {
            byte bt = argv[i];
            // Any zero byte, or any byte with the high bit set, is taken as UTF-16.
            if (bt <= 0) {
              isUTF16 = true;
              break;
            }
          }
        }
      }
      // Precedence is binary, UTF-16, ASCII, then UTF-8. If none holds, the result stays empty.
      if (isBinary)
        type = "B";
      else if (isUTF16)
        type = "U";
      else if (isAscii)
        type = "A";
      else if (isUTF8)
        type = "8";

    } catch (Exception e) {
      // Any exception, including one from a null array, classifies the data as binary.
      type = "B";
    }

    return type;

  }
  
  /**
   * Receives byte-array, and returns true if byte stream is ascii
   * @param bytes - reads a byte from the beginning of stream.
   * @return
   * @throws IOException
   */
  private static boolean isAsciiText(byte[] bytes) throws IOException {
    int x = 0;
    short bin = 0;
    char lastIt = 0;

    for (final byte thisByte : bytes) {
      final char it = (char) thisByte;
      // count anything that isn't whitespace and is iso control as binary
      if (Character.isWhitespace(it) == false && Character.isISOControl(it)) {
        bin++;
      }
      // Dont count 0 unless its got a load of other bytes as well
      if (((byte) lastIt) == 0 && ((byte) it != 0)) {
        bin--;
      }

      // Store the char
      lastIt = it;
   
      // Stop if we reach 5 or more bins, as we are looking for plain text
      if (bin >= 5) {
         return false;
       }
   
      x++;
  }

   // Probably its ascii then
   return true;
  }
  /**
   * On upload of data via SOAP request- incoming MIME content should be retrieved from XML stream and saved to disk for
   * further detection processing.
   * 
   * @param filename - full path filename
   * @return data type as String
   * @throws IOException
   */
  public static String getFileDataType(String filename) throws IOException {
    String type = null;
    File file = new File(filename);
    FileInputStream fileInputStream = new FileInputStream(file);
    Long length = file.length();
    // The whole file is read into one array sized from its length.
    byte[] data = new byte[length.intValue()];
    fileInputStream.read(data);
    fileInputStream.close();     
    type = getBlobDataType(data);       
    return type;
  }

  /**
   * converting xml file to XMLEventReader using file stream and Unicode-16 or UTF-8
   * @param xmlFilePath:
   *          xml file path
   * @return XMLEventReader for successful conversion , throw exception if conversion failed
   * @throws XMLStreamException
   */
  public static XMLEventReader convertXMLfileToXMLEventReader(String xmlFilePath, String fileEncoding)
      throws FileNotFoundException, XMLStreamException {
    XMLEventReader reader;
    XMLInputFactory inputFactory = XMLInputFactory.newInstance();
    // External entities are not resolved while reading.
    inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    reader = null;

    // Encoding names match case-insensitively after trimming. Any other name lets the factory
    // detect the encoding itself, and a null name throws.
    if (fileEncoding.trim().equalsIgnoreCase(UTF_8)) {
      reader = inputFactory.createXMLEventReader(new FileInputStream(xmlFilePath), UTF_8);
    } else if (fileEncoding.trim().equalsIgnoreCase(UNICODE)) {
      reader = inputFactory.createXMLEventReader(new FileInputStream(xmlFilePath), UNICODE);
    } else {
      reader = inputFactory.createXMLEventReader(new FileInputStream(xmlFilePath));
    }
    return reader;
  }

  /**
   * -first- try to convert to UTF-8
   * if (fails) -Second- try to convert to UNICODE
   * @param xmlFilePath
   * @return XMLEventReader after conversion
   * @throws FileNotFoundException
   *           : cannot find the xmlFilePath path.
   * @throws XMLStreamException
   *           : conversion fail.
   */
  public static XMLEventReader convertConfigXMLFile(String xmlFilePath) throws FileNotFoundException, 
      XMLStreamException {

    XMLEventReader reader = null;
    boolean isSucceeded = false;

    try {
      // UTF-8 is tried first, and UTF-16 only after an XMLStreamException.
      reader = convertXMLfileToXMLEventReader(xmlFilePath, UTF_8);
      isSucceeded = true;
    } catch (FileNotFoundException e) {
        // A missing file is rethrown at once, so no second attempt is made.
        throw new FileNotFoundException("The projectStartup.xml file not found. \n" + e.toString());
    } catch (XMLStreamException e) {
      isSucceeded = false;
    }
    
    if (!isSucceeded) {
      try {
        reader = convertXMLfileToXMLEventReader(xmlFilePath, UNICODE);
      } catch (FileNotFoundException e) {
      } catch (XMLStreamException e) {
          throw new XMLStreamException("The conversion of projectStartup.xml file didn't succeed\n", e);
      }
    }
    return reader;
  }
}
