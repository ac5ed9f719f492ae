/**
 * Each actor sits in at most one of six intrusive doubly linked lists: next is the following link,
 * owner the previous one, and listIndex the list it is in (-1 when unlinked).
 */
final class Actor implements ScreenBounds, GameConstants, LevelLayout {
  int gameState = 0;
  int health;
  int state;
  Actor next;
  private Actor owner;
  private Actor carrier;
  int id;
  boolean dead = false;
  boolean hidden = false;
  boolean hidden2 = false;
  int depth = 0;
  int kind;
  int posX;
  int posY;
  int screenX;
  int screenY;
  private int cooldown2 = -1;
  private int lastGridY = -1;
  private boolean active;
  int flags;
  int[] stats;
  int[] bounds;
  private int[] corners;
  public Animation sprite;
  private int spriteId = -1;
  private int frame2 = 0;
  int level = 0;
  private int animState = 0, fallTimer = 0;
  static int alertLevel;
  private static UnitType[] animations =
      null;
  private static boolean[] loaded = null, blockedRows = null, revealed = null;
  private static int[] cachedPath =
      null;
  static UnitType[] mapLayers =
      null;
  static boolean[] keyHeld = null;
  static boolean[] enabledFlags = null;
  static int[][] mapBits = null;
  static Actor[] lists = new Actor[6];
  private static Actor[] allEnemies = new Actor[300];
  private static int poolSize = 0;
  private int listIndex = -1;
  private boolean active2 = true;
  private static Actor lastFound;
  static int lastId = Integer.MIN_VALUE;
  static int cameraX;
  static boolean scrolled;
  static int cameraOffsetX, cameraOffsetY;
  private static boolean ready;
  private static int cooldown4;
  private static boolean overlayShown = false;
  private static int cameraX2 = 0, cameraY = 0;
  private static boolean paused = false;
  private boolean airborneUp;
  private static boolean muted;
  private int actionTimer;
  private Actor grabber;
  int cooldown;
  public static Actor player;
  private boolean arrived;
  public static int debugFlag;
  private static Animation cursorSprite;

  boolean activated = false;

