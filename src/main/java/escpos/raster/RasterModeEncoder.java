/*
 * Turns a PixelBitmap into printer command bytes, appending byte arrays to the inherited store
 * list, and also adds paper-cut, cash-drawer, document-start and document-end sequences. One int
 * mode, fixed at construction, picks the branch in every method: values 0 to 5 each have their own
 * case, and any other value takes the default case. The raster branches walk the bitmap top to
 * bottom in bands of 8 or 24 rows, or one row at a time. They pack pixels into bytes through
 * isDarkPixel and cut off unused right-hand bytes. Blank rows are held as a running count and
 * written before the next printed band or after the last one. Two branches also try run/literal
 * packing of the band data and keep the plain form when packing does not pay.
 */
package escpos.raster;

import app.printer.EnumValueMap;

import commands.ResetCommands;

import usbprinter.UsbPrinterChar;

import java.util.ArrayList;
import java.util.Arrays;

public final class RasterModeEncoder extends PrintCommandSet {

    /**
     * Selects the encoding for every method below and cannot change after construction. Values 0
     * to 5 map to explicit cases, and every other value shares the default branches of
     * encodeRaster, appendCutPaper, appendDrawerPulse and endDocument. beginDocument appends
     * nothing for such values.
     */
    public final int mode;

    /**
     * The mode is stored as given with no range check, so an unexpected value quietly uses the
     * default paths.
     */
    public RasterModeEncoder(int mode) {
        super(0);
        this.mode = mode;
    }

