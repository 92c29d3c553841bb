import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * TiledLayer that can be painted displaced by an offset without changing its stored position.
 */
public final class OffsetTiledLayer extends TiledLayer
{
  public final void paintAt(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    int i = getX();
    int j = getY();
    // The position is restored after painting so later paints and collisions use the original
    // coordinates.
    setPosition(i + paramInt1, j + paramInt2);
    super.paint(paramGraphics);
    setPosition(i, j);
  }

  public OffsetTiledLayer(int paramInt1, int paramInt2, Image paramImage, int paramInt3, int paramInt4) {
    super(paramInt1, paramInt2, paramImage, paramInt3, paramInt4);
  }
}