  /**
   * Draws and updates the actors in lists 0, 1 and 5; lists 2, 3 and 4 are skipped here. Kinds 4,
   * 26, 19 and 8 are neither drawn nor updated by this pass.
   */
  static void updateActive() {
    Actor actor;
    int i;
    for (i = 0; i < 6; i++)
      if (i != 3 && i != 2 && i != 4)
        for (actor = lists[i]; actor != null; actor = actor.next)
          if (actor.active2)
            if (actor.kind != 4) {
              if (actor.kind != 26) {
                if (actor.kind != 19) {
                  if (actor.kind != 8) {
                    Actor current = actor;
                    // Activated actors that are not finished get their state event before being
                    // drawn, so the frame shows the result of that step.
                    if (actor.activated)
                      if (!current.isFinished())
                        current.handleStateEvent(2);
                    Actor shown = current;
                    // Kinds 3, 4, -11 and 35 are drawn even when dead or off screen; every other
                    // kind must be alive and on screen.
                    if (!current.dead && shown.isOnScreen() ||
                        shown.kind == 3 ||
                        shown.kind == 4 ||
                        shown.kind == -11 || shown.kind == 35)
                      switch (shown.kind) {
                        default:
                          break;

                        case 2: // '\002'
                        case -8:
                          if (shown.sprite != null) {
                            shown.sprite.setPosition(
                                shown.screenX,
                                shown.screenY);
                            shown.sprite.render();
                          }
                          break;

                        case 1: // '\001'
                          animations[shown.spriteId].draw(
                              GameUtil.graphics,
                              shown.frame2,
                              shown.screenX, shown.screenY, 0, 0, 0);
                          break;

                        case -3:
                          // depth is 8.8 fixed point, so the sprite is raised by depth >> 8
                          // pixels; depth 0x0A00 lifts it 10 pixels.
                          shown.sprite.setPosition(
                              shown.screenX,
                              shown.screenY - (shown.depth >> 8));
                          shown.sprite.render();
                          break;

                        case 4:
                          if (shown.stats[0] == 16) {
                            GameUtil.setColor(
                                shown.stats[7], shown.stats[8],
                                shown.stats[9]);
                            GameUtil.drawRect(
                                shown.screenX, 
                                shown.screenY,
                                shown.stats[1],
                                shown.stats[2]);
                          }
                          break;

                        case 13: // '\r'
                          // The countdown is shown only for sprite 8 in state 2 or 12 while alive.
                          // When grabbed, it follows the grabber, 12 pixels left when the
                          // grabber's gameState is 0 and right otherwise.
                          if (shown.spriteId == 8 &&
                              (shown.state == 2 ||
                                  shown.state == 12) && !shown.dead) {
                            int textX = shown.screenX;
                            int textY = shown.screenY - 35;
                            if (shown.grabber != null) {
                              if (shown.grabber.gameState == 0)
                                textX = shown.grabber.screenX - 12;
                              else
                                textX = shown.grabber.screenX + 12;
                              textY = shown.grabber.screenY - 113;
                            }
                            // actionTimer is in milliseconds; 3999 shows as 3, which is below 4
                            // and switches to text style 2.
                            int seconds = shown.actionTimer / 1000;
                            String secondsText =
                                (new StringBuffer())
                                    .append("").append(seconds)
                                    .toString();
                            int oldStyle = GameView.hudFonts[2].getTextStyle();
                            if (seconds < 4)
                              GameView.hudFonts[2].setTextStyle(2);
                            else
                              GameView.hudFonts[2].setTextStyle(0);
                            GameView.hudFonts[2].drawString(
                                GameUtil.graphics, 
                                secondsText, textX,
                                textY, 3);
                            // The HUD font is shared, so its previous style is restored after
                            // drawing.
                            GameView.hudFonts[2].setTextStyle(oldStyle);
                          }
                          shown.sprite.setPosition(
                              shown.screenX,
                              shown.screenY - (shown.depth >> 8));
                          // Not rendered in states 0 and 9, nor while the player sprite is on
                          // frame 204 or 205.
                          if (shown.state != 0 &&
                              shown.state != 9 &&
                              GameView.playerActor.sprite
                                  .currentFrame() != 204 &&
                              GameView.playerActor.sprite
                                  .currentFrame() != 205)
                            shown.sprite.render();
                          break;

                        case 24:
                          // while the cooldown runs the sprite blinks
                          if (shown.cooldown == 0 ||
                              shown.cooldown > 1000 || MathUtil.isBlinkFast() ||
                              GameView.alertLevel != 0 || GameView.gameState != 14) {
                            shown.sprite.setPosition(
                                shown.screenX,
                                shown.screenY - (shown.depth >> 8));
                            shown.sprite.render();
                          }
                          break;

                        case 12: // '\f'
                          shown.sprite.setPosition(
                              shown.screenX,
                              shown.screenY - (shown.depth >> 8));
                          // In state 3 the sprite blinks once cooldown drops below 4000, under the
                          // same alert-level and game-state exemptions as the other blinking
                          // kinds.
                          if (shown.state == 3) {
                            if (shown.cooldown < 4000) {
                              if (MathUtil.isBlinkFast() ||
                                  GameView.alertLevel != 0 ||
                                  GameView.gameState != 14)
                                shown.sprite.render();
                            } else {
                              shown.sprite.render();
                            }
                          } else if (shown.state == 0 &&
                              shown.health < 1000 &&
                              shown.stats[6] == 1 &&
                              player.state == 1 &&
                              GameUtil.frameCounter % 4 >= 2) {
                            shown.sprite.render();
                          } else if (shown.carrier != null &&
                              shown.carrier.activated) {
                            shown.sprite.render();
                          } else {
                            shown.sprite.render();
                          }
                          break;

                        case 39:
                          if (shown.sprite != null) {
                            shown.sprite.setPosition(
                                shown.screenX,
                                shown.screenY);
                            shown.sprite.render();
                          }
                          break;

                        case 46:
                          if (shown.sprite != null) {
                            // While this sprite's revealed flag is false, its track timer is
                            // pinned to fallTimer every frame. A negative spriteId skips the
                            // lookup.
                            if (shown.spriteId >= 0 &&
                                !revealed[shown.spriteId])
                              shown.sprite.getTrack().setTimer(shown.fallTimer);
                            shown.sprite.setPosition(
                                shown.screenX,
                                shown.screenY);
                            shown.sprite.render();
                          }
                          break;

                        case -4:
                          shown.sprite.setPosition(
                              shown.screenX,
                              shown.screenY);
                          shown.sprite.render();
                          break;

                        case -11:
                          if (GameView.gameState == 14) {
                            // Text layout is recomputed only when hudDirty is set, wrapping at
                            // screen width minus 30. The cached result is reused on later frames.
                            if (GameView.hudDirty) {
                              GameView.hudValue =
                                  GameView.hudFonts[2].layoutText(
                                      GameView.hudBase,
                                      GameUtil.screenWidth() - 30, 999999);
                              GameView.hudDirty = false;
                            }
                            GameView.hudFonts[2]
                                .drawLayout(
                                    GameUtil.graphics,
                                    GameView.hudBase,
                                    GameView.hudValue,
                                    GameUtil.screenWidth() >> 1,
                                    shown.posY >> 8,
                                    0, GameView.cameraOffsetY, 17);
                          }
                          break;

                        case 5: // '\005'
                          // The animation is created lazily on first draw and loops (-1) on the
                          // track given by level.
                          if (shown.sprite == null) {
                            shown.sprite =
                                new Animation(
                                    mapLayers[shown.spriteId],
                                    shown.screenX, shown.screenY);
                            shown.sprite.play(shown.level, -1);
                          }
                          shown.sprite.flags = shown.flags;
                          shown.sprite.setPosition(
                              shown.screenX, 
                              shown.screenY - (shown.depth >> 8));
                          // The sprite blinks while either the shared cooldown4 or the actor's own
                          // cooldown is positive. It is drawn steadily outside game state 14 or
                          // when the alert level is nonzero.
                          if (Actor.cooldown4 <= 0 &&
                              shown.cooldown <= 0 ||
                              MathUtil.isBlinkFast() || GameView.alertLevel != 0 ||
                              GameView.gameState != 14)
                            shown.sprite.render();
                          // States 115 and 116 draw a white line from the actor to the focus
                          // actor. State 115 falls back to the camera point when there is none;
                          // state 116 requires GameView.focusActor to be non-null.
                          if (shown.state == 115) {
                            GameUtil.setColorRgb(0xffffff);
                            if (GameView.focusActor != null)
                              GameUtil.drawLine(
                                  shown.screenX +
                                      shown.getFacingStep(),
                                  (shown.screenY - 51) -
                                      5, GameView.focusActor.screenX, GameView.focusActor.screenY + 19);
                            else
                              GameUtil.drawLine(
                                  shown.screenX +
                                      shown.getFacingStep(),
                                  shown.screenY - 51, 
                                  tileToScreenX(cameraX2),
                                  tileToScreenY(cameraY));
                          } else if (shown.state == 116) {
                            GameUtil.setColorRgb(0xffffff);
                            GameUtil.drawLine(
                                shown.screenX +
                                    shown.getFacingStep(),
                                (shown.screenY - 51) -
                                    5, GameView.focusActor.screenX, GameView.focusActor.screenY + 19);
                          }
                          break;

                        case 3: // '\003'
                          Animation.drawFrame(
                              GameUtil.graphics, 0, 0, 1);
                          break;

                        case 6: // '\006'
                          if (shown.sprite == null) {
                            shown.sprite =
                                new Animation(
                                    mapLayers[shown.spriteId],
                                    shown.screenX, shown.screenY);
                            shown.sprite.play(shown.level, -1);
                          }
                          shown.sprite.flags = shown.flags;
                          if (shown.kind == 6) {
                            shown.sprite.getTrack().setState(shown.animState);
                            shown.sprite.setSpeed(shown.stats[21]);
                          }
                          shown.sprite.setPosition(
                              shown.screenX, 
                              shown.screenY - (shown.depth >> 8));
                          if (shown.state != 4 || MathUtil.isBlinkFast() ||
                              GameView.alertLevel != 0 ||
                              GameView.gameState != 14)
                            shown.sprite.render();
                          Actor marked = shown;
                          // Debug marker: with debugFlag 1 and the player in state 1, a cursor is
                          // drawn over kind 6 actors that have not arrived.
                          if (Actor.debugFlag == 1 &&
                              player.state == 1 &&
                              marked.kind == 6 && !marked.arrived) {
                            PositionedValue positionedvalue =
                                new PositionedValue();
                            Actor.centerPointOn(
                                positionedvalue, marked);
                            positionedvalue.updateScroll();
                            Actor.cursorSprite.setPaletteIndex(GameUtil.paletteIndex);
                            Actor.cursorSprite.setPosition(
                                positionedvalue.posX,
                                positionedvalue.posY);
                            Actor.cursorSprite.render();
                          }
                          break;
                      }
                    // Per-kind updates run after drawing, whether or not the actor was drawn this
                    // frame.
                    switch (current.kind) {
                      default:
                        break;

                      case 57: // '9'
                        current.handleEvent(2);
                        break;

                      case 38: // '&'
                        current.handleInput(2);
                        break;

                      case -12:
                        current.updateAnimation(2);
                        break;

                      case -13:
                        current.updateBehavior(2);
                        break;

                      case -14:
                        current.handleEnterEvent(2);
                        break;
                    }
                  }
                }
              }
            }
  }

