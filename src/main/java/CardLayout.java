/**
 * Highlight box over a run of cards from one column; width is fixed at 16 to match the card image
 * width.
 */
final class CardLayout
{
  int x;
  int y;

  int width;

  int height;

  int pile;

  int cardIndex;

  int fadeLevel;

  int fadeStep = 3;
  boolean tracksFocus;
  CardGameCanvas owner;

  public CardLayout(CardGameCanvas owner, int x, int y, int pile, int cardIndex, int width, int height, boolean tracksFocus)
  {
    this.x = x;
    this.y = y;
    this.pile = pile;
    this.cardIndex = cardIndex;
    this.width = 16;
    this.height = height;
    this.fadeLevel = 0;
    this.owner = owner;
    this.tracksFocus = tracksFocus;

    if (tracksFocus)
      this.fadeStep = 3;
  }
}
