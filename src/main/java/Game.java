import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The game: loads the data and the level, runs the frame loop, moves the camera, draws the level,
 * the HUD and the messages, and holds the game state that the actors read.
 */
final class Game extends Engine implements Runnable {
  /**
   * The hero.
   */
  static Actor player;
  /**
   * The world mode: 0 normal, 2 no triggers, 3 frozen, 5 the hero's entrance, 7 cinematic.
   */
  static int mode;
  static int previousMode;
  /**
   * The screen state: 14 while the level is played.
   */
  static int gameState = 14;
  static int nextState;
  static int transitionType;
  static int transitionFrames;
  /**
   * Non-zero while an overlay stops the play.
   */
  static int overlayState;
  // The scrolling text: its text, layout, line height and whether it must be laid out again.
  static boolean introPending;
  static int[] introLayout;
  static String introStart;
  static String previousResource;
  static int rowHeight;
  /**
   * Extra pixels between the lines of a text.
   */
  static int lineSpacing = 4;
  static int counter;
  static UnitType[] spriteSheets;
  static Animation previewSprite;
  static boolean scrollLocked;
  static int scrollLimit;
  static boolean cinematic;
  static PositionedValue spawnPoint = new PositionedValue();
  static PositionedValue waypoint = new PositionedValue();
  /**
   * The view's top-left corner in the level, in fixed point.
   */
  static PositionedValue camera = new PositionedValue();
  static Actor focusActor;
  static Actor cameraOverride;
  static int progress;
  static int coins;
  static int totalKills;
  // The battle zone the hero is in, -1 when none.
  static int battleZoneId = -1;
  static Actor battleZoneActor;
  static int battleZoneMin;
  static int battleZoneMax;
  static int lastBattleZone = -1;
  static boolean battleZoneDone;
  static int zoneWidth;
  static int zoneHeight;
  /**
   * The hero's limits in fixed point; reverseScroll tells which of them the level scrolls toward.
   */
  static int leftLimit;
  static int rightLimit;
  static boolean reverseScroll;
  static boolean inPit;
  static int nextActorId = 10000;
  /**
   * The lives a game starts with.
   */
  static final int LIVES = 3;
  static int levelIndex;
  static int currentMap;
  static int[] mapIds = {-1};
  static int[][] attackTable = new int[34][8];
  static int[][] levelTable;
  /**
   * The records of the level loaded, null before one is.
   */
  static int[][] levelRecords;
  static int[] options = new int[8];
  static boolean playerControllable;
  static boolean playerReady;
  static int viewTileX;
  static int viewTileY;
  static int selectedIndex;
  static Object selectedObject;
  static int backgroundEventCount;
  static boolean redrawAll;
  static boolean hudVisible;
  static boolean messageShown;
  static boolean replayMode;
  static int shakeTime;
  static int screenFlags;
  static Actor lastTarget;
  /**
   * The last sound asked for. The sounds are a blank placeholder: nothing is heard.
   */
  static int lastSound = -1;
  private static Hashtable messages = new Hashtable();
  private static Actor speaker;
  static String speech;
  private static int speechTime;
  private static int speechFrame;
  /**
   * The message of a script event, shown at the foot of the screen.
   */
  static String message;
  private static int messageTime;
  private static int messageFrame;

  private final Display display;
  private Thread thread;

  /**
   * The canvas of midlet, shown on display; Engine.exit ends the MIDlet through GloftLEGO.instance.
   */
  Game(GloftLEGO midlet, Display display) {
    this.display = display;
  }

  // ---- data ----

