import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A card built from a 0..51 index: suitBase is the first index of its suit, rank is 0..12.
 */
public final class Card
{
  public static int instanceCount = 0;

  public int flightStep = -1;
  public int colour;
  public int rank;
  private int cardWidth;
  private int cardHeight;
  public boolean faceUp;
  public boolean lifted;
  private long flipProgress = 100L;
  private Image frontImage;
  private Image shadowImage;
  public int posX;
  public int posY;
  public int drawX;

  public int drawY;

  public int stepX;

  public int stepY;

  public int suitBase;

  public Card(int index, int width, int height, boolean faceUp, Image frontImage, Image shadowImage)
  {
    // Indexes 0..25 (the first two suits) get colour 1, the rest 0.
    this.colour = ((index < 26) ? 1 : 0);
    this.suitBase = (index / 13 * 13);
    this.rank = (index % 13);
    this.cardWidth = 16;
    this.cardHeight = 21;
    this.faceUp = faceUp;
    this.frontImage = frontImage;
    this.shadowImage = shadowImage;
  }

  private Card(Card other) {
    this.colour = other.colour;
    this.suitBase = other.suitBase;
    this.rank = other.rank;
    this.cardWidth = other.cardWidth;
    this.cardHeight = other.cardHeight;
    this.faceUp = other.faceUp;
    this.frontImage = other.frontImage;
    this.shadowImage = other.shadowImage;
  }

  public final void draw(Graphics g, int x, int y)
  {
    this.posX = x;
    this.posY = y;

    // flipProgress grows by 2 per drawn frame after setFaceUp resets it to 0, and caps the clip
    // offset at half the card width.
    this.flipProgress += 2L;

    int i;
    if (this.lifted) {
      // A lifted card is drawn 3 pixels up and left of its position, above its shadow.
      i = -3;
    }
    else i = 0;

    if (this.lifted) {
      this.flipProgress = 100L;
      g.setClip(x, y, this.cardWidth, this.cardHeight);

      g.drawImage(this.shadowImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    if (this.faceUp) {
      int j = Math.min(this.cardWidth / 2, (int)this.flipProgress);

      int k = this.suitBase / 13 + 1;

      if (this.flightStep != -1) {
        // A flying card is drawn where drawX and drawY, kept in 1/32 pixel, have brought it.
        x = this.drawX / 32;
        y = this.drawY / 32;
      }

      // the front sheet holds one row per suit and one column per rank
      for (int m = 0; m < 1; m++) {
        g.setClip(x + i + m * j, y + i, this.cardWidth, this.cardHeight);

        g.drawImage(this.frontImage, x + i - (this.rank + m) * this.cardWidth, y + i - k * this.cardHeight, Graphics.TOP | Graphics.LEFT);
      }

    }
    else
    {
      // A face-down card shows the top-left tile of the front sheet.
      int j = 0;
      for (int k = j; k < 1; k++) {
        g.setClip(x + i + k * this.cardWidth, y + i + j * this.cardHeight, this.cardWidth, this.cardHeight);

        g.drawImage(this.frontImage, x + i - (0 + k) * this.cardWidth, y + i - (j + 0) * this.cardHeight, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * Copies the face and images but not position, flight or lift state.
   */
  public final Card copy() {
    return new Card(this);
  }

  public final void setFaceUp(boolean faceUp) {
    if ((faceUp) && (!this.faceUp)) this.flipProgress = 0L;
    this.faceUp = faceUp;
  }
}
