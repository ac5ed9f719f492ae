/**
 * Positions and bounds are in pixel << 8 units, and screenX/screenY are in whole pixels. The
 * layout of stats depends on kind.
 */
final class Actor implements ScreenBounds, GameConstants, LevelLayout
{
  int facing = 0; // 0 = left,  1 = right
  int health, maxHealth;
  int state;
  Actor next; // next sprite
  private Actor owner; // owner of the sprite

  int id; // object ID
  boolean dead = false;
  boolean hidden = false;
  boolean hidden2 = false;
  int depth = 0;

  int kind; // object kind/type

  int posX, posY; // position in game (pixel << 8)
  private int animOffset; // base animation offset
  int screenX, screenY; // position on screen (pixel)

  private boolean active;

  int flags;
  int[] stats; // object properties
  int[] bounds; // X_min,Y_min,X_max,Y_max (<<8)
  private int[] corners; // x,y positions (<<8)
  public Animation sprite;
  private int frame;

  private int spriteId = -1;
  private int frame2 = 0;
  int level = 0; // current animation
  private int animState = 0;
  private int fallTimer = 0;

  private static UnitType[] animations = null;
  private static boolean[] loaded = null;
  private static boolean[] blockedRows = null;
  private static boolean[] activeFlags = null;
  private static int[] cachedPath = null;
  static UnitType[] mapLayers = null;
  static boolean[] keyHeld = null; // pipes and enemies already entered for this map
  static boolean[] enabledFlags = null;

  // mapBits[character][mmp]: bit mask of the palettes in use
  static int[][] mapBits = null;
  static int mapWidth = 0;

  private boolean active2 = true;

  static int lastId = Integer.MIN_VALUE;
  static boolean paused;
  private static boolean soundOn;

  static int cameraOffsetY;
  static int checkpointY2;

  private static boolean attackQueued = false;

  private boolean airborneUp;
  private int edgeCount;

  private int actionTimer;
  int cooldown;

  private static int[][] frameTable;

