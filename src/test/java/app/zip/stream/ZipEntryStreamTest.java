package app.zip.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import net.lingala.zip4j.core.HeaderReader;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipModel;
import net.lingala.zip4j.unzip.UnzipEngine;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipEntryStreamTest {

    private static final byte[] CONTENT = "firmware image bytes".getBytes(StandardCharsets.US_ASCII);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Reads the stored entry through both streams and closes them, which checks the CRC. */
    private static byte[] readEntry(File zip) throws Exception {
        RandomAccessFile file = new RandomAccessFile(zip, "r");
        ZipModel model = new HeaderReader(file).readAllHeaders();
        model.setZipFile(zip.getPath());
        FileHeader header = (FileHeader) model.getCentralDirectory().getFileHeaders().get(0);
        UnzipEngine engine = new UnzipEngine(model, header);
        // zip4j readies the engine (local header, decrypter) when it opens its own entry stream.
        engine.getInputStream().close(true);
        file.seek(engine.getLocalFileHeader().getOffsetStartOfData());
        CrcCheckingInputStream in = new CrcCheckingInputStream(new ZipEntryInputStream(file, header.getCompressedSize(), engine));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[7];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    @Test
    public void storedEntryReadsBackAndACorruptedByteFailsTheCrcCheck() throws Exception {
        File zip = folder.newFile("fw.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            ZipEntry entry = new ZipEntry("fw.bin");
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(CONTENT.length);
            CRC32 crc = new CRC32();
            crc.update(CONTENT);
            entry.setCrc(crc.getValue());
            out.putNextEntry(entry);
            out.write(CONTENT);
        }
        assertArrayEquals(CONTENT, readEntry(zip));

        try (RandomAccessFile file = new RandomAccessFile(zip, "rw")) {
            file.seek(30 + "fw.bin".length() + 3);
            file.write('X');
        }
        try {
            readEntry(zip);
            fail("a corrupted entry passed the CRC check");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("CRC"));
        }
    }
}