    /**
     * Appends the encoded image to store. Each case reads bitmap.bitOffset as the pixel width and
     * bitmap.byteOffset as the row count, as the loops use them. Each case keeps its own startRow
     * cursor and blank counter. Every case returns on its own, so nothing falls through between
     * modes.
     */
    @Override
    public final void encodeRaster(PixelBitmap bitmap) {
        // Caps the width used by the byte-packed modes at 1024 dots, so a 1200-dot bitmap is
        // printed as its left 1024 columns. Mode 2 applies its own lower cap instead.
        int columns = Math.min(bitmap.bitOffset, 1024);
        switch (mode) {
            case 0: {
                ArrayList target = (ArrayList) store;
                // startRow is the first row not yet consumed. blanks counts blank rows seen since
                // the last printed band, and they are written out only when ink follows or the
                // image ends.
                int startRow = 0;
                int blanks = 0;
                while (true) {
                    int height = bitmap.byteOffset;
                    if (startRow >= height) {
                        break;
                    }
                    // Rounds the width up to whole bytes. For example, 300 columns give (300 + 7)
                    // / 8 = 38 bytes, and the pixels after column 299 fill the tail of the last
                    // byte.
                    int widthInBytes = (columns + 7) / 8;
                    // header: width in bytes, band height in dots
                    byte[] rasterBuffer = new byte[widthInBytes * 8 + 8];
                    // Bytes 29, 118, 48, 0 are the ESC/POS GS v 0 raster header in normal density.
                    // Bytes 4 and 5 hold the little-endian byte width, and bytes 6 and 7 hold the
                    // dot height.
                    rasterBuffer[0] = 29;
                    rasterBuffer[1] = 118;
                    rasterBuffer[2] = 48;
                    rasterBuffer[3] = 0;
                    rasterBuffer[4] = (byte) (widthInBytes % 256);
                    rasterBuffer[5] = (byte) (widthInBytes / 256);
                    // Placeholder height of 8 rows. It is overwritten at the end of the band with
                    // the real row count.
                    rasterBuffer[6] = 8;
                    rasterBuffer[7] = 0;
                    // The last band can be shorter than 8 when the image height is not a multiple
                    // of 8.
                    int rows = height - startRow;
                    if (rows >= 8) {
                        rows = 8;
                    }
                    int pos = 8;
                    // lastByte tracks the rightmost non-zero byte index over the whole band and
                    // decides the trimmed width. rowLastByte does the same for the current row
                    // only and stays -1 when that row is blank.
                    int lastByte = -1;
                    int rowLastByte = -1;
                    for (int row = 0; row < rows; row++) {
                        rowLastByte = -1;
                        int x = 0;
                        while (x < columns) {
                            byte mask = 0;
                            // Packs eight pixels most-significant bit first, so the leftmost pixel
                            // of the group ends in bit 7. A group where only x is dark gives 0x80,
                            // and one where only x + 7 is dark gives 0x01.
                            for (int bit = 0; bit < 8; bit++) {
                                mask <<= 1;
                                if (bitmap.isDarkPixel(x + bit, startRow + row)) {
                                    mask |= 1;
                                }
                            }
                            if (mask != 0) {
                                rowLastByte = x / 8;
                                if (lastByte < rowLastByte) {
                                    lastByte = rowLastByte;
                                }
                            }
                            rasterBuffer[pos++] = mask;
                            x += 8;
                        }
                        // a blank row ends the band
                        if (rowLastByte == -1) {
                            // The band stops before the blank row, so rows becomes the count of
                            // inked rows above it. When row 0 is blank, rows is 0 and lastByte
                            // stays -1, which sends the band down the blank path.
                            rows = row;
                            break;
                        }
                    }
                    // Reached only when at least one row of the band holds ink.
                    if (lastByte != -1) {
                        int strideBytes = lastByte + 1;
                        // Rows are packed with a stride of widthInBytes. When the rightmost ink
                        // ends earlier, each row is shortened to strideBytes and the rows are slid
                        // together.
                        if (strideBytes < widthInBytes) {
                            // trim trailing empty bytes of every row
                            rasterBuffer[4] = (byte) (strideBytes % 256);
                            rasterBuffer[5] = (byte) (strideBytes / 256);
                            // Row 0 already starts at offset 8 and keeps its place. Row r moves
                            // from 8 + r * widthInBytes to 8 + r * strideBytes. For example, with
                            // width 48 and lastByte 29, the stride is 30: row 1 is copied from 56
                            // to 38 and row 2 from 104 to 68.
                            int dstPos = lastByte + 9;
                            int srcPos = widthInBytes + 8;
                            for (int r = 1; r < rows; r++) {
                                System.arraycopy(rasterBuffer, srcPos, rasterBuffer, dstPos, strideBytes);
                                dstPos += strideBytes;
                                srcPos += widthInBytes;
                            }
                            // New end of the data is header plus rows times stride. For example, 3
                            // rows at a stride of 30 give 98 bytes.
                            pos = strideBytes * rows + 8;
                        }
                        rasterBuffer[6] = (byte) (rows % 256);
                        rasterBuffer[7] = (byte) (rows / 256);
                        // Pending blank rows go out before this band so the gap stays above it.
                        // Counts over 255 are reduced by 255 per pass, and each pass adds its own
                        // feed chunk.
                        while (blanks != 0) {
                            byte[] feed = {};
                            if (blanks > 255) {
                                blanks -= 255;
                            } else {
                                feed[2] = (byte) blanks;
                                blanks = 0;
                            }
                            target.add(feed);
                        }
                        target.add(Arrays.copyOfRange(rasterBuffer, 0, pos));
                        // Moves the cursor past the printed rows. When the band ended on a blank
                        // row, that row is counted as a blank and skipped as well. For example, 5
                        // inked rows and then a blank row advance startRow by 6, while a full band
                        // of 8 inked rows advances it by 8.
                        startRow += rows - 1;
                        if (rowLastByte == -1) {
                            blanks++;
                            startRow++;
                        }
                    } else {
                        // A band whose first row is blank moves ahead by a single row, so blank
                        // areas are scanned one row at a time.
                        blanks++;
                    }
                    startRow++;
                }
                // Blank rows after the last printed band are emitted here, so the image keeps its
                // full height.
                while (blanks != 0) {
                    byte[] feed = {};
                    if (blanks > 255) {
                        blanks -= 255;
                    } else {
                        feed[2] = (byte) blanks;
                        blanks = 0;
                    }
                    target.add(feed);
                }
                return;
            }
            case 1: {
                ArrayList target = (ArrayList) store;
                // Mode 1 works in dots rounded up to a multiple of 8. For example, 300 columns
                // become 304 dots, or 38 bytes per row.
                int widthInDots = (columns + 7) / 8 * 8;
                byte widthLow = (byte) (widthInDots % 256);
                byte widthHigh = (byte) (widthInDots / 256);
                int height = bitmap.byteOffset;
                // Opening chunk carrying the padded width in dots and the full image height, both
                // as little-endian byte pairs.
                target.add(new byte[]{27, 76, 27, 87, (byte) 0, (byte) 0, 0, 0, widthLow, widthHigh, (byte) (height % 256),
                        (byte) (height / 256)});
                // Bands are 24 rows tall, and the final band takes whatever rows remain.
                for (int startRow = 0; startRow < height; startRow += 24) {
                    int widthInBytes = widthInDots / 8;
                    // Sized for a full 24-row band. pos marks how much of it the current band
                    // fills.
                    byte[] rasterBuffer = new byte[widthInBytes * 24];
                    int rows = height - startRow;
                    if (rows >= 24) {
                        rows = 24;
                    }
                    int pos = 0;
                    for (int row = 0; row < rows; row++) {
                        int y = startRow + row;
                        if (y < height) {
                            int x = 0;
                            while (x < widthInDots) {
                                byte mask = 0;
                                for (int bit = 0; bit < 8; bit++) {
                                    mask <<= 1;
                                    if (bitmap.isDarkPixel(x + bit, y)) {
                                        mask |= 1;
                                    }
                                }
                                rasterBuffer[pos] = mask;
                                x += 8;
                                pos++;
                            }
                        }
                    }
                    // run-length encode the band; dropped if it is not shorter
                    ArrayList repeatedCommands = new ArrayList<>();
                    // The band is encoded as a run of a byte repeated 2 to 58 times, written as
                    // 0xC0 | count followed by the byte, or else as a literal marked with 0x80 |
                    // count. A last single byte is written as 0x81 followed by that byte.
                    int remaining = pos;
                    int index = 0;
                    while (remaining != 0) {
                        if (remaining < 2) {
                            byte value = rasterBuffer[index];
                            repeatedCommands.add(Byte.valueOf((byte) -127));
                            repeatedCommands.add(Byte.valueOf(value));
                            index++;
                            remaining--;
                            continue;
                        }
                        byte value = rasterBuffer[index];
                        int offset = index + 1;
                        // Example of a run: five zero bytes in a row become 0xC5, 0x00. A longer
                        // run is split at 58, so 100 zeros become 58 and then 42 as two separate
                        // runs.
                        if (value == rasterBuffer[offset]) {
                            index += 2;
                            remaining -= 2;
                            byte repeatedByteCount = 2;
                            while (remaining > 0 && repeatedByteCount < 58 && value == rasterBuffer[index]) {
                                repeatedByteCount++;
                                index++;
                                remaining--;
                            }
                            repeatedCommands.add(Byte.valueOf((byte) (repeatedByteCount | 0xc0)));
                            repeatedCommands.add(Byte.valueOf(value));
                            continue;
                        }
                        remaining--;
                        byte literalCount = 1;
                        for (; remaining > 0 && literalCount < 58; remaining--) {
                            if (remaining > 1) {
                                break;
                            }
                            literalCount++;
                            offset++;
                        }
                        repeatedCommands.add(Byte.valueOf((byte) (literalCount | 0x80)));
                        byte[] literal = Arrays.copyOfRange(rasterBuffer, index, literalCount + index);
                        for (byte b : literal) {
                            repeatedCommands.add(Byte.valueOf(b));
                        }
                        index = offset;
                    }
                    // The packed form is kept only when it is no longer than the raw data. For
                    // example, a 912-byte all-zero band (38 bytes × 24 rows) packs into 16 runs of
                    // 58 and one run of 32, which is 34 bytes, so the packed form is used.
                    if (repeatedCommands.size() > pos) {
                        repeatedCommands = null;
                    }
                    if (repeatedCommands != null) {
                        // Command 27, 88, 51 introduces the packed data, while 27, 88, 52
                        // introduces raw data. Both carry the byte width and the row count, each
                        // in one byte, so widths over 255 bytes wrap.
                        target.add(new byte[]{27, 88, 51, (byte) widthInBytes, (byte) rows});
                        byte[] bytes = new byte[repeatedCommands.size()];
                        for (int i = 0; i < repeatedCommands.size(); i++) {
                            bytes[i] = (Byte) repeatedCommands.get(i);
                        }
                        target.add(bytes);
                    } else {
                        target.add(new byte[]{27, 88, 52, (byte) widthInBytes, (byte) rows});
                        target.add(Arrays.copyOf(rasterBuffer, pos));
                    }
                    byte rowCount = (byte) rows;
                    // After each band comes a command carrying its row count.
                    target.add(new byte[]{27, 88, 50, rowCount});
                }
                target.add(new byte[]{});
                return;
            }
            case 2: {
                ArrayList target = (ArrayList) store;
                // Mode 2 sends the column count in one byte with the high byte fixed at 0, so the
                // width is capped at 255 columns.
                int imageColumns = Math.min(bitmap.bitOffset, 255);
                int startRow = 0;
                int blanks = 0;
                while (true) {
                    int height = bitmap.byteOffset;
                    if (startRow >= height) {
                        break;
                    }
                    // The ESC K bit-image header is followed by one byte per column.
                    byte[] rasterBuffer = new byte[imageColumns + 4];
                    rasterBuffer[0] = 27;
                    rasterBuffer[1] = 75;
                    rasterBuffer[2] = (byte) imageColumns;
                    rasterBuffer[3] = 0;
                    // bestRows is the band height, at most 8. Each column byte holds that many
                    // vertical dots.
                    int bestRows = height - startRow;
                    if (bestRows >= 8) {
                        bestRows = 8;
                    }
                    int lastPos = -1;
                    int x = 0;
                    int pos = 4;
                    while (x < imageColumns) {
                        // one column of up to 8 dots per byte
                        byte mask = 0;
                        // Walks downward, so the top dot of the column ends in the highest bit
                        // used.
                        for (int bit = 0; bit < bestRows; bit++) {
                            mask <<= 1;
                            if (bitmap.isDarkPixel(x, startRow + bit)) {
                                mask |= 1;
                            }
                        }
                        // Shifts a short band's bits up to the top of the byte. For example, with
                        // 5 rows, dots that fill bits 4..0 move to bits 7..3.
                        if (bestRows < 8) {
                            mask <<= 8 - bestRows;
                        }
                        // lastPos is the rightmost column holding ink, counted in columns. Each
                        // column takes exactly one data byte.
                        if (mask != 0) {
                            lastPos = x;
                        }
                        rasterBuffer[pos++] = mask;
                        x++;
                    }
                    if (lastPos != -1) {
                        int usedColumns = lastPos + 1;
                        // Trailing empty columns are dropped. The header count and the end
                        // position both shrink to the inked width, since the data ends at 4 +
                        // usedColumns.
                        if (usedColumns < imageColumns) {
                            rasterBuffer[2] = (byte) usedColumns;
                            pos = lastPos + 5;
                        }
                        while (blanks != 0) {
                            byte[] feed = {};
                            if (blanks > 255) {
                                blanks -= 255;
                            } else {
                                feed[2] = (byte) blanks;
                                blanks = 0;
                            }
                            target.add(feed);
                        }
                        target.add(Arrays.copyOfRange(rasterBuffer, 0, pos));
                        // ESC J advances the paper by bestRows dots after the image line.
                        target.add(new byte[]{27, 74, (byte) bestRows});
                    } else {
                        // A blank band adds its rows as 8 dots of feed. The final band adds 8 even
                        // when it is shorter.
                        blanks += 8;
                    }
                    // Mode 2 always moves in steps of 8 rows, whether or not the band printed.
                    startRow += 8;
                }
                while (blanks != 0) {
                    byte[] feed = {};
                    if (blanks > 255) {
                        blanks -= 255;
                    } else {
                        feed[2] = (byte) blanks;
                        blanks = 0;
                    }
                    target.add(feed);
                }
                return;
            }
            case 3: {
                ArrayList target = (ArrayList) store;
                int blankLines = 0;
                // Mode 3 emits each row as its own command. Blank rows are counted in blankLines
                // instead of being emitted.
                for (int row = 0; row < bitmap.byteOffset; row++) {
                    int widthInBytes = (columns + 7) / 8;
                    byte[] rasterBuffer = new byte[widthInBytes + 3];
                    // Header byte 98 is followed by a little-endian byte count, which is set
                    // provisionally to the full row width.
                    rasterBuffer[0] = 98;
                    rasterBuffer[1] = (byte) (widthInBytes % 256);
                    rasterBuffer[2] = (byte) (widthInBytes / 256);
                    int lastPos = -1;
                    int pos = 3;
                    int x = 0;
                    while (x < columns) {
                        byte mask = 0;
                        for (int bit = 0; bit < 8; bit++) {
                            mask <<= 1;
                            if (bitmap.isDarkPixel(x + bit, row)) {
                                mask |= 1;
                            }
                        }
                        if (mask != 0) {
                            // Unlike the other modes, lastPos records the buffer index of the last
                            // non-zero byte, which includes the 3-byte header.
                            lastPos = pos;
                        }
                        rasterBuffer[pos++] = mask;
                        x += 8;
                    }
                    if (lastPos != -1) {
                        // end keeps the header and every byte up to the last inked one.
                        // Subtracting 2 turns the buffer index into the data length. For example,
                        // a last inked byte at index 12 gives end 13 and a count of 10, which
                        // covers data bytes 3..12.
                        int end = lastPos + 1;
                        lastPos -= 2;
                        rasterBuffer[1] = (byte) (lastPos % 256);
                        rasterBuffer[2] = (byte) (lastPos / 256);
                        // Pending blank lines are emitted before this row. Counts of 100 or more
                        // are reduced by 100 per pass.
                        while (blankLines != 0) {
                            byte[] feed = {};
                            if (blankLines >= 100) {
                                blankLines -= 100;
                            } else {
                                // skipped line count as three ASCII digits
                                feed[4] = (byte) (blankLines / 100 + 48);
                                int remainder = blankLines % 100;
                                feed[5] = (byte) (remainder / 10 + 48);
                                feed[6] = (byte) (remainder % 10 + 48);
                                blankLines = 0;
                            }
                            target.add(feed);
                        }
                        target.add(Arrays.copyOfRange(rasterBuffer, 0, end));
                    } else {
                        blankLines++;
                    }
                }
                // Blank lines at the bottom of the image are flushed after the last row.
                while (blankLines != 0) {
                    byte[] feed = {};
                    if (blankLines >= 100) {
                        blankLines -= 100;
                    } else {
                        feed[4] = (byte) (blankLines / 100 + 48);
                        int remainder = blankLines % 100;
                        feed[5] = (byte) (remainder / 10 + 48);
                        feed[6] = (byte) (remainder % 10 + 48);
                        blankLines = 0;
                    }
                    target.add(feed);
                }
                return;
            }
            case 4: {
                ArrayList output = (ArrayList) store;
                int startRow = 0;
                int blanks = 0;
                while (true) {
                    int height = bitmap.byteOffset;
                    if (startRow >= height) {
                        break;
                    }
                    // three bytes per column, 24 dots high
                    byte[] rasterBuffer = new byte[columns * 3 + 4];
                    rasterBuffer[0] = 27;
                    rasterBuffer[1] = 88;
                    rasterBuffer[2] = (byte) (columns % 256);
                    rasterBuffer[3] = (byte) (columns / 256);
                    int rows = height - startRow;
                    if (rows >= 24) {
                        rows = 24;
                    }
                    // Scans only the first row of the band, from the right, for any dark pixel. If
                    // that row is blank, the whole band is treated as blank.
                    int lastColumn = columns - 1;
                    while (true) {
                        if (lastColumn < 0) {
                            lastColumn = -1;
                            break;
                        }
                        if (bitmap.isDarkPixel(lastColumn, startRow)) {
                            break;
                        }
                        lastColumn--;
                    }
                    // A blank first row counts as one blank row and the cursor moves by one, so
                    // the next band starts a row lower.
                    if (lastColumn == -1) {
                        blanks++;
                    } else {
                        int pos = 4;
                        for (int x = 0; x < columns; x++) {
                            // Number of bytes needed to hold the band's rows in this column. For
                            // example, 24 rows give 3 bytes and 20 rows also give 3.
                            int bytesPerColumn = (rows + 7) / 8;
                            int y = 0;
                            while (y < bytesPerColumn) {
                                int lastIndex = bytesPerColumn - 1;
                                int bits;
                                // The last byte of a partly filled column reads only the leftover
                                // rows. For example, with 20 rows the third byte reads 20 - 16 = 4
                                // rows.
                                if (y == lastIndex && rows / 8 != 0) {
                                    bits = rows - lastIndex * 8;
                                } else {
                                    bits = 8;
                                }
                                byte mask = 0;
                                for (int bit = 0; bit < bits; bit++) {
                                    mask <<= 1;
                                    if (bitmap.isDarkPixel(x, y * 8 + startRow + bit)) {
                                        mask |= 1;
                                    }
                                }
                                // Moves the dots read into the top bits of the byte. With 4 bits
                                // read, the byte is shifted left by 4.
                                byte shifted = (byte) (mask << 8 - bits);
                                // lastColumn starts at the rightmost dark pixel of the band's
                                // first row. It then grows to the rightmost column with ink in any
                                // of the band's rows.
                                if (shifted != 0 && lastColumn < x) {
                                    lastColumn = x;
                                }
                                rasterBuffer[pos++] = shifted;
                                y++;
                            }
                            // Skips the unused byte slots so every column keeps a stride of 3
                            // bytes and column x starts at 4 + 3x.
                            pos += 3 - bytesPerColumn;
                        }
                        int usedColumns = lastColumn + 1;
                        if (usedColumns < columns) {
                            rasterBuffer[2] = (byte) (usedColumns % 256);
                            rasterBuffer[3] = (byte) (usedColumns / 256);
                            // Because columns are stored one after another at 3 bytes each,
                            // trimming only rewrites the width and cuts the length to 4 + 3 ×
                            // usedColumns.
                            int length = usedColumns * 3;
                            System.arraycopy(rasterBuffer, 4, rasterBuffer, 4, length);
                            pos = length + 4;
                        }
                        while (blanks != 0) {
                            byte[] feed = {};
                            if (blanks > 255) {
                                blanks -= 255;
                            } else {
                                feed[2] = (byte) blanks;
                                blanks = 0;
                            }
                            output.add(feed);
                        }
                        output.add(Arrays.copyOfRange(rasterBuffer, 0, pos));
                        // After each band comes a command carrying its row count.
                        output.add(new byte[]{27, 73, (byte) rows});
                        // Together with the increment below, this moves the cursor past the full
                        // band height.
                        startRow += rows - 1;
                    }
                    startRow++;
                }
                while (blanks != 0) {
                    byte[] feed = {};
                    if (blanks > 255) {
                        blanks -= 255;
                    } else {
                        feed[2] = (byte) blanks;
                        blanks = 0;
                    }
                    output.add(feed);
                }
                return;
            }
            case 5: {
                ArrayList target = (ArrayList) store;
                int startRow = 0;
                int blanks = 0;
                while (true) {
                    int height = bitmap.byteOffset;
                    if (startRow >= height) {
                        break;
                    }
                    int widthInBytes = (columns + 7) / 8;
                    // Room for eight full rows after a 9-byte header.
                    byte[] rasterBuffer = new byte[widthInBytes * 8 + 9];
                    // Header layout: bytes 4 and 5 hold the little-endian byte width, bytes 6 and
                    // 7 hold the row count, and byte 8 is zero. The data starts at offset 9.
                    rasterBuffer[0] = 27;
                    rasterBuffer[1] = 29;
                    rasterBuffer[2] = 83;
                    rasterBuffer[3] = 1;
                    rasterBuffer[4] = (byte) (widthInBytes % 256);
                    rasterBuffer[5] = (byte) (widthInBytes / 256);
                    rasterBuffer[6] = 8;
                    rasterBuffer[7] = 0;
                    rasterBuffer[8] = 0;
                    int rows = height - startRow;
                    if (rows >= 8) {
                        rows = 8;
                    }
                    int lastByte = -1;
                    int rowLastByte = -1;
                    // Counts inked rows from the top of the band and stops at the first blank row,
                    // which is then left out of the band.
                    int bestRows = 0;
                    int lastPos = 9;
                    while (true) {
                        if (bestRows >= rows) {
                            bestRows = rows;
                            break;
                        }
                        rowLastByte = -1;
                        int x = 0;
                        while (x < columns) {
                            byte mask = 0;
                            for (int bit = 0; bit < 8; bit++) {
                                mask <<= 1;
                                if (bitmap.isDarkPixel(x + bit, startRow + bestRows)) {
                                    mask |= 1;
                                }
                            }
                            if (mask != 0) {
                                rowLastByte = x / 8;
                                if (lastByte < rowLastByte) {
                                    lastByte = rowLastByte;
                                }
                            }
                            rasterBuffer[lastPos++] = mask;
                            x += 8;
                        }
                        if (rowLastByte == -1) {
                            break;
                        }
                        bestRows++;
                    }
                    if (lastByte != -1) {
                        int strideBytes = lastByte + 1;
                        if (strideBytes < widthInBytes) {
                            rasterBuffer[4] = (byte) (strideBytes % 256);
                            rasterBuffer[5] = (byte) (strideBytes / 256);
                            // Same in-place compaction as mode 0, but with the data starting at 9.
                            // Row r moves from 9 + r × widthInBytes to 9 + r × strideBytes.
                            int writeAddr = lastByte + 10;
                            int readAddr = widthInBytes + 9;
                            for (int r = 1; r < bestRows; r++) {
                                System.arraycopy(rasterBuffer, readAddr, rasterBuffer, writeAddr, strideBytes);
                                writeAddr += strideBytes;
                                readAddr += widthInBytes;
                            }
                            lastPos = strideBytes * bestRows + 9;
                        }
                        rasterBuffer[6] = (byte) (bestRows % 256);
                        rasterBuffer[7] = (byte) (bestRows / 256);
                        while (blanks != 0) {
                            byte[] feed = {};
                            if (255 < blanks) {
                                blanks -= 255;
                            } else {
                                feed[2] = (byte) blanks;
                                blanks = 0;
                            }
                            target.add(feed);
                        }
                        target.add(Arrays.copyOfRange(rasterBuffer, 0, lastPos));
                        // Moves past the printed rows. When the band stopped at a blank row, that
                        // row is counted as blank and skipped as well.
                        startRow += bestRows - 1;
                        if (rowLastByte == -1) {
                            blanks++;
                            startRow++;
                        }
                    } else {
                        blanks++;
                    }
                    startRow++;
                }
                while (blanks != 0) {
                    byte[] feed = {};
                    if (255 < blanks) {
                        blanks -= 255;
                    } else {
                        feed[2] = (byte) blanks;
                        blanks = 0;
                    }
                    target.add(feed);
                }
                return;
            }
            default: {
                ArrayList target = (ArrayList) store;
                int startRow = 0;
                int blanks = 0;
                while (true) {
                    int height = bitmap.byteOffset;
                    if (startRow >= height) {
                        break;
                    }
                    int widthInBytes = (columns + 7) / 8;
                    // The default case builds the same 9-byte-header band as mode 5, then decides
                    // whether to send it raw or packed.
                    byte[] rasterBuffer = new byte[widthInBytes * 8 + 9];
                    rasterBuffer[0] = 27;
                    rasterBuffer[1] = 29;
                    rasterBuffer[2] = 83;
                    rasterBuffer[3] = 1;
                    rasterBuffer[4] = (byte) (widthInBytes % 256);
                    rasterBuffer[5] = (byte) (widthInBytes / 256);
                    rasterBuffer[6] = 8;
                    rasterBuffer[7] = 0;
                    rasterBuffer[8] = 0;
                    int rows = height - startRow;
                    if (rows >= 8) {
                        rows = 8;
                    }
                    int lastPos = 9;
                    int lastByte = -1;
                    int rowLastByte = -1;
                    for (int row = 0; row < rows; row++) {
                        int x = 0;
                        rowLastByte = -1;
                        while (x < columns) {
                            byte mask = 0;
                            for (int bit = 0; bit < 8; bit++) {
                                mask <<= 1;
                                if (bitmap.isDarkPixel(x + bit, startRow + row)) {
                                    mask |= 1;
                                }
                            }
                            if (mask != 0) {
                                rowLastByte = x / 8;
                                if (lastByte < rowLastByte) {
                                    lastByte = rowLastByte;
                                }
                            }
                            rasterBuffer[lastPos++] = mask;
                            x += 8;
                        }
                        if (rowLastByte == -1) {
                            rows = row;
                            break;
                        }
                    }
                    if (lastByte != -1) {
                        int strideBytes = lastByte + 1;
                        if (strideBytes < widthInBytes) {
                            rasterBuffer[4] = (byte) (strideBytes % 256);
                            rasterBuffer[5] = (byte) (strideBytes / 256);
                            int writeAddr = lastByte + 10;
                            int readAddr = widthInBytes + 9;
                            for (int r = 1; r < rows; r++) {
                                System.arraycopy(rasterBuffer, readAddr, rasterBuffer, writeAddr, strideBytes);
                                writeAddr += strideBytes;
                                readAddr += widthInBytes;
                            }
                            lastPos = strideBytes * rows + 9;
                        }
                        rasterBuffer[6] = (byte) (rows % 256);
                        rasterBuffer[7] = (byte) (rows / 256);
                        // pack the image data as runs and literal blocks
                        ArrayList packets = new ArrayList<>();
                        // Packing covers only the data bytes after the 9-byte header. packedLength
                        // sums the bytes of every packet produced.
                        int remaining = lastPos - 9;
                        int packedLength = 0;
                        int index = 9;
                        while (remaining != 0) {
                            // A lone last byte is written as a literal of one, with header 0
                            // followed by the byte.
                            if (remaining < 2) {
                                packets.add(new byte[]{0, rasterBuffer[index]});
                                packedLength += 2;
                                index++;
                                remaining--;
                                continue;
                            }
                            byte value = rasterBuffer[index];
                            int offset = index + 1;
                            // A run of 2 to 128 equal bytes gets the header 1 - count. For
                            // example, 5 equal bytes give -4 (0xFC), and 128 give -127.
                            if (value == rasterBuffer[offset]) {
                                index += 2;
                                remaining -= 2;
                                int repeatedByteCount = 2;
                                while (remaining != 0 && repeatedByteCount < 128 && value == rasterBuffer[index]) {
                                    repeatedByteCount++;
                                    index++;
                                    remaining--;
                                }
                                packets.add(new byte[]{(byte) (1 - repeatedByteCount), value});
                                packedLength += 2;
                            } else {
                                remaining--;
                                int literalCount = 1;
                                // A literal grows while the next two bytes differ, up to 128
                                // bytes, and its header is count - 1. For example, 1, 2, 3, 3
                                // becomes the literal 1, 2 with header 1, then the run of two 3s
                                // with header -1, for a total packedLength of 5.
                                while (remaining != 0 && literalCount < 128
                                        && (1 >= remaining || rasterBuffer[offset] != rasterBuffer[offset + 1])) {
                                    literalCount++;
                                    offset++;
                                    remaining--;
                                }
                                byte literalHeader = (byte) (literalCount - 1);
                                packets.add(new byte[]{literalHeader});
                                packets.add(Arrays.copyOfRange(rasterBuffer, index, index + literalCount));
                                packedLength += literalCount + 1;
                                index = offset;
                            }
                        }
                        while (blanks != 0) {
                            byte[] feed = {};
                            if (255 < blanks) {
                                blanks -= 255;
                            } else {
                                feed[2] = (byte) blanks;
                                blanks = 0;
                            }
                            target.add(feed);
                        }
                        // Raw form is kept while it stays under packedLength + 13 bytes. For
                        // example, 3 distinct data bytes give lastPos 12 and packedLength 4, and
                        // 12 < 17 keeps the raw form. A 240-byte all-zero band (lastPos 249,
                        // packedLength 4) is sent packed.
                        if (lastPos < packedLength + 13) {
                            target.add(Arrays.copyOfRange(rasterBuffer, 0, lastPos));
                        } else {
                            target.add(new byte[]{});
                            // Reuses header bytes 4..7, which are the width and the row count, for
                            // the packed command.
                            target.add(Arrays.copyOfRange(rasterBuffer, 4, 8));
                            // Packed data length as two little-endian bytes, followed by three
                            // zero bytes, and then the packets themselves.
                            target.add(new byte[]{(byte) (packedLength % 256), (byte) (packedLength / 256), 0, 0, 0});
                            target.addAll(packets);
                        }
                        startRow += rows - 1;
                        if (rowLastByte == -1) {
                            blanks++;
                            startRow++;
                        }
                    } else {
                        blanks++;
                    }
                    startRow++;
                }
                while (blanks != 0) {
                    byte[] feed = {};
                    if (255 < blanks) {
                        blanks -= 255;
                    } else {
                        feed[2] = (byte) blanks;
                        blanks = 0;
                    }
                    target.add(feed);
                }
                return;
            }
        }
    }