  /**
   * params[0] is the kind, params[1] the id, and params[2] and params[3] the 16-bit pixel
   * position. What the other slots mean depends on the kind. Unknown kinds end with kind = -1.
   */
  final void setupFromParams(int[] params)
  {
    int mark = 1;
    kind = params[0];

    // Sign-extends the 16-bit coordinates in place, so 65535 becomes -1. Later cases read
    // params[2] and params[3] again and rely on the signed values.
    params[2] = (short) params[2];
    params[3] = (short) params[3];
    posX = GameUtil.toFixed(params[2]);
    posY = GameUtil.toFixed(params[3]);
    spriteId = -1;
    id = params[1]; // actor ID
    animOffset = 10;
    switch (kind)
    {
      case -11:
        animOffset = 20;
        // This ignores params[3]; the actor always starts at the spawn row.
        posY = GameUtil.spawnRow() << 8;
        GameView.currentResource = GameView.getResource(46);
        GameView.sheets[2].select(GameView.currentResource);
        GameView.resourceOffset = GameView.sheets[2].getSize() + 4;
        GameView.previousResource = GameView.currentResource;
        GameView.counter = 9999;
        GameView.spawnPending = true;
        break;
      case 1:
        mark = 1;
        spriteId = params[5];
        frame2 = params[6];
        animOffset = 10 + params[8];
        dead = params[7] == 0;
        runAction();
        break;
      case 2:
        mark = 1;
        spriteId = params[5];
        animOffset = 10 + params[8];
        dead = params[7] == 0;
        level = params[6];
        stats = new int[1];
        stats[0] = params[9];
        break;
      case 3:
        animOffset = -1;
        break;
      case 4:
      {
        int count;
        if ((count = params[4]) > 0)
        {
          stats = new int[14];
          for (int index = 0; index < count; index++)
          {
            // values above 32768 are negative 16 bit values
            if (params[index + 5] > 32768)
            {
              stats[index] = params[index + 5] - 65536;
            }
            else
            {
              stats[index] = params[index + 5];
            }
          }
        }
        if (stats[0] == 16)
          animOffset = 100;
        else
        {
          animOffset = 0;
        }
        // Puts the value above the low 12 bits of flags.
        flags |= stats[3] << 12;

        if (bounds == null)
          bounds = new int[4];
        bounds[0] = params[2] << 8;
        bounds[1] = params[3] << 8;
        bounds[2] = (params[2] + stats[1]) << 8;
        bounds[3] = (params[3] + stats[2]) << 8;
        stats[13] = -20;
        break;
      }
      case 5:
        spriteId = 0;
        animOffset = 10 + params[8];
        dead = params[7] == 0;
        level = params[6];
        animState = params[5];
        // Marks palette 0 of character 0 for this mmp.
        mapBits[0][animState] |= 1;
        if (params[9] == 0) /* once = 0 */
          hidden = true;
        else
        {
          health = 8;
          maxHealth = 8;
          // A player placed with a non-zero once flag starts with 8 health and becomes
          // GameView.player.
          GameView.player = this;
          GameView.playerReady = false;
        }
        stats = new int[0];
        break;
      case 6:
      {
        spriteId = 1 + params[13];
        animOffset = 10 + params[8];
        dead = params[7] == 0;
        level = params[6];
        animState = params[5];
        stats = new int[22];
        hidden = params[9] == 0;
        stats[13] = params[11];
        stats[14] = params[12];
        stats[8] = -1;
        stats[1] = params[10]; // character
        stats[19] = params[14];
        stats[21] = params[18];
        int spriteA, spriteB;
        switch (stats[1])
        {
          case 0:
            spriteA = 22;
            spriteB = 8;
            break;
          case 1:
            spriteA = 28;
            spriteB = 11;
            break;
          case 3:
          case 19:
            spriteA = 86;
            spriteB = 87;
            break;
          case 20:
            spriteA = 88;
            spriteB = 89;
            break;
          default:
            spriteA = 22;
            spriteB = 8;
        }
        if (kind == 6)
        {
          stats[15] = spriteA;
          stats[16] = spriteB;
        }
        stats[20] = params[16];
        // With options[7] == 1, health is doubled, so 5 becomes 10.
        if (GameView.options[7] == 1)
          maxHealth = health = params[17] << 1;
        else
          maxHealth = health = params[17];
        onCommand(0);
        fallTimer = params[18]; // palette
        // The palette number becomes a single bit, so palette 2 gives 4. It is OR-ed into
        // mapBits[character][mmp], which keeps earlier palettes set.
        mark = 1 << fallTimer;
        mapBits[spriteId][animState] |= mark;
        new StringBuffer().append("Enemy ").append(id).append(", character: ").append(spriteId)
            .append(", mmp: ").append(animState).append(", pal: ").append(fallTimer);
        break;
      }
      case 7:
        bounds = new int[4];
        bounds[0] = posX;
        bounds[1] = posY;
        bounds[2] = posX + (params[5] << 8);
        bounds[3] = posY + (params[6] << 8);
        stats = new int[5];
        stats[0] = params[7];
        stats[1] = params[8];
        stats[2] = params[9] << 8;
        stats[3] = params[10] << 8;
        stats[4] = params[12];
        hidden = params[11] == 0;
        break;
      case 8:
      {
        hidden = true;
        stats = new int[16];
        stats[0] = params[5];
        stats[1] = params[6];
        stats[2] = params[8];
        stats[3] = params[9];
        stats[4] = params[10];
        stats[5] = params[11];
        stats[6] = params[12];
        stats[7] = params[13];
        stats[8] = params[14];
        stats[9] = params[15];
        stats[11] = params[17];
        stats[10] = params[16];
        stats[12] = params[7];
        stats[14] = params[18];
        stats[15] = params[19];
        // After this, stats[10] >= stats[11].
        if (stats[11] > stats[10])
        {
          // keep stats[10] the larger one
          int temp;
          temp = stats[10];
          stats[10] = stats[11];
          stats[11] = temp;
        }
        // Must be set before onCommand(1) runs.
        stats[13] = stats[7];
        onCommand(1);
        boolean bStats_2 = false; // does this enemy set a check bit in the map data?
        // Only these character values record a palette bit in mapBits.
        switch (stats[2])
        {
          case 0:
          case 1:
          case 3:
          case 19:
          case 20:
          case 24:
          case 25:
            bStats_2 = true;
            break;
        }
        if (bStats_2)
        {
          // Same palette bit scheme as kind 6, but the character row comes from
          // directionForState(stats[2]).
          int idx2 = 1 << stats[3];
          int palmask = stats[2];
          new StringBuffer().append("Generator ").append(id).append(", character: ").append(directionForState(stats[2]))
              .append(", mmp: ").append(palmask).append(", pal: ")
              .append(((stats[2] == 3) ? 2 : 0));
          mapBits[directionForState(stats[2])][palmask] |= idx2;
        }

        break;
      }
      case 12:
        spriteId = params[5];
        animOffset = 10 + params[8];
        dead = params[7] == 0;
        level = params[6];
        stats = new int[7];
        health = params[10];
        stats[1] = params[11];
        stats[2] = params[12];
        stats[3] = params[13] << 8;
        stats[4] = params[14];
        // A 0 here is replaced by 1, so stats[4] is never 0.
        if (stats[4] == 0)
          stats[4] = 1;
        stats[5] = params[15];
        stats[6] = params[16];
        registerEvent(stats[1], id, stats[2]);
        stats[0] = level;
        if (params[9] == 0) /* once = 0 */
          hidden = true;
        break;
      case 13:
        spriteId = params[5];
        animOffset = 10 + params[8];
        dead = params[7] == 0;
        depth = params[10];
        level = params[6];
        stats = new int[2];
        stats[0] = level;
        stats[1] = params[11];
        if (params[9] == 0) /* once = 0 */
          hidden = true;
        if (depth > 0)
          onCommand(5);
        else
          onCommand(0);
        break;
      case 14:
        stats = new int[8];
        stats[0] = params[5];
        stats[1] = params[6];
        stats[2] = params[8];
        stats[3] = params[9];
        stats[4] = params[15];
        stats[5] = params[16];
        stats[6] = params[18];
        stats[7] = params[20];
        break;
      case 15:
        stats = new int[8];
        stats[0] = params[7];
        stats[1] = params[9];
        stats[2] = params[10];
        stats[3] = params[11];
        stats[4] = params[12];
        stats[5] = params[14];
        stats[6] = params[15];
        stats[7] = params[16];
        break;
      case 19:
        bounds = new int[4];
        bounds[0] = posX;
        bounds[1] = posY;
        bounds[2] = posX + (params[5] << 8);
        bounds[3] = posY + (params[6] << 8);
        dead = (params[7] == 1);
        hidden = (params[8] == 1);
        stats = new int[2];
        hidden2 = (params[9] == 0);
        stats[0] = params[10] << 8;
        stats[1] = params[11] << 8;
        break;
      case 20:
        // Two ints per point. Only the first point is filled here; the rest are filled in
        // runAction.
        corners = new int[params[5] << 1];
        stats = new int[1];
        stats[0] = params[6];
        corners[0] = posX;
        corners[1] = posY;
        break;
      case 21:
        stats = new int[1];
        stats[0] = params[5];
        break;
      case 24:
        spriteId = (params[5]);
        animOffset = 10 + params[8];
        dead = (params[7] == 0);
        level = (params[6]);
        stats = new int[5];
        stats[0] = level;
        if (params[9] == 0) /* once = 0 */
          hidden = true;
        // Only levels 0, 3, 6 and 7 keep their own value; any other level is treated as 3.
        switch (level)
        {
          case 0:
            stats[1] = 0;
            break;
          case 3:
            stats[1] = 3;
            break;
          case 6:
            stats[1] = 6;
            break;
          case 7:
            stats[1] = 7;
            break;
          default:
            stats[1] = 3;
        }
        stats[2] = params[10];
        stats[3] = params[12];
        stats[4] = params[13];
        // 99 means depth 0; any other value is stored << 8.
        if (stats[2] == 99)
          depth = 0;
        else
          depth = ((stats[2]) << 8);

        // This includes levels that defaulted to 3 above.
        if (stats[1] == 3 || stats[1] == 6 || stats[1] == 7)
        {
          GameView.backgroundEventCount++;
        }
        break;
      case 26:
        corners = new int[8];
        // Four points, each an x/y pair of pixel offsets from the spawn position, stored << 8.
        for (int unitIndex = 0; unitIndex < 4; unitIndex++)
        {
          corners[unitIndex << 1] = (params[5 + (unitIndex << 1)] << 8) + posX;
          corners[(unitIndex << 1) + 1] = (params[5 + (unitIndex << 1) + 1] << 8) + posY;
        }
        break;
      case 29:
        bounds = new int[4];
        bounds[0] = posX;
        bounds[1] = posY;
        bounds[2] = posX + (params[5] << 8);
        bounds[3] = bounds[1] + (params[6] << 8);
        break;
      case 38:
        // stats shares the caller's array, so later writes to either one are seen through both.
        stats = params;
        animOffset = 20;
        handleInput(4);
        break;
      case 39:
        if (params[5] == 1)
        {
          spriteId = 8;
          state = 1000;
        }
        animOffset = 10 + params[8];
        if (params[7] == 0) /* once = 0 */
          dead = true;
        if (params[9] == 0) /* once = 0 */
          hidden = true;
        level = 0;
        stats = new int[8];
        stats[0] = params[6];
        // The offset is always taken as params[10] - 65536. For example, 65526 puts the point 10
        // pixels left of the spawn x; the result is then shifted to << 8.
        stats[1] = (params[2] + params[10] - 65536) << 8; // x
        stats[2] = (params[3] + params[11] - 65536) << 8; // y
        stats[3] = (params[2] + params[12] + params[10] - 65536) << 8; // end x
        stats[4] = (params[3] + params[13] + params[11] - 65536) << 8; // end y
        stats[5] = 650;
        stats[6] = 0;
        stats[7] = 0;
        break;
      case 46:
        mark = 1;
        spriteId = 7;
        animOffset = 10 + params[11];
        dead = (params[10] == 0);
        level = params[9];
        flags |= params[13] << 12;
        stats = new int[7];
        // offsets, values above 32768 are negative 16 bit values
        if (params[5] > 32768)
          stats[4] = params[5] - 65536;
        else
          stats[4] = params[5];
        if (params[6] > 32768)
          stats[5] = params[6] - 65536;
        else
          stats[5] = params[6];
        // start of the bounds
        stats[0] = (params[2] + stats[4]) << 8;
        stats[1] = (params[3] + stats[5]) << 8;
        // end of the bounds
        stats[2] = (params[2] + params[7] + stats[4]) << 8;
        stats[3] = (params[3] + params[8] + stats[5]) << 8;
        // Sign-extends the 16-bit value.
        stats[6] = (short) params[14];
        break;
      case 57:
        initFromData(params);
        break;
      default:
        kind = -1;
    }
    // Any actor with a sprite id of 0 or above registers it. Kinds 5 and 6 go to keyHeld, and the
    // others go to loaded and cachedPath.
    if (spriteId > -1)
    {
      if (kind == 5 || kind == 6)
      {
        // Clears bit 28, the sheet-array flag, so only the index is used.
        keyHeld[spriteId & 0xEFFFFFFF] = true;
      }
      else
      {
        // Only ids below 0x11 are recorded in loaded and cachedPath, and mark is stored with them.
        if (spriteId < 0x11)
        {
          loaded[spriteId] = true;
          cachedPath[spriteId] = mark;
        }
      }
    }
  }

