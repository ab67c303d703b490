/*
 * Maps DTD and schema references to local files under a folder named by a system property, and
 * downloads a copy when a public id is not yet on disk. A public id is looked up in
 * <folder>/<flattened public id>/, with the system id as the download source. When there is no
 * public id and the system-id cache property is on, the system id is looked up in
 * <folder>/ReadonlyEntities/<flattened system id>/ without downloading. Settings are read once
 * when the class loads, and found paths and failures are kept in static Properties shared by all
 * instances.
 */
package com.torrazo.ibolt.commons.xml.handlers;

import com.torrazo.ibolt.commons.logging.IBLog;
import com.torrazo.ibolt.commons.logging.IBLogger;
import com.torrazo.ibolt.commons.util.IBFilesUtils;
import com.torrazo.ibolt.commons.util.IBStringUtils;
import com.torrazo.ibolt.commons.util.IBUtils;
import com.torrazo.ibolt.commons.xml.IBXmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 *  Uses system properties in order to store DTD and Xsd resources locally on disk
 *
 */
public class IBEntityResolver implements EntityResolver {

    /** Application logger */
    private static IBLog sLog = IBLogger.getLog(IBEntityResolver.class);

    private static final String CLASS_NAME = IBEntityResolver.class.getName();

    /**
     * When this property is unset or empty, resolveEntity always returns null.
     */
    public static final String SYS_PROPERTY_RESOURCES = CLASS_NAME + ".folder";

    /**
     * When true, failed lookups are not remembered, so every call searches the disk and tries the
     * download again.
     */
    public static final String SYS_PROPERTY_RETRYONFAIL = CLASS_NAME + ".retry";

    public static final String SYS_PROPERTY_SEARCH_SYSTEMID_CACHE = CLASS_NAME + ".systemIdCache";

    public static final String SYSTEMID_CACHE_FOLDER = "ReadonlyEntities";

    // pattern: system-property's folder :
    // 1) Each directory is a unique id
    // 2) System looks for only one file in each directory

    private static String sEntitiesFolderPath = System.getProperty(SYS_PROPERTY_RESOURCES);

    private static boolean sRetryOnFail = IBUtils.toBoolean(System.getProperty(SYS_PROPERTY_RETRYONFAIL));

    private static boolean sSearchSystemId = IBUtils.toBoolean(System.getProperty(SYS_PROPERTY_SEARCH_SYSTEMID_CACHE));

    // resolved paths and failed lookups of public entities
    private static Properties sCached = new Properties();
    /**
     * Keys are flattened entity ids, and only the presence of a key matters: while it is present
     * and retries are off, the entity is skipped without searching or downloading.
     */
    private static Properties sFailed = new Properties();

    // resolved paths and failed lookups of system entities
    private static Properties sCachedSysId = new Properties();
    private static Properties sFailedSysId = new Properties();

    /** {@inheritDoc} */
    @Override
    public InputSource resolveEntity(final String pPublicId, final String pSystemId) throws SAXException, IOException {
        if (sLog.isDebugEnabled()) {}
        sLog.debug("IBEntityResolver.resolveEntity(publicId:" + pPublicId + ", systemId:" + pSystemId + ");");

        // Returning null lets the parser fall back to its own resolution of the entity.
        if ((IBUtils.isEmpty(pPublicId) && IBUtils.isEmpty(pSystemId)) || IBUtils.isEmpty(sEntitiesFolderPath)) {
            return null;
        }

        String filePath = null;

        // A public id takes precedence even when a system id is also given.
        if (!IBUtils.isEmpty(pPublicId)) {
            filePath = lookupFilePath(sEntitiesFolderPath, pPublicId, pSystemId, sRetryOnFail, sCached, sFailed);
        } else if (sSearchSystemId && !IBUtils.isEmpty(pSystemId)) {
            // No download source is passed here, so only files already placed in the folder are
            // found.
            filePath = lookupFilePath(IBFilesUtils.concatPath(sEntitiesFolderPath, SYSTEMID_CACHE_FOLDER), pSystemId, null, sRetryOnFail, sCachedSysId, sFailedSysId);
        }

        if (sLog.isDebugEnabled()) {}
        sLog.debug("IBEntityResolver.resolveEntity returned:" + filePath);

        // A cached path is used without checking the file, so a file removed after caching
        // surfaces as FileNotFoundException to the parser.
        return IBUtils.isEmpty(filePath) ? null : new InputSource(new FileInputStream(filePath));
    }