    /**
     * Appends a cut sequence for the current mode. Modes 2, 4 and 5 and the default all pass store
     * to UsbPrinterChar.appendCut.
     */
    @Override
    public final void appendCutPaper() {
        switch (mode) {
            case 0: {
                ArrayList output = (ArrayList) store;
                CutType cutType = CutType.PartialCutWithFeed;
                // The map is rebuilt on every call, though only the PartialCutWithFeed entry is
                // ever looked up. TearOff shares its value 0x42.
                EnumValueMap cutCommandMap = new EnumValueMap(0);
                cutCommandMap.put(CutType.FullCut, (byte) 0x30);
                cutCommandMap.put(CutType.PartialCut, (byte) 0x31);
                cutCommandMap.put(CutType.FullCutWithFeed, (byte) 0x41);
                cutCommandMap.put(CutType.PartialCutWithFeed, (byte) 0x42);
                cutCommandMap.put(CutType.TearOff, (byte) 0x42);
                output.add(new byte[]{});
                // GS V in its form with a trailing byte. Here the function byte is 0x42 and the
                // feed amount is 0.
                output.add(new byte[]{0x1D, 0x56, ((Byte) cutCommandMap.get(cutType)).byteValue(), (byte) 0x00});
                return;
            }
            case 1: {
                ArrayList output = (ArrayList) store;
                output.add(new byte[]{});
                // The switch is on a constant, so it always takes the group that includes
                // PartialCutWithFeed, and this mode appends three chunks.
                switch (CutType.PartialCutWithFeed) {
                    case FullCutWithFeed:
                    case PartialCutWithFeed:
                    case TearOff:
                        output.add(new byte[]{});
                        break;
                    default:
                        break;
                }
                output.add(new byte[]{});
                return;
            }
            case 2:
                UsbPrinterChar.appendCut((ArrayList) store);
                return;
            case 3: {
                ArrayList output = (ArrayList) store;
                EnumValueMap cutCommandMap = new EnumValueMap(0);
                cutCommandMap.put(CutType.FullCut, new byte[]{});
                cutCommandMap.put(CutType.PartialCut, new byte[]{});
                cutCommandMap.put(CutType.FullCutWithFeed, new byte[]{});
                cutCommandMap.put(CutType.PartialCutWithFeed, new byte[]{});
                cutCommandMap.put(CutType.TearOff, new byte[]{});
                output.add(new byte[]{});
                // The PartialCutWithFeed entry is added twice, with other chunks between them, so
                // mode 3 appends six chunks in total.
                output.add((byte[]) cutCommandMap.get(CutType.PartialCutWithFeed));
                output.add(new byte[]{});
                output.add(new byte[]{});
                output.add((byte[]) cutCommandMap.get(CutType.PartialCutWithFeed));
                output.add(new byte[]{});
                return;
            }
            case 4:
                UsbPrinterChar.appendCut((ArrayList) store);
                return;
            case 5:
                UsbPrinterChar.appendCut((ArrayList) store);
                return;
            default:
                UsbPrinterChar.appendCut((ArrayList) store);
                return;
        }
    }