  static void clearLists() {
    int i;
    // List 3 is never cleared here. Each unlink removes the current head, so the inner loop ends
    // once the list is empty.
    for (i = 0; i < 6; i++)
      if (i != 3) {
        for (int j = i; lists[j] != null; lists[j].unlink());
      }
  }

  static void insertIntoList(Actor actor, int list) {
    actor.listIndex = list;
    Actor prev = null;
    Actor cursor = lists[list];
    // List 0 stays in ascending encodeState() order. A new actor goes before the first entry whose
    // value is equal or greater. Other lists insert at the head.
    if (list == 0) {
      // list 0 is kept sorted by encodeState()
      int j = actor.encodeState();
      for (; cursor != null && j > cursor.encodeState(); cursor = cursor.next) 
        prev = cursor;

    }
    actor.owner = prev;
    actor.next = cursor;
    if (prev == null)
      lists[list] = actor;
    else
      prev.next = actor;
    if (cursor != null)
      cursor.owner = actor;
  }

  static Actor findActor(int actorId) {
    // Ids -20 and 0 never match an actor.
    if (actorId == -20 || actorId == 0)
      return null;
    // A one-entry cache: a repeated lookup of the same id returns the last result, including a
    // cached miss (null).
    if (Actor.lastId == actorId)
      return Actor.lastFound;
    for (int j = 0; j < 6; j++) {
      Actor actor;
      if ((actor = findInList(actorId, j)) != null) {
        Actor.lastFound = actor;
        Actor.lastId = actorId;
        return actor;
      }
    }
    Actor.lastId = actorId;
    Actor.lastFound = null;
    return null;
  }

