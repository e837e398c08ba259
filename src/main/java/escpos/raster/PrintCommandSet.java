/*
 * Base for print command builders and layout helpers, holding a single store object chosen by the
 * constructor: a list of byte chunks, a read-write lock, a map, a ComponentState or a LayoutHost.
 * ditherBitmap scales an image so one side is 576 pixels and copies it into a PixelBitmap grid in
 * an order picked by RotationSwitchMap.rotationMap[0]. It then dithers the grid to pure black and
 * white and passes it to encodeRaster. Methods that cast store, such as toByteArray and
 * unlockWrite, work only with the matching constructor.
 */
package escpos.raster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import base.Component;
import base.ComponentState;
import base.PrinterBuffer;
import layout.LayoutHost;
import layout.OrientedHelper;
import printer.PrinterConstants;

public abstract class PrintCommandSet implements Component {
    public final Object store;

    public PrintCommandSet(Object store) {
        this.store = store;
    }

    /**
     * Orientations 0 and 1 each give an OrientedHelper on the host with that value; any other
     * value throws IllegalArgumentException.
     */
    public static PrintCommandSet create(LayoutHost host, int orientation) {
        if (orientation != 0) {
            if (orientation == 1) {
                return new OrientedHelper(host, 1);
            }
            throw new IllegalArgumentException("invalid orientation");
        }
        return new OrientedHelper(host, 0);
    }

    public void ditherBitmap(Bitmap bitmap) {
        int height;
        int width;
        PixelBitmap pixelBitmap = new PixelBitmap();
        // Cases 1 and 2 fix the height at 576 and scale the width; otherwise the width is 576. In
        // the default case a 1152 × 800 image becomes 576 × 400, with the division truncating. A
        // source with zero height or width divides by zero.
        switch (RotationSwitchMap.rotationMap[0]) {
            case 1:
            case 2:
                height = 576;
                width = (bitmap.getWidth() * height) / bitmap.getHeight();
                break;
            default:
                width = 576;
                height = (bitmap.getHeight() * width) / bitmap.getWidth();
                break;
        }
        // If truncation yields a side of 0, createScaledBitmap throws IllegalArgumentException.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, false);
        // Here byteOffset and bitOffset serve as grid sizes: byteOffset counts columns (the col
        // index) and bitOffset counts rows (the row index). In the default case, rows follow the
        // image width and columns follow its height.
        switch (RotationSwitchMap.rotationMap[0]) {
            case 1:
            case 2:
                pixelBitmap.byteOffset = scaled.getWidth();
                pixelBitmap.bitOffset = scaled.getHeight();
                break;
            default:
                pixelBitmap.byteOffset = scaled.getHeight();
                pixelBitmap.bitOffset = scaled.getWidth();
                break;
        }
        int column = 0;
        // The 7 spare rows and columns stay 0, which PixelBitmap reads as transparent: white for
        // brightness and never dark.
        pixelBitmap.data = new int[pixelBitmap.bitOffset + 7][pixelBitmap.byteOffset + 7];
        int[] pixels = new int[pixelBitmap.bitOffset * pixelBitmap.byteOffset];
        scaled.getPixels(pixels, 0, scaled.getWidth(), 0, 0, scaled.getWidth(), scaled.getHeight());
        // Case 1 fills cell [r][c] from image row height − 1 − r, column c. Case 2 fills it from
        // row r, column width − 1 − c, and case 3 takes the pixels in reverse order. The default
        // fills it from x = r, y = c, which transposes the image.
        switch (RotationSwitchMap.rotationMap[0]) {
            case 1:
                for (int col = 0; col < pixelBitmap.byteOffset; col++) {
                    for (int row = 0; row < pixelBitmap.bitOffset; row++) {
                        ((int[][]) pixelBitmap.data)[row][col] = pixels[(((scaled.getHeight() - 1) - row) * scaled.getWidth()) + col];
                    }
                }
                break;
            case 2:
                while (column < pixelBitmap.byteOffset) {
                    for (int row = 0; row < pixelBitmap.bitOffset; row++) {
                        ((int[][]) pixelBitmap.data)[row][column] = pixels[((scaled.getWidth() * row) + (scaled.getWidth() - 1)) - column];
                    }
                    column++;
                }
                break;
            case 3:
                int index = (scaled.getWidth() * scaled.getHeight()) - 1;
                for (int col = 0; col < pixelBitmap.byteOffset; col++) {
                    for (int row = 0; row < pixelBitmap.bitOffset; row++) {
                        ((int[][]) pixelBitmap.data)[row][col] = pixels[index];
                        index--;
                    }
                }
                break;
            default:
                while (column < pixelBitmap.byteOffset) {
                    for (int row = 0; row < pixelBitmap.bitOffset; row++) {
                        ((int[][]) pixelBitmap.data)[row][column] = pixels[(pixelBitmap.bitOffset * column) + row];
                    }
                    column++;
                }
                break;
        }
        // Error-diffusion dithering to black and white, alternating the direction on every column.
        int rows = pixelBitmap.bitOffset;
        int columns = pixelBitmap.byteOffset;
        // errors holds the darkness carried into each cell: 255 minus brightness, plus whatever
        // earlier neighbours pushed in. Each cell's brightness is read just before the cell is
        // overwritten, and cells ahead still hold their source colours.
        int[][] errors = new int[rows][columns];
        for (int col = 0; col < columns; col++) {
            int[][] pixelData = (int[][]) pixelBitmap.data;
            if ((col & 1) == 0) {
                for (int row = 0; row < rows; row++) {
                    int accumulated = errors[row][col];
                    errors[row][col] = (255 - pixelBitmap.brightness(row, col)) + accumulated;
                    // At 255 or more the cell prints black and keeps only the excess; below that
                    // it prints white and keeps all of it.
                    if (errors[row][col] >= 255) {
                        pixelData[row][col] = Color.BLACK;
                        errors[row][col] = errors[row][col] - 255;
                    } else {
                        pixelData[row][col] = Color.WHITE;
                    }
                    // For brightness 100 with nothing carried in, darkness 155 stays white and
                    // share is 155 / 16 = 9. The next cell along the column gets 63, the next
                    // column gets 45, and its diagonals get 27 and 9. The 11 lost to integer
                    // division is dropped.
                    int share = errors[row][col] / 16;
                    int lastRow = rows - 1;
                    if (row < lastRow) {
                        errors[row + 1][col] = errors[row + 1][col] + (share * 7);
                    }
                    if (col < columns - 1) {
                        errors[row][col + 1] = errors[row][col + 1] + (share * 5);
                        if (row > 0) {
                            errors[row - 1][col + 1] = errors[row - 1][col + 1] + (share * 3);
                        }
                        if (row < lastRow) {
                            errors[row + 1][col + 1] = errors[row + 1][col + 1] + share;
                        }
                    }
                }
            } else {
                // Bottom-up pass: the 7/16 share goes to row − 1, the next cell in this direction,
                // and the 3/16 and 1/16 diagonals swap sides to match.
                int lastRow = rows - 1;
                for (int row = lastRow; row >= 0; row--) {
                    int accumulated = errors[row][col];
                    errors[row][col] = (255 - pixelBitmap.brightness(row, col)) + accumulated;
                    if (errors[row][col] >= 255) {
                        pixelData[row][col] = Color.BLACK;
                        errors[row][col] = errors[row][col] - 255;
                    } else {
                        pixelData[row][col] = Color.WHITE;
                    }
                    int share = errors[row][col] / 16;
                    if (row > 0) {
                        errors[row - 1][col] = errors[row - 1][col] + (share * 7);
                    }
                    if (col < columns - 1) {
                        errors[row][col + 1] = errors[row][col + 1] + (share * 5);
                        if (row < lastRow) {
                            errors[row + 1][col + 1] = errors[row + 1][col + 1] + (share * 3);
                        }
                        if (row > 0) {
                            errors[row - 1][col + 1] = errors[row - 1][col + 1] + share;
                        }
                    }
                }
            }
        }
        // encodeRaster receives only black or white pixels inside the image area.
        encodeRaster(pixelBitmap);
    }

