package com.torrazo.ibolt.commons.util;

import com.torrazo.ibolt.commons.exception.IBRTException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Utilities for File management.
 */
public final class IBFilesUtils {

    /**
     * Value returned when no checksum could be computed.
     */
    public static final long NO_CHECKSUM_VALUE = -1;

    /**
     * Only static helpers; this class is never instantiated.
     */
    private IBFilesUtils() {
    }

    /**
     * Default buffer size (10 K).
     */
    public static final int BUFFER = 1024 * 10;

    /**
     * Maximum number of files kept open at once while concatenating.
     */
    private static final int MAX_FILE_OPEN_COUNT = 100;

    /**
     * Index 0 matches any string that contains "/", "\" or their URL-encoded forms %2F / %5C.
     * Index 1 matches two dots (literal or %2E) followed by such a separator. (?i) makes the
     * encoded forms match in either case.
     */
    private static Pattern[] sContainsRelativePathRE = {
            Pattern.compile("(?i).*((?:%2F)|(?:%5C)|\\\\|/){1}.*"),
            Pattern.compile("(?i).*(\\.|(?:%2E)){2}((?:%2F)|(?:%5C)|\\\\|/){1}.*"), };

    /**
     * Receives a filemask (*.* or ?re.log or anykindoffile.exe) and transfer it to
     * REGEX syntax
     *
     * @param filemask
     * @return a REGEX compatible pattern string
     */
    public static String filemaskToPattern(String filemask) {
        String pattern;

        // Dots must be escaped before "*" and "?" are replaced; otherwise the "." inserted by
        // those replacements would be escaped too. Example: "*.log" becomes ".*\.log".
        pattern = IBStringUtils.searchReplace(filemask, ".", "\\.");
        pattern = IBStringUtils.searchReplace(pattern, "*", ".*");
        // "?" becomes ".?", which matches zero or one character. For example, "?re.log" also
        // matches "re.log".
        pattern = IBStringUtils.searchReplace(pattern, "?", ".?");

        return pattern;
    }

    /**
     * Copies the entire content of a directory to another directory. See
     * <code>copydir(String, String, boolean)</code> for details on the behavior of
     * this directory.
     */
    public static boolean copydir(String src, String dest) {
        return copydir(src, dest, false);
    }

    /**
     * Copies the entire content of a directory to another directory optionally
     * recursing the source directory.
     */
    public static boolean copydir(String src, String dest, boolean recurse) {
        return copydir(src, dest, recurse, false);
    }

    /**
     * Copies the entire content of a directory to another directory optionally
     * recursing the source directory creating the dest directory and overwriting
     * files if needed.
     */
    public static boolean copydir(String src, String dest, boolean recurse, boolean overwrite) {
        File srcDir = new File(src);

        if (!srcDir.exists() || !srcDir.isDirectory())
            return false;

        File destDir = new File(dest);
        // With overwrite false an existing destination stops the whole copy before anything is
        // written.
        if (destDir.exists() && !overwrite)
            return false;

        return copydir(srcDir, destDir, recurse, overwrite);
    }