  static Actor findInList(int actorId, int list) {
    if (actorId == -20 || actorId == 0)
      return null;
    if (Actor.lastId == actorId)
      return Actor.lastFound;
    for (Actor actor = lists[list]; actor != null; actor = actor.next)
      if (actor.id == actorId) {
        Actor.lastId = actorId;
        Actor.lastFound = actor;
        return actor;
      }
    // 0x80000000 equals Integer.MIN_VALUE, which clears the cache after a miss in this list.
    Actor.lastId = 0x80000000;
    return null;
  }

  /**
   * Re-sorts list 0 after movement. Only actors whose position changed since the last call are
   * pulled out and reinserted, so the rest keep their order.
   */
  static void refreshMoved(int i) {
    Actor moved = null;
    for (Actor cursor = lists[0]; cursor != null;) {
      // The next link is saved first because unlink() clears it.
      Actor following = cursor.next;
      // cooldown2 and lastGridY hold the last recorded posX and posY. Both start at -1, so an
      // actor is normally treated as moved on its first pass. Kind 3 never moves in this list.
      if ((cursor.cooldown2 != cursor.posX || cursor.lastGridY != cursor.posY) && cursor.kind != 3) {
        cursor.cooldown2 = cursor.posX;
        cursor.lastGridY = cursor.posY;
        cursor.unlink();
        if (moved == null)
          moved = cursor;
        else {
          // Moved actors are chained through next as a stack, in reverse list order.
          // insertIntoList places each one by key regardless of that order.
          cursor.next = moved;
          moved = cursor;
        }
      }
      cursor = following;
    }

    Actor item = moved;
    Actor nextItem;
    for (; item != null; item = nextItem) {
      // Saved before insertIntoList overwrites item.next.
      nextItem = item.next;
      insertIntoList(item, 0);
    }

  }

