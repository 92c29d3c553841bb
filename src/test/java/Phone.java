import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import cardgames.assets.text.locale.strings.StringTable;

/**
 * Starts the MIDlet in MicroEmulator, headless, in this JVM and sends it what a phone sends: key
 * presses and commands. Records live in files under user.home (set by the build), so a new start
 * sees what the last one stored. The MIDlet's classes come from MicroEmulator's class loader; their
 * state is read by reflection.
 */
public class Phone {
  /**
   * Raw key codes passed straight to keyPressed. Digits are sent as their char codes, so '1' is
   * 49, the value of Canvas.KEY_NUM1.
   */
  public static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  public MIDlet midlet;

  private Phone(MIDlet midlet) {
    this.midlet = midlet;
  }

  /** Starts the MIDlet, with empty record stores when fresh, and waits for its start menu. */
  public static Phone start(boolean fresh) {
    if (fresh) {
      delete(new File(System.getProperty("user.home"), ".microemulator"));
    }
    // A MIDlet left running by an earlier test is ended first, so the wait below cannot pick up
    // the old instance.
    MIDlet before = MIDletBridge.getCurrentMIDlet();
    if (before != null && before.getClass().getName().equals("CardGames_nokiaMidletMerged")) {
      new Phone(before).exit();
    }
    // "--rms file" keeps record stores as files, so they outlive this start.
    Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/classes", "CardGames_nokiaMidletMerged"});
    Phone phone = new Phone(null);
    // Polls for up to 300 × 50 ms = 15 s. Comparing with before keeps the instance that was just
    // ended from being taken.
    for (int i = 0; i < 300 && (phone.midlet == null || phone.midlet == before); i++) {
      pause(50);
      MIDlet current = MIDletBridge.getCurrentMIDlet();
      if (current != null && current.getClass().getName().equals("CardGames_nokiaMidletMerged")) {
        phone.midlet = current;
      }
    }
    phone.menu();
    return phone;
  }

