/*
 * Streams a zip file one entry at a time and writes each file below the location folder. Directory
 * entries become folders, and each file gets its parent folders created first. Both paths are
 * fixed at construction and read on each call to unzip.
 */
package com.selvimex.npaper.file_manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts every entry of zipFile under location, making folders as needed.
 */
public class Unzip {
    private String zipFile;
    private String location;

    public Unzip(String zipFile, String location) {
        this.zipFile = zipFile;
        this.location = location;
    }

    /**
     * Returns 1 when every entry was extracted, 0 when the file is not a zip or extracting fails.
     */
    public int unzip() {
        // Counts the entries read. A file that ZipInputStream reads without error but finds no
        // entries in, such as a plain image, ends with 0 and so returns 0.
        int entries = 0;
        try {
            ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry ze;
            byte[] buffer = new byte[8192];
            while ((ze = zin.getNextEntry()) != null) {
                entries++;
                File out = new File(location, ze.getName());
                if (ze.isDirectory()) {
                    out.mkdirs();
                } else {
                    // The parents are made for every file, because a file entry need not follow
                    // its directory's own entry.
                    out.getParentFile().mkdirs();
                    FileOutputStream fout = new FileOutputStream(out);
                    int count;
                    while ((count = zin.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                    fout.close();
                }
                zin.closeEntry();
            }
            zin.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        // One or more entries extracted without an exception gives 1. Any exception has already
        // returned 0 above.
        return entries > 0 ? 1 : 0;
    }
}
