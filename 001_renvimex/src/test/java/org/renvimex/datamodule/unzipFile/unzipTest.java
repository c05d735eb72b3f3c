/*
 * Builds small zip and tar.gz archives in a temporary folder and extracts them with unzip. The
 * tests check nested folders, the overwrite choice, an early stop, and tar.gz extraction.
 */
package org.renvimex.datamodule.unzipFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class unzipTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File zip() throws Exception {
        File f = tmp.newFile("pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            // A directory entry. The next entry sits in dir/sub, which has no entry of its own, so
            // extraction must create that parent itself.
            out.putNextEntry(new ZipEntry("dir/"));
            out.putNextEntry(new ZipEntry("dir/sub/a.txt"));
            out.write("A".getBytes(StandardCharsets.UTF_8));
            // putNextEntry closes the previous entry, so "A" belongs to a.txt alone.
            out.putNextEntry(new ZipEntry("b.txt"));
            out.write("B".getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    private static String read(File f) throws Exception {
        return FileUtils.readFileToString(f, "UTF-8");
    }

    @Test
    public void unzipsAZipWithItsFolders() throws Exception {
        File out = new File(tmp.getRoot(), "out");
        // out does not exist yet; extraction creates it through mkdirs.
        new unzip(false).unzipArchive(zip(), out);
        assertEquals("A", read(new File(out, "dir/sub/a.txt")));
        assertEquals("B", read(new File(out, "b.txt")));
    }

    @Test
    public void overwriteDecidesAboutExistingFiles() throws Exception {
        File zip = zip();
        File out = tmp.newFolder("out");
        // A file that exists before the first extraction, to test the overwrite choice.
        FileUtils.writeStringToFile(new File(out, "b.txt"), "old", "UTF-8");
        new unzip(false).unzipArchive(zip, out);
        // With overwrite false, the existing content stays.
        assertEquals("old", read(new File(out, "b.txt")));
        // The same archive again, this time with overwrite true.
        new unzip(true).unzipArchive(zip, out);
        assertEquals("B", read(new File(out, "b.txt")));
    }

    @Test
    public void stopEndsTheExtraction() throws Exception {
        File out = new File(tmp.getRoot(), "out");
        unzip me = new unzip(true);
        // stop is set before the call, so not a single entry is processed.
        me.stop = true;
        me.unzipArchive(zip(), out);
        assertFalse(new File(out, "b.txt").exists());
    }

    @Test
    public void extractsATarGz() throws Exception {
        File f = tmp.newFile("node.tar.gz");
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(f)))) {
            byte[] text = "#!/bin/sh\n".getBytes(StandardCharsets.UTF_8);
            TarArchiveEntry e = new TarArchiveEntry("node/bin/node");
            // A tar entry needs its size before its bytes are written.
            e.setSize(text.length);
            out.putArchiveEntry(e);
            out.write(text);
            out.closeArchiveEntry();
        }
        File out = new File(tmp.getRoot(), "out");
        // The tar holds no directory entries, so node/bin must be created from the file's path.
        new unzip(false).extractTarGz(f, out.getAbsolutePath());
        assertEquals("#!/bin/sh\n", read(new File(out, "node/bin/node")));
    }
}
