package app.telvetro;

import com.google.zxing.FormatException;

/**
 * A Data Matrix symbol size, over zxing's Version. The Y dimension and the region width count
 * rows; the X dimension and the region height count columns.
 */
final class Version {

    private final com.google.zxing.datamatrix.decoder.Version version;

    private Version(com.google.zxing.datamatrix.decoder.Version version) {
        this.version = version;
    }

    static Version forDimensions(int rows, int columns) throws FormatException {
        return new Version(com.google.zxing.datamatrix.decoder.Version.getVersionForDimensions(rows, columns));
    }

    int getDimensionY() {
        return version.getSymbolSizeRows();
    }

    int getDimensionX() {
        return version.getSymbolSizeColumns();
    }

    int getRegionWidth() {
        return version.getDataRegionSizeRows();
    }

    int getRegionHeight() {
        return version.getDataRegionSizeColumns();
    }

    int getTotalCodewords() {
        return version.getTotalCodewords();
    }
}