  private int getFacingStep()
  {
    if (facing == 1)
      return 5;
    else
      return -5;
  }

  private void runAction()
  {
    switch (kind)
    {
      case -14:
        handleEnterEvent(5);
        return;
      case -3:
        if (sprite == null)
        {
          sprite = new Animation(GameView.sheets[4], screenX, screenY);
          sprite.setAnimation(frameTable[stats[0]][0] + facing, -1);
          return;
        }
        break; // the animation already exists
      case 1:
        return;
      // Falls through into the sprite creation shared with kinds 2, 12 and 46.
      case 13:
        cooldown = 999999;
      case 2:
      case 12:
      case 46:
        if (sprite == null)
        {
          // The ids -1001 and -1000 pick mapLayers[2] or mapLayers[1], and spriteId is then
          // replaced with that layer index.
          if (spriteId == -1001)
          {
            sprite = new Animation(mapLayers[2], screenX, screenY);
            spriteId = 2;
          }
          else if (spriteId == -1000)
          {
            sprite = new Animation(mapLayers[1], screenX, screenY);
            spriteId = 1;
          }
          else
          {
            // Bit 28 chooses the source: 0 uses animations, 1 uses GameView.sheets. The other
            // bits, with bit 28 cleared, are the index.
            int arrayIndex = (spriteId & 0x10000000) >>> 28;
            int objectIndex = (spriteId & 0xEFFFFFFF);
            if (arrayIndex == 0)
            {
              new StringBuffer().append(objectIndex).append(" Object: ").append(id);
              sprite = new Animation(animations[objectIndex], (screenX), (screenY));
            }
            else if (arrayIndex == 1)
            {
              sprite = new Animation(GameView.sheets[objectIndex], (screenX), (screenY));
            }
          }
          sprite.setAnimation(level, -1);
          computeBounds();
          return;
        }
        break;
      case 3:
        GameView.selectedIndex = -1;
        GameView.selectedObject = null;
        return;
      case 4:
        return;
      case 5:
        facing = 1;
        if (sprite == null)
        {
          GameView.previewSprite = null;
          GameView.previewSprite = new Animation(mapLayers[spriteId], 170, 150);
          sprite = new Animation(mapLayers[spriteId], screenX, screenY);
          sprite.setAnimation(level, -1);
          GameView.previewSprite.setAnimation(0, -1);
        }
        computeBounds();
        return;
      case 6:
      {
        if (sprite == null)
          sprite = new Animation(mapLayers[spriteId], screenX, screenY);
        Actor action = findActor(stats[16], 3);
        stats[2] = (posX < GameView.player.screenX ? facing : 0);
        stats[4] = action.stats[0];
        stats[5] = action.stats[1];
        // Pixel values from the linked actor are converted to << 8 units.
        stats[6] = (action.stats[2] + 6) << 8;
        stats[7] = action.stats[3] << 8;
        // 50 << 8 = 12800.
        stats[18] = 50 << 8;
        queueAnimation(level, -1);
        sprite.setVariant(spriteId == 1 && (GameView.stage == 2 || GameView.stage == 5) ? 1 : 0);
        computeBounds();
        state = 0;
        actionTimer = 500;
        edgeCount = -1;
        return;
      }
      case 8:
        return;
      case 20:
      {
        // Each corner after the first copies the position of the next actor in the chain. That
        // actor is found by following stats[0] ids from one actor to the next.
        int chainCount = corners.length >> 1;
        Actor chainActor = findById(stats[0]);
        // every following corner takes the position of the next linked actor
        for (int one = 1; one < chainCount; one++)
        {
          corners[one << 1] = chainActor.posX;
          corners[(one << 1) + 1] = chainActor.posY;
          chainActor = findById(chainActor.stats[0]);
        }
        break;
      }
      case 24:
        if (sprite == null)
        {
          createSprite();
          computeBounds();
          return;
        }
        break;
      case 38:
        handleInput(5);
        return;
      case 39:
      {
        int arrayIndex = (spriteId & 0x10000000) >>> 28;
        int objectIndex = (spriteId & 0xEFFFFFFF);
        new StringBuffer().append(" sprArrayIndex: ").append(arrayIndex).append(" sprID: ").append(objectIndex)
            .append(" Object: ").append(id);
        sprite = new Animation(animations[objectIndex], (screenX), (screenY));
        new StringBuffer().append("M_uniqueID : ").append(id).append("  anim: ").append(level);
        sprite.setAnimation(level, -1);
        computeBounds();
        return;
      }
      case 57:
        handleEvent(5);
        break;
    }
  }

