/*
 * Plays patience through the emulated phone and checks the game rules by reading the canvas's card
 * vectors after key presses. Most tests start from a position written with Phone.position, so
 * every card in the stock, waste, foundations and columns is known. Piles index 0 is the stock, 1
 * the waste and 2 to 5 the foundations. Keys follow the help text: 4 and 6 move between columns, 5
 * picks up or drops, 1 deals and 0 collects.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

import cardgames.assets.text.locale.strings.StringTable;

/** Card values are suit * 13 + rank (rank 0 the ace, 12 the king); suits 0 and 1 are one colour. */
public class PlayTest {
  private static final int[] NONE = {};

  @Test
  public void theDealAndLayoutOptionsDealFiveCardsToEveryColumn() {
    Phone phone = Phone.start(true);
    phone.choose(36);
    List options = phone.waitForList(StringTable.lookup(55));
    phone.choose(options, 1);
    phone.choose(52);
    options = phone.waitForList(StringTable.lookup(55));
    phone.choose(options, 4);
    phone.choose(52);
    phone.waitForList(StringTable.lookup(55));
    phone.command("backCommand");
    phone.play(28);
    // Seven columns of five plus 17 in the stock make 52, so all 52 marks being set means each
    // card appears exactly once.
    boolean[] seen = new boolean[52];
    for (int i = 0; i < 7; i++) {
      int[] column = phone.cards("tableau", i);
      assertEquals(5, column.length);
      for (int j = 0; j < 5; j++) {
        seen[column[j]] = true;
        // Only the fifth and last card of each column is face up.
        assertEquals(j == 4, Phone.get(phone.card("tableau", i, j), "faceUp"));
      }
    }
    int[] stock = phone.cards("piles", 0);
    assertEquals(17, stock.length);
    for (int i = 0; i < stock.length; i++) {
      seen[stock[i]] = true;
    }
    for (int i = 0; i < 52; i++) {
      assertTrue(seen[i]);
    }
  }

  @Test
  public void focusMovesAndOneDealsFromTheStock() {
    Phone phone = Phone.start(true);
    phone.play(28);
    phone.key('6');
    Object held = Phone.get(phone.canvas(), "focusedCard");
    // After one press of 6, the focus is the last card, at index 5, of column 1.
    assertSame(phone.card("tableau", 1, 5), held);
    assertEquals(5 + 17, Phone.get(held, "posX"));
    phone.keys("11");
    assertEquals(3, phone.cards("piles", 1).length);
    // One deal of three leaves 24 - 3 = 21 cards in the stock.
    assertEquals(21, phone.cards("piles", 0).length);
    assertTrue(((Long) Phone.get(phone.canvas(), "gameTimeMs")).longValue() > 0);
  }

  @Test
  public void buildsGoOneRankLowerInTheOtherColourAndOnlyKingsFillEmptyColumns() {
    // By value, 7 is an 8 of suit 0, 32 and 19 are 7s of suits 2 and 1, and 44 is a 6 of suit 3.
    // 51 is the king of suit 3, and 0 is the ace of suit 0 lying face down under it.
    Phone phone = Phone.start(true).position(new int[][] {{10}, NONE, NONE, NONE, NONE, NONE},
      new int[][] {{7, 1}, {32, 1}, {19, 1}, {44, 1}, {0, 0, 51, 1}, NONE, NONE}, Phone.settings(1, -1, 0));
    phone.keys("6665444");
    // Dropping 44 onto 7 is refused, because a 6 on an 8 is two ranks lower.
    phone.key(Phone.FIRE);
    assertArrayEquals(new int[] {7}, phone.cards("tableau", 0));
    assertArrayEquals(new int[] {44}, phone.cards("tableau", 3));
    phone.keys("4544");
    // Dropping 19 onto 7 is refused: it is one rank lower, but suits 1 and 0 share a colour.
    phone.key(Phone.FIRE);
    assertArrayEquals(new int[] {7}, phone.cards("tableau", 0));
    assertArrayEquals(new int[] {19}, phone.cards("tableau", 2));
    phone.keys("454");
    // 32 onto 7 is accepted, a 7 of suit 2 on an 8 of suit 0, which empties column 1. The left
    // soft key then undoes the move.
    phone.key(Phone.FIRE);
    assertArrayEquals(new int[] {7, 32}, phone.cards("tableau", 0));
    assertArrayEquals(NONE, phone.cards("tableau", 1));
    phone.key(Phone.LEFT_SOFT);
    assertArrayEquals(new int[] {7}, phone.cards("tableau", 0));
    assertArrayEquals(new int[] {32}, phone.cards("tableau", 1));
    phone.keys("66656");
    // The king fills the empty column 5, and the ace it covered in column 4 turns face up.
    phone.key(Phone.FIRE);
    assertArrayEquals(new int[] {51}, phone.cards("tableau", 5));
    assertEquals(Boolean.TRUE, Phone.get(phone.card("tableau", 4, 0), "faceUp"));
    phone.keys("445666");
    // The 6 of suit 3 may not go onto the empty column 6, because it is not a king.
    phone.key(Phone.FIRE);
    assertArrayEquals(NONE, phone.cards("tableau", 6));
    assertArrayEquals(new int[] {44}, phone.cards("tableau", 3));
  }