    // Concatenates the stored byte chunks in order.
    public byte[] toByteArray() {
        // store must be the ArrayList that the int constructor builds for kinds other than 2, 3
        // and 4; with no chunks the result is an empty array.
        ArrayList chunks = (ArrayList) this.store;
        int total = 0;
        for (byte[] chunk : (ArrayList<byte[]>) chunks) {
            total += chunk.length;
        }
        byte[] result = new byte[total];
        int offset = 0;
        for (byte[] chunk : (ArrayList<byte[]>) chunks) {
            System.arraycopy(chunk, 0, result, offset, chunk.length);
            offset += chunk.length;
        }
        return result;
    }

    /**
     * Needs the kind 2 lock with its write lock held by this thread; otherwise
     * ReentrantReadWriteLock throws IllegalMonitorStateException.
     */
    public void unlockWrite() {
        ((ReentrantReadWriteLock) this.store).writeLock().unlock();
    }

    // The kind selects the backing store.
    public PrintCommandSet(int kind) {
        switch (kind) {
            case 2:
                this.store = new ReentrantReadWriteLock();
                return;
            case 3:
                this.store = new LinkedHashMap<>();
                return;
            case 4:
                this.store = new ComponentState();
                return;
            default:
                this.store = new ArrayList<>();
                return;
        }
    }

    public PrintCommandSet(LayoutHost host) {
        new Rect();
        this.store = host;
    }

    // The command builder overrides the first five, the layout helper startOf to space; the rest
    // throw UnsupportedOperationException.
    public void encodeRaster(PixelBitmap pixelBitmap) { throw new UnsupportedOperationException(); }

    public void beginDocument() { throw new UnsupportedOperationException(); }

    public void endDocument() { throw new UnsupportedOperationException(); }

    public void appendCutPaper() { throw new UnsupportedOperationException(); }

    public void appendDrawerPulse() { throw new UnsupportedOperationException(); }

    public int startOf(View view) { throw new UnsupportedOperationException(); }

    public int endOf(View view) { throw new UnsupportedOperationException(); }

    public int startBound() { throw new UnsupportedOperationException(); }

    public PrinterBuffer buffer() { throw new UnsupportedOperationException(); }

    public PrinterConstants constants(Context context) { throw new UnsupportedOperationException(); }

    public int endBound() { throw new UnsupportedOperationException(); }

    public int space() { throw new UnsupportedOperationException(); }

    public void advance(long position, int count) { throw new UnsupportedOperationException(); }
}