  private void createSprite()
  {

    int arrayIndex = (spriteId & 0x10000000) >>> 28;
    int objectIndex = (spriteId & 0xEFFFFFFF);
    if (arrayIndex == 0)
    {
      sprite = new Animation(animations[objectIndex], (screenX), (screenY));
    }
    else if (arrayIndex == 1)
    {
      sprite = new Animation(GameView.sheets[objectIndex], (screenX), (screenY));
    }
    sprite.setAnimation(level, -1);

  }

  /**
   * Turns the actor towards another actor.
   * 
   * @param thatActor
   *          other actor
   * @return true if the facing changed
   */
  private boolean faceTarget(Actor thatActor)
  {
    final int old = facing;
    // Faces right (1) only when the target is strictly to the right; equal x gives left (0).
    facing = ((posX < thatActor.posX) ? 1 : 0);
    return old != facing;
  }

  /**
   * approximates distance.
   * 
   * @param x
   *          x of position 1
   * @param y
   *          y of position 1
   * @param x2
   *          x of position 2
   * @param y2
   *          y of position 2
   * @return distance.
   */
  private static int approxDistance(int x, int y, int x2, int y2)
  {
    // approximates sqrt(x^2 + y^2)
    x -= x2;
    y -= y2;
    if (x < 0)
      x = -x;
    if (y < 0)
      y = -y;
    if (y >= x)
    {
      // Here y >= x, so y == 0 means both differences are 0.
      if (y == 0) // division by 0
        return 0;
      // This is the larger difference plus 110/256 of smaller² / larger. For differences 768 and
      // 1024 (3 and 4 pixels << 8) it gives 1024 + 247 = 1271, against an exact 1280. The smaller
      // difference must stay below about 4418, or x * x * 110 overflows int.
      return y + (((x * x * 110) / y) >> 8);
    }
    if (x == 0)
      return 0;
    return x + ((((y * y * 110) / x) >> 8));
  }

