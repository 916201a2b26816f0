/*
 * Accepts every file name except those beginning with a dot.
 */
package com.pelmedex.tools;

import java.io.File;
import java.io.FilenameFilter;

public class SMEFileFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
        return !name.startsWith(".");
    }
}
