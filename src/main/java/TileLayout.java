import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Supplies fixed layout sizes for a 176 by 208 screen: 16 by 16 map tiles, a 12 by 14 tile view,
 * and the skier, spray, digit and flake sizes. The title and body fonts are both bold,
 * proportional and medium. loadTiles cuts 81 tiles from /tiles.png: splitTiles makes a tile-sized
 * mutable image for each tile and draws the whole sheet into it at a negative position, so only
 * one cell shows. The offset drops by one tile width per tile; for a 160-pixel sheet, tile 11 has
 * offset -176, which gives x -16 and y -16, so sheet cell (16, 16) appears.
 */
public class TileLayout {
    private Image[] splitTiles(Image sheet, int offset, int count, int width, int height) {
        Image[] tiles;
        tiles = new Image[count];
        for (int index = 0; index < count; index++) {
            tiles[index] = Image.createImage(width, height);
            int x = offset % sheet.getWidth();
            int y = offset / sheet.getWidth() * height;
            tiles[index].getGraphics().drawImage(sheet, x, y, Graphics.TOP | Graphics.LEFT);
            offset -= width;
        }
        return tiles;
    }

    public Image[] loadTiles() throws Exception {
        Image image = Image.createImage("/tiles.png");
        return this.splitTiles(image, 0, 81, this.getTileWidth(), this.getTileHeight());
    }

    public int getPlaceWidth() {
        return 10;
    }

    public int getPlaceHeight() {
        return 10;
    }

    public int getSprayWidth() {
        return 12;
    }

    public int getDigitWidth() {
        return 8;
    }

    public int getTileWidth() {
        return 16;
    }

    public int getTileHeight() {
        return 16;
    }

    public int getViewColumns() {
        return 12;
    }

    public int getViewRows() {
        return 14;
    }

    public Font getTitleFont() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public Font getBodyFont() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public int getSkierWidth() {
        return 24;
    }

    public int getSkierHeight() {
        return 24;
    }

    public int getBackgroundTileWidth() {
        return 10;
    }

    public int getSprayHeight() {
        return 10;
    }

    public int getFlakeSize() {
        return 4;
    }

    public int getSmallFlakeSize() {
        return 3;
    }

    public int getScreenWidth() {
        return 176;
    }

    public int getScreenHeight() {
        return 208;
    }
}
