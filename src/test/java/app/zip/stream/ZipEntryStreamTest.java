/*
 * Tests ZipEntryInputStream and CrcCheckingInputStream on real archives: a stored entry written by
 * java.util.zip and an AES-256 stored entry written by zip4j. open uses zip4j to parse the headers
 * and place the file at the entry's data. readEntry drains the checking wrapper and closes it so
 * the check runs.
 */
package app.zip.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import net.lingala.zip4j.core.HeaderReader;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.crypto.AESDecrypter;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.ZipModel;
import net.lingala.zip4j.unzip.UnzipEngine;
import net.lingala.zip4j.util.Zip4jConstants;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipEntryStreamTest {

    /**
     * 20 ASCII bytes, so reads in arrays of 7 come back as 7, 7 and 6.
     */
    private static final byte[] CONTENT = "firmware image bytes".getBytes(StandardCharsets.US_ASCII);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads the entry through both streams, in arrays of chunk bytes or, with chunk 0, a byte at a
     * time, and closes them, which checks the CRC (the MAC of an AES entry).
     */
    private static byte[] readEntry(File zip, String password, int chunk) throws Exception {
        CrcCheckingInputStream in = new CrcCheckingInputStream(open(zip, password));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With chunk 0 the array is empty and only the single-byte read is used.
        byte[] buffer = new byte[chunk];
        if (chunk == 0) for (int c; (c = in.read()) != -1; ) out.write(c);
        else for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** The entry's stream at the start of its data, as the firmware reader opens it. */
    private static ZipEntryInputStream open(File zip, String password) throws Exception {
        RandomAccessFile file = new RandomAccessFile(zip, "r");
        ZipModel model = new HeaderReader(file).readAllHeaders();
        model.setZipFile(zip.getPath());
        FileHeader header = (FileHeader) model.getCentralDirectory().getFileHeaders().get(0);
        if (password != null) header.setPassword(password.toCharArray());
        UnzipEngine engine = new UnzipEngine(model, header);
        // zip4j readies the engine (local header, decrypter) when it opens its own entry stream.
        engine.getInputStream().close(true);
        long start = engine.getLocalFileHeader().getOffsetStartOfData();
        // For a stored entry this is the data size; for AES it also counts the salt, check bytes
        // and MAC, trimmed below.
        long size = header.getCompressedSize();
        if (engine.getDecrypter() instanceof AESDecrypter) {
            // AES data stands between the salt with the password check and the 10 MAC bytes.
            AESDecrypter aes = (AESDecrypter) engine.getDecrypter();
            start += aes.getSaltLength() + aes.getPasswordVerifierLength();
            // With AES-256 the salt is 16 bytes and the password check 2, so start moves by 18 and
            // the 74-byte test entry's 102 stored bytes shrink to 74.
            size -= aes.getSaltLength() + aes.getPasswordVerifierLength() + 10;
        }
        // The stream gets no offset, only the file and a byte count, so the file must already sit
        // at the first data byte.
        file.seek(start);
        return new ZipEntryInputStream(file, size, engine);
    }

    @Test
    public void storedEntryReadsBackAndACorruptedByteFailsTheCrcCheck() throws Exception {
        File zip = folder.newFile("fw.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            ZipEntry entry = new ZipEntry("fw.bin");
            // java.util.zip needs a STORED entry's size and CRC before putNextEntry, since it
            // writes them into the local header.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(CONTENT.length);
            CRC32 crc = new CRC32();
            crc.update(CONTENT);
            entry.setCrc(crc.getValue());
            out.putNextEntry(entry);
            out.write(CONTENT);
        }
        assertArrayEquals(CONTENT, readEntry(zip, null, 7));
        // skipped bytes are not read again: after skip(9) the reads go on from byte 9
        ZipEntryInputStream in = open(zip, null);
        // After nine skipped bytes, the 7-byte reads return the remaining 11 as 7 and 4.
        assertEquals(9, in.skip(9));
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        byte[] buffer = new byte[7];
        for (int n; (n = in.read(buffer)) > 0; ) rest.write(buffer, 0, n);
        in.close();
        assertArrayEquals(Arrays.copyOfRange(CONTENT, 9, CONTENT.length), rest.toByteArray());

        try (RandomAccessFile file = new RandomAccessFile(zip, "rw")) {
            // The local header is 30 fixed bytes plus the 6-byte name, with no extra field here,
            // so offset 39 is content byte 3.
            file.seek(30 + "fw.bin".length() + 3);
            file.write('X');
        }
        try {
            // The IOException comes from the CRC check that readEntry triggers by closing.
            readEntry(zip, null, 7);
            fail("a corrupted entry passed the CRC check");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("CRC"));
        }
    }

    @Test
    public void aesEntryReadsBackWholeByteByByteAndInArraysShorterThanABlock() throws Exception {
        byte[] content = new byte[74]; // four 16-byte AES blocks and a last one of 10 bytes
        for (int i = 0; i < content.length; i++) content[i] = (byte) (i * 7);
        File zip = new File(folder.getRoot(), "fw-aes.zip");
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_STORE);
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
        parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
        parameters.setPassword("secret");
        // zip4j needs both settings to add an entry from a stream rather than from a file.
        parameters.setSourceExternalStream(true);
        parameters.setFileNameInZip("fw.bin");
        new ZipFile(zip).addStream(new ByteArrayInputStream(content), parameters);

        assertArrayEquals(content, readEntry(zip, "secret", 0));
        // Chunk 0 reads single bytes; chunk 7 reads arrays shorter than a 16-byte AES block, so
        // reads end inside blocks and inside the last 10-byte one.
        assertArrayEquals(content, readEntry(zip, "secret", 7));
    }
}