  /**
   * Rebuilds allEnemies only when the view tile has changed; otherwise the previous pool is kept.
   * poolSize marks how many leading entries are current, out of a capacity of 300.
   */
  static void collectVisibleEnemies(int frameOffset) {
    if (GameView.viewTileX == Animation.getTileX(1) &&
        GameView.viewTileY == Animation.getTileY(1))
      return;
    GameView.viewTileX = Animation.getTileX(1);
    GameView.viewTileY = Animation.getTileY(1);
    Actor actor = lists[0];
    int i = 0;
    Actor following;
    for (; actor != null; actor = following) {
      following = actor.next;
      if (actor.kind == 4 && actor.stats[0] == 0) {
        int tileX = Animation.getTileX(1);
        int tileY = Animation.getTileY(1);
        // view rectangle with a 160 pixel margin, in 8.8 fixed point
        int range[] = {
            (tileX - 160) << 8, (tileY - 160) << 8,
            ((tileX + 160) + GameView.cameraX) << 8, ((tileY + 160) + GameView.cameraOffsetX) << 8};
        // A positive stats[11] links the area to another actor. Its four corners (x at even
        // indices, y at odd) are reduced to an axis-aligned box. If the linked actor is not found,
        // the area is skipped.
        if (actor.stats[11] > 0) {
          Actor linked;
          if ((linked = Actor.findActor(actor.stats[11])) == null)
            continue;
          int box[] = linked.corners;
          if (!overlaps(
              new int[] {
                  MathUtil.min(
                      MathUtil.min(
                          box[0],
                          box[2]),
                      MathUtil.min(box[4], box[6])),
                  MathUtil.min(
                      MathUtil.min(
                          box[1],
                          box[3]),
                      MathUtil.min(box[5], box[7])),
                  MathUtil.max(
                      MathUtil.max(
                          box[0],
                          box[2]),
                      MathUtil.max(box[4], box[6])),
                  MathUtil.max(
                      MathUtil.max(
                          box[1],
                          box[3]),
                      MathUtil.max(box[5], box[7]))},
              range))
            continue;
        } else if (!overlaps(actor.bounds, range))
          continue;
      } else if ((actor.kind != 8 || GameView.targetId == -1 ||
          actor.stats[0] != GameView.targetId) &&
          (actor.kind != 6 || GameView.targetId == -1 ||
              actor.stats[13] != GameView.targetId) &&
          !actor.isOnScreen())
        continue;
      allEnemies[i++] = actor;
    }

    poolSize = i;
  }

  /**
   * For a head actor, listIndex must still be valid, because the list head is replaced with next.
   */
  final void unlink() {
    if (owner != null)
      owner.next = next;
    else
      lists[listIndex] = next;
    if (next != null)
      next.owner = owner;
    listIndex = -1;
    next = null;
    owner = null;
  }

  /**
   * True if any actor in list 5 with cooldown 1 lies within NEARBY_RANGE of this actor's position
   * raised by its depth.
   */
  private boolean hasNearbyEnemy(int i) {
    for (Actor actor = lists[5]; actor != null; actor = actor.next)
      if (actor.cooldown == 1 &&
          approxDistance(
              posX,
              posY - depth,
              actor.posX, actor.posY) < GameConstants.NEARBY_RANGE)
        return true;
    return false;
  }
}
