/*
 * Runs a one-screen Klondike-style patience game on a fixed 128 by 160 pixel canvas, together with
 * its loading splash, start menu, help, options and high-score screens. changeScreen is the one
 * switch between screens: it stops the worker threads by clearing their fields, then either starts
 * a loading thread or a game-loop thread, or shows an LCDUI list or form. Key events become bit
 * masks, then small action codes in a ring buffer, which the game-loop thread drains once per
 * frame in updateGame before render draws the frame. The board lives in the tableau and piles
 * vectors. saveState and loadState mirror it through the midlet's putBytes and putSetting, and
 * snapshotState keeps one level of undo.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;

import cardgames.assets.text.locale.strings.StringTable;

/**
 * Game canvas that is also the Runnable for three kinds of thread and the command listener of
 * every list and form it builds. The three threads are loading, the game loop and a one-shot
 * screen switch, and run tells them apart by comparing Thread.currentThread with the matching
 * field.
 */
public final class CardGameCanvas extends GameCanvas implements Runnable, CommandListener
{
   // bit reported for the key code at the same index of keyCodes
   private static final int BITS[] = {
      1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
      131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216
   };

   private CardGames_nokiaMidletMerged midlet;
   private Graphics screenGraphics;
   private int screenWidth;
   private int screenHeight;
   private Thread gameThread;
   private int frameDelay;
   /**
    * Set when a win is confirmed; the game loop then computes and submits the score and ends. It
    * is static, and every changeScreen clears it.
    */
   private static boolean scoreRequested;
   private Thread loadThread;
   private Image splash;
   private Image overlayBuffer;
   private Image bgBuffer;
   /**
    * Load progress in percent, drawn as the bar on the splash until loaded is set.
    */
   private int loadProgress;
   private boolean loaded;
   /**
    * Current screen id as handled in changeScreen: 1 and 8 show the start menu, 2 the board, 3 the
    * score list, 4 help, 6 options, 7 the loading splash, 9 a splash followed by loading, 10 one
    * option list and 11 one help page.
    */
   private int screen = 7;
   /**
    * Screen that back and resume return to; changeScreen sets it to the screen being left, and
    * some cases override it afterwards.
    */
   private int defaultScreen = 7;
   /**
    * True once a game has been dealt or continued in this session; leaving for screen 8 saves the
    * board only then.
    */
   private boolean started;
   private int barColor;
   private int barX;
   private int barY;
   private int barWidth;
   private int barHeight;
   private int deckOffset;
   private int ballX;
   private int ballY;
   private int ballWidth;
   private int ballHeight;
   /**
    * Phase of the blinking marker, flipped every 250 ms by whichever thread is running.
    */
   private boolean blink;
   /**
    * Key code for each bit index of BITS; the constructor overwrites most entries, and index 18
    * keeps -1 from this initializer. Codes that appear twice, such as -5 or KEY_STAR, set both of
    * their bits.
    */
   private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, 0, 0, -3, -4, -1, -2, -5, -5, 42, 48, 35};
   // extra bits for the number keys 0-9, * and #
   private int[] buttonCodes = {8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360, 4194304,
         16777216};
   /**
    * One chosen index per options row, in buildMenuTable order: sound level, deal method, cards
    * per draw, recycle limit and column layout, judging by where each index is read.
    */
   private int[] settings;
   /**
    * Last typed keypad keys packed four bits each, newest in the low nibble; any key other than
    * the digits, star and pound resets it to 0.
    */
   private int keyBuffer;
   private long elapsedMs;
   private long lastTickMs;
   private boolean onGameCanvas;
   /**
    * Bits of keys currently down; pressedKeys collects bits pressed since the game loop last
    * cleared it at the end of a frame.
    */
   private long heldKeys;
   private long pressedKeys;
   /**
    * Screen showing when the app was suspended; showNotify and the game thread read it to decide
    * what to restart, and -1 means nothing is pending.
    */
   private int resumeScreen;
   private int volume = 99;
   private String continueLabel;
   private String newGameLabel;
   private String helpLabel;
   private String scoresLabel;
   private String optionsLabel;
   private Command backCommand;
   private Command cancelCommand;
   private Command helpCommand;
   private Command exitCommand;
   private int menuIndex = 0;
   private List helpMenu;
   private List optionsMenu;
   private List[] optionLists;
   private Form[] helpForms;
   private List startMenu;
   private Image[] menuIcons;
   private int optionsSelected;
   private int pendingItem;
   private int returnScreen;
   private Thread commandThread;
   private int commandScreen;
   /**
    * Board sub-state: 0 playing, 1 the ready box waiting for select, 2 the won box, 3 the score
    * list.
    */
   private byte mode = 1;
   /**
    * Seven play columns, index 0 leftmost; the last element of each Vector is the card at the
    * bottom of the fan, the only one a build can land on.
    */
   private Vector[] tableau;
   /**
    * Top row: index 0 the stock, 1 the waste, and 2 to 5 one foundation per suit, chosen as 2 +
    * suitBase / 13. A foundation's size equals the rank of the next card it accepts.
    */
   private Vector[] piles;
   /**
    * Undo copies made by snapshotState. Null means undo is unavailable, which also hides the left
    * button and makes the undo key do nothing.
    */
   private Vector[] savedTableau;
   private Vector[] savedPiles;
   /**
    * Cards now flying to a foundation. Each is already in its foundation vector and leaves this
    * list when it lands.
    */
   private Vector animatingCards = new Vector();
   /**
    * CardLayout frames drawn around the focused run; updateGame fades them and drops them.
    */
   private Vector highlights = new Vector();
   /**
    * Card count for each of the seven columns, followed by the stock size at index 7; both layouts
    * add up to 52.
    */
   private int[] pileSizes;
   /**
    * How many cards the last draw put on the waste, which is how many are fanned when drawing
    * several at once; moves off the waste count it down.
    */
   private int wasteCount;
   private int savedWasteCount;
   private int drawCount = 1;
   /**
    * Recycles still allowed, with -1 meaning no limit; drawFromStock recycles only while it is -1
    * or above 1.
    */
   private int recyclesLeft;
   /**
    * Recycle setting chosen for this deal, also used as a score multiplier.
    */
   private int maxRecycles;
   private int defaultDrawCount = 1;
   private int buttonAreaHeight;
   private OffsetTiledLayer playButton;
   private OffsetTiledLayer winBox;
   private OffsetTiledLayer background;
   private long frameCount;
   /**
    * Play time shown on the timer and used for the score. Only frame gaps under 500 ms are added,
    * so time while the game loop is stopped is not counted.
    */
   private long gameTimeMs;
   private long lastClickMs;
   /**
    * Focused column in table mode, and the index of the focused card in it. Each frame updateGame
    * clamps the card index to the column and moves it past face-down cards.
    */
   public int currentPile;
   public int currentCard;
   /**
    * Focused top-row pile, an index into piles, used while tableMode is false.
    */
   private int focusPile;
   private int savedCurrentPile;
   private int savedFocusPile;
   private int savedCard;
   private int sourcePile;
   /**
    * Cards picked up and carried with the cursor. When they are carried across columns, updateGame
    * moves them to the end of the column under the cursor.
    */
   private Vector selectedCards = new Vector();
   /**
    * Vector the carried cards came from, used to give them back when a drop is refused.
    */
   private Vector sourcePileCards;
   /**
    * True while the cursor is on the columns, false while it is on the top row.
    */
   public boolean tableMode = true;
   /**
    * True when the carried card was taken from the top row rather than from a column.
    */
   private boolean fromTopRow;
   /**
    * Refreshed by updateFlags; stockEmpty covers both stock and waste, and both flags true means
    * the board is cleared.
    */
   private boolean tableauEmpty = false;
   private boolean stockEmpty = false;
   /**
    * True while cards fly to the foundations. Queued actions are then dropped, and updateGame only
    * advances the flight until collectFinishedStacks finds nothing more.
    */
   private boolean animatingMove;
   private boolean altLayout;
   private boolean menuSoundPlayed = false;
   private boolean gameSoundPlayed;
   /**
    * Set while restoreSnapshot refills the vectors, so render draws only the backdrop and
    * updateGame skips the game step.
    */
   private boolean restoring;
   /**
    * Cached answer of hasSavedGame; loadChecked records that the check already ran.
    */
   private boolean loadedOk;
   private boolean gameWon = false;
   private boolean undoable = false;
   private boolean splashActive = true;
   private boolean winRequested = false;
   private boolean menuRequested = false;
   /**
    * Set around the up-key foundation move so advanceFocus stays on the columns when it wraps
    * around.
    */
   private boolean ignoreWaste = false;
   /**
    * Card under the cursor, recomputed by updateGame each frame.
    */
   public Card focusedCard = null;
   private boolean loadChecked;
   private boolean soundOn = false;
   private Image cardFaceImage;
   private Image cardShadowImage;
   private Image tileImage;
   private Image buttonImage;
   private static Font font;
   private int lineHeight;
   private int selectedGame;
   private static String winTitle;
   private static String scoresTitle;
   private static String playLabel;
   private static String menuLabel;
   private static String readyPrompt;
   private static String loadingText;
   private static String emptyListText;
   /**
    * Text for up to five score entries, four lines each: place, name, date and score.
    */
   private String[][] gameRows = new String[5][4];
   private long lastKeyBits = 0L;
   /**
    * Ring buffer of action codes from keyPressed to the game loop; queueHead is read, queueTail
    * written and queueCount counts unread codes.
    */
   private int[] keyQueue = new int[10];
   private int queueHead = 0;
   private int queueTail = 0;
   private int queueCount = 0;
   private boolean queueLocked = false;
   /**
    * Milliseconds the loading text stays on the board screen after entering it.
    */
   private long splashTimeLeft = 1500L;
   private Graphics boardGraphics;
   private Image boardImage;
   /**
    * Score just submitted, used to preselect its entry on the score screen, or -1 when none is
    * pending.
    */
   private int pendingScore = -1;
   private Image backdrop;
   private Image cursorImage;
   private Image digitsImage;
   /**
    * Set by select on the ready box; updateGame then switches to play.
    */
   private boolean pendingSubmit = false;


   /**
    * Draws one frame to the off-screen graphics and flushes it. Screen 3 gets the score list,
    * screen 2 the board or its loading text, and any other screen the splash and progress bar.
    * Every coordinate assumes the fixed 128 by 160 size.
    */
   private void render()
   {
      try
      {
         Graphics g = this.screenGraphics;
         if (screen == 3)
         {
            g.fillRect(0, 0, 128, 160);
            g.setClip(0, 0, 128, 160);
            g.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawShadowText(g, scoresTitle, 64, 16, Graphics.HCENTER);
            g.setColor(0);
            g.drawLine(8, 24 + lineHeight, 120, 24 + lineHeight);

            // Scores are shown one entry at a time; the arrow above shows only when an entry comes
            // before selectedGame, the one below only when one comes after it.
            if (midlet.entryCount > 0)
            {
               for (int i = 0; i < 4; i++)
               {
                  // Lines start a quarter of the board height down and are spaced one and a half
                  // line heights apart.
                  drawShadowText(g, gameRows[selectedGame][i], 64, ((background.getHeight() >> 1) - (background.getHeight() >> 2)) + ((lineHeight + (lineHeight >> 1)) * i) + lineHeight, Graphics.HCENTER);
               }

               if (selectedGame > 0)
                  drawButtonImage(g, (128 - buttonImage.getWidth()) >> 1, 160 - buttonImage.getHeight(), 1);

               if (selectedGame < midlet.entryCount - 1)
                  drawButtonImage(g, (128 - buttonImage.getWidth()) >> 1, 160 - (buttonImage.getHeight() >> 1), 6);
            }
            else
               drawShadowText(g, emptyListText, 64, background.getHeight() >> 1, Graphics.HCENTER);

            drawShadowText(g, menuLabel, 128 - g.getFont().stringWidth(menuLabel), 160 - lineHeight, Graphics.LEFT);
         }
         else if (screen == 2)
         {
            if (splashActive)
            {
               g.setColor(0);
               g.fillRect(0, 0, 128, 160);
               drawShadowText(g, loadingText, 64, 80, Graphics.HCENTER);
            }
            else
            {
               g.setClip(0, 0, 128, 160);
               g.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
               // While restoreSnapshot is refilling the vectors only the backdrop is drawn.
               if (!restoring)
               {
                  int pileWidth = 16;
                  // Centres seven 16-pixel columns with 1-pixel gaps: (128 - 112 - 6) / 2 gives 5,
                  // so column i starts at x = 5 + 17 * i, and the top-row piles reuse this grid.
                  int xOffset = (128 - (tableau.length << 4) - (tableau.length - 1)) >> 1;
                  for (int i = 0; i < tableau.length; i++)
                  {
                     int rh = 9;
                     int rv = 3;
                     boolean fit = false;
                     // Shrinks the fan spacing until the column fits. Face-down spacing goes from
                     // 3 to 2 first, then face-up spacing from 9 down to 3, and at 2 and 3 it
                     // gives up. Six face-down and 13 face-up cards need 21 + 18 + 117 = 156; with
                     // spacings 2 and 5 they need 21 + 12 + 65 = 98, which is within 110.
                     while (!fit)
                     {
                        fit = true;
                        if (!canFit(i, rv, rh))
                        {
                           fit = false;
                           if (rv > 2)
                           {
                              rv--;
                           }
                           else if (rh > 3)
                           {
                              rh--;
                           }
                           else
                           {
                              fit = true;
                           }
                        }
                     }
                     int cardY = 50;
                     for (int j = 0; j < tableau[i].size(); j++)
                     {
                        Card card = (Card)tableau[i].elementAt(j);
                        card.draw(g, xOffset + i * 17, cardY);
                        cardY += card.faceUp ? rh : rv;
                        g.setClip(0, 0, 128, 160);
                     }
                  }
                  // Stock depth in pixels is twice its size over the full stock size. A full stock
                  // of 24 gives 2, so three copies of its first card are drawn one pixel up-left
                  // of each other; an almost empty stock gives 0 and one copy.
                  int stockDepth = (piles[0].size() << 1) / pileSizes[7];
                  if (piles[0].size() > 0)
                  {
                     for (int i = 0; i <= stockDepth; ++i)
                     {
                        ((Card)piles[0].elementAt(0)).draw(g, xOffset - i, 23 - i);
                     }
                  }
                  if (piles[1].size() > 0)
                  {
                     if (drawCount == 1)
                     {
                        // With single draws the waste top card is stacked the same way, its depth
                        // taken from the cards beneath the current draw.
                        int wasteDepth = (Math.max(0, piles[1].size() - wasteCount) << 1) / pileSizes[7];
                        for (int i = 0; i <= wasteDepth; ++i)
                        {
                           Card waste = (Card)piles[1].elementAt(piles[1].size() - 1);
                           waste.draw(g, xOffset + pileWidth + 1 - i, 23 - i);
                        }
                     }
                     else
                     {
                        // With several cards per draw, the last wasteCount cards are fanned 7
                        // pixels apart, oldest first, so the playable card is rightmost.
                        for (int i = 0; i < wasteCount; ++i)
                        {
                           Card waste = (Card)piles[1].elementAt(piles[1].size() - (wasteCount - i));
                           waste.draw(g, xOffset + pileWidth + 1 + i * 7, 23);
                        }
                     }
                  }
                  // Foundations take grid columns 3 to 6 in suit order, leaving column 2 empty.
                  for (int p = 0; p < 4; p++)
                  {
                     if (piles[p + 2].size() > 0)
                     {
                        int startIndex = piles[p + 2].size() - 1;
                        // Walks back past cards still flying (flightStep != -1) so the foundation pile
                        // shows the last landed card beneath the moving ones.
                        while (startIndex > 0 && ((Card)piles[p + 2].elementAt(startIndex)).flightStep != -1)
                        {
                           startIndex--;
                        }
                        for (int x = startIndex; x < piles[p + 2].size(); x++)
                        {
                           Card foundationCard = (Card)piles[p + 2].elementAt(x);
                           foundationCard.draw(g, xOffset + (p + 3) * 17, 23);
                        }
                     }
                  }
                  g.setClip(0, 0, 128, 160);
                  // Timer digits come from one strip image with 6-pixel-wide digits. Each 6 by 12
                  // clip window shows one digit by shifting the strip left by digit * 6. For
                  // gameTimeMs 125000, 125 s gives minutes 2 and seconds 5, drawn as 02 and 05;
                  // minutes above 99 show only their last two digits.
                  int wsec = (int)(gameTimeMs / 1000L) % 60;
                  int wmin = (int)(gameTimeMs / 1000L / 60L);

                  g.setClip(51, 1, 6, 12);
                  g.drawImage(digitsImage, 51 - (wmin / 10 % 10) * 6, 2, Graphics.TOP | Graphics.LEFT);
                  g.setClip(57, 1, 6, 12);
                  g.drawImage(digitsImage, 57 - wmin % 10 * 6, 2, Graphics.TOP | Graphics.LEFT);

                  g.setClip(65, 1, 6, 12);
                  g.drawImage(digitsImage, 65 - wsec / 10 * 6, 2, Graphics.TOP | Graphics.LEFT);
                  g.setClip(71, 1, 6, 12);
                  g.drawImage(digitsImage, 71 - wsec % 10 * 6, 2, Graphics.TOP | Graphics.LEFT);
                  if (animatingMove)
                  {
                     if (mode == 1)
                     {
                        drawIntroBox(g);
                     }
                  }
                  else
                  {
                     // Only layouts that track the focus get a frame: a black outline with a grey
                     // inner rectangle.
                     g.setClip(0, 0, 128, 160);
                     for (int i = 0; i < highlights.size(); i++)
                     {
                        CardLayout layout = (CardLayout)highlights.elementAt(i);
                        int highlightLevel = layout.fadeLevel % 12;
                        // Grey level grows with fadeLevel % 12 in steps of 16 in every channel; e.g.
                        // level 2 gives 95 for R, G and B.
                        int highlightColor = ((63 + (highlightLevel << 4)) << 16) + ((63 + (highlightLevel << 4)) << 8) + 63 + (highlightLevel << 4);
                        if (layout.tracksFocus)
                        {
                           g.setColor(0);
                           g.drawRect(layout.x, layout.y - 1, layout.width - 1, layout.height + 1);
                           g.drawRect(layout.x - 1, layout.y, layout.width + 1, layout.height - 1);
                           g.drawRect(layout.x + 1, layout.y + 1, layout.width - 3, layout.height - 3);
                           g.setColor(highlightColor);
                           g.drawRect(layout.x, layout.y, layout.width - 1, layout.height - 1);
                        }
                     }
                     if (mode == 0)
                     {
                        if (selectedCards.size() == 0 && tableMode && focusedCard != null)
                        {
                           drawCursor(g, focusedCard.posX, focusedCard.posY + 10);
                        }
                        else if (!tableMode && selectedCards.size() == 0)
                        {
                           // Maps the top-row pile to its grid column, skipping column 2:
                           // focusPile 2 becomes column 3, so x = 5 + 51 - 1 = 55. On the waste
                           // the cursor moves right to the last fanned card, 14 pixels for three
                           // cards.
                           int cursorX = xOffset + (focusPile + (focusPile > 1 ? 1 : 0)) * 17 - 1;
                           if (focusPile == 1)
                           {
                              cursorX += wasteCount > 1 ? (wasteCount - 1) * 7 : 0;
                           }
                           drawCursor(g, cursorX, 32);
                        }
                     }
                     // Buttons: during play the right one always shows and the left one only while
                     // undo is available; the won box adds the right and centre ones and the
                     // centred message.
                     switch (mode)
                     {
                        case 0:
                           drawMenuButton(g, 2);
                           if (savedTableau != null)
                           {
                              drawMenuButton(g, 0);
                           }
                           break;
                        case 1:
                           drawIntroBox(g);
                           break;
                        case 2:
                           drawMenuButton(g, 2);
                           drawMenuButton(g, 1);
                           g.setClip(0, 0, 128, 160);
                           winBox.paintAt(g, (128 - winBox.getWidth()) / 2, (160 - winBox.getHeight()) / 2);
                           g.setClip(0, 0, 128, 160);
                           drawShadowText(g, winTitle, 64, 80 - lineHeight / 2, Graphics.HCENTER);
                           break;
                        default:
                           break;
                     }
                  }
               }
            }
         }
         else
         {
            this.paintLoadingScreen(g);
         }
         this.flushGraphics();
      }
      catch (Exception e)
      {
         // A failed frame is dropped and a fresh Graphics is fetched for the next one.
         this.screenGraphics = this.getGraphics();
      }
   }


   public final void paint(Graphics g)
   {
      super.paint(g);
   }


   /**
    * Reports a fixed height of 160, so the splash centering and the marker position use the same
    * 160-pixel space as the hard-coded board layout.
    */
   public final int getHeight()
   {
      return 160;
   }


   /**
    * Reads the options from the "cfg" setting, one decimal digit per option, and applies them.
    * With no saved value the defaults 2, 1, 0, 0, 1 apply: sound level 2 (volume 50), deal method
    * 1, three cards per draw, unlimited recycles (0 * 2 - 1 = -1) and the 7-to-1 column layout.
    * The string must hold at least as many digits as settings has entries.
    */
   final void loadSettings()
   {
      String config = this.midlet.getSetting("cfg");
      if (config == null)
      {
         buildMenuTable();
         config = "21001";
      }
      for (int i = 0; i < this.settings.length; i++)
      {
         this.settings[i] = config.charAt(i) - '0';
      }
      this.applySettings(this.settings);
   }


   /**
    * Writes the settings back as the same digit string, so [2, 1, 0, 0, 1] becomes "21001"; each
    * value must stay below 10 to keep one digit.
    */
   final void saveSettings()
   {
      StringBuffer config = new StringBuffer();
      for (int i = 0; i < this.settings.length; i++)
      {
         config.append(this.settings[i]);
      }
      this.midlet.putSetting("cfg", config.toString(), true);
   }


   /**
    * Applies options from last to first, so the sound option is applied last.
    */
   private void applySettings(int[] menuSettings)
   {
      for (int i = menuSettings.length - 1; i >= 0; i--)
      {
         applyOption(i, menuSettings[i]);
      }
   }


   /**
    * Out-of-range indexes read as 0 instead of throwing.
    */
   private int getSetting(int index)
   {
      if (index < 0 || index >= this.settings.length)
      {
         return 0;
      }
      return this.settings[index];
   }


   /**
    * Loads an image by resource id, first as a named PNG resource and, if that fails, from the raw
    * bytes the midlet returns for the same id. Throws IOException when the bytes are missing too.
    */
   private static Image loadImage(int resourceId) throws IOException
   {
      Image img = null;
      try
      {
         try
         {
            img = Image.createImage(CardGames_nokiaMidletMerged.buildResourceName(resourceId, "png"));
            if (img != null)
            {
               return img;
            }
         }
         catch (IOException ex1)
         {
         }
         byte[] encoded = CardGames_nokiaMidletMerged.loadResource(resourceId);
         if (encoded != null)
         {
            img = Image.createImage(encoded, 0, encoded.length);
         }
         else
         {
            throw new IOException();
         }
      }
      catch (IOException ex1)
      {
         throw ex1;
      }
      return img;
   }


   /**
    * Records load progress and repaints at once, so each step of the loading thread is visible.
    */
   private void setProgress(int percentage)
   {
      this.loadProgress = percentage;
      this.render();
   }


   /**
    * Paints only on screen 7: the splash centred on black, then either the progress bar or, once
    * loading is done, the bar area covered by the prebuilt overlay patch plus the blinking marker.
    * The bar fill is (progress - 1) * barWidth / 100, so 20 percent fills 19 of 100 pixels.
    * Synchronized with the game thread, which releases the two patch images.
    */
   private synchronized void paintLoadingScreen(Graphics g)
   {
      g.setClip(0, 0, this.getWidth(), this.getHeight());
      if (this.screen == 7)
      {
         if (this.splash != null)
         {
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            if (this.splash != null)
            {
               g.drawImage(this.splash, (this.getWidth() - this.splash.getWidth()) / 2, (this.getHeight() - this.splash.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }
         }
         if (this.loaded)
         {
            if (this.overlayBuffer != null)
            {
               g.drawImage(this.overlayBuffer, this.barX, this.barY, Graphics.TOP | Graphics.LEFT);
            }
            this.paintBlinkBall(g);
            return;
         }
         if (this.loadProgress > 0)
         {
            g.setColor(this.barColor);
            g.fillRect(this.barX, this.barY, (this.loadProgress - 1) * this.barWidth / 100, this.barHeight);
            g.setColor(0);
            g.drawRect(this.barX, this.barY, this.barWidth - 1, this.barHeight - 1);
         }
      }
   }


   /**
    * In the blink phase, draws a small downward triangle of five shrinking lines in the bar colour
    * with a black shadow one pixel down-right. In the other phase it covers that spot with the
    * saved splash patch.
    */
   private void paintBlinkBall(Graphics g)
   {
      if (this.blink)
      {
         for (int i = 0; i < 5; i++)
         {
            g.setColor(0);
            g.drawLine(this.ballX + i + 1, this.ballY + i + 1, this.ballX + 9 - i, this.ballY + i + 1);
            g.setColor(this.barColor);
            g.drawLine(this.ballX + i, this.ballY + i, this.ballX + 8 - i, this.ballY + i);
         }
      }
      else
      {
         if (this.bgBuffer != null)
         {
            g.drawImage(this.bgBuffer, this.ballX, this.ballY, Graphics.TOP | Graphics.LEFT);
         }
      }
   }


   /**
    * Shows a displayable unless it is already current, and records whether the canvas itself is in
    * front, which hideNotify reads.
    */
   public final void showDisplayable(Displayable disp)
   {
      Display display = Display.getDisplay(this.midlet);
      if (display.getCurrent() == disp)
      {
         return;
      }
      this.onGameCanvas = disp == this;
      if (display != null)
      {
         display.setCurrent(disp);
      }
   }


   /**
    * Keys that leave the current screen. On the splash, any key once loading has finished opens
    * the menu. On the board, the 0x4000 or 0x2000 bits (key codes -7 and -12) go to screen 8,
    * which also saves the game.
    */
   private void checkResumeKeys(long keyBits)
   {
      if (this.screen == 7)
      {
         if (this.loaded)
         {
            this.changeScreen(1);
         }
      }
      else if (this.screen == 2)
      {
         if ((keyBits & 0x4000L) > 0L || (keyBits & 0x2000L) > 0L)
         {
            this.changeScreen(8);
         }
      }
   }


   /**
    * Builds the bit mask for a key code: one BITS bit for each keyCodes entry that matches, plus
    * the buttonCodes extra bits for the first twelve entries. KEY_NUM5 at index 5 gives 32 |
    * 0x100000, the same select bit as key code -5. KEY_NUM4 gives 16 | 0x10000, the bit of key
    * code -3, so keypad digits double as direction keys.
    */
   private int keyMask(int keyCode)
   {
      int mask = 0;
      for (int bitIndex = 0; bitIndex < this.keyCodes.length; bitIndex++)
      {
         if (keyCode == this.keyCodes[bitIndex])
         {
            mask |= BITS[bitIndex];
         }
      }
      for (int bitIndex = 0; bitIndex < this.buttonCodes.length; bitIndex++)
      {
         if (keyCode == this.keyCodes[bitIndex])
         {
            mask |= this.buttonCodes[bitIndex];
         }
      }
      return mask;
   }


   /**
    * Turns a key press into state changes. It updates the digit history and the held and pressed
    * bits, then acts on the mask. The menu bit on the board asks for the menu, and during play one
    * action code is queued for the game loop. Select on the ready box starts play, keys on the
    * score list scroll or leave, select on the won box submits the win, and otherwise
    * checkResumeKeys decides.
    */
   public final void keyPressed(int keyCode)
   {
      int i = 0;
      switch (keyCode)
      {
         case Canvas.KEY_NUM0:
            i = 0;
            break;
         case Canvas.KEY_NUM1:
            i = 1;
            break;
         case Canvas.KEY_NUM2:
            i = 2;
            break;
         case Canvas.KEY_NUM3:
            i = 3;
            break;
         case Canvas.KEY_NUM4:
            i = 4;
            break;
         case Canvas.KEY_NUM5:
            i = 5;
            break;
         case Canvas.KEY_NUM6:
            i = 6;
            break;
         case Canvas.KEY_NUM7:
            i = 7;
            break;
         case Canvas.KEY_NUM8:
            i = 8;
            break;
         case Canvas.KEY_NUM9:
            i = 9;
            break;
         case Canvas.KEY_POUND:
            i = 11;
            break;
         case Canvas.KEY_STAR:
            i = 10;
            break;
         default:
            this.keyBuffer = 0;
            break;
      }
      // Digits shift in from the right: pressing 1 then 2 gives 0x12.
      this.keyBuffer = (this.keyBuffer << 4) | i;
      int keyMask = this.keyMask(keyCode);
      this.pressedKeys |= keyMask;
      this.heldKeys |= keyMask;
      if (keyMask == 0)
      {
         return;
      }
      long bits = keyMask;
      if ((bits & 0x4000L) > 0L && this.screen == 2)
      {
         this.menuRequested = true;
         return;
      }
      // One action code per press, chosen in this priority order: 1 for key 1, 10 for key 0, 4 and
      // 6 for previous and next pile, 2 and 8 for up and down, -1 for select and -2 for undo, the
      // last only while a snapshot exists. KEY_NUM1 also carries the 0x40000 and 0x10000 bits, but
      // the first test wins.
      if (this.mode == 0)
      {
         this.lastKeyBits = bits;
         if ((this.lastKeyBits & 2L) > 0L)
         {
            this.queueKey(1);
         }
         else if ((this.lastKeyBits & 1L) > 0L)
         {
            this.queueKey(10);
         }
         else if ((this.lastKeyBits & 0x10000L) > 0L)
         {
            this.queueKey(4);
         }
         else if ((this.lastKeyBits & 0x20000L) > 0L)
         {
            this.queueKey(6);
         }
         else if ((this.lastKeyBits & 0x40000L) > 0L)
         {
            this.queueKey(2);
         }
         else if ((this.lastKeyBits & 0x80000L) > 0L)
         {
            this.queueKey(8);
         }
         else if ((this.lastKeyBits & 0x100000L) > 0L)
         {
            this.queueKey(-1);
         }
         else if (this.savedTableau != null && (this.lastKeyBits & 0x8000L) > 0L && this.screen == 2)
         {
            this.queueKey(-2);
         }
      }
      else if (this.mode == 1 && this.screen == 2)
      {
         if ((bits & 0x100000L) > 0L)
         {
            this.pendingSubmit = true;
         }
      }
      else if (this.mode == 3)
      {
         // On the score list the 0x4000 bit leaves for screen 8, and the 0x80000 and 0x40000 bits
         // step forward and back through the entries without leaving the range.
         if ((bits & 0x4000L) > 0L)
         {
            this.changeScreen(8);
         }
         if ((bits & 0x80000L) > 0L && this.selectedGame < this.midlet.entryCount - 1)
         {
            this.selectedGame++;
         }
         if ((bits & 0x40000L) > 0L && this.selectedGame > 0)
         {
            this.selectedGame--;
         }
      }
      else if (this.mode == 2 && (bits & 0x100000L) > 0L)
      {
         this.winRequested = true;
      }
      else
      {
         this.checkResumeKeys(bits);
      }
   }


   /**
    * Starts the game loop on a new low-priority thread; it runs until gameThread is replaced or
    * cleared.
    */
   private void startUpdateThread()
   {
      this.gameThread = new Thread(this);
      this.gameThread.setPriority(Thread.MIN_PRIORITY);
      this.gameThread.start();
   }


   public final void resume()
   {
      this.changeScreen(defaultScreen);
   }


   /**
    * Stops the loading and game threads by clearing their fields; each loop compares its own
    * thread with the field and exits on its next pass, so nothing waits here.
    */
   public final void pause()
   {
      this.gameThread = null;
      this.loadThread = null;
   }


   /**
    * Forwards a sound to the midlet only while its mediaActive flag is set, with the current
    * volume; channel 0 and false are passed whatever the channel and loop arguments say.
    */
   private void playSound(int channel, int soundId, int loopCount, boolean loop)
   {
      try
      {
         if (!midlet.mediaActive)
         {
            return;
         }
         midlet.playSound(0, soundId, loopCount, false, volume);
      }
      catch (IllegalStateException ignored)
      {
         ignored.printStackTrace();
      }
   }


   private void stopSounds()
   {
      this.midlet.stopAllSounds();
   }


   /**
    * Rebuilds the start list each time it is shown. The first entry always carries continueLabel.
    * Its text is the continue text when a game is running or saved, and otherwise uses the same
    * text id as newGameLabel, so choosing it deals a fresh game through changeScreen(2). A
    * separate new game entry is added only when there is something to continue, and a remembered
    * menuIndex above 0 moves down one to keep pointing at the same entry.
    */
   private synchronized void buildStartMenu()
   {
      // The first call also loads any saved board into the live piles; see hasSavedGame.
      boolean hasSavedGame = this.hasSavedGame();
      this.startMenu = new List(CardGames_nokiaMidletMerged.lookupText(15), Choice.IMPLICIT);

      int continueTextId = this.started ? 4 : (hasSavedGame ? 4 : 28);
      this.continueLabel = CardGames_nokiaMidletMerged.lookupText(continueTextId);
      this.startMenu.append(this.continueLabel, this.menuIcons[0]);

      if (hasSavedGame || this.started)
      {
         this.startMenu.append(this.newGameLabel, this.menuIcons[0]);
         if (this.menuIndex > 0)
         {
            this.menuIndex++;
         }
      }

      this.startMenu.append(this.helpLabel, this.menuIcons[1]);
      this.startMenu.append(this.optionsLabel, this.menuIcons[2]);
      this.startMenu.append(this.scoresLabel, this.menuIcons[3]);

      this.startMenu.setCommandListener(this);
      if (this.helpCommand != null)
      {
         this.startMenu.addCommand(this.helpCommand);
      }
      this.startMenu.addCommand(this.exitCommand);
      this.startMenu.setSelectedIndex(this.menuIndex, true);
   }


   /**
    * Returns null instead of throwing when the image cannot be loaded.
    */
   private Image loadImageSafe(int resourceId)
   {
      try
      {
         return loadImage(resourceId);
      }
      catch (IOException ex)
      {
         return null;
      }
   }


   /**
    * Builds the help list and its three pages once and reuses them. The controls page is a
    * formatted text filled with the device's names for keys 4, 6, 2, 8, 5, 2, 1 and 0, in that
    * order. Selecting a list entry opens the form at the same index through screen 11.
    */
   private void showHelpMenu()
   {
      if (this.helpMenu == null)
      {
         this.helpMenu = new List(StringTable.lookup(50), Choice.IMPLICIT);
         String dealKey = this.getKeyName(Canvas.KEY_NUM1);
         String[] helpTexts = {
            this.getKeyName(Canvas.KEY_NUM4),
            this.getKeyName(Canvas.KEY_NUM6),
            this.getKeyName(Canvas.KEY_NUM2),
            this.getKeyName(Canvas.KEY_NUM8),
            this.getKeyName(Canvas.KEY_NUM5),
            this.getKeyName(Canvas.KEY_NUM2),
            dealKey,
            this.getKeyName(Canvas.KEY_NUM0)
         };
         String[][] rulesTable = new String[][]{
            {CardGames_nokiaMidletMerged.lookupText(34), CardGames_nokiaMidletMerged.lookupText(2)},
            {CardGames_nokiaMidletMerged.lookupText(6), CardGames_nokiaMidletMerged.lookupFormattedText(0, helpTexts)},
            {CardGames_nokiaMidletMerged.lookupText(55), CardGames_nokiaMidletMerged.lookupText(1)}
         };
         this.helpForms = new Form[rulesTable.length];
         this.helpMenu.append(StringTable.lookup(33), null);
         this.helpMenu.append(StringTable.lookup(5), null);
         this.helpMenu.append(StringTable.lookup(54), null);
         for (int i = 0; i < rulesTable.length; i++)
         {
            String[] entry = rulesTable[i];
            Form form = new Form(entry[0]);
            form.append(entry[1]);
            form.setCommandListener(this);
            form.addCommand(this.backCommand);
            this.helpForms[i] = form;
         }
         this.helpMenu.setCommandListener(this);
         this.helpMenu.addCommand(this.backCommand);
      }
      this.showDisplayable(this.helpMenu);
   }


   /**
    * Builds the options list once. Each buildMenuTable row becomes a sublist of that row's
    * odd-index labels: nine strings give (9 - 1) / 2 = 4 choices. The current setting is
    * preselected. The five top entries must stay in row order, since the selected index picks the
    * sublist and the setting.
    */
   private void showOptionsMenu()
   {
      if (this.optionsMenu == null)
      {
         this.optionsMenu = new List(CardGames_nokiaMidletMerged.lookupText(55), Choice.IMPLICIT);
         String[][] optionTable = this.buildMenuTable();
         this.optionsMenu.append(CardGames_nokiaMidletMerged.lookupText(56), null);
         this.optionsMenu.append(CardGames_nokiaMidletMerged.lookupText(7), null);
         this.optionsMenu.append(CardGames_nokiaMidletMerged.lookupText(38), null);
         this.optionsMenu.append(CardGames_nokiaMidletMerged.lookupText(42), null);
         this.optionsMenu.append(CardGames_nokiaMidletMerged.lookupText(11), null);
         this.optionLists = new List[optionTable.length];
         for (int i = 0; i < optionTable.length; i++)
         {
            List optionList = new List(optionTable[i][0], Choice.IMPLICIT);
            optionList.setCommandListener(this);
            optionList.addCommand(this.backCommand);
            for (int j = 0; j < (optionTable[i].length - 1) / 2; j++)
            {
               optionList.append(optionTable[i][1 + (j << 1)], null);
            }
            optionList.setSelectedIndex(this.getSetting(i), true);
            this.optionLists[i] = optionList;
         }
         this.optionsMenu.setCommandListener(this);
         this.optionsMenu.addCommand(this.backCommand);
      }
      this.showDisplayable(this.optionsMenu);
   }


   /**
    * Switches screen on a new short-lived thread, so the command handler returns before
    * changeScreen runs; run recognizes that thread through commandThread.
    */
   private void scheduleScreen(int targetScreen)
   {
      this.commandScreen = targetScreen;
      this.commandThread = new Thread(this);
      this.commandThread.start();
   }


   /**
    * Thread body shared by three threads. The command thread only switches screens. The loading
    * thread shows the first splash for 4 seconds, builds patch images from the second, loads the
    * game images with progress updates and opens the menu. Restarted after loading, it only blinks
    * the marker every 250 ms and opens the menu after 20 blinks. The game thread repeats update
    * and render about every 83 ms until pause clears it, and it computes and submits the score
    * when a win is confirmed.
    */
   public final void run()
   {
      if (Thread.currentThread() == this.commandThread)
      {
         this.changeScreen(this.commandScreen);
         return;
      }
      Thread currentThread = Thread.currentThread();
      if (currentThread == this.loadThread)
      {
         if (!this.loaded)
         {
            try
            {
               this.splash = loadImage(0);
               this.render();
               Thread.sleep(4000L);
            }
            catch (IOException ex)
            {
            }
            catch (InterruptedException ignore)
            {
            }
            try
            {
               this.splash = loadImage(2);
               // Copy of the splash area under the progress bar, later drawn over the bar to erase
               // it once loading ends.
               this.overlayBuffer = Image.createImage(this.barWidth, this.barHeight);
               Graphics overlayGraphics = this.overlayBuffer.getGraphics();
               overlayGraphics.setColor(0);
               overlayGraphics.fillRect(0, 0, this.barWidth, this.barHeight);
               overlayGraphics.drawImage(this.splash, (this.getWidth() - this.splash.getWidth()) / 2 - this.barX,
                     (this.getHeight() - this.splash.getHeight()) / 2 - this.barY, Graphics.TOP | Graphics.LEFT);
               // Same for the marker area, used to erase the marker in its off phase.
               this.bgBuffer = Image.createImage(this.ballWidth, this.ballHeight);
               Graphics bgGraphics = this.bgBuffer.getGraphics();
               bgGraphics.setColor(0);
               bgGraphics.fillRect(0, 0, this.ballWidth, this.ballHeight);
               bgGraphics.drawImage(this.splash, (this.getWidth() - this.splash.getWidth()) / 2 - this.ballX,
                     (this.getHeight() - this.splash.getHeight()) / 2 - this.ballY, Graphics.TOP | Graphics.LEFT);
               this.render();
            }
            catch (IOException ignored2)
            {
            }
            try
            {
               DeviceControl.setLights(0, 100);
               this.setProgress(20);
               this.cardFaceImage = loadImage(16);
               this.setProgress(25);
               this.backdrop = loadImage(17);
               this.setProgress(30);
               this.cardShadowImage = loadImage(18);
               this.setProgress(35);
               this.cursorImage = loadImage(19);
               this.setProgress(40);
               this.buttonImage = loadImage(20);
               this.setProgress(45);
               this.digitsImage = loadImage(22);
               this.setProgress(55);
               this.tileImage = loadImage(23);
               this.setProgress(65);
               this.setProgress(75);
               loadImage(25);
               this.setProgress(85);
               this.setProgress(90);
               this.lineHeight = CardGameCanvas.font.getHeight();
               this.setProgress(91);
               this.createButtonGrid();
               this.setProgress(94);
               this.createWinBox();
               this.setProgress(97);
               this.createBackground();
               this.setProgress(100);
               // changeScreen(1) calls pause, which clears loadThread, so after a full load the
               // blink loop below ends at once. It runs in full only when loading threw or the
               // thread was restarted with loaded already true.
               this.changeScreen(1);
            }
            catch (IOException ex2)
            {
               ex2.printStackTrace();
            }
            this.loaded = true;
         }
         int blinkCount = 0;
         while (Thread.currentThread() == this.loadThread)
         {
            try
            {
               Thread.sleep(250L);
            }
            catch (InterruptedException ignored3)
            {
            }
            this.blink = !this.blink;
            this.render();
            if (++blinkCount == 20)
            {
               this.changeScreen(1);
               break;
            }
         }
         return;
      }
      if (currentThread != this.gameThread)
      {
         return;
      }
      // The splash patches are no longer needed once the game loop starts; this lock matches
      // paintLoadingScreen.
      synchronized (this)
      {
         this.bgBuffer = null;
         this.overlayBuffer = null;
         System.gc();
      }
      this.lastTickMs = System.currentTimeMillis();
      // A game thread restarted after a suspension on the board or score screen goes straight to
      // the menu instead of resuming play.
      if (this.resumeScreen == 2 || this.resumeScreen == 3)
      {
         this.resumeScreen = -1;
         this.changeScreen(8);
         return;
      }
      while (Thread.currentThread() == this.gameThread)
      {
         long now = System.currentTimeMillis();
         int deltaMs = (int)(now - this.lastTickMs);
         this.lastTickMs = now;
         this.elapsedMs += deltaMs;
         // blink flips every 250 ms of loop time.
         this.blink = (this.elapsedMs / 250L & 1L) == 0L;
         if (scoreRequested)
         {
            // Base score is max(100, 600 - seconds) * 10. Multi-card draws add two thirds, recycle
            // limits 1, 3 or 5 multiply by 8, 4 or 2, and the alternative layout doubles the
            // result. For 200 s, three-card draws and limit 3: 4000 plus 2666 gives 6666, times 4
            // gives 26664. drawCount was already reset to the chosen draw count by the win
            // handling.
            int score = (int)Math.max(100L, 600L - this.gameTimeMs / 1000L) * 10;
            if (this.drawCount > 1)
            {
               score += (score << 1) / 3;
            }
            switch (this.maxRecycles)
            {
               case 1:
                  score <<= 3;
                  break;
               case 3:
                  score <<= 2;
                  break;
               case 5:
                  score <<= 1;
                  break;
               default:
                  break;
            }
            if (this.altLayout)
            {
               score <<= 1;
            }
            this.pendingScore = score;
            String dateStr = null;
            String monthStr = null;
            String yearStr = null;
            {
               Calendar calendar = Calendar.getInstance();
               calendar.setTime(new Date());
               int day = calendar.get(Calendar.DAY_OF_MONTH);
               int month = calendar.get(Calendar.MONTH) + 1;
               // Day and month are zero-padded to two digits, so 7 becomes "07".
               dateStr = "";
               {
                  if (day / 10 == 0)
                  {
                     dateStr += "0";
                  }
                  dateStr += Integer.toString(day);
               }
               monthStr = "";
               {
                  if (month / 10 == 0)
                  {
                     monthStr += "0";
                  }
                  monthStr += Integer.toString(month);
               }
               yearStr = Integer.toString(calendar.get(Calendar.YEAR));
            }
            // The midlet stores the score with the date parts and returns the screen to show next;
            // the loop then ends, so the score step only runs once per win.
            this.changeScreen(this.midlet.insertScore(score, new String[]{yearStr, dateStr, monthStr}));
            this.defaultScreen = 1;
            break;
         }
         else
         {
            this.updateGame(deltaMs);
         }
         // Pressed bits last one frame; held bits stay until a release.
         this.pressedKeys = 0L;
         this.render();
         try
         {
            // Sleeps for the rest of the 83 ms frame, but at least 5 ms, so a 100 ms frame still
            // yields for 5 ms.
            if (this.frameDelay > 0)
            {
               long remaining = Math.max(5L, this.frameDelay - (System.currentTimeMillis() - now));
               Thread.sleep(remaining);
            }
            else
            {
               Thread.yield();
            }
         }
         catch (InterruptedException ignored4)
         {
         }
      }
   }


   /**
    * Stores a chosen option and applies the sound option at once. Choice 0 of option 0 stops
    * sounds, releases sound 160 and turns media off; choices 1 to 3 turn media on at volume 10, 50
    * or 89. Other options are only stored here and take effect when resetPiles and dealNewGame
    * read them at the next deal or load.
    */
   private void applyOption(int optionIndex, int choice)
   {
      if (optionIndex == 0)
      {
         switch (choice)
         {
            case 0:
               if (this.soundOn)
               {
                  this.stopSounds();
                  this.midlet.releaseSound(160);
                  this.soundOn = false;
               }
               break;
            default:
               if (!this.soundOn)
               {
                  try
                  {
                     this.soundOn = true;
                  }
                  catch (Exception e)
                  {
                     e.printStackTrace();
                  }
               }
               break;
         }
      }
      this.settings[optionIndex] = choice;
      if (optionIndex == 0)
      {
         switch (choice)
         {
            case 0:
               this.midlet.mediaActive = false;
               this.midlet.soundEnabled = false;
               this.stopSounds();
               return;
            case 1:
               this.midlet.soundEnabled = false;
               this.midlet.mediaActive = true;
               // volume is passed to playSound as its last argument; each sound level sets a
               // different value.
               this.volume = 10;
               return;
            case 2:
               this.midlet.soundEnabled = false;
               this.midlet.mediaActive = true;
               this.volume = 50;
               return;
            case 3:
               this.midlet.soundEnabled = false;
               this.midlet.mediaActive = true;
               this.volume = 89;
               break;
            default:
               break;
         }
      }
   }


   /**
    * Builds one score entry's date from the localized format string. Characters other than D, M
    * and Y are copied, and at the first DD, MM or YYYY the stored day, month or year is inserted
    * and the placeholder skipped. A format such as DD/MM/YYYY gives day, slash, month, slash,
    * year; stray D, M or Y letters outside those placeholders are dropped.
    */
   private String formatDate(int scoreIndex)
   {
      String result = "";
      String format = StringTable.lookup(48);
      int dayIndex = format.indexOf("DD");
      int monthIndex = format.indexOf("MM");
      int yearIndex = format.indexOf("YYYY");
      if (format.length() > 0)
      {
         for (int i = 0; i < format.length(); i++)
         {
            if (format.charAt(i) != 'M' && format.charAt(i) != 'D' && format.charAt(i) != 'Y')
            {
               result += format.charAt(i);
            }
            if (i == dayIndex)
            {
               i++;
               result += this.midlet.days[scoreIndex];
            }
            if (i == monthIndex)
            {
               i++;
               result += this.midlet.months[scoreIndex];
            }
            if (i == yearIndex)
            {
               i += 3;
               result += this.midlet.years[scoreIndex];
            }
         }
      }
      return result;
   }

   /**
    * Central screen switch. It first applies side effects per target: the menu sound once, saving
    * a started game when going to screen 8, resetting the ready box for the board and filling the
    * score rows. It then records the screen being left as defaultScreen, stops both worker
    * threads, clears key state and shows the target. screen is set after the switch, so code
    * inside the switch still sees the old screen, except on screen 9.
    */
   private void changeScreen(int targetScreen)
   {
      if (targetScreen == 1)
      {
         if (!this.menuSoundPlayed)
         {
            this.playSound(0, 160, 1, false);
            this.menuSoundPlayed = true;
         }
         this.splashActive = false;
      }
      if (targetScreen == 8)
      {
         if (!this.menuSoundPlayed)
         {
            this.playSound(0, 160, 1, false);
            this.menuSoundPlayed = true;
         }
         // Only a board that was dealt or continued is stored.
         if (this.started)
         {
            this.saveState();
         }
         this.splashActive = false;
      }
      if (targetScreen == 2)
      {
         this.menuSoundPlayed = false;
         this.gameSoundPlayed = false;
         this.splashActive = true;
         this.splashTimeLeft = 1500L;
         this.mode = 1;
      }
      if (targetScreen == 3)
      {
         // Fills the score rows from the midlet's arrays; gameRows has room for five entries.
         for (int i = 0; i < this.midlet.entryCount; i++)
         {
            this.gameRows[i][0] = StringTable.lookupFormatted(32, new String[]{"" + (i + 1)});
            this.gameRows[i][1] = this.midlet.names[i];
            this.gameRows[i][2] = this.formatDate(i);
            this.gameRows[i][3] = Integer.toString(this.midlet.scores[i]);
         }
         // After a submission, the first entry whose score equals the new one is selected, so an
         // older entry with the same score that comes first is the one shown.
         if (this.pendingScore != -1)
         {
            for (int j = 0; j < this.midlet.entryCount; j++)
            {
               if (this.midlet.scores[j] == this.pendingScore)
               {
                  this.selectedGame = j;
                  // Setting j to the end stops the search after the first match.
                  j = this.midlet.entryCount;
               }
            }
            this.pendingScore = -1;
         }
         else
         {
            this.selectedGame = 0;
         }
         this.mode = 3;
      }
      if (targetScreen == 6)
      {
         this.menuSoundPlayed = true;
      }
      this.defaultScreen = this.screen;
      this.pause();
      this.pressedKeys = 0L;
      this.heldKeys = 0L;
      scoreRequested = false;
      switch (targetScreen)
      {
         case 1:
         case 8:
            this.splash = null;
            this.buildStartMenu();
            this.showDisplayable(this.startMenu);
            break;
         case 2:
            // A fresh deal happens only when no game is running and none was saved; otherwise the
            // current or loaded board is played on.
            if (!this.started && !this.hasSavedGame())
            {
               this.dealNewGame();
            }
            // Backing out of the board goes to screen 8, which saves the game.
            this.defaultScreen = 8;
            this.started = true;
            this.startUpdateThread();
            this.showDisplayable(this);
            break;
         case 3:
            this.startUpdateThread();
            this.showDisplayable(this);
            break;
         case 4:
            this.showHelpMenu();
            break;
         case 6:
            showOptionsMenu();
            break;
         // Shows a splash at once, then continues into the loading case below.
         case 9:
            try
            {
               this.splash = loadImage(-1);
            }
            catch (Exception ignored)
            {
            }

            this.screen = targetScreen;
            this.render();
            // falls through to start the loading thread
         case 7:
            this.showDisplayable(this);
            this.loadThread = new Thread(this);
            this.loadThread.start();
            break;
         case 10:
            this.showDisplayable(this.optionLists[this.pendingItem]);
            this.optionsSelected = this.optionLists[this.pendingItem].getSelectedIndex();
            break;
         case 11:
            this.showDisplayable(this.helpForms[this.pendingItem]);
            break;
         default:
            break;
      }
      this.screen = targetScreen;
   }


   /**
    * Appends an action code to the ring buffer under the canvas lock. The tail wraps to 0 once it
    * reaches 9, so slots 0 to 8 are used. queueLocked is set during the write, and the reader
    * takes the same lock.
    */
   private synchronized void queueKey(int key)
   {
      this.queueLocked = true;
      this.keyQueue[this.queueTail] = key;
      this.queueTail++;
      this.queueCount++;
      if (this.queueTail >= this.keyQueue.length - 1)
      {
         this.queueTail = 0;
      }
      this.queueLocked = false;
   }


   /**
    * Builds a bordered box as a tiled layer, always with 8 by 8 tiles as passed to the
    * constructor. Corners use tiles 1, 2, 4 and 3 (top-left, top-right, bottom-left,
    * bottom-right), edges 5, 7, 8 and 6 (top, bottom, left, right) and the inside 9. A 3 by 3 grid
    * reads 1 5 2, then 8 9 6, then 4 7 3.
    */
   private static OffsetTiledLayer createTileGrid(int columns, int rows, Image atlas, int tileSize)
   {
      OffsetTiledLayer layer = new OffsetTiledLayer(columns, rows, atlas, 8, 8);
      int tileType = 1;
      for (int row = 0; row < rows; row++)
      {
         for (int col = 0; col < columns; col++)
         {
            if (row == 0)
            {
               tileType = col == columns - 1 ? 2 : (col > 0 ? 5 : 1);
            }
            else if (row == rows - 1)
            {
               if (col == 0)
               {
                  tileType = 4;
               }
               else if (col == columns - 1)
               {
                  tileType = 3;
               }
               else
               {
                  tileType = 7;
               }
            }
            else
            {
               if (col == 0)
               {
                  tileType = 8;
               }
               else if (col == columns - 1)
               {
                  tileType = 6;
               }
               else
               {
                  tileType = 9;
               }
            }
            layer.setCell(col, row, tileType);
         }
      }
      return layer;
   }


   /**
    * Play bar across the full 128-pixel width, tall enough for one text line. With a 13-pixel line
    * height, (13 + 2) / 8 + 2 gives 3 rows, 24 pixels, which also becomes buttonAreaHeight.
    */
   private void createButtonGrid()
   {
      try
      {
         this.playButton = createTileGrid(16, (this.lineHeight + 2) / 8 + 2, this.tileImage, 8);
         this.buttonAreaHeight = this.playButton.getHeight();
      }
      catch (RuntimeException ex)
      {
         ex.printStackTrace();
      }
   }


   /**
    * Box sized to the win message: a 60-pixel text gives (60 + 3) / 8 + 3 = 10 columns, 80 pixels.
    */
   private void createWinBox()
   {
      try
      {
         this.winBox = createTileGrid(
               (CardGameCanvas.font.stringWidth(winTitle) + 3) / 8 + 3,
               (this.lineHeight + 6) / 8 + 3, this.tileImage, 8);
      }
      catch (RuntimeException ex)
      {
         ex.printStackTrace();
      }
   }


   /**
    * Score screen backdrop, rendered once into boardImage, leaving room at the bottom for the
    * larger of a text line and the button image.
    */
   private void createBackground()
   {
      try
      {
         this.background = createTileGrid(16, (160 - Math.max(this.lineHeight, this.buttonImage.getHeight())) / 8, this.tileImage, 8);
         this.boardImage = Image.createImage(this.background.getWidth(), this.background.getHeight());
         this.boardGraphics = this.boardImage.getGraphics();
         this.boardGraphics.fillRect(0, 0, 128, 160);
         this.background.paint(boardGraphics);
      }
      catch (RuntimeException ex)
      {
         ex.printStackTrace();
      }
   }


   /**
    * Checks for a saved board only on the first call and caches the answer. That first call runs
    * loadState, which replaces the live piles with the saved ones, so later code sees the saved
    * board before the player chooses to continue.
    */
   private boolean hasSavedGame()
   {
      if (!this.loadChecked)
      {
         this.loadChecked = true;
         // A saved game that was already won does not count as resumable, on this or any later check.
         this.loadedOk = this.loadState() && !this.gameWon;
         if (this.loadedOk)
         {
            return true;
         }
         return false;
      }
      return this.loadedOk;
   }


   /**
    * Creates empty piles and columns and reads the deal options. Setting 2 = 0 means three cards
    * per draw, and setting 3 maps 0, 1, 2, 3 to recycle limits -1, 1, 3, 5. Setting 4 = 0 chooses
    * seven columns of five with a 17-card stock instead of 7 down to 1 with 24.
    */
   private void resetPiles()
   {
      this.piles = new Vector[6];
      for (int i = 0; i < this.piles.length; i++)
      {
         this.piles[i] = new Vector();
      }
      this.tableau = new Vector[7];
      for (int i = 0; i < this.tableau.length; i++)
      {
         this.tableau[i] = new Vector();
      }
      this.selectedCards = new Vector();
      this.drawCount = this.defaultDrawCount = this.getSetting(2) == 0 ? 3 : 1;
      this.maxRecycles = this.recyclesLeft = this.getSetting(3) * 2 - 1;
      this.altLayout = this.getSetting(4) == 0;
      if (this.altLayout)
      {
         this.pileSizes = new int[]{5, 5, 5, 5, 5, 5, 5, 17};
      }
      else
      {
         this.pileSizes = new int[]{7, 6, 5, 4, 3, 2, 1, 24};
      }
   }


   /**
    * Deals a new board with one of two methods, then resets the cursor, timer, undo and win state
    * and wipes the stored game.
    */
   private void dealNewGame()
   {
      int dealMode;
      this.resetPiles();
      dealMode = this.getSetting(1) == 0 ? 0 : 1;
      boolean[] assigned = new boolean[52];
      // Method 0 deals each rank from 12 down, suit by suit, to a random target among 12. Indexes
      // 0 to 6 are the columns, and 7 to 11 all mean the stock, where the card goes in at a random
      // position. Full targets are redrawn, and a column's last slot is dealt face up.
      if (dealMode == 0)
      {
         for (int rank = 12; rank >= 0; rank--)
         {
            for (int suit = 0; suit < 4; suit++)
            {
               int pile;
               for (pile = CardGames_nokiaMidletMerged.randomBelow(12); (pile < 7 && this.tableau[pile].size() == this.pileSizes[pile]) || (pile >= 7 && this.piles[0].size() == this.pileSizes[7]);)
               {
                  pile = CardGames_nokiaMidletMerged.randomBelow(12);
               }
               boolean topFaced = pile < 7 && this.tableau[pile].size() == this.pileSizes[pile] - 1;
               Card card = new Card(suit * 13 + rank, 16, 21, topFaced, this.cardFaceImage, this.cardShadowImage);
               if (pile >= 7)
               {
                  this.piles[0].insertElementAt(card, CardGames_nokiaMidletMerged.randomBelow(this.piles[0].size() + 1));
               }
               else
               {
                  this.tableau[pile].addElement(card);
               }
            }
         }
      }
      else if (dealMode == 1)
      {
         // Method 1 draws each of the 52 card ids once by rejection sampling. It fills the columns
         // left to right up to their pileSizes with the last card face up, and puts the rest face
         // down on the stock.
         int dealtInColumn = 0;
         int column = 0;
         for (int cardIndex = 0; cardIndex < assigned.length; cardIndex++)
         {
            int crd;
            for (crd = CardGames_nokiaMidletMerged.randomBelow(52); assigned[crd];)
            {
               crd = CardGames_nokiaMidletMerged.randomBelow(52);
            }
            assigned[crd] = true;
            if (column < 7)
            {
               Card card = new Card(crd, 16, 21, dealtInColumn >= this.pileSizes[column] - 1, this.cardFaceImage, this.cardShadowImage);
               this.tableau[column].addElement(card);
               dealtInColumn++;
               if (dealtInColumn == this.pileSizes[column])
               {
                  dealtInColumn = 0;
                  column++;
               }
            }
            else
            {
               Card card = new Card(crd, 16, 21, false, this.cardFaceImage, this.cardShadowImage);
               this.piles[0].addElement(card);
            }
         }
      }
      // The cursor starts on the bottom card of the first column.
      this.currentPile = 0;
      this.currentCard = this.tableau[0].size() - 1;
      this.tableMode = true;
      this.stockEmpty = false;
      this.tableauEmpty = false;
      this.lastClickMs = 0L;
      this.frameCount = 0L;
      this.gameTimeMs = 0L;
      // The stored game is wiped at once, so the old board cannot be continued after a new deal.
      this.clearSavedState();
      this.savedPiles = null;
      this.savedTableau = null;
      this.gameWon = false;
      this.winRequested = false;
      this.gameSoundPlayed = false;
      this.undoable = false;
      this.highlights.removeAllElements();
   }


   /**
    * Removes all thirteen stored card arrays (six piles and seven columns) and the stored cursor,
    * timer, draw and win values; only the last write passes true.
    */
   private void clearSavedState()
   {
      for (int i = 0; i < 13; i++)
      {
         this.midlet.putBytes(i, null, false);
      }
      this.midlet.putSetting("cx", null, false);
      this.midlet.putSetting("cy", null, false);
      this.midlet.putSetting("csx", null, false);
      this.midlet.putSetting("tc", null, false);
      this.midlet.putSetting("oc", null, false);
      this.midlet.putSetting("cr", null, false);
      this.midlet.putSetting("ta", null, false);
      this.midlet.putSetting("cpt", null, false);
      this.midlet.putSetting("bcpt", null, false);
      this.midlet.putSetting("cr", null, true);
   }


   /**
    * Moves every column bottom card and the waste top card that is next in its suit to the
    * foundations, that is, each whose rank equals its foundation's size (rank 0 onto an empty
    * one). At most one card per column moves per call, and updateGame calls again after each
    * flight until it returns false. New column ends are turned face up, and each moved card gets a
    * four-step flight.
    */
   private boolean collectFinishedStacks()
   {
      boolean poolReleased = false;
      this.animatingCards.removeAllElements();
      for (int i = 0; i < this.tableau.length; i++)
      {
         if (this.tableau[i].size() > 0)
         {
            Card topCard = (Card)this.tableau[i].elementAt(this.tableau[i].size() - 1);
            if (this.piles[2 + topCard.suitBase / 13].size() == topCard.rank)
            {
               this.moveCardToPile(topCard, this.tableau[i]);
               this.animatingCards.addElement(topCard);
               poolReleased = true;
            }
         }
      }
      if (this.piles[1].size() > 0)
      {
         Card topCard = (Card)this.piles[1].elementAt(this.piles[1].size() - 1);
         if (this.piles[2 + topCard.suitBase / 13].size() == topCard.rank)
         {
            this.moveCardToPile(topCard, this.piles[1]);
            this.animatingCards.addElement(topCard);
            // Taking a fanned waste card shrinks the fan. When only one was showing, draws fall
            // back to one card at a time until drawCount is reset.
            if (this.wasteCount == 1)
            {
               this.drawCount = 1;
            }
            else
            {
               this.wasteCount--;
            }
            poolReleased = true;
         }
      }
      if (poolReleased)
      {
         for (int i = 0; i < this.tableau.length; i++)
         {
            if (this.tableau[i].size() > 0)
            {
               Card endCard = (Card)this.tableau[i].elementAt(this.tableau[i].size() - 1);
               endCard.faceUp = true;
            }
         }
      }
      for (int i = 0; i < this.animatingCards.size(); i++)
      {
         int xOffset = (128 - (this.tableau.length << 4) - (this.tableau.length - 1)) / 2;
         Card card = (Card)this.animatingCards.elementAt(i);
         int targetX = xOffset + (3 + card.suitBase / 13) * 17;
         int targetY = 23;
         // positions are kept in 1/32 pixel steps while flying to the foundation
         card.drawX = card.posX << 5;
         card.drawY = card.posY << 5;
         // Each step covers a quarter of the distance in 1/32 pixels; a card going from y 100 to y
         // 23 moves (736 - 3200) / 4 = -616 per step.
         card.stepX = ((targetX << 5) - card.drawX) / 4;
         card.stepY = ((targetY << 5) - card.drawY) / 4;
         card.flightStep = 0;
      }
      // Any automatic move drops the undo snapshot.
      if (this.animatingCards.size() > 0)
      {
         this.clearSnapshot();
      }
      return poolReleased;
   }


   /**
    * Keeps one undo level: Card.copy results for every column and pile plus the cursor and waste
    * count, replacing any earlier snapshot.
    */
   private void snapshotState()
   {
      this.savedTableau = new Vector[this.tableau.length];
      this.savedPiles = new Vector[this.piles.length];
      for (int i = 0; i < this.tableau.length; i++)
      {
         this.savedTableau[i] = new Vector();
         for (int j = 0; j < this.tableau[i].size(); j++)
         {
            this.savedTableau[i].addElement(((Card)this.tableau[i].elementAt(j)).copy());
         }
      }
      for (int i = 0; i < this.piles.length; i++)
      {
         this.savedPiles[i] = new Vector();
         for (int j = 0; j < this.piles[i].size(); j++)
         {
            this.savedPiles[i].addElement(((Card)this.piles[i].elementAt(j)).copy());
         }
      }
      this.savedCurrentPile = this.currentPile;
      this.savedFocusPile = this.focusPile;
      this.savedCard = this.currentCard;
      this.savedWasteCount = this.wasteCount;
   }


   private void clearSnapshot()
   {
      this.savedPiles = null;
      this.savedTableau = null;
   }


   /**
    * Puts the snapshot cards back in place of the live ones and then discards the snapshot, so
    * each snapshot can be undone once. The selection is emptied, and a cursor index that points
    * above the last card of its column is moved to that last card.
    */
   private void restoreSnapshot()
   {
      this.restoring = true;
      for (int i = 0; i < this.tableau.length; i++)
      {
         this.tableau[i].removeAllElements();
         for (int j = 0; j < this.savedTableau[i].size(); j++)
         {
            this.tableau[i].addElement(this.savedTableau[i].elementAt(j));
         }
         this.savedTableau[i].removeAllElements();
      }
      for (int i = 0; i < this.piles.length; i++)
      {
         this.piles[i].removeAllElements();
         for (int j = 0; j < this.savedPiles[i].size(); j++)
         {
            this.piles[i].addElement(this.savedPiles[i].elementAt(j));
         }
         this.savedPiles[i].removeAllElements();
      }
      clearSnapshot();
      this.focusedCard = null;
      this.selectedCards.removeAllElements();
      this.currentPile = this.savedCurrentPile;
      this.focusPile = this.savedFocusPile;
      this.currentCard = this.savedCard;
      if (this.currentCard < this.tableau[this.currentPile].size() - 1 && this.tableMode)
      {
         this.currentCard = Math.max(0, this.tableau[this.currentPile].size() - 1);
      }
      this.wasteCount = this.savedWasteCount;
      this.restoring = false;
   }


   /**
    * Releasing any mapped key clears every held bit and the last key bits, not only its own.
    */
   public final void keyReleased(int keyCode)
   {
      int keyMask = this.keyMask(keyCode);
      this.heldKeys &= ~keyMask;
      if (keyMask != 0)
      {
         this.heldKeys = 0L;
         this.lastKeyBits = 0L;
      }
   }


   /**
    * Writes the board through the midlet. Each of the six piles takes one byte per card, suitBase
    * + rank (26 + 4 = 30). Each of the seven columns takes two bytes per card, the id and then 1
    * for face up. The cursor, timer, draw, recycle and win values follow. Carried cards are first
    * put back by undoing to the snapshot, so the stored board never has a run in the air.
    */
   private void saveState()
   {
      if (this.selectedCards.size() != 0)
      {
         this.restoreSnapshot();
      }
      for (int i = 0; i < 6; i++)
      {
         byte[] pileBytes = new byte[this.piles[i].size()];
         for (int j = 0; j < this.piles[i].size(); j++)
         {
            Card card = (Card)this.piles[i].elementAt(j);
            pileBytes[j] = (byte)(card.suitBase + card.rank);
         }
         this.midlet.putBytes(i, pileBytes, false);
      }
      for (int i = 0; i < 7; i++)
      {
         byte[] columnBytes = new byte[this.tableau[i].size() << 1];
         for (int j = 0; j < this.tableau[i].size(); j++)
         {
            Card card = (Card)this.tableau[i].elementAt(j);
            columnBytes[j << 1] = (byte)(card.suitBase + card.rank);
            columnBytes[(j << 1) + 1] = (byte)(card.faceUp ? 1 : 0);
         }
         this.midlet.putBytes(i + 6, columnBytes, false);
      }
      this.midlet.putSetting("tc", "" + this.gameTimeMs, false);
      this.midlet.putSetting("ta", "" + this.wasteCount, false);
      this.midlet.putSetting("cx", "" + this.currentPile, false);
      this.midlet.putSetting("cy", "" + this.currentCard, false);
      this.midlet.putSetting("csx", "" + this.focusPile, false);
      this.midlet.putSetting("oc", this.tableMode ? "1" : "0", false);
      this.midlet.putSetting("cpt", "" + this.drawCount, false);
      this.midlet.putSetting("bcpt", "" + this.defaultDrawCount, false);
      this.midlet.putSetting("tl", "" + this.recyclesLeft, false);
      this.midlet.putSetting("tm", "" + this.maxRecycles, false);
      this.midlet.putSetting("cr", this.gameWon ? "1" : "0", true);
   }


   /**
    * Rebuilds the board from stored data: stock cards face down, waste and foundation cards face
    * up, column cards with their stored flag. A missing or unparsable value throws, and the method
    * returns false, leaving whatever was filled so far.
    */
   private boolean loadState()
   {
      this.resetPiles();
      try
      {
         for (int i = 0; i < 6; i++)
         {
            byte[] pileBytes = this.midlet.getBytes(i);
            this.piles[i].removeAllElements();
            for (int j = 0; j < pileBytes.length; j++)
            {
               Card card = new Card(pileBytes[j], 16, 21, (i > 0), this.cardFaceImage, this.cardShadowImage);
               this.piles[i].addElement(card);
            }
         }
         for (int i = 0; i < 7; i++)
         {
            byte[] columnBytes = this.midlet.getBytes(i + 6);
            this.tableau[i].removeAllElements();
            for (int j = 0; j < (columnBytes.length >> 1); j++)
            {
               Card card = new Card(columnBytes[j << 1], 16, 21, columnBytes[(j << 1) + 1] == 1, this.cardFaceImage, this.cardShadowImage);
               this.tableau[i].addElement(card);
            }
         }
         this.gameTimeMs = Long.parseLong(this.midlet.getSetting("tc"));
         this.wasteCount = Integer.parseInt(this.midlet.getSetting("ta"));
         this.currentPile = Integer.parseInt(this.midlet.getSetting("cx"));
         this.currentCard = Integer.parseInt(this.midlet.getSetting("cy"));
         this.focusPile = Integer.parseInt(this.midlet.getSetting("csx"));
         this.tableMode = Integer.parseInt(this.midlet.getSetting("oc")) == 1;
         this.drawCount = Integer.parseInt(this.midlet.getSetting("cpt"));
         this.defaultDrawCount = Integer.parseInt(this.midlet.getSetting("bcpt"));
         this.recyclesLeft = Integer.parseInt(this.midlet.getSetting("tl"));
         this.maxRecycles = Integer.parseInt(this.midlet.getSetting("tm"));
         this.gameWon = Integer.parseInt(this.midlet.getSetting("cr")) == 1;
         return true;
      }
      catch (Exception ex)
      {
         return false;
      }
   }


   /**
    * Clears the lifted mark on every card of a vector.
    */
   private static void clearMarks(Vector v)
   {
      for (int i = 0; i < v.size(); i++)
      {
         ((Card)v.elementAt(i)).lifted = false;
      }
   }


   /**
    * Adds a card to its suit's foundation and removes it from its source, unless the source
    * compares equal to that foundation. It then refreshes the empty flags, clears the selection
    * and moves the focus: by the after-move rule in table mode, or to the previous pile on the top
    * row once the source is empty.
    */
   private void moveCardToPile(Card card, Vector sourceVector)
   {
      this.piles[2 + card.suitBase / 13].addElement(card);
      if (!sourceVector.equals(this.piles[2 + card.suitBase / 13]))
      {
         sourceVector.removeElement(card);
      }
      card.lifted = false;
      this.updateFlags();
      this.selectedCards.removeAllElements();
      if (this.tableMode)
      {
         this.advanceFocus(1);
      }
      else if (sourceVector.size() == 0 && this.focusPile != 0)
      {
         this.advanceFocus(2);
      }
   }


   /**
    * Turns min(drawCount, stock size) cards from the stock onto the waste and keeps that count in
    * wasteCount, so two cards left with three per draw moves 2. An empty stock takes the waste
    * back face down, top card first, so the stock's top becomes the earliest drawn card and the
    * order repeats. A limited recycle count drops by one each time.
    */
   private void drawFromStock()
   {
      if (this.piles[0].size() > 0)
      {
         this.wasteCount = Math.min(this.drawCount, this.piles[0].size());
         for (int count = 0; count < this.wasteCount; count++)
         {
            Card top = (Card)this.piles[0].elementAt(this.piles[0].size() - 1);
            top.faceUp = true;
            this.piles[1].addElement(top);
            this.piles[0].removeElement(top);
         }
      }
      else if (this.recyclesLeft == -1 || this.recyclesLeft > 1)
      {
         for (int i = this.piles[1].size() - 1; i >= 0; i--)
         {
            Card card = (Card)this.piles[1].elementAt(i);
            card.setFaceUp(false);
            this.piles[1].removeElementAt(i);
            this.piles[0].addElement(card);
         }
         if (this.recyclesLeft != -1)
         {
            this.recyclesLeft--;
         }
      }
   }


   /**
    * Ends a carry. A drop back on the source column is always accepted. Elsewhere the run, already
    * at the end of the target column, must start with rank 12 on an empty column or be one rank
    * lower than, and a different colour from, the card above it. A refused drop returns the cards
    * and the cursor to the source. The undo snapshot survives only an accepted drop on another
    * column, and the board is saved.
    */
   private void dropSelectedCards()
   {
      boolean droppedOnColumn = false;
      boolean isBuild = true;
      if (this.tableMode)
      {
         isBuild = (this.currentPile == this.sourcePile && !this.fromTopRow)
               || (this.fromTopRow && !this.tableMode);
         if (!isBuild)
         {
            Card card = (Card)this.selectedCards.elementAt(0);
            // The carried cards were moved into this column as the cursor moved, so equal sizes
            // mean it was empty before.
            if (this.tableau[this.currentPile].size() == this.selectedCards.size())
            {
               isBuild = card.rank == 12;
            }
            else
            {
               // The card just above the carried run.
               Card target = (Card)this.tableau[this.currentPile].elementAt(this.tableau[this.currentPile].size() - 1 - this.selectedCards.size());
               isBuild = target.colour != card.colour && card.rank == target.rank - 1;
            }
         }
         droppedOnColumn = isBuild;
      }
      if (!isBuild)
      {
         for (int i = 0; i < this.selectedCards.size(); i++)
         {
            if ((this.sourcePileCards.indexOf(this.selectedCards.elementAt(i)) == -1) || this.tableMode)
            {
               this.sourcePileCards.addElement(this.selectedCards.elementAt(i));
            }
            this.tableau[this.currentPile].removeElement(this.selectedCards.elementAt(i));
         }
         clearMarks(this.tableMode ? this.sourcePileCards : this.selectedCards);
         if (this.fromTopRow && !droppedOnColumn)
         {
            if (this.focusPile <= 1 && this.drawCount > 1)
            {
               this.wasteCount++;
            }
         }
      }
      if (this.currentPile == this.sourcePile && !this.fromTopRow)
      {
         this.clearSnapshot();
      }
      clearMarks(this.tableMode ? this.tableau[this.currentPile] : this.sourcePileCards);
      this.tableMode = !this.fromTopRow;
      if (this.tableMode && !isBuild)
      {
         this.currentPile = this.sourcePile;
         this.currentCard = this.sourcePileCards.size() - 1;
      }
      this.selectedCards.removeAllElements();
      // If the waste fan was used up, its next size is taken from the waste and the draw count.
      if (this.fromTopRow && this.wasteCount == 0)
      {
         this.wasteCount = Math.min(this.piles[1].size(), this.drawCount);
      }
      this.fromTopRow = false;
      if (isBuild)
      {
         if (this.sourcePileCards.size() == 0 && this.focusPile != 0 && !this.tableMode)
         {
            this.advanceFocus(2);
         }
         while (this.currentCard < this.tableau[this.currentPile].size() - 1)
         {
            this.currentCard++;
         }
      }
      if (!droppedOnColumn)
      {
         this.clearSnapshot();
      }
      this.saveState();
   }


   /**
    * Moves the cursor: 2 to the previous pile, 5 to the next, 1 after a card has left. Among
    * columns, empty ones are skipped unless a carried run starts with rank 12 or the column is the
    * carry's source. Wrapping back to the start with nothing carried moves to the top row, and a
    * top row with no usable pile moves back. It ends with the cursor on the last card of the
    * current column and no highlights.
    */
   private void advanceFocus(int direction)
   {
      int nextIndex;
      if (direction == 2)
      {
         if (this.tableMode)
         {
            int startPile = this.currentPile;
            this.currentPile = this.currentPile == 0 ? this.tableau.length - 1 : this.currentPile - 1;
            while (this.tableau[this.currentPile].size() == 0 && startPile != this.currentPile
                  && (this.selectedCards.size() <= 0
                        || (((Card)this.selectedCards.elementAt(0)).rank != 12 && !this.sourcePileCards.equals(this.tableau[this.currentPile]))))
            {
               this.currentPile--;
               if (this.currentPile < 0)
               {
                  this.currentPile = this.tableau.length - 1;
               }
            }
            if (startPile == this.currentPile && this.selectedCards.size() == 0)
            {
               this.tableMode = false;
            }
         }
         else if (this.selectedCards.size() == 0)
         {
            for (nextIndex = 0; nextIndex < this.piles.length; nextIndex++)
            {
               // Steps backwards with wrap-around, so from pile 2, n = 0, 1, 2 tries piles 1, 0
               // and 5. Stock and waste qualify only while either holds cards, the stock even when
               // empty if the waste is not; foundations only when not empty.
               int targetPile = (this.focusPile + 2 * this.piles.length - 1 - nextIndex) % this.piles.length;
               if ((targetPile > 1 || !this.stockEmpty)
                     && (this.piles[targetPile].size() > 0
                           || (this.piles[0].size() + this.piles[1].size() > 0 && targetPile == 0)))
               {
                  this.focusPile = targetPile;
                  break;
               }
            }
            if (nextIndex == this.piles.length)
            {
               this.tableMode = true;
            }
         }
      }
      else if (direction == 5)
      {
         if (this.tableMode)
         {
            int startPile = this.currentPile;
            this.currentPile = this.currentPile == this.tableau.length - 1 ? 0 : this.currentPile + 1;
            while (this.tableau[this.currentPile].size() == 0 && this.currentPile != startPile
                  && (this.selectedCards.size() <= 0
                        || (((Card)this.selectedCards.elementAt(0)).rank != 12 && !this.sourcePileCards.equals(this.tableau[this.currentPile]))))
            {
               this.currentPile++;
               if (this.currentPile == this.tableau.length)
               {
                  this.currentPile = 0;
               }
            }
            if (this.currentPile == startPile && !this.ignoreWaste && this.selectedCards.size() == 0)
            {
               this.tableMode = false;
            }
         }
         else if (this.selectedCards.size() == 0)
         {
            for (nextIndex = 0; nextIndex < this.piles.length; nextIndex++)
            {
               int targetPile = (this.focusPile + 1 + nextIndex) % this.piles.length;
               if ((targetPile > 1 || !this.stockEmpty)
                     && (this.piles[targetPile].size() > 0
                           || (this.piles[0].size() + this.piles[1].size() > 0 && targetPile == 0)))
               {
                  this.focusPile = targetPile;
                  break;
               }
            }
            if (nextIndex == this.piles.length)
            {
               this.tableMode = true;
            }
         }
      }
      else if (direction == 1)
      {
         // After a move, a column cursor at the first card hands over to the next column, and on
         // the top row the cursor goes to the previous pile.
         if (this.tableMode)
         {
            if (this.currentCard == 0)
            {
               this.advanceFocus(5);
            }
         }
         else
         {
            this.advanceFocus(2);
         }
      }
      this.currentCard = Math.max(0, this.tableau[this.currentPile].size() - 1);
      this.highlights.removeAllElements();
   }


   /**
    * Jumps from a column to the top-row pile above it: columns 0 and 1 to stock and waste, column
    * 2 also to the waste, and columns 3 to 6 to foundations 2 to 5. If that pile is empty, the
    * next or previous usable pile is taken.
    */
   private void focusWaste()
   {
      this.tableMode = false;
      this.focusPile = this.currentPile < 2 ? this.currentPile : this.currentPile - 1;
      if (this.focusPile == 0 && this.piles[this.focusPile].size() == 0)
      {
         this.advanceFocus(5);
      }
      else if (this.piles[this.focusPile].size() == 0)
      {
         this.advanceFocus(2);
      }
      this.highlights.removeAllElements();
   }


   private void updateFlags()
   {
      this.tableauEmpty = true;
      for (int i = 0; i < this.tableau.length; i++)
      {
         if (this.tableau[i].size() > 0)
         {
            this.tableauEmpty = false;
            break;
         }
      }
      this.stockEmpty = true;
      for (int i = 0; i <= 1; i++)
      {
         if (this.piles[i].size() > 0)
         {
            this.stockEmpty = false;
            break;
         }
      }
   }


   /**
    * Used by left, right and down while a top-row card is carried: it puts the focused card at the
    * end of the current column and returns to table mode, where a later select checks the drop. It
    * returns false when nothing is carried from the top row, so the caller moves the cursor
    * instead. With all columns empty, only rank 12 moves and other cards just consume the key.
    */
   private boolean tryMoveSelected()
   {
      if (this.tableMode || this.selectedCards.size() <= 0)
      {
         return false;
      }
      if (this.tableauEmpty && this.focusedCard.rank != 12)
      {
         return true;
      }
      // Taking from the waste shrinks the fan, which is refilled from the waste when it reaches 0.
      if (this.focusPile <= 1)
      {
         this.wasteCount--;
         if (this.wasteCount == 0)
         {
            this.wasteCount = Math.min(this.piles[1].size(), this.drawCount);
         }
      }
      this.piles[this.focusPile].removeElement(this.focusedCard);
      this.tableau[this.currentPile].addElement(this.focusedCard);
      this.tableMode = true;
      return true;
   }


   /**
    * Saves an unfinished game when the canvas is hidden on the board screen. Unless the menu was
    * asked for, it returns the board to the ready box so play resumes only after select. Only with
    * a menu request and a midlet pause does it keep the screen in resumeScreen and stop the game
    * loop.
    */
   public final void hideNotify()
   {
      if (this.screen == 2 && (!this.stockEmpty || !this.tableauEmpty))
      {
         this.saveState();
      }
      if (!this.menuRequested)
      {
         this.mode = 1;
         return;
      }
      if (this.midlet.paused)
      {
         this.midlet.paused = false;
         this.resumeScreen = this.screen;
         if (this.onGameCanvas)
         {
            this.pause();
            this.resumeScreen = this.screen;
            this.onGameCanvas = false;
         }
      }
   }


   /**
    * On return from a pause, restarts the loading thread for the splash screens, or the game loop
    * for the board and score screens if it is not already running.
    */
   public final void showNotify()
   {
      this.midlet.eventLog += " sn";
      if (this.midlet.paused)
      {
         this.midlet.paused = false;
         if (this.resumeScreen == 7 || this.resumeScreen == 9)
         {
            this.loadThread = new Thread(this);
            this.loadThread.start();
            this.resumeScreen = -1;
         }
         else if ((this.resumeScreen == 2 || this.resumeScreen == 3) && this.gameThread == null)
         {
            this.startUpdateThread();
         }
      }
   }


   /**
    * Routes commands from every list, form and alert source in turn: option sublists, help pages,
    * the options list, the help list, then generic back or cancel, then start menu entries. A null
    * command acts like the 0x4000 key through checkResumeKeys.
    */
   public final void commandAction(Command command, Displayable sourceDisplayable)
   {
      if (command == null)
      {
         this.checkResumeKeys(16384L);
      }
      if (this.optionLists != null)
      {
         for (int listIndex = 0; listIndex < this.optionLists.length; listIndex++)
         {
            if (sourceDisplayable == this.optionLists[listIndex])
            {
               if (command == this.backCommand)
               {
                  // Back restores the choice that was selected when the sublist opened, so leaving
                  // without selecting changes nothing.
                  this.optionLists[listIndex].setSelectedIndex(this.optionsSelected, true);
                  this.changeScreen(6);
                  this.defaultScreen = this.returnScreen;
                  return;
               }
               int selectedOption = this.optionLists[listIndex].getSelectedIndex();
               String[][] menuTable = this.buildMenuTable();
               // The confirmation text sits right after the chosen label in its row: choice 1
               // reads index 1 + 2 + 1 = 4.
               Alert alert = new Alert("\n", menuTable[listIndex][1 + (selectedOption << 1) + 1], null, AlertType.CONFIRMATION);
               alert.setTimeout(1500);
               this.applyOption(listIndex, selectedOption);
               this.screen = 6;
               this.defaultScreen = this.returnScreen;
               List returnList = this.optionsMenu;
               Display display = Display.getDisplay(this.midlet);
               {
                  if (display.getCurrent() != alert)
                  {
                     this.onGameCanvas = false;
                     // Shows the confirmation for 1.5 s and then the options list; screen is set
                     // to 6 here directly, without going through changeScreen.
                     display.setCurrent(alert, returnList);
                  }
               }
               // Switching sound on plays sound 160 at the new volume.
               if (listIndex == 0 && selectedOption > 0)
               {
                  this.playSound(0, 160, 1, false);
               }
               return;
            }
         }
      }
      if (this.helpForms != null)
      {
         for (int formIndex = 0; formIndex < this.helpForms.length; formIndex++)
         {
            if (sourceDisplayable == this.helpForms[formIndex] && command == this.backCommand)
            {
               this.changeScreen(4);
               this.defaultScreen = this.returnScreen;
               return;
            }
         }
      }
      if (sourceDisplayable == this.optionsMenu)
      {
         if (command == this.backCommand)
         {
            this.scheduleScreen(this.defaultScreen);
            return;
         }
         int selectedItem = this.optionsMenu.getSelectedIndex();
         if (command == List.SELECT_COMMAND)
         {
            this.pendingItem = selectedItem;
            // Only the menu screens are remembered as the return target, so opening a sublist from
            // elsewhere keeps the earlier one.
            if (this.defaultScreen == 1 || this.defaultScreen == 8)
            {
               this.returnScreen = this.defaultScreen;
            }
            this.changeScreen(10);
         }
         return;
      }
      if (sourceDisplayable == this.helpMenu)
      {
         if (command == this.backCommand)
         {
            this.scheduleScreen(this.defaultScreen);
            return;
         }
         int selectedItem = this.helpMenu.getSelectedIndex();
         if (command == List.SELECT_COMMAND)
         {
            this.pendingItem = selectedItem;
            this.returnScreen = this.defaultScreen;
            this.changeScreen(11);
         }
      }
      if (command == this.backCommand || command == this.cancelCommand)
      {
         this.scheduleScreen(this.defaultScreen);
         return;
      }

      {
         if (sourceDisplayable == this.startMenu)
         {
            if (command == this.exitCommand)
            {
               this.midlet.destroyApp(true);
               return;
            }
            String selectedLabel = this.startMenu.getString(this.startMenu.getSelectedIndex());
            // Entries are matched by String identity against the stored labels, so these fields
            // must hold the exact objects appended in buildStartMenu.
            if (selectedLabel == this.continueLabel)
            {
               this.menuIndex = 0;
               this.scheduleScreen(2);
               return;
            }
            if (selectedLabel == this.newGameLabel)
            {
               this.menuIndex = 0;
               this.defaultScreen = 1;
               // New game deals at once, which also wipes the stored game, before switching to the
               // board.
               this.dealNewGame();
               this.started = true;
               this.scheduleScreen(2);
               return;
            }
            if (selectedLabel == this.helpLabel)
            {
               this.menuIndex = 1;
               this.scheduleScreen(4);
               return;
            }
            if (selectedLabel == this.scoresLabel)
            {
               this.menuIndex = 3;
               this.scheduleScreen(3);
               return;
            }
            if (selectedLabel == this.optionsLabel)
            {
               this.menuIndex = 2;
               this.scheduleScreen(6);
               return;
            }
         }
      }
   }


   /**
    * Returns the five option rows, each a title followed by pairs of choice label and confirmation
    * text. Rows 0 and 3 hold four choices and the others two, and the last three choices of row 3
    * are formatted with recycle limits 1, 3 and 5. The row count also sizes settings.
    */
   private String[][] buildMenuTable()
   {
      String[] recycleOne = {"1"};
      String[] recycleThree = {"3"};
      String[] recycleFive = {"5"};

      String[][] menuTable = new String[5][];
      String[] row0 = new String[9];
      row0[0] = StringTable.lookup(58);
      row0[1] = StringTable.lookup(51);
      row0[2] = StringTable.lookup(57);
      row0[3] = StringTable.lookup(30);
      row0[4] = StringTable.lookup(31);
      row0[5] = StringTable.lookup(26);
      row0[6] = StringTable.lookup(27);
      row0[7] = StringTable.lookup(24);
      row0[8] = StringTable.lookup(25);
      menuTable[0] = row0;
      String[] row1 = new String[5];
      row1[0] = StringTable.lookup(10);
      row1[1] = StringTable.lookup(52);
      row1[2] = StringTable.lookup(9);
      row1[3] = StringTable.lookup(51);
      row1[4] = StringTable.lookup(8);
      menuTable[1] = row1;
      String[] row2 = new String[5];
      row2[0] = StringTable.lookup(41);
      row2[1] = StringTable.lookup(52);
      row2[2] = StringTable.lookup(40);
      row2[3] = StringTable.lookup(51);
      row2[4] = StringTable.lookup(39);
      menuTable[2] = row2;
      String[] row3 = new String[9];
      row3[0] = StringTable.lookup(45);
      row3[1] = StringTable.lookup(21);
      row3[2] = StringTable.lookup(20);
      row3[3] = StringTable.lookupFormatted(44, recycleOne);
      row3[4] = StringTable.lookupFormatted(43, recycleOne);
      row3[5] = StringTable.lookupFormatted(44, recycleThree);
      row3[6] = StringTable.lookupFormatted(43, recycleThree);
      row3[7] = StringTable.lookupFormatted(44, recycleFive);
      row3[8] = StringTable.lookupFormatted(43, recycleFive);
      menuTable[3] = row3;
      String[] row4 = new String[5];
      row4[0] = StringTable.lookup(14);
      row4[1] = StringTable.lookup(52);
      row4[2] = StringTable.lookup(13);
      row4[3] = StringTable.lookup(51);
      row4[4] = StringTable.lookup(12);
      menuTable[4] = row4;
      return menuTable;
   }


   /**
    * Shared font and fixed texts, read once from the string table when the class loads.
    */
   static
   {
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
      winTitle = StringTable.lookup(46);
      scoresTitle = StringTable.lookup(19);
      playLabel = StringTable.lookup(37);
      menuLabel = StringTable.lookup(3);
      readyPrompt = StringTable.lookup(29);
      loadingText = StringTable.lookup(23);
      emptyListText = StringTable.lookup(18);
   }


   /**
    * Sets up full-screen mode, the progress bar and marker geometry, the key tables, the commands,
    * the menu labels and the menu icons. The game images are loaded later by the loading thread.
    */
   public CardGameCanvas(CardGames_nokiaMidletMerged midlet)
   {
      super(false);
      this.midlet = midlet;
      this.setFullScreenMode(true);
      this.screenWidth = this.getWidth();
      this.screenHeight = this.getHeight();
      this.screenGraphics = this.getGraphics();
      CardGames_nokiaMidletMerged.loadResource(5);
      this.barX = 14;
      this.barY = 145;
      this.barWidth = 100;
      this.barHeight = 6;
      this.barColor = 250;
      this.deckOffset = 0;
      this.ballWidth = 10;
      this.ballHeight = 7;
      this.ballX = (this.getWidth() - this.ballWidth) / 2;
      this.ballY = this.getHeight() - this.ballHeight;
      this.buttonCodes[0] = 8388608;
      this.buttonCodes[1] = 327680;
      this.buttonCodes[2] = 262144;
      this.buttonCodes[3] = 393216;
      this.buttonCodes[4] = 65536;
      this.buttonCodes[5] = 1048576;
      this.buttonCodes[6] = 131072;
      this.buttonCodes[7] = 589824;
      this.buttonCodes[8] = 524288;
      this.buttonCodes[9] = 655360;
      this.buttonCodes[10] = 4194304;
      this.buttonCodes[11] = 16777216;
      this.keyCodes[0] = Canvas.KEY_NUM0;
      this.keyCodes[1] = Canvas.KEY_NUM1;
      this.keyCodes[2] = Canvas.KEY_NUM2;
      this.keyCodes[3] = Canvas.KEY_NUM3;
      this.keyCodes[4] = Canvas.KEY_NUM4;
      this.keyCodes[5] = Canvas.KEY_NUM5;
      this.keyCodes[6] = Canvas.KEY_NUM6;
      this.keyCodes[7] = Canvas.KEY_NUM7;
      this.keyCodes[8] = Canvas.KEY_NUM8;
      this.keyCodes[9] = Canvas.KEY_NUM9;
      this.keyCodes[10] = Canvas.KEY_STAR;
      this.keyCodes[11] = Canvas.KEY_POUND;
      this.keyCodes[12] = 0;
      this.keyCodes[13] = -12;
      // Entries 14 and 15 become -7 and -6, giving the 0x4000 bit that keyPressed reads as the
      // menu key and the 0x8000 bit it reads as undo; entry 18 stays -1.
      this.keyCodes[14] = -7;
      this.keyCodes[15] = -6;
      this.keyCodes[16] = -3;
      this.keyCodes[17] = -4;
      this.keyCodes[19] = -2;
      this.keyCodes[20] = -5;
      this.keyCodes[21] = -5;
      this.keyCodes[22] = Canvas.KEY_STAR;
      this.keyCodes[23] = Canvas.KEY_NUM0;
      this.keyCodes[24] = Canvas.KEY_POUND;
      // One setting per options row.
      this.settings = new int[this.buildMenuTable().length];
      this.midlet.initGame(1, false, 32768, true, false, true, true);
      this.cancelCommand = new Command(CardGames_nokiaMidletMerged.lookupText(47), Command.BACK, 0);
      this.backCommand = new Command(CardGames_nokiaMidletMerged.lookupText(47), Command.BACK, 0);
      this.exitCommand = new Command(StringTable.lookup(49), Command.CANCEL, 10);
      this.helpCommand = new Command(StringTable.lookup(53), Command.OK, 0);
      this.helpLabel = CardGames_nokiaMidletMerged.lookupText(50);
      this.optionsLabel = CardGames_nokiaMidletMerged.lookupText(36);
      this.scoresLabel = CardGames_nokiaMidletMerged.lookupText(17);
      this.newGameLabel = CardGames_nokiaMidletMerged.lookupText(28);
      this.menuIcons = new Image[7];
      for (int i = 0; i < this.menuIcons.length; i++)
      {
         this.menuIcons[i] = this.loadImageSafe(i + 6);
      }
      // 83 ms per frame, about 12 frames a second.
      this.frameDelay = 83;
      Card.instanceCount = 0;
      this.midlet.eventLog = "init ";
      this.midlet.playLog = "";
      this.midlet.volumeLog = "init ";
   }

   // whether the column fits above the bottom edge with the given face-down and face-up offsets
   private boolean canFit(int idx, int h1, int h2)
   {
      // Height starts at one card, 21 pixels, and stops at the first lifted card so a carried run
      // is not counted; with columns starting at y 50, the limit 110 keeps them on the 160-pixel
      // screen.
      int height = 21;
      for (int i = 0; i < this.tableau[idx].size(); i++)
      {
         Card c = (Card)this.tableau[idx].elementAt(i);
         if (c.lifted)
         {
            break;
         }
         height += c.faceUp ? h2 : h1;
      }
      return height <= 110;
   }

   // the button image holds two frames stacked vertically; 6 selects the lower one
   private void drawButtonImage(Graphics g, int x, int y, int anchor)
   {
      // Any frame value other than 6 shows the upper frame.
      g.setClip(x, y, this.buttonImage.getWidth(), this.buttonImage.getHeight() >> 1);
      g.drawImage(this.buttonImage, x, y - (anchor == 6 ? this.buttonImage.getHeight() >> 1 : 0), Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Draws the ready prompt on a black box 6 pixels wider than the text on each side, and the play
    * bar along the bottom with the play label centred and the menu label right-aligned inside it.
    */
   private void drawIntroBox(Graphics g)
   {
      g.setClip(0, 0, 128, 160);
      g.setColor(0);
      g.fillRect(64 - (g.getFont().stringWidth(readyPrompt) >> 1) - 6, 74, g.getFont().stringWidth(readyPrompt) + 12, lineHeight + 12);
      drawShadowText(g, readyPrompt, 64, 80, Graphics.HCENTER);
      // buttonAreaHeight doubles as a flag: updateGame sets it to -1 when select is pressed and
      // restores it as soon as play starts.
      int buttonY = 160 - buttonAreaHeight;
      int textY = buttonY + ((this.playButton.getHeight() - CardGameCanvas.font.getHeight()) >> 1);
      g.setClip(0, 0, 128, 160);
      this.playButton.paintAt(g, (128 - this.playButton.getWidth()) >> 1, buttonY);
      drawShadowText(g, playLabel, 64, textY, Graphics.HCENTER);
      drawShadowText(g, menuLabel, 120 - ((128 - this.playButton.getWidth()) >> 1), textY, Graphics.RIGHT);
   }

   /**
    * Draws the lower button frame at the bottom left (0), centre (1) or right (2); off the board
    * screen it draws the blinking marker instead.
    */
   private void drawMenuButton(Graphics g, int kind)
   {
      if (screen != 2)
      {
         this.paintBlinkBall(g);
         return;
      }
      switch (kind)
      {
         case 0:
            this.drawButtonImage(g, 2, 158 - this.buttonImage.getHeight() / 2, 6);
            return;
         case 1:
            this.drawButtonImage(g, (128 - this.buttonImage.getWidth()) / 2, 158 - this.buttonImage.getHeight() / 2, 6);
            return;
         case 2:
            this.drawButtonImage(g, 126 - this.buttonImage.getWidth(), 158 - this.buttonImage.getHeight() / 2, 6);
            break;
         default:
            break;
      }
   }

   /**
    * The cursor image is drawn 8 pixels right of the given x.
    */
   private void drawCursor(Graphics g, int col, int y)
   {
      g.setClip(0, 0, 128, 160);
      g.drawImage(this.cursorImage, col + 8, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Replaces the highlight with one frame around count cards from startIdx down. The face-up
    * spacing comes from the same shrinking loop as render, so the frame matches the drawn fan:
    * three cards at spacing 9 give 21 + 2 * 9 = 39 pixels. When the focused card is lifted, the
    * frame moves 3 pixels up and left.
    */
   private void showSelection(Card c, int pile, int startIdx, int count, boolean tracksFocus)
   {
      int rankedOffset = 9;
      int baseOffset = 3;
      boolean fits = false;
      while (!fits)
      {
         fits = true;
         if (!canFit(currentPile, baseOffset, rankedOffset))
         {
            fits = false;
            if (baseOffset > 2)
            {
               baseOffset--;
            }
            else if (rankedOffset > 3)
            {
               rankedOffset--;
            }
            else
            {
               fits = true;
            }
         }
      }
      int h = 21 + (count - 1) * rankedOffset;
      highlights.removeAllElements();
      highlights.insertElementAt(new CardLayout(this, c.posX - (focusedCard != null && focusedCard.lifted ? 3 : 0), c.posY - (focusedCard != null && focusedCard.lifted ? 3 : 0), pile, startIdx, 16, h, tracksFocus), 0);
   }

   /**
    * Draws text in the shared font with a dark copy one pixel below and one below-right, then the
    * text in near-white on top, and restores the caller's colour; the clip is reset to the full
    * screen.
    */
   private static void drawShadowText(Graphics g, String text, int x, int y, int anchor)
   {
      int color = g.getColor();
      g.setFont(font);
      g.setClip(0, 0, 128, 160);
      g.setColor(0);
      g.drawString(text, x, y + 1, Graphics.TOP | anchor);
      g.drawString(text, x + 1, y + 1, Graphics.TOP | anchor);
      g.setColor(0xfffffe);
      g.drawString(text, x, y, Graphics.TOP | anchor);
      g.setColor(color);
   }

   /**
    * One game step per frame. It fades highlights during play and leaves the ready box after
    * select. On the board screen it handles a menu request, starts the game sound once, counts
    * down the loading text and runs one queued action. It then advances flights, keeps carried
    * cards and the cursor consistent, detects a cleared board, and turns a confirmed win into a
    * score request for run.
    */
   private void updateGame(long timeDelta)
   {
      switch (mode)
      {
         case 0:
         {
            int index = 0;
            while (index < highlights.size())
            {
               CardLayout h = (CardLayout)highlights.elementAt(index);
               // A highlight stays while it is still fading or while it marks the run under the
               // cursor, and one that tracks focus goes once the focused card is lifted.
               h.fadeLevel += h.fadeStep;
               boolean keep = (h.fadeLevel < 12 || (h.tracksFocus && h.owner.currentCard == h.cardIndex
                     && h.owner.currentPile == h.pile && h.owner.tableMode))
                     && (h.owner.focusedCard == null || !h.owner.focusedCard.lifted || !h.tracksFocus);
               if (!keep)
               {
                  highlights.removeElementAt(index);
                  continue;
               }
               index++;
            }
            break;
         }
         case 1:
            // Select on the ready box switches to play in this same step.
            if (pendingSubmit)
            {
               buttonAreaHeight = -1;
            }
            if (buttonAreaHeight < 0)
            {
               mode = 0;
               pendingSubmit = false;
               buttonAreaHeight = playButton.getHeight();
            }
            break;
         default:
            break;
      }
      if (screen == 2)
      {
         if (this.menuRequested)
         {
            this.stopSounds();
            this.changeScreen(8);
            this.menuRequested = false;
            return;
         }
         if (!this.gameSoundPlayed)
         {
            this.render();
            try
            {
               this.playSound(0, 161, -1, false);
               this.gameSoundPlayed = true;
            }
            catch (IllegalStateException ignored)
            {
            }
         }
         if (this.splashActive)
         {
            this.splashTimeLeft -= timeDelta;
            if (this.splashTimeLeft < 0L)
            {
               this.splashActive = false;
            }
         }
         if (this.mode == 0 && !this.restoring)
         {
            this.frameCount += 1L;
            // Gaps of 500 ms or more between frames, such as a stopped loop, are not added to play
            // time.
            if (this.lastClickMs > 0L && (System.currentTimeMillis() - this.lastClickMs) < 500L)
            {
               this.gameTimeMs += System.currentTimeMillis() - this.lastClickMs;
            }
            this.lastClickMs = System.currentTimeMillis();
            final int prevPile = this.currentPile;
            int track = 0;
            // The key handler writes under the same lock, so a key is only taken from the ring
            // buffer when no write is in progress.
            synchronized (this)
            {
               if (!this.queueLocked && this.queueCount > 0)
               {
                  track = this.keyQueue[this.queueHead];
                  this.keyQueue[this.queueHead] = 0;
                  this.queueHead++;
                  this.queueCount--;
                  if (this.queueHead >= this.keyQueue.length - 1)
                  {
                     this.queueHead = 0;
                  }
               }
            }
            // Actions wait while cards fly to the foundations; a code read during a flight is
            // dropped.
            if (track != 0 && !this.animatingMove)
            {
               // Key 1 with nothing carried: from the columns it moves to the top row, and on the
               // top row with the stock focused it draws. Either way the focus ends on the stock.
               if (track == 1 && this.selectedCards.size() == 0)
               {
                  if (this.tableMode && (this.focusedCard == null || !this.focusedCard.lifted))
                  {
                     this.tableMode = false;
                  }
                  else if (this.focusPile == 0)
                  {
                     if (this.defaultDrawCount != this.drawCount)
                     {
                        this.drawCount = this.defaultDrawCount;
                     }
                     this.drawFromStock();
                  }
                  this.focusPile = 0;
               }
               else if (track == 4)
               {
                  if (!this.tryMoveSelected())
                  {
                     this.advanceFocus(2);
                  }
               }
               else if (track == 6)
               {
                  if (!this.tryMoveSelected())
                  {
                     this.advanceFocus(5);
                  }
               }
               else if (track == 2)
               {
                  // Up with a single carried card sends it to its foundation when it is next in
                  // sequence.
                  if (this.selectedCards.size() == 1)
                  {
                     final Card c1 = (Card)this.selectedCards.elementAt(0);
                     if (this.piles[2 + (c1.suitBase / 13)].size() == c1.rank)
                     {
                        this.animatingMove = true;
                        this.ignoreWaste = true;
                        this.moveCardToPile(c1, this.sourcePileCards);
                        this.ignoreWaste = false;
                        // Playing from a multi-card waste fan shrinks it, as in
                        // collectFinishedStacks.
                        if (this.sourcePileCards.equals(this.piles[1]) && this.drawCount > 1)
                        {
                           if (this.wasteCount == 1)
                           {
                              this.drawCount = 1;
                           }
                           else
                           {
                              this.wasteCount--;
                              if (this.tableMode)
                              {
                                 this.wasteCount++;
                              }
                           }
                        }
                        if (this.tableMode)
                        {
                           this.tableau[prevPile].removeElement(c1);
                        }
                        this.animatingMove = false;
                     }
                  }
                  else if (this.tableMode && this.selectedCards.size() == 0)
                  {
                     // Up with nothing carried extends the highlighted run one face-up card
                     // higher, or jumps to the top row when the card above is face down or there
                     // is none.
                     if (this.currentCard > 0)
                     {
                        Card above = (Card)this.tableau[this.currentPile].elementAt(this.currentCard - 1);
                        if (above.faceUp)
                        {
                           this.showSelection(above, this.currentPile, --this.currentCard, this.tableau[this.currentPile].size() - this.currentCard, true);
                        }
                        else
                        {
                           this.focusWaste();
                        }
                     }
                     else
                     {
                        this.focusWaste();
                     }
                  }
               }
               else if (track == 8)
               {
                  // Down moves the cursor one card lower in the run, and from the top row drops
                  // into the column below its pile, skipping face-down cards and highlighting the
                  // face-up run.
                  if (!this.tryMoveSelected())
                  {
                     if (this.tableMode)
                     {
                        if (this.currentCard < this.tableau[this.currentPile].size() - 1)
                        {
                           this.currentCard++;
                           Card below = (Card)this.tableau[this.currentPile].elementAt(this.currentCard);
                           if (below.faceUp && this.currentCard < this.tableau[this.currentPile].size() - 1)
                           {
                              this.showSelection(below, this.currentPile, this.currentCard, this.tableau[this.currentPile].size() - this.currentCard, true);
                           }
                        }
                     }
                     else
                     {
                        this.currentPile = this.focusPile + (this.focusPile > 1 ? 1 : 0);
                        this.tableMode = true;
                        if (this.tableau[this.currentPile].size() == 0)
                        {
                           this.advanceFocus(2);
                        }
                        this.currentCard = 0;
                        while (this.currentCard < this.tableau[this.currentPile].size() && !((Card)this.tableau[this.currentPile].elementAt(this.currentCard)).faceUp)
                        {
                           this.currentCard++;
                        }
                        if (this.currentCard < this.tableau[this.currentPile].size() - 1 && this.selectedCards.size() == 0)
                        {
                           this.showSelection((Card)this.tableau[this.currentPile].elementAt(this.currentCard), this.currentPile, this.currentCard, this.tableau[this.currentPile].size() - this.currentCard, true);
                        }
                     }
                  }
               }
               else if (track == -1)
               {
                  // Select in the columns saves an undo snapshot and picks up the run from the
                  // cursor to the end, though a rank 0 card under the cursor goes straight to its
                  // foundation; with a run carried it drops it. On the top row the stock draws, a
                  // rank 0 waste card goes to its foundation, another non-empty pile lends its top
                  // card for carrying, and anything else drops.
                  if (this.tableMode)
                  {
                     if (this.selectedCards.size() == 0)
                     {
                        this.sourcePile = this.currentPile;
                        this.snapshotState();
                        for (int cardIndex = this.currentCard; cardIndex < this.tableau[this.currentPile].size(); cardIndex++)
                        {
                           if (this.focusedCard.rank == 0)
                           {
                              this.moveCardToPile(this.focusedCard, this.tableau[this.currentPile]);
                              break;
                           }
                           Card card = (Card)this.tableau[this.currentPile].elementAt(cardIndex);
                           card.lifted = true;
                           this.selectedCards.addElement(card);
                           this.sourcePileCards = this.tableau[this.currentPile];
                           this.fromTopRow = false;
                           this.showSelection((Card)this.tableau[this.currentPile].elementAt(this.currentCard), this.currentPile, cardIndex, this.selectedCards.size(), false);
                        }
                     }
                     else
                     {
                        this.dropSelectedCards();
                     }
                  }
                  else if (this.focusPile == 0)
                  {
                     if (this.defaultDrawCount != this.drawCount)
                     {
                        this.drawCount = this.defaultDrawCount;
                     }
                     this.clearSnapshot();
                     this.drawFromStock();
                  }
                  else if (this.focusedCard != null && this.focusedCard.rank == 0)
                  {
                     if (this.focusPile == 1)
                     {
                        this.snapshotState();
                        this.moveCardToPile(this.focusedCard, this.piles[1]);
                        if (this.wasteCount == 1)
                        {
                           this.drawCount = 1;
                        }
                        else
                        {
                           this.wasteCount--;
                        }
                     }
                  }
                  else if (this.selectedCards.size() == 0 && this.piles[this.focusPile].size() > 0)
                  {
                     this.snapshotState();
                     final Card c1 = this.focusedCard;
                     this.fromTopRow = true;
                     c1.lifted = true;
                     this.selectedCards.addElement(this.focusedCard);
                     this.sourcePileCards = this.piles[this.focusPile];
                     if (this.drawCount > 1 && this.wasteCount == 1)
                     {
                        this.drawCount = 1;
                     }
                  }
                  else
                  {
                     this.dropSelectedCards();
                  }
               }
               else if (track == 10)
               {
                  // Key 0 drops any carry and starts collecting every playable card to the
                  // foundations.
                  if (this.defaultDrawCount != this.drawCount)
                  {
                     this.drawCount = this.defaultDrawCount;
                  }
                  if (this.selectedCards.size() > 0)
                  {
                     this.dropSelectedCards();
                  }
                  this.animatingMove = this.collectFinishedStacks();
                  this.undoable = false;
               }
               else if (track == -2 && this.savedTableau != null)
               {
                  // Undo restores the last snapshot.
                  this.restoreSnapshot();
               }
            }
            // While flying, each card moves one quarter step per frame; when the list is empty
            // another collection pass runs, so chains of cards go up in turns.
            if (this.animatingMove)
            {
               if (this.animatingCards.size() > 0)
               {
                  int i = 0;
                  while (i < this.animatingCards.size())
                  {
                     final Card c1 = (Card)this.animatingCards.elementAt(i);
                     c1.drawX += c1.stepX;
                     c1.drawY += c1.stepY;
                     boolean stillFlying;
                     // After four steps flightStep becomes -1, which marks the card as landed; render
                     // then draws the foundation from the topmost landed card upward.
                     if (++c1.flightStep == 4)
                     {
                        c1.flightStep = -1;
                        stillFlying = false;
                     }
                     else
                     {
                        stillFlying = true;
                     }
                     if (!stillFlying)
                     {
                        this.animatingCards.removeElementAt(i);
                        continue;
                     }
                     i++;
                  }
               }
               else
               {
                  this.animatingMove = this.collectFinishedStacks();
               }
               if (!this.animatingMove)
               {
                  this.updateFlags();
               }
               return;
            }
            // A carried run follows the cursor: when the column changed this frame, its cards move
            // from the old column to the end of the new one.
            if (prevPile != this.currentPile && this.selectedCards.size() > 0)
            {
               for (int i = 0; i < this.selectedCards.size(); i++)
               {
                  this.tableau[prevPile].removeElement(this.selectedCards.elementAt(i));
                  this.tableau[this.currentPile].addElement(this.selectedCards.elementAt(i));
               }
            }
            // With nothing carried, every column end is turned face up.
            if (this.selectedCards.size() == 0)
            {
               for (int i = 0; i < this.tableau.length; i++)
               {
                  if (this.tableau[i].size() > 0)
                  {
                     ((Card)this.tableau[i].elementAt(this.tableau[i].size() - 1)).setFaceUp(true);
                  }
               }
            }
            this.focusedCard = null;
            if (this.tableau[this.currentPile].size() > 0)
            {
               this.currentCard = Math.min(this.tableau[this.currentPile].size() - 1, this.currentCard);
               // The cursor never rests on a face-down card; it moves down to the first face-up
               // one.
               while (!((Card)this.tableau[this.currentPile].elementAt(this.currentCard)).faceUp)
               {
                  this.currentCard++;
               }
               if (this.tableMode)
               {
                  this.focusedCard = (Card)this.tableau[this.currentPile].elementAt(this.currentCard);
               }
            }
            if (!this.tableMode && this.piles[this.focusPile].size() > 0)
            {
               this.focusedCard = (Card)this.piles[this.focusPile].elementAt(this.piles[this.focusPile].size() - 1);
            }
            this.updateFlags();
            // The board is cleared when stock, waste and every column are empty; the game is then
            // saved and the won box shown.
            final boolean finished = this.stockEmpty && this.tableauEmpty;
            if (finished)
            {
               this.saveState();
               this.playSound(0, 162, 1, false);
               this.mode = 2;
            }
         }
         // Confirming the win marks the game won, forgets the stored game and restores the chosen
         // draw count before run computes the score on its next pass.
         if (this.winRequested)
         {
            this.gameWon = true;
            this.winRequested = false;
            this.loadedOk = false;
            if (this.defaultDrawCount != this.drawCount)
            {
               this.drawCount = this.defaultDrawCount;
            }
            this.clearSavedState();
            this.started = false;
            scoreRequested = true;
            this.menuSoundPlayed = false;
         }
      }
   }

}