    /**
     * Appends a cash-drawer pulse for the current mode. Mode 1 appends nothing. The other modes
     * apart from 0 delegate to ResetCommands.appendDrawerPulse.
     */
    @Override
    public final void appendDrawerPulse() {
        switch (mode) {
            case 0: {
                DrawerPin pin = DrawerPin.No1;
                ArrayList output = (ArrayList) store;
                EnumValueMap cmdMap = new EnumValueMap(0);
                cmdMap.put(pin, (byte) 0x30);
                cmdMap.put(DrawerPin.No2, (byte) 0x31);
                byte pinCode = (Byte) cmdMap.get(pin);
                byte duration = (byte) 100;
                // ESC p with the pin code from the map, which is 0x30 for DrawerPin.No1, and the
                // same value 100 for both pulse timing bytes.
                output.add(new byte[]{0x1B, 0x70, pinCode, duration, duration});
                return;
            }
            case 1:
                break;
            case 2:
                ResetCommands.appendDrawerPulse((ArrayList) store);
                break;
            case 3:
                ResetCommands.appendDrawerPulse((ArrayList) store);
                return;
            case 4:
                ResetCommands.appendDrawerPulse((ArrayList) store);
                return;
            case 5:
                ResetCommands.appendDrawerPulse((ArrayList) store);
                return;
            default:
                ResetCommands.appendDrawerPulse((ArrayList) store);
                return;
        }
    }

