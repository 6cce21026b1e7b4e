/*
 * Reads the size stored bytes of one zip entry from a RandomAccessFile, starting at its current
 * pointer, and decrypts each chunk in place. The bulk read clamps to the bytes left, keeps AES
 * reads block-aligned and continues into the next split file on a short read; at the end it reads
 * the authentication bytes that follow the data.
 */
package app.zip.stream;

import net.lingala.zip4j.crypto.AESDecrypter;
import net.lingala.zip4j.crypto.IDecrypter;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.unzip.UnzipEngine;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * 加密解密处理类
 */
public class ZipEntryInputStream extends InputStream {

  public RandomAccessFile file;
  /**
   * Bytes of this entry consumed so far, compared against size to clamp reads and detect the end.
   */
  public long position;
  public long size;
  public IDecrypter decrypter;
  public UnzipEngine fileHeader;
  public byte[] singleByte = new byte[1];
  public byte[] blockBuffer = new byte[16];
  public int blockPos = 0;
  public boolean encrypted = false;
  /**
   * Count returned by the last bulk file read; read() uses it as the number of valid bytes in
   * blockBuffer.
   */
  public int lastRead = -1;

  public ZipEntryInputStream(RandomAccessFile file, long size, UnzipEngine fileHeader) {
    this.file = file;
    this.fileHeader = fileHeader;
    this.decrypter = fileHeader.getDecrypter();
    this.position = 0;
    this.size = size;
    // Only entries whose encryption method is 99 use the block buffer and the authentication-byte
    // read.
    encrypted = this.fileHeader.getFileHeader().isEncrypted() && this.fileHeader.getFileHeader().getEncryptionMethod() == 99;
  }

  @Override
  public int read() throws IOException {
    if (encrypted) {
      // Refills the 16-byte buffer at the start and once the lastRead bytes of the block it holds
      // (fewer in the last block) are served, so single-byte reads still pass whole blocks to the
      // decrypter.
      if (blockPos == 0 || blockPos >= lastRead) {
        if (read(blockBuffer) == -1) {
          return -1;
        }
        blockPos = 0;
      }
      return blockBuffer[blockPos++] & 0xff;
    } else {
      if (position >= size)
        return -1;
      if (read(singleByte, 0, 1) == -1)
        return -1;
      return singleByte[0] & 0xff;
    }
  }

  @Override
  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  @Override
  public int read(byte[] b, int offs, int len) throws IOException {
    if (encrypted && len > 0 && len < 16) {
      // A read shorter than one AES block is served a byte at a time from read()'s block buffer.
      int c = read();
      if (c == -1)
        return -1;
      b[offs] = (byte) c;
      return 1;
    }
    // Clamping example: size 100, position 96, len 40 reads 4; with nothing left, the stored
    // authentication bytes are read and -1 returned.
    if (len > size - position) {
      len = (int) (size - position);
      if (len == 0) {
        readAuthenticationBytes();
        return -1;
      }
    }
    if (fileHeader.getDecrypter() instanceof AESDecrypter) {
      // Trims a non-final read to a multiple of 16, e.g. len 40 at position 0 of a 100-byte entry
      // reads 32, so the decrypter only gets a partial block at the end.
      if (position + len < size && len % 16 != 0) {
        len -= len % 16;
      }
    }
    // Locks the shared file so reads through it do not interleave. A short read is retried once on
    // a reopened handle when the archive is split.
    synchronized (file) {
      if ((lastRead = file.read(b, offs, len)) < len && fileHeader.getZipModel().isSplitArchive()) {
        file.close();
        file = fileHeader.startNextSplitFile();
        if (lastRead < 0) {
          lastRead = 0;
        }
        int newRead = file.read(b, offs + lastRead, len - lastRead);
        if (newRead > 0) {
          lastRead += newRead;
        }
      }
    }
    // Only bytes actually read are decrypted and counted into position.
    if (lastRead > 0) {
      if (decrypter != null) {
        try {
          decrypter.decryptData(b, offs, lastRead);
        } catch (ZipException e) {
          throw new IOException(e.getMessage());
        }
      }
      position += lastRead;
    }
    if (position >= size) {
      readAuthenticationBytes();
    }
    return lastRead;
  }

  @Override
  public long skip(long n) throws IOException {
    if (n < 0)
      throw new IllegalArgumentException();
    if (n > size - position)
      n = size - position;
    // InputStream.skip reads and discards through read(byte[], int, int), so skipped bytes are
    // still decrypted and advance position.
    return super.skip(n);
  }

  @Override
  public int available() {
    long available = size - position;
    // Caps at Integer.MAX_VALUE for entries larger than an int can hold.
    if (available > Integer.MAX_VALUE)
      return Integer.MAX_VALUE;
    return (int) available;
  }

  @Override
  public void close() throws IOException {
    file.close();
  }

  public UnzipEngine getFileHeader() {
    return fileHeader;
  }

  public void readAuthenticationBytes() throws IOException {
    // Runs only for encrypted entries with an AESDecrypter that holds no stored MAC yet.
    if (!encrypted || decrypter == null || !(decrypter instanceof AESDecrypter) || ((AESDecrypter) decrypter).getStoredMac() != null) {
      return;
    }
    byte[] expectedAuthBytes = new byte[10];
    int readCount = file.read(expectedAuthBytes);
    // A short read fails outright for a single-file archive; for a split archive the rest of the
    // 10 bytes come from the next split file.
    if (readCount != expectedAuthBytes.length) {
      if (!fileHeader.getZipModel().isSplitArchive()) {
        throw new IOException("Error occured while reading stored AES authentication bytes");
      }
      if (readCount < 0) {
        readCount = 0;
      }
      file.close();
      file = fileHeader.startNextSplitFile();
      file.read(expectedAuthBytes, readCount, expectedAuthBytes.length - readCount);
    }
    ((AESDecrypter) fileHeader.getDecrypter()).setStoredMac(expectedAuthBytes);
  }
}
