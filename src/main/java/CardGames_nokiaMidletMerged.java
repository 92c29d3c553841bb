/*
 * Hosts the card game canvas and gives it sound, a stored high score table, stored settings,
 * packed resources and random numbers. The first startApp loads the packed /res.raw file, the
 * score table and the settings from record stores, then builds the canvas. Later startApp and
 * pauseApp calls only notify that canvas. Sounds live in parallel per-slot arrays keyed by sound
 * id, and each slot opens its stream and player on first use. Adding a high score shows the name
 * box and blocks in waitForInput until commandAction records the user's choice; scores and
 * settings are each written back as a single record per store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import cardgames.assets.text.locale.strings.StringTable;

public class CardGames_nokiaMidletMerged extends MIDlet
  implements CommandListener, PlayerListener
{
  /**
   * While false, the next command of any kind closes optionList and resumes the canvas, then sets
   * this back to true.
   */
  protected boolean idle = true;
  private TextBox nameBox;
  private CardGameCanvas gameCanvas;
  private static String[] soundExtensions;
  private static String[] soundMimeTypes;
  /**
   * Parallel arrays: index i in each describes the same sound slot. capacity is their length and
   * soundCount is the number of slots in use.
   */
  private Player[] players;
  private InputStream[] soundStreams;
  private int[] soundTypes;
  private short[] soundIds;
  private short[] playCounts;
  private boolean[] loops;
  private int[] soundSizes;
  /**
   * Id of the sound most recently loaded, or -1 before any. playSound releases it when a different
   * id is requested.
   */
  private int lastSoundId = -1;
  private int capacity;
  private int soundCount;
  private int playingCount;
  private int mediaTime;
  private int totalSize;
  private boolean rewindOnPlay;
  private boolean syncFlag;
  /**
   * Trace strings that the sound code builds up from short markers.
   */
  public String eventLog = new String();
  public String volumeLog;
  public String playLog;
  private Command okCommand;
  protected boolean paused;

  /**
   * Marks the game paused and tells the canvas it is hidden, then reports the paused state to the
   * application manager.
   */
  public void pauseApp()
  {
    if (this.gameCanvas != null) {
      this.paused = true;
      this.gameCanvas.hideNotify();
    }
    notifyPaused();
  }

  /**
   * Before the canvas exists, nothing is shown.
   */
  private void showScreen(Displayable screen)
  {
    if (this.gameCanvas != null)
      this.gameCanvas.showDisplayable(screen);
  }

  /**
   * Sets up five empty sound slots and the sound flags; of the arguments, only the third is kept,
   * as mediaTime. ready must be true for playSound to release the previous sound and stop the
   * others before a new one starts.
   */
  public final void initGame(int paramInt1, boolean paramBoolean1, int paramInt2, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4, boolean paramBoolean5)
  {
    resizeArrays(5);

    this.mediaTime = paramInt2;
    this.rewindOnPlay = true;
    this.syncFlag = true;
    this.ready = true;
  }

  /**
   * Continues only when channel is below 1 and mediaActive is true. It then finds or claims a
   * slot, opens the resource by trying each extension, creates the player, prefetches it, sets the
   * loop count and volume, rewinds if asked and starts it. Loading failures return silently; later
   * failures only add to playLog and playback goes on.
   */
  public final void playSound(int channel, int soundId, int loopCount, boolean loop, int volume)
  {
    if ((channel == 0) && (!this.mediaActive)) return; if ((channel >= 1) || (!this.mediaActive)) {
      return;
    }if (this.ready) {
      // Frees the previous player before a different id is loaded.
      if ((this.lastSoundId != soundId) && 
        (this.lastSoundId != -1)) {
        releaseSound(this.lastSoundId);
      }
      stopAllSounds();
    }
    this.playLog = "ps2";
    int i;
    try
    {
      // A new id takes the first slot whose id is 0 or less, or else a new slot at the end, and
      // the arrays grow by 5 when full. For example, with capacity 5 and all 5 slots in use, a
      // sixth id grows the arrays to 10 and takes slot 5.
      if ((i = indexOfSound(soundId)) == -1) {
        int j = 0;

        while ((j < this.soundCount) && (this.soundIds[j] > 0)) {
          j++;
        }
        if (j == this.soundCount) {
          if (this.soundCount == this.capacity)
          {
            resizeArrays(this.capacity + 5);
          }

          this.soundCount += 1;
        }
        i = j;

        this.soundIds[i] = ((short)soundId);
        this.playCounts[i] = 0;
      }

      if (this.soundStreams[i] == null) {
        // try each known audio format until a matching resource exists
        for (int j = 0; j < soundExtensions.length; j++)
        {
          // For example, id 26 with the first extension asks for "/_1A.mid". soundTypes keeps the
          // matching index so that the mime type at the same index is used.
          this.soundStreams[i] = getClass().getResourceAsStream(buildResourceName(soundId, soundExtensions[j]));

          if (this.soundStreams[i] != null) {
            this.soundTypes[i] = j;
            break;
          }

        }

        // If no extension matched, the id has no sound to play.
        if (this.soundStreams[i] == null) {
          return;
        }
        this.soundStreams[i].reset();
      }
      if (this.players[i] == null) {
        // A player is created once per slot and reused on later plays of the same id.
        this.players[i] = Manager.createPlayer(this.soundStreams[i], soundMimeTypes[this.soundTypes[i]]);

        this.players[i].addPlayerListener(this);
      }

      this.playLog += "LP";
      this.lastSoundId = soundId;
    }
    catch (MediaException localMediaException1)
    {
      return;
    }
    catch (IOException localIOException) {
      return;
    }
    try {
      this.players[i].prefetch();
    } catch (MediaException localMediaException2) {
      localMediaException2.printStackTrace();
    }

    this.loops[i] = loop;
    this.players[i].setLoopCount(loopCount);
    try
    {
      // The volume is set only when it differs, followed by a 250 ms pause. A player without a
      // VolumeControl throws a NullPointerException here, which is caught as a RuntimeException
      // and logged, and playback continues.
      if (((VolumeControl)this.players[i].getControl("VolumeControl")).getLevel() != volume) {
        ((VolumeControl)this.players[i].getControl("VolumeControl")).setLevel(volume);

        Thread.sleep(250L);
      }
    } catch (RuntimeException localRuntimeException) {
      localRuntimeException.printStackTrace();
      this.playLog = "playsound volume fehler";
    }
    catch (InterruptedException localInterruptedException2)
    {
    }

    // rewindOnPlay is set by initGame, so each play starts from the beginning rather than where it
    // last stopped.
    if (this.rewindOnPlay) {
      try {
        this.players[i].setMediaTime(0L);
      }
      catch (MediaException localMediaException4)
      {
      }
    } try {
      this.players[i].start();
      Thread.sleep(30L);
      // Only starts that did not throw are counted.
      this.playCounts[i] += 1;
    } catch (MediaException localMediaException3) {
      this.playLog += " x";
    } catch (InterruptedException localInterruptedException1) {
      localInterruptedException1.printStackTrace();
    }

    this.playLog += " end";
  }

  /**
   * Stops every loaded player among the slots in use; the players keep their slots and can be
   * started again.
   */
  public final void stopAllSounds() {
    for (int i = 0; i < this.soundCount; i++)
      if (this.players[i] != null)
        try {
          this.players[i].stop();
        }
        catch (MediaException localMediaException)
        {
        }
  }

  /**
   * A player is stopped when the audio device is lost and started again when it comes back. Errors
   * only add a marker to eventLog.
   */
  public void playerUpdate(Player paramPlayer, String paramString, Object paramObject)
  {
    if (paramString.equals("deviceUnavailable")) {
      this.volumeLog += " un";
      try {
        paramPlayer.stop();
      } catch (MediaException localMediaException1) {
        localMediaException1.printStackTrace();
      }
    }

    if (paramString.equals("deviceAvailable")) {
      this.volumeLog += " av";
      try {
        paramPlayer.start();
      } catch (MediaException localMediaException2) {
        localMediaException2.printStackTrace();
      }
    }

    if (paramString.equals("error"))
      this.eventLog += " err";
  }

  /**
   * Closes the player of soundId and drops its stream but leaves the id in its slot. The next
   * playSound of that id therefore reuses the same slot and reopens the resource. Unknown ids are
   * ignored.
   */
  public final void releaseSound(int soundId)
  {
    this.playLog += " ul";
    int i;
    if ((i = indexOfSound(soundId)) != -1) {
      try {
        if (this.players[i] != null) {
          int j = 0;
          // Only a prefetched or started player decrements playingCount.
          switch (this.players[i].getState()) {
          case Player.PREFETCHED:
          case Player.STARTED:
            this.playingCount -= 1;
          }

          this.totalSize -= this.soundSizes[i];

          this.players[i].close();
          this.players[i] = null;
          this.volumeLog += " d";
        }

        this.soundSizes[i] = 0;
        this.soundStreams[i] = null;
        this.volumeLog += " ule";
      } catch (RuntimeException localRuntimeException) {
        this.volumeLog += " gr";
      }
    }
  }

  /**
   * Replaces every per-slot array with one of length paramInt and copies the first soundCount
   * entries, so paramInt must be at least soundCount. capacity follows the new length.
   */
  private void resizeArrays(int paramInt) {
    Player[] arrayOfPlayer = this.players;
    boolean[] arrayOfBoolean = this.loops;
    short[] arrayOfShort1 = this.soundIds;
    short[] arrayOfShort2 = this.playCounts;
    InputStream[] arrayOfInputStream = this.soundStreams;
    int[] arrayOfInt1 = this.soundTypes;
    int[] arrayOfInt2 = this.soundSizes;

    this.players = new Player[paramInt];
    this.soundIds = new short[paramInt];
    this.loops = new boolean[paramInt];
    this.playCounts = new short[paramInt];
    this.soundStreams = new InputStream[paramInt];
    this.soundTypes = new int[paramInt];
    this.soundSizes = new int[paramInt];
    if (arrayOfPlayer != null) {
      System.arraycopy(arrayOfPlayer, 0, this.players, 0, this.soundCount);
      System.arraycopy(arrayOfBoolean, 0, this.loops, 0, this.soundCount);
      System.arraycopy(arrayOfShort1, 0, this.soundIds, 0, this.soundCount);
      System.arraycopy(arrayOfShort2, 0, this.playCounts, 0, this.soundCount);
      System.arraycopy(arrayOfInputStream, 0, this.soundStreams, 0, this.soundCount);
      System.arraycopy(arrayOfInt1, 0, this.soundTypes, 0, this.soundCount);
      System.arraycopy(arrayOfInt2, 0, this.soundSizes, 0, this.soundCount);
    }

    this.capacity = paramInt;
  }

  /**
   * Linear search over the slots in use; returns -1 when the id is absent.
   */
  private int indexOfSound(int soundId) {
    int i = 0;
    while ((i < this.soundCount) && (this.soundIds[i] != soundId)) {
      i++;
    }
    if (i < this.soundCount)
    {
      return i;
    }
    return -1;
  }
  private boolean ready;
  private String playerName;
  /**
   * Number of valid high score entries, from 0 to 5. The five parallel arrays below hold the name,
   * score and date parts at the same index, with the best score first.
   */
  public int entryCount;
  public String[] names;
  public int[] scores;
  public String[] years;
  public String[] days;
  public String[] months;
  private String scoreStoreName;
  private String optionsStoreName;
  private Command exitCommand;
  private Hashtable settings = new Hashtable();
  public boolean soundEnabled;
  public boolean mediaActive;
  private List optionList;
  private static String resourcePath;

  /**
   * Length of the entry found by the last seekResource call.
   */
  private static int dataSize;

  /**
   * Contents of /res.raw after its 4-byte length prefix: a count byte, then 10-byte index entries,
   * then the data the offsets point into. It is null when the file could not be read.
   */
  private static byte[] resourceData;

  /**
   * Seed for randomBelow, taken from the clock when the class loads.
   */
  private static long randomSeed;

  static
  {
    System.gc();
    randomSeed = System.currentTimeMillis();
    soundExtensions = new String[] { "mid", "wav", "amr", "mmf", "spf", "mp3" };
    soundMimeTypes = new String[] { "audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3" };
  }

  /**
   * Empties the score table and the player name; the arrays hold five entries each.
   */
  private void resetLists()
  {
    this.playerName = "";
    this.names = new String[5];
    this.years = new String[5];
    this.days = new String[5];
    this.months = new String[5];
    this.scores = new int[5];
    this.entryCount = 0;
  }

  /**
   * Returns the index of the first entry with a lower score, so an equal score goes after the
   * existing ones. For example, scores 50, 40, 30 with a score of 40 give 2. A full table with no
   * lower entry gives 5.
   */
  private int findEntrySlot(int score) {
    int i = 0; for (; (i < this.entryCount) && (score <= this.scores[i]); i++);
    return i;
  }

  /**
   * Asks for a name only when the score would reach the top five. Once the name is confirmed, the
   * score takes its slot, later entries move down, a full table drops its fifth entry, and the
   * table is saved. The result is 3 in every case.
   */
  public final int insertScore(int paramInt, String[] dateParts)
  {
    if (findEntrySlot(paramInt) < 5) {
      if (waitForInput(null)) {
        String str = this.playerName;
        // paramInt is reused below as the slot index, so the score is kept in i.
        int i = paramInt;

        if ((paramInt = findEntrySlot(paramInt)) != 5) {
          if (this.entryCount < 5) {
            this.entryCount += 1;
          }
          // For example, with a full table and slot 1, entries 1 to 3 move to 2 to 4 and the old
          // entry 4 is lost.
          for (int j = this.entryCount - 1; j > paramInt; j--) {
            this.names[j] = this.names[(j - 1)];
            this.scores[j] = this.scores[(j - 1)];
            this.years[j] = this.years[(j - 1)];
            this.days[j] = this.days[(j - 1)];
            this.months[j] = this.months[(j - 1)];
          }
          this.scores[paramInt] = i;
          this.names[paramInt] = str;
          // The array must hold at least three strings: year, day and month.
          this.years[paramInt] = dateParts[0];
          this.days[paramInt] = dateParts[1];
          this.months[paramInt] = dateParts[2];
        }

        byte[] arrayOfByte = serializeScores();
        writeRecord(this.scoreStoreName, arrayOfByte);
      }
    }

    return 3;
  }

  /**
   * Format: entry count, then per entry name, score, year, day, month, then the last player
   * name. A truncated record resets the lists.
   */
  private void readScores(DataInputStream paramDataInputStream)
  {
    try {
      // A null stream, from a missing store, leaves the lists as resetLists made them.
      if (paramDataInputStream != null) {
        this.entryCount = paramDataInputStream.readInt();
        for (int i = 0; i < this.entryCount; i++) {
          this.names[i] = paramDataInputStream.readUTF();
          this.scores[i] = paramDataInputStream.readInt();
          this.years[i] = paramDataInputStream.readUTF();
          this.days[i] = paramDataInputStream.readUTF();
          this.months[i] = paramDataInputStream.readUTF();
        }
        this.playerName = paramDataInputStream.readUTF();
      }
    } catch (IOException localIOException) {
      resetLists();
    }
  }

  /**
   * Writes the table in the same order readScores reads it; returns null only if the stream
   * throws.
   */
  private byte[] serializeScores() {
    try {
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
      localDataOutputStream.writeInt(this.entryCount);
      for (int i = 0; i < this.entryCount; i++) {
        localDataOutputStream.writeUTF(this.names[i]);
        localDataOutputStream.writeInt(this.scores[i]);
        localDataOutputStream.writeUTF(this.years[i]);
        localDataOutputStream.writeUTF(this.days[i]);
        localDataOutputStream.writeUTF(this.months[i]);
      }
      // A null player name is stored as an empty string so readScores can always read the trailing
      // field.
      localDataOutputStream.writeUTF(this.playerName != null ? this.playerName : "");
      return localByteArrayOutputStream.toByteArray();
    } catch (IOException localIOException) {
    }
    return null;
  }

  public CardGames_nokiaMidletMerged()
  {
    this.volumeLog = new String();
    this.playLog = new String();
  }

  /**
   * For example, id 255 with "wav" gives "/_FF.wav".
   */
  public static final String buildResourceName(int id, String extension) {
    return "/" + '_' + Integer.toHexString(id).toUpperCase() + "." + extension;
  }

  public static String lookupText(int id)
  {
    return StringTable.lookup(id);
  }

  public static String lookupFormattedText(int id, String[] args)
  {
    return StringTable.lookupFormatted(0, args);
  }

  /**
   * A null value removes the key. With write set, the whole table is saved as a count followed by
   * key and value strings, the format startApp reads back. If the write fails, only the change in
   * memory remains.
   */
  public final void putSetting(String key, String value, boolean write)
  {
    if (value == null) {
      this.settings.remove(key);
    } else {
      this.settings.put(key, value);
    }if (write)
      try {
        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
        localDataOutputStream.writeInt(this.settings.size());
        if (!this.settings.isEmpty()) {
          Enumeration localEnumeration1 = this.settings.keys();
          Enumeration localEnumeration2 = this.settings.elements();
          while (localEnumeration1.hasMoreElements()) {
            localDataOutputStream.writeUTF((String)localEnumeration1.nextElement());
            localDataOutputStream.writeUTF((String)localEnumeration2.nextElement());
          }
        }
        writeRecord(this.optionsStoreName, localByteArrayOutputStream.toByteArray());
      } catch (IOException localIOException) {
      }
  }

  public final String getSetting(String key) {
    return (String)this.settings.get(key);
  }

  /**
   * Stores the bytes as a string under "_" plus the id, so id 7 goes under "_7", converted with
   * the platform default encoding. The write flag is not passed on, so the record is saved only by
   * a later putSetting with write set.
   */
  public final void putBytes(int id, byte[] bytes, boolean write) {
    putSetting("_" + id, bytes == null ? null : new String(bytes), false);
  }

  /**
   * Reverses putBytes using the same key; returns null when nothing is stored.
   */
  public final byte[] getBytes(int id)
  {
    String str;
    if ((str = (String)this.settings.get("_" + id)) != null)
      return str.getBytes();
    return null;
  }

  /**
   * Store names are cut to 32 characters, the record store name limit. Returns the first record
   * enumerated, or null when the store is missing, empty or throws.
   */
  private static byte[] readRecord(String storeName) {
    if (storeName.length() > 32)
      storeName = storeName.substring(0, 32);
    try
    {
      RecordStore localRecordStore;
      RecordEnumeration localRecordEnumeration = (localRecordStore = RecordStore.openRecordStore(storeName, false)).enumerateRecords(null, null, false);

      if (localRecordEnumeration.hasNextElement()) {
        byte[] arrayOfByte = localRecordEnumeration.nextRecord();
        localRecordStore.closeRecordStore();
        return arrayOfByte;
      }

      localRecordStore.closeRecordStore();
    } catch (RecordStoreException localRecordStoreException) {
    }
    return null;
  }

  /**
   * Returns null when there is no record; readScores and startApp treat that as no saved data.
   */
  private DataInputStream openRecordInput(String storeName) {
    byte[] arrayOfByte;
    if ((arrayOfByte = readRecord(storeName)) != null) {
      return new DataInputStream(new ByteArrayInputStream(arrayOfByte));
    }
    return null;
  }

  /**
   * Keeps one record per store: it notes the id of an existing record, adds the new data, and only
   * then deletes the old record. A failed add therefore leaves the previous data in place. Errors
   * are swallowed after the store is closed.
   */
  private void writeRecord(String storeName, byte[] data)
  {
    if (storeName.length() > 32)
      storeName = storeName.substring(0, 32);
    RecordStore localRecordStore = null;
    try {
      localRecordStore = RecordStore.openRecordStore(storeName, true);
      int i = -1;
      if (localRecordStore.getNumRecords() > 0) {
        RecordEnumeration localRecordEnumeration = localRecordStore.enumerateRecords(null, null, false);

        i = localRecordEnumeration.nextRecordId();
        localRecordEnumeration.destroy();
      }
      // the new record is added before the old one is deleted
      localRecordStore.addRecord(data, 0, data.length);

      if (i != -1) {
        localRecordStore.deleteRecord(i);
      }

      localRecordStore.closeRecordStore();
    }
    catch (ArrayIndexOutOfBoundsException localArrayIndexOutOfBoundsException) {
      try {
        if (localRecordStore != null)
          localRecordStore.closeRecordStore();
      } catch (RecordStoreException localRecordStoreException1) {
      }
    }
    catch (RecordStoreException localRecordStoreException2) {
      try {
        if (localRecordStore != null)
          localRecordStore.closeRecordStore();
      } catch (RecordStoreException localRecordStoreException3) {
      }
    }
  }

  /**
   * Reads a 4-byte length followed by that many bytes. Any failure, including a missing resource,
   * gives null. owner's class is used only to look up the resource by its absolute path.
   */
  private static byte[] readResource(Object owner, String path)
  {
    try {
      DataInputStream localDataInputStream = new DataInputStream(owner.getClass().getResourceAsStream(path));

      int i = localDataInputStream.readInt();
      System.gc();

      byte[] arrayOfByte = new byte[i];
      localDataInputStream.readFully(arrayOfByte);
      localDataInputStream.close();

      return arrayOfByte;
    } catch (Throwable localThrowable) {
    }
    return null;
  }

  /**
   * Opens the packed data, either from the cached copy or by reading the resource and skipping its
   * length prefix, then walks the index until it finds an entry for id. The stream is then moved
   * past the remaining index entries plus the entry's offset, and dataSize is set to the entry's
   * length. Returns null when id is not in the index.
   */
  private static InputStream seekResource(int id) {
    try {
      DataInputStream localDataInputStream;
      if (resourceData != null) {
        localDataInputStream = new DataInputStream(new ByteArrayInputStream(resourceData));
      } else {
        localDataInputStream = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));

        localDataInputStream.skip(4L);
      }

      // The first byte is the number of index entries.
      int i = localDataInputStream.read() & 0xFF;

      int j = 0;
      int k;
      int m;
      int n;
      // index entries: id byte, one unused byte, offset and length
      do
      {
        k = localDataInputStream.readByte() & 0xFF;
        localDataInputStream.readByte();
        m = localDataInputStream.readInt();
        n = localDataInputStream.readInt();
      }
      while ((++j < i) && (id != k));

      if (id != k) return null;

      // For example, with 4 entries and a match on the first, the 3 remaining entries of 10 bytes
      // are skipped, then the offset.
      localDataInputStream.skip((i - j) * 10 + m);
      dataSize = n;

      return localDataInputStream;
    } catch (IOException localIOException) {
    }
    return null;
  }

  /**
   * With the cached copy, the index is read in place, and each entry's offset and length are
   * assembled as big-endian ints. k ends just past the last entry read.
   */
  public static synchronized byte[] loadResource(int id) {
    try {
      if (resourceData != null) {
        int i = resourceData[0] & 0xFF;
        int j = 0;
        int k = 1;
        int m;
        int n;
        int i1;
        // each 10-byte index entry holds the id, an unused byte, the offset and the length
        do {
          m = resourceData[k] & 0xFF;
          n = (resourceData[(k + 2)] & 0xFF) << 24 | (resourceData[(k + 3)] & 0xFF) << 16 | (resourceData[(k + 4)] & 0xFF) << 8 | resourceData[(k + 5)] & 0xFF;

          i1 = (resourceData[(k + 6)] & 0xFF) << 24 | (resourceData[(k + 7)] & 0xFF) << 16 | (resourceData[(k + 8)] & 0xFF) << 8 | resourceData[(k + 9)] & 0xFF;

          j++; k += 10;
        }
        while ((j < i) && (id != m));
        if (id != m) {
          return null;
        }
        byte[] arrayOfByte = new byte[i1];
        // For example, with 3 entries and a match on the second, k is 21 after the loop. Adding (3
        // - 2) * 10 reaches 31, the first byte after the index, and the entry's offset is added to
        // that.
        System.arraycopy(resourceData, k + ((i - j) * 10 + n), arrayOfByte, 0, i1);

        return arrayOfByte;
      }

      // Without the cached copy the data is streamed; a missing id gives null, as above.
      DataInputStream localDataInputStream = (DataInputStream)seekResource(id);
      if (localDataInputStream == null) {
        return null;
      }
      // dataSize was set by the seekResource call just made; both run under this synchronized
      // method, so no other lookup changes it in between.
      byte[] arrayOfByte = new byte[dataSize];
      localDataInputStream.readFully(arrayOfByte);
      localDataInputStream.close();

      return arrayOfByte;
    } catch (IOException localIOException) {
    }
    return null;
  }

  /**
   * Linear congruential step. Bits 16 to 31 of the new seed give a value from 0 to 65535, which is
   * scaled into 0 to n - 1. For example, 32768 with n of 52 gives 26, and an n of 0 gives 0.
   */
  public static int randomBelow(int n) {
    long l1 = randomSeed * 1091289595L + 2542161L;
    randomSeed = l1;
    long l2 = (l1 >> 16) & 0xFFFFL;
    return (int)(l2 * n / 65536L);
  }

  /**
   * Fills the name box with the last name and shows it, then polls every 250 ms until
   * commandAction sets userChoice. Returns true for choices 1 and 2, which are set when a name is
   * confirmed, and false if the wait is interrupted.
   */
  private boolean waitForInput(Alert paramAlert) {
    this.userChoice = 0;

    this.nameBox.setString(this.playerName != null ? this.playerName : "");
    Display.getDisplay(this);
    showScreen(this.nameBox);
    try
    {
      // wait until commandAction stores the user's choice
      while (this.userChoice == 0) {
        Thread.sleep(250L);
      }
    }
    catch (InterruptedException localInterruptedException) {
      return false;
    }

    if (this.userChoice < 3) {
      return true;
    }

    return false;
  }

  /**
   * Later calls only notify the existing canvas. The first call sets the store names, loads the
   * packed resources, scores and settings, then builds, configures and resumes the canvas.
   */
  public void startApp()
  {
    if (this.gameCanvas != null) {
      this.paused = true;
      this.gameCanvas.showNotify();
    } else {
      this.scoreStoreName = "ESRSHS";
      this.optionsStoreName = "ESRSAD";

      String str = "/res.raw";
      this.resourceData = null;
      System.gc();

      resourcePath = str;
      // Loads the whole packed file into memory so loadResource can index it directly. If that
      // fails, resourceData stays null and lookups stream from resourcePath.
      this.resourceData = readResource(str, str);

      // names is null only before resetLists has run, so the name box, scores and settings are set
      // up once.
      if (this.names == null) {
        this.nameBox = new TextBox(StringTable.lookup(16), this.playerName, 10, TextField.ANY);

        this.okCommand = new Command(StringTable.lookup(35), Command.OK, 0);
        this.nameBox.addCommand(this.okCommand);
        this.nameBox.setCommandListener(this);
        resetLists();readScores(openRecordInput(this.scoreStoreName));
        try
        {
          DataInputStream localDataInputStream;
          if ((localDataInputStream = openRecordInput(this.optionsStoreName)) != null) {
            // The settings record holds a count followed by key and value pairs, as putSetting
            // writes them.
            int i = localDataInputStream.readInt();
            for (int j = 0; j < i; j++)
              this.settings.put(localDataInputStream.readUTF(), localDataInputStream.readUTF());
          }
        }
        catch (IOException localIOException) {
        }
      }
      this.loaded = false;
      try
      {
        if (false) {
          throw (IOException) null;
        }
        this.gameCanvas = new CardGameCanvas(this);
      } catch (IOException localIOException1) {
        return;
      }

      Display.getDisplay(this);
      this.exitCommand = new Command(StringTable.lookup(49), Command.CANCEL, 10);

      this.gameCanvas.loadSettings();
      this.gameCanvas.resume();
    }
  }

  /**
   * OK, or a null command, takes the entered name cut to 12 characters. A name under 3 characters
   * shows an alert and leaves userChoice at 0, so waitForInput keeps waiting. A valid name sets
   * userChoice to 2 for OK and 1 for a null command. The exit command ends the application.
   */
  public void commandAction(Command paramCommand, Displayable paramDisplayable)
  {
    if ((paramCommand == null) || (paramCommand == this.okCommand)) {
      String str = this.nameBox.getString();
      if (str.length() > 12) {
        str = str.substring(0, 12);
      }
      this.playerName = str;

      if (this.playerName.length() < 3) {
        showScreen(new Alert("\n", StringTable.lookup(22), null, AlertType.INFO));
      }
      else
      {
        if (paramCommand == this.okCommand)
        {
          this.userChoice = 2;
        }
        else
        {
          this.userChoice = 1;
        }
      }
    }
    else if (paramCommand == null)
    {
      this.userChoice = 3;
    }
    else if (paramCommand == this.exitCommand) {
      try {
        destroyApp(true);
        notifyDestroyed();
      }
      catch (Exception localException)
      {
      }
    }

    if (!this.idle) {

      this.idle = true;
      this.optionList.isSelected(0);
      this.optionList = null;
      this.gameCanvas.resume();
    }
  }

  /**
   * Requires the canvas to exist. It pauses the canvas and saves its settings before ending.
   */
  public void destroyApp(boolean paramBoolean)
  {
    this.gameCanvas.pause();
    this.gameCanvas.saveSettings();
    notifyDestroyed();
  }

  private boolean loaded;
  private int userChoice;
}
