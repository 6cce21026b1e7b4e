/*
 * Wraps a ZipEntryInputStream and feeds every byte it returns into the running CRC held by the
 * source's UnzipEngine; close then asks that engine to check the CRC, so the check only covers
 * bytes that passed through this wrapper's read methods, not bytes skipped.
 */
package app.zip.stream;

import net.lingala.zip4j.exception.ZipException;

import java.io.IOException;
import java.io.InputStream;

/**
 * 检测输入流
 */
public class CrcCheckingInputStream extends InputStream {

  public ZipEntryInputStream source;

  public CrcCheckingInputStream(ZipEntryInputStream source) {
    this.source = source;
  }

  @Override
  public int read() throws IOException {
    int res = source.read();
    if (res != -1)
      source.getFileHeader().updateCRC(res);
    return res;
  }

  @Override
  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int res = source.read(b, off, len);
    if (res > 0 && source.getFileHeader() != null && b != null)
      source.getFileHeader().updateCRC(b, off, res);
    return res;
  }

  @Override
  public long skip(long n) throws IOException {
    return source.skip(n);
  }

  @Override
  public int available() {
    return source.available();
  }

  @Override
  public void close() throws IOException {
    // The source is closed before the CRC check, and a ZipException from the check is rethrown as
    // an IOException carrying only its message.
    try {
      source.close();
      if (source.getFileHeader() != null) {
        source.getFileHeader().checkCRC();
      }
    } catch (ZipException e) {
      throw new IOException(e.getMessage());
    }
  }
}
