/*
 * Drives the start menu's Options and Help screens through the Phone helper and checks that each
 * list, alert and page shows the texts StringTable holds for it. The first test changes options,
 * restarts without wiping the records, and checks that the changes were stored and used. The
 * second opens each help page in turn and goes back to the menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import cardgames.assets.text.locale.strings.StringTable;

public class MenuTest {
  @Test
  public void optionsApplyAtOnceAndAreKeptAfterARestart() {
    Phone phone = Phone.start(true);
    phone.choose(36);
    List options = phone.waitForList(StringTable.lookup(55));
    assertArrayEquals(Phone.texts(new int[] {56, 7, 38, 42, 11}), Phone.items(options));
    // Index 2 of the options list is Draw three, by the order asserted above, and index 1 of its
    // list is Off.
    phone.choose(options, 2);
    List draw = phone.waitForList(StringTable.lookup(41));
    assertArrayEquals(Phone.texts(new int[] {52, 51}), Phone.items(draw));
    phone.choose(draw, 1);
    assertEquals(StringTable.lookup(39), ((Alert) phone.waitFor(Alert.class)).getString());
    phone.choose(phone.waitForList(StringTable.lookup(55)), 0);
    phone.choose(phone.waitForList(StringTable.lookup(58)), 0);
    // Sound index 0 leaves the media inactive and index 3 makes it active, so the MIDlet field is
    // read after each choice.
    assertEquals(Boolean.FALSE, Phone.get(phone.midlet, "mediaActive"));
    phone.choose(phone.waitForList(StringTable.lookup(55)), 0);
    phone.choose(phone.waitForList(StringTable.lookup(58)), 3);
    assertEquals(Boolean.TRUE, Phone.get(phone.midlet, "mediaActive"));
    phone.waitForList(StringTable.lookup(55));
    phone.command("backCommand");
    phone.exit();
    // With fresh false the record files from the first run remain, so the stored settings string
    // must come back unchanged.
    phone = Phone.start(false);
    assertEquals("31101", Phone.call(phone.midlet, "getSetting", new Object[] {"cfg"}));
    phone.play(28);
    phone.keys("11");
    assertEquals(1, phone.cards("piles", 1).length);
  }

  @Test
  public void helpShowsRulesKeysAndSettings() {
    Phone phone = Phone.start(true);
    phone.choose(50);
    List help = phone.waitForList(StringTable.lookup(50));
    assertArrayEquals(Phone.texts(new int[] {33, 5, 54}), Phone.items(help));
    Canvas canvas = (Canvas) phone.canvas();
    // These key names fill the {0} to {7} marks of text 0 in order. KEY_NUM2 appears twice because
    // it serves both moving a card up and sending a picked card to its foundation.
    int[] keys = {Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM5, Canvas.KEY_NUM2,
      Canvas.KEY_NUM1, Canvas.KEY_NUM0};
    String[] names = new String[keys.length];
    for (int i = 0; i < keys.length; i++) {
      names[i] = canvas.getKeyName(keys[i]);
    }
    String[][] pages = {{StringTable.lookup(34), StringTable.lookup(2)}, {StringTable.lookup(6), StringTable.lookupFormatted(0, names)},
      {StringTable.lookup(55), StringTable.lookup(1)}};
    for (int i = 0; i < 3; i++) {
      phone.choose(help, i);
      Form page = (Form) phone.waitFor(Form.class);
      assertEquals(pages[i][0], page.getTitle());
      assertEquals(pages[i][1], ((StringItem) page.get(0)).getText());
      phone.command("backCommand");
      help = phone.waitForList(StringTable.lookup(50));
    }
    phone.command("backCommand");
    phone.menu();
  }
}
