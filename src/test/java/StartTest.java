/*
 * Checks the first start: the start menu, a full deal as stored in the records, Continue appearing
 * once play has begun, Exit ending the MIDlet, and loading of the card image.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
  @Test
  public void startsOnTheMenuAndNewGameDealsAllCards() {
    Phone phone = Phone.start(true);
    assertArrayEquals(Phone.texts(new int[] {28, 50, 36, 17}), Phone.items(phone.menu()));
    phone.play(28);
    assertSame(phone.canvas(), phone.current());
    phone.key(Phone.RIGHT_SOFT);
    phone.menu();
    boolean[] seen = new boolean[52];
    int count = 0;
    for (int i = 0; i < 13; i++) {
      byte[] bytes = (byte[]) Phone.call(phone.midlet, "getBytes", new Object[] {i});
      // Piles store one byte per card and columns store a value and face-up pair, so the step is 1
      // below index 6 and 2 from there on. A count of 52 with every value seen means each card is
      // stored exactly once.
      for (int j = 0; j < bytes.length; j += i < 6 ? 1 : 2) {
        seen[bytes[j]] = true;
        count++;
        // only the last card of a column is face up
        assertEquals(i >= 6 && j == bytes.length - 2 ? 1 : 0, i < 6 ? 0 : bytes[j + 1]);
      }
    }
    assertEquals(52, count);
    for (int i = 0; i < 52; i++) {
      assertEquals(true, seen[i]);
    }
  }

  @Test
  public void theMenuOffersContinueOnceAGameIsStartedAndExitEndsTheMidlet() {
    Phone phone = Phone.start(true);
    phone.play(28);
    phone.key(Phone.RIGHT_SOFT);
    assertArrayEquals(Phone.texts(new int[] {4, 28, 50, 36, 17}), Phone.items(phone.menu()));
    phone.exit();
    assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void imagesComeFromThePackedResourceFile() {
    Phone phone = Phone.start(true);
    Image sheet = (Image) Phone.get(phone.canvas(), "cardFaceImage");
    assertEquals(208, sheet.getWidth());
    assertEquals(105, sheet.getHeight());
    // Passing the Class makes Phone.call invoke the static method with no receiver, and the
    // unknown resource id 99 gives null.
    assertNull(Phone.call(phone.midlet.getClass(), "loadResource", new Object[] {99}));
  }
}
