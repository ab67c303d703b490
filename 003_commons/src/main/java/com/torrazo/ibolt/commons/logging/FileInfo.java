package com.torrazo.ibolt.commons.logging;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * This class is used to get the information related to a file.
 */
public class FileInfo {
  /**
   * Gives the size of a file in kb.
   * @param fileName
   * @return String representing the size of the file.
   */
  public static String getFileSize(String fileName) {
    // Returns an empty string when the file does not exist.
    String fileSize = "";
    // Checking whether the valid argument has been passed or not
    if (!fileName.equalsIgnoreCase(null) || !fileName.equalsIgnoreCase("")) {
      File f = new File(fileName);

      // Checking whether the specified path exists or not
      if (f.exists()) {
        // Integer division rounds down, so 1500 bytes gives "1KB" and 1023 bytes gives "0KB".
        fileSize = (f.length()) / 1024 + "KB";
      }
    }
    return fileSize;
  }

  /**
   * Gives creation date of a file;
   * @param fileName
   * @return String representing creation date of a file.
   */
  public static String getFileCreationDate(String fileName) {
    String command = "";
    String FileCreationDate = "";

    // Any exception, including an I/O failure while reading the attributes, gives null and is not
    // rethrown.
    try {
      /*
       * Checking whether the valid argument was passed in or not
       */
      if (fileName.equalsIgnoreCase(null) && fileName.equalsIgnoreCase(""))
        return null;

      File file = new File(fileName);

      /*
       * Checking whether the specified path existed or not
       */

      if (file.exists()) {
        BasicFileAttributes attrs = Files.readAttributes(file.toPath(),
            BasicFileAttributes.class);
        // Uses the short style of the default locale, so the text depends on the JVM's locale.
        FileCreationDate = DateFormat.getDateInstance(DateFormat.SHORT).format(
            new Date(attrs.creationTime().toMillis()));
        return FileCreationDate;
      }

      else
        return null;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Gives last accessed date of a file;
   * @param fileName
   * @return null
   */
  public static String getLastFileAccessDate(String fileName) {
    // Always returns null.
    return null;
  }

  // Gives last modified date of a file;
  /**
   * Gives last modified date of a file
   * @param fileName
   * @return String representing the last modified date of a file
   */
  public static String getLastFileModifiedDate(String fileName) {
    String lastFileModifiedDate = "";
    if (!fileName.equalsIgnoreCase(null) || !fileName.equalsIgnoreCase("")) {
      File f = new File(fileName);
      if (f.exists()) {
        // Uses the default (medium) style of the default locale; the result stays an empty string
        // if the file is missing.
        lastFileModifiedDate = DateFormat.getDateInstance().format(
            new java.util.Date(f.lastModified()));
      }
    }

    return lastFileModifiedDate;
  }
}
