/*
 * Turns a grid of modules into a byte array of codewords. The constructor checks the grid height
 * and derives a Version from the grid size. It then strips the one-module border around every
 * region to build bits. readCodewords walks bits along diagonal sweeps, building each codeword
 * from eight modules through readNormalBlock or one of four corner readers. Every read goes
 * through readModule, which wraps out-of-range positions and records each module in visited, so
 * later sweeps skip anchors already consumed.
 */
package app.telvetro;

import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;

final class CodewordReader {

    /**
     * Set in the constructor before extractDataMatrix runs, since that method reads the region
     * layout from it.
     */
    private final Version version;

    /**
     * Border-free data grid built by extractDataMatrix; every codeword bit is read from here.
     */
    private final BitMatrix bits;
    /**
     * Same size as bits; marks each module as read, so readCodewords skips blocks whose anchor a
     * corner read already took.
     */
    private final BitMatrix visited;

    CodewordReader(BitMatrix bitMatrix) throws FormatException {
        final int dimension = bitMatrix.getHeight();
        // Only even heights from 8 to 144 pass; anything else is a format error before any Version
        // lookup.
        if (dimension >= 8 && dimension <= 144 && (dimension & 0x01) == 0) {
            // Parsed first because extractDataMatrix needs its dimensions and region sizes.
            version = parseVersion(bitMatrix);
            bits = extractDataMatrix(bitMatrix);
            visited = new BitMatrix(bits.getWidth(), bits.getHeight());
        } else {
            throw FormatException.getFormatInstance();
        }
    }

    private BitMatrix extractDataMatrix(final BitMatrix bitMatrix) {
        final int maxDimY = version.getDimensionY();
        final int maxDimX = version.getDimensionX();
        if (bitMatrix.getHeight() != maxDimY) {
            throw new IllegalArgumentException("Dimension of bitMatrix must match the version size");
        }

        final int regionWidth = version.getRegionWidth();
        final int regionHeight = version.getRegionHeight();
        final int nbColRegions = maxDimY / regionWidth;
        final int nbRowRegions = maxDimX / regionHeight;
        // Output holds only data modules: each region contributes regionWidth rows and
        // regionHeight columns, and the rows and columns around it are dropped.
        final BitMatrix externalBits = new BitMatrix(nbRowRegions * regionHeight, nbColRegions * regionWidth);
        for (int colRegion = 0; colRegion < nbColRegions; colRegion++) {
            final int dataStartRow = colRegion * regionWidth;
            for (int rowRegion = 0; rowRegion < nbRowRegions; rowRegion++) {
                final int dataStartCol = rowRegion * regionHeight;
                for (int i = 0; i < regionWidth; i++) {
                    // Each region takes regionWidth plus two rows in the source, and the +1 skips
                    // its leading border row. With regionWidth 8, colRegion 1 and i 0, the read
                    // row is 11 and the write row is 8.
                    final int readRow = (2 + regionWidth) * colRegion + 1 + i;
                    final int writeRow = dataStartRow + i;
                    for (int j = 0; j < regionHeight; j++) {
                        // Columns follow the same pattern, using regionHeight plus two per region
                        // and skipping one border column.
                        int readColumn = (2 + regionHeight) * rowRegion + 1 + j;
                        if (bitMatrix.get(readColumn, readRow)) {
                            externalBits.set(dataStartCol + j, writeRow);
                        }
                    }
                }
            }
        }

        return externalBits;
    }

    /**
     * Reads one codeword from fixed positions at the bottom-left and top-right of bits, with the
     * first module as the highest bit. It fires when the sweep reaches row nbRows at column 0.
     */
    private int readCornerOne(int nbRows, int nbCols) {
        int currentByte = 0;
        currentByte = readModule(nbRows - 1, 0, nbRows, nbCols) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(nbRows - 1, 1, nbRows, nbCols) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(nbRows - 1, 2, nbRows, nbCols) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(0, nbCols - 2, nbRows, nbCols) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(0, nbCols - 1, nbRows, nbCols) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(1, nbCols - 1, nbRows, nbCols) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(2, nbCols - 1, nbRows, nbCols) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(3, nbCols - 1, nbRows, nbCols) ? 1 : 0;

        return currentByte;
    }

