/*
 * Serves several roles through the untyped data field and two int fields. With an int[][] ARGB
 * grid it reports brightness and darkness per cell. With a byte[] it is a bit reader, and
 * byteOffset and bitOffset form the read cursor. With a SizeSource it resolves a size, and the XML
 * constructor fills the two fields with resource ids. The reading methods cast data, so using one
 * with the wrong kind of data throws ClassCastException.
 */
package escpos.raster;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.Xml;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;

import constraints.LayoutConstraints;
import constraints.Styleables;
import metrics.Dimensions;
import sizing.SizeSource;

public final class PixelBitmap implements Dimensions {
    public Object data;
    public int bitOffset;
    public int byteOffset;

    public PixelBitmap(Object data) {
        this.data = data;
    }

    @Override
    public int primary() {
        return byteOffset;
    }

    @Override
    public int secondary() {
        return bitOffset;
    }

    @Override
    public int resolvedPrimary() {
        // A byteOffset of -1 means no explicit value, so the size comes from data as a SizeSource.
        return byteOffset == -1 ? ((SizeSource) this.data).size() : byteOffset;
    }

    // Gray level scaled by 1.5 and capped at 255; transparent pixels count as white.
    public int brightness(int row, int col) {
        int color = ((int[][]) data)[row][col];
        if (Color.alpha(color) == 0) {
            return 255;
        }
        // The sum is divided as a double, so (100, 101, 101) averages 100.67 and becomes 151 after
        // the 1.5 scale and truncation. (200, 200, 200) would give 300 and is capped at 255.
        int level = (int) (((float) (((Color.blue(color) + (Color.green(color) + Color.red(color))) / 3.0d)) * 1.5f));
        if (level > 255) {
            return 255;
        }
        return level;
    }

    public int capacityBits() {
        // For 4 bytes with byteOffset 1 and bitOffset 3: (4 − 1) * 8 − 3 = 21 bits left.
        return ((((byte[]) this.data).length - byteOffset) * 8) - bitOffset;
    }

    public boolean isDarkPixel(int row, int col) {
        int color = ((int[][]) data)[row][col];
        if (Color.alpha(color) == 0) {
            return false;
        }
        // This is an integer average, so (126, 126, 127) gives 379 / 3 = 126 and counts as dark.
        return ((Color.blue(color) + (Color.green(color) + Color.red(color))) / 3) < 127;
    }

    // Reads count bits, most significant first, and advances the position.
    public int readBits(int count) {
        byte[] bytes;
        int result = 0;
        if (count <= 0 || count > 32 || count > capacityBits()) {
            throw new IllegalArgumentException(String.valueOf(count));
        }
        int bitPosition = this.bitOffset;
        // First drains the current partial byte. At bitOffset 3 with count 10, the five low bits
        // are taken with mask 0x1F and the cursor moves to the next byte. The remaining five bits
        // then come from the top of that byte, leaving bitOffset at 5.
        if (bitPosition > 0) {
            bytes = (byte[]) this.data;
            int available = 8 - bitPosition;
            int take = count < available ? count : available;
            int shift = available - take;
            int mask = (255 >> (8 - take)) << shift;
            int byteIndex = this.byteOffset;
            int bits = (bytes[byteIndex] & mask) >> shift;
            count -= take;
            this.bitOffset = bitPosition + take;
            if (this.bitOffset == 8) {
                this.bitOffset = 0;
                this.byteOffset = byteIndex + 1;
            }
            result = bits;
        } else {
            bytes = (byte[]) this.data;
        }
        if (count > 0) {
            while (count >= 8) {
                // The & 255 undoes the byte's sign extension, though a full 32-bit read can still
                // come out negative.
                result = (result << 8) | (bytes[this.byteOffset] & 255);
                this.byteOffset++;
                count -= 8;
            }
            if (count > 0) {
                int shift = 8 - count;
                result = ((bytes[this.byteOffset] & (255 >> shift) << shift) >> shift) | (result << count);
                this.bitOffset += count;
            }
        }
        return result;
    }

    /**
     * Reads state attributes from parsed XML. Index 0 stores a resource id in byteOffset and index
     * 1 stores one in bitOffset. A layout resource at index 1 is inflated, and its constraints are
     * copied into a new LayoutConstraints.
     */
    public PixelBitmap(Context context, XmlResourceParser parser) {
        this.data = new ArrayList();
        this.bitOffset = -1;
        TypedArray attributes = context.obtainStyledAttributes(Xml.asAttributeSet(parser), Styleables.stateAttrs);
        int indexCount = attributes.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            int index = attributes.getIndex(i);
            if (index == 0) {
                this.byteOffset = attributes.getResourceId(index, this.byteOffset);
            } else if (index == 1) {
                int resourceId = attributes.getResourceId(index, this.bitOffset);
                this.bitOffset = resourceId;
                String resourceTypeName = context.getResources().getResourceTypeName(resourceId);
                context.getResources().getResourceName(resourceId);
                if ("layout".equals(resourceTypeName)) {
                    new LayoutConstraints().copyFrom((ConstraintLayout) LayoutInflater.from(context).inflate(resourceId, null));
                }
            }
        }
        // The TypedArray goes back to the framework and must not be read after this.
        attributes.recycle();
    }

    /**
     * Leaves data null and both offsets at 0 for the caller to fill, as ditherBitmap does.
     */
    public PixelBitmap() {
    }
}