  /**
   * Moves the actor toward x,y, limited by a speed factor.
   * 
   * @param x
   *          Target x.
   * @param y
   *          Target y.
   * @param type
   *          mult factor
   */
  final void moveToward(int x, int y, int type)
  {
    int posXOut = x - posX;
    int posYOut = y - posY;
    // This parses as (type * (frameTime >> s)) >> 10, with the frame time halved when mapWidth >
    // 0. For type 256, frameTime 40 and mapWidth 0, the step is 10.
    final int baseMove = type * (GameUtil.frameTime >> (mapWidth > 0 ? 1 : 0)) >> 10;
    // Each axis is clamped on its own, so a diagonal move can cover baseMove on both x and y in
    // one call.
    if (GameUtil.abs(posXOut) > baseMove)
      posXOut = MathUtils.sign(posXOut) * baseMove;
    if (GameUtil.abs(posYOut) > baseMove)
      posYOut = MathUtils.sign(posYOut) * baseMove;
    posX += posXOut;
    posY += posYOut;
  }

  /**
   * compare two bounds
   * 
   * @param one
   *          First bounds
   * @param two
   *          Second bounds
   * @return Boolean
   */
  private static boolean rectsOverlap(int[] one, int[] two)
  {
    // Edges are inclusive, so rectangles that only touch count as overlapping.
    if (one[0] > two[2] || one[2] < two[0] || one[1] > two[3] || one[3] < two[1])
    {
      return false;
    }
    return true;
  }