    /**
     * Corner variant for a column count that is not a multiple of four: three modules up the left
     * edge and five along the top-right.
     */
    private int readCornerTwo(int nbRows, int nbCols) {
        int currentByte = 0;
        currentByte = readModule(nbRows - 3, 0, nbRows, nbCols) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(nbRows - 2, 0, nbRows, nbCols) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(nbRows - 1, 0, nbRows, nbCols) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(0, nbCols - 4, nbRows, nbCols) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(0, nbCols - 3, nbRows, nbCols) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(0, nbCols - 2, nbRows, nbCols) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(0, nbCols - 1, nbRows, nbCols) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(1, nbCols - 1, nbRows, nbCols) ? 1 : 0;

        return currentByte;
    }

    /**
     * Corner variant for a column count that is a multiple of eight: both ends of the bottom row
     * and a two-by-three block at the top-right.
     */
    private int readCornerThree(int nbRows, int nbCols) {
        int currentByte = 0;
        currentByte = readModule(nbRows - 1, 0, nbRows, nbCols) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(nbRows - 1, nbCols - 1, nbRows, nbCols) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(0, nbCols - 3, nbRows, nbCols) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(0, nbCols - 2, nbRows, nbCols) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(0, nbCols - 1, nbRows, nbCols) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(1, nbCols - 3, nbRows, nbCols) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(1, nbCols - 2, nbRows, nbCols) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(1, nbCols - 1, nbRows, nbCols) ? 1 : 0;

        return currentByte;
    }

    /**
     * Corner variant for a column count that leaves four modulo eight; it cannot clash with
     * readCornerTwo, whose test needs a nonzero remainder modulo four.
     */
    private int readCornerFour(int nbRows, int nbCols) {
        int currentByte = 0;
        currentByte = readModule(nbRows - 3, 0, nbRows, nbCols) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(nbRows - 2, 0, nbRows, nbCols) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(nbRows - 1, 0, nbRows, nbCols) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(0, nbCols - 2, nbRows, nbCols) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(0, nbCols - 1, nbRows, nbCols) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(1, nbCols - 1, nbRows, nbCols) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(2, nbCols - 1, nbRows, nbCols) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(3, nbCols - 1, nbRows, nbCols) ? 1 : 0;

        return currentByte;
    }

    // Wraps positions outside the symbol back inside, marks the module as read and returns its value.
    private boolean readModule(int row, int col, int nbRows, int nbCols) {
        // A row above the top wraps to the bottom and shifts the column. For nbRows 10, row -1
        // becomes 9 and col drops by 2, since (10+4)&7 is 6.
        if (row < 0) {
            row += nbRows;
            col += 4 - ((nbRows + 4) & 0x07);
        }
        // A column left of the edge wraps to the right end and shifts the row the same way; this
        // can follow the row wrap in the same call.
        if (col < 0) {
            col += nbCols;
            row += 4 - ((nbCols + 4) & 0x07);
        }
        if (row >= nbRows) {
            row -= nbRows;
        }
        // Marking before returning is what lets readCodewords detect modules already taken by a
        // corner read.
        visited.set(col, row);
        return bits.get(col, row);
    }

