/*
 * Extracts zip and tar.gz archives into a folder. Both formats pass every entry to unzipEntry,
 * which creates folders and copies file contents. stop is volatile, so another thread can set it.
 * It is checked before each entry, so an entry that has already started is finished. An existing
 * file is kept unless overwrite is set. Zip failures are logged and end the extraction quietly,
 * while tar.gz failures reach the caller.
 */
package org.renvimex.datamodule.unzipFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.renvimex.datamodule.data;

/**
 * Extraction of the zip and tar.gz packs; setting stop ends it before the next
 * entry.
 */
public class unzip {

    /**
     * Checked before every entry; once set, no further entries are read.
     */
    public volatile boolean stop = false;
    private final boolean overwrite;

    /**
     * @param overwrite - replace files that already exist (otherwise they are
     * kept)
     */
    public unzip(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public void unzipArchive(File archive, File outputDir) {
        try (ZipFile zipfile = ZipFile.builder().setFile(archive).get()) {
            // Stops either when the entries run out or when stop is set; if stop is set before the
            // call, nothing at all is extracted.
            for (Enumeration<ZipArchiveEntry> e = zipfile.getEntries(); e.hasMoreElements() && !stop;) {
                ZipArchiveEntry entry = e.nextElement();
                // Each entry gets its own stream, which is closed before the next entry is read.
                try (InputStream in = zipfile.getInputStream(entry)) {
                    unzipEntry(entry, in, outputDir);
                }
            }
        } catch (IOException ex) {
            data.printStackTrace(ex);
        }
    }

    public void extractTarGz(File archive, String outputDir) throws IOException {
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(new BufferedInputStream(new FileInputStream(archive))))) {
            ArchiveEntry entry;
            // stop is tested before getNextEntry, so no further entry is read once it is set.
            while (!stop && (entry = tar.getNextEntry()) != null) {
                // The tar stream itself is passed in. It yields only the current entry's bytes and
                // must stay open for the entries that follow.
                unzipEntry(entry, tar, new File(outputDir));
            }
        }
    }

    private void unzipEntry(ArchiveEntry entry, InputStream in, File outputDir) throws IOException {
        // The entry name is resolved relative to outputDir.
        File f = new File(outputDir, entry.getName());
        if (entry.isDirectory()) {
            f.mkdirs();
            return;
        }
        // Parents are created even when the archive holds no entry for them, for example
        // dir/sub/a.txt without a dir/sub/ entry.
        f.getParentFile().mkdirs();
        if (f.exists() && !overwrite) {
            return;
        }
        // REPLACE_EXISTING is needed for the overwrite case, in which the file exists and a plain
        // copy would fail.
        Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
