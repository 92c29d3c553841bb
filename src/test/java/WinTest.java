/*
 * Wins a prepared game and checks the name prompt, where the new score lands among five high
 * scores, and how the high-score screen is walked through. lastCard builds the win and fills the
 * MIDlet's score arrays by reflection before the last move. It returns once the game has reached
 * mode 2 and fire has been pressed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import cardgames.assets.text.locale.strings.StringTable;

public class WinTest {
  private static final int[] NONE = {};

  /** Continues a game in which only the king of the last suit is left, with five high scores. */
  private static Phone lastCard(String[] settings, int[] scores) {
    int[][] piles = {NONE, NONE, new int[13], new int[13], new int[13], new int[12]};
    for (int i = 0; i < 51; i++) {
      // i / 13 picks the foundation and i % 13 the place in it. The 51 cards fill three
      // foundations and twelve places of the fourth, which leaves the king, 51, in column 0.
      piles[2 + i / 13][i % 13] = i;
    }
    Phone phone = Phone.start(true).position(piles, new int[][] {{51, 1}, NONE, NONE, NONE, NONE, NONE, NONE}, settings);
    String[] names = {"Ann", "Bob", "Cid", "Dan", "Eve"};
    String[] dates = {"01", "01", "01", "01", "01"};
    Phone.set(phone.midlet, "names", names);
    Phone.set(phone.midlet, "scores", scores);
    // Each date array gets its own copy, so years, days and months never share one array.
    Phone.set(phone.midlet, "years", dates.clone());
    Phone.set(phone.midlet, "days", dates.clone());
    Phone.set(phone.midlet, "months", dates.clone());
    Phone.set(phone.midlet, "entryCount", new Integer(5));
    // Zero collects the last king onto its foundation, which wins the game.
    phone.key('0');
    phone.waitFor("mode", 2);
    phone.key(Phone.FIRE);
    return phone;
  }

  @Test
  public void winningAsksForANameOfThreeLettersAndEntersTheScoreWithTheDate() {
    // 700 s or more scores 1000; drawing three adds two thirds, one pass multiplies by 8
    Phone phone = lastCard(Phone.settings(3, 1, 700000), new int[] {20000, 15000, 10000, 5000, 4000});
    TextBox box = (TextBox) phone.waitFor(TextBox.class);
    Command ok = (Command) Phone.get(phone.midlet, "okCommand");
    box.setString("ab");
    phone.display().commandAction(ok, box);
    // A two-letter name is refused with text 22.
    assertEquals(StringTable.lookup(22), ((Alert) phone.waitFor(Alert.class)).getString());
    box.setString("Alice");
    phone.display().commandAction(ok, box);
    phone.waitFor("screen", 3);
    assertEquals(2, phone.num("selectedGame"));
    String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
    // 13328 lies between 15000 and 10000, so it takes row 2, shown as No. 3, and Eve's 4000, the
    // lowest, drops out.
    assertArrayEquals(new String[] {"No. 3", "Alice", today, "13328"}, ((String[][]) Phone.get(phone.canvas(), "gameRows"))[2]);
    assertArrayEquals(new String[] {"Ann", "Bob", "Alice", "Cid", "Dan"}, (String[]) Phone.get(phone.midlet, "names"));
    assertArrayEquals(new int[] {20000, 15000, 13328, 10000, 5000}, (int[]) Phone.get(phone.midlet, "scores"));
  }

  @Test
  public void highScoresAreWalkedThroughAndAScoreTooLowIsNotEntered() {
    Phone phone = lastCard(Phone.settings(1, -1, 700000), new int[] {9000, 8000, 7000, 6000, 5000});
    phone.waitFor("screen", 3);
    assertArrayEquals(new int[] {9000, 8000, 7000, 6000, 5000}, (int[]) Phone.get(phone.midlet, "scores"));
    // Five presses of 8 stop at row 4, the last of five rows, and one press of 2 moves back to row
    // 3.
    phone.keys("88888");
    assertEquals(4, phone.num("selectedGame"));
    phone.key('2');
    assertEquals(3, phone.num("selectedGame"));
    phone.key(Phone.RIGHT_SOFT);
    phone.menu();
    phone.choose(17);
    phone.waitFor("screen", 3);
    assertEquals(0, phone.num("selectedGame"));
    String[] row = ((String[][]) Phone.get(phone.canvas(), "gameRows"))[4];
    // The date column at index 2 is left out, because it holds the fixed "01" parts set by
    // lastCard.
    assertArrayEquals(new String[] {"No. 5", "Eve", "5000"}, new String[] {row[0], row[1], row[3]});
    phone.key(Phone.RIGHT_SOFT);
    phone.menu();
  }
}
