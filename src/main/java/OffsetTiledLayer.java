/*
 * Tiled layer that can paint shifted by an offset while keeping its stored position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class OffsetTiledLayer extends TiledLayer
{
  public final void paintAt(Graphics g, int dx, int dy)
  {
    int i = getX();
    int j = getY();
    // The layer is shifted only for this paint, and the stored position is restored afterwards.
    setPosition(i + dx, j + dy);
    super.paint(g);
    setPosition(i, j);
  }

  public OffsetTiledLayer(int columns, int rows, Image image, int tileWidth, int tileHeight) {
    super(columns, rows, image, tileWidth, tileHeight);
  }
}
