package escpos.raster;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import commands.CommandFactory;

@RunWith(RobolectricTestRunner.class)
public class RasterModeEncoderTest {
    private static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof byte[]) {
                out.writeBytes((byte[]) part);
            } else {
                out.write((Integer) part);
            }
        }
        return out.toByteArray();
    }

    // 24 x 2 dots, both rows black at x 0..3 and x 9, with a white gap between: bytes F0 40 00.
    private static byte[] encode(int mode) {
        PixelBitmap grid = new PixelBitmap(new int[24 + 7][2 + 7]);
        grid.bitOffset = 24;
        grid.byteOffset = 2;
        for (int x : new int[]{0, 1, 2, 3, 9}) {
            for (int y = 0; y < 2; y++) {
                ((int[][]) grid.data)[x][y] = Color.BLACK;
            }
        }
        RasterModeEncoder encoder = new RasterModeEncoder(mode);
        encoder.encodeRaster(grid);
        return encoder.toByteArray();
    }

    @Test
    public void encodesEachModeBandByBand() {
        int f0 = 0xF0, x40 = 0x40, c0 = 0xC0;
        // ESC/POS GS v 0, rows trimmed to their last inked byte
        assertArrayEquals(bytes(0x1D, 0x76, 0x30, 0, 2, 0, 2, 0, f0, x40, f0, x40), encode(0));
        // page mode; run-length packing is longer here, so the 2-row band goes out plain
        assertArrayEquals(bytes(27, 76, 27, 87, 0, 0, 0, 0, 24, 0, 2, 0, 27, 88, 52, 3, 2,
                f0, x40, 0, f0, x40, 0, 27, 88, 50, 2), encode(1));
        // ESC K columns of 8 dots, trimmed after column 9, then ESC J 2
        assertArrayEquals(bytes(27, 75, 10, 0, c0, c0, c0, c0, 0, 0, 0, 0, 0, c0, 27, 74, 2), encode(2));
        // raster 'b' per row
        assertArrayEquals(bytes(98, 2, 0, f0, x40, 98, 2, 0, f0, x40), encode(3));
        // ESC X three bytes a column, trimmed after column 9, then ESC I 2
        assertArrayEquals(bytes(27, 88, 10, 0, c0, 0, 0, c0, 0, 0, c0, 0, 0, c0, 0, 0, new byte[15],
                c0, 0, 0, 27, 73, 2), encode(4));
        byte[] escGsS = bytes(27, 29, 83, 1, 2, 0, 2, 0, 0, f0, x40, f0, x40);
        assertArrayEquals(escGsS, encode(5));
        // packing saves too little, so the default mode sends it plain as well
        assertArrayEquals(escGsS, encode(6));
    }

    @Test
    public void blankRowsStopModesWithHiddenFeed() {
        // 8 x 8 dots, only dot 0,0 black
        PixelBitmap grid = new PixelBitmap(new int[8 + 7][8 + 7]);
        grid.bitOffset = 8;
        grid.byteOffset = 8;
        ((int[][]) grid.data)[0][0] = Color.BLACK;
        for (int mode : new int[]{0, 3, 5, 6}) {
            assertThrows(ArrayIndexOutOfBoundsException.class, () -> new RasterModeEncoder(mode).encodeRaster(grid));
        }
        // page mode has no blank-row feed, and packs the band: one literal 80, then 7 times 00
        RasterModeEncoder pageMode = new RasterModeEncoder(1);
        pageMode.encodeRaster(grid);
        assertArrayEquals(bytes(27, 76, 27, 87, 0, 0, 0, 0, 8, 0, 8, 0, 27, 88, 51, 1, 8, 0x81, 0x80, 0xC7, 0,
                27, 88, 50, 8), pageMode.toByteArray());
    }

    @Test
    public void cutDrawerAndDocumentPerMode() {
        RasterModeEncoder escPos = new RasterModeEncoder(0);
        escPos.beginDocument();
        escPos.appendDrawerPulse();
        escPos.appendCutPaper();
        escPos.endDocument();
        assertArrayEquals(bytes(0x1B, 0x70, 0x30, 100, 100, 0x1D, 0x56, 0x42, 0), escPos.toByteArray());
        RasterModeEncoder pageMode = new RasterModeEncoder(1);
        pageMode.appendDrawerPulse();
        assertEquals(0, pageMode.toByteArray().length);
    }

    @Test
    public void programBuilderDithersAndCuts() {
        // 576 x 2, black at x 0..7 and one mid-grey dot, which dithers to white
        Bitmap bitmap = Bitmap.createBitmap(576, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int x = 0; x < 8; x++) {
            bitmap.setPixel(x, 0, Color.BLACK);
            bitmap.setPixel(x, 1, Color.BLACK);
        }
        bitmap.setPixel(20, 0, Color.rgb(128, 128, 128));
        PrintCommandSet builder = CommandFactory.create();
        builder.beginDocument();
        builder.ditherBitmap(bitmap);
        builder.appendCutPaper();
        builder.endDocument();
        assertArrayEquals(bytes(27, 29, 83, 1, 1, 0, 2, 0, 0, 0xFF, 0xFF, 0x1B, 0x64, 3), builder.toByteArray());
        PrintCommandSet drawer = CommandFactory.create();
        drawer.beginDocument();
        drawer.appendDrawerPulse();
        drawer.endDocument();
        assertArrayEquals(new byte[]{7}, drawer.toByteArray());
    }
}
