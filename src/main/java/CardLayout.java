/**
 * Position, grid size and cell size of a card area; width is fixed at 16 to match the card image
 * width.
 */
final class CardLayout
{
  int x;
  int y;

  int width;

  int height;

  int columns;

  int rows;

  int index;

  int align = 3;
  boolean centered;
  CardGameCanvas owner;

  public CardLayout(CardGameCanvas paramCardGameCanvas, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, boolean paramBoolean)
  {
    this.x = paramInt1;
    this.y = paramInt2;
    this.columns = paramInt3;
    this.rows = paramInt4;
    this.width = 16;
    this.height = paramInt6;
    this.index = 0;
    this.owner = paramCardGameCanvas;
    this.centered = paramBoolean;

    if (paramBoolean)
      this.align = 3;
  }
}
