/*
 * Decodes one image file named by the first argument. Its pixels are read as packed RGB ints and
 * binarized once, then the same bitmap goes to a Data Matrix reader and after that to a PDF417
 * reader. The first reader that decodes prints the format and text and returns. When both throw
 * ReaderException, a message is printed and the process exits with status 1.
 */
import barcode.pdf417.Pdf417Reader;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import datamatrix.DataMatrixReader;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

/** Reads a Data Matrix or PDF417 symbol from an image file with the project's readers. */
public class ReadBarcode {
    public static void main(String[] args) throws Exception {
        BufferedImage image = ImageIO.read(new File(args[0]));
        int width = image.getWidth();
        int height = image.getHeight();
        // The scan stride equals the width, so row y starts at pixels[y * width].
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        // Order matters: a Data Matrix result is printed even when the image also holds a PDF417
        // symbol.
        for (Reader reader : new Reader[] {new DataMatrixReader(), new Pdf417Reader()}) {
            try {
                Result result = reader.decode(bitmap);
                System.out.println(result.getBarcodeFormat() + ": " + result.getText());
                return;
            } catch (ReaderException notThisKind) {
                // try the next reader
            }
        }
        // Reached only after every reader has thrown ReaderException.
        System.out.println("No barcode found");
        System.exit(1);
    }
}