  @Test
  public void theStockDealsThreeAndIsTurnedOverOnlyAsOftenAsThePassesAllow() {
    Phone phone = Phone.start(true).position(new int[][] {{1, 2, 3, 4}, NONE, NONE, NONE, NONE, NONE},
      new int[][] {{51, 1}, NONE, NONE, NONE, NONE, NONE, NONE}, Phone.settings(3, 3, 0));
    phone.keys("11");
    // With stock {1,2,3,4} and draw three, the first deal moves 4, 3 and 2 and the next only the
    // remaining 1. After that the waste turns back into the stock in its old order.
    assertArrayEquals(new int[] {4, 3, 2}, phone.cards("piles", 1));
    phone.keys("1");
    assertArrayEquals(new int[] {4, 3, 2, 1}, phone.cards("piles", 1));
    phone.keys("1");
    assertArrayEquals(new int[] {1, 2, 3, 4}, phone.cards("piles", 0));
    phone.keys("111");
    assertArrayEquals(new int[] {1, 2, 3, 4}, phone.cards("piles", 0));
    // The settings allow three passes, so after the last one the stock is not refilled and all
    // four cards stay in the waste.
    phone.keys("111");
    assertArrayEquals(NONE, phone.cards("piles", 0));
    assertEquals(4, phone.cards("piles", 1).length);
  }

  @Test
  public void foundationsTakeTheirSuitInOrder() {
    Phone phone = Phone.start(true).position(new int[][] {{10}, NONE, NONE, NONE, NONE, NONE},
      new int[][] {{0, 1}, {2, 1}, {1, 1}, {51, 1}, NONE, NONE, NONE}, Phone.settings(1, -1, 0));
    // Fire puts the ace of suit 0 from column 0 onto foundation 0. Value 2 then cannot follow
    // until value 1 has gone there.
    phone.key(Phone.FIRE);
    assertArrayEquals(new int[] {0}, phone.cards("piles", 2));
    assertEquals(1, phone.num("currentPile"));
    phone.keys("52");
    assertArrayEquals(new int[] {0}, phone.cards("piles", 2));
    phone.keys("5652");
    assertArrayEquals(new int[] {0, 1}, phone.cards("piles", 2));
    phone.keys("452");
    assertArrayEquals(new int[] {0, 1, 2}, phone.cards("piles", 2));
  }

  @Test
  public void zeroCollectsEveryCardThatFitsAndTheyFlyFromTheirColumn() {
    String[] settings = Phone.settings(1, -1, 0);
    // settings[3] is the value of the second key, ta, the waste-shown setting, here set to 1.
    settings[3] = "1";
    Phone phone = Phone.start(true).position(new int[][] {{10}, {14}, NONE, NONE, NONE, NONE},
      new int[][] {{1, 1, 0, 1}, {13, 1}, {51, 1}, NONE, NONE, NONE, NONE}, settings);
    // Zero collects both aces, 0 from the top of column 0 and 13 from column 1, and the twos after
    // them: 1 from column 0 and 14 from the waste.
    phone.key('0');
    assertArrayEquals(new int[] {0, 1}, phone.cards("piles", 2));
    assertArrayEquals(new int[] {13, 14}, phone.cards("piles", 3));
    Object ace = phone.card("piles", 2, 0);
    int stepX = ((Integer) Phone.get(ace, "stepX")).intValue();
    int stepY = ((Integer) Phone.get(ace, "stepY")).intValue();
    // 5 << 5 is 160 and 59 << 5 is 1888: stepping four steps back from the ace's current draw
    // position must reach that point.
    assertEquals(5 << 5, ((Integer) Phone.get(ace, "drawX")).intValue() - 4 * stepX);
    assertEquals(59 << 5, ((Integer) Phone.get(ace, "drawY")).intValue() - 4 * stepY);
  }
}