  /**
   * Deletes children first, since File.delete fails on a directory that is not empty. A missing
   * file gives listFiles null and is passed over.
   */
  private static void delete(File file) {
    File[] files = file.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      delete(files[i]);
    }
    file.delete();
  }

  public static void pause(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      // The interrupt becomes unchecked, so callers need no throws clause.
      throw new RuntimeException(e);
    }
  }

  public DisplayAccess display() {
    return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  }

  public Displayable current() {
    return display().getCurrent();
  }

  /** Waits until the current screen is the start menu and returns it. */
  public List menu() {
    return waitForList(StringTable.lookup(15));
  }

  public List waitForList(String title) {
    for (int i = 0; i < 300; i++) {
      Displayable d = current();
      if (d instanceof List && title.equals(d.getTitle())) {
        return (List) d;
      }
      pause(50);
    }
    // fail throws, so the return below is never reached.
    fail("no list " + title + ", showing " + current());
    return null;
  }

  /** Waits until the current screen is of the given type and returns it. */
  public Displayable waitFor(Class type) {
    // Waits up to 15 s. The assert fails the test if the type never shows.
    for (int i = 0; i < 300 && !type.isInstance(current()); i++) {
      pause(50);
    }
    assertTrue("no " + type + ", showing " + current(), type.isInstance(current()));
    return current();
  }

  public static String[] items(List list) {
    String[] items = new String[list.size()];
    for (int i = 0; i < items.length; i++) {
      items[i] = list.getString(i);
    }
    return items;
  }

  public static String[] texts(int[] ids) {
    String[] texts = new String[ids.length];
    for (int i = 0; i < ids.length; i++) {
      texts[i] = StringTable.lookup(ids[i]);
    }
    return texts;
  }

  /** Selects the item of the current list that shows text id, as the fire key does. */
  public void choose(int id) {
    // Retries every 50 ms for up to 15 s while the screen changes. Items are matched by text, so
    // of equal texts the first one wins.
    for (int tries = 0; tries < 300; tries++, pause(50)) {
      if (current() instanceof List) {
        String[] items = items((List) current());
        for (int i = 0; i < items.length; i++) {
          if (items[i].equals(StringTable.lookup(id))) {
            choose((List) current(), i);
            return;
          }
        }
      }
    }
    fail("no item " + StringTable.lookup(id) + " on " + current());
  }

  /** Selects item i of the current list. */
  public void choose(List list, int i) {
    // Selecting the item and then sending SELECT_COMMAND is what the fire key does on an implicit
    // List.
    list.setSelectedIndex(i, true);
    display().commandAction(List.SELECT_COMMAND, list);
  }

  public void command(String canvasField) {
    // The Command is read from the canvas field by name and sent to whatever screen is current.
    display().commandAction((Command) get(canvas(), canvasField), current());
  }

  /** Chooses "New game" or "Continue" on the start menu and waits for play to begin. */
  public void play(int id) {
    menu();
    choose(id);
    // Waits for the canvas values that hold once play can start. One fire key is needed before
    // mode reaches 0.
    waitFor("screen", 2);
    waitFor("splashActive", Boolean.FALSE);
    key(FIRE);
    waitFor("mode", 0);
  }

  /** Presses and releases a key, then waits for the game to take it. */
  public void key(int code) {
    display().keyPressed(code);
    display().keyReleased(code);
    // Waits at least 300 ms. After each 100 ms it waits until no key is queued and no move
    // animates. There is no upper limit, so an endless animation hangs the test.
    for (int i = 0; i < 3; i++) {
      pause(100);
      while (num("queueCount") > 0 || Boolean.TRUE.equals(get(canvas(), "animatingMove"))) {
        pause(20);
      }
    }
  }

  public void keys(String digits) {
    for (int i = 0; i < digits.length(); i++) {
      key(digits.charAt(i));
    }
  }

  public void waitFor(String canvasField, Object value) {
    for (int i = 0; i < 300 && !is(canvasField, value); i++) {
      pause(50);
    }
    assertTrue(canvasField + " never became " + value, is(canvasField, value));
  }

  private boolean is(String canvasField, Object value) {
    Object v = get(canvas(), canvasField);
    // Numbers are compared by intValue, so Integer 2 matches a byte or long field of 2. If the
    // field holds a Number, value must be one too, or a ClassCastException follows.
    return v instanceof Number ? ((Number) v).intValue() == ((Number) value).intValue() : value.equals(v);
  }

  /** Ends the MIDlet with its Exit command from the start menu. */
  public void exit() {
    display().commandAction((Command) get(canvas(), "exitCommand"), current());
    // Waits up to 5 s and does not fail if the MIDlet keeps running.
    for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
      pause(50);
    }
  }

  /** Stores a position (see store), starts again and continues it. */
  public Phone position(int[][] piles, int[][] columns, String[] settings) {
    // store ends the MIDlet, so the new start reads the records back from the files.
    store(piles, columns, settings);
    Phone phone = start(false);
    phone.play(4);
    return phone;
  }

  /**
   * Stores a position in the format saveState writes (piles: stock, waste, four foundations; seven
   * columns of value and face-up pairs; then the settings as key, value pairs) and exits.
   */
  public void store(int[][] piles, int[][] columns, String[] settings) {
    // Records 0..5 are the piles and 6..12 the columns. Column bytes alternate value and face-up
    // flag, so {0, 0, 51, 1} is card 0 face down under 51 face up.
    for (int i = 0; i < 13; i++) {
      int[] cards = i < 6 ? piles[i] : columns[i - 6];
      byte[] bytes = new byte[cards.length];
      for (int j = 0; j < bytes.length; j++) {
        // Card values 0..51 fit in a byte unchanged.
        bytes[j] = (byte) cards[j];
      }
      call(midlet, "putBytes", new Object[] {i, bytes, false});
    }
    for (int i = 0; i < settings.length; i += 2) {
      // The third argument is true only for the last pair, so for 22 strings it is true only at i
      // == 20.
      call(midlet, "putSetting", new Object[] {settings[i], settings[i + 1], i + 2 == settings.length});
    }
    exit();
  }

  /** The settings of a position: clock, waste shown, focus, draw count, passes, won. */
  public static String[] settings(int drawCount, int passes, long timeMs) {
    // Entry 3 is the "ta" value, the waste-shown setting that tests change. The last entry is the
    // won flag "cr".
    return new String[] {"tc", "" + timeMs, "ta", "0", "cx", "0", "cy", "0", "csx", "0", "oc", "1", "cpt", "" + drawCount,
      "bcpt", "" + drawCount, "tl", "" + passes, "tm", "" + passes, "cr", "0"};
  }

  public Object canvas() {
    return get(midlet, "gameCanvas");
  }

  public int num(String canvasField) {
    return ((Number) get(canvas(), canvasField)).intValue();
  }

  /** The cards of a column (0..6) or pile (stock, waste, foundations 0..3) as their values. */
  public int[] cards(String field, int index) {
    // The field must be a Vector[] on the canvas. An index past its length throws.
    Vector v = ((Vector[]) get(canvas(), field))[index];
    int[] values = new int[v.size()];
    for (int i = 0; i < values.length; i++) {
      values[i] = value(v.elementAt(i));
    }
    return values;
  }

  public Object card(String field, int index, int position) {
    return ((Vector[]) get(canvas(), field))[index].elementAt(position);
  }

  public static int value(Object card) {
    // For example, the king of suit 3 has suitBase 39 and rank 12, giving 51.
    return ((Integer) get(card, "suitBase")).intValue() + ((Integer) get(card, "rank")).intValue();
  }

  public static Object get(Object target, String name) {
    try {
      Field f = field(target.getClass(), name);
      return f.get(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static void set(Object target, String name, Object value) {
    try {
      field(target.getClass(), name).set(target, value);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Walks up the superclass chain so that inherited fields are found. setAccessible makes private
   * ones readable.
   */
  private static Field field(Class c, String name) throws NoSuchFieldException {
    while (true) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        c = c.getSuperclass();
        if (c == null) {
          throw e;
        }
      }
    }
  }

  public static Object call(Object target, String name, Object[] args) {
    // A Class target calls a static method, invoked with null. Only methods declared by that exact
    // class are searched, matched by name and argument count. Boxed arguments are unboxed for
    // primitive parameters.
    Method[] methods = (target instanceof Class ? (Class) target : target.getClass()).getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
        try {
          methods[i].setAccessible(true);
          return methods[i].invoke(target instanceof Class ? null : target, args);
        } catch (Exception e) {
          // An exception thrown by the called method arrives as an InvocationTargetException
          // inside this RuntimeException.
          throw new RuntimeException(e);
        }
      }
    }
    throw new RuntimeException("no method " + name);
  }
}
