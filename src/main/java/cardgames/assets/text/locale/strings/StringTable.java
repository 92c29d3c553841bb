/*
 * Holds every on-screen text of the game in one array indexed by id, so callers pass a number and
 * get back the string to show. lookup returns the stored text as it is, while lookupFormatted also
 * fills numbered {k} marks from an argument array. An id outside 0..58 throws
 * ArrayIndexOutOfBoundsException in both methods.
 */
package cardgames.assets.text.locale.strings;

/**
 * The game's texts by id; lookupFormatted puts args[k] where a text says {k}.
 */
public final class StringTable {
  /**
   * An entry's place in the array is its id, as the inline markers show, so inserting or removing
   * an entry shifts every later id that callers and tests pass; new texts belong at the end.
   * Repeated words such as Keys at 5 and 6, or Options at 36, 54 and 55, are separate ids.
   */
  private static final String[] TEXTS = {
    /* 0 */ "{0}/{1}: column left/right\n{2}/{3}: card up/down\n{4}: pick up or drop\n{5}: picked card to its foundation\n{6}: deal from the stock\n{7}: collect all cards that fit\nLeft soft key: undo\nRight soft key: menu",
    /* 1 */ "Sound: off, low, medium or high.\nDeal: on deals from the king down, off shuffles.\nDraw three: three cards from the stock at a time.\nPasses: how often the stock may be dealt through.\nLayout: on puts five cards in every column.",
    /* 2 */ "Build the four foundations up by suit from ace to king.\nIn the columns build down, one rank lower in the other colour. Only a king may go onto an empty column.\nDeal from the stock when stuck. Clear stock and columns to win.",
    /* 3 */ "Menu",
    /* 4 */ "Continue",
    /* 5 */ "Keys",
    /* 6 */ "Keys",
    /* 7 */ "Deal",
    /* 8 */ "Cards are shuffled at random.",
    /* 9 */ "Cards are dealt from the king down.",
    /* 10 */ "Deal",
    /* 11 */ "Layout",
    /* 12 */ "Columns of 7 to 1 cards, 24 in the stock.",
    /* 13 */ "5 cards in every column, 17 in the stock.",
    /* 14 */ "Layout",
    /* 15 */ "Patience",
    /* 16 */ "Your name",
    /* 17 */ "High scores",
    /* 18 */ "No scores yet",
    /* 19 */ "High scores",
    /* 20 */ "Deal through the stock as often as you like.",
    /* 21 */ "Unlimited",
    /* 22 */ "The name needs at least 3 letters.",
    /* 23 */ "Dealing...",
    /* 24 */ "High",
    /* 25 */ "Loud sound.",
    /* 26 */ "Medium",
    /* 27 */ "Medium sound.",
    /* 28 */ "New game",
    /* 29 */ "Ready?",
    /* 30 */ "Low",
    /* 31 */ "Quiet sound.",
    /* 32 */ "No. {0}",
    /* 33 */ "Rules",
    /* 34 */ "Rules",
    /* 35 */ "OK",
    /* 36 */ "Options",
    /* 37 */ "Play",
    /* 38 */ "Draw three",
    /* 39 */ "One card from the stock at a time.",
    /* 40 */ "Three cards from the stock at a time.",
    /* 41 */ "Draw three",
    /* 42 */ "Passes",
    /* 43 */ "Passes through the stock: at most {0}.",
    /* 44 */ "At most {0}",
    /* 45 */ "Passes",
    /* 46 */ "You won!",
    /* 47 */ "Back",
    /* 48 */ "DD.MM.YYYY",
    /* 49 */ "Exit",
    /* 50 */ "Help",
    /* 51 */ "Off",
    /* 52 */ "On",
    /* 53 */ "Help",
    /* 54 */ "Options",
    /* 55 */ "Options",
    /* 56 */ "Sound",
    /* 57 */ "No sound.",
    /* 58 */ "Sound"
  };

  public static String lookup(int id) {
    return TEXTS[id];
  }

  /**
   * Handles one index at a time, k from 0 upward, and replaces every occurrence of each mark. A
   * mark with no matching argument stays in the text, and an extra argument is ignored. For
   * example, id 32 with {"3"} gives "No. 3".
   */
  public static String lookupFormatted(int id, String[] args) {
    String text = TEXTS[id];
    for (int k = 0; k < args.length; k++) {
      String mark = "{" + k + "}";
      int at = text.indexOf(mark);
      while (at != -1) {
        text = text.substring(0, at) + args[k] + text.substring(at + mark.length());
        // The next search starts just after the inserted argument, so an argument that holds its
        // own mark is not replaced again, which would otherwise never end.
        at = text.indexOf(mark, at + args[k].length());
      }
    }
    return text;
  }
}