    /**
     * Internal routine to copy the content of a directory.
     *
     * @param srcDir
     * @param destDir
     * @param recurse
     * @return true if the content of the directory was copied successfully.
     */
    protected static boolean copydir(File srcDir, File destDir, boolean recurse, boolean overwrite) {
        boolean result = true;

        try {
            destDir.mkdirs();

            File[] files = srcDir.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    String srcFile, destFile;

                    srcFile = files[i].getCanonicalPath();
                    destFile = destDir.getCanonicalPath() + File.separator + files[i].getName();
                    // Because of short-circuit evaluation, no further files are copied after the
                    // first failure, and the method returns false.
                    result = result && copy(srcFile, destFile, overwrite);
                } else if (files[i].isDirectory() && recurse) {

                    File dest = new File(destDir.getCanonicalPath() + File.separator + files[i].getName());

                    result = result
                            && copydir(files[i].getCanonicalFile(), dest.getCanonicalFile(), true, overwrite);
                }
            }
        } catch (IOException e) {
            result = false;
        }

        return result;

    }

    /**
     * Remove a directory from the specified path.
     *
     * @param dirname the name of the directory to remove from the filesystem.
     */
    public static void rmdir(String dirname) {
        rmdir(new File(dirname));
    }

    public static void rmdir(String dirname, boolean recursive) {
        if (recursive) {
            rmdirRecursive(dirname);
        } else {
            rmdir(dirname);
        }
    }

    public static void rmdir(File fdirname, boolean recursive) {
        if (recursive) {
            rmdirRecursive(fdirname);
        } else {
            rmdir(fdirname);
        }
    }

    public static void rmdir(File fdirname) {
        if (fdirname != null && fdirname.isDirectory()) {
            // Only direct children are deleted. A non-empty subdirectory survives, and then the
            // directory itself is not removed either; there is no report of this.
            File list[] = fdirname.listFiles();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    list[i].delete();
                }
            }
            fdirname.delete();
        }

    }

    private static void rmdirRecursive(File fdirname) {
        if (fdirname != null) {
            // Children are deleted before the directory itself, depth first. A regular file passed
            // in is simply deleted, because listFiles returns null for it.
            File list[] = fdirname.listFiles();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    if (list[i].isDirectory()) {
                        rmdirRecursive(list[i]);
                    } else if (list[i].isFile()) {
                        list[i].delete();
                    }
                }
            }
            fdirname.delete();
        }
    }

    private static void rmdirRecursive(String dirname) {
        rmdirRecursive(new File(dirname));
    }

    /**
     * Reads the content of a file into a StringBuffer. The encoding used is the
     * one returned by <code>IBI18nUtils.getFileEncoding()</code>.
     *
     * @param path
     * @return StringBuffer with the content of the file.
     */
    public static StringBuffer read(String path) {
        return read(path, null);
    }

    /**
     * Reads the content of a file into a StringBuffer. The encoding used is the one
     * specified.
     *
     * @param path
     * @param encoding The encoding to be used in reading the file: null - will cause
     *                 a call to
     *                 IBI18nUtils.getFileEncoding(); otherwise, the given string
     *                 will be used as the encoding
     * @return StringBuffer with the content of the file
     */
    public static StringBuffer read(String path, String encoding) {
        StringBuffer content = new StringBuffer("");
        BufferedReader reader = null;

        try {
            if (encoding == null) {
                encoding = IBI18nUtils.getFileEncoding();
            }
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), encoding));
            String line = new String();

            while ((line = reader.readLine()) != null) {
                // Every line ends with "\n" whatever the file used, so CRLF becomes LF, and a last
                // line without a terminator gains one.
                content.append(line).append("\n");
            }
            reader.close();
        } catch (IOException ioe) {
            throw new IBRTException(ioe);
        }

        return content;
    }

    /**
     * Writes a string to the filesystem.
     *
     * @param path
     * @param content the string to write to the specified filesystem
     *                destination
     */
    public static void write(String path, String content) {

        write(path, content, false);
    }

    private static void write(String path, String content, boolean append) {
        PrintWriter writer = null;

        try {

            BufferedReader reader = new BufferedReader(new StringReader(content));
            String line = "";
            writer = new PrintWriter(new BufferedWriter(new FileWriter(path, append)));

            // println uses the platform line separator, so the file always ends with one. Empty
            // content creates or keeps an empty file (or adds nothing when appending).
            while ((line = reader.readLine()) != null)
                writer.println(line);

            writer.close();
        } catch (IOException ioe) {
            throw new IBRTException(ioe);
        }
    }

    /**
     * Performs a fast memory to fs transfer of a string to a file with no
     * caching mechanism. Use this method only for small strings only!
     * <br>
     * The character encoding is the platform default encoding.
     * If the file behind the path exists the content of the string will be
     * appended.
     *
     * @param path
     * @param content string to write at the end of the file path.
     */
    public static void append(String path, String content) {
        write(path, content, true);
    }

    /**
     * Copy a file from one filesystem to another. If the destination file already
     * exists, it is replaced only when <code>overwrite</code> is true.
     *
     * @param src       the filepath to copy from
     * @param dest      the filepath to copy to
     * @param overwrite an indication wether to overwrite the destination file
     * @return true if the copy was succesfull without errors.
     */
    public static boolean copy(String src, String dest, boolean overwrite) {

        File destination = new File(dest);
        // The destination is deleted only when there is a source file to replace it with. When
        // overwrite is false and the destination exists, the method returns false without copying.
        if (destination.exists() && overwrite) {
            File source = new File(src);
            if (source.exists() && source.isFile()) {
                destination.delete();
            }
        } else if (destination.exists() && !overwrite) {
            return false;
        }

        return copy(src, dest);
    }

    /**
     * Copy a file from one filesystem to another. If the destination file already
     * exists, this method will override it.
     *
     * @param src  source file
     * @param dest destination file
     * @return true if the copy was succesfull without errors.
     */
    public static boolean copy(String src, String dest) {
        return copy(new File(src), new File(dest));
    }

    /**
     * Copy a file from one filesystem to another. If the destination file already
     * exists, this method will override it. This method uses <code>FileChannel</code>
     * of the java.nio package.
     *
     * @param src  the filepath to copy from
     * @param dest the filepath to copy to
     * @return true if the copy was succesfull without errors.
     */
    public static boolean copy(File src, File dest) {

        // A null, missing or non-file source returns false without an exception. Once copying
        // starts, I/O errors are rethrown as IBRTException.
        if (src != null && dest != null && src.exists() && src.isFile()) {
            FileChannel in = null, out = null;
            try {
                File destDir = dest.getParentFile();
                if (destDir != null) {
                    destDir.mkdirs();
                }

                dest.createNewFile();
                in = new FileInputStream(src).getChannel();
                out = new FileOutputStream(dest).getChannel();
                in.transferTo(0, in.size(), out);
                return true;
            } catch (IOException ioe) {
                throw new IBRTException(ioe);
            } finally {
                // Either channel may still be null if opening failed. The empty catch absorbs that
                // as well as any close error.
                try {
                    in.close();
                } catch (Exception e) {
                }
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }

        return false;
    }

    /**
     * Checks if a file with the specified path exists, using File.exists().
     *
     * @param path file path
     * @return true if the file exists, false otherwise
     */
    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    /**
     * Determines if the path might contain a relative path. This method will
     * return <code>true</code> for any path containing a separator ('/', '\' or
     * their URL encoded forms), like "c:\folder1\forder2\..\file.txt",
     * "/folder1/folder2/./file.txt" or "folder1/folder2/folder3/../../folder4".
     *
     * @param relPath relative path
     * @return true if containsRelativePath.
     */
    public static boolean containsRelativePath(String relPath) {
        return containsRelativePath(relPath, false);
    }

    /**
     * Determines if the path might contain a relative path. When
     * <code>parentRefOnly</code> is true this method will return
     * <code>true</code> only for a string containing ".." followed by a
     * separator, like "folder1\..\file.txt" or "folder1/../file.txt".
     *
     * @param relPath       relative path
     * @param parentRefOnly match only ".." followed by a separator
     * @return true if containsRelativePath.
     */
    public static boolean containsRelativePath(String relPath, boolean parentRefOnly) {
        // matches() tests the whole string, but both patterns are wrapped in ".*", so this behaves
        // like a search anywhere in relPath.
        return sContainsRelativePathRE[parentRefOnly ? 1 : 0].matcher(relPath).matches();
    }

    /**
     * Moves a file to a different location. If the destination already exists it
     * will be overwritten.
     *
     * @param src  source file
     * @param dest destination file
     */
    public static boolean move(String src, String dest) {
        return move(src, dest, false);
    }

    /**
     * Moves a file to a different location. If the destination already exists it
     * will be overwritten.
     *
     * @param src        source file
     * @param dest       destination file
     * @param createDirs an indication whether to create the destination directories
     */
    public static boolean move(String src, String dest, boolean createDirs) {
        return move(src, dest, createDirs, true);
    }

    /**
     * Moves a file to a different location. If the destination already exists and
     * <code>deleteExisting</code> is true it will be overwritten.
     *
     * @param src        source file
     * @param dest       destination file
     * @param createDirs an indication whether to create the destination directories
     */
    public static boolean move(String src, String dest, boolean createDirs, boolean deleteExisting) {

        // The string comparison keeps a move onto the same path from deleting the source. An
        // existing destination is removed only when the source is a regular file that exists.
        if (deleteExisting && !src.equals(dest)) {
            File destination = new File(dest);
            if (destination.exists() && destination.isFile()) {
                File source = new File(src);
                if (source.exists() && source.isFile()) {
                    destination.delete();
                }
            }
        }

        return rename(src, dest, createDirs);
    }

    /**
     * Rename the path name for the file.
     *
     * @param src  source file
     * @param dest destination file
     * @return true if the file was renamed, false otherwise
     */
    public static boolean rename(String src, String dest) {
        return rename(src, dest, false);
    }

    /**
     * Rename the path name for the file.
     *
     * @param src        src
     * @param dest       dest
     * @param createDirs an indication whether to create the destination directories
     * @return true if the file was renamed, false otherwise
     */
    public static boolean rename(String src, String dest, boolean createDirs) {
        boolean ret = false;

        File source = new File(src);
        if (source.exists() && source.isFile()) {

            File destination = new File(dest);
            if (createDirs) {
                File dirs = null;
                if (destination.exists() && !destination.isFile()) {
                    dirs = destination;
                } else {
                    dirs = destination.getParentFile();
                }
                if (!dirs.isDirectory()) {
                    dirs.mkdirs();
                }
            }

            // The move is a copy followed by a delete rather than File.renameTo, so it does not
            // depend on both paths being on the same filesystem. I/O errors from copy surface as
            // IBRTException.
            ret = copy(source, destination);
            if (ret) {

                // The source time is copied over, because the copy gets the current time.
                destination.setLastModified(source.lastModified());

                // If the source cannot be removed, the copy is deleted too, so the file does not
                // end up in both places. The method then returns false.
                ret = source.delete();
                if (!ret) {
                    destination.delete();
                }
            }
        }

        return ret;

    }

    /**
     * Deletes a file from the filesysytem.
     *
     * @param path file to be deleted
     */
    public static boolean delete(String path) {
        return delete(path, false);
    }

    /**
     * Deletes a file from the filesystem.
     *
     * @param path         file to be deleted
     * @param deleteOnExit schedules the path to be deleted on exit if it was not
     *                     deleted before
     * @return true if the file was deleted
     */
    public static boolean delete(String path, boolean deleteOnExit) {
        File file = new File(path);
        boolean retVal = false;

        try {
            if (file.exists() && file.isFile()) {
                retVal = file.delete();

                if (!retVal && deleteOnExit)
                    file.deleteOnExit();
            }
        } catch (Exception e) {
        }

        return retVal;
    }

    /**
     * Restores the original file name from a unique file name by removing the
     * postfix after the last '_' of the name (before the extension). The returned
     * file name does not include a path. <br>
     * For instance: given 'original_1.txt', the returned file name will be
     * 'original.txt'.
     *
     * @param originalFileName String the unique name of a posted file
     * @return String the original file name
     */
    public static String getOriginalFileName(String originalFileName) {
        String orginaleFileName = originalFileName;
        // Everything after the last '_' before the last dot is removed, even when it is not a
        // number. Example: "my_file.txt" becomes "my.txt". A name with no dot, or with no '_'
        // before the dot, is returned unchanged.
        int lastIndex = originalFileName.lastIndexOf('.');
        if (lastIndex != -1) {
            String fileName = originalFileName.substring(lastIndex + 1, originalFileName.length());
            String originalFileName2 = originalFileName.substring(0, lastIndex);

            int lastIndex2 = originalFileName2.lastIndexOf('_');
            if (lastIndex2 != -1) {
                String originalFileName3 = originalFileName2.substring(0, lastIndex2);
                orginaleFileName = originalFileName3 + '.' + fileName;
            }
        }
        return orginaleFileName;
    }

    /**
     * On server side we want to keep the original file name as well as have a
     * unique file. So this function transforms the original file name into a file
     * name that contains a postfix indication that this name is unique. If the same
     * file would be posted more than once, it will add a counter. The returned file
     * name does not include a path. <br>
     * Given a directory path and the original file name, the return a unique file
     * name
     *
     * @param dirPath          String directory path where the unique file has to be
     *                         created
     * @param originalFileName String the original name of a posted file
     * @return String unique file name including the original name on the server
     */
    public static String getUniqueFileName(String dirPath, String originalFileName) throws IOException {
        return getUniqueFileName(new File(dirPath), originalFileName);
    }

    /**
     * On server side we want to keep the original file name as well as have a
     * unique file. So this function transforms the original file name into a file
     * name that contains a postfix indication that this name is unique. If the same
     * file would be posted more than once, it will add a counter. The returned file
     * name does not include a path. <br>
     * For instance: given 'original.txt' as the original file name, the returned
     * file name will be 'original.txt', 'original_0.txt', 'original_1.txt'. <br>
     * <br>
     * Given a File (directory path) and the original file name, the return n a
     * unique file name
     *
     * @param dir              directory where the unique file has to be
     *                         created
     * @param originalFileName String the original name of a posted file
     * @return String unique file name including the original name on the server
     */
    private static String getUniqueFileName(File dir, String originalFileName) throws IOException {
        final int MAX_COUNTER = 100000;

        // don't handle empty file names
        if (!IBUtils.isEmpty(originalFileName) && dir != null && dir.isDirectory() && dir.exists() && dir.canWrite()) {
            String prefix = null;
            String postfix = null;
            int counter = 0;
            // Only the last dot starts the extension. A name without a dot gets an empty postfix.
            int lastIndex = originalFileName.lastIndexOf('.');
            if (lastIndex != -1) {
                prefix = originalFileName.substring(0, lastIndex);
                postfix = originalFileName.substring(lastIndex);
            } else {
                prefix = originalFileName;
                postfix = "";
            }
            // An existing numeric "_N" suffix is removed and counting continues from N + 1.
            // Example: "report_4.txt" tries "report_4.txt" and then "report_5.txt",
            // "report_6.txt", and so on.
            int lastIndex2 = prefix.lastIndexOf('_');
            if (lastIndex2 != -1) {
                String numberString = prefix.substring(lastIndex2 + 1);
                if (IBUtils.isInt(numberString)) {
                    counter = (int) IBUtils.toLong(numberString);
                    counter++;
                    prefix = prefix.substring(0, lastIndex2);
                }
            }
            String newFileName = originalFileName;
            File file = new File(dir, newFileName);
            int i = counter;
            while (i < MAX_COUNTER) {
                // createNewFile creates the file atomically only if it is absent. The name
                // returned on success is therefore reserved by an empty file that now exists in
                // dir.
                boolean fileSucceeded = file.createNewFile();
                if (fileSucceeded) {
                    break;
                }
                // Example: "original.txt" is tried first, then "original_0.txt", "original_1.txt",
                // and so on.
                newFileName = prefix + '_' + i + postfix;
                file = new File(dir, newFileName);

                i++;
            }
            return newFileName;
        } else {
            // Nothing is created for an empty name or for a dir that is null, missing or not
            // writable. The name comes back unchanged.
            return originalFileName;
        }
    }

    /**
     * Appends text to a log file, followed by a newline. Errors are ignored.
     *
     * @param text text to write to the log file
     */
    public static void writeToLogFile(String text, String filePath) {
        writeToLogFile(text, filePath, true);
    }

    /**
     * Appends text to a log file, creating its directories if needed. Errors are
     * ignored.
     *
     * @param text      text to write to the log file
     * @param filePath  log file path
     * @param newLineBL true in order to write a newline at the lnd of 'text'
     */
    public static void writeToLogFile(String text, String filePath, boolean newLineBL) {
        try {
            createFileDirPath(filePath);

            FileWriter fileWriter = new FileWriter(filePath, true);
            fileWriter.write(text);
            if (newLineBL)
                fileWriter.write("\r\n");
            fileWriter.close();
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Appends the stack trace of an exception to a log file. Errors are ignored.
     *
     * @param e         exception occured
     * @param logFileId log file id
     */
    public static void writeToLogFile(Exception e, String logFileId) {
        try {
            FileWriter fileWriter = new FileWriter(logFileId, true);
            // The PrintWriter flushes automatically on println. The stack trace is appended to the
            // file.
            PrintWriter writer = new PrintWriter(fileWriter, true);
            e.printStackTrace(writer);
            writer.close();
            fileWriter.close();
        } catch (Exception ex) {
            // ignored
        }
    }

    /**
     * Appends the stack trace of an error to a log file. Errors are ignored.
     *
     * @param t         error occured
     * @param logFileId log file id
     */
    public static void writeToLogFile(Error t, String logFileId) {
        try {
            Error error = t;
            FileWriter fileWriter = new FileWriter(logFileId, true);
            PrintWriter writer = new PrintWriter(fileWriter, true);
            error.printStackTrace(writer);
            writer.close();
            fileWriter.close();
        } catch (Exception ex) {
            // ignored
        }
    }

    /**
     * Zip the file or directory (depends 'pathOriZipDirDe' value)
     *
     * @param pathOriZipDirDe full path of zip and directory we are going to zip
     * @param filterPattern   filter pattern to use
     * @param bRecursive      true for recursive operation
     */
    public static void zip(String pathOriZipDirDe, String filterPattern, boolean zipFullPaths, boolean bRecursive)
            throws IOException {
        // The archive is written beside the source. For example, "/data/logs" produces
        // "/data/logs.zip".
        zip(pathOriZipDirDe, pathOriZipDirDe + ".zip", filterPattern, zipFullPaths, bRecursive);
    }

    /**
     * Zip the file or directory to the file
     *
     * @param zipDirOri   source zip directory
     * @param zipFileDest zip file name which will be created
     * @param filterPat   filter pattern to use
     * @param bRecursive  true for recursive operation
     */
    public static void zip(String zipDirOri, String zipFileDest, String filterPat, boolean zipFullPaths,
            boolean bRecursive) throws IOException {
        ZipOutputStream zipStr = null;
        try {
            // The source is checked before the output file is opened, so a missing source does not
            // leave an empty zip behind.
            if (!fileExists(zipDirOri)) {
                throw new IBRTException(-6, zipDirOri);
            }
            IBFilesUtils.createFileDirPath(zipFileDest);
            // Define zip file stream and its buffer
            FileOutputStream zipDstOutputStream = new FileOutputStream(zipFileDest);
            CheckedOutputStream checksum = new CheckedOutputStream(zipDstOutputStream, new Adler32());
            zipStr = new ZipOutputStream(new BufferedOutputStream(checksum));
            zipStr.setMethod(java.util.zip.ZipOutputStream.DEFLATED);

            // The base path is canonical because every child path compared against it below is
            // canonical too.
            zip(zipDirOri, zipStr, zipFileDest, new File(zipDirOri).getCanonicalPath(), filterPat, zipFullPaths,
                    bRecursive);

        } finally {
            if (zipStr != null) {
                try {
                    // Closing the zip stream writes the end of the archive. Exceptions from close
                    // are ignored.
                    zipStr.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Zip the file or directory
     *
     * @param pathOriZipDirDe full path of zip and directory we are going to zip
     * @param zipStr          zip file stream
     * @param pathDstZip      destination path zip name
     * @param basePathOriZip  zip comes from base path
     * @param filterPattern   filter pattern to use
     * @param bRecursive      true for recursive operation
     */
    protected static void zip(String pathOriZipDirDe, ZipOutputStream zipStr, String pathDstZip, String basePathOriZip,
            String filterPattern, boolean bFullPaths, boolean bRecursive) throws IOException {
        BufferedInputStream bufInputStream = null;
        try {

            File fPathOriZipDirDe = new File(pathOriZipDirDe);
            if (!fPathOriZipDirDe.exists()) {
                throw new IBRTException(-6, pathOriZipDirDe);
            }

            File[] zipListF = new File[1];
            boolean bDirectory = fPathOriZipDirDe.isDirectory();

            // Get the path that cannot end with file separator
            if (basePathOriZip.endsWith(File.separator)) {
                basePathOriZip = basePathOriZip.substring(0, basePathOriZip.length() - 1);
            }

            // Get the list of files/directory in directory or the file the user wants to
            if (bDirectory) {
                if (filterPattern == null) {
                    zipListF = fPathOriZipDirDe.listFiles();
                } else {
                    zipListF = fPathOriZipDirDe.listFiles(new IBFilePatternFilter(filterPattern));
                }
            } else if (fPathOriZipDirDe.isFile()) {
                zipListF[0] = fPathOriZipDirDe.getCanonicalFile();
            }

            for (int i = 0; i < zipListF.length; i++) {
                String livePathFile = zipListF[i].getCanonicalPath();
                File liveFile = new File(livePathFile);
                // The destination zip may lie inside the directory being zipped. It is skipped so
                // that the archive is never added to itself.
                File fileDstZip = new File(pathDstZip);

                // Make sure we are not trying to add the zip file to itself
                if (!fileDstZip.getCanonicalPath().equals(livePathFile)) {
                    // directory logic
                    if (liveFile.isDirectory()) {
                        if (bRecursive) {
                            zip(livePathFile, zipStr, pathDstZip, basePathOriZip, filterPattern, bFullPaths,
                                    bRecursive);
                        }
                    } else { // File Logic

                        // Get the base path for entry storage
                        File fDirBase = new File(basePathOriZip);

                        // condition to take the base directory
                        if (fDirBase.getCanonicalPath().equals(livePathFile)) {
                            // When a single file is zipped, the base path is the file itself.
                            // Cutting the name and one separator turns it into the parent
                            // directory, so the entry is named after the file alone. Example: base
                            // "/data/a.txt" becomes "/data", and the entry is "a.txt".
                            String entryName = liveFile.getName();
                            if (!IBUtils.isEmpty(entryName)) {
                                basePathOriZip = basePathOriZip.substring(0,
                                        basePathOriZip.length() - entryName.length() - 1);
                            }
                        }

                        // Create the streams
                        bufInputStream = new BufferedInputStream(new FileInputStream(livePathFile), BUFFER);
                        ZipEntry entryZip = null;

                        if (bFullPaths) {
                            // With full paths the entry name is the canonical absolute path of the
                            // file, separators included.
                            entryZip = new ZipEntry(livePathFile);
                            entryZip.setTime(zipListF[i].lastModified());
                        } else {
                            // The entry name is the path relative to the base. Example: base
                            // "/data" and file "/data/sub/x.log" give "sub/x.log". Both are
                            // canonical, so the prefix lines up.
                            String entryZipName = livePathFile.substring(basePathOriZip.length() + 1);
                            entryZip = new ZipEntry(entryZipName);
                            entryZip.setTime(zipListF[i].lastModified());
                        }

                        // Create the new entry in the zip file
                        zipStr.putNextEntry(entryZip);

                        // Copy data to the zip
                        writeInputStreamToOutputStream(bufInputStream, zipStr);

                        // Close stream when finish operation
                        bufInputStream.close();
                    } // File Logic
                } // livePathFile != pathDstZip
            } // for *FOR*
        } finally {
            if (bufInputStream != null) {
                try {
                    bufInputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Uncompress the zip file to destination path
     *
     * @param pathOriginal source zip path
     * @param pathDest     destination path dir
     */
    public static void unZip(String pathOriginal, String pathDest) throws IOException {
        unZip(pathOriginal, pathDest, null);
    }

    /**
     * Uncompress the zip file to the destination path
     *
     * @param pathOriginal
     * @param pathDest
     * @param overwrite    true/false/null. If null then force behavior
     */
    public static void unZip(String pathOriginal, String pathDest, boolean overwrite) throws IOException {
        unZip(pathOriginal, pathDest, Boolean.valueOf(overwrite));
    }

    static void unZip(String pathOriginal, String pathDest, Boolean overwrite) throws IOException {
        ZipInputStream zipStr = null;
        // A null overwrite means overwrite. After this line overwrite is never null, so the later
        // unboxing in "if (overwrite)" cannot fail.
        if (null == overwrite)
            overwrite = Boolean.TRUE;

        try {
            FileInputStream fileInput = null;
            FileOutputStream fileOutput = null;
            BufferedOutputStream bufOutputStream = null;
            fileInput = new FileInputStream(pathOriginal);
            CheckedInputStream checksum = new CheckedInputStream(fileInput, new Adler32());
            zipStr = new ZipInputStream(new BufferedInputStream(checksum));

            // Directory every extracted entry must resolve into
            File destBaseDir = null;
            if (pathDest != null) {
                // The canonical destination is resolved once, outside the entry loop, and every
                // entry is compared against it.
                destBaseDir = new File(pathDest + File.separator).getCanonicalFile();
            }

            // Process all zip entries
            ZipEntry liveEntry;

            // Each getNextEntry call also closes the previous entry. An entry skipped with
            // "continue" therefore needs no draining.
            while ((liveEntry = zipStr.getNextEntry()) != null) {
                int bytesRead;
                byte data[] = new byte[BUFFER];

                // Artificially add the basePath to resulting uncompressed file
                String entryName;
                // The entry name is appended to pathDest as given, not to the canonical base. Only
                // the containment check uses the canonical form.
                if (pathDest == null) {
                    entryName = liveEntry.getName();
                } else {
                    entryName = pathDest + File.separator + liveEntry.getName();
                }
                File liveFile = new File(entryName);
                // This check runs before any directory or file is created for the entry, so an
                // entry whose name climbs out with ".." fails before it writes anything. With a
                // null pathDest no check is made and entry names are used as they stand, relative
                // to the working directory.
                if (destBaseDir != null && !isInsideDir(destBaseDir, liveFile)) {
                    throw new IOException("Zip entry is outside of the destination directory: " + liveEntry.getName());
                }

                // if it is a directory
                if (liveEntry.isDirectory()) {
                    // create directory if directory does not exist
                    if (!liveFile.exists()) {
                        liveFile.mkdirs();
                        // directory time
                        try {
                            liveFile.setLastModified(liveEntry.getTime());
                        } catch (Exception e0) {
                        }
                    }

                } else { // regular file
                    // file exists logic
                    if (liveFile.exists()) {
                        // An existing directory entry is left alone. An existing file is deleted
                        // first when overwriting, and is otherwise skipped with its data unread.
                        if (overwrite)
                            delete(entryName);
                        else
                            continue;
                    }

                    // File output stream
                    File liveFileDir = liveFile.getAbsoluteFile().getParentFile();
                    // entry has directory
                    if (!liveFileDir.exists()) {
                        liveFileDir.mkdirs();
                    }

                    fileOutput = new FileOutputStream(entryName);
                    bufOutputStream = new BufferedOutputStream(fileOutput, BUFFER);

                    // Write the file
                    while ((bytesRead = zipStr.read(data, 0, BUFFER)) != -1) {
                        bufOutputStream.write(data, 0, bytesRead);
                    }
                    bufOutputStream.flush();
                    // Only the per-entry output stream is closed here. zipStr stays open for the
                    // next entry and is closed in the finally block.
                    bufOutputStream.close();
                    // update the zip time
                    try {
                        liveFile.setLastModified(liveEntry.getTime());
                    } catch (Exception e1) {
                    }
                }
            } // while (ziStr

        } // try
        finally {
            if (zipStr != null) {
                try {
                    zipStr.close();
                } catch (Exception e) {
                }
            }
        } // try for zipStr
    } // unzip

    /**
     * Both sides are compared in canonical form, so ".." segments and symbolic links are resolved
     * before the test. A target equal to the base directory itself counts as inside.
     */
    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (targetPath.equals(basePath)) {
            return true;
        }
        // The separator is appended before the prefix test so that a sibling whose name only
        // starts with the base name is rejected. Example: base "/tmp/out" must not accept
        // "/tmp/outer/x", and "/tmp/out/" as the prefix prevents that.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return targetPath.startsWith(basePath);
    }

    /**
     * Returns FileInputStream of a file, given the file path name.
     * <p>
     * If the file or given path name string is null or empty, null is returned.
     * </p>
     *
     * @param fileLocation file path name
     * @return FileInputStream object
     */
    public static FileInputStream getFileInputStream(String fileLocation) {
        FileInputStream fis = null;

        // The caller owns the returned stream and must close it. Null means the name was empty or
        // the file could not be opened.
        if (fileLocation == null || fileLocation.equals("")) {
            return null;
        }
        try {
            fis = new FileInputStream(fileLocation);
        } catch (FileNotFoundException e) {
            return null;
        }

        return fis;
    }

    /**
     * This method returns the number of lines of a file
     *
     * @param file File we want to count
     * @return long number of lines of the file
     */
    public static long countFileLines(File file) throws IOException {
        long numberOfLines = 0;

        BufferedReader buffReader = new BufferedReader(new FileReader(file));

        try {
            // A final line without a terminator still counts. Examples: "a\nb" and "a\nb\n" both
            // give 2, and an empty file gives 0.
            while (null != buffReader.readLine()) {
                numberOfLines++;
            }
        } finally {
            buffReader.close();
        }

        return numberOfLines;
    }

    /**
     * Create the dirs for the complete path file (except the file)
     *
     * @param pathFile full path file name
     * @return boolean true if the directories were created, false otherwise
     */
    public static boolean createFileDirPath(String pathFile) {
        if (pathFile == null) {
            return false;
        }

        File fPathFile = new File(pathFile);
        if (fPathFile == null) {
            return false;
        }

        File parentDir = fPathFile.getParentFile();
        if (parentDir == null) {
            return false;
        }

        // mkdirs returns false when the directories already exist. False therefore does not mean
        // failure, and callers here ignore the result.
        boolean bOK = parentDir.mkdirs();
        parentDir = null;

        return bOK;
    }

    public static String[] splitFSPath(String path) {
        // The result is always four elements: directory (with its trailing separator), name, base
        // name and extension. Empty input gives four empty strings.
        String rets[] = { "", "", "", "" };

        if (!IBUtils.isEmpty(path)) {
            // position of the last separator of either kind
            int pos = Math.max(path.lastIndexOf("/"), path.lastIndexOf("\\"));

            // Both separators are looked for. Example: "c:\dir/sub\name.tar.gz" gives
            // "c:\dir/sub\", "name.tar.gz", "name.tar" and "gz".
            if (pos != -1) {
                rets[0] = path.substring(0, pos + 1);
                rets[1] = path.substring(pos + 1);
            } else
                rets[1] = path;

            int pos1;
            if ((pos1 = rets[1].lastIndexOf(".")) != -1) {
                rets[2] = rets[1].substring(0, pos1);
                rets[3] = rets[1].substring(pos1 + 1);
            } else {
                rets[2] = rets[1];
                rets[3] = "";
            }
        }

        return rets;
    }

    /**
     * Concatenate the two strings to get a full path. If one of the given paths
     * included a server or filesystem prefix, it won't be cut off. <!-- Note: some
     * assumptions where made to the filesystem. For instance, we assume that only
     * eLuminator generates server paths that contain //, \\.. Local paths might
     * contain a different value for the filesystem separator (in unix // is is a
     * legal separator). -->
     *
     * @param path1 String directory
     * @param path2 String directory/file
     *
     * @return String full path, always '/' as the path separator
     */
    public static String concatPath(String path1, String path2) {
        return concatPath(path1, path2, null);
    }

    /**
     * Concatenate the two strings to get a full path. If one of the given paths
     * included a server or filesystem prefix, it won't be cut off. <!-- Note: some
     * assumptions where made to the filesystem. For instance, we assume that only
     * eLuminator generates server paths that contain //, \\.. Local paths might
     * contain a different value for the filesystem separator (in unix // is is a
     * legal separator). -->
     *
     * @param path1 String directory
     * @param path2 String directory/file
     * @param sep   fs separator
     *
     * @return String full path
     */
    public static String concatPath(String path1, String path2, String sep) {
        return concatPath(path1, path2, sep, true);
    }

    /**
     * Concatenate the two strings to get a full path. If one of the given paths
     * included a server or filesystem prefix, it won't be cut off. <!-- Note: some
     * assumptions where made to the filesystem. For instance, we assume that only
     * eLuminator generates server paths that contain //, \\.. Local paths might
     * contain a different value for the filesystem separator (in unix // is is a
     * legal separator). -->
     *
     * @param path1     String directory
     * @param path2     String directory/file
     * @param sep       fs separator
     * @param normalize normalize the result
     *
     * @return String full path
     */
    public static String concatPath(String path1, String path2, String sep, boolean normalize) {
        // Only null, "/" and "\" are accepted; anything else, including "", throws. Null then
        // falls back to "/".
        if (sep != null && !sep.equals("/") && !sep.equals("\\")) {
            throw new IllegalArgumentException("sep [/ , \\]");
        }
        if (IBUtils.isEmpty(sep)) { // default file separator
            sep = "/";
        }

        String path_;
        path1 = IBUtils.ntz(path1).trim(); // remove white spaces
        path2 = IBUtils.ntz(path2).trim(); // remove white spaces

        if (IBUtils.isEmpty(path1)) {
            path_ = path2;
        } else if (IBUtils.isEmpty(path2)) {
            path_ = path1;
        } else {
            // Without normalize the parts are joined exactly as given, with no separator added.
            // With normalize one sep is inserted unless path1 already ends with it or path2 starts
            // with it.
            path_ = path1 + (!normalize || path1.endsWith(sep) || // already contains sep from the end
                    // probably a path that starts with sep (unix) or
                    // virtual path (/axapta)
                    path2.startsWith(sep) ? "" : sep) + path2;

        }

        // check if the results is of absolute path, based on dir1
        boolean bIsAbsolutePath = false;
        boolean bHasProtocol = false;
        String protocol = "";
        String path1LowerCase = path_.toLowerCase();
        // PROTOCOLS entries are compared against the lower-cased path, but the prefix is taken
        // from the original, so its case is kept. The first match wins.
        for (int i = 0, len = IBUtils.PROTOCOLS.length; i < len; i++) {
            if (path1LowerCase.startsWith(IBUtils.PROTOCOLS[i])) {

                bHasProtocol = true;
                protocol = path_.substring(0, IBUtils.PROTOCOLS[i].length());

                path_ = path_.length() > IBUtils.PROTOCOLS[i].length() ? path_.substring(IBUtils.PROTOCOLS[i].length())
                        : "";
                break;
            } // dir1.startsWith(PROTOCOLS[i])
        } // for IBUtils.PROTOCOLS

        String uncPrefix = "";
        // The protocol is tested first, so a "//" that follows a protocol is not taken as a
        // network prefix.
        if (!bHasProtocol && (path_.startsWith("//") || path_.startsWith("\\\\"))) {
            bIsAbsolutePath = true;
            uncPrefix = normalize ? (sep + sep) : (path_.startsWith("//") ? "//" : "\\\\");
        }

        // Leading separators are stripped before duplicates are collapsed below; otherwise the
        // "//" prefix would be reduced to one separator. The prefix is put back in the return
        // statement.
        if (bHasProtocol || bIsAbsolutePath) { // cut prefix
            while (path_.startsWith("/")) {
                path_ = IBStringUtils.trimStartExpr(path_, "/");
            }
            while (path_.startsWith("\\")) {
                path_ = IBStringUtils.trimStartExpr(path_, "\\");
            }
        }

        // Example with sep "/": "c:\data\" + "sub/file.txt" gives "c:\data\/sub/file.txt", then
        // "c:/data//sub/file.txt" after the replace, then "c:/data/sub/file.txt".
        if (normalize) {
            // make sure the full path use only one type of seperators, exclude linux prefix
            // path '//' and network path
            path_ = IBStringUtils.searchReplace(path_, (sep.equals("/") ? "\\" : "/"), (sep.equals("/") ? "/" : "\\"));
            // remove duplications of separators
            while (path_.indexOf("//") != -1) {
                path_ = IBStringUtils.searchReplace(path_, "//", sep);
            }
            while (path_.indexOf("\\\\") != -1) {
                path_ = IBStringUtils.searchReplace(path_, "\\\\", sep);
            }
        }

        // Example: "\\server\share" + "x" with sep "/" returns "//server/share/x".
        return bHasProtocol ? (protocol + path_) : (bIsAbsolutePath ? uncPrefix + path_ : path_);
    }

    public static String concatPath(String[] paths) {
        return concatPath(paths, null);
    }

    public static String concatPath(String[] paths, String sep) {
        return concatPath(paths, sep, true);
    }

    public static String concatPath(String[] paths, String sep, boolean normalize) {

        if (IBUtils.isEmpty(paths)) {
            return "";
        }
        String wPath = paths[0];

        // Parts are folded from left to right. A single-element array is returned as it stands,
        // without normalization, and an empty array gives "".
        for (int i_ = 1; paths != null && paths.length > 1 && i_ < paths.length; i_++) {
            wPath = IBFilesUtils.concatPath(wPath, paths[i_], sep, normalize);
        }

        return wPath;
    }

    /**
     * Returns <code>Properties</code> object loaded from a file.
     *
     * @param fileName file relative path
     * @return Properties object loaded from file
     */
    public static Properties loadProperties(String fileName) throws IOException {
        return loadProperties(fileName, false);
    }

    /**
     * Returns <code>Properties</code> object loaded from file/resource.
     * <P>
     * <code>loadProperties(String, false)</code> reads the properties from the
     * file with the given path.
     * </P>
     * <P>
     * <code>loadProperties(String, true)</code> reads the properties from the
     * resource with the given name, using the context class loader and then the
     * system class loader.
     * </P>
     * An empty name results in empty <code>Properties</code>.
     *
     * @param fileName     file relative path
     * @param isFromPathBL flag tells if <code>fileName</code> is from package
     *                     path
     * @return Properties object loaded from file
     */
    public static Properties loadProperties(String fileName, boolean isFromPathBL) throws IOException {
        Properties properties = new Properties();
        if (!IBUtils.isEmpty(fileName)) {
            InputStream is = null;
            try {
                // Resource lookup tries the context class loader first and then the system class
                // loader. Without that flag fileName is a filesystem path.
                if (isFromPathBL) {
                    is = Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName);
                    if (is == null) {
                        is = ClassLoader.getSystemResourceAsStream(fileName);
                    }
                } else {
                    is = new FileInputStream(fileName);
                }
                properties.load(is);
            } catch (IOException ioe) {
                throw ioe;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return properties;
    }

    /**
     * This function is a wrapper to the function
     * <code>storeProperties(props, fileName, null);</code>.
     *
     * @param props    props to store in the file
     * @param fileName relative path for the file to be stored
     */
    public static void storeProperties(Properties props, String fileName) throws IOException {
        storeProperties(props, fileName, null);
    }

    /**
     * This function stores the given properties in the given filename.
     *
     * @param props       props to store in the file
     * @param fileName    relative path for the file to be stored
     * @param description description of filen to be stored
     */
    public static void storeProperties(Properties props, String fileName, String description) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(fileName);
            props.store(out, description);
        } catch (IOException ioe) {
            throw ioe;
        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Creates directory if doesn't exists
     *
     * @param dirName directory name
     */
    public static void createDirIfNotExist(String dirName) throws IOException {
        File f = new File(dirName);
        // An existing path is accepted even if it is a regular file. An IOException is thrown only
        // when mkdirs fails.
        if (!f.exists())
            if (!f.mkdirs())
                throw new IOException("Failed creating " + f.getPath() + " directory");
    }

    /**
     * Writes files contents one after another into destFile file. The files are
     * opened in sets of up to 100 files at a time.
     * When a file cannot be find, the method continue to process.
     *
     * @param inFiles      input files to concatenate (written their contents to
     *                     destFile)
     * @param destFullName output file
     */

    public static void concatenate(File[] inFiles, String destFullName) throws IOException {
        String filesFullNames[] = new String[inFiles.length];
        for (int i = 0; i < inFiles.length; i++) {
            filesFullNames[i] = inFiles[i].getPath();
        }
        concatenate(filesFullNames, destFullName);
    }

    /**
     * Writes files contents one after another into output file. The files are
     * opened in sets of up to 100 files at a time.
     * When a file cannot be find, the method continue to process.<br>
     * For convince the result file will be deleted is it is already exists.
     *
     * @param filesFullNames input files to concatenate -
     * @param destFullName   output file
     */
    public static void concatenate(String[] filesFullNames, String destFullName) throws IOException {
        File destFile = new File(destFullName).getAbsoluteFile();
        createDirIfNotExist(destFile.getParent());
        // The destination is emptied first because each batch is appended to it (FileOutputStream
        // opened with append = true).
        destFile.delete();
        destFile.createNewFile();

        // Files are opened in batches so that no more than MAX_FILE_OPEN_COUNT are open at once.
        // Example: 250 names give numSets 2 and lastSetSize 50, so the loop below makes passes of
        // 100, 100 and 50.
        int lastSetSize = filesFullNames.length % MAX_FILE_OPEN_COUNT;
        int numSets = filesFullNames.length / MAX_FILE_OPEN_COUNT;
        int count = 0;
        FileInputStream fileInputStrems[] = null;

        // The loop runs numSets + 1 times, and the final pass takes the remainder. When the count
        // is an exact multiple of 100, that final pass has no streams and appends nothing.
        for (int j = 0; j <= numSets; j++) {
            int currentSetSize;
            if (j < numSets) {
                currentSetSize = MAX_FILE_OPEN_COUNT;
            } else {
                currentSetSize = lastSetSize;
            }
            fileInputStrems = new FileInputStream[currentSetSize];
            for (int i = 0; i < currentSetSize; i++) {
                try {
                    // count runs across all batches, so every name is used exactly once and in
                    // input order.
                    fileInputStrems[i] = new FileInputStream(filesFullNames[count]);
                } catch (FileNotFoundException fnf) {
                    // A missing file leaves a null slot. That slot is skipped when the batch is
                    // written, so the other files are still concatenated.
                    fileInputStrems[i] = null;
                }
                count++;
            }
            fileInputStreamsToOneFile(destFullName, fileInputStrems);
        }
    }

    private static void fileInputStreamsToOneFile(String destFullName, FileInputStream[] fileInputStrems)
            throws IOException, FileNotFoundException {
        Collection filesCol = new ArrayList();
        // skip files that could not be opened
        for (FileInputStream fileInputStrem : fileInputStrems) {
            if (fileInputStrem != null) {
                filesCol.add(fileInputStrem);
            }
        }

        // SequenceInputStream closes each stream once it has been read to the end. in.close()
        // closes any that remain.
        SequenceInputStream in = new SequenceInputStream(Collections.enumeration(filesCol));
        FileOutputStream destOutputStream = new FileOutputStream(destFullName, true);

        writeInputStreamToOutputStream(in, destOutputStream);
        in.close();
        destOutputStream.close();
    }

    /**
     * Checks if a path is a directory. If the path does not exsists
     * <code>false</code> will be returned.
     *
     * @return <code>true</code> if the given path is directory,
     *         <code>false</code> otherwise.
     */
    public static boolean isDirectory(String path) {
        return new File(path).isDirectory();
    }

    /**
     * Checks if the file exists. this function will invoke the java.io.File.exists()
     * method.
     *
     * @return <code>true</code> if the given path is exists, <code>false</code>
     *         otherwise.
     */
    public static boolean isFileExists(String path) {
        return (new File(path)).exists();
    }

    /**
     * Checks if a file is "locked", i.e. cannot be opened for writing or renamed.
     *
     * @return <code>true</code> if the given file is locked, <code>false</code>
     *         otherwise.
     */
    public static boolean isFileLocked(File file) {

        // try rename the file
        boolean renameOK = false;
        boolean isLocked = false;

        if (file != null && file.exists() && file.isFile()) {
            try {
                // Append mode opens the file for writing without truncating it. A file that cannot
                // be opened this way reports FileNotFoundException and counts as locked.
                FileOutputStream fos = new FileOutputStream(file, true);
                fos.close();
                fos = null;
                isLocked = false;
                // Renaming the file to its own name is a second probe: a refused rename counts as
                // locked.
                renameOK = file.renameTo(file);
                if (!renameOK) {
                    isLocked = true;
                }

            } catch (FileNotFoundException e) {
                isLocked = true;
            } catch (Exception e1) {
                // Any other exception counts as not locked. A missing path or a directory also
                // returns false.
                isLocked = false;
            }
        }
        return isLocked;
    }

    /**
     * Reads a file and gets its CRC32 checksum value. If there is no such a file,
     * the path is a directory or an error occurs, this method returns -1.
     *
     * @param fileName String the file to check the checksum value
     * @return long checksum for a file
     */
    public static long getCRC32CheckSum(String fileName) {

        FileInputStream fileInput = null;
        CRC32 crc = null;
        CheckedInputStream inputStream = null;
        BufferedInputStream bufInputStream = null;

        File file = new File(fileName);
        long checkSum = 0;

        // CRC32 values are never negative, so NO_CHECKSUM_VALUE (-1) cannot be mistaken for a real
        // checksum.
        if (!file.exists() || file.isDirectory()) {
            return NO_CHECKSUM_VALUE;
        }

        try {
            fileInput = new FileInputStream(fileName);
            crc = new CRC32();
            inputStream = new CheckedInputStream(fileInput, crc);
            bufInputStream = new BufferedInputStream(inputStream, BUFFER);
            // The CheckedInputStream updates the CRC as bytes pass through it, so reading to the
            // end is all that is needed. The value is taken from inputStream, not from the buffer
            // above it.
            while (bufInputStream.read() != -1)
                ;
            checkSum = inputStream.getChecksum().getValue();

            return checkSum;

        } catch (IOException e) {
            return NO_CHECKSUM_VALUE;
        } finally {
            try {
                bufInputStream.close();
            } catch (Exception me) {
            }
            try {
                inputStream.close();
            } catch (Exception me) {
            }
            try {
                fileInput.close();
            } catch (Exception me) {
            }
        }
    }

    /**
     * Given an InputStream and OutputStream write the data read from InputStream to
     * OutputStream, buffering (10k) is used.
     *
     * @param in  InputStream read data from
     * @param out OutputStream write data to
     */
    public static void writeInputStreamToOutputStream(InputStream in, OutputStream out) throws IOException {

        writeInputStreamToOutputStream(in, out, -1);
    }

    /**
     * Given an InputStream and OutputStream writes limited data from InputStream,
     * to OutputStream, buffering (10k) will be used.
     *
     * @param in    InputStream data will be read from
     * @param out   OutputStream data will be written to
     * @param limit int define the max number of bytes we are going to to read from
     *              InputStream, default value is (-1) for no limit
     */
    public static void writeInputStreamToOutputStream(InputStream in, OutputStream out, int limit) throws IOException {

        // Copies until end of input or until limit bytes have been copied. A negative limit means
        // no limit. A limit of 0 copies nothing, because both loop conditions are false from the
        // start.
        int length = 0;
        int sofar = 0;
        int buffSize = BUFFER;
        byte data[] = new byte[buffSize]; // 10K buffer

        // Read data from the input and write it to the output
        while (length != -1 && (sofar < limit || limit < 0)) {
            int toRead = buffSize; // number of bytes we should read from input stream

            // The last read is shortened so that the total never passes the limit. Example: limit
            // 25000 with a 10240 buffer reads 10240, 10240 and then 4520 bytes.
            if (sofar + buffSize > limit && limit > 0) {
                toRead = limit - sofar;
                data = new byte[toRead];
            }

            // A read may return fewer bytes than requested. sofar counts what was actually
            // written, and the loop simply runs again.
            length = in.read(data, 0, toRead);

            if (length != -1) {
                out.write(data, 0, length);
                sofar += length;
            }
        }
    }

    /**
     * Given an InputStream convert it to byte array. buffering (10k) will be used.
     *
     * @param in InputStream data will be read from
     * @return byte[Generated byte data]
     */
    public static byte[] inputStreamToBytes(InputStream in) throws IOException {

        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Reads until end of stream. The caller's stream is not closed here.
        writeInputStreamToOutputStream(in, b);

        return b.toByteArray();
    }

    /**
     * This method removes many files at once.
     *
     * @param baFolderContents files and directories to delete
     * @return true if all of them were deleted
     */
    public static boolean delete(File baFolderContents[]) {
        boolean allDeleted = true;
        // Every element is tried even after a failure. A non-empty directory fails, because
        // File.delete does not recurse.
        for (int i = 0; i < baFolderContents.length; i++) {
            boolean deleted = baFolderContents[i].delete();
            if (!deleted) {
                allDeleted = false;
            }
        }
        return allDeleted;
    }

    /**
     * Clean a directory without deleting it.
     *
     * @param dirPathName directory path name
     * @throws IOException
     */
    public static void cleanDirectory(String dirPathName) throws IOException {
        cleanDirectory(new File(dirPathName));
    }

    /**
     * Clean a directory without deleting it.
     *
     * @param directory directory to clean
     * @throws IOException
     */
    public static void cleanDirectory(File directory) throws IOException {
        if (!directory.exists()) {
            String message = directory + " does not exist";
            throw new IllegalArgumentException(message);
        }

        if (!directory.isDirectory()) {
            String message = directory + " is not a directory";
            throw new IllegalArgumentException(message);
        }

        IOException exception = null;

        File[] files = directory.listFiles();
        // Deletion goes on after a failure. Only the last exception is rethrown, after all entries
        // have been tried.
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            try {
                forceDelete(file);
            } catch (IOException ioe) {
                exception = ioe;
            }
        }

        if (null != exception) {
            throw exception;
        }
    }

    /**
     * Delete a file. If file is a directory, delete it and all sub-directories.
     * <p>
     * The difference between File.delete() is that an Exception is thrown when there
     * is a failure to delete the file.
     * </p>
     *
     * @param file file or directory to delete
     * @throws FileNotFoundException if file does not exist
     * @throws IOException           in case deletion is unsuccessful
     */
    private static void forceDelete(File file) throws IOException {
        if (file.isDirectory()) {
            deleteDirectory(file);
        } else {
            // An entry that disappears between listing and deletion ends up here and is reported
            // as not found.
            if (!file.exists()) {
                throw new FileNotFoundException("File does not exist: " + file);
            }

            if (!file.delete()) {
                String message = "Unable to delete file: " + file;
                throw new IOException(message);
            }
        }
    }

    /**
     * Delete a directory and all of its sub directories and files.
     *
     * @param directory directory to delete
     * @throws IOException in case deletion is unsuccessful
     */
    public static void deleteDirectory(File directory) throws IOException {
        // A missing directory is not an error. Otherwise cleanDirectory and forceDelete recurse
        // into each other until the tree is empty.
        if (!directory.exists()) {
            return;
        }

        if (directory.isDirectory()) {
            cleanDirectory(directory);
        }

        if (!directory.delete()) {
            String message = "Unable to delete directory " + directory + ".";
            throw new IOException(message);
        }
    }

    /**
     * Returns the file's parent path in the file system
     *
     * @param filePath the path to the file
     * @return the parent path of a file
     */
    public static String getFileParent(String filePath) {
        if (IBUtils.isEmpty(filePath)) {
            return "";
        }

        File tmpFile = new File(filePath);
        // getParent returns null for a bare name, so "a.txt" gives "".
        String parent = tmpFile.getParent();
        if (parent == null) {
            return "";
        }
        // always use '/' as the separator
        parent = parent.replace('\\', '/');

        return parent;
    }

    /**
     * Returns the file name
     *
     * @param filePath path to the file
     * @return the file name
     */
    public static String getFileName(String filePath) {
        if (IBUtils.isEmpty(filePath)) {
            return "";
        }

        // This checks the filesystem. An existing directory gives "", and any other path gives its
        // last name element.
        File tmpFile = new File(filePath);
        // an existing directory has no file name
        if (tmpFile.exists() && tmpFile.isDirectory()) {
            return "";
        }
        return tmpFile.getName();
    }

    /**
     * Returns the directory of the file, for example:<br>
     * returns c:\Java\ for the file name c:\Java\example.txt
     *
     * @param filePath path to the file
     * @return the directory path
     */
    public static String getFileDirPath(String filePath) {
        if (IBUtils.isEmpty(filePath)) {
            return "";
        }

        return splitFSPath(filePath)[0];
    }

    /**
     * Returns only the file name WITHOUT its extension, for example:<br>
     * returns example for the file c:\Java\example.txt
     *
     * @param filePath path to the file
     * @return the file name without extension
     */
    public static String getFileNameNoExtension(String filePath) {

        return IBStringUtils.substringBeforeLast(getFileName(filePath), ".");
    }

    /**
     * Returns the file extension, for example:<br>
     * returns txt for the file c:\Java\example.txt
     *
     * @param filePath the path to the file
     * @return the file extension
     */
    public static String getFileExtension(String filePath) {
        if (IBUtils.isEmpty(filePath)) {
            return "";
        }

        String fileExt = "";
        // Only the last element of the path is examined, so dots in directory names are ignored.
        // Example: "/a.b/c" gives "" and "x.tar.gz" gives "gz".
        String sFileName = new File(filePath).getName();
        sFileName = IBUtils.ntz(sFileName);
        int lastPointPos = sFileName.lastIndexOf('.');

        if (lastPointPos != -1) {
            fileExt = sFileName.substring(lastPointPos + 1);
        }

        return fileExt;
    }

    /**
     * Returns a file postfix: number preceded by the "-"
     *
     * @param number
     * @param maxNumber
     * @return the file postfix
     */
    public static String getPostfix(int number, int maxNumber) {
        StringBuffer buffer = new StringBuffer();

        // The pad width is the digit count of maxNumber. Example: maxNumber 250 gives width 3.
        buffer.append("-").append(IBStringUtils.getPaddedNumber(number, String.valueOf(maxNumber).length(), '0'));

        return buffer.toString();
    }

    /**
     * Gets all jar's entries names, and separates them with separator.
     *
     * @param jarPath
     * @param separator
     * @return the entry names, each followed by the separator ("*" if null)
     * @throws IOException
     */
    public static String getJarEntries(String jarPath, String separator) throws IOException {
        if (IBUtils.isEmpty(jarPath)) {
            throw new IBRTException(-2, "String jarPath");
        }
        if (!fileExists(jarPath)) {
            throw new IBRTException(-6, jarPath);
        }

        String sep = IBUtils.ntz(separator, "*");
        JarFile jar = new JarFile(new File(jarPath));
        StringBuffer jarContent = new StringBuffer();

        Enumeration enu = jar.entries();
        String sJarEntryName = null;

        try {
            // The separator follows every entry, including the last one.
            while (enu.hasMoreElements()) {
                sJarEntryName = ((JarEntry) enu.nextElement()).getName();
                jarContent.append(sJarEntryName).append(sep);
            }
        } finally {
            jar.close();
        }

        return jarContent.toString();
    }

    /**
     * Returns the temporary directory
     */
    public static String getTempDir() {
        return getTempDir(null);
    }

    /**
     * Returns the temporary directory, if temp dir wasn't found returns the
     * fallback dir parameter
     *
     * @param fallbackDir
     * @return the temporary directory path
     */
    public static String getTempDir(String fallbackDir) {
        String tmpDir = System.getProperty("java.io.tmpdir");
        if (IBUtils.isEmpty(tmpDir)) {
            if (!IBUtils.isEmpty(fallbackDir)) {
                // if tmp dir isn't found return the fallback dir
                tmpDir = fallbackDir;
            } else {
                // When java.io.tmpdir is empty, a temp file is created, deleted and recreated as a
                // directory with the same name. If either step fails, its parent directory is
                // returned instead.
                try {
                    // try to find the tmp dir or create a new one
                    File f = File.createTempFile("tmp", "dir");
                    tmpDir = f.getParent();
                    String tmpName = f.getAbsolutePath();
                    if (delete(tmpName)) {
                        if (new File(tmpName).mkdirs()) {
                            tmpDir = tmpName;
                        }
                    }
                } catch (IOException ioe) {
                }
            }
        }
        return tmpDir;
    }

    /**
     * Lists all files in a given path, can be used to recursively search the file
     * system for files (<code>isRecursive = true</code>).
     *
     * @param path
     * @param filterPattern pattern passed to IBFilePatternFilter
     * @param isRecursive
     * @return List of File objects
     */
    public static List<File> listFiles(String path, String filterPattern, boolean isRecursive) {
        List<File> resList = new ArrayList<File>();
        listFilesImpl(resList, path, filterPattern, isRecursive);
        return resList;
    }

    /**
     * Recursively lists files in directory
     *
     * @param list
     * @param path
     * @param filterPattern
     * @param isRecursive
     */
    private static void listFilesImpl(List<File> list, String path, String filterPattern, boolean isRecursive) {
        if (list == null) {
            return;
        }

        File d = new File(path);
        if (!d.exists()) {
            return;
        }

        // Only files are added to the list, never directories. A path that does not exist gives an
        // empty list.
        File[] files = d.listFiles(new IBFilePatternFilter(filterPattern));
        if (files != null && files.length > 0) {
            int length = files.length;
            for (int i = 0; i < length; i++) {
                // check if directory (continue recursion)
                if (files[i].isDirectory()) {
                    if (isRecursive) {
                        listFilesImpl(list, files[i].getAbsolutePath(), filterPattern, isRecursive);
                    }
                } else {
                    list.add(files[i]);
                }
            }
        }
    }

    /**
     *
     * Get the canonical form of the given path.
     *
     * @param filePathName The path to be translated.
     * @return the canonical path, or null if it cannot be resolved.
     *
     */
    public static String getTranslatedPath(String filePathName) {

        File f = new File(filePathName);
        String translatedFilePathName = null;
        try {
            // Any IOException from canonicalization gives null.
            translatedFilePathName = new String(f.getCanonicalPath());
        } catch (IOException e) {
        }
        return translatedFilePathName;
    }

    /**
     * File.list returns null both for an unreadable directory and for a path that is not a
     * directory, so a regular file reports false.
     */
    public static boolean isFolderReadable(String folderPath) {
        // attempts to list the directory's files on this (app server) machine
        File dir = new File(folderPath);
        // Get list of files in directory
        String[] list = dir.list();
        // If directory is not accessible, null is returned
        return !(list == null);
    }

    public static boolean deletefolder(String folder, boolean isRecursive) {
        boolean isSuccess;

        if (isRecursive) {
            // The helpers return true when the folder could not be removed, so the result is
            // inverted here: true means the folder is gone.
            isSuccess = !deleteFolderrecursive(new File(folder), false);
        } else {
            // clean current object
            isSuccess = !deletefolder(new File(folder), false);
        }

        return isSuccess;
    }

    // returns true if the folder itself could not be deleted
    private static boolean deletefolder(File fdirname, boolean failed) {

        // A path that is not a directory is not touched, and the result then reports success.
        if (fdirname != null && fdirname.isDirectory()) {
            File list[] = fdirname.listFiles();

            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    list[i].delete();
                }
            }
            if (!fdirname.delete()) {
                failed = true;
            }

        }

        return failed;
    }

    // returns true if the folder itself could not be deleted
    private static boolean deleteFolderrecursive(File fdirname, boolean failed) {

        if (fdirname != null) {
            File list[] = fdirname.listFiles();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    if (list[i].isDirectory()) {
                        deleteFolderrecursive(list[i], failed);
                    } else if (list[i].isFile()) {
                        list[i].delete();
                    }
                }
            }

            // Children are removed first, so the folder's own delete succeeds only if everything
            // below it went. A missing folder reports failure.
            if (!fdirname.delete()) {
                failed = true;
            }
        }

        return failed;

    }

}
