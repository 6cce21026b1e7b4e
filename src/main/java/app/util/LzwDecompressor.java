/*
 * Expands a file of variable-width codes into bytes, building a dictionary as it reads.
 * decompressFile resets the bit and width state, then calls decompress. decompress pulls codes
 * from readCode, turns each into bytes through expandCode and the prefixes and suffixes tables,
 * writes them, and adds a dictionary entry for each code. All of this state lives in instance
 * fields, so a run must go through decompressFile's resets before decompress.
 */
package app.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class LzwDecompressor {
    /**
     * Codes start at 9 bits and widen one bit at a time, up to 14.
     */
    private static int minCodeBits = 9;
    private static int maxCodeBits = 14;
    private static int dictionarySize = 18041;
    /**
     * 256 resets the width and dictionary, 257 ends the input, and new entries begin at 258.
     */
    private static int clearCode = 256;
    private static int endCode = 257;
    private static int firstFreeCode = clearCode + 2;
    private static int initialCount = 100;
    long bitBuffer;
    long bitsWritten;
    int lengths[];
    int prefixes[];
    int suffixes[];
    /**
     * Scratch area where expandCode writes a string in reverse.
     */
    int stack[] = new int[4000];
    int bitsInBuffer;
    int buffer;
    int stackTop = 0;
    private int paddingBits;

    long counter;
    int codeBits;
    long codeMask;

    public LzwDecompressor() {
        reset();
        lengths = new int[dictionarySize];
        prefixes = new int[dictionarySize];
        suffixes = new int[dictionarySize];
        for (int i = 0; i < dictionarySize; i++) {
            lengths[i] = 0;
            prefixes[i] = 0;
            suffixes[i] = 0;
        }
    }

    /**
     * Leaves buffer, bitsInBuffer and paddingBits alone; decompressFile clears those itself.
     */
    void reset() {
        codeBits = minCodeBits;
        bitBuffer = 0;
        bitsWritten = 0;
        counter = initialCount;
        codeMask = maskOf(codeBits);
    }

    /**
     * For 9 bits the mask is 511, the largest code that width can hold.
     */
    public int maskOf(int bits) {
        return (1 << bits) - 1;
    }

    /**
     * Follows prefix links from code down to a single byte, storing each suffix upward from
     * stackTop and the final byte last, and returns that last index. Null means an out-of-range
     * code, a full stack or more than 4000 steps. For prefix 65 and suffix 66 it stores 66 then 65
     * and returns stackTop+1; the caller writes downward, giving 65 then 66.
     */
    Integer expandCode(int[] stack, int stackTop, int code) {
        int count = 0;
        while (code > 255) {

            if (code >= dictionarySize || stackTop >= stack.length - 1)
                return null;
            stack[stackTop++] = suffixes[code];
            code = prefixes[code];
            if (count++ >= 4000)
                return null;
        }

        stack[stackTop] = code;
        return stackTop;
    }

    boolean decompress(BufferedInputStream inStream, BufferedOutputStream outStream) throws IOException {
        Boolean OK = true;

        int finChar = 0;
        Integer oldCode = 0;
        Integer inCode;
        Integer freeCode = firstFreeCode;
        int counter = 0;
        boolean atStart;
        System.out.println("Expanding\n");
        do {
            atStart = true;
            do {
                inCode = readCode(inStream);
                // The end code is checked first, so it stops the run even as the first code after
                // a start or clear.
                if (inCode == endCode) {
                    OK = true;
                    return OK;
                }
                // The first code after the start or a clear is a single byte written as is; it
                // sets finChar and oldCode without adding an entry.
                if (atStart) {
                    atStart = false;
                    finChar = inCode;
                    outStream.write(inCode);
                    oldCode = inCode;
                    continue;
                } // first code after the start or a clear code
                if (inCode == clearCode) {
                    codeBits = minCodeBits;
                    freeCode = firstFreeCode;
                    codeMask = maskOf(codeBits);
                    break;
                }
                if (++counter >= 1000) {
                    counter = 0;
                }
                Integer string;
                // A code not yet in the dictionary stands for the previous string plus that
                // string's first byte, so finChar goes at the bottom and oldCode expands above it.
                if (inCode >= freeCode) {
                    stack[stackTop] = finChar;
                    string = expandCode(stack, stackTop + 1, oldCode);
                } else {
                    string = expandCode(stack, stackTop, inCode);
                }
                if (string == null) {
                    System.out.println("-------------- error:string == null --------------------");
                    OK = false;
                    return OK;

                }
                // The top of the stack is the first byte of the decoded string, which becomes the
                // suffix of the entry added below.
                finChar = stack[string];

                while (string >= stackTop) {
                    outStream.write(stack[string--]);
                }
                // Width grows when freeCode reaches the mask: at 9 bits, adding entry 510 lifts
                // freeCode to 511 and switches to 10 bits with mask 1023. Once 14 bits are
                // reached, entries stop when freeCode passes the mask.
                if (freeCode <= codeMask) {
                    prefixes[freeCode] = oldCode;
                    suffixes[freeCode++] = finChar;
                    if (freeCode == codeMask) {
                        if (codeBits < maxCodeBits) {
                            codeBits++;
                            codeMask = maskOf(codeBits);

                        }
                    }
                }
                oldCode = inCode;

            } while (true);
        } while (true);

    }

    public boolean decompressFile(String inputPath, String outputPath) throws IOException {
        boolean OK = false;
        if (inputPath == null || outputPath == null)
            return false;
        File inFile = new File(inputPath);
        File outFile = new File(outputPath);

        // The output stream is closed before the input, and the input is still closed if closing
        // the output throws.
        BufferedInputStream inStream = new BufferedInputStream(new FileInputStream(inFile));
        BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(outFile));
        try {
            reset();
            bitsInBuffer = 0;
            buffer = 0;
            paddingBits = 0;

            OK = decompress(inStream, outStream);
        } finally {
            try {
                outStream.close();
            } finally {
                inStream.close();
            }
        }
        return OK;
    }

    int readCode(BufferedInputStream inStream) throws IOException {
        int inputCode;
        do {
            // Keeps a top-aligned 32-bit buffer: bytes enter below the bits already held until
            // more than 24 are present, so a full 14-bit code is always there.
            if (bitsInBuffer > 24)
                break;
            int next = inStream.read();
            // Past end of file, zero bytes are fed in and counted as padding, so the check below
            // fails only when real bits run out.
            if (next == -1) {
                next = 0;
                paddingBits += 8;
            }
            buffer = (int) (next << (24 - bitsInBuffer) | buffer);
            bitsInBuffer += 8;

        } while (true);
        if (bitsInBuffer - paddingBits < codeBits)
            throw new EOFException("Unexpected end of compressed data");
        inputCode = buffer;
        buffer <<= codeBits;
        bitsInBuffer -= codeBits;
        // The unsigned shift returns the top codeBits bits, and the earlier buffer shift has
        // already dropped them for the next call.
        return inputCode >>> (32 - codeBits);
    }
}
