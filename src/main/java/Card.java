import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A card built from a 0..51 index: suitBase is the first index of its suit, rank is 0..12.
 */
public final class Card
{
  public static int instanceCount = 0;

  public int holder = -1;
  public int colour;
  public int rank;
  private int cardWidth;
  private int cardHeight;
  public boolean centered; // face up
  public boolean showBack;
  private long flipProgress = 100L;
  private Image frontImage;
  private Image backImage;
  public int posX;
  public int posY;
  public int drawX;

  public int drawY;

  public int stackDepth;

  public int stackIndex;

  public int suitBase;

  public Card(int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean, Image paramImage1, Image paramImage2)
  {
    // Indexes 0..25 (the first two suits) get colour 1, the rest 0.
    this.colour = ((paramInt1 < 26) ? 1 : 0);
    this.suitBase = (paramInt1 / 13 * 13);
    this.rank = (paramInt1 % 13);
    this.cardWidth = 16;
    this.cardHeight = 21;
    this.centered = paramBoolean;
    this.frontImage = paramImage1;
    this.backImage = paramImage2;
  }

  private Card(Card paramCard) {
    this.colour = paramCard.colour;
    this.suitBase = paramCard.suitBase;
    this.rank = paramCard.rank;
    this.cardWidth = paramCard.cardWidth;
    this.cardHeight = paramCard.cardHeight;
    this.centered = paramCard.centered;
    this.frontImage = paramCard.frontImage;
    this.backImage = paramCard.backImage;
  }

  public final void draw(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    this.posX = paramInt1;
    this.posY = paramInt2;

    // flipProgress grows by 2 per drawn frame after setFaceUp resets it to 0, and caps the clip
    // offset at half the card width.
    this.flipProgress += 2L;

    int i;
    if (this.showBack) {
      // The back image is drawn offset by 3 pixels up and left of the card position.
      i = -3;
    }
    else i = 0;

    if (this.showBack) {
      this.flipProgress = 100L;
      paramGraphics.setClip(paramInt1, paramInt2, this.cardWidth, this.cardHeight);

      paramGraphics.drawImage(this.backImage, paramInt1, paramInt2, 20);
    }

    if (this.centered) {
      int j = Math.min(this.cardWidth / 2, (int)this.flipProgress);

      int k = this.suitBase / 13 + 1;

      if (this.holder != -1) {
        // A flying card is drawn where drawX and drawY, kept in 1/32 pixel, have brought it.
        paramInt1 = this.drawX / 32;
        paramInt2 = this.drawY / 32;
      }

      // the front sheet holds one row per suit and one column per rank
      for (int m = 0; m < 1; m++) {
        paramGraphics.setClip(paramInt1 + i + m * j, paramInt2 + i, this.cardWidth, this.cardHeight);

        paramGraphics.drawImage(this.frontImage, paramInt1 + i - (this.rank + m) * this.cardWidth, paramInt2 + i - k * this.cardHeight, 20);
      }

    }
    else
    {
      // A face-down card shows the top-left tile of the front sheet.
      int j = 0;
      for (int k = j; k < 1; k++) {
        paramGraphics.setClip(paramInt1 + i + k * this.cardWidth, paramInt2 + i + j * this.cardHeight, this.cardWidth, this.cardHeight);

        paramGraphics.drawImage(this.frontImage, paramInt1 + i - (0 + k) * this.cardWidth, paramInt2 + i - (j + 0) * this.cardHeight, 20);
      }
    }
  }

  /**
   * Copies the face and images but not position, holder or stack state.
   */
  public final Card copy() {
    return new Card(this);
  }

  public final void setFaceUp(boolean paramBoolean) {
    if ((paramBoolean) && (!this.centered)) this.flipProgress = 0L;
    this.centered = paramBoolean;
  }
}