    /**
     * Tries, in order, the in-memory cache, the first file in the entity's folder, and a download
     * into that folder; a hit from disk or from the download is cached. Returns null when nothing
     * is found, or when the entity is marked unavailable and repeatDownload is false.
     */
    private String lookupFilePath(final String parentFolder, final String entityId, final String systemIdForDownload, final boolean repeatDownload, final Properties cache, final Properties putUnavailable) {
        String filePath = null;
        // we may get URI, flatten it to file name
        final String fileName = IBStringUtils.flattenChars(entityId);

        // unless retrying is set, entities that were marked as unavailable
        // are not looked up again
        if (repeatDownload || (null == putUnavailable.getProperty(fileName)) ) {
            final String entityFolderPath = IBFilesUtils.concatPath(parentFolder, fileName);

            String cachedPath = cache.getProperty(fileName);
            if (!IBUtils.isEmpty(cachedPath)) {
                filePath = cachedPath;

            } else {

                String fsPath = findFirstFile(entityFolderPath);
                if (!IBUtils.isEmpty(fsPath)) {
                    filePath = fsPath;
                    // files that are present on disk do not need to be reloaded
                    cache.setProperty(fileName, fsPath);
                }
            }

            if (IBUtils.isEmpty(filePath) && !IBUtils.isEmpty(systemIdForDownload)) {
                // try to download from the system id and cache the entity
                String retrievedPath = saveSystemIdAsFile(systemIdForDownload, entityFolderPath);
                if (!IBUtils.isEmpty(retrievedPath)) {
                    filePath = retrievedPath;
                    cache.setProperty(fileName, retrievedPath);
                }

                // An entity is marked unavailable only after a failed download, and only when
                // retries are off.
                if (!repeatDownload && IBUtils.isEmpty(retrievedPath)) {
                    putUnavailable.setProperty(fileName, "");
                }
            }
        }
        return filePath;
    }

    /**
     * Copies the resource at systemId into parentFolder and returns the new file's path, or null
     * on failure. The file name is the second element returned by IBFilesUtils.splitFSPath, or a
     * fixed fallback name when that gives fewer than two elements.
     */
    private static String saveSystemIdAsFile(final String systemId, final String parentFolder) {
        String retval = null;
        String[] systemIdParts = IBFilesUtils.splitFSPath(systemId);

        String targetFilePath =
            IBFilesUtils.concatPath(parentFolder,
                    (systemIdParts != null && systemIdParts.length > 1) ? systemIdParts[1] : "unknowm.txt");

        File fileCopy = new File(targetFilePath);


        try {
            // When IBXmlUtils.getFile maps the system id to a file, that file is copied; otherwise
            // the content is read as a stream.
            File fileSource = IBXmlUtils.getFile(systemId);

            if (fileSource != null) {
                // The entity folder may not exist yet, so it is created before writing.
                fileCopy.getParentFile().mkdirs();

                if (IBFilesUtils.copy(fileSource, fileCopy)) {
                    retval = targetFilePath;
                }
            } else {
                InputStream fis = IBXmlUtils.getInputStream(systemId);

                if (fis != null) {
                    fileCopy.getParentFile().mkdirs();
                    OutputStream fos = new FileOutputStream(fileCopy);
                    IBFilesUtils.writeInputStreamToOutputStream(fis, fos);
                    // release local resources
                    fis.close(); fos.close();
                    retval = targetFilePath;
                }
            }
        } catch (Exception e) {
            if (sLog.isWarnEnabled()) {
                sLog.warn("IBEntityResolver cannot download resource", e);
            }
        }
        return retval;
    }

    /**
     * Returns the absolute path of the first entry listed in the directory. Returns null if the
     * path is empty or missing, is not a directory, or the directory is empty. File.listFiles has
     * no defined order, so a folder with several entries gives no predictable choice.
     */
    private String findFirstFile(final String directoryPath) {
        String filePath = null;

        if (!IBUtils.isEmpty(directoryPath)) {

            File entitiesDirectory = new File(directoryPath);

            if (entitiesDirectory.exists() && entitiesDirectory.isDirectory()) {
                File[] entitiesFiles = entitiesDirectory.listFiles();
                if (!IBUtils.isEmpty(entitiesFiles)) {
                    filePath = entitiesFiles[0].getAbsolutePath();
                }
            }
        }

        return filePath;
    }

}