    /**
     * Closes the document output. Mode 0 appends three chunks, and every other mode, including the
     * default, appends one.
     */
    @Override
    public final void endDocument() {
        switch (mode) {
            case 0: {
                ArrayList output = (ArrayList) store;
                output.add(new byte[]{});
                output.add(new byte[]{});
                output.add(new byte[]{});
                return;
            }
            case 1: {
                ((ArrayList) store).add(new byte[]{});
                return;
            }
            case 2: {
                ((ArrayList) store).add(new byte[]{});
                return;
            }
            case 3: {
                ((ArrayList) store).add(new byte[]{});
                return;
            }
            case 4: {
                ((ArrayList) store).add(new byte[]{});
                return;
            }
            case 5: {
                ((ArrayList) store).add(new byte[]{});
                return;
            }
            default: {
                ((ArrayList) store).add(new byte[]{});
                return;
            }
        }
    }

    /**
     * Only mode 3 writes an opening chunk. Modes 0 to 2 break and every other mode returns, and
     * both leave store unchanged.
     */
    @Override
    public final void beginDocument() {
        switch (mode) {
            case 0:
            case 1:
            case 2:
                break;
            case 3: {
                ((ArrayList) store).add(new byte[]{});
                break;
            }
            default:
                return;
        }
    }
}
