/*
 * Checks that a game survives an in-game pause, a host pause and a restart, and that a won game or
 * a visit to the high scores leaves nothing to continue. board flattens a position into the same
 * thirteen arrays that Phone.store writes, so whole positions compare with one assertArrayEquals.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SaveTest {
  private static final int[] NONE = {};

  private static int[][] board(Phone phone) {
    int[][] board = new int[13][];
    for (int i = 0; i < 13; i++) {
      // Indexes 0 to 5 are the stock, the waste and the four foundations, and 6 to 12 are the
      // seven columns.
      board[i] = i < 6 ? phone.cards("piles", i) : phone.cards("tableau", i - 6);
    }
    return board;
  }

  @Test
  public void pausingLeavesTheBoardAndContinueBringsItBackAlsoAfterARestart() {
    Phone phone = Phone.start(true);
    phone.play(28);
    phone.keys("11");
    int[][] board = board(phone);
    phone.key(Phone.RIGHT_SOFT);
    // Text id 4 is Continue, and the restored board must equal the one taken before the right soft
    // key left play.
    phone.play(4);
    assertArrayEquals(board, board(phone));
    phone.key(Phone.RIGHT_SOFT);
    phone.exit();
    phone = Phone.start(false);
    phone.play(4);
    assertArrayEquals(board, board(phone));
  }

  @Test
  public void theHostsPauseSavesAndStopsTheGameAndItsResumeGoesOn() throws Exception {
    Phone phone = Phone.start(true);
    phone.play(28);
    phone.keys("11");
    MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
    assertEquals(1, phone.num("mode"));
    RecordStore store = RecordStore.openRecordStore("ESRSAD", false);
    // The first record of store ESRSAD is read as a count followed by that many key and value
    // strings. Key _1 holds the waste, compared below byte by byte with the cards shown.
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
    store.closeRecordStore();
    byte[] waste = null;
    for (int i = in.readInt(); i > 0; i--) {
      String key = in.readUTF();
      String value = in.readUTF();
      if (key.equals("_1")) {
        waste = value.getBytes();
      }
    }
    int[] shown = phone.cards("piles", 1);
    assertEquals(3, waste.length);
    for (int i = 0; i < 3; i++) {
      assertEquals(shown[i], waste[i]);
    }
    // After the resume, mode returns to 0 once fire is pressed, and one more deal of three makes
    // six cards in the waste.
    MIDletBridge.getMIDletAccess(phone.midlet).startApp();
    phone.key(Phone.FIRE);
    assertEquals(0, phone.num("mode"));
    phone.key('1');
    assertEquals(6, phone.cards("piles", 1).length);
  }

  @Test
  public void aWonGameIsNotContinuedAndNewGameDealsAfterARestart() {
    Phone phone = Phone.start(true);
    int[][] piles = {NONE, NONE, new int[13], new int[13], new int[13], new int[13]};
    for (int i = 0; i < 52; i++) {
      piles[2 + i / 13][i % 13] = i;
    }
    String[] settings = Phone.settings(1, -1, 0);
    // The last settings value belongs to key cr, the won flag.
    settings[settings.length - 1] = "1";
    phone.store(piles, new int[][] {NONE, NONE, NONE, NONE, NONE, NONE, NONE}, settings);
    phone = Phone.start(false);
    // The menu lacks Continue, id 4, so the won game is not offered again.
    assertArrayEquals(Phone.texts(new int[] {28, 50, 36, 17}), Phone.items(phone.menu()));
    phone.play(28);
    assertArrayEquals(NONE, phone.cards("piles", 2));
    assertEquals(7, phone.cards("tableau", 0).length);
  }

  @Test
  public void highScoresBeforeAnyGameLeaveNoGameToContinue() {
    Phone phone = Phone.start(true);
    phone.choose(17);
    phone.waitFor("screen", 3);
    phone.key(Phone.RIGHT_SOFT);
    phone.menu();
    phone.exit();
    phone = Phone.start(false);
    assertArrayEquals(Phone.texts(new int[] {28, 50, 36, 17}), Phone.items(phone.menu()));
  }
}
