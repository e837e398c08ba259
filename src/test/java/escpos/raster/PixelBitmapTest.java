/*
 * Checks PixelBitmap in three uses: as a bit reader that takes bits from a byte array
 * most-significant first and tracks its position in byteOffset and bitOffset, as a size whose -1
 * defers to a SizeSource, and as state built from an XML parser.
 */
package escpos.raster;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.mobilepos.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import sizing.SizeSource;

@RunWith(RobolectricTestRunner.class)
public class PixelBitmapTest {
    @Test
    public void readsBitsAcrossByteEdges() {
        // 0xAB begins with the bits 101, so reading three bits gives 5 and leaves 29 of the 32.
        PixelBitmap reader = new PixelBitmap(new byte[]{(byte) 0xAB, (byte) 0xCD, (byte) 0xEF, 0x12});
        assertEquals(0b101, reader.readBits(3));
        assertEquals(29, reader.capacityBits());
        // low 5 bits of AB, then the top 5 of CD
        assertEquals(0b01011_11001, reader.readBits(10));
        assertEquals(1, reader.byteOffset);
        // After 13 bits the reader has used one whole byte and 5 bits of the next.
        assertEquals(5, reader.bitOffset);
        assertEquals(19, reader.capacityBits());
        // The last 3 bits of 0xCD (101), followed by EF and 12, make 0x5EF12.
        assertEquals(0x5EF12, reader.readBits(19));
        assertEquals(0, reader.capacityBits());
        // The exception message is the number of bits that was asked for.
        assertEquals("1", assertThrows(IllegalArgumentException.class, () -> reader.readBits(1)).getMessage());
        PixelBitmap word = new PixelBitmap(new byte[]{(byte) 0x80, 0, 0, 1, 0});
        assertThrows(IllegalArgumentException.class, () -> word.readBits(0));
        assertThrows(IllegalArgumentException.class, () -> word.readBits(33));
        // The top bit of 0x80 makes the int negative, and the fifth byte is never read.
        assertEquals(0x80000001, word.readBits(32));
    }

    @Test
    public void resolvedPrimaryAsksSizeSourceAtMinusOne() {
        PixelBitmap size = new PixelBitmap((SizeSource) () -> 42);
        size.byteOffset = -1;
        assertEquals(42, size.resolvedPrimary());
        size.byteOffset = 7;
        assertEquals(7, size.resolvedPrimary());
    }

    @Test
    public void readsConstraintStateFromXml() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        XmlResourceParser parser = context.getResources().getXml(R.xml.constraint_state);
        // The constructor needs the parser to be on the first start tag.
        while (parser.next() != XmlPullParser.START_TAG) {
        }
        PixelBitmap state = new PixelBitmap(context, parser);
        assertEquals(R.id.state_start, state.byteOffset);
        assertEquals(R.layout.constraint_state, state.bitOffset);
    }
}
