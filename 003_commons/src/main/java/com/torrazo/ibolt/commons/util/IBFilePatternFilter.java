package com.torrazo.ibolt.commons.util;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Accepts directories and the files whose name matches a file mask (such as *.txt); a null mask accepts all.
 */
public class IBFilePatternFilter implements FileFilter {
    private final Pattern mPattern;

    public IBFilePatternFilter(String filemask) {
        mPattern = filemask == null ? null : Pattern.compile(IBFilesUtils.filemaskToPattern(filemask));
    }

    public boolean accept(File file) {
        return mPattern == null || file.isDirectory() || mPattern.matcher(file.getName()).matches();
    }
}
