/**
 * Detects tile-map collisions for a box moved by an offset, in fixed-point coordinates scaled by 1
 * << shift, on a map that wraps on both axes; setMap must come first. Width and height lose one
 * unit, so the far edge is inclusive. A horizontal move is tested only when it enters a new
 * column, over every row the box spans; a vertical move is tested only when it enters a new row,
 * at the corrected x. A nonzero flags byte blocks unless that direction's bit is set, and a block
 * trims the offset to the tile edge and sets the hit flag.
 */
public class TileCollider {
    private int offsetX;
    private int offsetY;
    private byte[] tileMap;
    private int mapWidth;
    private int mapHeight;
    private int tileWidth;
    private int tileHeight;
    private byte[] tileFlags;
    public static final byte FLAG_NONE = 0;
    public static final byte FLAG_SOLID = 1;
    public static final byte FLAG_RIGHT = 2;
    public static final byte FLAG_LEFT = 4;
    public static final byte FLAG_DOWN = 8;
    public static final byte FLAG_UP = 16;
    private int shift = 0;
    private int mask = -1;
    private boolean hitX = false;
    private boolean hitY = false;

    public void clearMap() {
        this.tileMap = null;
    }

    public void setMap(byte[] map, int mapWidth, int mapHeight, int tileWidth, int tileHeight, byte[] tileFlags) {
        this.tileMap = map;
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.tileFlags = tileFlags;
    }

    public int getOffsetX() {
        return this.offsetX;
    }

    public int getOffsetY() {
        return this.offsetY;
    }

    public void setShift(int n) {
        this.shift = n;
        this.mask = -1 << this.shift;
    }

    public boolean isHitY() {
        return this.hitY;
    }

    public boolean isHitX() {
        return this.hitX;
    }

    public byte[] getTileFlags() {
        return this.tileFlags;
    }

    public boolean checkMove(int x, int y, int width, int height, int offsetX, int offsetY) {
        return this.moveAndCollide(x, y, width, height, offsetX, offsetY, this.tileFlags);
    }

    /** Wraps a value into 0 .. size - 1, also from below 0, where Java's % keeps the sign. */
    private static int wrap(int value, int size) {
        return (value % size + size) % size;
    }

    // Coordinates are fixed-point values scaled by 1 << shift; the map wraps around on both axes.
    public boolean moveAndCollide(int x, int y, int width, int height, int offsetX, int offsetY, byte[] tileFlags) {
        int index;
        int endEdge;
        width -= 1 << this.shift;
        height -= 1 << this.shift;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.hitX = false;
        this.hitY = false;
        int mapPixelWidth = this.mapWidth * this.tileWidth << this.shift;
        int mapPixelHeight = this.mapHeight * this.tileHeight << this.shift;
        if (x < 0) {
            x = wrap(x, mapPixelWidth);
        } else if (x >= mapPixelWidth) {
            x %= mapPixelWidth;
        }
        if (y < 0) {
            y = wrap(y, mapPixelHeight);
        } else if (y >= mapPixelHeight) {
            y %= mapPixelHeight;
        }
        if (offsetX != 0) {
            index = x;
            endEdge = x + offsetX;
            if (offsetX > 0) {
                index += width;
                endEdge += width;
            }
            int startColumn = index / this.tileWidth >> this.shift;
            int endColumn = endEdge / this.tileWidth >> this.shift;
            if (startColumn != endColumn) {
                int row = y / this.tileHeight >> this.shift;
                int lastRow = (y + height) / this.tileHeight >> this.shift;
                // The column wraps into the map for the index alone; the stop below keeps endColumn.
                index = wrap(endColumn, this.mapWidth) + row * this.mapWidth;
                while (row <= lastRow) {
                    byte flags = tileFlags[this.tileMap[index] & 0xFF];
                    if (flags != 0) {
                        if (offsetX > 0 && (flags & FLAG_RIGHT) == 0) {
                            this.offsetX = endColumn * this.tileWidth - (width >> this.shift) - (x >> this.shift) - 1 << this.shift;
                            this.hitX = true;
                            break;
                        }
                        if (offsetX < 0 && (flags & FLAG_LEFT) == 0) {
                            this.offsetX = -x % (this.tileWidth << this.shift);
                            this.hitX = true;
                            break;
                        }
                    }
                    if (index + this.mapWidth < this.tileMap.length) {
                        index += this.mapWidth;
                    } else {
                        index = (index + this.mapWidth) % this.tileMap.length;
                    }
                    ++row;
                }
            }
        }
        if (offsetY != 0) {
            index = y;
            endEdge = y + offsetY;
            if (offsetY > 0) {
                index += height;
                endEdge += height;
            }
            int startRow = index / this.tileHeight >> this.shift;
            int endRow = endEdge / this.tileHeight >> this.shift;
            if (startRow != endRow) {
                int column = (x + this.offsetX) / this.tileWidth >> this.shift;
                int lastColumn = (x + this.offsetX + width) / this.tileWidth >> this.shift;
                // The column and row wrap into the map for the index alone; the stop below keeps endRow.
                int wrapColumn = wrap(column, this.mapWidth);
                index = wrapColumn + wrap(endRow, this.mapHeight) * this.mapWidth;
                for (; column <= lastColumn; column++) {
                    byte flags = tileFlags[this.tileMap[index] & 0xFF];
                    if (flags != 0) {
                        if (offsetY > 0 && (flags & FLAG_DOWN) == 0) {
                            this.offsetY = endRow * this.tileHeight - (height >> this.shift) - (y >> this.shift) - 1 << this.shift;
                            this.hitY = true;
                            break;
                        }
                        if (offsetY < 0 && (flags & FLAG_UP) == 0) {
                            this.offsetY = -y % (this.tileHeight << this.shift);
                            this.hitY = true;
                            break;
                        }
                    }
                    ++wrapColumn;
                    ++index;
                    if (wrapColumn != this.mapWidth) continue;
                    wrapColumn = 0;
                    index -= this.mapWidth;
                }
            }
        }
        return this.hitX || this.hitY;
    }
}