  /**
   * The lines of a text resource, without blank lines and # comments.
   */
  static String[] readLines(String name) {
    Vector lines = new Vector();
    try {
      // A missing resource or a read error ends up as the RuntimeException below, which names the
      // file.
      InputStream in = Game.class.getResourceAsStream(name);
      StringBuffer line = new StringBuffer();
      for (int c = in.read(); ; c = in.read()) {
        if (c == '\n' || c == -1) {
          String text = line.toString().trim();
          if (text.length() > 0 && text.charAt(0) != '#') {
            lines.addElement(text);
          }
          line.setLength(0);
          if (c == -1) {
            break;
          }
        } else if (c != '\r') {
          // Each byte is taken as one char, so the files are read as single-byte text; carriage
          // returns are dropped, so CRLF files read the same.
          line.append((char) c);
        }
      }
      in.close();
    } catch (Exception e) {
      throw new RuntimeException("cannot read " + name + ": " + e);
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  static String[] words(String line) {
    Vector words = new Vector();
    int start = 0;
    for (int i = 0; i <= line.length(); i++) {
      // Runs of spaces and tabs count as one break; a line holding only spaces gives no words.
      if (i == line.length() || line.charAt(i) == ' ' || line.charAt(i) == '\t') {
        if (i > start) {
          words.addElement(line.substring(start, i));
        }
        start = i + 1;
      }
    }
    String[] result = new String[words.size()];
    words.copyInto(result);
    return result;
  }

  static int[] numbers(String[] words, int from) {
    int[] result = new int[words.length - from];
    for (int i = 0; i < result.length; i++) {
      result[i] = Integer.parseInt(words[from + i]);
    }
    return result;
  }

  /**
   * Reads the sprite sets: "sheet", "object" and "character" lines start a set of that group,
   * "anim" lines below it define its animations.
   */
  static void loadSprites() {
    spriteSheets = new UnitType[16];
    Actor.animations = new UnitType[17];
    Actor.characterSets = new UnitType[4];
    String[] lines = readLines("/data/sprites.txt");
    for (int i = 0; i < lines.length; i++) {
      // A set line is the group, the index, the colour in hex, then the header UnitType needs:
      // count, frames, time and two boxes.
      String[] set = words(lines[i]);
      Vector anims = new Vector();
      while (i + 1 < lines.length && lines[i + 1].startsWith("anim")) {
        // id, frames, time and the attack box if any, then 1 when the anim has a mirrored twin
        String[] anim = words(lines[++i]);
        // Without the m, every word after "anim" is a value. "anim 4 6 80 m" gives {4, 6, 80, 1}.
        boolean twin = anim[anim.length - 1].equals("m");
        int[] values = new int[anim.length - (twin ? 1 : 0)];
        for (int k = 1; k < values.length; k++) {
          values[k - 1] = Integer.parseInt(anim[k]);
        }
        values[values.length - 1] = twin ? 1 : 0;
        anims.addElement(values);
      }
      int[][] animValues = new int[anims.size()][];
      anims.copyInto(animValues);
      UnitType type = new UnitType(Integer.parseInt(set[2], 16), numbers(set, 3), animValues);
      int index = Integer.parseInt(set[1]);
      if (set[0].equals("sheet")) {
        spriteSheets[index] = type;
      } else if (set[0].equals("object")) {
        Actor.animations[index] = type;
      } else {
        Actor.characterSets[index] = type;
      }
    }
  }

  /**
   * Reads the attack table, the level table, the projectile table, how the special enemy moves,
   * and the messages.
   */
  static void loadTables() {
    String[] lines = readLines("/data/tables.txt");
    Vector levels = new Vector();
    Vector projectiles = new Vector();
    for (int i = 0; i < lines.length; i++) {
      String[] w = words(lines[i]);
      if (w[0].equals("attack")) {
        attackTable[Integer.parseInt(w[1])] = numbers(w, 2);
      } else if (w[0].equals("level")) {
        levels.addElement(numbers(w, 1));
      } else if (w[0].equals("projectile")) {
        projectiles.addElement(numbers(w, 1));
      } else if (w[0].equals("special")) {
        // The special enemy's distances are given in pixels and kept in fixed point.
        Actor.chaseRangeX = Integer.parseInt(w[1]) << 8;
        Actor.attackRangeY = Integer.parseInt(w[2]) << 8;
        Actor.leftMargin = Integer.parseInt(w[3]) << 8;
        Actor.rightMargin = Integer.parseInt(w[4]) << 8;
      }
    }
    levelTable = new int[levels.size()][];
    levels.copyInto(levelTable);
    Actor.projectileTable = new int[projectiles.size()][];
    projectiles.copyInto(Actor.projectileTable);
    lines = readLines("/data/messages.txt");
    for (int i = 0; i < lines.length; i++) {
      int space = lines[i].indexOf(' ');
      // Keys are Integer objects, so getMessage must look them up the same way.
      messages.put(Integer.valueOf(lines[i].substring(0, space)), lines[i].substring(space + 1));
    }
  }

  static String getMessage(int id) {
    String text = (String) messages.get(Integer.valueOf(id));
    return text == null ? "" : text;
  }

  /**
   * The list an actor of this kind lives in: 2 battle zones, 3 enemy profiles, 4 paths and
   * shapes, 0 everything else.
   */
  static int listFor(int kind) {
    switch (kind) {
      case 7:
        return 2;
      case 14:
      case 15:
        return 3;
      case 20:
      case 21:
      case 26:
      case 29:
        return 4;
      default:
        return 0;
    }
  }

  /**
   * Loads level index: its map, its actors from their records, the build rows and the bricks of
   * the build sites, the level state and the selection cursor.
   */
  static void loadLevel(int index) {
    levelIndex = currentMap = index;
    progress = levelTable[index][0];
    Actor.clearLists();
    // The lists are emptied before any record is read, so the new level starts with none of the
    // last level's actors.
    for (int list = 0; list < 6; list++) {
      Actor.lists[list] = null;
    }
    Actor.lastId = Integer.MIN_VALUE;
    Actor.clearBuildRows();
    Actor.loaded = new boolean[17];
    Actor.objectPalettes = new int[17];
    Actor.activeFlags = new boolean[17];
    Actor.charactersLoaded = new boolean[Actor.characterSets.length];
    Actor.mapBits = new int[Actor.characterSets.length][8];
    Actor.promptSprite = new Animation(spriteSheets[10], 0, 0);
    player = null;
    Actor.specialCaster = null;
    battleZoneId = lastBattleZone = -1;
    battleZoneActor = null;
    inPit = false;
    reverseScroll = false;
    scrollLocked = false;
    mode = previousMode = 0;
    Vector records = new Vector();
    int[] entrance = null;
    String[] lines = readLines("/data/level" + index + ".txt");
    for (int i = 0; i < lines.length; i++) {
      String[] w = words(lines[i]);
      if (w[0].equals("map")) {
        Camera.mapColumns = Integer.parseInt(w[1]);
        Camera.mapRows = Integer.parseInt(w[2]);
        Camera.mapColor = Integer.parseInt(w[3], 16);
        continue;
      }
      if (w[0].equals("entrance")) {
        entrance = numbers(w, 1);
        continue;
      }
      // Every other line is a record; it is kept in levelRecords even when its actor is skipped
      // with kind -1.
      int[] record = numbers(w, 0);
      records.addElement(record);
      Actor actor = new Actor();
      actor.setupFromParams(record);
      if (actor.kind == -1) {
        continue;
      }
      actor.finishSetup();
      Actor.insertIntoList(actor, listFor(actor.kind));
    }
    levelRecords = new int[records.size()][];
    records.copyInto(levelRecords);
    Actor.buildChildren();
    Actor.resetLevelState();
    Actor.createCursor();
    Actor.selectionCursor.finishSetup();
    if (entrance != null) {
      // The hero's entrance: he drops in from the height given and walks to the spawn point.
      spawnPoint.posX = entrance[0] << 8;
      spawnPoint.posY = entrance[1] << 8;
      // This needs a record to have created the hero by now.
      player.depth = entrance[2] << 8;
      setMode(5);
    }
    focusActor = player;
    leftLimit = 15 << 8;
    // mapColumns << 12 is the map width in fixed point, 16 pixels per column, with 15 pixels kept
    // free at each side. With 20 columns: 81920 - 3840 = 78080.
    rightLimit = (Camera.mapColumns << 12) - (15 << 8);
    camera.posX = camera.posY = 0;
    viewTileX = viewTileY = Integer.MIN_VALUE;
    updateCamera();
  }

  // ---- the frame ----

  final void init() {
    Actor.buildRows = new ObjectList();
    Actor.selectedUnits = new ObjectList();
    Actor.path = new ObjectList();
    loadSprites();
    loadTables();
    newGame();
  }

  /**
   * A game from the start: no coins, all lives, level 0.
   */
  static synchronized void newGame() {
    coins = 0;
    Actor.livesLeft = LIVES;
    loadLevel(0);
  }

  final void start() {
    display.setCurrent(this);
    if (thread == null) {
      // Only one loop thread runs at a time; a second start only shows the canvas again.
      running = true;
      thread = new Thread(this);
      thread.start();
    }
  }

  final void pause() {
    running = false;
    Thread stopping = thread;
    thread = null;
    // Joining from the loop's own thread would wait for ever, so in that case only the flag is
    // cleared.
    if (stopping != null && stopping != Thread.currentThread()) {
      try {
        stopping.join();
      } catch (InterruptedException e) {
      }
    }
  }

  public final void run() {
    long last = System.currentTimeMillis();
    while (running) {
      long now = System.currentTimeMillis();
      // The frame time is kept within 1 to 100 ms, so a stall never moves the actors more than 100
      // ms at once.
      frameTime = MathUtils.min(MathUtils.max((int) (now - last), 1), 100);
      last = now;
      step();
      repaint();
      // serviceRepaints waits for the paint, so each frame is drawn before the next step starts.
      serviceRepaints();
      long spent = System.currentTimeMillis() - now;
      // Frames are paced to 40 ms; a slower frame runs the next one at once.
      if (spent < 40) {
        try {
          Thread.sleep(40 - spent);
        } catch (InterruptedException e) {
        }
      }
    }
  }

  /**
   * One frame of play: the keys, the actors, the draw order and the pool near the view, the
   * camera, the speech bubble, the message and the transition. It never runs while a frame is
   * painted.
   */
  static synchronized void step() {
    updateKeys();
    frameCount++;
    if (gameState == 14 && overlayState == 0) {
      Actor.updateAll();
      // A swing that a hit cut short hands back the mode it took, as its landing does.
      if (mode == 7 && (player.state < 115 || player.state > 117)) {
        setMode(previousMode);
      }
      Actor.releaseStaleSlots();
      Actor.refreshMoved(0);
      Actor.rebuildViewPool(0);
      updateCamera();
    }
    if (speechTime > 0) {
      speechTime -= frameTime;
    }
    if (messageTime > 0) {
      messageTime -= frameTime;
    }
    // The transition fires once, on the frame the count reaches 0; transitionType is left as it
    // was.
    if (transitionFrames > 0 && --transitionFrames == 0) {
      gameState = nextState;
      if (transitionType == 3) {
        newGame();
      }
    }
  }

  /**
   * Keeps the focus actor in the middle of the view, within the map, and within the battle zone
   * while one is active; the hero's limits follow the same area.
   */
  static void updateCamera() {
    int viewWidth = getScreenWidth() << 8;
    int viewHeight = getScreenHeight() << 8;
    int left = 0;
    int right = Camera.mapColumns << 12;
    if (battleZoneId != -1) {
      left = battleZoneMin;
      right = battleZoneMax;
    }
    // In a battle zone the hero's limits shrink to the zone, 15 pixels in from each side.
    leftLimit = left + (15 << 8);
    rightLimit = right - (15 << 8);
    Actor target = cameraOverride != null ? cameraOverride : focusActor != null ? focusActor : player;
    if (target != null && !scrollLocked) {
      camera.posX = target.posX - (viewWidth >> 1);
      // The target sits in the middle across and two thirds down; on a 240-pixel screen it is 120
      // pixels in.
      camera.posY = target.posY - (viewHeight * 2 / 3);
    }
    // The left clamp comes last, so a map or zone narrower than the view is pinned to its left
    // edge.
    camera.posX = MathUtils.max(left, MathUtils.min(camera.posX, right - viewWidth));
    camera.posY = MathUtils.max(0, MathUtils.min(camera.posY, (Camera.mapRows << 12) - viewHeight));
  }

  protected final void paint(Graphics g) {
    // This is the same lock as step, so a frame is never drawn halfway through an update.
    synchronized (Game.class) {
      draw(g);
    }
  }

  private static void draw(Graphics g) {
    graphics = g;
    g.setColor(0);
    g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
    // Before the first level loads, only the black screen is drawn.
    if (levelRecords == null) {
      return;
    }
    Actor.drawAll();
    // The shared prompt stands over the actor that asked for it.
    if (Actor.specialCaster != null) {
      Actor.promptSprite.setPosition(Actor.specialCaster.screenX, Actor.specialCaster.screenY - 60);
      Actor.promptSprite.render();
    }
    drawHud(g);
    if (speechTime > 0 && speaker != null) {
      spriteSheets[2].setTextStyle(1);
      // The bubble keeps its whole text on the screen.
      int half = (UnitType.font().stringWidth(speech) >> 1) + 2;
      spriteSheets[2].drawString(g, speech, MathUtils.max(half, MathUtils.min(speaker.screenX, getScreenWidth() - half)),
          MathUtils.max(30, speaker.screenY - 90), Graphics.HCENTER | Graphics.TOP);
      spriteSheets[2].setTextStyle(0);
    }
    if (messageTime > 0) {
      // At most 3 lines, 20 pixels narrower than the screen.
      int[] lines = spriteSheets[2].layoutText(message, getScreenWidth() - 20, 3);
      // The text is raised by its line count, so its last line ends about 10 pixels above the foot
      // of the screen.
      spriteSheets[2].drawLayout(g, message, lines, getScreenWidth() >> 1,
          getScreenHeight() - 10 - lines[0] * (spriteSheets[2].getSize() + lineSpacing), 0, lineSpacing,
          Graphics.HCENTER | Graphics.TOP);
    }
    if (transitionFrames > 0 && transitionType == 3) {
      spriteSheets[2].setTextStyle(2);
      spriteSheets[2].drawString(g, getMessage(12), getScreenWidth() >> 1, getScreenHeight() >> 1,
          Graphics.HCENTER | Graphics.BASELINE);
      spriteSheets[2].setTextStyle(0);
    }
  }

  /**
   * Coins at the left, the hero's health from x 100, where the pickups fly to, and the bonus
   * meter under them.
   */
  static void drawHud(Graphics g) {
    if (player == null) {
      return;
    }
    g.setColor(0xffd000);
    g.fillRect(50, 9, 10, 10);
    spriteSheets[2].drawString(g, String.valueOf(coins), 65, 6, Graphics.LEFT | Graphics.TOP);
    // One square per point of maximum health, 12 pixels apart; lost points are dark.
    for (int i = 0; i < player.maxHealth; i++) {
      g.setColor(i < player.health ? 0xe02020 : 0x402020);
      g.fillRect(100 + i * 12, 9, 10, 10);
    }
    g.setColor(0x20a0ff);
    // 3000 fills 100 pixels; 1500 gives 50.
    g.fillRect(50, 24, Actor.bonusMeter * 100 / 3000, 4);
  }

  // ---- what the actors ask of the game ----

  static void setMode(int newMode) {
    // Only one mode back is kept; two calls in a row lose the first mode.
    previousMode = mode;
    mode = newMode;
  }

  /**
   * Goes over to nextState after frames frames, unless a transition is already under way;
   * transition type 3 is the game over, which starts a new game.
   */
  static void startTransition(int frames) {
    // The caller sets nextState and transitionType; frames of 0 start nothing.
    if (transitionFrames == 0) {
      transitionFrames = frames;
    }
  }

  /**
   * Sounds are a blank placeholder: the request is kept, nothing is heard.
   */
  static void playSound(int channel, int id, boolean loop) {
    lastSound = id;
  }

  /**
   * Shows text in a bubble over actor for the given seconds. Repeating the message that the same
   * actor is showing, or asked for on the frame before, does not start it again.
   */
  static void showMessage(Actor actor, String text, int seconds) {
    // speechFrame moves on every call, so an actor that repeats a text each frame shows it once
    // and not again until it skips a frame.
    boolean again = (speechTime > 0 || speechFrame >= frameCount - 1) && actor == speaker && text.equals(speech);
    speechFrame = frameCount;
    if (again) {
      return;
    }
    speaker = actor;
    speech = text;
    speechTime = seconds * 1000;
  }

  /**
   * Sends command action with its two arguments to the actor with this id.
   */
  static void triggerActorEvent(int id, int action, int a, int b) {
    Actor target = Actor.findActor(id);
    if (target != null) {
      target.onCommand(action, a, b);
    }
  }

  /**
   * A script event from a trigger, a zone or an actor. 100 shows message b at the foot of the
   * screen for a seconds (3 when a is not above 0), unless it is the message asked for on the frame
   * before, which goes on; 46 scrolls the text up the screen while the
   * play stands still, unless a text is scrolling already; 115 swings the hero to the anchor at
   * pixel a, b; 131 puts him on the climb at x a, in fixed point. The others, such as 125 (a new
   * ground) and 129 (out of the pit), ask nothing of the game.
   */
  static void triggerEvent(int event, int a, int b, int c, int d) {
    switch (event) {
      case 100:
        // -1 and 65535 both mean no message.
        if (b != -1 && b != 65535) {
          String text = getMessage(b);
          // messageFrame moves on every call, so a message asked for each frame shows once for its
          // time and is not restarted.
          if (messageFrame < frameCount - 1 || !text.equals(message)) {
            message = text;
            messageTime = (a > 0 ? a : 3) * 1000;
          }
          messageFrame = frameCount;
        }
        break;
      case 46:
        // Mode 3 freezes the world, and it also keeps a second scrolling text from starting while
        // one runs.
        if (mode != 3) {
          Actor.createFromData(new int[] {-11, nextActorId++, 0, 0});
          setMode(3);
        }
        break;
      case 115:
        waypoint.posX = a << 8;
        waypoint.posY = b << 8;
        setMode(7);
        player.enterState(115);
        break;
      case 131:
        player.posX = a;
        inPit = true;
        player.enterState(131);
        break;
      default:
        break;
    }
  }

  /**
   * A checkpoint is kept only outside battle zones.
   */
  static boolean canSaveCheckpoint() {
    return battleZoneId == -1;
  }

  /**
   * Snaps a level x or y in pixels to the 16-pixel tile grid, in fixed point.
   */
  static int alignToGrid(int pixels) {
    // The low 4 bits are cleared, then the shift makes fixed point: 37 becomes 32, then 8192.
    return (pixels & ~15) << 8;
  }
}
