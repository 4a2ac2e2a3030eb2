/*
 * Draws a scrolling tile map through an off-screen image that holds viewCols by viewRows tiles and
 * works as a ring, so map cell (c, r) is painted at buffer slot (c % viewCols, r % viewRows). Map
 * cells are one byte each, row-major, and come from a packed int array, a byte array or a stream.
 * applyPackedMap, applyMapBytes, load and loadLevel then call invalidate, so the next draw
 * repaints the whole buffer. draw clamps or wraps the scroll position and repaints either the
 * whole buffer or only the newly exposed column and row. It then copies the buffer out four times
 * so the wrapped parts line up. All tiles are taken to be the size of tiles[0].
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap
{
  public static final int FOUR_BIT = 4;
  public static final int EIGHT_BIT = 8;
  /**
   * Row-major with index x + y * mapWidth; each value indexes tiles, read as unsigned.
   */
  private byte[] cells;
  private int mapWidth;
  private int mapHeight;
  /**
   * One-element array holding the ring buffer image; applyPackedMap and applyMapBytes adopt the
   * caller's array itself.
   */
  private Image[] buffer;
  private Image[] tiles;
  private int tileWidth;
  private int tileHeight;
  /**
   * Buffer size in tiles; draw and setCell place cells in buffer slots modulo these.
   */
  private int viewCols;
  private int viewRows;
  /**
   * Map cell held in the buffer's top-left logical slot at the last draw, or -1 after invalidate.
   */
  private int originCol;
  private int originRow;
  private Graphics bufferGraphics;
  /**
   * When true, draw keeps the view inside the map; when false, a negative position wraps around by
   * one map width or height.
   */
  private boolean clampX = true;
  private boolean clampY = true;

  /**
   * Drops cells, tiles and the buffer; init or a load must run before drawing again.
   */
  public void reset()
  {
    this.cells = null;
    this.tiles = null;
    this.bufferGraphics = null;
    this.buffer = null;
  }

  public void init(Image[] tiles, int cols, int rows)
  {
    // The buffer is recreated only when its pixel size would change, so repeated calls with the
    // same tile size and view reuse it.
    int bufferWidth = cols * tiles[0].getWidth();
    int bufferHeight = rows * tiles[0].getHeight();
    if ((this.buffer == null) || (this.buffer[0].getWidth() != bufferWidth) || (this.buffer[0].getHeight() != bufferHeight))
    {
      this.buffer = new Image[1];
      this.buffer[0] = Image.createImage(bufferWidth, bufferHeight);
      this.bufferGraphics = this.buffer[0].getGraphics();
    }
    this.tiles = tiles;
    this.tileWidth = tiles[0].getWidth();
    this.tileHeight = tiles[0].getHeight();
    this.viewCols = cols;
    this.viewRows = rows;
  }

  public void loadPacked(Image[] tiles, int[] packed, int bits, int width, int height, int cols, int rows)
  {
    init(tiles, cols, rows);
    applyPackedMap(tiles, this.buffer, packed, bits, width, height);
  }

  public void applyPackedMap(Image[] tiles, Image[] viewport, int[] packed, int bits, int width, int height)
  {
    // The view size in tiles comes from the adopted image's pixel size divided by the tile size.
    this.buffer = viewport;
    this.tiles = tiles;
    this.mapWidth = width;
    this.mapHeight = height;
    this.tileWidth = tiles[0].getWidth();
    this.tileHeight = tiles[0].getHeight();
    this.viewCols = (this.buffer[0].getWidth() / this.tileWidth);
    this.viewRows = (this.buffer[0].getHeight() / this.tileHeight);
    this.bufferGraphics = this.buffer[0].getGraphics();
    // The cell array is reused when the map's cell count matches.
    if ((this.cells == null) || (this.cells.length != this.mapWidth * this.mapHeight))
      this.cells = new byte[this.mapWidth * this.mapHeight];
    unpack(this.cells, packed, bits, this.mapWidth, this.mapHeight);
    invalidate();
  }

  public void setMapBytes(Image[] tiles, byte[] bytes, int bits, int width, int height, int cols, int rows)
  {
    // Needs a buffer array from an earlier init or load; only its first image is replaced when its
    // size differs, and applyMapBytes then takes a new Graphics from it.
    Image viewportImage = this.buffer[0];
    int required_width = cols * tiles[0].getWidth();
    int required_height = rows * tiles[0].getHeight();

    if ((viewportImage == null) || (viewportImage.getWidth() != required_width) || (viewportImage.getHeight() != required_height))
    {
      this.buffer[0] = Image.createImage(required_width, required_height);
    }
    applyMapBytes(tiles, this.buffer, bytes, bits, width, height);
  }

  public void applyMapBytes(Image[] tiles, Image[] viewport, byte[] bytes, int bits, int width, int height)
  {
    this.buffer = viewport;
    this.tiles = tiles;
    this.mapWidth = width;
    this.mapHeight = height;
    this.tileWidth = tiles[0].getWidth();
    this.tileHeight = tiles[0].getHeight();
    this.viewCols = (this.buffer[0].getWidth() / this.tileWidth);
    this.viewRows = (this.buffer[0].getHeight() / this.tileHeight);
    // The array is held directly, so later setCell writes change the caller's array, and the
    // caller's changes show up here.
    this.cells = bytes;
    this.bufferGraphics = this.buffer[0].getGraphics();
    invalidate();
  }

  /**
   * Returns the live cell array, not a copy.
   */
  public byte[] getTiles()
  {
    return this.cells;
  }

  public int getWidth()
  {
    return this.mapWidth;
  }

  public int getHeight()
  {
    return this.mapHeight;
  }

  /** Forces a full redraw of the buffer on the next draw call. */
  public void invalidate()
  {
    this.originCol = -1;
    this.originRow = -1;
  }

  public void setCell(int cellX, int cellY, byte value)
  {
    this.cells[(cellX + cellY * this.mapWidth)] = value;
    // Cells outside the window that starts at originCol and originRow are only stored; a later
    // draw paints them when they come into view.
    if ((cellX < this.originCol) || (cellX >= this.originCol + this.viewCols) || (cellY < this.originRow) || (cellY >= this.originRow + this.viewRows))
      return;
    Graphics graphics = this.bufferGraphics;
    // This uses the same wrapping layout as draw. For example, with viewCols 11, cellX 23 lands
    // in buffer column 1.
    int drawX = cellX % this.viewCols * this.tileWidth;
    int drawY = cellY % this.viewRows * this.tileHeight;
    graphics.drawImage(this.tiles[value & 0xFF], drawX, drawY, Graphics.TOP | Graphics.LEFT);
  }

  public void setClampX(boolean value)
  {
    this.clampX = value;
  }

  public void setClampY(boolean value)
  {
    this.clampY = value;
  }

  /**
   * Draws the map through a wrapping tile buffer; only the newly exposed
   * row or column is redrawn when the view moves by a single tile.
   */
  public void draw(Graphics graphics, int x, int y, int viewWidth, int viewHeight, int posX, int posY)
  {
    // With clamping, the position runs from 0 to the map's pixel width minus viewWidth; a 20-tile
    // map of 8-pixel tiles and a 96-pixel view caps posX at 64.
    if (this.clampX)
    {
      if (posX < 0)
      {
        posX = 0;
      }
      else if (posX >= this.mapWidth * this.tileWidth - viewWidth)
      {
        posX = this.mapWidth * this.tileWidth - viewWidth;
      }
    }
    else if (posX < 0)
    {
      // For a 160-pixel-wide map, posX -10 becomes -10 + 160 = 150.
      posX = posX % (this.mapWidth * this.tileWidth) + this.mapWidth * this.tileWidth;
    }
    if (this.clampY)
    {
      if (posY < 0)
      {
        posY = 0;
      }
      else if (posY >= this.mapHeight * this.tileHeight - viewHeight)
      {
        posY = this.mapHeight * this.tileHeight - viewHeight;
      }
    }
    else if (posY < 0)
    {
      posY = posY % (this.mapHeight * this.tileHeight) + this.mapHeight * this.tileHeight;
    }
    // With tileWidth 8 and posX 35, cellX is 4 and offsetX is 3.
    int cellX = posX / this.tileWidth;
    int cellY = posY / this.tileHeight;
    int offsetX = posX % this.tileWidth;
    int offsetY = posY % this.tileHeight;
    int deltaCols = cellX - this.originCol;
    int deltaRows = cellY - this.originRow;
    // A jump of more than one tile, or the first draw after a load, redraws the whole buffer.
    if ((this.originCol == -1) || (deltaCols > 1) || (deltaCols < -1) || (deltaRows > 1) || (deltaRows < -1))
    {
      // The buffer is filled in up to four blocks because slot columns and rows wrap. With
      // viewCols 11 and cellX 15, startCol is 4, so cells 15 to 21 go to slot columns 4 to 10 and
      // cells 22 to 25 go to columns 0 to 3.
      Graphics g = this.bufferGraphics;
      int startX = posX - offsetX;
      int startY = posY - offsetY;
      int pixOffX = startX % this.buffer[0].getWidth();
      int pixOffY = startY % this.buffer[0].getHeight();
      int startCol = cellX % this.viewCols;
      int startRow = cellY % this.viewRows;
      int cols = this.viewCols - startCol;
      int rows = this.viewRows - startRow;
      // pixOffX equals startCol * tileWidth, so subtracting startCol * tileWidth or startRow *
      // tileHeight starts the wrapped blocks at pixel 0.
      drawTiles(g, pixOffX, pixOffY, cellX, cellY, cols, rows);
      drawTiles(g, pixOffX, pixOffY - startRow * this.tileHeight, cellX, cellY + rows, cols, startRow);
      drawTiles(g, pixOffX - startCol * this.tileWidth, pixOffY, cellX + cols, cellY, startCol, rows);
      drawTiles(g, pixOffX - startCol * this.tileWidth, pixOffY - startRow * this.tileHeight, cellX + cols, cellY + rows, startCol, startRow);
    }
    else if ((deltaCols != 0) || (deltaRows != 0))
    {
      Graphics g = this.bufferGraphics;
      int moveX = 0;
      int moveY = 0;
      int refreshLeft = -1;
      int refreshUp = -1;
      // After a one-tile step the rest of the buffer already holds the right tiles in their slots,
      // so only the column or row that has just come into view is painted.
      if (cellX < this.originCol)
      {
        moveX = this.tileWidth;
        refreshLeft = 0;
      }
      else if (cellX > this.originCol)
      {
        moveX = -this.tileWidth;
        // Moving right exposes the last column of the new view, cellX + viewCols - 1; moving left
        // exposes column cellX itself.
        refreshLeft = this.viewCols - 1;
      }
      if (cellY < this.originRow)
      {
        moveY = this.tileHeight;
        refreshUp = 0;
      }
      else if (cellY > this.originRow)
      {
        moveY = -this.tileHeight;
        refreshUp = this.viewRows - 1;
      }
      if (refreshLeft != -1)
      {
        // Columns past the right edge of the map wrap to column 0.
        int mapCol = (cellX + refreshLeft) % this.mapWidth;
        int startX = posX - offsetX + refreshLeft * this.tileWidth;
        int startY = posY - offsetY;
        int pixOffX = startX % this.buffer[0].getWidth();
        int pixOffY = startY % this.buffer[0].getHeight();
        int pos = mapCol + cellY * this.mapWidth;
        int rows = this.viewRows;
        // Rows are counted only down to the bottom edge of the map.
        if (cellY + rows > this.mapHeight)
        {
          rows = this.mapHeight - cellY;
        }
        for (int row = 0; row < this.viewRows; row++)
        {
          if (!this.clampY)
          {
            pos %= this.cells.length;
          }
          byte index = this.cells[pos];
          g.drawImage(this.tiles[index & 0xFF], pixOffX, pixOffY, Graphics.TOP | Graphics.LEFT);

          pos += this.mapWidth;
          pixOffY += this.tileHeight;
          // At the buffer's bottom, drawing continues from slot row 0, as the ring layout
          // requires.
          if (pixOffY >= this.buffer[0].getHeight())
          {
            pixOffY = 0;
          }
          // After the last row above the bottom edge, pos has just passed the end of the map;
          // taking it modulo mapWidth moves it back to row 0 of the same column, so the rest of
          // the column comes from the top of the map.
          if (row == rows - 1)
          {
            pos %= this.mapWidth;
          }
        }
      }
      if (refreshUp != -1)
      {
        int mapRow = (cellY + refreshUp) % this.mapHeight;
        int startX = posX - offsetX;
        int startY = posY - offsetY + refreshUp * this.tileHeight;
        int pixOffX = startX % this.buffer[0].getWidth();
        int pixOffY = startY % this.buffer[0].getHeight();
        int pos = cellX + mapRow * this.mapWidth;
        int cols = this.viewCols;
        if (cellX + cols > this.mapWidth)
        {
          cols = this.mapWidth - cellX;
        }
        for (int col = 0; col < this.viewCols; col++)
        {
          if (!this.clampX)
          {
            pos %= this.cells.length;
          }
          byte index = this.cells[pos];
          g.drawImage(this.tiles[index & 0xFF], pixOffX, pixOffY, Graphics.TOP | Graphics.LEFT);

          pos++;
          pixOffX += this.tileWidth;
          if (pixOffX >= this.buffer[0].getWidth())
          {
            pixOffX = 0;
          }
          // After the last column before the right edge, pos points to the start of the next map
          // row; subtracting mapWidth brings it back to column 0 of the same row.
          if (col == cols - 1)
          {
            pos -= this.mapWidth;
          }
        }
      }
    }
    // The next draw measures its step against this origin.
    this.originCol = cellX;
    this.originRow = cellY;
    int tileX = posX - offsetX;
    int tileY = posY - offsetY;
    // startX is the buffer pixel of the top-left cell's slot; drawing at x - offsetX - startX puts
    // that slot at the view's left edge, shifted by the part of a tile scrolled past.
    int startX = tileX % this.buffer[0].getWidth();
    int startY = tileY % this.buffer[0].getHeight();
    graphics.drawImage(this.buffer[0], x - offsetX - startX, y - offsetY - startY, Graphics.TOP | Graphics.LEFT);
    // The copies moved by one buffer height, one buffer width or both place the wrapped-around
    // slots after the end of the first copy, so the view reads straight across the seam.
    graphics.drawImage(this.buffer[0], x - offsetX - startX, y - offsetY - startY + this.buffer[0].getHeight(), Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(this.buffer[0], x - offsetX - startX + this.buffer[0].getWidth(), y - offsetY - startY, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(this.buffer[0], x - offsetX - startX + this.buffer[0].getWidth(), y - offsetY - startY + this.buffer[0].getHeight(), Graphics.TOP | Graphics.LEFT);
  }

  private void drawTiles(Graphics graphics, int x, int y, int startCol, int startRow, int numCols, int numRows)
  {
    // Columns and rows past the map's right or bottom edge are dropped, so a block near the edge
    // draws fewer tiles.
    while (startCol + numCols > this.mapWidth)
      numCols--;
    while (startRow + numRows > this.mapHeight)
      numRows--;
    int tileX = x;
    int tileY = y;
    int pos = startCol + startRow * this.mapWidth;
    for (int row = 0; row < numRows; row++)
    {
      tileX = x;
      pos = startCol + (startRow + row) * this.mapWidth;
      for (int col = 0; col < numCols; col++)
      {
        byte index = this.cells[pos];
        graphics.drawImage(this.tiles[index & 0xFF], tileX, tileY, Graphics.TOP | Graphics.LEFT);

        tileX += this.tileWidth;
        pos++;
      }
      tileY += this.tileHeight;
    }
  }

  /** Unpacks 4-bit (default) or 8-bit cells stored most significant first in ints. */
  public static void unpack(byte[] cells, int[] packed, int bits, int width, int height)
  {
    byte cellsPerInt = 8;
    byte bitsPerCell = FOUR_BIT;
    int mask = 15;
    // Any bits value other than 8 is read as 4 bits per cell.
    if (bits == EIGHT_BIT)
    {
      cellsPerInt = 4;
      bitsPerCell = EIGHT_BIT;
      mask = 255;
    }
    int srcInt = 0;
    int destInt = 0;
    while (destInt < width * height)
    {
      int tileBits = packed[srcInt];
      // The inner loop also stops at cells.length, so the last int may be only partly used.
      for (int byteIdx = 0; (byteIdx < cellsPerInt) && (destInt < cells.length); destInt++)
      {
        // This parses as (tileBits >> (32 - (byteIdx + 1) * bitsPerCell)) & mask, so in 4-bit mode
        // 0x12345678 yields cells 1 to 8 in order; the mask drops the sign bits the arithmetic
        // shift brings in.
        int val = tileBits >> 32 - (byteIdx + 1) * bitsPerCell & mask;
        // 8-bit values above 127 are stored as negative bytes; the draws mask them back to 128..255.
        cells[destInt] = (byte)val;

        byteIdx++;
      }
      srcInt++;
    }
  }

  public void loadLevel(DataInputStream dis, int level)
          throws Exception
  {
    // The stream starts with a count byte followed by a table of shorts.
    byte mapCount = dis.readByte();
    // Level n above 0 skips n - 1 shorts, reads entry n - 1 and skips that many bytes from the end
    // of that entry; level 3 skips 4 bytes and reads the third short. Level 0 skips mapCount - 1
    // shorts and reads the map that follows them directly.
    if (level != 0)
    {
      dis.skip((level - 1) * 2);
      int mapOffset = dis.readShort();
      dis.skip(mapOffset);
    }
    else
    {
      int mapIndex = mapCount - 1;
      dis.skip(mapIndex * 2);
    }
    load(dis);
  }

  public void load(DataInputStream dis)
          throws Exception
  {
    // The header holds width and height as shorts, then a bits-per-cell byte: 8 means one byte per
    // cell, anything else means 4 bits.
    this.mapWidth = dis.readShort();
    this.mapHeight = dis.readShort();
    byte bitsPerCell = dis.readByte();
    if ((this.cells == null) || (this.cells.length != this.mapWidth * this.mapHeight))
      this.cells = new byte[this.mapWidth * this.mapHeight];
    byte cellsPerInt = 8;
    byte bitsPerItem = FOUR_BIT;
    int mask = 15;
    if (bitsPerCell == EIGHT_BIT)
    {
      cellsPerInt = 4;
      bitsPerItem = EIGHT_BIT;
      mask = 255;
    }
    int destCell = 0;
    while (destCell < this.mapWidth * this.mapHeight)
    {
      // Cells follow as big-endian ints, split most significant first as in unpack, until width *
      // height cells are filled.
      int tileBits = dis.readInt();
      for (int cellIdx = 0; (cellIdx < cellsPerInt) && (destCell < this.cells.length); destCell++)
      {
        int val = tileBits >> 32 - (cellIdx + 1) * bitsPerItem & mask;
        this.cells[destCell] = (byte)val;

        cellIdx++;
      }
    }
    // The view is reset, so the next draw repaints the whole buffer from the new cells.
    invalidate();
  }
}
