import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The tile engine's rules: packed cells, the map format, the wrapping draw and the collision flags. */
public class TileEngineIT {
    /**
     * Six different colours, so each pixel shows which tile drew it.
     */
    private static final int[] COLOURS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0x00FFFF, 0xFF00FF};

    @BeforeClass
    public static void start() throws Exception {
        // images need the emulator's device
        Phone.start("memory");
    }

    @AfterClass
    public static void stop() throws Exception {
        Phone.stop();
    }

    /** A map stream as TileMap.load reads it: width, height, bits per cell, then packed ints. */
    private static DataInputStream map(int width, int height, int bits, int[] packed) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(width);
        out.writeShort(height);
        out.writeByte(bits);
        for (int i = 0; i < packed.length; i++) {
            out.writeInt(packed[i]);
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void cellsUnpackMostSignificantFirstInFourAndEightBits() throws Exception {
        byte[] cells = new byte[10];
        // Nibbles are read from the top down: 0x12345678 gives 1 to 8, and the top of 0x9ABCDEF0
        // gives 9 and 10.
        TileMap.unpack(cells, new int[] {0x12345678, 0x9ABCDEF0}, 4, 5, 2);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, cells);
        byte[] wide = new byte[5];
        TileMap.unpack(wide, new int[] {0x01FF7F80, 0x05000000}, 8, 5, 1);
        // Each byte keeps its bits: 0xFF reads as -1 and 0x80 as -128.
        assertArrayEquals(new byte[] {1, -1, 127, -128, 5}, wide);

        TileMap map = new TileMap();
        // 3 × 2 cells at 4 bits fill 24 bits; the low byte 00 is padding.
        map.load(map(3, 2, 4, new int[] {0x12345600}));
        assertEquals(3, map.getWidth());
        assertEquals(2, map.getHeight());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, map.getTiles());
        // 0x2A is 42 and 0x1E is 30.
        map.load(map(2, 1, 8, new int[] {0x2A1E0000}));
        assertArrayEquals(new byte[] {42, 30}, map.getTiles());
    }

    @Test
    public void drawShowsTheMapCellsAtEveryScrollThroughTheWrappingBuffer() throws Exception {
        Image[] tiles = new Image[COLOURS.length];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = Image.createImage(2, 2);
            Graphics g = tiles[i].getGraphics();
            g.setColor(COLOURS[i]);
            g.fillRect(0, 0, 2, 2);
        }
        // 5 x 4 cells of 2 x 2 pixels; cell (c, r) holds (c + 2r) % 6
        int[] packed = {0x01234234, 0x50450120, 0x12340000};
        TileMap map = new TileMap();
        map.init(tiles, 3, 3);
        map.load(map(5, 4, 4, packed));
        Image screen = Image.createImage(4, 4);
        int[] rgb = new int[16];
        // single-tile steps right, down, left and up, part-tile offsets, a jump, and positions past
        // the edges that are clamped to the map
        int[][] path = {{0, 0}, {2, 0}, {4, 0}, {4, 2}, {5, 3}, {3, 3}, {3, 1}, {1, 1}, {6, 4}, {0, 0}, {-3, 9}, {9, -3}};
        for (int p = 0; p < path.length; p++) {
            map.draw(screen.getGraphics(), 0, 0, 4, 4, path[p][0], path[p][1]);
            screen.getRGB(rgb, 0, 4, 0, 0, 4, 4);
            // The map is 10 × 8 pixels and the view 4 × 4, so x is clamped to 0..6 and y to 0..4.
            int x = Math.max(0, Math.min(6, path[p][0]));
            int y = Math.max(0, Math.min(4, path[p][1]));
            for (int i = 0; i < 16; i++) {
                // Pixel i is column i % 4 and row i / 4, inside cell ((x + column) / 2, (y + row)
                // / 2).
                int cell = ((x + i % 4) / 2 + 2 * ((y + i / 4) / 2)) % 6;
                // The mask drops alpha.
                assertEquals("at " + path[p][0] + "," + path[p][1] + " pixel " + i, COLOURS[cell], rgb[i] & 0xFFFFFF);
            }
        }
        // setMapBytes with another view size draws through a buffer of that size
        map.init(tiles, 2, 1);
        map.setMapBytes(tiles, new byte[] {0, 1, 2, 3, 4, 5}, 8, 6, 1, 6, 1);
        Image row = Image.createImage(12, 2);
        map.draw(row.getGraphics(), 0, 0, 12, 2, 0, 0);
        row.getRGB(rgb, 0, 12, 0, 0, 12, 1);
        for (int i = 0; i < 12; i++) {
            // Six cells of 2 pixels in one row, so pixel i shows tile i / 2.
            assertEquals("pixel " + i, COLOURS[i / 2], rgb[i] & 0xFFFFFF);
        }
        // with clamping off, the first draw after a load fills the whole buffer
        map = new TileMap();
        map.setClampX(false);
        map.init(tiles, 3, 3);
        map.load(map(5, 4, 4, packed));
        map.draw(screen.getGraphics(), 0, 0, 4, 4, 0, 0);
        screen.getRGB(rgb, 0, 4, 0, 0, 4, 4);
        for (int i = 0; i < 16; i++) {
            // Drawn at 0, 0, so this is the clamped formula with x and y both 0.
            assertEquals("unclamped pixel " + i, COLOURS[(i % 4 / 2 + 2 * (i / 8)) % 6], rgb[i] & 0xFFFFFF);
        }
        // 8-bit cells from 128 to 255 draw tiles 128 to 255
        Image[] many = new Image[256];
        for (int i = 0; i < many.length; i++) {
            // Tile k has colour k % 6; 128 % 6 is 2.
            many[i] = tiles[i % 6];
        }
        map = new TileMap();
        map.init(many, 2, 2);
        // Bytes 0x80 to 0x83 are -128 to -125, so the expected tiles 128 to 131 show the cells
        // read as unsigned.
        map.load(map(2, 2, 8, new int[] {0x80818283}));
        map.draw(screen.getGraphics(), 0, 0, 4, 4, 0, 0);
        screen.getRGB(rgb, 0, 4, 0, 0, 4, 4);
        for (int i = 0; i < 16; i++) {
            assertEquals("8-bit pixel " + i, COLOURS[(128 + i % 4 / 2 + 2 * (i / 8)) % 6], rgb[i] & 0xFFFFFF);
        }
    }

    @Test
    public void checkMoveStopsFlushAtTilesThatCannotBeCrossedThatWay() {
        // tile 1 blocks every way; tile 2 lets the box in moving right or down
        byte[] cells = {0, 1, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0};
        byte[] flags = {TileCollider.FLAG_NONE, TileCollider.FLAG_SOLID, TileCollider.FLAG_RIGHT | TileCollider.FLAG_DOWN};
        TileCollider collider = new TileCollider();
        collider.setMap(cells, 4, 4, 16, 16, flags);
        // The box's right edge goes from 12 to 20; column 1 starts at 16, so it stops after 4.
        assertTrue(collider.checkMove(4, 0, 8, 8, 8, 0));
        assertTrue(collider.isHitX());
        assertEquals(4, collider.getOffsetX());
        // The left edge goes from 36 to 28; column 1 ends at 32, so it stops at -4.
        assertTrue(collider.checkMove(36, 0, 8, 8, -8, 0));
        assertEquals(-4, collider.getOffsetX());
        // The top goes from 20 to 12; row 0 ends at 16, so it stops at -4.
        assertTrue(collider.checkMove(20, 20, 8, 8, 0, -8));
        assertTrue(collider.isHitY());
        assertEquals(-4, collider.getOffsetY());
        // It enters tile 2 at (1, 2) moving right and down, which that tile lets in, so the full
        // move holds.
        assertFalse(collider.checkMove(4, 20, 8, 8, 8, 8));
        assertEquals(8, collider.getOffsetX());
        assertEquals(8, collider.getOffsetY());
        // the one-way tile
        assertFalse(collider.checkMove(4, 36, 8, 8, 8, 0));
        assertTrue(collider.checkMove(36, 36, 8, 8, -8, 0));
        assertFalse(collider.checkMove(20, 20, 8, 8, 0, 8));
        // The top goes from 52 to 44, into tile 2 moving up; row 2 ends at 48, so -4.
        assertTrue(collider.checkMove(20, 52, 8, 8, 0, -8));
        assertEquals(-4, collider.getOffsetY());
        // fixed point, as the game sets it: 16 units to the pixel
        collider.setShift(4);
        // With shift 4 every value is 16 times the pixel value: 4 pixels become 64.
        assertTrue(collider.checkMove(4 << 4, 0, 8 << 4, 8 << 4, 8 << 4, 0));
        assertEquals(4 << 4, collider.getOffsetX());
        // a 3 x 2 map: moves across its right and left edges test the wrapped column of the same row
        collider.setMap(new byte[] {1, 0, 0, 0, 0, 0}, 3, 2, 16, 16, flags);
        // The map is 48 pixels wide; the right edge at 48 would move into column 0, which is
        // solid, so the offset is 0.
        assertTrue(collider.checkMove(40 << 4, 4 << 4, 8 << 4, 8 << 4, 8 << 4, 0));
        assertEquals(0, collider.getOffsetX());
        collider.setMap(new byte[] {0, 0, 1, 0, 0, 0}, 3, 2, 16, 16, flags);
        // The left edge would go from 2 to -6, into column 2, so it stops at 0: -2.
        assertTrue(collider.checkMove(2 << 4, 4 << 4, 8 << 4, 8 << 4, -8 << 4, 0));
        assertEquals(-2 << 4, collider.getOffsetX());
        // moves across its top edge, and up-left across its left edge, test the wrapped row and column
        collider.setMap(new byte[] {0, 0, 0, 0, 1, 0}, 3, 2, 16, 16, flags);
        // The top would go from 2 to -6, into row 1, where tile 1 is at index 4, so -2.
        assertTrue(collider.checkMove(20 << 4, 2 << 4, 8 << 4, 8 << 4, 0, -8 << 4));
        assertEquals(-2 << 4, collider.getOffsetY());
        collider.setMap(new byte[] {0, 0, 1, 0, 0, 0}, 3, 2, 16, 16, flags);
        // x wraps into column 2 while y goes from 20 to 12 into row 0; only y is stopped, flush at
        // 16: -4.
        assertTrue(collider.checkMove(2 << 4, 20 << 4, 8 << 4, 8 << 4, -8 << 4, -8 << 4));
        assertFalse(collider.isHitX());
        assertEquals(-4 << 4, collider.getOffsetY());
    }
}