  private static boolean pointInRect(int posXX, int posYY, int[] bounds)
  {
    // Points on the border count as inside.
    if (posXX < bounds[0] || posXX > bounds[2] || posYY < bounds[1] || posYY > bounds[3])
    {
      return false;
    }
    return true;
  }

  /**
   * update position to screen position.
   */
  final void updateTile()
  {
    // Converts the << 8 position to pixels relative to the camera.
    screenX = (posX >> 8) - Animation.cameraX(1);
    screenY = (posY >> 8) - Animation.cameraY(1);
  }

  private static int tileToScreenX(int xx)
  {
    final int x = GameUtil.toPixel(xx);
    return x - Animation.cameraX(1);
  }

  private static int tileToScreenY(int yy)
  {
    final int y = GameUtil.toPixel(yy);
    return y - Animation.cameraY(1);
  }

  private static int toCameraX(int xx)
  {
    final int x = xx;
    return Animation.cameraX(1) + x;
  }

  private static int toCameraY(int yy)
  {
    final int y = yy;
    return Animation.cameraY(1) + y;
  }

  /**
   * compresses position attributes into an int.
   * 
   * @return int compressed attributes
   */
  private int encodeState()
  {
    // The shift count is 8 + frame, because + binds tighter than >>, so frame 0 gives the pixel y.
    // The result packs animOffset from bit 20 up, that y from bit 10, and id % 50 in the low bits.
    // The fields only stay apart while the y value is below 1024 and animOffset is not negative.
    return (animOffset << 20) + ((posY >> 8 + frame) << 10) + id % 50;
  }
}