    /**
     * Builds a codeword from eight modules in the two rows above (row, col) and in its own row,
     * reading each row left to right. (row-2, col-2) becomes bit 7 and (row, col) bit 0, so a
     * block with only that last module set yields 1.
     */
    private int readNormalBlock(int row, int col, int nbRows, int nbCols) {
        int currentByte = 0;
        currentByte = readModule(row - 2, col - 2, nbRows, nbCols) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(row - 2, col - 1, nbRows, nbCols) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(row - 1, col - 2, nbRows, nbCols) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(row - 1, col - 1, nbRows, nbCols) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(row - 1, col, nbRows, nbCols) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(row, col - 2, nbRows, nbCols) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(row, col - 1, nbRows, nbCols) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(row, col, nbRows, nbCols) ? 1 : 0;

        return currentByte;
    }

    /**
     * Height is passed as the first dimension and width as the second.
     */
    private static Version parseVersion(BitMatrix bitMatrix) throws FormatException {
        final int dimX = bitMatrix.getHeight();
        final int dimY = bitMatrix.getWidth();

        return Version.forDimensions(dimX, dimY);
    }

    Version getVersion() {
        return version;
    }

    /**
     * The version fixes the result length, and the sweep fills it in placement order; the final
     * count check rejects a walk that yields any other number of codewords.
     */
    byte[] readCodewords() throws FormatException {

        byte[] result = new byte[version.getTotalCodewords()];
        int resultOffset = 0;

        int row = 4;
        int column = 0;

        final int nbRows = bits.getHeight();
        final int nbCols = bits.getWidth();
        boolean corner1Read = false;
        boolean corner2Read = false;
        boolean corner3Read = false;
        boolean corner4Read = false;

        do {
            // Each corner fires at most once, only at its exact trigger position; afterwards the
            // position takes one diagonal step up-right, as after a normal block.
            if (row == nbRows && column == 0 && !corner1Read) {
                result[resultOffset++] = (byte) readCornerOne(nbRows, nbCols);
                row -= 2;
                column += 2;
                corner1Read = true;
            }
            else if (row == nbRows - 2 && column == 0 && (nbCols & 0x03) != 0 && !corner2Read) {
                result[resultOffset++] = (byte) readCornerTwo(nbRows, nbCols);
                row -= 2;
                column += 2;
                corner2Read = true;
            }
            else if (row == nbRows + 4 && column == 2 && (nbCols & 0x07) == 0 && !corner3Read) {
                result[resultOffset++] = (byte) readCornerThree(nbRows, nbCols);
                row -= 2;
                column += 2;
                corner3Read = true;
            }
            else if (row == nbRows - 2 && column == 0 && (nbCols & 0x07) == 4 && !corner4Read) {
                result[resultOffset++] = (byte) readCornerFour(nbRows, nbCols);
                row -= 2;
                column += 2;
                corner4Read = true;
            }
            else {
                // Upward pass: steps up-right by two, reading only anchors inside the grid that
                // are not yet visited. From (4,0) it reads (4,0), (2,2) and (0,4), then stops at
                // (-2,6).
                do {
                    if (row < nbRows && column >= 0 && !visited.get(column, row)) {
                        result[resultOffset++] = (byte) readNormalBlock(row, column, nbRows, nbCols);
                    }
                    row -= 2;
                    column += 2;
                } while (row >= 0 && column < nbCols);

                // Shifts one row down and three columns right to start the downward pass. After
                // the example above, the next anchor tried is (-1,9), which is skipped, then
                // (1,7).
                row += 1;
                column += 3;

                // Downward pass: steps down-left by two, using the mirrored bounds check.
                do {
                    if (row >= 0 && column < nbCols && !visited.get(column, row)) {
                        result[resultOffset++] = (byte) readNormalBlock(row, column, nbRows, nbCols);
                    }
                    row += 2;
                    column -= 2;
                } while (row < nbRows && column >= 0);

                // Moves to the start of the next upward diagonal.
                row += 3;
                column += 1;
            }

        } while (row < nbRows || column < nbCols);
        // A mismatch means the grid layout and the version's codeword count disagree, so it is
        // reported as a format error.
        if (resultOffset != version.getTotalCodewords()) {
            throw FormatException.getFormatInstance();
        }

        return result;

    }

}
