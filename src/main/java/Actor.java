/**
 * A game object of any kind. Actors are chained through next in the lists walked by updateAll.
 * kind selects each frame's behaviour there, and kind -1 marks an actor for removal on the next
 * pass.
 */
final class Actor implements ScreenBounds, GameConstants, LevelLayout {
    /**
     * 0 faces left and 1 faces right. Animation ids add this value to a base id.
     */
    int facing = 0;
    int health;
    int maxHealth;
    int state;
    Actor next;
    private Actor previousInList;
    private Actor carrier;
    int id;
    boolean dead = false;
    boolean hidden = false;
    boolean animationPaused = false;
    boolean groundIgnored = false;
    /**
     * Height above the ground in the same fixed point as x and y; 0 means on the ground.
     */
    int depth = 0;
    private int verticalSpeed = 0;
    private Actor firedBy = null;
    int kind;
    /**
     * World position with 8 fractional bits, so one pixel is 256.
     */
    int posX;
    int posY;
    /**
     * Screen position in whole pixels, compared with Engine.getScreenWidth().
     */
    int screenX;
    int screenY;
    private boolean insidePushZone;
    /**
     * The kind-46 actor the player stands at. Type-2 trigger zones count their uses on it.
     */
    private static Actor usableAtPlayer;
    private int useCount;
    private boolean usedThisVisit;
    int flags;
    int[] stats;
    int[] bounds;
    private int[] corners;
    public Animation sprite;
    private int spriteId = -1;
    int defaultAnimation = 0;
    /**
     * Bonus meter drawn as the HUD bar; coins and combos raise it, capped by Game.progress.
     */
    static int bonusMeter;
    static int[] objectPalettes = null;
    /**
     * Hit pause frames, set to 5 on frame 4 of an attack; while positive, moveToward halves the frame time.
     */
    static int hitPauseFrames = 0;
    private static boolean blockHoldStarted = false;
    /**
     * Heads of the six actor lists. updateAll skips list 3.
     */
    static Actor[] lists = new Actor[6];
    private static Actor[] viewPool = new Actor[300];
    private boolean inPlay = true;
    private static Actor lastFound = null;
    private long lastShotTime = 0L;
    private static int actionCooldown = -1;
    /**
     * Floor under the player in fixed point, 0 when off platforms. The player update sets it, and
     * case 39 lifts carried crates above it.
     */
    private static int floorHeight = 0;
    static boolean heroKilled;
    static Actor currentGround;
    private static boolean damageLanded;
    static int hurtTimer;
    static boolean bossActive;
    private static boolean recentlyHurt = false;
    private int moveX;
    private int moveY;
    Actor partner;
    private static boolean attackQueued = false;
    private int hopSpeed;
    private boolean retreating;
    private static boolean sceneFlag;
    private static boolean stageFlag;
    private int actionTimer;
    private Actor grabber;
    int cooldown;
    static int[][] projectileTable;
    private boolean promptAnswered;
    public static Animation promptSprite;
    private int bounces;
    boolean activated = false;
  private int lastSortedX = -1;
  private int lastSortedY = -1;
  private int sceneryFrame = 0;
  private int moduleMapIndex = 0, paletteNumber = 0;
  static UnitType[] animations =
      null;
  static boolean[] loaded = null, blockedRows = null, activeFlags = null;
  static UnitType[] characterSets =
      null;
  static boolean[] charactersLoaded = null;
  static boolean[] enabledFlags = null;
  static int[][] mapBits = null;
  private static int poolSize = 0;
  private int listIndex = -1;
  static int lastId = Integer.MIN_VALUE;
  static int cameraX;
  static int levelKills, airKills;
  private static int respawnGrace;
  private static int whipTipX = 0, whipTipY = 0;
  private boolean airborneUp;
  private static boolean muted;
  public static Actor selectionCursor;
  private boolean reachedByCursor;
  public static int hintStage;
  private static Animation markerSprite; // marker over enemies the cursor has not reached
  private int drawLayer;
  private int sortShift;
  static boolean paused;
  private static boolean punchConnected;
  static int checkpointPosY;
  private int attackSlot;

    private static boolean hasSelection;

    private static boolean awaitingKeyRelease;

    private static int approachSpeed = 0;

    private static int attackSlotCount;

    private static int freeAttackSlots;

    private static int[] attackSlotHolders;

    private static int missedChainTimer;
    static int elapsedTime;
    static int checkpointX;
    private static int checkpointHeight;

    static int combo;

    static int comboTimer;

    private static int hitBlockTimer;

    private static int respawnDelay;
    static int pathStep;
    private static int pendingState;

    private static int dirIndex;

    private static int nextDir;

    private static int pendingDir;

    private static int attackType;

    private static int attackId;

    private static int moveSpeedX;

    private static int moveSpeedY;

    private static int invulnerableTime;
    private int depthSpeed;
    private static int lastActionTimer;
    private static Actor activeTarget;
    private static int attackIndex;
    private static int hitPushSpeed;
    private static int hitLiftSpeed;
    private static int attackDamage;
    private static int pushDuration;
    private static int hitEffect;
    /**
     * Indexed by direction: 0 toward smaller y, 1 larger y, 2 smaller x, 3 larger x.
     */
    private static int[] dirX = {0, 0, -1, 1};
    private static int[] dirY = {-1, 1, 0, 0};
    private static int finishMove = -1;
    private boolean playAnimOnce;
    private static boolean enemiesShoot;
    private static boolean canBlock;
    private static boolean canAttackFromBack;
    private boolean finished;
    private static int[] boundSlots;
    private static boolean hurtWhileClimbing;
    static ObjectList selectedUnits;
    private static int    blockReason;
    private static int    blockerId;
    static Actor          checkpointGround;
    private static int boundsRight;
    private int    lastX = 0;
    private int    lastY = 0;

    private static int knockbackSpeed;

    private static int idleTime;

    static int livesLeft;

    private static int comboWindow;

    private static int attackCooldown;

    private int rollbackX;

    private int rollbackY;

    /**
     * Key masks: [0] climbs up (depthSpeed > 0), [1] climbs down, [2] moves toward negative x, [3]
     * toward positive x.
     */
    private static int[] DIR_KEYS = {1028, 2304, 4112, 8256};

    private static int climbExitX;

    private static int climbExitY;

    private boolean cursorHidden = false;
    private static int slideDir;
    private int heldHeadingDir;
    private int heldSecondaryDir;
    private int flashTimer;
    private int deathSlideSpeed;
    private int actionTimerB;
    private static boolean canCounter;
    private int velocityX;
    private int velocityY;
    private int lastAttackId;
    private boolean armed;
    public static boolean atBuildSite;
    private int phase;
    private int removalDelay;
    private static boolean waveDone;
    private static boolean waveStarted;
    private int lastShotFrame;
    private int stateTimer;
    private static boolean alerted;
    private int attackStep;
    static int chaseRangeX;
    static int attackRangeY;
    static int rightMargin;
    static int leftMargin;
    static int[] idleAnimations;
    private static int frictionY;
    private int promptKeyOffset;
    private static Actor specialActor;
    public static Actor specialCaster;
    private static int pickedEnemies;

    static ObjectList path;

    private static int waypointIndex;

    private static int curveProgress;

    private static int cursorX;

    private static int cursorY;

    private static Actor pendingTarget;

    private static int easeStep;

    static int[][] frameOffsets;

    private ObjectList children;

    private int[] buildArea;

    static ObjectList buildRows;

    private int buildState;

    private int assembledCount;
    private int cursor;


    static void updateAll() {
        for (int listIndex = 0; listIndex < 6; listIndex++) {
            if (listIndex != 3) {
                Actor following;
                for (Actor actor = lists[listIndex]; actor != null; actor = following) {
                    // The next link is saved before the update, so the walk carries on from it
                    // whatever the update does to this actor's links.
                    following = actor.next;
                    // An activated actor that is not yet built gets updateBuildSite(1) before its own
                    // update, on every frame until it is built.
                    if (actor.activated && !actor.isBuilt()) {
                        actor.updateBuildSite(1);
                    }
                    // Each actor has three ways out of the kind switch. break skipUpdate jumps to
                    // the second switch without updateScreenPosition. break doUpdate goes to it and
                    // skips the kind-24 check. A plain break passes that check first.
                    skipUpdate: {
                        doUpdate: {
                            kindSwitch: switch (actor.kind) {
                                case -11:
                                    if (!actor.hidden) {
                                        // The intro path is built once, on the first unfrozen
                                        // frame after introPending is set.
                                        if (Game.introPending) {
                                            Game.introLayout = Game.spriteSheets[2].layoutText(Game.introStart, Engine.getScreenWidth() - 30, 999999);
                                            Game.introPending = false;
                                        }
                                        actor.posY -= GameConstants.SCROLL_SPEED * Engine.frameTime >> 10;
                                        // The scroll ends once y passes above minus the path
                                        // height, rowHeight * introLayout[0] pixels in fixed point.
                                        // The actor is then removed and the previous world mode
                                        // restored.
                                        if (actor.posY < -((Game.rowHeight * Game.introLayout[0]) << 8)) {
                                            actor.remove();
                                            Game.setMode(Game.previousMode);
                                        }
                                    }
                                    // This kind never reaches updateScreenPosition, frozen or not.
                                    break skipUpdate;
                                case -4:
                                    // Here cooldown counts frames, not time.
                                    actor.cooldown++;
                                    if (!actor.animationPaused) {
                                        actor.sprite.update(Engine.frameTime);
                                    }
                                    // Setting kind -1 defers removal to the next updateAll pass,
                                    // where case -1 calls remove().
                                    if (actor.sprite.isFinished()) {
                                        actor.kind = -1;
                                    }
                                    break;
                                case -3:
                                    {
                                        if (!actor.animationPaused) {
                                            actor.sprite.update(Engine.frameTime);
                                        }
                                        boolean finished = actor.sprite.isFinished();
                                        // State 0 waits for the spawn animation, state 1 moves
                                        // each frame, and state 2 ends when its animation
                                        // finishes.
                                        switch (actor.state) {
                                            case 0:
                                                {
                                                    // A hit plays the impact, projectileTable[stats[0]][1]
                                                    // plus facing, and state 2 removes the shot once
                                                    // it has played.
                                                    if (actor.tryHitPlayer()) {
                                                        actor.sprite.setAnimation(projectileTable[actor.stats[0]][1] + actor.facing, 1);
                                                        actor.state = 2;
                                                        break;
                                                    }
                                                    // target must be non-null here. Against target kinds
                                                    // 6, 57 and 12, movement starts without waiting for
                                                    // the animation to finish.
                                                    if (!finished && actor.firedBy.kind != 6 && actor.firedBy.kind != 57 && actor.firedBy.kind != 12) {
                                                        break;
                                                    }
                                                    actor.setStateOnly(1);
                                                    actor.sprite.setAnimation(projectileTable[actor.stats[0]][0] + actor.facing, -1);
                                                    // The first movement step is taken in the same frame
                                                    // that enters state 1.
                                                    actor.depth += (actor.verticalSpeed * Engine.frameTime >> 10) << 8;
                                                    // Steps are cut to whole pixels before the << 8.
                                                    // params[2] = 100 at frame time 33 gives 3300 >> 10
                                                    // = 3 pixels, while -100 gives -4, because >> rounds
                                                    // down.
                                                    actor.posX += (actor.stats[2] * Engine.frameTime >> 10) << 8;
                                                    actor.posY += (actor.stats[4] * Engine.frameTime >> 10) << 8;
                                                    break;
                                                }
                                            case 1:
                                                {
                                                    actor.depth += (actor.verticalSpeed * Engine.frameTime >> 10) << 8;
                                                    actor.posX += (actor.stats[2] * Engine.frameTime >> 10) << 8;
                                                    actor.posY += (actor.stats[4] * Engine.frameTime >> 10) << 8;
                                                    if (actor.tryHitPlayer()) {
                                                        actor.sprite.setAnimation(projectileTable[actor.stats[0]][1] + actor.facing, 1);
                                                        actor.state = 2;
                                                        break;
                                                    }
                                                    // When projectileTable[params[0]][2] is 0, the actor is
                                                    // removed once it leaves the screen on the side it
                                                    // faces: left for facing 0, right for facing 1.
                                                    if (projectileTable[actor.stats[0]][2] == 0 && (actor.screenX < 0 && actor.facing == 0
                                                            || actor.screenX > Engine.getScreenWidth() && actor.facing == 1)) {
                                                        actor.kind = -1;
                                                    }
                                                    break;
                                                }
                                            case 2:
                                                if (finished) {
                                                    actor.kind = -1;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                case -1:
                                    actor.remove();
                                    break;
                                case 1:
                                    // When isOnScreen() returns false, control goes straight to
                                    // updateScreenPosition.
                                    if (!actor.isOnScreen()) {
                                        break doUpdate;
                                    }
                                    break;
                                case 2:
                                    // Inactive kind-2 actors neither animate nor advance. Active,
                                    // unfrozen ones are marked for removal once their animation
                                    // finishes.
                                    if (!actor.dead) {
                                        if (!actor.animationPaused) {
                                            actor.sprite.update(Engine.frameTime);
                                        }
                                        if (actor.isOnScreen()) {
                                            if (!actor.hidden && actor.sprite.isFinished()) {
                                                actor.kind = -1;
                                            }
                                            break;
                                        }
                                        break doUpdate;
                                    }
                                    break;
                                case 4:
                                    if (!actor.hidden) {
                                        // Zones of type 6, 7 and 8, and zones without flag 0x1000,
                                        // do nothing here.
                                        if (actor.stats[0] != 6 && actor.stats[0] != 7 && actor.stats[0] != 8
                                                && (actor.flags & 0x1000) != 0) {
                                            int handled;
                                            // Type 17 fires when its enemies are dead and skips
                                            // everything below.
                                            if (actor.stats[0] != 17) {
                                                handled = 0;
                                            } else {
                                                int cleared = 0;
                                                search: {
                                                    // With no watched id, the zone clears once no
                                                    // kind-12 actor in lists[0] with health above 0
                                                    // stands inside its bounds. Any such actor exits the
                                                    // search block and skips activation.
                                                    if (actor.stats[4] <= 0) {
                                                        for (Actor enemy = lists[0]; enemy != null; enemy = enemy.next) {
                                                            if (enemy.kind == 12 && pointInRect(enemy.posX, enemy.posY, actor.bounds) && enemy.health > 0) {
                                                                break search;
                                                            }
                                                        }
                                                        cleared = 1;
                                                    } else {
                                                        Actor watched;
                                                        // A watched id that is not found does not count as
                                                        // cleared.
                                                        if ((watched = findActor(actor.stats[4])) != null
                                                                && (watched.kind == 12 || isEnemyKind(watched.kind)) && watched.health <= 0) {
                                                            cleared = 1;
                                                        }
                                                    }
                                                    // There is no activation in world mode 2 or once the
                                                    // player's health is 0 or below.
                                                    if (cleared != 0 && Game.mode != 2 && Game.player.health > 0) {
                                                        actor.activateTrigger();
                                                    }
                                                }
                                                handled = 1;
                                            }
                                            if (handled == 0) {
                                                // Type 18 activates on a hit instead of on presence.
                                                if (actor.stats[0] == 18) {
                                                    if (actor.isInBlast(1)) {
                                                        actor.activateTrigger();
                                                    }
                                                    break;
                                                }
                                                // A zone with params[6] of 167 runs its event every
                                                // frame, without the presence test.
                                                if (actor.stats[6] == 167) {
                                                    actor.onCommand(actor.stats[6], actor.stats[7], actor.stats[8]);
                                                    break;
                                                }
                                                int targetX = 0;
                                                int targetY = 0;
                                                Actor anchor;
                                                // Zones attached to another actor follow it
                                                if ((anchor = findActor(actor.stats[13])) != null) {
                                                    // params[1] and params[2] are the zone size in
                                                    // pixels, and x, y become its top-left corner. A
                                                    // width of 40 gives an offset of 20 << 8 = 5120.
                                                    actor.posX = anchor.posX - ((actor.stats[1] >> 1) << 8);
                                                    actor.posY = anchor.posY - ((actor.stats[2] >> 1) << 8);
                                                    // params[11] names an actor whose polygon replaces
                                                    // the box, and that actor must exist. The polygon is
                                                    // moved so its first vertex sits on the zone's x, y.
                                                    // Every x, y pair shifts by the same amount, so the
                                                    // shape is kept, and repeating the move in one frame
                                                    // changes nothing.
                                                    if (actor.stats[11] > 0) {
                                                        Actor area = findActor(actor.stats[11]);
                                                        int shiftX = actor.posX - area.corners[0];
                                                        int shiftY = actor.posY - area.corners[1];
                                                        int length = area.corners.length;
                                                        for (int index = 0; index < length; index += 2) {
                                                            area.corners[index] = area.corners[index] + shiftX;
                                                            area.corners[index + 1] = area.corners[index + 1] + shiftY;
                                                        }
                                                    } else {
                                                        actor.bounds[0] = anchor.posX - ((actor.stats[1] >> 1) << 8);
                                                        actor.bounds[1] = anchor.posY - ((actor.stats[2] >> 1) << 8);
                                                        actor.bounds[2] = anchor.posX + ((actor.stats[1] >> 1) << 8);
                                                        actor.bounds[3] = anchor.posY + ((actor.stats[2] >> 1) << 8);
                                                    }
                                                }
                                                // params[4] > 0 tracks that actor instead of the
                                                // player. If the actor is not found, the target
                                                // stays at 0, 0.
                                                if (actor.stats[4] > 0) {
                                                    Actor watched;
                                                    if ((watched = findActor(actor.stats[4])) != null) {
                                                        if (watched.dead) {
                                                            break;
                                                        }
                                                        targetX = watched.posX;
                                                        targetY = watched.posY;
                                                        // With params[12] == 1, an airborne target is
                                                        // ignored without deactivating the zone.
                                                        if (actor.stats[12] == 1 && watched.depth > 0) {
                                                            break;
                                                        }
                                                    }
                                                } else {
                                                    targetX = Game.player.posX;
                                                    // In player states 101 and 131 the altitude is
                                                    // subtracted from y, so the lifted position is
                                                    // tested.
                                                    if (Game.player.state != 101 && Game.player.state != 131) {
                                                        targetY = Game.player.posY;
                                                    } else {
                                                        targetY = Game.player.posY - Game.player.depth;
                                                    }
                                                    if (actor.stats[12] == 1 && Game.player.depth > 0) {
                                                        break;
                                                    }
                                                }
                                                // Leaving the area deactivates the zone and restarts
                                                // the timer that type 19 uses.
                                                if (actor.stats[11] > 0) {
                                                    if (!isInsideConvex(targetX, targetY, findActor(actor.stats[11]).corners)) {
                                                        actor.releaseTrigger();
                                                        actor.actionTimer = 0;
                                                        break;
                                                    }
                                                    if (actor.stats[12] == 1 && Game.player.depth > 0) {
                                                        actor.releaseTrigger();
                                                        actor.actionTimer = 0;
                                                        break;
                                                    }
                                                } else if (targetX < actor.bounds[0] || targetX > actor.bounds[2] || targetY < actor.bounds[1]
                                                        || targetY > actor.bounds[3]) {
                                                    actor.releaseTrigger();
                                                    actor.actionTimer = 0;
                                                    break;
                                                }
                                                // Type 2 needs button 5 or 11 pressed this frame. It
                                                // records a use on the kind-46 actor held in
                                                // usableAtPlayer.
                                                if (actor.stats[0] == 2) {
                                                    if (!Engine.isKeyPressed(5) && !Engine.isKeyPressed(11)) {
                                                        break;
                                                    }
                                                    if (usableAtPlayer != null) {
                                                        usableAtPlayer.useCount++;
                                                        usableAtPlayer.usedThisVisit = true;
                                                    }
                                                }
                                                // Type 19 activates once per 4000 time units of
                                                // continuous presence. The sum must exceed 4000, so
                                                // with a frame time of 40 it fires every 101st
                                                // frame.
                                                if (actor.stats[0] == 19) {
                                                    actor.actionTimer += Engine.frameTime;
                                                    if (actor.actionTimer <= 4000) {
                                                        break;
                                                    }
                                                    actor.actionTimer = 0;
                                                }
                                                // A zone tracking an actor still activates after the
                                                // player has died. World mode 2 blocks all
                                                // activation.
                                                if (Game.mode != 2 && (actor.stats[4] > 0 || Game.player.health > 0)) {
                                                    actor.activateTrigger();
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case 5:
                                    if (!actor.animationPaused) {
                                        actor.sprite.update(Engine.frameTime);
                                    }
                                    Game.previewSprite.update(Engine.frameTime);
                                    // World modes 5, 2, 3 and 7 replace normal control. In modes 2
                                    // and 3 only the animations advance.
                                    if (!actor.hidden && Game.mode != 5 && Game.mode != 2 && Game.mode != 3 && Game.mode != 7) {
                                        // Find the highest platform zone the player stands in
                                        Actor best = null;
                                        int bestHeight = 0;
                                        Actor platform = lists[0];
                                        while (platform != null) {
                                            // Only unfrozen type-13 zones in lists[0] count. They
                                            // are re-anchored here as in case 4, so the box tested
                                            // follows the anchor's position this frame.
                                            if (platform.kind == 4 && !platform.hidden && platform.stats[0] == 13) {
                                                Actor anchor;
                                                if ((anchor = findActor(platform.stats[13])) != null) {
                                                    platform.posX = anchor.posX - ((platform.stats[1] >> 1) << 8);
                                                    platform.posY = anchor.posY - ((platform.stats[2] >> 1) << 8);
                                                    if (platform.stats[11] > 0) {
                                                        Actor area = findActor(platform.stats[11]);
                                                        int shiftX = platform.posX - area.corners[0];
                                                        int shiftY = platform.posY - area.corners[1];
                                                        int length = area.corners.length;
                                                        for (int index = 0; index < length; index += 2) {
                                                            area.corners[index] = area.corners[index] + shiftX;
                                                            area.corners[index + 1] = area.corners[index + 1] + shiftY;
                                                        }
                                                    } else {
                                                        platform.bounds[0] = anchor.posX - ((platform.stats[1] >> 1) << 8);
                                                        platform.bounds[1] = anchor.posY - ((platform.stats[2] >> 1) << 8);
                                                        platform.bounds[2] = anchor.posX + ((platform.stats[1] >> 1) << 8);
                                                        platform.bounds[3] = anchor.posY + ((platform.stats[2] >> 1) << 8);
                                                    }
                                                }
                                                int playerX = Game.player.posX;
                                                int playerY = Game.player.posY;
                                                if (platform.stats[11] > 0) {
                                                    if (!isInsideConvex(playerX, playerY, findActor(platform.stats[11]).corners)) {
                                                        platform = platform.next;
                                                        continue;
                                                    }
                                                } else {
                                                    if (playerX < platform.bounds[0]) {
                                                        platform = platform.next;
                                                        continue;
                                                    }
                                                    if (playerX > platform.bounds[2]) {
                                                        platform = platform.next;
                                                        continue;
                                                    }
                                                    if (playerY < platform.bounds[1]) {
                                                        platform = platform.next;
                                                        continue;
                                                    }
                                                    if (playerY > platform.bounds[3]) {
                                                        platform = platform.next;
                                                        continue;
                                                    }
                                                }
                                                // params[7] is the platform top in pixels. The
                                                // comparison is strict and starts from 0, so a
                                                // platform at height 0 or below is never chosen, and
                                                // on a tie the first in the list wins.
                                                if (platform.stats[7] << 8 > bestHeight) {
                                                    best = platform;
                                                    bestHeight = platform.stats[7] << 8;
                                                }
                                                platform = platform.next;
                                                continue;
                                            }
                                            platform = platform.next;
                                        }
                                        if (best != null) {
                                            // The player only stands on the platform when no more
                                            // than 25 pixels below its top. With a top of 40 and
                                            // altitude 10 << 8, 10 + 25 = 35 < 40 gives floor 0.
                                            // With altitude 20 << 8, floorHeight becomes 40 << 8 =
                                            // 10240.
                                            if ((Game.player.depth >> 8) + 25 < best.stats[7]) {
                                                floorHeight = 0;
                                            } else {
                                                floorHeight = best.stats[7] << 8;
                                            }
                                        } else {
                                            floorHeight = 0;
                                        }
                                        actor.updateHero();
                                        // The scroll lock lifts once the player passes
                                        // scrollLimit.
                                        if (Game.scrollLocked && actor.posX > Game.scrollLimit) {
                                            Game.scrollLocked = false;
                                        }
                                        // hurtTimer counts down by frame time and may end below 0.
                                        if (hurtTimer > 0) {
                                            hurtTimer -= Engine.frameTime;
                                        }
                                        break;
                                    }
                                    if (Game.mode == 5) {
                                        Game.cinematic = true;
                                        // Mode 5 first drops the player to floorHeight under
                                        // gravity, then walks to the spawn point, one frame at a
                                        // time.
                                        if (actor.depth > floorHeight) {
                                            // verticalSpeed is scaled by 16 before the frame-time
                                            // step, as in every gravity fall in this method.
                                            actor.depth += (actor.verticalSpeed << 4) * Engine.frameTime >> 10;
                                            actor.sprite.setAnimation(96 + actor.facing, -1);
                                            if (actor.depth > floorHeight) {
                                                actor.verticalSpeed -= (GameConstants.GRAVITY << 4) * Engine.frameTime >> 10;
                                                break;
                                            }
                                            // On landing, altitude is clamped to floorHeight and
                                            // the player returns to state 0 before the walk
                                            // begins.
                                            actor.verticalSpeed = 0;
                                            actor.depth = floorHeight;
                                            actor.sprite.setAnimation(1 + actor.facing, -1);
                                            actor.enterState(0);
                                            break;
                                        }
                                        // Walk the player back to the spawn point
                                        int stepX = 0;
                                        int stepY = 0;
                                        int deltaX = Game.spawnPoint.posX - actor.posX;
                                        int deltaY = Game.spawnPoint.posY - actor.posY;
                                        // An axis moves a full step only when it is more than one
                                        // step away; otherwise it stays put. The position snaps to
                                        // the spawn point once both axes stop. With WALK_SPEED 100
                                        // and frame time 40, a step is 100 * 40 >> 10 = 3.
                                        if (MathUtils.abs(deltaX) > GameConstants.WALK_SPEED * Engine.frameTime >> 10) {
                                            stepX = MathUtils.sign(deltaX) * (GameConstants.WALK_SPEED * Engine.frameTime >> 10);
                                        }
                                        if (MathUtils.abs(deltaY) > GameConstants.WALK_SPEED * Engine.frameTime >> 10) {
                                            stepY = MathUtils.sign(deltaY) * (GameConstants.WALK_SPEED * Engine.frameTime >> 10);
                                        }
                                        // Facing 1 means facing right; it is chosen when the spawn
                                        // point lies to the right.
                                        actor.facing = actor.posX < Game.spawnPoint.posX ? 1 : 0;
                                        actor.sprite.setAnimation(5 + actor.facing, -1);
                                        actor.posX += stepX;
                                        actor.posY += stepY;
                                        if (stepX == 0 && stepY == 0) {
                                            actor.posX = Game.spawnPoint.posX;
                                            actor.posY = Game.spawnPoint.posY;
                                            actor.sprite.setAnimation(1 + actor.facing, -1);
                                            actor.enterState(0);
                                            new StringBuffer().append("!!!!!!!!!!!! Set state back to ").append(Game.previousMode);
                                            // The walk ends by restoring the mode saved in
                                            // previousMode.
                                            Game.setMode(Game.previousMode);
                                        }
                                        break;
                                    }
                                    // Mode 7 keeps running updateHero under the cinematic flag.
                                    if (Game.mode == 7) {
                                        actor.updateHero();
                                        Game.cinematic = true;
                                    }
                                    break;
                                case 6:
                                    if (!actor.animationPaused) {
                                        actor.sprite.update(Engine.frameTime);
                                    }
                                    // States 3 and 4 keep their facing. States 2, 9, 3, 21 and 4
                                    // also ignore hits.
                                    if (actor.state != 3 && actor.state != 4) {
                                        actor.faceTarget(Game.player);
                                    }
                                    if (!actor.hidden && !actor.dead) {
                                        if (actor.state != 2 && actor.state != 9 && actor.state != 3 && actor.state != 21 && actor.state != 4
                                                && actor.isInBlast(1)) {
                                            int source = 3;
                                            int hitAnim = 50;
                                            int damage = 2011;
                                            // A blast hits it for 2011 damage, with hit anim 50
                                            // and source 3.
                                            actor.hit(damage, hitAnim, source);
                                        }
                                        actor.updateEnemy();
                                    }
                                    break;
                                case 8:
                                    if (!actor.hidden) {
                                        actor.updateSpawning();
                                    }
                                    break;
                                case 12:
                                    if (!actor.animationPaused) {
                                        actor.sprite.update(Engine.frameTime);
                                    }
                                    if (!actor.hidden && !actor.dead) {
                                        boolean finished = actor.sprite.isFinished();
                                        switch (actor.state) {
                                            case 0:
                                                {
                                                    // While idle, a blast deals 2011 damage through
                                                    // receiveDamage; otherwise the object keeps facing its
                                                    // target.
                                                    if (actor.isInBlast(1)) {
                                                        actor.receiveDamage(2011);
                                                        break;
                                                    }
                                                    actor.faceTarget(Game.player);
                                                    actor.sprite.setAnimation(actor.stats[0], 1);
                                                    break;
                                                }
                                            case 1:
                                                if (finished) {
                                                    actor.setStateOnly(0);
                                                    actor.sprite.setAnimation(actor.stats[0], 1);
                                                }
                                                break;
                                            case 2:
                                                if (finished) {
                                                    // When the break animation ends, the object drops three
                                                    // items and scatters Engine.random(3, 6) debris pieces.
                                                    // When its carrier is an activated build site, the
                                                    // carrier places stats[2] of its children.
                                                    actor.spawnDrops(5, true, actor.stats[3]);
                                                    int[] pieces;
                                                    // params[4] and params[5] hold piece ids one above
                                                    // what scatterDebris receives. A params[5] of 0 or
                                                    // less means a single piece type.
                                                    if (actor.stats[5] > 0) {
                                                        pieces = new int[]{actor.stats[4] - 1, actor.stats[5] - 1};
                                                    } else {
                                                        pieces = new int[]{actor.stats[4] - 1};
                                                    }
                                                    actor.scatterDebris(Engine.random(3, 6), actor.stats[3], pieces);
                                                    if (actor.carrier != null && actor.carrier.activated) {
                                                        actor.carrier.placeChildren(actor.stats[2], actor.posX, actor.posY, actor.stats[3]);
                                                    }
                                                    actor.setStateOnly(3);
                                                    // The remains play animation params[0] + 3 for 6000
                                                    // time units, then the object is marked for removal.
                                                    actor.sprite.setAnimation(actor.stats[0] + 3, 1);
                                                    actor.cooldown = 6000;
                                                }
                                                break;
                                            case 3:
                                                if (actor.cooldown <= 0) {
                                                    actor.kind = -1;
                                                    break;
                                                }
                                                actor.cooldown -= Engine.frameTime;
                                                break;
                                            default:
                                                break;
                                        }
                                        // Variant 15 shows bubble 60 at most once per 3000 ms of
                                        // wall-clock time, when the current animation value is 0
                                        // and the player is within 120 pixels. lastShotTime
                                        // starts at 0, so the first chance fires at once. The
                                        // clock restarts even when the player is too far away.
                                        if (actor.spriteId == 15 && System.currentTimeMillis() - actor.lastShotTime > 3000L
                                                && actor.sprite.getAnimation() == 0) {
                                            actor.lastShotTime = System.currentTimeMillis();
                                            if (approxDistance(actor.posX, actor.posY, Game.player.posX, Game.player.posY) >> 8 <= 120) {
                                                actor.fireShot(60, 0);
                                            }
                                        }
                                    }
                                    break;
                                case 13:
                                    if (!actor.animationPaused) {
                                        actor.sprite.update(Engine.frameTime);
                                    }
                                    if (!actor.hidden && !actor.dead) {
                                        // An active crate never keeps a y below 0.
                                        if (actor.posY < 0) {
                                            actor.posY = 0;
                                        }
                                        // Only states 0 and 9 leave this switch with a plain break
                                        // and reach the countdown below. Every other state breaks
                                        // kindSwitch, so the countdown neither ticks nor expires
                                        // while the crate is held, thrown, bouncing, sliding or
                                        // inactive.
                                        switch (actor.state) {
                                            case 0:
                                                break;
                                            case 2:
                                                // A held crate stays where its grabber holds it, 24
                                                // pixels ahead and 32 pixels up.
                                                if (actor.grabber != null) {
                                                    actor.posX = actor.grabber.posX + (actor.grabber.facing == 0 ? -(24 << 8) : 24 << 8);
                                                    actor.posY = actor.grabber.posY;
                                                    actor.depth = actor.grabber.depth + (32 << 8);
                                                }
                                                // expireFuse waits for actionTimer to run out and for
                                                // the player to leave state 15. The timer keeps
                                                // falling below zero meanwhile.
                                                if (actor.actionTimer <= 0 && Game.player.state != 15) {
                                                    if (actor.grabber == Game.player) {
                                                        // Facing 0 places the crate 24 pixels (24 << 8) left
                                                        // of the grabber and facing 1 places it to the
                                                        // right, matching where case 39 holds it.
                                                        if (actor.grabber.facing == 0) {
                                                            int grabX = actor.grabber.posX;
                                                            actor.posX = grabX - (24 << 8);
                                                        } else {
                                                            int grabX = actor.grabber.posX;
                                                            actor.posX = grabX + (24 << 8);
                                                        }
                                                    } else {
                                                        actor.posX = actor.grabber.posX;
                                                    }
                                                    actor.expireFuse();
                                                    actor.setStateOnly(14);
                                                    Game.player.partner = null;
                                                    // Unless the blast has hurt him, the hero goes
                                                    // on with his hands free.
                                                    if (Game.player.state == 14 || Game.player.state == 19) {
                                                        Game.player.enterState(0);
                                                    }
                                                }
                                                actor.actionTimer -= Engine.frameTime;
                                                break kindSwitch;
                                            case 3:
                                                actor.posX += actor.moveX * Engine.frameTime >> 10;
                                                actor.posY += actor.moveY * Engine.frameTime >> 10;
                                                actor.depth += (actor.verticalSpeed << 4) * Engine.frameTime >> 10;
                                                if (actor.depth > 0) {
                                                    actor.verticalSpeed -= (GameConstants.GRAVITY << 4) * Engine.frameTime >> 10;
                                                    break kindSwitch;
                                                }
                                                // Only the landing frame sets state 12 and the 2000
                                                // countdown. State 12 itself never ticks that
                                                // countdown.
                                                actor.moveX = 0;
                                                actor.verticalSpeed = 0;
                                                actor.depth = 0;
                                                actor.setStateOnly(12);
                                                if (actor.sprite.getAnimation() != 134 && actor.sprite.getAnimation() != 135) {
                                                    Game.playSound(0, 36, false);
                                                    actor.sprite.setAnimation(actor.stats[0] + 2, 1);
                                                } else {
                                                    actor.startFall();
                                                }
                                                actor.cooldown = 2000;
                                                break kindSwitch;
                                            case 5:
                                                if (actor.hopSpeed > 0) {
                                                    actor.hopSpeed -= Engine.frameTime;
                                                    break kindSwitch;
                                                }
                                                actor.depth += (actor.verticalSpeed << 4) * Engine.frameTime >> 10;
                                                if (actor.depth > 0) {
                                                    actor.verticalSpeed -= (GameConstants.GRAVITY << 4) * Engine.frameTime >> 10;
                                                } else {
                                                    // Each landing keeps a quarter of the horizontal
                                                    // speed; 800 becomes 200.
                                                    actor.moveX /= 4;
                                                    // A hard landing makes it bounce away
                                                    if (-actor.verticalSpeed > GameConstants.BOUNCE_THRESHOLD && Game.player.state != 101 && Game.player.state != 131) {
                                                        // Altitude 1 keeps the crate airborne, so the
                                                        // altitude == 0 check below does not end the bounce.
                                                        // The rebound keeps a quarter of the landing speed:
                                                        // -2000 >> 2 = -500 becomes 500 upward.
                                                        actor.depth = 1;
                                                        actor.verticalSpeed = MathUtils.abs(actor.verticalSpeed >> 2);
                                                        actor.state = 10;
                                                        // Each axis gets a random sign and a random extra
                                                        // amount on top of BOUNCE_SPEED.
                                                        actor.moveX = (GameConstants.BOUNCE_SPEED + Engine.random(0, GameConstants.BOUNCE_SPREAD_X)) * (Engine.random(0, 2) == 0 ? 1 : -1);
                                                        actor.moveY = (GameConstants.BOUNCE_SPEED + Engine.random(0, GameConstants.BOUNCE_SPREAD_Y)) * (Engine.random(0, 2) == 0 ? 1 : -1);
                                                        Game.playSound(0, 7, false);
                                                    } else {
                                                        actor.verticalSpeed = 0;
                                                        actor.depth = 0;
                                                    }
                                                }
                                                if (actor.depth == 0) {
                                                    actor.cooldown = 9000;
                                                    actor.setStateOnly(0);
                                                }
                                                // A crate that hits the player goes to state 9,
                                                // overriding a landing made in the same frame. When the
                                                // current animation is 134 or 135, startFall runs
                                                // instead of the params[0] + 2 animation.
                                                if (actor.tryAttackPlayer()) {
                                                    actor.setStateOnly(9);
                                                    if (actor.sprite.getAnimation() != 134 && actor.sprite.getAnimation() != 135) {
                                                        actor.sprite.setAnimation(actor.stats[0] + 2, 1);
                                                    } else {
                                                        actor.startFall();
                                                    }
                                                    actor.cooldown = 2000;
                                                }
                                                break kindSwitch;
                                            case 6:
                                                if (actor.sprite.isFinished()) {
                                                    actor.kind = -1;
                                                }
                                                break kindSwitch;
                                            case 9:
                                                actor.depth += (actor.verticalSpeed << 4) * Engine.frameTime >> 10;
                                                if (actor.depth > 0) {
                                                    actor.verticalSpeed -= (GameConstants.GRAVITY << 4) * Engine.frameTime >> 10;
                                                    break;
                                                }
                                                if (actor.depth < 0) {
                                                    actor.depth = 0;
                                                }
                                                break;
                                            case 10:
                                                actor.posX += actor.moveX * Engine.frameTime >> 10;
                                                actor.posY += actor.moveY * Engine.frameTime >> 10;
                                                actor.depth += (actor.verticalSpeed << 4) * Engine.frameTime >> 10;
                                                if (actor.depth > 0) {
                                                    actor.verticalSpeed -= (GameConstants.GRAVITY << 4) * Engine.frameTime >> 10;
                                                } else {
                                                    actor.moveX /= 4;
                                                    actor.verticalSpeed = 0;
                                                    actor.depth = 0;
                                                }
                                                if (actor.depth == 0) {
                                                    // 9999 works as a marker: a crate arriving at this
                                                    // landing with that countdown gets the short 500
                                                    // lifetime instead of 9000.
                                                    if (actor.cooldown == 9999) {
                                                        actor.cooldown = 500;
                                                    } else {
                                                        actor.cooldown = 9000;
                                                    }
                                                    actor.setStateOnly(0);
                                                }
                                                break kindSwitch;
                                            case 12:
                                                if (actor.actionTimer <= 0) {
                                                    actor.expireFuse();
                                                    actor.setStateOnly(14);
                                                }
                                                actor.actionTimer -= Engine.frameTime;
                                                break kindSwitch;
                                            case 13:
                                                actor.posX += actor.moveX * Engine.frameTime >> 10;
                                                actor.posY += actor.moveY * Engine.frameTime >> 10;
                                                if (actor.tryAttackPlayer()) {
                                                    actor.cooldown = 0;
                                                }
                                                break kindSwitch;
                                            case 14:
                                                // Once inactive, the whole state switch is skipped
                                                // on later frames until something clears inactive,
                                                // as case 39 does when the crate is lifted again.
                                                actor.dead = true;
                                                break kindSwitch;
                                            default:
                                                break kindSwitch;
                                        }
                                        // Removal needs the countdown strictly below zero.
                                        // Starting from 9000 with a frame time of 40, the crate is
                                        // marked on the 227th ticked frame, when the countdown
                                        // reads -40.
                                        if (actor.cooldown < 0) {
                                            actor.kind = -1;
                                            break;
                                        }
                                        actor.cooldown -= Engine.frameTime;
                                    }
                                    break;
                                case 19:
                                    break;
                                case 24:
                                    {
                                        if (!actor.animationPaused) {
                                            actor.sprite.update(Engine.frameTime);
                                        }
                                        switch (actor.state) {
                                            case 0:
                                                // A pickup with params[2] == 0 starts its 4000
                                                // timeout on a frame where updateMotion returns true
                                                // while altitude is still above 0.
                                                if (actor.stats[2] == 0 && actor.depth > 0 && actor.updateMotion()) {
                                                    actor.cooldown = 4000;
                                                }
                                                // Pickups with params[2] != 0 can be collected in
                                                // the air. Others need altitude 0 or at least one
                                                // landing.
                                                if (actor.stats[2] != 0 || actor.depth == 0 || actor.bounces > 0) {
                                                    boolean touching;
                                                    if (Game.player.health <= 0) {
                                                        touching = false;
                                                    } else if (actor.dead) {
                                                        touching = false;
                                                    } else {
                                                        boolean overlap;
                                                        // For params[2] == 0 outside player state 131, the
                                                        // pickup is tested against the player's hit box;
                                                        // otherwise against the body box.
                                                        if (actor.stats[2] == 0 && actor.stats[2] == 0 && Game.player.state != 131) {
                                                            overlap = rectsOverlap(actor.getBodyBox(), Game.player.getFootBox());
                                                        } else {
                                                            overlap = rectsOverlap(actor.getBodyBox(), Game.player.getBodyBox());
                                                        }
                                                        touching = overlap;
                                                    }
                                                    if (touching) {
                                                        actor.setStateOnly(1);
                                                        switch (actor.stats[1]) {
                                                            case 0:
                                                                // Health gains 2 and is clamped to maxHealth.
                                                                Game.player.health += 2;
                                                                if (Game.player.health > Game.player.maxHealth) {
                                                                    Game.player.health = Game.player.maxHealth;
                                                                }
                                                                Game.playSound(0, 23, false);
                                                                break;
                                                            // Coin types only play a sound here. Coins are
                                                            // credited when the icon reaches its counter in
                                                            // state 3.
                                                            case 3:
                                                            case 6:
                                                            case 7:
                                                                Game.playSound(0, 23, false);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        // No message is shown when params[3] is -1 or 65535.
                                                        if (actor.stats[3] != -1 && actor.stats[3] != 65535) {
                                                            Game.triggerEvent(100, actor.stats[4], actor.stats[3], -1, -1);
                                                        }
                                                    }
                                                }
                                                // The timeout only runs in world mode 0. It marks
                                                // the pickup for removal on the frame it reaches 0
                                                // or below.
                                                if (actor.cooldown > 0 && Game.mode == 0) {
                                                    actor.cooldown -= Engine.frameTime;
                                                    if (actor.cooldown <= 0) {
                                                        new StringBuffer().append(actor.id).append(" timed out");
                                                        actor.kind = -1;
                                                    }
                                                }
                                                break;
                                            // States 1 and 2 each take one frame before the flight
                                            // starts.
                                            case 1:
                                                actor.state = 2;
                                                break;
                                            case 2:
                                                // Only health (type 0) and coin types (3, 6, 7) fly
                                                // to a counter; other types vanish at once.
                                                if (actor.stats[1] != 3 && actor.stats[1] != 0 && actor.stats[1] != 6
                                                        && actor.stats[1] != 7) {
                                                    actor.kind = -1;
                                                    break;
                                                }
                                                actor.state = 3;
                                                break;
                                            case 3:
                                                {
                                                    // Altitude is folded into screenY once, and the
                                                    // flight then ignores it. Altitude 2560 raises the
                                                    // start by 10 pixels.
                                                    if (actor.depth > 0) {
                                                        actor.screenY -= actor.depth >> 8;
                                                        actor.depth = 0;
                                                    }
                                                    // Fly the collected item towards its counter on screen
                                                    int destX = 0;
                                                    int destY = 0;
                                                    switch (actor.stats[1]) {
                                                        case 0:
                                                            // Targets are in screen pixels: (100, 15) for health
                                                            // and (65, 15) for coins.
                                                            destX = 100;
                                                            destY = 15;
                                                            break;
                                                        case 3:
                                                        case 6:
                                                        case 7:
                                                            destX = 65;
                                                            destY = 15;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    int dx = destX - actor.screenX;
                                                    int dy = destY - actor.screenY;
                                                    int distanceSum = MathUtils.abs(dx) + MathUtils.abs(dy);
                                                    // Arrival is when both axes are within 31 pixels.
                                                    // Whenever the division below runs, one axis is at
                                                    // least 31 away, so distanceSum is never 0 there.
                                                    if (MathUtils.abs(dx) < 31 && MathUtils.abs(dy) < 31) {
                                                        switch (actor.stats[1]) {
                                                            case 3:
                                                            case 6:
                                                            case 7:
                                                                // Each coin pickup adds 75, then Game.progress sets
                                                                // the cap. Below 100 the meter resets to 0, below
                                                                // 200 it caps at 1000, below 300 at 2000, otherwise
                                                                // at 3000. A cap only applies when the meter exceeds
                                                                // it: progress 250 with meter 1500 keeps 1500.
                                                                bonusMeter += 75;
                                                                if (Game.progress < 100) {
                                                                    bonusMeter = 0;
                                                                } else if (bonusMeter > 1000 && Game.progress < 200) {
                                                                    bonusMeter = 1000;
                                                                } else if (bonusMeter > 2000 && Game.progress < 300) {
                                                                    bonusMeter = 2000;
                                                                } else if (bonusMeter > 3000) {
                                                                    bonusMeter = 3000;
                                                                }
                                                                // Type 7 is worth 1 coin, type 3 is worth 10 and
                                                                // type 6 is worth 100. The total saturates at 999.
                                                                if (7 == actor.stats[1]) {
                                                                    Game.coins++;
                                                                } else if (3 == actor.stats[1]) {
                                                                    Game.coins += 10;
                                                                } else if (6 == actor.stats[1]) {
                                                                    Game.coins += 100;
                                                                }
                                                                if (Game.coins > 999) {
                                                                    Game.coins = 999;
                                                                }
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        actor.kind = -1;
                                                        break;
                                                    }
                                                    // The item moves 30 pixels per frame, split by each
                                                    // axis's share of |dx| + |dy|. dx = 90, dy = -30
                                                    // gives a sum of 120 and a step of +22, -7, since
                                                    // integer division truncates toward zero.
                                                    actor.screenX += dx * 30 / distanceSum;
                                                    actor.screenY += dy * 30 / distanceSum;
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                case 39:
                                    if (!actor.animationPaused) {
                                        actor.sprite.update(Engine.frameTime);
                                    }
                                    if (!actor.hidden && !actor.dead) {
                                        Actor crate = findActor(actor.stats[0]);
                                        switch (actor.state) {
                                            // The idle phase runs every frame. The crate whose id
                                            // is in params[0] is held frozen and inactive, with
                                            // params[0] and its animation set to 10.
                                            case 1000:
                                                if (crate != null && crate.kind == 13) {
                                                    crate.hidden = true;
                                                    crate.dead = true;
                                                    crate.stats[0] = 10;
                                                    crate.sprite.setAnimation(10, -1);
                                                    if (rectsOverlap(actor.getBodyBox(), Game.player.getBodyBox())) {
                                                        // Without button 11 or 5 held, or while actionCooldown is
                                                        // positive, an overlap only claims prompt 5 for the
                                                        // player; otherwise the lift starts.
                                                        if (!Engine.isKeyDown(11) && !Engine.isKeyDown(5) || actionCooldown > 0) {
                                                            actor.claimPrompt(5, -1, Game.player);
                                                            break;
                                                        }
                                                        actor.setDispenserPhase(1001);
                                                        actor.attachPlayer();
                                                        Game.player.enterState(129);
                                                        actor.releasePrompt();
                                                        break;
                                                    }
                                                    actor.releasePrompt();
                                                }
                                                break;
                                            // This phase dereferences the crate found in phase
                                            // 1000, which must still exist. The crate becomes the
                                            // player's carried actor once the lift animation ends.
                                            case 1001:
                                                if (actor.sprite.isFinished()) {
                                                    actor.setDispenserPhase(1002);
                                                    Game.player.enterState(13);
                                                    Game.player.partner = crate;
                                                    Game.player.partner.setStateOnly(1);
                                                    Game.player.partner.sprite.setAnimation(Game.player.partner.stats[0] + 1, 1);
                                                    Actor held = Game.player.partner;
                                                    // The crate is held 32 pixels above the current
                                                    // floorHeight. On a 40-pixel platform that is (32 <<
                                                    // 8) + 10240 = 18432.
                                                    held.depth = (32 << 8) + floorHeight;
                                                    Actor heldAgain = Game.player.partner;
                                                    int playerX = Game.player.posX;
                                                    int shift;
                                                    // Facing 0 puts the crate 24 pixels left of the
                                                    // player; facing 1 puts it 24 pixels right.
                                                    if (Game.player.facing == 0) {
                                                        shift = 24 << 8;
                                                    } else {
                                                        shift = -(24 << 8);
                                                    }
                                                    heldAgain.posX = playerX - shift;
                                                    Game.player.partner.posY = Game.player.posY;
                                                    Game.player.partner.dead = false;
                                                    Game.player.partner.hidden = false;
                                                }
                                                break;
                                            case 1002:
                                                // The dispenser returns to idle once the crate is
                                                // dropped (state 14) or bouncing (state 10). The
                                                // crate's state is set to 0 directly, and phase 1000
                                                // freezes it again on the next frame.
                                                if (crate != null && crate.kind == 13 && (crate.state == 14 || crate.state == 10)) {
                                                    crate.state = 0;
                                                    actor.setDispenserPhase(1000);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case 46:
                                    if (!actor.dead) {
                                        if (!actor.animationPaused) {
                                            actor.sprite.update(Engine.frameTime);
                                        }
                                        if (actor.isOnScreen()) {
                                            if (!actor.hidden && actor.sprite.isFinished()) {
                                                actor.kind = -1;
                                            }
                                            if ((actor.flags & 0x1000) != 0) {
                                                int playerX = Game.player.posX;
                                                int playerY = Game.player.posY;
                                                // params[6] limits how many uses still send events,
                                                // and -1 means unlimited. With params[6] == 3,
                                                // events stop once useCount reaches 3.
                                                int canUse = actor.stats[6] != -1 && actor.stats[6] <= actor.useCount ? 0 : 1;
                                                // params is passed where other calls pass bounds, so
                                                // its leading entries serve as the rectangle.
                                                if (pointInRect(playerX, playerY, actor.stats)) {
                                                    // Flag 0x8000 records the highlighted variant, so
                                                    // setPaletteIndex only runs when the state changes.
                                                    if ((actor.flags & 0x8000) == 0) {
                                                        actor.flags |= 0x8000;
                                                        actor.sprite.setPaletteIndex(1);
                                                    }
                                                    // usedThisVisit is set by a type-2 trigger zone when
                                                    // button 5 or 11 is pressed while this actor is in
                                                    // usableAtPlayer. After that, this actor releases its
                                                    // prompt instead of claiming it until the player
                                                    // leaves.
                                                    if (!actor.usedThisVisit) {
                                                        // The first kind-46 actor to see the player claims
                                                        // usableAtPlayer; later ones leave it as it is.
                                                        if (usableAtPlayer == null) {
                                                            usableAtPlayer = actor;
                                                        }
                                                        if (canUse != 0) {
                                                            actor.claimPrompt(5, -1, Game.player);
                                                        }
                                                        break;
                                                    }
                                                    actor.releasePrompt();
                                                    break;
                                                }
                                                if ((actor.flags & 0x8000) != 0) {
                                                    actor.flags &= ~0x8000;
                                                    actor.sprite.setPaletteIndex(0);
                                                }
                                                actor.releasePrompt();
                                                // Leaving clears usableAtPlayer and usedThisVisit, so
                                                // the next visit counts afresh. useCount is kept.
                                                usableAtPlayer = null;
                                                actor.usedThisVisit = false;
                                            }
                                            break;
                                        }
                                        break doUpdate;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // A collected pickup in flight moves itself in screen coordinates, so
                            // updateScreenPosition is skipped for it.
                            if (actor.kind == 24 && actor.state == 3) {
                                break skipUpdate;
                            }
                        }
                        actor.updateScreenPosition();
                    }
                    // These kinds run their updater after the main switch on every frame, even
                    // when it skipped updateScreenPosition.
                    switch (actor.kind) {
                        case -14:
                            actor.handleCursorEvent(1);
                            break;
                        case -13:
                            actor.updateDebris(1);
                            break;
                        case -12:
                            actor.updateBrick(1);
                            break;
                        case 38:
                            actor.handleInput(1);
                            break;
                        case 57:
                            actor.handleGunnerEvent(1);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // hitPauseFrames counts updateAll calls, not time; a value of 5 lasts five frames.
        if (hitPauseFrames > 0) {
            hitPauseFrames--;
        }
    }
    /**
     * Each actor sits in at most one of six intrusive doubly linked lists: next is the following link,
     * previousInList the previous one, and listIndex the list it is in (-1 when unlinked).
     */


  /**
   * Draws the actors in lists 0, 1 and 5; lists 2, 3 and 4 are skipped here. Kinds 26, 19 and 8,
   * and kind-4 zones other than type 16, are not drawn by this pass.
   */
  static void drawAll() {
    Actor actor;
    int i;
    for (i = 0; i < 6; i++)
      if (i != 3 && i != 2 && i != 4)
        for (actor = lists[i]; actor != null; actor = actor.next)
          if (actor.inPlay)
            // Of the zones, only the coloured rectangles (type 16) are drawn.
            if (actor.kind != 4 || actor.stats[0] == 16) {
              if (actor.kind != 26) {
                if (actor.kind != 19) {
                  if (actor.kind != 8) {
                    // Activated actors that are not built get updateBuildSite(2) before being
                    // drawn, so the frame shows the result of that step.
                    if (actor.activated)
                      if (!actor.isBuilt())
                        actor.updateBuildSite(2);
                    // Kinds 3, 4, -11 and 35 are drawn even when dead or off screen; every other
                    // kind must be alive and on screen.
                    if (!actor.dead && actor.isOnScreen() ||
                        actor.kind == 3 ||
                        actor.kind == 4 ||
                        actor.kind == -11 || actor.kind == 35)
                      switch (actor.kind) {
                        default:
                          break;

                        case 2: // '\002'
                        case -8:
                          if (actor.sprite != null) {
                            actor.sprite.setPosition(
                                actor.screenX,
                                actor.screenY);
                            actor.sprite.render();
                          }
                          break;

                        case 1: // '\001'
                          animations[actor.spriteId].draw(
                              Engine.graphics,
                              actor.sceneryFrame,
                              actor.screenX, actor.screenY, 0, 0, 0);
                          break;

                        case -3:
                          // depth is 8.8 fixed point, so the sprite is raised by depth >> 8
                          // pixels; depth 0x0A00 lifts it 10 pixels.
                          actor.sprite.setPosition(
                              actor.screenX,
                              actor.screenY - (actor.depth >> 8));
                          actor.sprite.render();
                          break;

                        case 4:
                          if (actor.stats[0] == 16) {
                            Engine.setColor(
                                actor.stats[7], actor.stats[8],
                                actor.stats[9]);
                            Engine.fillRectangle(
                                actor.screenX, 
                                actor.screenY,
                                actor.stats[1],
                                actor.stats[2]);
                          }
                          break;

                        case 13: // '\r'
                          // The countdown is shown only for sprite 8 in state 2 or 12 while alive.
                          // When grabbed, it follows the grabber, 12 pixels left when the
                          // grabber's facing is 0 and right otherwise.
                          if (actor.spriteId == 8 &&
                              (actor.state == 2 ||
                                  actor.state == 12) && !actor.dead) {
                            int textX = actor.screenX;
                            int textY = actor.screenY - 35;
                            if (actor.grabber != null) {
                              if (actor.grabber.facing == 0)
                                textX = actor.grabber.screenX - 12;
                              else
                                textX = actor.grabber.screenX + 12;
                              textY = actor.grabber.screenY - 113;
                            }
                            // actionTimer is in milliseconds; 3999 shows as 3, which is below 4
                            // and switches to text style 2.
                            int seconds = actor.actionTimer / 1000;
                            String secondsText =
                                (new StringBuffer())
                                    .append("").append(seconds)
                                    .toString();
                            int oldStyle = Game.spriteSheets[2].getTextStyle();
                            if (seconds < 4)
                              Game.spriteSheets[2].setTextStyle(2);
                            else
                              Game.spriteSheets[2].setTextStyle(0);
                            Game.spriteSheets[2].drawString(
                                Engine.graphics, 
                                secondsText, textX,
                                textY, 3);
                            // The HUD font is shared, so its previous style is restored after
                            // drawing.
                            Game.spriteSheets[2].setTextStyle(oldStyle);
                          }
                          actor.sprite.setPosition(
                              actor.screenX,
                              actor.screenY - (actor.depth >> 8));
                          // Not rendered in state 9, once it has fallen on the hero, nor while the
                          // player sprite is on frame 204 or 205. A crate at rest (state 0) is the
                          // one he can lift, so it shows.
                          if (actor.state != 9 &&
                              Game.player.sprite
                                  .getAnimation() != 204 &&
                              Game.player.sprite
                                  .getAnimation() != 205)
                            actor.sprite.render();
                          break;

                        case 24:
                          // while the cooldown runs the sprite blinks
                          if (actor.cooldown == 0 ||
                              actor.cooldown > 1000 || MathUtils.isBlinkFast() ||
                              Game.overlayState != 0 || Game.gameState != 14) {
                            actor.sprite.setPosition(
                                actor.screenX,
                                actor.screenY - (actor.depth >> 8));
                            actor.sprite.render();
                          }
                          break;

                        case 12: // '\f'
                          actor.sprite.setPosition(
                              actor.screenX,
                              actor.screenY - (actor.depth >> 8));
                          // In state 3 the sprite blinks once cooldown drops below 4000, under the
                          // same overlayState and game-state exemptions as the other blinking
                          // kinds.
                          if (actor.state == 3) {
                            if (actor.cooldown < 4000) {
                              if (MathUtils.isBlinkFast() ||
                                  Game.overlayState != 0 ||
                                  Game.gameState != 14)
                                actor.sprite.render();
                            } else {
                              actor.sprite.render();
                            }
                          } else if (actor.state == 0 &&
                              actor.health < 1000 &&
                              actor.stats[6] == 1 &&
                              selectionCursor.state == 1 &&
                              Engine.frameCount % 4 >= 2) {
                            actor.sprite.render();
                          } else if (actor.carrier != null &&
                              actor.carrier.activated) {
                            actor.sprite.render();
                          } else {
                            actor.sprite.render();
                          }
                          break;

                        case 39:
                          if (actor.sprite != null) {
                            actor.sprite.setPosition(
                                actor.screenX,
                                actor.screenY);
                            actor.sprite.render();
                          }
                          break;

                        case 46:
                          if (actor.sprite != null) {
                            // While this sprite's revealed flag is false, its track timer is
                            // pinned to paletteNumber every frame. A negative spriteId skips the
                            // lookup.
                            if (actor.spriteId >= 0 &&
                                !activeFlags[actor.spriteId])
                              actor.sprite.getTrack().setTimer(actor.paletteNumber);
                            actor.sprite.setPosition(
                                actor.screenX,
                                actor.screenY);
                            actor.sprite.render();
                          }
                          break;

                        case -4:
                          actor.sprite.setPosition(
                              actor.screenX,
                              actor.screenY);
                          actor.sprite.render();
                          break;

                        case -11:
                          if (Game.gameState == 14) {
                            // Text layout is recomputed only when Game.introPending is set, wrapping at
                            // screen width minus 30. The cached result is reused on later frames.
                            if (Game.introPending) {
                              Game.introLayout =
                                  Game.spriteSheets[2].layoutText(
                                      Game.introStart,
                                      Engine.getScreenWidth() - 30, 999999);
                              Game.introPending = false;
                            }
                            Game.spriteSheets[2]
                                .drawLayout(
                                    Engine.graphics,
                                    Game.introStart,
                                    Game.introLayout,
                                    Engine.getScreenWidth() >> 1,
                                    actor.posY >> 8,
                                    0, Game.lineSpacing, 17);
                          }
                          break;

                        case 5: // '\005'
                          // The animation is created lazily on first draw and loops (-1) on the
                          // track given by defaultAnimation.
                          if (actor.sprite == null) {
                            actor.sprite =
                                new Animation(
                                    characterSets[actor.spriteId],
                                    actor.screenX, actor.screenY);
                            actor.sprite.setAnimation(actor.defaultAnimation, -1);
                          }
                          actor.sprite.flags = actor.flags;
                          actor.sprite.setPosition(
                              actor.screenX, 
                              actor.screenY - (actor.depth >> 8));
                          // The sprite blinks while either the shared respawnGrace or the actor's own
                          // cooldown is positive. It is drawn steadily outside game state 14 or
                          // when overlayState is nonzero.
                          if (Actor.respawnGrace <= 0 &&
                              actor.cooldown <= 0 ||
                              MathUtils.isBlinkFast() || Game.overlayState != 0 ||
                              Game.gameState != 14)
                            actor.sprite.render();
                          // States 115 and 116 draw a white line from the actor's hand to the
                          // tip, which flies to the anchor in state 115 and stays on it in 116.
                          if (actor.state == 115) {
                            Engine.setColorRgb(0xffffff);
                            Engine.drawLine(
                                actor.screenX +
                                    actor.getFacingStep(),
                                actor.screenY - 51, 
                                worldToScreenX(whipTipX),
                                worldToScreenY(whipTipY));
                          } else if (actor.state == 116) {
                            Engine.setColorRgb(0xffffff);
                            Engine.drawLine(
                                actor.screenX +
                                    actor.getFacingStep(),
                                (actor.screenY - 51) -
                                    5, worldToScreenX(whipTipX), worldToScreenY(whipTipY));
                          }
                          break;

                        case 3: // '\003'
                          Camera.drawMap(
                              Engine.graphics, 0, 0, 1);
                          break;

                        case 6: // '\006'
                          if (actor.sprite == null) {
                            actor.sprite =
                                new Animation(
                                    characterSets[actor.spriteId],
                                    actor.screenX, actor.screenY);
                            actor.sprite.setAnimation(actor.defaultAnimation, -1);
                          }
                          actor.sprite.flags = actor.flags;
                          if (actor.kind == 6) {
                            actor.sprite.getTrack().setModuleMap(actor.moduleMapIndex);
                            actor.sprite.setPaletteIndex(actor.stats[21]);
                          }
                          actor.sprite.setPosition(
                              actor.screenX, 
                              actor.screenY - (actor.depth >> 8));
                          if (actor.state != 4 || MathUtils.isBlinkFast() ||
                              Game.overlayState != 0 ||
                              Game.gameState != 14)
                            actor.sprite.render();
                          // Hint: with hintStage 1 and the selectionCursor in state 1, markerSprite is
                          // drawn over kind 6 actors that have not reachedByCursor.
                          if (Actor.hintStage == 1 &&
                              selectionCursor.state == 1 &&
                              actor.kind == 6 && !actor.reachedByCursor) {
                            PositionedValue markerPos =
                                new PositionedValue();
                            Actor.centerPointOn(
                                markerPos, actor);
                            markerPos.toScreen();
                            Actor.markerSprite.setPaletteIndex(Engine.paletteIndex);
                            Actor.markerSprite.setPosition(
                                markerPos.posX,
                                markerPos.posY);
                            Actor.markerSprite.render();
                          }
                          break;
                      }
                    // Per-kind draw steps (event 2) run after drawing, whether or not the actor was
                    // drawn this frame.
                    switch (actor.kind) {
                      default:
                        break;

                      case 57: // '9'
                        actor.handleGunnerEvent(2);
                        break;

                      case 38: // '&'
                        actor.handleInput(2);
                        break;

                      case -12:
                        actor.updateBrick(2);
                        break;

                      case -13:
                        actor.updateDebris(2);
                        break;

                      case -14:
                        actor.handleCursorEvent(2);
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
    // List 0 stays in ascending drawOrderKey() order. A new actor goes before the first entry whose
    // value is equal or greater. Other lists insert at the head.
    if (list == 0) {
      // list 0 is kept sorted by drawOrderKey()
      int key = actor.drawOrderKey();
      for (; cursor != null && key > cursor.drawOrderKey(); cursor = cursor.next) 
        prev = cursor;

    }
    actor.previousInList = prev;
    actor.next = cursor;
    if (prev == null)
      lists[list] = actor;
    else
      prev.next = actor;
    if (cursor != null)
      cursor.previousInList = actor;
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
      // lastSortedX and lastSortedY hold the last recorded posX and posY. Both start at -1, so an
      // actor is normally treated as moved on its first pass. Kind 3 never moves in this list.
      if ((cursor.lastSortedX != cursor.posX || cursor.lastSortedY != cursor.posY) && cursor.kind != 3) {
        cursor.lastSortedX = cursor.posX;
        cursor.lastSortedY = cursor.posY;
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
   * Rebuilds viewPool only when the view tile has changed or an actor was created from data;
   * otherwise the previous pool is kept.
   * poolSize marks how many leading entries are current, out of a capacity of 300.
   */
  static void rebuildViewPool(int frameOffset) {
    if (Game.viewTileX == Camera.getOffsetX(1) &&
        Game.viewTileY == Camera.getOffsetY(1))
      return;
    Game.viewTileX = Camera.getOffsetX(1);
    Game.viewTileY = Camera.getOffsetY(1);
    Actor actor = lists[0];
    int i = 0;
    Actor following;
    for (; actor != null; actor = following) {
      following = actor.next;
      if (actor.kind == 4 && actor.stats[0] == 0) {
        int tileX = Camera.getOffsetX(1);
        int tileY = Camera.getOffsetY(1);
        // view rectangle with a 160 pixel margin, in 8.8 fixed point
        int range[] = {
            (tileX - 160) << 8, (tileY - 160) << 8,
            ((tileX + 160) + Engine.getScreenWidth()) << 8, ((tileY + 160) + Engine.getScreenHeight()) << 8};
        // A positive stats[11] links the area to another actor. Its four corners (x at even
        // indices, y at odd) are reduced to an axis-aligned box. If the linked actor is not found,
        // the area is skipped.
        if (actor.stats[11] > 0) {
          Actor linked;
          if ((linked = Actor.findActor(actor.stats[11])) == null)
            continue;
          int box[] = linked.corners;
          if (!rectsOverlap(
              new int[] {
                  MathUtils.min(
                      MathUtils.min(
                          box[0],
                          box[2]),
                      MathUtils.min(box[4], box[6])),
                  MathUtils.min(
                      MathUtils.min(
                          box[1],
                          box[3]),
                      MathUtils.min(box[5], box[7])),
                  MathUtils.max(
                      MathUtils.max(
                          box[0],
                          box[2]),
                      MathUtils.max(box[4], box[6])),
                  MathUtils.max(
                      MathUtils.max(
                          box[1],
                          box[3]),
                      MathUtils.max(box[5], box[7]))},
              range))
            continue;
        } else if (!rectsOverlap(actor.bounds, range))
          continue;
      } else if ((actor.kind != 8 || Game.battleZoneId == -1 ||
          actor.stats[0] != Game.battleZoneId) &&
          (actor.kind != 6 || Game.battleZoneId == -1 ||
              actor.stats[13] != Game.battleZoneId) &&
          !actor.isOnScreen())
        continue;
      viewPool[i++] = actor;
    }

    poolSize = i;
  }

  /**
   * For a head actor, listIndex must still be valid, because the list head is replaced with next.
   */
  final void unlink() {
    if (previousInList != null)
      previousInList.next = next;
    else
      lists[listIndex] = next;
    if (next != null)
      next.previousInList = previousInList;
    listIndex = -1;
    next = null;
    previousInList = null;
  }

  /**
   * Takes this actor out of its list for good, and out of the lookup cache.
   */
  final void remove() {
    unlink();
    if (lastFound == this)
      lastId = Integer.MIN_VALUE;
  }

  /**
   * True if any actor in list 5 with cooldown 1 lies within NEARBY_RANGE of this actor's position
   * raised by its depth.
   */
  private boolean isInBlast(int i) {
    for (Actor actor = lists[5]; actor != null; actor = actor.next)
      if (actor.cooldown == 1 &&
          approxDistance(
              posX,
              posY - depth,
              actor.posX, actor.posY) < GameConstants.NEARBY_RANGE)
        return true;
    return false;
  }
    /**
     * Positions and bounds are in pixel << 8 units, and screenX/screenY are in whole pixels. The
     * layout of stats depends on kind.
     */


  /**
   * A new actor built from a level record and put in the list its kind lives in; the pool near the
   * view is rebuilt at the end of the frame to take it in.
   */
  static Actor createFromData(int[] data)
  {
    Actor actor = new Actor();
    actor.setupFromParams(data);
    insertIntoList(actor, Game.listFor(actor.kind));
    Game.viewTileX = Integer.MIN_VALUE;
    return actor;
  }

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
    posX = MathUtils.shiftLeft8(params[2]);
    posY = MathUtils.shiftLeft8(params[3]);
    spriteId = -1;
    id = params[1]; // actor ID
    drawLayer = 10;
    switch (kind)
    {
      case -11:
        drawLayer = 20;
        // This ignores params[3]; the actor always starts at the spawn row.
        posY = Engine.getScreenHeight() << 8;
        Game.introStart = Game.getMessage(46);
        Game.spriteSheets[2].select(Game.introStart);
        Game.rowHeight = Game.spriteSheets[2].getSize() + 4;
        Game.previousResource = Game.introStart;
        Game.counter = 9999;
        Game.introPending = true;
        break;
      case 1:
        mark = 1;
        spriteId = params[5];
        sceneryFrame = params[6];
        drawLayer = 10 + params[8];
        dead = params[7] == 0;
        finishSetup();
        break;
      case 2:
        mark = 1;
        spriteId = params[5];
        drawLayer = 10 + params[8];
        dead = params[7] == 0;
        defaultAnimation = params[6];
        stats = new int[1];
        stats[0] = params[9];
        break;
      case 3:
        drawLayer = -1;
        break;
      case 4:
      {
        int count;
        stats = new int[14];
        if ((count = params[4]) > 0)
        {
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
          drawLayer = 100;
        else
        {
          drawLayer = 0;
        }
        // Puts the value above the low 12 bits of flags.
        flags |= stats[3] << 12;

        if (bounds == null)
          bounds = new int[4];
        bounds[0] = params[2] << 8;
        bounds[1] = params[3] << 8;
        bounds[2] = (params[2] + stats[1]) << 8;
        bounds[3] = (params[3] + stats[2]) << 8;
        // A record that names no anchor leaves the zone where it is.
        if (count < 14)
          stats[13] = -20;
        break;
      }
      case 5:
        spriteId = 0;
        drawLayer = 10 + params[8];
        dead = params[7] == 0;
        defaultAnimation = params[6];
        moduleMapIndex = params[5];
        // Marks palette 0 of character 0 for this mmp.
        mapBits[0][moduleMapIndex] |= 1;
        if (params[9] == 0) /* once = 0 */
          hidden = true;
        else
        {
          health = 8;
          maxHealth = 8;
          // A player placed with a non-zero once flag starts with 8 health and becomes
          // Game.player.
          Game.player = this;
          Game.playerReady = false;
        }
        stats = new int[0];
        break;
      case 6:
      {
        spriteId = 1 + params[13];
        drawLayer = 10 + params[8];
        dead = params[7] == 0;
        defaultAnimation = params[6];
        moduleMapIndex = params[5];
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
        if (Game.options[7] == 1)
          maxHealth = health = params[17] << 1;
        else
          maxHealth = health = params[17];
        setStateOnly(0);
        paletteNumber = params[18]; // palette
        // The palette number becomes a single bit, so palette 2 gives 4. It is OR-ed into
        // mapBits[character][mmp], which keeps earlier palettes set.
        mark = 1 << paletteNumber;
        mapBits[spriteId][moduleMapIndex] |= mark;
        new StringBuffer().append("Enemy ").append(id).append(", character: ").append(spriteId)
            .append(", mmp: ").append(moduleMapIndex).append(", pal: ").append(paletteNumber);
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
        // Must be set before setStateOnly(1) runs.
        stats[13] = stats[7];
        setStateOnly(1);
        boolean setsMapBit = false; // does this enemy set a check bit in the map data?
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
            setsMapBit = true;
            break;
        }
        if (setsMapBit)
        {
          // Same palette bit scheme as kind 6, but the character row comes from
          // characterSpriteFor(stats[2]).
          int paletteBit = 1 << stats[3];
          int mmpIndex = stats[2];
          new StringBuffer().append("Generator ").append(id).append(", character: ").append(characterSpriteFor(stats[2]))
              .append(", mmp: ").append(mmpIndex).append(", pal: ")
              .append(((stats[2] == 3) ? 2 : 0));
          mapBits[characterSpriteFor(stats[2])][mmpIndex] |= paletteBit;
        }

        break;
      }
      case 12:
        spriteId = params[5];
        drawLayer = 10 + params[8];
        dead = params[7] == 0;
        defaultAnimation = params[6];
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
        addBuildRow(stats[1], id, stats[2]);
        stats[0] = defaultAnimation;
        if (params[9] == 0) /* once = 0 */
          hidden = true;
        break;
      case 13:
        spriteId = params[5];
        drawLayer = 10 + params[8];
        dead = params[7] == 0;
        depth = params[10];
        defaultAnimation = params[6];
        stats = new int[2];
        stats[0] = defaultAnimation;
        stats[1] = params[11];
        if (params[9] == 0) /* once = 0 */
          hidden = true;
        if (depth > 0)
          setStateOnly(5);
        else
          setStateOnly(0);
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
        groundIgnored = (params[9] == 0);
        stats[0] = params[10] << 8;
        stats[1] = params[11] << 8;
        break;
      case 20:
        // Two ints per point. Only the first point is filled here; the rest are filled in
        // finishSetup.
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
        drawLayer = 10 + params[8];
        dead = (params[7] == 0);
        defaultAnimation = (params[6]);
        stats = new int[5];
        stats[0] = defaultAnimation;
        if (params[9] == 0) /* once = 0 */
          hidden = true;
        // Only defaultAnimation 0, 3, 6 and 7 keep their own value; any other is treated as 3.
        switch (defaultAnimation)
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
          Game.backgroundEventCount++;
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
        drawLayer = 20;
        handleInput(4);
        break;
      case 39:
        if (params[5] == 1)
        {
          spriteId = 8;
          state = 1000;
        }
        drawLayer = 10 + params[8];
        if (params[7] == 0) /* once = 0 */
          dead = true;
        if (params[9] == 0) /* once = 0 */
          hidden = true;
        defaultAnimation = 0;
        stats = new int[8];
        stats[0] = params[6];
        // The offsets are 16-bit values: 65526 puts the point 10 pixels left of the spawn x, and 10
        // puts it 10 pixels right; the result is then shifted to << 8.
        stats[1] = (params[2] + (short) params[10]) << 8; // x
        stats[2] = (params[3] + (short) params[11]) << 8; // y
        stats[3] = (params[2] + params[12] + (short) params[10]) << 8; // end x
        stats[4] = (params[3] + params[13] + (short) params[11]) << 8; // end y
        stats[5] = 650;
        stats[6] = 0;
        stats[7] = 0;
        break;
      case 46:
        mark = 1;
        spriteId = 7;
        drawLayer = 10 + params[11];
        dead = (params[10] == 0);
        defaultAnimation = params[9];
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
    // Any actor with a sprite id of 0 or above registers it. Kinds 5 and 6 go to charactersLoaded, and the
    // others go to loaded and objectPalettes.
    if (spriteId > -1)
    {
      if (kind == 5 || kind == 6)
      {
        // Clears bit 28, the sheet-array flag, so only the index is used.
        charactersLoaded[spriteId & 0xEFFFFFFF] = true;
      }
      else
      {
        // Only ids below 0x11 are recorded in loaded and objectPalettes, and mark is stored with them.
        if (spriteId < 0x11)
        {
          loaded[spriteId] = true;
          objectPalettes[spriteId] = mark;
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

  final void finishSetup()
  {
    switch (kind)
    {
      case -14:
        handleCursorEvent(5);
        return;
      case -3:
        if (sprite == null)
        {
          sprite = new Animation(Game.spriteSheets[4], screenX, screenY);
          sprite.setAnimation(projectileTable[stats[0]][0] + facing, -1);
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
          // The ids -1001 and -1000 pick characterSets[2] or characterSets[1], and spriteId is then
          // replaced with that layer index.
          if (spriteId == -1001)
          {
            sprite = new Animation(characterSets[2], screenX, screenY);
            spriteId = 2;
          }
          else if (spriteId == -1000)
          {
            sprite = new Animation(characterSets[1], screenX, screenY);
            spriteId = 1;
          }
          else
          {
            // Bit 28 chooses the source: 0 uses animations, 1 uses Game.spriteSheets. The other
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
              sprite = new Animation(Game.spriteSheets[objectIndex], (screenX), (screenY));
            }
          }
          sprite.setAnimation(defaultAnimation, -1);
          computeBounds();
          return;
        }
        break;
      case 3:
        Game.selectedIndex = -1;
        Game.selectedObject = null;
        return;
      case 4:
        return;
      case 5:
        facing = 1;
        if (sprite == null)
        {
          Game.previewSprite = null;
          Game.previewSprite = new Animation(characterSets[spriteId], 170, 150);
          sprite = new Animation(characterSets[spriteId], screenX, screenY);
          sprite.setAnimation(defaultAnimation, -1);
          Game.previewSprite.setAnimation(0, -1);
        }
        computeBounds();
        return;
      case 6:
      {
        if (sprite == null)
          sprite = new Animation(characterSets[spriteId], screenX, screenY);
        Actor profile = findInList(stats[16], 3);
        stats[2] = (posX < Game.player.screenX ? facing : 0);
        stats[4] = profile.stats[0];
        stats[5] = profile.stats[1];
        // Pixel values from the linked actor are converted to << 8 units.
        stats[6] = (profile.stats[2] + 6) << 8;
        stats[7] = profile.stats[3] << 8;
        // 50 << 8 = 12800.
        stats[18] = 50 << 8;
        playFacingAnimation(defaultAnimation, -1);
        sprite.setPaletteIndex(spriteId == 1 && (Game.levelIndex == 2 || Game.levelIndex == 5) ? 1 : 0);
        computeBounds();
        state = 0;
        actionTimer = 500;
        attackSlot = -1;
        return;
      }
      case 8:
        return;
      case 20:
      {
        // Each corner after the first copies the position of the next actor in the chain. That
        // actor is found by following stats[0] ids from one actor to the next.
        int chainCount = corners.length >> 1;
        Actor chainActor = findActor(stats[0]);
        // every following corner takes the position of the next linked actor
        for (int corner = 1; corner < chainCount; corner++)
        {
          corners[corner << 1] = chainActor.posX;
          corners[(corner << 1) + 1] = chainActor.posY;
          chainActor = findActor(chainActor.stats[0]);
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
        new StringBuffer().append("M_uniqueID : ").append(id).append("  anim: ").append(defaultAnimation);
        sprite.setAnimation(defaultAnimation, -1);
        computeBounds();
        return;
      }
      case 57:
        handleGunnerEvent(5);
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
      sprite = new Animation(Game.spriteSheets[objectIndex], (screenX), (screenY));
    }
    sprite.setAnimation(defaultAnimation, -1);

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
      // 1024 (3 and 4 pixels << 8) it gives 1024 + 247 = 1271, against an exact 1280. The
      // product is taken in long, as it passes the int range beyond 17 pixels.
      return y + (int) (((long) x * x * 110 / y) >> 8);
    }
    if (x == 0)
      return 0;
    return x + (int) (((long) y * y * 110 / x) >> 8);
  }

  /**
   * Moves the actor toward x,y, limited by a speed factor.
   * 
   * @param x
   *          Target x.
   * @param y
   *          Target y.
   * @param speed
   *          mult factor
   */
  final void moveToward(int x, int y, int speed)
  {
    int deltaX = x - posX;
    int deltaY = y - posY;
    // This parses as (speed * (frameTime >> s)) >> 10, with the frame time halved when hitPauseFrames >
    // 0. For speed 256, frameTime 40 and hitPauseFrames 0, the step is 10.
    final int baseMove = speed * (Engine.frameTime >> (hitPauseFrames > 0 ? 1 : 0)) >> 10;
    // Each axis is clamped on its own, so a diagonal move can cover baseMove on both x and y in
    // one call.
    if (MathUtils.abs(deltaX) > baseMove)
      deltaX = MathUtils.sign(deltaX) * baseMove;
    if (MathUtils.abs(deltaY) > baseMove)
      deltaY = MathUtils.sign(deltaY) * baseMove;
    posX += deltaX;
    posY += deltaY;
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

  private static boolean pointInRect(int x, int y, int[] bounds)
  {
    // Points on the border count as inside.
    if (x < bounds[0] || x > bounds[2] || y < bounds[1] || y > bounds[3])
    {
      return false;
    }
    return true;
  }

  /**
   * update position to screen position.
   */
  final void updateScreenPosition()
  {
    // Converts the << 8 position to pixels relative to the camera.
    screenX = (posX >> 8) - Camera.getOffsetX(1);
    screenY = (posY >> 8) - Camera.getOffsetY(1);
  }

  private static int worldToScreenX(int fixedX)
  {
    final int x = MathUtils.shiftRight8(fixedX);
    return x - Camera.getOffsetX(1);
  }

  private static int worldToScreenY(int fixedY)
  {
    final int y = MathUtils.shiftRight8(fixedY);
    return y - Camera.getOffsetY(1);
  }

  private static int screenToWorldX(int x)
  {
    return Camera.getOffsetX(1) + x;
  }

  private static int screenToWorldY(int y)
  {
    return Camera.getOffsetY(1) + y;
  }

  /**
   * compresses position attributes into an int.
   * 
   * @return int compressed attributes
   */
  private int drawOrderKey()
  {
    // The shift count is 8 + sortShift, because + binds tighter than >>, so sortShift 0 gives the pixel y.
    // The result packs drawLayer from bit 20 up, that y from bit 10, and id % 50 in the low bits.
    // The fields only stay apart while the y value is below 1024 and drawLayer is not negative.
    return (drawLayer << 20) + ((posY >> 8 + sortShift) << 10) + id % 50;
  }

    // Whether the actor lies close enough to the visible area to be processed.
    private boolean isOnScreen() {
        if (spriteId == 268435456)
        {
            return true;
        }
        else if (kind == 13
                && state == 2)
                {
            return true;
        }
        else if (kind == 2
                && stats[0] > 0)
        {
            // The view is widened by the actor's own size in stats[0], with twice that margin on
            // the upper side; depth raises the actor by depth >> 8 pixels.
            if ((screenY + stats[0] - (depth >> 8) < 0)
                    || (screenY - (stats[0] << 1) - (depth >> 8) > Engine.getScreenHeight())
                    || (screenX + stats[0]) < 0
                    || (screenX - stats[0]) > Engine.getScreenWidth()) {
                return false;
            }
        }
        else if (kind == 1
                || kind == 2
                || kind == 46)
                {
            if ((screenY + 160 - (depth >> 8) < 0)
                    || (screenY - 320 - (depth >> 8) > Engine.getScreenHeight())
                    || (screenX + 160) < 0
                    || (screenX - 160) > Engine.getScreenWidth()) {
                return false;
            }
        } else {
            // Every other kind uses a 160-pixel margin on all four sides.
            if ((screenY + 160 - (depth >> 8) < 0)
                    || (screenY - 160 - (depth >> 8) > Engine.getScreenHeight())
                    || (screenX + 160) < 0
                    || (screenX - 160) > Engine.getScreenWidth()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Refills the shared bounds array in place; when spriteId is -1 or the kind is not listed, the
     * previous contents come back unchanged.
     */
    private int[] computeBounds() {
        if (bounds == null) {
            bounds = new int[4];
        }

        if (spriteId != -1) {
            switch (kind) {
            case 1:

                animations[spriteId].getBox(sceneryFrame, 0, bounds, flags);

                // A box with no size gets left = -id, and the sum below then makes right -2*id, so
                // for a positive id the width is negative and isValidRect rejects it; id 7 gives
                // left -7, right -14.
                if (bounds[2] + bounds[3] <= 0) {
                    bounds[0] = -id;
                    bounds[2] = -id;
                }

                // getBox fills in an offset and a size; these two lines turn the size into the far
                // corner, giving left, top, right, bottom.
                bounds[2] = bounds[0] + bounds[2];
                bounds[3] = bounds[1] + bounds[3];
                // Kind 1 boxes are placed in world pixels by dropping the 8 fraction bits of the
                // position.
                bounds[0] += posX >> 8;
                bounds[1] += posY >> 8;
                bounds[2] += posX >> 8;
                bounds[3] += posY >> 8;

                break;
            case 2:
            case 24:
            case 46:
                updateScreenPosition();
                sprite.getFrameSet().getBox(sprite.getCurrentFrame(), 0, 0, bounds, flags);
                if (bounds[2] + bounds[3] <= 0) {
                    bounds[0] = -id;
                    bounds[2] = -id;
                }

                bounds[2] = bounds[0] + bounds[2];
                bounds[3] = bounds[1] + bounds[3];
                
                // These kinds are placed in screen coordinates, not world coordinates.
                bounds[0] += screenX;
                bounds[1] += screenY;
                bounds[2] += screenX;
                bounds[3] += screenY;
                break;
            case -12:
            case 12:
            case 13:
            case 39:
            case 57:
                
                updateScreenPosition();

                sprite.getFrameSet().getBox(sprite.getCurrentFrame(), 0, 1, bounds, 0);

                if (bounds[2] + bounds[3] <= 0) {
                    bounds[0] = -id;
                    bounds[2] = -id;
                }

                // These kinds keep the box relative to the frame origin; no position is added.
                bounds[2] = bounds[0] + bounds[2];
                bounds[3] = bounds[1] + bounds[3];
                
                break;
            default:
                break;
            }
        }
        return bounds;
    }



    /**
     * This actor's body box, {left, top, right, bottom} in level pixels, placed at x, y and raised
     * by z; not a valid rectangle when the frame has none.
     */
    final int[] bodyBoxAt(int x, int y, int z) {
        return frameBox(UnitType.BODY, x, y - z);
    }

    final int[] getBodyBox() {
        return bodyBoxAt(posX >> 8, posY >> 8, depth >> 8);
    }

    /**
     * The footprint on the ground, which blocks and picks up.
     */
    final int[] getFootBox() {
        return frameBox(UnitType.FOOT, posX >> 8, posY >> 8);
    }

    final int[] getAttackBox() {
        return frameBox(UnitType.ATTACK, posX >> 8, (posY - depth) >> 8);
    }

    private int[] frameBox(int type, int x, int y) {
        int[] box = new int[4];
        if (sprite != null && sprite.getAnimation() >= 0) {
            sprite.getFrameSet().getBox(sprite.getCurrentFrame(), 0, type, box, 0);
        }
        box[2] += box[0] + x;
        box[3] += box[1] + y;
        box[0] += x;
        box[1] += y;
        return box;
    }

    /**
     * Tests a point against a convex polygon given as x,y pairs in 8-bit fixed point; everything
     * is cut to whole pixels first. The point is inside only when the cross product is
     * non-negative for every edge, so vertices must wind with the interior on that side, and a
     * point exactly on an edge counts as inside. An empty array passes every point.
     */
    private static boolean isInsideConvex(int px, int py, int p[]) {
        px >>= 8;
        py >>= 8;
        for (int i = 0; i < p.length; i += 2) {
            int p1x = p[i]>>8;
            int p1y = p[i + 1]>>8;
            // The modulo closes the polygon by joining the last vertex back to the first.
            int p2x = p[(i + 2) % p.length]>>8;
            int p2y = p[(i + 3) % p.length]>>8;
            // Edge (0,0)->(10,0) with point (5,5) gives 5*10 - 0*5 = 50, inside; point (5,-5)
            // gives -50, outside.
            if (((py - p1y) * (p2x - p1x) - (p2y - p1y) * (px - p1x)) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets the state and nothing else; the animation is left to the caller.
     */
    final void setStateOnly(int newState) {
        state = newState;
    }

    final void onCommand(int doAction, int staticFrame, int actionFile) {
        if (kind == 4) // Trigger
        {
            switch (doAction) {
            case 0x0A:
                new StringBuffer().append("trigger #").append(id).append(" activated");
                // Activating or enabling clears bit 0x8000; bit 0x1000 is the enabled bit.
                flags &= ~0x8000;
                activateTrigger();
                return;
            case 0x0B:
                new StringBuffer().append("trigger #").append(id).append(" enabled");

                flags |= 0x1000; // +enabled
                flags &= ~0x8000;

                return;
            case 0x0C: // disable
                new StringBuffer().append("trigger #").append(id).append(" disabled");
                flags &= ~0x1000; // -enabled

                return;
            }
        }
        // Kind 4 never reaches this block for actions 0x0A to 0x0C because the block above
        // returns; other actions for kinds 4 and 46 fall through to the general switch below.
        if (kind == 4 || kind == 46) // Trigger
        {
            switch (doAction) {
            case 0x0A:
                new StringBuffer().append("trigger #").append(id).append(" activated");
                flags &= ~0x8000;                
                activateTrigger();

                return;
            case 0x0B:
                new StringBuffer().append("trigger #").append(id).append(" enabled");
                flags |= 0x1000; // +enabled
                flags &= ~0x8000;
                return;
            case 0x0C: // disable

                new StringBuffer().append("trigger #").append(id).append(" disabled");
                flags &= ~0x1000; // -enabled

                return;
            }
        }
        switch (doAction) {
        case 20: // enable
            dead = false;
            break;

        case 21: // disable
            dead = true;
            break;

        case 22: // invisible on
            hidden = true;
            break;

        case 23: // invisible off
            hidden = false;
            switch (kind) {
            case 6:
                stats[20] = 0;
                break;
            }
            break;

        case 24: // remove
            // Kind 12 stays in play and runs its removal animation; any other kind is marked for
            // removal by setting kind to -1.
            if (kind == 12)
            {
                setStateOnly(2);
                sprite.setAnimation(stats[0] + 2, 1);
            } else {
                kind = -1;
            }
            break;

       case 25:
            drawLayer = staticFrame;

            lastSortedX = -99999;

            break;
           
        case 26:
            break;
            
        case 0xA6:
            break;
            
        case 0xA7:
            int[] pixelBox = new int[4];

            // The box is taken in pixels from bounds, so bounds must already hold four values
            // here.
            for (int i = 0; i < 4; i++) {
                pixelBox[i] = bounds[i] >> 8;
            }

            // A zero argument falls back to an impulse of 200 and damage of 2.
            int impulse = (staticFrame == 0 ? 200 : staticFrame);
            int dmg = (actionFile == 0 ? 2 : actionFile);
            boolean noCollide = true;

            for (Actor p = lists[0]; p != null; p = p.next) {
                if (p.kind == 5 || p.kind == 6) {
                    if (rectsOverlap(p.getFootBox(), pixelBox)) {
                        // insidePushZone marks an actor already inside the box, so damage lands once per
                        // entry while the push repeats on every call.
                        if (!p.insidePushZone) {
                            if (p.kind == 5) {
                                // For kind 5 the damage goes through hurtPlayer, which always hits
                                // Game.player and puts him in the hurt state when it lands.
                                hurtPlayer(dmg);
                            } else if (p.kind == 6) {
                                p.hit(dmg, 54, 3);
                            }
                            p.insidePushZone = true;
                        }
                        // With impulse 200 and frameTime 1024 the push is (51200*1024)>>10 =
                        // 51200, which is 200 pixels in 8-bit fixed point, toward smaller x and
                        // larger y.
                        p.posX -= (impulse << 8) * Engine.frameTime >> 10;
                        p.posY += (impulse << 8) * Engine.frameTime >> 10;
                    } else {
                        if (p.insidePushZone) {
                            p.insidePushZone = false;

                        }
                    }
                    if (p.insidePushZone) {
                        noCollide = false;
                    }
                }
            }
            // Once no actor is inside, the trigger disables itself by clearing the enabled bit.
            if (noCollide) {
                onCommand(0x0C, -1, -1);
            }
            break;
        case 0xAA:
            Game.triggerEvent(stats[6], stats[10], -1, -1, -1);
            break;
        // Actions 0xAB to 0xAF share one effect call built from stats[6] to stats[9].
        case 0xAB:

        case 0xAC:

        case 0xAD:

        case 0xAE:
        case 0xAF:
            Game.triggerEvent(stats[6], stats[7], stats[8], stats[9], -1);
            
            break;
            

        default:
            
            break;
        }
    }

    /**
     * Takes left, top, right, bottom and needs width and height both strictly positive.
     */
    private static boolean isValidRect(int[] fBox) {
        if ((fBox[2] - fBox[0]) <= 0) {
            return false;
        }
        if ((fBox[3] - fBox[1]) <= 0) {
            return false;
        }

        return true;
    }

    /**
     * 重置游戏角色及界面数据
     */
    public static void resetLevelState() {
        
        hurtWhileClimbing = false;

        Game.redrawAll = true;

        Engine.frameCount = 0;

        combo = 0;

        comboTimer = 0;

        currentGround = null;

        lastActionTimer = 0;

        activeTarget = null;

        Game.hudVisible = false;

        Game.messageShown = false;

        Game.replayMode = false;

        Game.player.dead = false;

        hasSelection = false;

        levelKills = 0;
        airKills = 0;
        elapsedTime = 0;

        heroKilled = false;

        pathStep = 0;

        Game.shakeTime = 0;

        paused = false;

        respawnGrace = 0;

        Game.player.cooldown = 0;

        
        hitBlockTimer = 0;

        // The enemy table and its count start empty on every level.
        viewPool = new Actor[300];

        poolSize = 0;

        // attackSlotCount must be set first because it sizes attackSlotHolders; with 1 there is one slot, and
        // freeAttackSlots starts with it free.
        attackSlotCount = 1;
        

        freeAttackSlots = 1;

        attackSlotHolders = new int[attackSlotCount];

        boundSlots = new int[] {-1, -1, -1};

        // Level table columns 7, 6 and 8 switch enemy shooting, attacks from behind and blocking
        // for this level; a value of 1 turns each on.
        enemiesShoot = Game.levelTable[Game.levelIndex][7] == 1;

        canAttackFromBack = Game.levelTable[Game.levelIndex][6] == 1;

        canBlock = Game.levelTable[Game.levelIndex][8] == 1;

        new StringBuffer().append("Minerva: attacks: ").append(attackSlotCount).append("canShoot? ").append(enemiesShoot)
            .append("can attack from back? ").append(canAttackFromBack).append("canBlock? ").append(canBlock);

    }

    public static boolean isEnemyKind(int kindToCheck) {

        switch (kindToCheck) {

        case 6:

            return true;

        default:

            return false;
        }
    }
    
    


    /**
     * Frees this actor's slot in attackSlotHolders only if the slot still holds its id, raising the free
     * count in freeAttackSlots and unlinking any of the three boundSlots that pointed at it. attackSlot
     * becomes -1 either way, so a second call does nothing.
     */
    private void releaseSlot() {

        if (attackSlot >= 0 && attackSlot < attackSlotCount) {

            if (id == attackSlotHolders[attackSlot]) {
                
                freeAttackSlots++;

                attackSlotHolders[attackSlot] = 0;

                for(int ps=0;ps<3;ps++)
                {
                    if(boundSlots[ps] == attackSlot)
                    {
                       boundSlots[ps] = -1;            
                    }
                }
                
            }

        }

        attackSlot = -1;

    }

    /**
     * A zero entry is an empty slot. A slot is freed when its holder is gone, is no longer kind 6,
     * or has no health left.
     */
    public static void releaseStaleSlots() {

        for (int i = 0; i < attackSlotCount; i++) {

            if (attackSlotHolders[i] == 0) {
                continue;
            }

            Actor remoteActor = findActor(attackSlotHolders[i]);

            if (remoteActor == null || remoteActor.kind != 6 || remoteActor.health <= 0) {
                freeAttackSlots++;
                attackSlotHolders[i] = 0;

            }

        }

    }
    

    
    /**
     * Neither this nor hurtPlayerWithKnockback can pass the protective states, since ignoreHurtState is always
     * false on these paths.
     */
    final void hurtPlayer(int enemyDamage) {


        applyDamageFrom(enemyDamage, 0, 0, false);


    }

    private void hurtPlayerWithKnockback(int enemyDamage, int knockSpeed, boolean heavyHit) {

        applyDamageFrom(enemyDamage, knockSpeed, 0, heavyHit);

    }
    
    final void applyDamageFrom(int baseDamage, int knockSpeed, int liftSpeed, boolean heavyHit) {
		resolveHit(baseDamage, knockSpeed, 0, heavyHit, false);
	}

    /**
     * Every damage path ends here and always acts on Game.player, whichever actor it is called
     * on; this actor only supplies the position used for knockback and facing.
     */
    private void resolveHit(int baseDamage, int knockSpeed, int liftSpeed, boolean heavyHit, boolean ignoreHurtState) {
		
		
        // Each point of levelKills adds 20 percent before any guard runs; base 10 with
        // levelKills 2 gives 140*10/100 = 14, and integer division drops fractions.
        int enemyDamage = ((100 + levelKills * 20) * baseDamage) / 100;
		
		if (Game.player.state == 2 || Game.player.state == 127) 
		{
			return;
		}
		
		if (Game.player.state == 4 || Game.player.state == 17)
		{
			return;
		}
		
		// Either timer being positive blocks the hit outright, even when ignoreHurtState is true.
		if (respawnGrace > 0 || hitBlockTimer > 0)
		{
			return;
		}

		// These states shrug the hit off unless the caller forces it.
		switch (Game.player.state) {

		case 15:

		case 64:

		case 65:

		case 103:

		case 105:

		case 121:

		case 122:

		case 123:

		case 124:
			if (!ignoreHurtState) {
				return;
			}
			break;

		case 63:
			// State 63 protects only while missedChainTimer is positive.
			if ((missedChainTimer > 0) && !ignoreHurtState) {
				return;
			}
			break;

		default:
			break;
		}

		new StringBuffer().append("Hurt in state ").append(Game.player.state);

		// A hit while climbing (state 101 or 131) sets hurtWhileClimbing, which makes a fatal blow
		// below record the hero's position and depth as the checkpoint.
		if (Game.player.state == 101 || Game.player.state == 131) {
			hurtWhileClimbing = true;
		}

		Game.screenFlags |= 0x20;

		
		// After the first hit that lands, recentlyHurt stays set, and while it is set hits of 100 or
		// less are ignored.
		if (recentlyHurt) {

		    if (enemyDamage <= 100)
				return;
				
		}

		
		Game.player.showHitEffect(0);
                        
		Game.player.hopSpeed = knockSpeed;
		Game.player.verticalSpeed+= liftSpeed;
		// Negative damage is applied as zero, so a hit never heals.
		Game.player.health -= (enemyDamage <= 0 ? 0 : enemyDamage);
		Game.playSound(0, 11, false);

		recentlyHurt = true;
		
		invulnerableTime = 500;
		// The hero blinks through the 500 ms in which small hits pass him by.
		Game.player.cooldown = 500;

		if (Game.player.health <= 0) {
			Game.lastTarget = null;
			Game.player.health = 0;

			if (hurtWhileClimbing) {
				checkpointX = Game.player.posX;
				checkpointPosY = Game.player.posY;
				checkpointHeight = Game.player.depth;
			}


			if(Game.player.partner != null)
            {
                if(Game.player.partner.state != 3 && Game.player.partner.state != 6 )
                {
                    Game.player.detachPartner(false);
                }
            }


			respawnDelay = 1500;


			// The hero faces away from the attacker: facing 0 when this actor is left of the
			// hero, 1 otherwise.
			if (posX < Game.player.posX) {
				Game.player.facing = 0;
			} else {
				Game.player.facing = 1;
			}

			Game.player.enterState(2);
			heroKilled = true;

			return;
		}		

		// While a partner is attached in these states the hit switches to state 17 instead of the
		// normal hurt state.
		if (Game.player.partner != null && (Game.player.state == 14 || Game.player.state == 19 || 
                Game.player.state == 17  || 
			(Game.player.state == 15 && (Game.player.partner.state != 3 && Game.player.partner.state != 6)))) {
			Game.player.enterState(17);
			return;
		}

		if (Game.player.state == 13) {
			Game.player.detachPartner(false);
		}

		// With heavyHit the hero is also knocked 100 away from this actor; without it only the hurt
		// state is entered.
		if (heavyHit) {
                        
			if (posX < Game.player.posX) {
				Game.player.facing = 0;
				Game.player.hopSpeed = 100;
			} else {
				Game.player.facing = 1;
				Game.player.hopSpeed = -100;
			}
                       
			Game.player.enterState(4);

		} else {
                                      
			Game.player.enterState(4);

		}
	}

    // Changes the state, letting the kind-specific handler leave the old state and enter the new one.
    final void setState(int newState) {
        // Setting the same state does nothing, so exit and entry handlers never run twice.
        if (state == newState) {
            return;
        }
        // A negative state means there is no old state to leave, so the exit event (3) is skipped;
        // the entry event (0) is always sent after the state is stored.
        if (state >= 0) {
            switch (kind) {
            case -14:
                updateCursor(3);
                break;
            case -12:
                updateBrick(3);
                break;

            case 57:
                updateGunner(3);
                break;
            }

        }
        state = newState;

        switch (kind) {
        case -14:
            updateCursor(0);

            return;
        case -12:

            updateBrick(0);
            return;
        case 57:

            updateGunner(0);
            break;
        }
    }

    /**
     * 设置并切换主角角色状态
     * @param targetState
     */
    final void enterState(int targetState) {
        
        // Unlike setState this always stores the state and restarts the animation, even when the
        // state is unchanged.
        int oldState = state;
        int playOnce = 0;

        state = targetState;
        int animationId = -1;

        // Reset on every call so attack parameters below load only for states that set an index.
        attackIndex = -1;

        if (state != oldState) {

            new StringBuffer().append("!!!!!!!!!!!!!!change Hero state from ").append(oldState).append(" to ").append(state);
            
            // Leaving state 126 for anything but 127 returns the selectionCursor from state 1 to state 0.
            if (oldState == 126 && state != 127 && selectionCursor.state == 1) {
                selectionCursor.setState(0);
            }
        }
        
        switch (targetState) {

        case 0:
            
            // Most states add facing to a base id, choosing between two adjacent animations;
            // facing also sets the sign of the attack offsets below.
            animationId = 1 + facing;
            finishMove = -1;
            break;

        case 2:
            animationId = 204 + facing;
            
            playOnce = 1;
            break;

        case 4:
            animationId = 202 + facing;  
            playOnce = 1;
            
            actionTimer = 999999;
            
            break;
            
        case 5:

            awaitingKeyRelease = true;

            Game.playSound(0, 7, false);
            moveSpeedY = 0;
            verticalSpeed = jumpSpeed;
            depth = MathUtils.max(depth, jumpLift + floorHeight);

            animationId = 139 + facing;
            playOnce = 1;
            
            break;
            
        case 11:
            
            animationId = 146 + facing;
            break;
            
        case 12:
            animationId = 23 + facing;
            playOnce = 1;
            attackIndex = 6;
            break;

        case 13:
            animationId = 236 + facing;
            playOnce = 1;
            break;

        case 14:
            animationId = 242 + facing;
            playOnce = 1;
            if (Game.levelIndex == 0) {
                Game.triggerActorEvent(957, 21, -1, -1);
            }
            break;

        case 15:
            animationId = 238 + facing;
            playOnce = 1;
            if (Game.levelIndex == 0) {
                Game.triggerActorEvent(957, 20, -1, -1);
            }
            break;

        case 17:
            animationId = 114 + facing;
            playOnce = 1;
            break;

        case 19:
            animationId = 240 + facing;
            break;

        case 60:
        case 132:
            animationId = 143 + facing;
            break;

        case 61:
            if (134 == oldState) {
                animationId = 277 + facing;
            } else {
                animationId = 98 + facing;
            }
            playOnce = 1;
            break;

        case 63:
            punchConnected = false;
            animationId = 9 + facing;
            playOnce = 1;
            attackIndex = 0;
            break;

        case 64:
            punchConnected = false;
            animationId = 11 + facing;
            playOnce = 1;
            attackIndex = 1;
            break;

        case 65:
            punchConnected = false;
            animationId = 13 + facing;
            playOnce = 1;
            attackIndex = 2;
            break;

        case 101:
            animationId = defaultAnimation;
            playOnce = 1;
            verticalSpeed = 0;
            break;

        case 103:
            animationId = 154 + facing;
            playOnce = 1;
            attackIndex = 29;
            break;

        case 105:
            animationId = 54 + facing;
            playOnce = 1;
            break;

        case 106:
            animationId = 121;
            actionTimer = 3000;
            playOnce = 1;
            break;

        case 107:
            animationId = 271 + facing;
            playOnce = 1;
            if (partner != null && (partner.state == 2 || Game.player.partner.state == 1)) {
                partner.posX += (facing == 1 ? -(35 << 8) : 35 << 8);
                detachPartner(true);
            }
            break;

        case 115:
            animationId = 198 + facing;
            break;

        case 116:
            animationId = 198 + facing;
            approachSpeed = 0;
            break;

        case 117:
            animationId = 266 + facing;
            playOnce = 1;
            break;

        case 121:
            animationId = 206 + facing;
            playOnce = 1;
            attackIndex = 30;
            break;

        case 122:
            animationId = 210 + facing;
            playOnce = 1;
            attackIndex = 31;
            break;

        case 123:
            animationId = 208 + facing;
            playOnce = 1;
            attackIndex = 32;
            break;

        case 124:
            animationId = 212 + facing;
            playOnce = 1;
            attackIndex = 33;
            break;

        case 125:
            prepareToBuild();
            animationId = 214 + facing;
            playOnce = 0;
            break;

        case 126:
            animationId = 232 + facing;
            break;

        case 127:
            animationId = 234 + facing;
            playOnce = 1;
            break;

        case 129:
            animationId = 1 + facing;
            break;

        case 130:
            animationId = 226 + facing;
            break;

        case 131:
            animationId = 244;
            playOnce = 1;
            verticalSpeed = 0;
            break;

        case 134:
            animationId = 275 + facing;
            attackDamage = 100;
            break;

        case 135:
            animationId = 194 + facing;
            playOnce = 1;
            break;

        case 136:
            playOnce = 1;
            animationId = 273 + facing;
            break;

        case 139:
            animationId = 283 + facing;
            break;

        default:
            break;
        }

        if (attackIndex != -1) {

            // Horizontal offsets are doubled and signed by facing: positive when facing is
            // 1, negative otherwise.
            moveX = 2 * Game.attackTable[attackIndex][0] * (facing == 1 ? 1 : -1);
            depthSpeed = Game.attackTable[attackIndex][1] << 8;
            hitPushSpeed = 2 * Game.attackTable[attackIndex][2] * (facing == 1 ? 1 : -1);
            hitLiftSpeed = Game.attackTable[attackIndex][3];
            attackDamage = Game.attackTable[attackIndex][4];
            
            // Higher progress raises the attack damage; a damage of 50 at progress 250
            // becomes 50*140/100 = 70.
            if (Game.progress > 299) {
                attackDamage = (attackDamage * 160) / 100;
            }
            else if (Game.progress > 199) {
                attackDamage = (attackDamage * 140) / 100;
            }
            else if (Game.progress > 99) {
                attackDamage = (attackDamage * 120) / 100;
            }
            
            pushDuration = Game.attackTable[attackIndex][5];

            hitEffect = Game.attackTable[attackIndex][7];
             
            damageLanded = false;
            attackType = attackIndex;
            // The random part is a multiple of 1000 and attack indices here stay below 1000, so
            // attackId % 1000 gives back attackType.
            int randomPart = 1000 * Engine.random(0, 100);
            attackId = attackType + randomPart;
        }

        // These states keep their current movement speed; every other state stops the hero.
        if (targetState != 11 && targetState != 103 && targetState != 19 && targetState != 5 && targetState != 60 && targetState != 134 && targetState != 132 && targetState != 107) {
            moveSpeedX = 0;
            moveSpeedY = 0;
        }

        if (animationId != -1) {

            if (playOnce != 0) {
                
                sprite.setAnimation(animationId, 1);
            } else {
                
                sprite.setAnimation(animationId, -1);
            }
            
        }
        
        if (115 == state) {
            // In state 115 the camera target is set one facing step ahead and 51 pixels above the
            // hero, in 8-bit fixed point.
            whipTipX = posX + (getFacingStep() << 8);
            whipTipY = posY + (-51 << 8);
        }
    }

    /**
     * Building (state 125) starts with the hero standing still and his hands free.
     */
    private void prepareToBuild() {
        resetMove();
        if (partner != null) {
            detachPartner(false);
        }
    }

    /**
     * A state takes effect at once only from state 0; otherwise it is held in pendingState, with -1
     * meaning nothing is held.
     */
    private void queueState(int requestedState) {
        if (state == 0) {
            enterState(requestedState);
            pendingState = -1;
        } else {
            pendingState = requestedState;
        }
    }
    
    private void setDirection(int newDir, int state) {

        setHeading(newDir);

        enterState(state);
        pendingDir = newDir;
        queueState(state);
        
        // 8 pixels per step in 8-bit fixed point.
        int speed = 8 << 8;
        
        // a second direction splits the speed diagonally
        if (nextDir != -1) {
            // 71/100 approximates 1/sqrt(2) so diagonal movement is not faster: 2048 becomes 1454
            // on each axis.
            speed = (speed * 71) / 100;
        }


        moveSpeedX = dirX[dirIndex] * speed;
        moveSpeedY = dirY[dirIndex] * speed;

        if (nextDir != -1) {

            moveSpeedX += dirX[nextDir] * speed;
            moveSpeedY += dirY[nextDir] * speed;

        }
       
    }
    // A game object. Covers picking up nearby items, checking whether a nearby target is in reach,
    // testing whether the actor can move to a point against blocking objects, and setting the
    // actor's mode.


    private void onActionKey() {
        if (actionCooldown > 0) return; // action cooldown
        MathUtils.tick();

        Actor best     = null;
        int              bestDist = 0;
        Actor current = lists[0];
        while (current != null) {
            boolean found = false;
            // Only kind 13 in state 0, not dead or hidden, overlapping the hit box while depth <=
            // 0, can be taken.
            if (current != null && current.kind == 13
                && !current.dead && !current.hidden) {
                if (current.state == 0 && rectsOverlap(getFootBox(), current.getBodyBox())
                    && depth <= 0) {
                    found = true;
                }
                if (found) {
                    int dx    = this.posX - current.posX;
                    int   dy    = posY - current.posY;
                    int dist2 = dx * dx + dy * dy;
                    // Squared distance avoids a root. On a tie the first one in the list is kept.
                    if (best == null || dist2 < bestDist) {
                        best = current;      bestDist = dist2;
                    }
                }
                current = current.next;
                continue;
            }
            current = current.next;
        }

        if (best != null) {
            switch (best.kind) {
                case 13: // pickup object
                    if (this.partner == null) {
                        new StringBuffer().append("Picked up object ").append(best.id);

                        this.partner = best;
                        enterState(13);
                        this.partner.setStateOnly(1);
                        this.partner.sprite.setAnimation(this.partner.stats[0] + 1, 1);
                        // 32 << 8 is 8192 above the current level.
                        this.partner.depth  = (32 << 8) + floorHeight;
                        // 24 << 8 is 6144. For facing 0 the carried object sits 6144 below
                        // posX, and for facing 1 it sits 6144 above.
                        this.partner.posX  = this.posX - (facing == 0 ? (24 << 8) : -(24 << 8));
                        this.partner.posY  = posY;
                        return;
                    }
                    break;
                default:
                    break;
            }
        }

        // This is reached only when nothing new was picked up.
        if (this.partner != null) {
            attackType = -1;
            enterState(15);
        } else if (hasEnemyBehind()) {
            enterState(12);
        } else {
            enterState(63);
        }
    }

    private boolean hasEnemyBehind() {
        boolean   found = false;
        Actor current = lists[0];
        while (current != null) {
            if (current.kind == 6 && !current.dead && current.health > 0) {
                // The reach window is 1792 (7 << 8) vertically and 5120 (20 << 8) horizontally.
                if (MathUtils.abs(posY - current.posY) > 1792 ||
                    MathUtils.abs(posX - current.posX) > 5120) {
                } else if (current.state == 2 || current.state == 9 ||
                    current.state == 3 || current.state == 4) {
                } else if ((facing == 1 && posX < current.posX) ||
                           (facing == 0 && posX > current.posX)) {
                    // A target in reach on this side makes the whole result false, even if another
                    // target qualifies.
                    return false;
                } else {
                    found = true;
                }
                current = current.next;
                continue;
            }
            current = current.next;
        }
        if (found) return true;
        return false;
    }
    // Checks whether moving to point (tx, ty) is blocked by any obstacle
    private boolean canMoveTo(int tx, int ty, boolean flag) {
        // A repeat query for the last point found free returns true at once, with no obstacle
        // check, so the cached pair must only change at the end.
        if (this.lastX == tx && this.lastY == ty) return true;

        // Kind 6 actors in states 131 to 133 may move anywhere, skipping the depth, edge and
        // obstacle checks.
        if (this.kind == 6 && this.state >= 131 && this.state <= 133) {
            return true;
        }
        // Grouped as (not hurtWhileClimbing and state not 101 or 131) or not the player: other
        // actors always get the depth check, and the player skips it while hurtWhileClimbing is set
        // or in states 101 and 131.
        if (!hurtWhileClimbing && this.state != 101 && this.state != 131 || this != Game.player) {
            if (this.depth < floorHeight) {
                if (this == Game.player) blockReason = 0;
                return false;
            }
            if (this.depth > floorHeight) {
                if (this == Game.player) blockReason = 0;
                return false;
            }
        }

        // Only kind 5 is held at the view edge. Which edge applies depends on Game.reverseScroll.
        if ((tx < Game.leftLimit && Game.reverseScroll)
            || (tx > Game.rightLimit && !Game.reverseScroll)) {
            if (this.kind == 5) {
                if (this == Game.player) blockReason = 1;
                return false;
            }
        }

        for (int i = 0; i < poolSize; i++) {
            Actor obj;
            if ((obj = viewPool[i]).kind == 4) {
                // Kind 4 blocks if stats[0] is 0, or is 12 for kind 6 with flag set, or is 13 for
                // kinds 5 and 6 when stats[7] << 8 is above depth + 25.
                if (obj.stats[0] == 0
                    || (obj.stats[0] == 12 && flag && this.kind == 6)
                    || (obj.stats[0] == 13 && (this.kind == 6 || this.kind == 5)
                        && obj.stats[7] << 8 > depth + 25)) {
                    // Bit 4096 must be set for the obstacle to block.
                    if ((obj.flags & 4096) == 0) continue;
                    // A positive stats[11] names another actor whose corners give the shape. Here
                    // tx and ty stay in fixed point, unlike the hit-box tests below.
                    if (obj.stats[11] > 0) {
                        if (!isInsideConvex(tx, ty, findActor(obj.stats[11]).corners))
                            continue;
                    } else if (!pointInRect(tx, ty, obj.bounds)) {
                        continue;
                    }
                    // This returns true at once, so any later obstacle in the pool is not checked.
                    if (obj.stats[12] == 1 && depth > floorHeight) {
                        return true;
                    }
                    // blockReason is only set for the player: 0 for depth, 1 for the edge, 2 for
                    // an obstacle, with its id in blockerId.
                    if (this == Game.player) {
                        blockReason = 2;
                        blockerId = obj.id;
                    }
                    return false;
                }
            } else if (obj.kind == 12 && !obj.dead) {
                // Shifting right by 8 turns fixed point into hit-box units.
                if (pointInRect(tx >> 8, ty >> 8, obj.getFootBox())) {
                    if (this == Game.player) {
                        blockReason = 2;
                        blockerId = obj.id;
                    }
                    return false;
                }
            } else if (obj.kind == 39 && !obj.dead) {
                if (pointInRect(tx >> 8, ty >> 8, obj.getFootBox())) {
                    if (this == Game.player) {
                        blockReason = 2;
                        blockerId = obj.id;
                    }
                    return false;
                }
            } else if (obj.kind == -12
                       && !obj.dead && obj.stats[1] > 0) {
                if (pointInRect(tx >> 8, ty >> 8, obj.getFootBox())) {
                    if (this == Game.player) {
                        blockReason = 2;
                        blockerId = obj.id;
                    }
                    return false;
                }
            }
        }

        this.lastX = tx;
        this.lastY = ty;
        return true;
    }

    private void setHeading(int mode) {
        dirIndex = mode;
        // Only modes 3 and 2 change facing and boundsRight. Any other mode only sets dirIndex.
        if (mode == 3) {
            facing = 1;
            boundsRight  = 600;
        }
        if (dirIndex == 2) {
            facing = 0;
            boundsRight  = 600;
        }
    }
    /**
     * One game actor, updated once per frame by updateHero. Positions, depth and limits are fixed
     * point with 8 fraction bits, so 1 << 8 is one pixel. Time values are milliseconds taken from
     * Engine.frameTime.
     */


    /**
     * Per-frame update. Shared timers, ground tracking, checkpoints, movement and limit clamping
     * run only when Game.mode is not 7. Then the state switch runs, then controllability,
     * gravity, falls onto hidden ground and the final collision rollback. dead or hidden actors
     * return early, but timers above those checks and the checkpoint save still run for them.
     */
    private void updateHero()
    {
        boolean animDone = sprite.isFinished();

        if (Game.mode != 7)
        {

            flags &= ~1;

            if (missedChainTimer > 0)
            {
                // Clamped at 0 so a long frame cannot leave the timer negative. The same applies
                // to cooldown below.
                missedChainTimer -= Engine.frameTime;
                if (missedChainTimer < 0)
                    missedChainTimer = 0;
            }

            if (cooldown > 0)
            {
                cooldown -= Engine.frameTime;
                if (cooldown < 0)
                    cooldown = 0;
            }

            elapsedTime += Engine.frameTime;

            // look for the ground piece under the actor's feet
            if ((Game.battleZoneId == -1) && !(Game.inPit))
            {
                int noGround = 0;
                int footX;
                if (currentGround == null)
                {
                    noGround = 1;
                    footX = posX;
                }
                else
                {
                    footX = posX + (currentGround.posY - posY);
                }

                if ((currentGround == null)
                        || ((footX < currentGround.bounds[0]) || (footX > currentGround.bounds[2])))
                {

                    if (currentGround != null)
                    {
                        new StringBuffer().append("getting new ground. Old ground ID: ").append(currentGround.id);
                    }

                    // Candidate grounds are visible actors of kind 19 in list 0. The first one
                    // whose range holds footX becomes currentGround, and the loop breaks. When there
                    // is no current ground, the first candidate is adopted at once so footX can be
                    // computed against it.
                    Actor ground = lists[0];
                    while (ground != null)
                    {
                        if (ground.kind == 19)
                        {
                            if (!ground.groundIgnored)
                            {
                                if ((noGround != 0)
                                        && (ground.dead)
                                        || (currentGround == null))
                                {
                                    moduleMapIndex = ground.id;
                                    currentGround = ground;
                                    footX = posX + (ground.posY - posY);
                                }

                                if ((footX >= ground.bounds[0]) && (footX <= ground.bounds[2]))
                                {
                                    if (kind == 5)
                                    {
                                        int rise;

                                        // rise > 0 means the new ground's bounds[1] is greater
                                        // than the old one's. From states 11, 14 or 19 outside a
                                        // battle zone this starts the leap state 107. Otherwise a
                                        // held partner is released if the ground rose.
                                        if (((rise = ground.bounds[1] - currentGround.bounds[1]) > 0)
                                                && (Game.battleZoneId == -1)
                                                && ((state == 11) || (state == 19) || (state == 14)))
                                        {
                                            resetMove();
                                            enterState(107);
                                        }
                                        else
                                        {
                                            if ((rise > 0) && (Game.player.partner != null))
                                            {
                                                Game.player.detachPartner(true);
                                            }
                                            new StringBuffer().append("No leap: ").append(Game.player.state);
                                        }
                                    }
                                    // Stays set until no key is pressed (getPressedKey() == -1),
                                    // where it is cleared.
                                    awaitingKeyRelease = true;

                                    Game.triggerEvent(125, id, ground.id, -1, -1);

                                    currentGround = ground;
                                    break;
                                }
                            }
                        }
                        ground = ground.next;
                    }
                }
            }

            // A respawn checkpoint is saved only while standing on visible ground (depth 0) in
            // states 0, 11, 14 or 19. The spot must be free, the animation must be a walk/idle
            // one, and Game.canSaveCheckpoint must agree. checkpointGround keeps the ground under the
            // checkpoint.
            if (((state == 11) || (state == 0) || (state == 14) || (state == 19))
                    && (depth == 0)
                    && ((currentGround == null) || (!currentGround.hidden))
                    && canMoveTo(posX, posY, false)
                    && ((sprite.getAnimation() == 1) || (sprite.getAnimation() == 2) || (sprite.getAnimation() == 5)
                    || (sprite.getAnimation() == 6) || (sprite.getAnimation() == 146) || (sprite.getAnimation() == 147)
                    || (sprite.getAnimation() == 148) || (sprite.getAnimation() == 149)
                    || ((sprite.getAnimation() >= 236) && (sprite.getAnimation() <= 243)))
                    && Game.canSaveCheckpoint())
            {

                hurtWhileClimbing = false;

                checkpointX = posX;

                checkpointPosY = posY;

                checkpointGround = currentGround;
            }

            if (dead)
            {
                return;
            }

            if (hidden)
                return;

            if (lastActionTimer <= 0)
                activeTarget = null;
            else
                lastActionTimer -= Engine.frameTime;

            // comboTimer is not clamped and may go negative. Once it reaches 0 the combo count is
            // dropped.
            comboTimer -= Engine.frameTime;

            if (respawnGrace > 0)
                respawnGrace -= Engine.frameTime;

            if (hitBlockTimer > 0)
                hitBlockTimer -= Engine.frameTime;

            if (actionTimer >= 0)
            {
                actionTimer -= Engine.frameTime;
            }

            if ((comboTimer <= 0) || (combo <= 2))
            {

                if (comboTimer <= 0)
                {
                    combo = 0;
                }
            }

            if (recentlyHurt)
            {
                invulnerableTime -= Engine.frameTime;
                if (invulnerableTime <= 0)
                {
                    recentlyHurt = false;
                }
            }

            if (Game.battleZoneId == -1)
                checkBattlezones();

            // These two count frames, not milliseconds. pathStep only runs down after comboWindow
            // has reached 0.
            if (comboWindow > 0)
            {
                comboWindow--;
            }
            else if (pathStep > 0)
            {
                pathStep--;
            }

            if (boundsRight > 0)
                boundsRight -= Engine.frameTime;

            if (attackCooldown > 0)
                attackCooldown -= Engine.frameTime;

            animDone = sprite.isFinished();

            rollbackX = posX;
            rollbackY = posY;

            // Records whether the start position was already blocked, and by what. Movement is
            // undone only if it creates a new collision. An actor already stuck against the same
            // blocker may keep moving so it can get free.
            int wasFree = 1;

            int oldCollType = -1;

            int oldCollNB = -1;

            if ((131 != state) && !canMoveTo(rollbackX, rollbackY, false))
            {
                oldCollType = blockReason;
                oldCollNB = blockerId;
                wasFree = 0;
            }
            else
            {
                blockReason = -1;
                blockerId = -1;
            }

            if (Engine.getPressedKey() == 0)
            {
                Engine.resetKeys();
            }

            if ((awaitingKeyRelease) && (Engine.getPressedKey() == -1))
            {
                awaitingKeyRelease = false;
            }

            if ((hurtWhileClimbing) && (state == 4))
            {
                hopSpeed = 0;
                moveX = 0;
            }

            // moveSpeed is scaled by 16 and moveX by 256 per 1024 ms. For example, moveSpeedX 2000
            // at frameTime 32 adds (32000 * 32) >> 10 = 1000, about 3.9 pixels.
            posX += (moveSpeedX << 4) * Engine.frameTime >> 10;
            posY += (moveSpeedY << 4) * Engine.frameTime >> 10;

            posX += (moveX << 8) * Engine.frameTime >> 10;
            // Knockback decays by 10 per frame toward zero and is clamped so it never changes
            // sign.
            if (knockbackSpeed != 0)
            {
                posX += (knockbackSpeed << 8) * Engine.frameTime >> 10;
                if (knockbackSpeed > 0)
                {
                    knockbackSpeed -= 10;
                    if (knockbackSpeed < 0)
                        knockbackSpeed = 0;
                }
                else
                {
                    knockbackSpeed += 10;
                    if (knockbackSpeed > 0)
                        knockbackSpeed = 0;
                }
            }

            if (((wasFree != 0)
                    || (oldCollType != blockReason)
                    || (oldCollNB != blockerId))
                    && (state != 2)
                    && (state != 107)
                    && (state != 131)
                    && (!canMoveTo(posX, posY, false)))
            {
                new StringBuffer().append("Collision: Resetting! ").append(state);
                new StringBuffer().append("OldColType = ").append(oldCollType).append(" newCollType = ").append(blockReason)
                        .append("  OldCollNB: ").append(oldCollNB).append(" newCollNB : ").append(blockerId);
                posX = rollbackX;
                posY = rollbackY;
            }

            // Inside a battle zone the actor is kept one pixel inside the limit on the side
            // matching the scroll direction. The clamp below handles the opposite side outside
            // zones too.
            if (Game.battleZoneId != -1)
            {
                if ((posX >= Game.rightLimit) && (Game.reverseScroll))
                {
                    posX = (Game.rightLimit
                            - (1 << 8));
                }
                else if ((posX <= Game.leftLimit) && (!Game.reverseScroll))
                {
                    posX = (Game.leftLimit
                            + (1 << 8));
                }
            }

            if ((posX <= Game.leftLimit) && (Game.reverseScroll))
            {
                posX = (Game.leftLimit + (1 << 8));
            }
            else if ((posX >= Game.rightLimit) && (!Game.reverseScroll))
            {
                posX = (Game.rightLimit
                        - (1 << 8));
            }
        }

        switch (state)
        {
            case 2:
            {

                health = 0;

                // Death state. After the animation, respawnDelay acts as a millisecond delay before
                // respawn or game over.
                if (animDone)
                {
                    resetMove();

                    Actor zone;
                    // When dying in a battle zone with a checkpoint outside the zone's rectangle
                    // (zoneWidth by zoneHeight pixels from bounds[0], bounds[1]), the checkpoint
                    // moves to the death spot so respawn stays in the zone.
                    if ((Game.battleZoneId != -1)
                            && (canMoveTo(posX, posY, false))
                            && ((currentGround == null) || (!currentGround.hidden))
                            && ((zone = findActor(Game.battleZoneId)) != null)
                            && ((checkpointX < zone.bounds[0]) || (checkpointX > (zone.bounds[0]
                            + (Game.zoneWidth << 8)))
                            || (checkpointPosY < zone.bounds[1]) || (checkpointPosY > (zone.bounds[1]
                            + (Game.zoneHeight << 8)))))
                    {

                        checkpointX = posX;
                        checkpointPosY = posY;

                        checkpointGround = currentGround;
                    }

                    if (respawnDelay <= 0)
                    {
                        if (livesLeft > 0)
                        {
                            // Respawn costs 100 points, floored at 0.
                            if ((Game.coins -= 100) < 0)
                            {
                                Game.coins = 0;
                            }

                            heroKilled = false;

                            livesLeft--;
                            health = 8;

                            resetMove();

                            activeTarget = null;

                            facing = 1;

                            new StringBuffer().append(Game.currentMap).append(" Last Battle Zone ").append(Game.lastBattleZone);

                            new StringBuffer().append("Setting X to :").append(checkpointX >> 8);

                            posX = checkpointX;
                            posY = checkpointPosY;

                            // hurtWhileClimbing marks a hit or death while climbing. The actor then
                            // returns to climb state 101 at the saved height. Otherwise it drops in from
                            // 240 pixels up in state 132, and the stage and camera return to the hero.
                            if (hurtWhileClimbing)
                            {
                                depth = checkpointHeight;

                                enterState(101);
                                hurtWhileClimbing = false;
                            }
                            else
                            {
                                depth = (240 << 8);

                                enterState(132);
                                Game.setMode(0);

                                Game.focusActor = Game.player;
                            }

                            if (checkpointGround != null)
                            {
                                currentGround = checkpointGround;
                                moduleMapIndex = checkpointGround.id;
                            }

                            // 3000 ms in which states 60/132/134 skip the screen-edge clamp.
                            respawnGrace = 3000;

                            // Leaves the switch so the game-over transition below runs only when
                            // no lives are left.
                            break;
                        }

                        Game.playSound(0, 12, false);
                        Game.nextState = 14;
                        Game.transitionType = 3;
                        Game.startTransition(20);
                    }
                    else
                    {

                        respawnDelay -= Engine.frameTime;
                    }
                }
                else
                {

                    // While the death animation plays, the actor still slides by hopSpeed, and the
                    // move is undone if it runs into something.
                    rollbackX = posX;

                    posX += (hopSpeed << 8) * Engine.frameTime >> 10;
                    updateScreenPosition();
                    if (!(canMoveTo(posX, posY, false)))
                    {
                        posX = rollbackX;
                    }
                }

                break;
            }

            case 4:

                attackCooldown = 0;

                // Hurt ends when the animation finishes or actionTimer runs out. Airborne actors
                // (depth above floorHeight) go to the fall handling through setStateOnly(5).
                if (animDone || actionTimer <= 0)
                {

                    actionTimer = 0;
                    hopSpeed = 0;
                    moveX = 0;
                    if (hurtWhileClimbing)
                    {
                        enterState(101);
                        hurtWhileClimbing = false;
                    }
                    else if (depth > floorHeight)
                    {
                        setStateOnly(5);
                    }
                    else
                    {
                        enterState(0);
                    }
                }

                rollbackX = posX;

                posX += (hopSpeed << 8) * Engine.frameTime >> 10;
                new StringBuffer().append("Testing hurt Pos: ").append(canMoveTo(posX, posY, false));
                updateScreenPosition();
                if (!(canMoveTo(posX, posY, false)))
                {
                    posX = rollbackX;
                }

                damageLanded = false;

                // Refreshed every hurt frame, so the combo timer cannot expire while hurt.
                comboTimer = 2000;

                break;

            case 5:

                if (depth <= floorHeight)
                {
                    if ((sprite.getAnimation() != 96)
                            && (sprite.getAnimation() != 96 + facing))
                    {
                        enterState(0);
                    }
                    else
                    {
                        enterState(61);
                    }
                }

                if ((sprite.getAnimation() != 137)
                        && (sprite.getAnimation() != 137 + facing)
                        && (turnOnKey()))
                {
                    break;
                }

                if ((animDone)
                        && ((sprite.getAnimation() == 137)
                        || (sprite.getAnimation() == 137 + facing)))
                {
                    sprite.setAnimation(139 + facing, -1);
                }

                // The fall animation is chosen from vertical speed bands given by the
                // GameConstants thresholds. Below fallStartSpeed the actor switches to state 134
                // if higher than HIGH_AIR_DEPTH, else to state 60.
                if ((verticalSpeed >= GameConstants.apexSpeedMin)
                        && (verticalSpeed < GameConstants.apexSpeedMax))
                {
                    sprite.setAnimation(141 + facing, -1);
                }
                else if (((sprite.getAnimation() != 141) && (sprite.getAnimation() != 141 + facing))
                        || (verticalSpeed < GameConstants.apexFallSpeed)
                        || (verticalSpeed >= GameConstants.apexRiseSpeed))
                {
                    if (verticalSpeed < GameConstants.fallStartSpeed)
                    {
                        if (depth > GameConstants.HIGH_AIR_DEPTH)
                        {
                            enterState(134);
                        }
                        else
                        {
                            enterState(60);
                        }
                    }
                }
                else
                {
                    sprite.setAnimation(143 + facing, -1);
                }

                if ((depth == floorHeight)
                        && ((sprite.getAnimation() == 128)
                        || (sprite.getAnimation() == 129)))
                {
                    enterState(0);
                }

                break;

            case 12:

                // Hits are tested from frame 1 onward, never on frame 0.
                if (0 != sprite.getFrame())
                {
                    attackNearby(true);
                }

                if (animDone)
                {
                    enterState(0);
                }
                break;

            case 13:

                if (animDone)
                {
                    enterState(14);

                    // The grabbed partner is held for up to 10000 ms through its actionTimer, and
                    // grabber links it back to this actor.
                    partner.actionTimer = 10000;

                    partner.setStateOnly(2);

                    partner.grabber = this;
                }
                break;

            case 14:
            case 19:

                updateWalking(14, 19);

                // Fire throws what updateWalking put down on key 5 or 11.
                if (Engine.isKeyPressed(5))
                {
                    enterState(105);
                }

                break;

            case 15:

                if (animDone)
                {
                    enterState(0);

                    partner = null;
                }
                else if ((partner != null)
                        && (((partner.state == 2) || (partner.state == 1)))
                        && (sprite.getFrame() >= 2))
                {

                    partner.posX = posX;
                    partner.posY = (posY
                            + (1 << 8));
                    partner.screenX = screenX;
                    partner.screenY = screenY;

                    partner.depth = 0;

                    partner.setStateOnly(12);
                    partner.playFacingAnimation(10, -1);

                    partner.grabber = null;
                    partner = null;
                }
                break;

            case 17:

                attackCooldown = 0;

                rollbackX = posX;

                posX += (hopSpeed << 8) * Engine.frameTime >> 10;
                updateScreenPosition();

                if (!(canMoveTo(posX, posY, false)))
                {
                    posX = rollbackX;
                }

                if (animDone)
                {
                    if ((partner != null)
                            && (((partner == null)
                            || ((partner.kind != -2) && (partner.state != 6)))))
                    {
                        enterState(14);
                    }
                    else
                    {
                        enterState(0);
                    }
                }
                break;

            case 60:
            case 132:
            case 134:

                updateScreenPosition();

                // Keeps the actor at least 15 pixels inside the screen. This is off during the
                // respawn grace time in respawnGrace.
                if (respawnGrace <= 0)
                {
                    if (screenX <= 15)
                    {
                        posX = (Game.camera.posX + (15 << 8));
                    }
                    else if (screenX > Engine.getScreenWidth()
                            - 15)
                    {
                        posX = (Game.camera.posX + ((Engine.getScreenWidth() << 8) - (15
                                << 8)));
                    }
                }

                if (state == 134)
                {
                    attackNearby(true);
                }

                if (!(turnOnKey()) && (depth <= floorHeight))
                {
                    if ((sprite.getAnimation() != 96)
                            && (sprite.getAnimation() != 96 + facing)
                            && (sprite.getAnimation() != 275)
                            && (sprite.getAnimation() != 275 + facing))
                    {
                        enterState(0);
                        break;
                    }

                    enterState(61);
                }
                break;

            case 61:

                moveX = 0;

                if (animDone)
                {
                    enterState(0);
                }
                break;

            case 63:
            case 64:
            case 65:
            case 103:
            case 121:
            case 122:
            case 123:
            case 124:

                if (0 != sprite.getFrame())
                {
                    attackNearby(true);
                }

                // hitPauseFrames is set to 5 at frame 4 only when it is still 0.
                if (sprite.getFrame() == 4)
                {
                    if (hitPauseFrames == 0)
                    {
                        hitPauseFrames = 5;
                    }
                }

                if ((Engine.isKeyPressed(5)) || (Engine.isKeyPressed(11)))
                {
                    attackQueued = true;
                }

                // During the basic chain 63–65, a direction key picks a finisher. Keys 3/10 and
                // 4/12 swap their result with facing, so each finisher follows the facing, not
                // the screen side. finishMove is cleared to -1 once the animation ends.
                if ((64 == state) || (63 == state) || (65 == state))
                {

                    if ((Engine.isKeyPressed(1)) || (Engine.isKeyPressed(8)))
                    {
                        finishMove = 1;
                        attackQueued = true;
                    }

                    if ((Engine.isKeyPressed(3)) || (Engine.isKeyPressed(10)))
                    {
                        if (facing == 1)
                        {
                            finishMove = 2;
                        }
                        else
                        {
                            finishMove = 4;
                        }
                        attackQueued = true;
                    }

                    if ((Engine.isKeyPressed(4)) || (Engine.isKeyPressed(12)))
                    {
                        if (facing == 1)
                        {
                            finishMove = 4;
                        }
                        else
                        {
                            finishMove = 2;
                        }
                        attackQueued = true;
                    }

                    if ((Engine.isKeyPressed(2)) || (Engine.isKeyPressed(14)))
                    {
                        finishMove = 3;
                        attackQueued = true;
                    }
                }

                if (animDone)
                {
                    // With punchConnected false the chain always ends here, and missedChainTimer starts a 500 ms
                    // countdown.
                    if (!(punchConnected))
                    {
                        missedChainTimer = 500;

                        enterState(0);
                    }
                    else if (attackQueued)
                    {
                        attackQueued = false;
                        updateScore();
                        switch (state)
                        {
                            case 63:
                            case 64:
                            case 65:

                                new StringBuffer().append("_sFinishMove = ").append(finishMove);

                                // A chosen finisher takes priority. Without one the chain goes 63,
                                // 64, 65, then back to idle.
                                if (finishMove == 1)
                                {

                                    enterState(122);
                                }
                                else if (finishMove == 2)
                                {

                                    enterState(123);
                                }
                                else if (finishMove == 3)
                                {

                                    enterState(124);
                                }
                                else if (finishMove == 4)
                                {

                                    enterState(121);
                                }
                                else if (63 == state)
                                {

                                    enterState(64);
                                }
                                else if (64 == state)
                                {

                                    enterState(65);
                                }
                                else if (65 == state)
                                {

                                    enterState(0);
                                }
                                break;

                            case 121:

                                enterState(0);

                                break;

                            case 122:

                                enterState(0);

                                break;

                            case 123:

                                enterState(0);

                                break;

                            case 124:

                                enterState(0);

                                break;

                            default:
                                break;
                        }
                    }
                    else
                    {
                        updateScore();

                        enterState(0);
                    }

                    finishMove = -1;
                }
                break;

            case 101:
            {

                if (depth < 0)
                {
                    depth = 0;
                }

                // Death while climbing saves the exact climbing position and height as the
                // checkpoint. hurtWhileClimbing then routes respawn back to state 101.
                if (heroKilled)
                {
                    enterState(2);
                    checkpointPosY = posY;
                    checkpointX = posX;
                    checkpointHeight = depth;
                    hurtWhileClimbing = true;
                    heroKilled = false;

                    break;
                }

                int oldDepth = depth;

                moveX = 0;

                depthSpeed = 0;

                // If both vertical keys are held, DIR_KEYS[1] wins because it is tested last.
                if (Engine.isKeyMaskDown(DIR_KEYS[0]))
                {
                    depthSpeed = GameConstants.climbSpeed;
                }
                if (Engine.isKeyMaskDown(DIR_KEYS[1]))
                {
                    depthSpeed = -GameConstants.climbSpeed;
                }

                switch (Engine.getPressedKey())
                {
                    case 1:
                    case 8:

                        // Each press of key 1 or 8 lifts the actor 6 pixels.
                        posY -= 6
                                << 8;

                        sprite.setAnimation(244, 1);
                        break;

                    default:
                        break;
                }

                if (Engine.getReleasedKey() != -1)
                {
                    sprite.setAnimation(145, -1);
                }

                // Climbing down past depth 0 leaves the climb. Position is restored from climbExitX
                // and climbExitY.
                if ((depthSpeed < 0)
                        && (depth <= 0))
                {

                    depthSpeed = 0;
                    enterState(0);
                    posY = climbExitY;
                    posX = climbExitX;
                    depth = 0;

                    Game.inPit = false;

                    break;
                }

                // keep the actor above the bottom row of the level
                if (posY - depth > ((Camera.getTileRows(1)
                        << 4) + 15) << 8)
                {
                    posY = (
                            (Camera.getTileRows(1) << 4) + 15) << 8;
                    depth = 0;
                }

                // The climb step is undone if the raised position (posY - depth) is blocked, or if
                // moving outward within 35 pixels of a screen edge.
                if (((!(canMoveTo(posX, posY - depth, false))))
                        || (((screenX < 35) && (moveX < 0))) ||
                        ((screenX > Engine.getScreenWidth()
                                - 35) && (moveX > 0)))
                {

                    posX = rollbackX;
                    depth = oldDepth;

                    moveX = 0;
                }

                break;
            }

            case 105:

                // The partner is thrown when the attack box meets its body from frame 1 onward. It
                // starts 32 pixels higher with horizontal speed throwSpeed in the facing direction.
                if ((partner != null)
                        && (sprite.getFrame() >= 1)
                        && (rectsOverlap(getAttackBox(), partner.getBodyBox())))
                {

                    partner.posY = posY;
                    partner.verticalSpeed = 0;
                    partner.depth = (depth
                            + (32 << 8));

                    partner.moveX = (GameConstants.throwSpeed
                            * (facing == 1 ? 1 : -1));

                    partner.moveY = 0;

                    partner.setStateOnly(3);

                    partner.grabber = null;
                    partner = null;
                }
                if (animDone)
                {
                    enterState(0);
                }
                break;

            case 106:
            {

                // Once actionTimer has run out, event 100 is sent every frame for a battle zone.
                // Outside a zone it goes to the first kind-7 actor in list 2 with a set stats[0];
                // -1 and 65535 mean none. It is also sent for Game.battleZoneActor.
                if (actionTimer <= 0)
                {
                    if (Game.battleZoneId == -1)
                    {
                        Actor zone = lists[2];
                        while (zone != null)
                        {
                            if (zone.kind != 7)
                            {
                                zone = zone.next;
                                continue;
                            }

                            new StringBuffer().append("Found BZ ").append(zone.id);

                            if ((zone.stats[0] != -1) && (zone.stats[0] != 65535))
                            {
                                Game.triggerEvent(100, zone.stats[1], zone.stats[0], -1, -1);
                                break;
                            }

                            zone = zone.next;
                        }

                    }

                    Actor battleZone;
                    if (((battleZone = Game.battleZoneActor) != null)
                            && (battleZone.stats[0] != -1) && (battleZone.stats[0] != 65535))
                    {
                        Game.triggerEvent(100, battleZone.stats[1], battleZone.stats[0], -1, -1);
                    }
                }
                else
                {
                    actionTimer -= Engine.frameTime;
                }
                break;
            }

            case 107:

                new StringBuffer().append("LEAP at ").append(sprite.getAnimation()).append(", heightoffset: ")
                        .append(depth).append(", heightspeed: ").append(verticalSpeed);

                // Animations 271/272 are the take-off. When they end, the actor switches to the
                // facing air animation and moves sideways at 2000 (about 3.9 pixels per 32 ms
                // frame) with vertical speed cleared.
                if ((sprite.getAnimation() == 271)
                        || (sprite.getAnimation() == 272))
                {

                    if (animDone)
                    {
                        sprite.setAnimation(273 + facing, 1);

                        verticalSpeed = 0;

                        moveSpeedY = 0;
                        moveSpeedX = 2000 * (facing == 1 ? 1 : -1);
                    }

                }
                else
                {

                    moveSpeedX = 2000 * (facing == 1 ? 1 : -1);

                    if (animDone)
                    {
                        setStateOnly(5);

                        moveSpeedX = 0;
                    }

                }

                break;

            case 115:
            {

                int stepX = 0;
                int stepY = 0;

                int diffX = (Game.waypoint.posX - whipTipX);

                int diffY = (Game.waypoint.posY - whipTipY);

                // Pans toward the waypoint with a budget of swingLineSpeed per 1024 ms, split by |dx|
                // / (|dx| + |dy|). For example, dx 300, dy 100 and budget 40 give steps of 30 and
                // 10. The divisor is nonzero because a step is taken only when a difference
                // exceeds the budget.
                if (MathUtils.abs(diffX) > GameConstants.swingLineSpeed * Engine.frameTime >> 10)
                {
                    stepX = diffX
                            * (GameConstants.swingLineSpeed * Engine.frameTime >> 10)
                            / (MathUtils.abs(diffX) + MathUtils.abs(diffY));
                }

                if (MathUtils.abs(diffY) > GameConstants.swingLineSpeed * Engine.frameTime >> 10)
                {
                    stepY = diffY
                            * (GameConstants.swingLineSpeed * Engine.frameTime >> 10)
                            / (MathUtils.abs(diffX) + MathUtils.abs(diffY));
                }

                whipTipX += stepX;
                whipTipY += stepY;

                // Both steps are zero only when each remaining difference fits in one frame's
                // budget, so the camera snaps to the waypoint.
                if ((stepX == 0)
                        && (stepY == 0))
                {

                    whipTipX = Game.waypoint.posX;
                    whipTipY = Game.waypoint.posY;

                    enterState(116);

                    Game.playSound(0, 25, true);
                }
                break;
            }

            case 116:
            {

                int stepX = 0;
                int stepY = 0;

                // Speeds up by swingAcceleration each frame, capped at maxSwingSpeed. approachSpeed is not
                // reset here, so a later approach starts at the speed already reached.
                approachSpeed += GameConstants.swingAcceleration;
                if (approachSpeed > GameConstants.maxSwingSpeed)
                {
                    approachSpeed = GameConstants.maxSwingSpeed;
                }

                int diffX = Game.waypoint.posX - (posX
                        + (getFacingStep() << 8));

                // The target point is getOffsetX pixels across and 51 pixels above posY, but on
                // arrival posX and posY are set to the waypoint itself.
                int diffY = Game.waypoint.posY - (posY + (-51 << 8));

                if (MathUtils.abs(diffX) > approachSpeed * Engine.frameTime >> 10)
                {
                    stepX = diffX
                            * (approachSpeed * Engine.frameTime >> 10)
                            / (MathUtils.abs(diffX) + MathUtils.abs(diffY));
                }

                if (MathUtils.abs(diffY) > approachSpeed * Engine.frameTime >> 10)
                {
                    stepY = diffY
                            * (approachSpeed * Engine.frameTime >> 10)
                            / (MathUtils.abs(diffX) + MathUtils.abs(diffY));
                }

                posX += stepX;
                posY += stepY;

                if ((stepX == 0)
                        && (stepY == 0))
                {

                    posX = Game.waypoint.posX;
                    posY = Game.waypoint.posY;

                    enterState(117);
                }
                break;
            }

            case 117:

                if (sprite.isFinished())
                {
                    enterState(0);
                    // Returns the stage to the state it had before this sequence.
                    Game.setMode(Game.previousMode);
                    new StringBuffer().append("!!!!!!!!!!!! Set state back to ").append(Game.previousMode);
                }

                break;

            case 125:
            case 126:
            case 129:

                break;

            case 127:

                if (sprite.isFinished())
                {
                    selectionCursor.setState(2);
                    enterState(0);
                }
                break;

            case 130:

                // 6 << 8 is 1536, which moves (1536 << 4) * 32 >> 10 = 768, three pixels, per 32
                // ms frame.
                if (Engine.isKeyMaskDown(DIR_KEYS[2]))
                {
                    facing = 0;
                    sprite.setAnimation(226 + facing, -1);
                    moveSpeedX = -(6
                            << 8);
                }
                else if (Engine.isKeyMaskDown(DIR_KEYS[3]))
                {
                    facing = 1;
                    sprite.setAnimation(226 + facing, -1);
                    moveSpeedX = (6
                            << 8);
                }
                else
                {
                    moveSpeedX = 0;
                    moveSpeedY = 0;
                }
                break;

            case 131:
            {

                if (depth < 0)
                {
                    depth = 0;
                }

                if (heroKilled)
                {
                    enterState(2);
                    checkpointPosY = posY;
                    checkpointX = posX;
                    checkpointHeight = depth;
                    hurtWhileClimbing = true;
                    heroKilled = false;

                    break;
                }

                int oldDepth = depth;

                moveX = 0;

                depthSpeed = 0;

                if (Engine.isKeyMaskDown(DIR_KEYS[0]))
                {
                    depthSpeed = GameConstants.climbSpeed;
                }
                if (Engine.isKeyMaskDown(DIR_KEYS[1]))
                {
                    depthSpeed = -GameConstants.climbSpeed;
                }

                // DIR_KEYS[3] is tested last, so it wins when both horizontal keys are held.
                if (Engine.isKeyMaskDown(DIR_KEYS[2]))
                {
                    moveX = (-(GameConstants.climbSpeed >> 8));
                }

                if (Engine.isKeyMaskDown(DIR_KEYS[3]))
                {
                    moveX = (GameConstants.climbSpeed >> 8);
                }

                // The climb goes up and down by depthSpeed per 1024 ms.
                depth += depthSpeed * Engine.frameTime >> 10;

                if (((depthSpeed < 0))
                        && (depth <= 0))
                {
                    // Climbing down at depth 0 leaves the climb 10 pixels lower, except on
                    // mapIds[0], where the height is held at 0 and the climb continues.
                    if (Game.currentMap != Game.mapIds[0])
                    {
                        depthSpeed = 0;
                        enterState(0);
                        posY += (10
                                << 8);

                        depth = 0;

                        Game.inPit = false;

                        break;
                    }
                }

                if ((Game.currentMap == Game.mapIds[0])
                        && (depth <= 0)
                        && (depthSpeed < 0))
                {
                    depth = 0;
                    depthSpeed = 0;
                }

                // keep the actor above the bottom row of the level
                if (posY - depth > ((Camera.getTileRows(1)
                        << 4) + 15) << 8)
                {
                    posY = (
                            (Camera.getTileRows(1) << 4) + 15) << 8;
                    depth = 0;
                }

                if (((!(canMoveTo(posX, posY - depth, false))))
                        || (((screenX < 35) && (moveX < 0))) ||
                        ((screenX > Engine.getScreenWidth()
                                - 35) && (moveX > 0)))
                {

                    posX = rollbackX;
                    depth = oldDepth;
                    moveX = 0;
                }

                break;
            }

            case 135:

                if (sprite.isFinished())
                {
                    enterState(0);
                }
                break;

            case 136:

                if (animDone)
                {
                    enterState(134);
                }

                break;

            default:

                if (heroKilled)
                {
                    enterState(2);
                    heroKilled = false;
                }
                else
                {

                    moveX = 0;
                    hopSpeed = 0;

                    if (state == 0)
                    {

                        // After 5000 ms idle the timer restarts, and updateWalking(0, 11) is skipped for
                        // that frame.
                        if (idleTime > 5000)
                        {
                            idleTime = 0;
                            break;
                        }

                        idleTime += Engine.frameTime;
                    }

                    updateWalking(0, 11);
                }
                break;
        }

        Game.playerControllable = false;

        // Only these states let the stage treat the actor as player controlled. Every other state,
        // including death, hurt, grab and scripted moves, leaves it false.
        switch (state)
        {
            case 0:
            case 5:
            case 11:
            case 14:
            case 19:
            case 60:
            case 61:
            case 63:
            case 64:
            case 65:
            case 101:
            case 103:
            case 107:
            case 121:
            case 122:
            case 123:
            case 124:
            case 125:
            case 131:
            case 134:
            case 136:

                Game.playerControllable = true;
                break;

            default:
                break;
        }

        updateScreenPosition();

        // Upward speed is cancelled when the drawn top (screenY minus height, minus 60 pixels)
        // reaches the screen top.
        if ((verticalSpeed > 0)
                && ((screenY - (depth >> 8) - 60) <= 0))
        {
            verticalSpeed = 0;
        }

        int previousDepth = depth;

        boolean skipGravity;

        // These states set their own vertical motion, so gravity is skipped for them.
        switch (state)
        {
            case 101:
            case 106:
            case 107:
            case 130:
            case 131:

                skipGravity = true;
                break;

            default:
                skipGravity = false;
                break;
        }

        // apply vertical speed and gravity
        if (!(skipGravity))
        {

            depth += (verticalSpeed << 4) * Engine.frameTime >> 10;

            if (depth > floorHeight)
            {

                // Holding key 6 uses the lighter lightGravity gravity. States 134 and 136 use a
                // fixed 2048, and others use GRAVITY. On landing, speed is cleared and depth
                // snaps to floorHeight.
                if (Engine.isKeyDown(6))
                {
                    verticalSpeed -= (GameConstants.lightGravity << 4) * Engine.frameTime >> 10;
                }
                else if ((state == 134) || (state == 136))
                {

                    verticalSpeed -= 2048 * Engine.frameTime >> 10;
                }
                else
                {
                    verticalSpeed -= (GameConstants.GRAVITY << 4) * Engine.frameTime >> 10;
                }
            }
            else
            {

                verticalSpeed = 0;
                depth = floorHeight;
            }
        }

        // Landing on hidden ground kills the actor unless it is already dying (2) or in state 106.
        // currentGround is read here without a null check, so a ground must be set by now.
        if ((depth <= floorHeight)
                && (currentGround.hidden)
                && (state != 106)
                && (state != 2))
        {

            new StringBuffer().append("Fell on ").append(currentGround.id).append(" and died");

            resetMove();

            if (livesLeft > 0)
            {

                Game.player.enterState(2);

                hurtWhileClimbing = false;

            }
            else
            {

                Game.playSound(0, 12, false);

                dead = true;

                Game.nextState = 14;
                Game.transitionType = 3;

                Game.startTransition(20);
            }

            return;
        }

        // While climbing, a blocked raised position undoes this frame's x move and height change.
        if ((hurtWhileClimbing)
                && (!canMoveTo(posX, posY - depth, false)))
        {

            posX = rollbackX;
            depth = previousDepth;
        }
    }
    /**
     * Actors form singly linked lists through next, with the list heads in lists. Index 0 is scanned
     * for targets, 2 for battlezones, and 3 is looked up by findInList for stat tables. Positions
     * carry 8 fractional bits, so 15 << 8 is 15 whole units.
     */


    /**
     * A held key matching the current heading goes to heldHeadingDir and any other to heldSecondaryDir, so the current
     * heading keeps priority and a new key only becomes secondary.
     */
    private void queueDirection(int direction) {
        if(direction == dirIndex) 
          heldHeadingDir = direction;
        else 
          heldSecondaryDir = direction;
    }

    /**
     * Hits at most one target per call, because the scan stops at the first overlapping body.
     * Returns true when that target took damage or grabbed instead.
     */
    private boolean attackNearby(boolean forced) {
        boolean closeRange = true;
        Actor attacker = this;
        int[] attackBox = getAttackBox();
        int push = 0;
        boolean damaged = false;
        boolean grabbed = false;
        if(isValidRect(attackBox)) {
            int hitAnim;
            int grabMode;
            // These attack states use grabMode 3, which reaches the default branch of the grab
            // roll, so their hits never turn into grabs.
            if(attacker.state == 123) {
                hitAnim = 156;
                grabMode = 3;
            } else if(attacker.state == 121) {
                hitAnim = 162;
                grabMode = 3;
            } else if(attacker.state == 122) {
                hitAnim = 156;
                grabMode = 3;
            } else if(attacker.state == 124) {
                hitAnim = 54;
                grabMode = 3;
            } else if(attacker.state == 134) {
                hitAnim = 54;
                grabMode = 3;
            } else {
                hitAnim = 50;
                grabMode = 0;
            }
            // Any pending push makes a surviving target retreat for pushDuration after it takes
            // damage.
            if(pushDuration > 0) 
              push = 1;
            boolean anyHit = false;
            Actor target = lists[0];
            while(target != null) {
                if(target.inPlay) {
                    boolean hittable;
                    check: {
                        // A defeated target can still be struck only if it is kind 6 and off the
                        // ground, so airborne bodies can be juggled. This branch decides without
                        // the self and dead checks below.
                        if(target.health <= 0) {
                            hittable = target.kind == 6 && target.depth > 0;
                        } else {
                            // Only kinds 6, 12 and 57 are ever hittable. Kind 6 is spared while
                            // grounded in state 71 or when its stats[20] is 1.
                            switch(target.kind) {
                                case 6:
                                    if(target.state == 71 && target.depth == 0 || target.stats[20] == 1) {
                                        hittable = false;
                                        break check;
                                    }
                                    break;
                                case 12:
                                case 57:
                                    break;
                                default:
                                    hittable = false;
                                    break check;
                            }
                            hittable = target != attacker && !target.dead;
                        }
                    }
                    if(hittable) {
                        if(closeRange) {
                            // This is the vertical reach: 5888 is 23 << 8, so targets more than 23
                            // units apart on Y are skipped.
                            if(MathUtils.abs(attacker.posY - target.posY) > 5888) {
                                target = target.next;
                                continue;
                            }
                        } else if(MathUtils.abs(attacker.posY - target.posY) > 10240) {
                            target = target.next;
                            continue;
                        }
                        if(rectsOverlap(attackBox, target.getBodyBox())) {
                            punchConnected = true;
                            anyHit = true;
                            if(target.kind == 12) {
                                target.receiveDamage(25);
                            } else if(target.kind == 57) {
                                // Kind 57 reacts only in state 6 or 0, and it loses exactly one
                                // health per hit whatever attackDamage is.
                                if(target.state == 6 || target.state == 0) {
                                    target.health--;
                                    if(target.health <= 0) 
                                      target.setState(10);
                                    else if(Game.player.state == 65) 
                                      target.setState(8);
                                    else 
                                      target.setState(7);
                                    Game.playSound(0, 36, false);
                                    target.showHitEffect(0);
                                }
                            } else {
                                // a free enemy may grab the attacker instead of taking the hit
                                boolean grab;
                                // Only a living kind 6 target with no partner and no active flash
                                // may grab, and never while in one of the listed states.
                                if(target.partner == null && target.kind == 6 && target.health > 0 && target.flashTimer <= 0) {
                                    switch(target.state) {
                                        case 2:
                                        case 3:
                                        case 4:
                                        case 9:
                                        case 10:
                                        case 21:
                                        case 28:
                                        case 36:
                                        case 61:
                                        case 62:
                                            grab = false;
                                            break;
                                        default:
                                            int roll = Engine.random(0, 100);
                                            switch(grabMode) {
                                                case 0:
                                                    // The roll is compared with a threshold taken from
                                                    // the stat actor that the target's stats[16]
                                                    // selects.
                                                    grab = roll < findInList(target.stats[16], 3).stats[6];
                                                    break;
                                                case 1:
                                                    grab = roll < findInList(target.stats[16], 3).stats[7];
                                                    break;
                                                default:
                                                    grab = false;
                                                    break;
                                            }
                                            break;
                                    }
                                } else {
                                    grab = false;
                                }
                                if(grab) {
                                    target.setAction(71);
                                    setLastHit(target);
                                    target.showHitEffect(999);
                                    grabbed = true;
                                } else {
                                    target.applyDamage(attackDamage, hitAnim, 0);
                                    if(push > 0 && target.health > 0) 
                                      target.startRetreat(32, pushDuration);
                                    setLastHit(target);
                                    damaged = true;
                                }
                                // Pushes the two apart by half the shortfall each, so with a 600
                                // shortfall both move 300. The attacker's Y then steps 512 toward
                                // the target, or up when they are level. Each actor is put back on
                                // its own if its new spot is blocked.
                                if(target.kind == 6) {
                                    int oldY = attacker.posY;
                                    int oldX = attacker.posX;
                                    int targetOldY = target.posY;
                                    int targetOldX = target.posX;
                                    if(MathUtils.abs(attacker.posX - target.posX) < GameConstants.MIN_SEPARATION) {
                                        int overlap = GameConstants.MIN_SEPARATION - MathUtils.abs(attacker.posX - target.posX);
                                        if(attacker.posX > target.posX) {
                                            attacker.posX += overlap >> 1;
                                            target.posX -= overlap >> 1;
                                        } else {
                                            attacker.posX -= overlap >> 1;
                                            target.posX += overlap >> 1;
                                        }
                                    }
                                    attacker.posY += 512 * (attacker.posY < target.posY ? 1 : -1);
                                    if(!attacker.canMoveTo(attacker.posX, attacker.posY, false)) {
                                        attacker.posX = oldX;
                                        attacker.posY = oldY;
                                    }
                                    if(!target.canMoveTo(target.posX, target.posY, false)) {
                                        target.posX = targetOldX;
                                        target.posY = targetOldY;
                                    }
                                    if(target.health > 0) 
                                      Game.playSound(0, 36, false);
                                }
                            }
                            // The cooldown is set whenever the attack box is valid, whether the
                            // attack hits or misses.
                            attackCooldown = 500;
                            break;
                        }
                    }
                }
                target = target.next;
            }
            if(!anyHit) 
              Game.playSound(0, 7, false);
            attackCooldown = 500;
        }
        // Only damage feeds the combo; a grab returns true without setting damageLanded.
        if(damaged) 
          damageLanded = true;
        return damaged || grabbed;
    }

    /**
     * Input is read only while screenX is below 410. Blocked-movement handling and the pending
     * state and mode are applied on every call.
     */
    private void updateWalking(int idleState, int moveState) {
        if(screenX < 410) {
            heldHeadingDir = -1;
            heldSecondaryDir = -1;
            for(int i = 0; i < 4; ++i) {
                if(Engine.isKeyMaskDown(DIR_KEYS[i])) 
                  queueDirection(i);
            }
            if(Engine.isKeyMaskDown(0x0002)) {
                queueDirection(0);
                queueDirection(2);
            } else if(Engine.isKeyMaskDown(0x0008)) {
                queueDirection(0);
                queueDirection(3);
            } else if(Engine.isKeyMaskDown(0x0080)) {
                queueDirection(1);
                queueDirection(2);
            } else if(Engine.isKeyMaskDown(0x0200)) {
                queueDirection(1);
                queueDirection(3);
            }
            int oldDir = dirIndex;
            // When the current heading is no longer held, the secondary key becomes the new
            // heading, kept idle if the actor is already idle.
            if(heldHeadingDir == -1) {
                if(heldSecondaryDir == -1) 
                  queueState(idleState);
                else {
                    nextDir = -1;
                    if(state == idleState) 
                      setDirection(heldSecondaryDir, idleState);
                    else 
                      setDirection(heldSecondaryDir, moveState);
                }
            } else {
                // Opposite keys held together cancel the secondary direction.
                if(heldSecondaryDir == (heldHeadingDir ^ 1)) 
                    heldSecondaryDir = -1;
                nextDir = heldSecondaryDir;
                if(nextDir == 2) 
                    facing = 0;
                if(nextDir == 3) 
                    facing = 1;
                setDirection(heldHeadingDir, moveState);
            }
            if(state == idleState) {
                moveSpeedX = 0;
                moveSpeedY = 0;
            }
            // slideDir remembers the previous heading, overridden by a held secondary direction,
            // as the preferred way to slip past obstacles.
            if(dirIndex != oldDir) 
              slideDir = oldDir;
            if(nextDir != -1) 
              slideDir = nextDir;
        }
        // State 0 does no movement. It only drops into a falling state when above ground and
        // checks for pickups, then returns.
        if(state == 0) {
            if(depth > floorHeight) {
                if(depth > GameConstants.HIGH_AIR_DEPTH) 
                  enterState(107);
                else 
                  enterState(60);
            }
            // Key 16 picks up in every mode; keys 5 and 11 do so only when atBuildSite is off.
            if(!atBuildSite && (Engine.isKeyDown(5) || Engine.isKeyDown(11)) || Engine.isKeyDown(16)) 
              onActionKey();
            return;
        }
        if(state == 14 || state == 19) {
            if(Engine.isKeyPressed(5) || Engine.isKeyPressed(11)) 
              onActionKey();
            // State 14 stops here after the pickup check, while state 19 goes on to move.
            if(state != 19) 
              return;
        }
        // This is the probe distance in whole units. Other states keep 0 and so only probe the
        // current spot.
        int step = 0;
        switch (state) {
            case 11:
                step = 8;
                break;
            case 19:
                step = 6;
                break;
            default:
                break;
        }
        // Probes one step ahead: step 8 gives 8 << 8 = 2048 along the heading.
        int aheadX = posX + dirX[dirIndex] * (step << 8);
        int aheadY = posY + dirY[dirIndex] * (step << 8);
        boolean canAhead = canMoveTo(aheadX, aheadY, false);
        // If the current spot already fails the check, ahead is treated as open so the actor is
        // not frozen in place.
        if(!canMoveTo(posX, posY, true)) 
          canAhead = true;
        boolean canSide = canAhead;
        boolean canDiagonal = canAhead;
        if(nextDir != -1) {
            int sideX = posX + dirX[nextDir] * (step << 8);
            int sideY = posY + dirY[nextDir] * (step << 8);
            int diagonalX = aheadX + dirX[nextDir] * (step << 8);
            int diagonalY = aheadY + dirY[nextDir] * (step << 8);
            canSide = canMoveTo(sideX, sideY, false);
            canDiagonal = canMoveTo(diagonalX, diagonalY, false);
        }
        if(canAhead && canSide && canDiagonal) {
            blockHoldStarted = false;
            approachSpeed = 0;
        } else {
            // Only the axis of the blocked direction is zeroed; directions 0 and 1 are vertical.
            if(!canAhead) {
                if(dirIndex <= 1) 
                  moveSpeedY = 0;
                else 
                  moveSpeedX = 0;
            }
            if(nextDir != -1) {
                if(nextDir <= 1) 
                  moveSpeedY = 0;
                else 
                  moveSpeedX = 0;
            }
            // blocked on the ground: try to slide around the obstacle
            if(!canAhead && depth <= floorHeight) {
                // Without a usable slide direction, takes the perpendicular of the heading and,
                // for a horizontal slide, the side the actor faces.
                if(slideDir == -1 || slideDir == (dirIndex ^ 1)) {
                    if((slideDir = dirIndex ^ 2) == 2 && facing == 1) 
                      slideDir = 3;
                    if(slideDir == 3 && facing == 0) 
                      slideDir = 2;
                }
                // The slide is half the probe distance: step 8 gives 8 << 7 = 1024.
                int slideX = step * dirX[slideDir] << 7;
                int slideY = step * dirY[slideDir] << 7;
                if(!canMoveTo(posX + slideX, posY + slideY, false)) {
                    // If the preferred slide is blocked too, a random perpendicular direction is
                    // tried.
                    if(dirIndex != 2 && dirIndex != 3) 
                      slideDir = 2 + Engine.random(0, 2);
                    else 
                      slideDir = 0 + Engine.random(0, 2);
                    slideX = step * dirX[slideDir] << 7;
                    slideY = step * dirY[slideDir] << 7;
                }
                if(canMoveTo(posX + slideX, posY + slideY, false)) {
                    moveSpeedX = slideX;
                    moveSpeedY = slideY;
                }
            }
            if(state == 19) {
                if(moveSpeedX > 0) 
                  facing = 1;
                else if(moveSpeedX < 0) 
                  facing = 0;
                enterState(19);
            }
            if(state == 11) {
                if(moveSpeedX > 0) 
                  facing = 1;
                else if(moveSpeedX < 0) 
                  facing = 0;
                enterState(11);
            }
            // The first blocked frame starts a 15-call hold during which speed is zeroed. The hold
            // resets once all probes pass again.
            if(!blockHoldStarted) {
                blockHoldStarted = true;
                approachSpeed = 15;
            }
            if(approachSpeed > 0) {
                approachSpeed--;
                moveSpeedX = 0;
                moveSpeedY = 0;
            }
        }
        // Pending state and mode apply once and are then cleared. With none pending, the actor
        // returns to idleState.
        if(pendingDir != -1) 
          setHeading(pendingDir);
        if(pendingState == -1) 
          enterState(idleState);
        else 
          enterState(pendingState);
        pendingState = -1;
        pendingDir = -1;
    }

    private boolean turnOnKey() {
        if(awaitingKeyRelease) 
          return false;
        int previousState = state;
        boolean changed = true;
        if(state == previousState) 
          changed = false;
        if(!changed) {
            int oldX = posX;
            int oldY = posY;
            int direction = 0;
            while(direction < 4) {
                if(!Engine.isKeyMaskDown(DIR_KEYS[direction]) || state != 134) {
                    direction++;
                    continue;
                }
                // Only in state 134, the first held left or right key shifts posX by 4 << 8 = 1024
                // and turns the sprite. Up and down move nothing, since dirX is 0 for them. The
                // move is undone if the new spot is blocked.
                posX += (4 * dirX[direction]) << 8;
                if(direction == 2) 
                  facing = 0;
                else if(direction == 3) 
                  facing = 1;
                sprite.setAnimation(275 + facing, -1);
                break;
            }
            if(!canMoveTo(posX, posY, false)) {
                posX = oldX;
                posY = oldY;
            }
            return changed;
        }
        return changed;
    }

    private void checkBattlezones() {
        Actor zone = lists[2];
        while(zone != null) {
            if(zone.hidden) {
                zone = zone.next;
                continue;
            }
            // Bounds are exclusive on all four sides, and the first non-hidden zone containing the
            // actor wins.
            if(posX <= zone.bounds[0] || posX >= zone.bounds[2] || posY <= zone.bounds[1] || posY >= zone.bounds[3]) {
                zone = zone.next;
                continue;
            }
            Game.lastBattleZone = Game.battleZoneId = zone.id;
            Game.battleZoneActor = findInList(Game.battleZoneId, 2);
            new StringBuffer().append("Activating battlezone: ").append(zone.id);
            // Widens the zone's left edge in place, so it grows by ZONE_MARGIN on every
            // activation.
            zone.bounds[0] -= GameConstants.ZONE_MARGIN;
            Game.battleZoneMin = zone.bounds[0];
            Game.battleZoneMax = zone.bounds[2];
            // Keeps the player at least 15 units (3840) left of the zone's right edge.
            if(Game.player.posX > Game.battleZoneMax - (15 << 8)) 
              Game.player.posX = Game.battleZoneMax - (15 << 8);
            break;
        }
        // Runs whenever a zone is active, reviving and showing every kind 8 actor whose stats[0]
        // matches that zone.
        if(Game.battleZoneId != -1) {
            Actor actor = lists[0];
            while(actor != null) {
                if(actor.kind == 8 && actor.stats[0] == Game.battleZoneId) {
                    actor.dead = false;
                    actor.hidden = false;
                }
                actor = actor.next;
            }
        }
    }

    private static void updateScore() {
        // Counts once per call while damageLanded stays set; the flag is not cleared here.
        if(damageLanded) {
            combo++;
            comboTimer = 2000;
        }
        // bonusMeter rises on every call once progress reaches 100. The bonuses stack, so a combo of
        // 13 adds 3+5+6+7+8+10 = 39.
        if(Game.progress >= 100) {
            bonusMeter += 3;
            if(combo > 2)
                bonusMeter += 5;
            if(combo > 6)
                bonusMeter += 6;
            if(combo > 8)
                bonusMeter += 7;
            if(combo > 10)
                bonusMeter += 8;
            if(combo > 12)
                bonusMeter += 10;
        }
        if(Game.progress < 100)
            bonusMeter = 0;
        // The cap is 1000 below progress 200, 2000 below 300, and 3000 after that.
        if(bonusMeter > 1000 && Game.progress < 200) {
            bonusMeter = 1000;
            return;
        }
        if(bonusMeter > 2000 && Game.progress < 300) {
            bonusMeter = 2000;
            return;
        }
        if(bonusMeter > 3000)
            bonusMeter = 3000;
    }

    private void resetMove() {
        moveSpeedX = 0;
        moveSpeedY = 0;
        moveX = 0;
        moveY = 0;
        // State 2 (death) keeps verticalSpeed, so the actor goes on rising or falling.
        if(state != 2)
            verticalSpeed = 0;
    }

    private static void setLastHit(Actor actor) {
        // Defeated actors are never recorded, so the stored last-hit target is alive at the moment
        // it is stored.
        if(actor.health <= 0) 
            return;
        activeTarget = actor;
        lastActionTimer = 5000;
    }

    final void hit(int damage, int anim, int source) {
        applyDamage(damage, anim, source);
    }

    /**
     * The hit is ignored for kind 6 with stats[20] set, for dead actors, and for actors without a
     * valid body box.
     */
    private void applyDamage(int damage, int anim, int source)
    {
        if (6 == kind && stats[20] == 1)
            return;
        if (isValidRect(getBodyBox()) && !dead)
        {
            // In states 2 and 32 a new hit lands only from source 4 or after attackId changes, so
            // one attack animation cannot hit repeatedly.
            if ((state != 2 && state != 32) || source == 4 || lastAttackId != attackId)
            {
                lastAttackId = attackId;
                // These states absorb the hit entirely, yet lastAttackId is still updated above.
                if (state != 3 && state != 21 && state != 4 && state != 9 && state != 36 && state != 61 && state != 62 && state != 71)
                {
                    // stats[11] counts hits taken.
                    stats[11]++;
                    health -= damage;
                    showHitEffect(0);
                    if (health <= 0)
                    {
                        Game.playSound(0, 31, false);
                        levelKills++;
                        // A kill in the air switches to action 35 and plays anim 100 unless the
                        // hit used 54.
                        if (depth > 0)
                        {
                            setAction(35);
                            if (anim != 54)
                                anim = 100;
                        }
                        // Actors with stats[10] set, except those with stats[1] of 3 or 4, die
                        // through action 21, facing opposite to the player's facing.
                        if (stats[10] != 0 && stats[1] != 3 && stats[1] != 4)
                        {
                            facing = ((Game.player.facing == 1) ? 0 : 1);
                            if (partner != null)
                                detachPartner(false);
                            setAction(21);
                        }
                        else
                        {
                            if (stats[8] != -1)
                                stats[8] = -1;
                            playAnimOnce = true;
                            facing = ((Game.player.facing == 1) ? 0 : 1);
                            // Anims 83 and 52 keep the given animation and start from hitPushSpeed.
                            // Any other anim plays 56 airborne and may scatter a volley.
                            if (anim != 83 && anim != 52)
                            {
                                airborneUp = true;
                                deathSlideSpeed = 0;
                                if (!hidden && stats[16] != 89)
                                    spawnDrops(Engine.random(1, 4), false, 0);
                                actionTimerB = 0;
                                if (MathUtils.abs(posY - Game.player.posY) >= 768)
                                {
                                    actionTimerB = 0;
                                }
                                playAnimation(56);
                            }
                            else
                            {
                                airborneUp = false;
                                playAnimation(anim);
                                deathSlideSpeed = hitPushSpeed;
                                actionTimerB = 0;
                            }
                            if (partner != null)
                                detachPartner(false);
                            // verticalSpeed takes hitLiftSpeed with 8 fractional bits, so 3 becomes 768.
                            verticalSpeed = (hitLiftSpeed << 8);
                            setAction(3);
                        }
                        Game.totalKills++;
                        // Counted as an air kill when the player is above ground.
                        if (Game.player.depth > floorHeight)
                        {
                            airKills++;
                            new StringBuffer().append("Air killed = ").append(airKills);
                        }
                        new StringBuffer().append("Killed :").append(Game.totalKills);
                        showHitEffect(hitEffect);
                        return;
                    }
                    if (depth > 0)
                    {
                        setAction(35);
                    }
                    else if (anim != 54 && anim != 81)
                    {
                        if (anim == 83)
                        {
                            if (partner != null)
                                detachPartner(false);
                            setAction(36);
                        }
                        else
                        {
                            playAnimOnce = true;
                            // A second hit within the 1000 flash window on a grounded actor below
                            // half health makes it retreat instead of flinching. The math is
                            // integer, so 49 of 100 counts as below half. maxHealth must be
                            // nonzero here.
                            if (flashTimer > 0 && health * 100 / maxHealth < 50 && anim != 52 && depth <= 0)
                            {
                                startRetreat(32, 1500);
                                velocityY = 0;
                                velocityX = 0;
                                hopSpeed = 0;
                            }
                            else
                            {
                                setAction(2);
                                playAnimation(anim);
                            }
                            flashTimer = 1000;
                        }
                    }
                    else
                    {
                        if (partner != null)
                            detachPartner(false);
                        setAction(9);
                        playAnimOnce = true;
                        playAnimation(anim);
                    }
                    showHitEffect(hitEffect);
                    verticalSpeed = (hitLiftSpeed << 8);
                    // Grounded actors given an upward speed are lifted to HIT_LIFT_DEPTH.
                    if (depth <= 0 && verticalSpeed > 0)
                        depth = GameConstants.HIT_LIFT_DEPTH;
                }
            }
        }
    }

    private void setFacing(int direction) {
        // Only left and right change facing; stats[2] keeps the direction either way.
        if(direction == 3) 
          facing = 1;
        if(direction == 2) 
          facing = 0;
        stats[2] = direction;
    }

    /**
     * Directions 0 and 1 move vertically with anim 3. Otherwise the actor walks horizontally with
     * anim 5, first turning to face the player if it is facing away.
     */
    private void patrolMove() {
        int anim;
        if(stats[2] == 0) {
            anim = 3;
            velocityY = -stats[18];
            velocityX = 0;
        } else if(stats[2] == 1) {
            anim = 3;
            velocityY = stats[18];
            velocityX = 0;
        } else if(facing == 1 && posX > Game.player.posX) {
            setFacing(2);
            anim = 5;
            velocityX = -stats[18];
            velocityY = 0;
        } else if(facing == 0 && posX < Game.player.posX) {
            setFacing(3);
            anim = 5;
            velocityX = stats[18];
            velocityY = 0;
        } else {
            anim = 5;
            velocityX = stats[18] * (facing == 0 ? -1 : 1);
            velocityY = 0;
        }
        // Probes this frame's step, speed * frameTime >> 10; speed 512 at frameTime 40 gives 20. A
        // blocked step picks a new target.
        if(!canMoveTo(posX + (velocityX * Engine.frameTime >> 10), posY + (velocityY * Engine.frameTime >> 10), false)) 
          pickRangeBand();
        playFacingAnimation(anim, -1);
    }

    /**
     * Works like patrolMove, but keeps the stored direction and never probes for walls.
     */
    private void walkUnchecked() {
        int anim;
        if(stats[2] == 0) {
            anim = 3;
            velocityY = -stats[18];
            velocityX = 0;
        } else if(stats[2] == 1) {
            anim = 3;
            velocityY = stats[18];
            velocityX = 0;
        } else if(stats[2] == 2) {
            anim = 5;
            velocityX = -stats[18];
            velocityY = 0;
        } else if(stats[2] == 3) {
            anim = 5;
            velocityX = stats[18];
            velocityY = 0;
        } else {
            anim = 5;
            velocityX = stats[18] * (facing == 0 ? -1 : 1);
            velocityY = 0;
        }
        playFacingAnimation(anim, -1);
    }

    private void pickRangeBand() {
        // Airborne actors only switch to action 35.
        if(depth > 0) {
            setAction(35);
            return;
        }
        Actor profile = findInList(stats[15], 3);
        int defaultTimer = findInList(stats[16], 3).stats[4];
        int roll = Engine.random(0, 100);
        // The chances are cumulative. With 30 and 20, rolls below 30 set stats[12] to 0 and rolls
        // from 30 to 49 set it to 1, both with a 3000 timer. All other rolls take the timer from
        // the stats[16] table.
        int firstChance = profile.stats[0];
        int secondChance = profile.stats[1] + firstChance;
        if(roll < firstChance) {
            stats[12] = 0;
            actionTimer = 3000;
        } else if(roll < secondChance) {
            stats[12] = 1;
            actionTimer = 3000;
        } else 
          actionTimer = defaultTimer;
        if(isInRange()) {
            decideAttack();
            return;
        }
        setAction(1);
    }
    // Moving game object: the player and the enemies.
    // stats[] holds per-type behaviour parameters.


    private void decideAttack() {
        // code below handles attack decision logic
        if (depth > 0) {
            setAction(35);
            return;
        }
        // Health of 0 or less is raised to 1 before an attack is chosen.
        if (health <= 0) {
            health = 1;
        }
        int roll = Engine.random(0, 100);
        // Both lookups are dereferenced without a null check, so stats[15] and stats[16] must name
        // existing type-3 units.
        Actor profile = Actor.findInList(stats[15], 3);
        Actor timingUnit = Actor.findInList(stats[16], 3);
        actionTimer = timingUnit.stats[4];
        // The roll is checked against cumulative thresholds from the profile. Example for mode 1
        // with stats 4, 5 and 7 at 30, 20 and 10: a roll of 0-29 gives action 28, 30-49 gives 98,
        // 50-59 falls through to pickRangeBand, and 60 or more gives 0.
        switch (stats[12]) {
        case 0:
            if (roll < profile.stats[2]) {
                stats[17] = 0;
                setAction(5);
                return;
            }
            if (roll >= profile.stats[2] + profile.stats[7]) {
                setAction(0);
                return;
            }
            break;

        case 1:
            if (roll < profile.stats[4]) {
                setAction(28);
                return;
            }
            if (roll < profile.stats[4] + profile.stats[5]) {
                setAction(98);
                return;
            }
            if (roll >= profile.stats[4] + profile.stats[5] + profile.stats[7]) {
                setAction(0);
                return;
            }
            break;

        case 2:
            if (roll < profile.stats[6]) {
                setAction(28);
                return;
            }
            if (roll >= profile.stats[6] + profile.stats[7]) {
                setAction(0);
                return;
            }
            break;
        }
        pickRangeBand();
    }

    /**
     * Enemy chase/approach logic.
     * Walks toward the player and starts an attack (action 8 or 99) once lined up;
     * when walking, begins the melee attack unless another enemy is already attacking.
     */
    private void chasePlayer() {
        // stats[9] is a cooldown counted in calls, not in frameTime. The call that brings it to 0
        // carries on in the same update.
        if (stats[9] > 0) {
            stats[9]--;
            if (stats[9] > 0) {
                return;
            }
        }
        if (state != 28 && state != 98) {
            // The leash is stats[7] plus 20 px (5120 = 20 << 8) past the player, with a 16 px
            // screen margin. A vertical gap over 23 px (5888) is closed before facing the player
            // horizontally.
            if (posX - Game.player.posX <= stats[7] + 5120 || posX <= Game.player.posX) {
                if (posX - Game.camera.posX + (16 << 8) <= Engine.getScreenWidth() << 8) {
                    if (Game.player.posX - posX <= stats[7] + 5120 || posX >= Game.player.posX) {
                        if (posX - Game.camera.posX - (16 << 8) >= 0) {
                            if (posY - Game.player.posY > 5888) {
                                setFacing(0);
                                patrolMove();
                            } else if (Game.player.posY - posY > 5888) {
                                setFacing(1);
                                patrolMove();
                            } else {
                                if (posX > Game.player.posX) {
                                    setFacing(2);
                                } else {
                                    setFacing(3);
                                }
                                startIdle();
                            }
                        } else {
                            setFacing(3);
                            patrolMove();
                        }
                    } else {
                        setFacing(3);
                        patrolMove();
                    }
                } else {
                    setFacing(2);
                    patrolMove();
                }
            } else {
                setFacing(2);
                patrolMove();
            }
            if (isIdle()) {
                setAction(8);
            }
        } else if (partner != null && posX < Game.player.posX && Game.player.posX - 20480 < Game.camera.posX) {
            setFacing(3);
            walkUnchecked();
        } else if (partner != null && posX > Game.player.posX
                && Game.player.posX + (20 << 10) > Game.camera.posX + (Engine.getScreenWidth() << 8)) {
            setFacing(2);
            walkUnchecked();
        } else if (partner == null && posX < Game.player.posX && Game.player.posX - 20480 < Game.camera.posX) {
            stats[12] = 0;
            actionTimer = 3000;
            decideAttack();
        } else if (partner == null && posX > Game.player.posX
                && Game.player.posX + (20 << 10) > Game.camera.posX + (Engine.getScreenWidth() << 8)) {
            stats[12] = 0;
            actionTimer = 3000;
            decideAttack();
        } else if (posX > Game.player.posX && posX - Game.player.posX < 20480
                || posX <= Game.player.posX && Game.player.posX - posX > (30 << 10)
                || posX < Game.camera.posX) {
            setFacing(3);
            walkUnchecked();
        } else if (posX < Game.player.posX && Game.player.posX - posX < 20480
                || posX >= Game.player.posX && posX - Game.player.posX > (30 << 10)
                || posX > Game.camera.posX + (Engine.getScreenWidth() << 8)) {
            setFacing(2);
            walkUnchecked();
        } else if (state == 98 && posY - Game.player.posY > 2560
                || partner != null && posY - Game.player.posY > 2048) {
            setFacing(0);
            walkUnchecked();
        } else if (state == 98 && Game.player.posY - posY > 2560
                || partner != null && Game.player.posY - posY > 2048) {
            setFacing(1);
            walkUnchecked();
        } else {
            if (posX > Game.player.posX) {
                setFacing(2);
            } else {
                setFacing(3);
            }
            switch (state) {
            case 28:
                setAction(8);
                break;

            case 98:
                setAction(99);
                break;
            }
        }
        if (isIdle()) {
            // Only one kind-6 enemy may be in state 6 at a time. Any other waits idle and restarts
            // its cooldown from stats[5].
            for (int n = 0; n < Actor.poolSize; n++) {
                Actor other;
                if ((other = Actor.viewPool[n]).kind == 6 && other != this && !other.dead
                        && other.state == 6) {
                    startIdle();
                    stats[9] = stats[5];
                    return;
                }
            }
            setAction(6);
            playAnimOnce = true;
            // The combo step in stats[17] picks the swing animation. Any other value plays none.
            switch (stats[17]) {
            case 0:
                playAnimation(17);
                break;

            case 1:
                playAnimation(19);
                break;

            case 2:
                playAnimation(187);
                break;
            }
        }
    }

    /**
     * Approach before a melee combo: steps toward the player horizontally or vertically,
     * and starts the attack once no step is possible.
     */
    private void strafe() {
        if (stats[9] > 0) {
            stats[9]--;
            if (stats[9] > 0) {
                return;
            }
        }
        int horizontalDir = -1;
        int verticalDir = -1;
        // The horizontal dead zone is stats[6]. A 20 px screen margin forces a step back inward.
        if (posX + stats[6] >= Game.player.posX && screenX <= Engine.getScreenWidth() - 20) {
            if (posX - stats[6] > Game.player.posX || screenX < 20) {
                horizontalDir = 2;
            }
        } else {
            horizontalDir = 3;
        }
        // The target row is 8 px (128 << 4) above the player, with a 7 px (448 << 2) dead zone.
        if (posY - (Game.player.posY - (128 << 4)) >= 448 << 2) {
            verticalDir = 0;
        } else if (Game.player.posY - (128 << 4) - posY >= 448 << 2) {
            verticalDir = 1;
        }
        if (posX < Game.player.posX) {
            setFacing(3);
        } else {
            setFacing(2);
        }
        // Each step is tested one frame ahead: stats[18] * frameTime >> 10. Example: 512 * 50 >>
        // 10 = 25 subpixels.
        if (horizontalDir == 3 && !canMoveTo(posX + (stats[18] * Engine.frameTime >> 10), posY, false)) {
            horizontalDir = -1;
        } else if (horizontalDir == 2 && !canMoveTo(posX - (stats[18] * Engine.frameTime >> 10), posY, false)) {
            horizontalDir = -1;
        }
        if (verticalDir == 0 && !canMoveTo(posX, posY - (stats[18] * Engine.frameTime >> 10), false)) {
            verticalDir = -1;
        } else if (verticalDir == 1 && !canMoveTo(posX, posY + (stats[18] * Engine.frameTime >> 10), false)) {
            verticalDir = -1;
        }
        // The attack is armed only when no step is wanted or possible.
        if (horizontalDir == -1 && verticalDir == -1) {
            armed = true;
            startIdle();
        } else {
            armed = false;
            // Any move during combo steps 1 or 2 drops the combo.
            if (stats[17] == 1 || stats[17] == 2) {
                stats[17] = -1;
                pickRangeBand();
                return;
            }
            if (Engine.random(0, 2) == 1) {
                if (horizontalDir == -1) {
                    setFacing(verticalDir);
                } else {
                    setFacing(horizontalDir);
                }
            } else if (verticalDir != -1) {
                setFacing(verticalDir);
            } else {
                setFacing(horizontalDir);
            }
            patrolMove();
        }
        if (isIdle() && armed) {
            for (int n = 0; n < Actor.poolSize; n++) {
                Actor other;
                if ((other = Actor.viewPool[n]).kind == 6 && other != this && !other.dead
                        && other.state == 6) {
                    startIdle();
                    stats[9] = stats[5];
                    return;
                }
            }
            setAction(6);
            playAnimOnce = true;
            switch (stats[17]) {
            case 0:
                playAnimation(17);
                break;

            case 1:
                playAnimation(19);
                break;

            case 2:
                playAnimation(187);
                break;
            }
        }
    }

    /**
     * This returns 1 for states 0, 1, 2, 19 and 20, and -1 for every other state.
     */
    private static int characterSpriteFor(int stateId) {
        switch (stateId) {
        case 0:
        case 1:
        case 2:
        case 19:
        case 20:
            return 1;
        }
        return -1;
    }

    /** State machine step. */
    private void updateEnemy() {
        playAnimOnce = false;
        if (flashTimer > 0) {
            flashTimer -= Engine.frameTime;
        }
        int oldX = posX;
        int oldY = posY;
        boolean startedClear = true;
        if (!canMoveTo(oldX, oldY, false)) {
            startedClear = false;
        }
        // The actor gives up its slot past the left edge, or past the right edge only once
        // attackSlot is nonzero.
        if (screenX < -1 || (screenX > Engine.getScreenWidth() + 1 && attackSlot != 0)) {
            releaseSlot();
        }
        boolean finished = sprite.isFinished();
        // velocityX and velocityY are added each update as x and y velocities in the same
        // frameTime scaling.
        posX += velocityX * Engine.frameTime >> 10;
        posY += velocityY * Engine.frameTime >> 10;
        hopSpeed = 0;
        int badDyingAnim = 0;
        if (actionTimer <= 0) {
            if (state == 28 || state == 1 || state == 5 || state == 0) {
                pickRangeBand();
            } else if (retreating) {
                retreating = false;
                switch (state) {
                case 32:
                    playAnimOnce = true;
                    setAction(0);
                    pickRangeBand();
                    break;
                }
                finished = false;
            }
        } else if (stats[16] != 89) {
            actionTimer -= Engine.frameTime;
        }
        // Pushed into a blocked spot: undo the move on the blocked axis
        if (startedClear && state != 3 && state != 61 && state != 62 && Game.mode != -1
                && !canMoveTo(posX, posY, false)) {
            // The x axis is tested first. If x alone is blocked and there is no vertical velocity,
            // the actor slides 2 px down when that spot is free, then x is restored.
            if (!canMoveTo(posX, oldY, false)) {
                if (velocityY == 0
                        && canMoveTo(oldX, posY + (2 << 8), false)) {
                    posY += 2 << 8;
                }
                posX = oldX;
            }
            if (!canMoveTo(oldX, posY, false)) {
                posY = oldY;
            }
            if (posX == oldX && posY == oldY && stats[12] != 0) {
                stats[12] = 0;
                decideAttack();
                actionTimer = 3000;
            }
        }
        switch (state) {
        case 0:
            if (health < 0) {
                playAnimOnce = true;
                recordDeath();
                setAction(4);
            }
            if (depth > 0) {
                setAction(35);
            }
            break;

        case 3:
        case 21: {
            if (state == 21) {
                finished = clampToBattleZone(finished);
            }
            switch (sprite.getAnimation()) {
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 83:
            case 84:
            case 85:
            case 86:
            case 102:
            case 103:
            case 132:
            case 133:
            case 140:
            case 141:
                break;

            default:
                badDyingAnim = 1;
                break;
            }
            // A dying actor in any animation other than those listed is forced into animation 56.
            if (badDyingAnim != 0) {
                new StringBuffer().append("DYING ENEMY NOT IN VALID DYING ANIMATION!!! ").append(sprite.getAnimation());
                hopSpeed = 0;
                playAnimOnce = true;
                playAnimation(56);
            }
            if (sprite.getAnimation() == 132 || sprite.getAnimation() == 133) {
                hopSpeed = 0;
            } else if (airborneUp) {
                hopSpeed = 0 * (facing == 1 ? -1 : 1);
            } else if (sprite.getFrame() < 7) {
                hopSpeed = deathSlideSpeed;
            }
            // State 21 leaves after a single update, while state 3 waits for the animation to
            // finish.
            if (finished || state == 21) {
                recordDeath();
                setAction(4);
            }
            break;
        }

        case 4:
            if (finished && removalDelay <= 0) {
                releaseSlot();
                Actor.lastActionTimer += 10;
                if (Actor.lastActionTimer >= 0) {
                    Actor.lastActionTimer = 0;
                }
                // The static target reference is cleared so it never points at a removed actor.
                if (this == Actor.activeTarget) {
                    Actor.activeTarget = null;
                }
                // kind -1 marks the entry as no longer a kind-6 enemy for the pool scans.
                kind = -1;
            }
            // The timer keeps counting down after the check, so removal happens on the first
            // finished update once it is 0 or less.
            removalDelay -= Engine.frameTime;
            break;

        case 1: {
            clampToBattleZone(false);
            // The actor moves only while out of range. Each break leaves the switch, so
            // decideAttack runs only when in range.
            if (!isInRange()) {
                int newFacing = facing;
                if (posX < Game.player.posX - (5 << 8)) {
                    newFacing = 3;
                } else if (posX > Game.player.posX + (5 << 8)) {
                    newFacing = 2;
                }
                int moveDir = -1;
                switch (stats[12]) {
                case 0:
                    moveDir = newFacing;
                    break;

                case 1:
                    if (posX <= Game.player.posX || posX - Game.player.posX >= 20480)
                        if (posX > Game.player.posX || Game.player.posX - posX <= (30 << 10))
                            if (posX >= Game.camera.posX)
                                moveDir = 2;
                            else
                                moveDir = 3;
                    break;

                case 2:
                    if (posX < Game.player.posX) {
                        if (Game.player.posX - (120 << 8) - Game.camera.posX < 0
                                || Game.player.posX - posX > (200 << 8))
                            moveDir = 3;
                        else
                            moveDir = 2;
                    } else if (Game.player.posX + (120 << 8) - Game.camera.posX > Engine.getScreenWidth() << 8
                            || posX - Game.player.posX > (200 << 8))
                        moveDir = 2;
                    else
                        moveDir = 3;
                    break;

                default:
                    newFacing = 0;
                    moveDir = 0;
                    break;
                }
                setFacing(newFacing);
                playFacingAnimation(5, -1);
                // Any moveDir other than 2, including -1 and 0, moves in +x.
                if (moveDir == 2)
                    velocityX = -stats[18];
                else
                    velocityX = stats[18];
                if (posY - Game.player.posY >= 448 << 2) {
                    velocityY = -stats[18];
                    break;
                }
                if (Game.player.posY - posY >= 448 << 2)
                    velocityY = stats[18];
                else
                    velocityY = 0;
                break;
            }
            decideAttack();
            break;
        }

        case 28:
            clampToBattleZone(false);
            chasePlayer();
            break;

        case 98:
            clampToBattleZone(false);
            chasePlayer();
            break;

        case 8:
            if (0 != sprite.getFrame()) {
                // One child is spawned per even frame from 2 on. lastShotFrame keeps a frame
                // shown over several updates from spawning twice.
                if (sprite.getFrame() >= 2 && lastShotFrame < sprite.getFrame()) {
                    if (sprite.getFrame() % 2 == 0) {
                        lastShotFrame = sprite.getFrame();
                        fireShot(60, 0);
                    }
                }
            }

            if (finished) {
                startIdle();
                pickRangeBand();
                stats[9] = stats[5];
            }
            break;

        case 5:
            clampToBattleZone(false);
            strafe();
            break;

        case 6:
            if (approxDistance(posX, posY, Game.player.posX, Game.player.posY) > 60 << 8
                    || actionTimer <= 0 || sprite.getAnimation() == 1
                    || sprite.getAnimation() == 2) {
                actionTimer = 0;
                setAction(0);
            }
            finished = clampToBattleZone(finished);
            if (0 != sprite.getFrame()
                    && rectsOverlap(getAttackBox(), Game.player.getBodyBox()) && isInPlayerRow()) {
                boolean heavy = false;
                switch (stats[17]) {
                case 2:
                    heavy = true;
                    break;
                }
                // The third combo hit deals double stats[4] and is heavy. Knockback is +20 when
                // facing 1 and -20 otherwise.
                hurtPlayerWithKnockback(stats[4] * (stats[17] != 2 ? 1 : 2), 20 * (facing != 1 ? -1 : 1), heavy);
            }
            if (finished) {
                // The combo advances 0 to 1 to 2. After the third hit stats[17] becomes -1 and a
                // new target is chosen. Every finish ends idle with the stats[5] cooldown.
                switch (stats[17]) {
                case 0:
                    stats[17] = 1;
                    setAction(5);
                    break;

                case 1:
                    stats[17] = 2;
                    setAction(5);
                    break;

                case 2:
                    stats[17] = -1;
                    setAction(0);
                    pickRangeBand();
                    break;
                }
                startIdle();
                stats[9] = stats[5];
            }
            break;

        case 62:
            velocityY = -(0 << 8);
            if (finished) {
                setAction(0);
            }
            break;

        case 61:
            velocityX = (0 << 8) * (facing != 1 ? -1 : 1);
            if (finished) {
                setAction(0);
            }
            break;

        case 73:
            switch (phase) {
            case 2:
                if (facing == 1) {
                    velocityX = stats[18] * 200 / 100;
                    if (posX > Game.camera.posX + GameConstants.screenMargin) {
                        setAction(74);
                    }
                } else {
                    velocityX = -(stats[18] * 200 / 100);
                    if (posX < Game.camera.posX + (Engine.getScreenWidth() << 8) - GameConstants.screenMargin) {
                        setAction(74);
                    }
                }
                break;
            }
            break;

        case 74:
            if (facing == 1) {
                velocityX = stats[18];
            } else {
                velocityX = -stats[18];
            }
            if (finished) {
                switch (phase) {
                case 2:
                    setAction(0);
                    actionTimer = 0;
                    break;
                }
            }
            break;

        case 99:
            if (posX < Game.player.posX) {
                // The actor runs at double stats[18] until within 40 px, then jump kicks.
                if (!(Game.player.posX - posX < (40 << 8))) {
                    new StringBuffer().append("run to Kicking!").append(Game.player.posX - posX >> 8);
                    velocityX = stats[18] * 200 / 100;
                } else {
                    new StringBuffer().append("Jump Kicking! ").append(Game.player.posX - posX >> 8);
                    resetTimers();
                    setAction(100);
                }
            } else {
                if (!(posX - Game.player.posX < (40 << 8))) {
                    velocityX = -(stats[18] * 200 / 100);
                } else {
                    resetTimers();
                    setAction(100);
                }
            }
            break;

        case 100:
            if (0 != sprite.getFrame()
                    && rectsOverlap(getAttackBox(), Game.player.getBodyBox()) && isInPlayerRow()) {
                // The jump kick deals double stats[4] and is always heavy.
                hurtPlayerWithKnockback(stats[4] << 1, 20 * (facing != 1 ? -1 : 1), true);
            }
            if (finished) {
                pickRangeBand();
            }
            break;

        case 35:
            // The actor waits until it reaches the ground. A live actor recovers through state 38,
            // and a dead one plays animation 102 and dies.
            if (depth <= 0) {
                playAnimOnce = true;
                if (health > 0) {
                    setAction(38);
                    actionTimer = 100;
                } else {
                    playAnimation(102);
                    setAction(3);
                }
            }
            break;

        case 38:
            if (finished) {
                playAnimOnce = true;
                setAction(0);
            }
            break;

        case 32:
            clampToBattleZone(finished);
            break;

        case 71:
            hopSpeed = hitPushSpeed;
            if (finished) {
                pickRangeBand();
            }
            if (sprite.getAnimation() != 66 && sprite.getAnimation() != 67)
                pickRangeBand();
            break;

        case 36:
            stateTimer += Engine.frameTime;
            // stateTimer caps this state at 6000 and is reset on every exit, so the states that
            // share it start from 0.
            if (finished || stateTimer > 6000) {
                stateTimer = 0;
                setAction(10);
                break;
            }
            hopSpeed = hitPushSpeed;
            break;

        case 9: {
            int[] bodyBox = getBodyBox();
            for (int n = 0; n < Actor.poolSize; n++) {
                Actor other;
                // A knocked actor hits other kind-6 enemies that overlap it within 23 px of depth.
                // Enemies already down, dying or getting up are skipped.
                if ((other = Actor.viewPool[n]).kind == 6 && other != this && !other.dead && !other.hidden
                        && other.state != 9 && other.state != 3 && other.state != 4
                        && other.state != 2 && other.state != 10
                        && MathUtils.abs(posY - other.posY) < 5888
                        && rectsOverlap(bodyBox, other.getBodyBox())) {
                    other.hit(10, 54, 0);
                }
            }

            stateTimer += Engine.frameTime;
            if (finished || stateTimer > 6000) {
                stateTimer = 0;
                setAction(10);
                break;
            }
            if (sprite.getFrame() < 7) {
                hopSpeed = 0 * (facing != 1 ? -1 : 1);
            }
            break;
        }

        case 10:
            if (finished) {
                pickRangeBand();
                startIdle();
            } else if (sprite.getFrame() >= 5 && sprite.getFrame() <= 7) {
                // On frames 5-7 of getting up the actor hops 175 in its facing direction: positive
                // for facing 1, negative otherwise.
                hopSpeed = 175 * (facing == 1 ? 1 : -1);
            }
            break;

        case 2:
            finished = clampToBattleZone(finished);
            stateTimer += Engine.frameTime;
            if (finished || stateTimer > 6000) {
                stateTimer = 0;
                if (depth > 0)
                    setAction(35);
                else {
                    setAction(0);
                    actionTimer = 100;
                }
            } else {
                if (isIdle()) {
                    pickRangeBand();
                }
                hopSpeed = hitPushSpeed;
            }
            break;

        case 131:
            posY = carrier.bounds[1];
            if (finished) {
                setAction(133);
            }
            break;

        case 132:
            // Each update lowers depth by an equal share of carrier.depth across the animation,
            // but not below 1 until the animation ends. getFrameCount() must not be 0.
            depth -= carrier.depth / sprite.getFrameCount();
            if (depth <= 0) {
                depth = 1;
            }
            if (finished) {
                depth = 0;
                // This reads carrier.carrier, so the carrier must itself have a non-null carrier
                // at this point.
                posY = carrier.carrier.posY + (10 << 8);
                carrier = null;
                setAction(0);
                drawLayer = 10;
            }
            break;

        case 133:
            posY += 2 << 8;
            drawLayer = 11;
            // The actor descends 2 px per update until it reaches the carrier's bottom bound, then
            // enters state 132.
            if (posY >= carrier.bounds[3]) {
                setAction(132);
            }
            break;
        }
        int prevX = posX;
        int prevY = posY;
        posX += ((hopSpeed << 8) * Engine.frameTime >> 10);
        posY += ((0 << 8) * Engine.frameTime >> 10);
        // Hop movement is undone as a whole if the new spot is blocked.
        if (!canMoveTo(posX, posY, true)) {
            posX = prevX;
            posY = prevY;
        }
        // Height follows verticalSpeed, which GRAVITY reduces while the actor is above ground. On
        // landing both are zeroed, so depth never stays below 0.
        if (carrier == null) {
            depth += ((verticalSpeed << 4) * Engine.frameTime >> 10);
            if (depth > 0) {
                verticalSpeed -= ((GameConstants.GRAVITY << 4) * Engine.frameTime >> 10);
            } else {
                verticalSpeed = 0;
                depth = 0;
            }
        }
    }

	private void startRetreat(int unused, int duration) {
		this.releaseSlot();
		this.resetTimers();
		if (this.kind != 6) {
			return;
		} else {
			this.playAnimOnce = false;
			this.resetTimers();
			this.playAnimation(154);
			this.retreating = true;
			this.actionTimer = duration;
			this.setAction(32);
		}
	}

	private boolean isInRange() {
		if (!this.isOnScreen()) {
			return false;
		} else {
			switch(this.stats[12]) {
			case 0:
				// Positions are 8.8 fixed point, so 80 << 8 is 80 whole units. Band 0 excludes a
				// horizontal gap of exactly 0. Band 1 needs a gap strictly between 66 and 160
				// units, band 2 between 120 and 200, and any other band value never counts as in
				// range.
				return MathUtils.abs(this.posX - Game.player.posX) < 80 << 8 && MathUtils.abs(this.posX - Game.player.posX) > 0 << 8;
			case 1:
				return MathUtils.abs(this.posX - Game.player.posX) < 160 << 8 && MathUtils.abs(this.posX - Game.player.posX) > 66 << 8;
			case 2:
				return MathUtils.abs(this.posX - Game.player.posX) < 200 << 8 && MathUtils.abs(this.posX - Game.player.posX) > 120 << 8;
			default:
				return false;
			}
		}
	}

	private void recordDeath() {
		boolean lastOfGroup = true;

		for (Actor other = lists[0]; other != null; other = other.next) {
			// Another unfinished kind 6 or 8 actor in the same group keeps the group event from
			// firing. Kind 6 carries its group in stats[14], kind 8 in stats[9].
			if ((other.kind == 6 || other.kind == 8) && !other.finished && other != this && this.kind == 6 &&
			    (other.kind == 6 && other.stats[14] == this.stats[14] || other.kind == 8 && other.stats[9] == this.stats[14])) {
				lastOfGroup = false;
			}
		}

		if (this.kind == 6) {
			if (this.stats[13] != '\uffff' && Game.battleZoneId != -1) {
				if (this.stats[13] != Game.battleZoneId && this.stats[13] != -1) {
					new StringBuffer().append("Battlezone ").append(Game.battleZoneId)
							.append("  is not the same as enemy battlezone ").append(this.stats[13]);
				}

				new StringBuffer().append("Disabling battlezone ").append(this.stats[13]);
				Actor zoneActor;
				if ((zoneActor = Game.battleZoneActor) != null) {
					// stats[4] on the zone actor counts its remaining enemies. While it is above
					// zero, the early return leaves the zone open, skips the group event below and
					// leaves finished unset.
					--zoneActor.stats[4];
					if (zoneActor.stats[4] != 0) {
						return;
					}

					if (zoneActor.stats[0] != -1 && zoneActor.stats[0] != '\uffff') {
						Game.triggerEvent(100, zoneActor.stats[1], zoneActor.stats[0], -1, -1);
					}

					zoneActor.remove();
					Game.battleZoneDone = true;
				}

				Game.battleZoneId = -1;
				Game.battleZoneActor = null;
			}

			if (lastOfGroup && this.stats[14] != -1 && this.stats[14] != '\uffff') {
				Game.triggerEvent(100, this.stats[19], this.stats[14], -1, -1);
			}
		}

		this.finished = true;
	}

	private void playAnimation(int animation) {
		if (this.playAnimOnce) {
			// An offset of +1 picks the right-facing animation of each pair. The animation plays
			// once when playAnimOnce is set, and with -1 otherwise.
			this.sprite.setAnimation(animation + (this.facing == 1 ? 1 : 0), 1);
		} else {
			this.sprite.setAnimation(animation + (this.facing == 1 ? 1 : 0), -1);
		}

		if (animation == 50) {
			this.sprite.setFrame(0);
		}

		int current;
		// The velocities survive only for the animation ids listed here; any other animation
		// clears them.
		if ((current = this.sprite.getAnimation()) != 3 && current != 4 && current != 5 && current != 6 && current != 93 && current != 94 && current != 108 && current != 109 && current != 102 && current != 103) {
			this.velocityY = this.velocityX = 0;
		}
	}

	private void playFacingAnimation(int animation, int loops) {
		// This matches playAnimation's offset only while facing is 0 or 1.
		this.sprite.setAnimation(animation + this.facing, loops);
	}

	// Pushes the actor back inside the active battle zone; returns fallback when no clamping was needed.
	private boolean clampToBattleZone(boolean fallback) {
		boolean clamped;
		if (Game.battleZoneId != -1 && (this.posX < Game.battleZoneMin || this.posX > Game.battleZoneMax)) {
			// The actor may stay up to 30 units outside the zone. With a max of 1000 units, a posX
			// of 1040 << 8 becomes 1030 << 8. Anything outside min/max still counts as clamped,
			// even when it isn't moved.
			if (this.posX > Game.battleZoneMax + (30 << 8)) {
				this.posX = Game.battleZoneMax + (30 << 8);
			} else if (this.posX < Game.battleZoneMin - (30 << 8)) {
				this.posX = Game.battleZoneMin - (30 << 8);
			}

			clamped = true;
		} else {
			clamped = false;
		}

		if (clamped) {
			// Forcing the closest range band before decideAttack makes the actor re-engage at
			// short range.
			this.stats[12] = 0;
			this.decideAttack();
			this.actionTimer = 3000;
			return true;
		} else {
			return fallback;
		}
	}

	private void setAction(int action) {
		switch(action) {
		case 0:
			this.startIdle();
			break;
		case 3:
			this.hidden = false;
			break;
		case 4:
			this.playAnimOnce = true;
			if (this.sprite.getAnimation() != 132 && this.sprite.getAnimation() != 133 && this.sprite.getAnimation() != 140 && this.sprite.getAnimation() != 141) {
				this.playAnimation(68);
			}

			this.removalDelay = 1500;
			break;
		case 5:
			this.playFacingAnimation(5, -1);
			break;
		case 6:
			this.actionTimer = 4000;
			break;
		case 8:
			this.resetTimers();
			this.playAnimOnce = true;
			this.lastShotFrame = 0;
			this.playAnimation(246);
			break;
		case 9:
			this.releaseSlot();
			this.playAnimOnce = true;
			this.playAnimation(100);
			break;
		case 10:
			this.playAnimOnce = true;
			this.playAnimation(160);
			break;
		case 21:
			this.playAnimOnce = true;
			this.playAnimation(25);
			break;
		case 28:
			this.actionTimer = 5000;
			break;
		case 35:
			this.playAnimOnce = true;
			this.playAnimation(71);
			break;
		case 36:
			this.releaseSlot();
			this.playAnimOnce = true;
			this.playAnimation(83);
			break;
		case 38:
			this.playAnimOnce = true;
			this.playAnimation(98);
			break;
		case 61:
		case 62:
			this.playAnimOnce = true;
			this.playFacingAnimation(93, 1);
			break;
		case 71:
			this.playAnimOnce = true;
			this.playAnimation(66);
			break;
		case 73:
			this.playAnimation(114);
			break;
		case 74:
			this.playAnimOnce = true;
			this.playAnimation(116);
			break;
		case 98:
			this.playFacingAnimation(5, -1);
			break;
		case 99:
			this.playAnimation(114);
			break;
		case 100:
			this.playAnimOnce = true;
			this.playAnimation(14);
			break;
		case 126:
			this.playAnimOnce = true;
			break;
		case 131:
			// Action 131 reads carrier, so carrier must be set before entering it.
			this.depth = this.carrier.depth;
			this.playFacingAnimation(180, 1);
			this.playAnimOnce = true;
			break;
		case 132:
			this.playFacingAnimation(171, 1);
			this.playAnimOnce = true;
			break;
		case 133:
			this.playFacingAnimation(5, -1);
			break;
		default:
			break;
		}

		// state is only assigned after the switch, so every case above still sees the previous
		// state.
		this.state = action;
	}

	private void startIdle() {
		if (this.stats[1] == 1) {
			this.playAnimation(242);
		} else {
			this.playAnimation(1);
		}
	}

	private boolean isIdle() {
		return this.sprite.getAnimation() == 1 || this.sprite.getAnimation() == 2 || this.sprite.getAnimation() == 242 || this.sprite.getAnimation() == 243 || this.sprite.getAnimation() == 118 || this.sprite.getAnimation() == 119 || this.sprite.getAnimation() == 120 || this.sprite.getAnimation() == 121;
	}

	private void resetTimers() {
		this.actionTimerB = this.velocityY = this.velocityX = this.hopSpeed = this.deathSlideSpeed = 0;
	}

	private boolean isInPlayerRow() {
		return MathUtils.abs(this.posY - Game.player.posY) < 23 << 8;
	}

	private boolean tryAttackPlayer() {
		if (Game.player.state == 105) {
			return false;
		} else {
			boolean hit = false;
			if (this.screenX >= 0 && this.screenX <= Engine.getScreenWidth()) {
				int[] playerBox = Game.player.getBodyBox();
				// A vertical gap over 24 units prevents the hit unless the player is in state 101
				// or 131.
				if (Game.player.state != 101 && Game.player.state != 131 && MathUtils.abs(this.posY - Game.player.posY) > 24 << 8) {
					return false;
				} else {
					if (rectsOverlap(playerBox, this.getAttackBox())) {
						hit = true;
						// In state 13 the player takes 25 with knockback, even in states that shrug hits off.
						if (this.state == 13) {
							this.resolveHit(25, 0, 0, true, true);
						} else {
							if ((Game.player.state == 101 || Game.player.state == 131) && hurtTimer <= 0) {
								hurtWhileClimbing = true;
							}

							this.hurtPlayer(15);
						}
					}

					return hit;
				}
			} else {
				return false;
			}
		}
	}

	public final void detach() {
		this.detachPartner(false);
	}

	private void detachPartner(boolean blockRegrab) {
		if (this.partner != null) {
			this.partner.setStateOnly(10);
			this.partner.sprite.setAnimation(this.partner.stats[0], 1);
			this.partner.grabber = null;
			if (blockRegrab) {
				// A cooldown of 9999 keeps the released partner from being grabbed again.
				this.partner.cooldown = 9999;
			}

			// partner is cleared last because the lines above still use it.
			this.partner = null;
		}
	}

	private void receiveDamage(int amount) {
		// Damage is only taken in state 0.
		if (this.state != 0) {
		} else {
			// Health of 1000 or more only drops for the special amount 2011.
			if (this.health < 1000 || 2011 == amount) {
				this.health -= amount;
			}

			if (this.health <= 0) {
				this.setStateOnly(2);
				this.sprite.setAnimation(this.stats[0] + 2, 1);
				Game.playSound(0, 31, false);
			} else {
				this.setStateOnly(1);
				this.sprite.setAnimation(this.stats[0] + 1, 1);
			}
		}
	}

	private void updateSpawning() {
		switch(this.state) {
		case 1:
			// A stats[1] of -1 disables the cap on living kind 6 enemies; otherwise spawning waits
			// while the cap is reached.
			if (stats[1] != -1) {
				int alive = 0;

				for (Actor other = lists[0]; other != null; other = other.next) {
					if (other.kind == 6 && !other.dead && !other.hidden && other.health > 0) {
						++alive;
					}
				}

				if (alive >= stats[1]) {
					return;
				}
			}

			if (this.actionTimer > 0) {
				new StringBuffer().append("moveTimer ").append(this.actionTimer);
				this.actionTimer -= Engine.frameTime;
			} else {
				this.setStateOnly(2);
				--this.stats[13];
				new StringBuffer().append("Wave enemy: ").append(this.stats[13]);
				// When the wave counter runs out, it is refilled with a random count between
				// stats[7] and stats[12], and the next spawn waits a random time up to stats[8].
				if (this.stats[13] == 0) {
					this.stats[13] = Engine.randomInRange(this.stats[7], this.stats[12]);
					new StringBuffer().append("Readying next wave of ").append(this.stats[13]);
					this.actionTimer = Engine.random(0, this.stats[8]);
				}
			}
			break;
		case 2:
			int[] data;
			(data = new int[19])[0] = 6;
			data[1] = Game.nextActorId++;
			data[4] = 19;
			data[7] = 1;
			data[8] = 0;
			data[9] = 1;
			data[11] = this.stats[0];
			data[12] = this.stats[9];
			data[14] = this.stats[14];
			data[10] = this.stats[4];
			data[17] = this.stats[15];
			data[5] = this.stats[2];
			data[13] = characterSpriteFor(data[10]) - 1;
			data[18] = this.stats[3];
			int entrance = Engine.random(0, 5);

			// Re-roll until an entrance enabled in the spawner's mask is found.
			while ((this.stats[6] & 1 << entrance) == 0) {
				entrance = Engine.random(0, 4);
			}

			new StringBuffer().append("Random Entrance: ").append(entrance);
			int left = Game.camera.posX >> 8;
			int right = left + Engine.getScreenWidth();
			int spawnFacing = 1;
			switch(entrance) {
			case 0:
			case 1:
				switch(this.stats[5]) {
				case 1:
					spawnFacing = 1;
					// Side entrances place the enemy 20 units past the screen edge; stats[5]
					// chooses left (1), right (2) or a random side (3).
					data[2] = left - 20;
					break;
				case 2:
					spawnFacing = 0;
					data[2] = right + 20;
					break;
				case 3:
					if (Engine.random(0, 2) == 0) {
						spawnFacing = 1;
						data[2] = left - 20;
					} else {
						spawnFacing = 0;
						data[2] = right + 20;
					}
					break;
				default:
					break;
				}

				data[3] = Engine.random(this.stats[11] + 10, this.stats[10] + 1);
				new StringBuffer().append("Side enemy!  ").append(data[2]).append(" , ").append(data[3]);
				break;
			case 2:
				data[3] = this.stats[10];
				data[2] = Engine.random(left, right);
				if (this.posX < Game.player.posX) {
					spawnFacing = 1;
				} else {
					spawnFacing = 0;
				}

				new StringBuffer().append("Jumping enemy!  ").append(data[2]).append(" , ").append(data[3]);
				break;
			case 3:
				data[3] = Engine.random(this.stats[11], this.stats[10] + 1);
				data[2] = Engine.random(left, right);
				new StringBuffer().append("Falling enemy!  ").append(data[2]).append(" , ").append(data[3]);
				if (this.posX < Game.player.posX) {
					spawnFacing = 1;
				} else {
					spawnFacing = 0;
				}
			}

			data[6] = 1;
			Actor spawned = createFromData(data);
			// facing must be set before setAction below, because the animation chosen there is
			// offset by facing.
			spawned.facing = spawnFacing;
			spawned.finishSetup();
			new StringBuffer().append("Enemy added at : ").append(spawned.posX >> 8).append(" , ")
					.append(spawned.posY >> 8);
			switch(entrance) {
			case 0:
				spawned.setAction(73);
				spawned.phase = 2;
				break;
			case 1:
				spawned.setAction(61);
				break;
			case 2:
				spawned.setAction(62);
				break;
			case 3:
				spawned.depth = Engine.randomHeight() << 8;
				spawned.setAction(35);
				break;
			default:
				break;
			}

			--this.stats[12];
			new StringBuffer().append("Only : ").append(this.stats[12]).append(" enemies left");
			this.setStateOnly(1);
			// When the spawn budget in stats[12] is used up, the spawner is marked finished and
			// returns to state 0.
			if (this.stats[12] <= 0) {
				this.finished = true;
				this.state = 0;
			}
		default:
		}
	}

	private boolean tryHitPlayer() {
		int[] box;
		if (!isValidRect(box = this.getBodyBox())) {
		} else if (MathUtils.abs(Game.player.posY - this.posY) <= 25 << 8 && rectsOverlap(Game.player.getBodyBox(), box)) {
			this.hurtPlayer(this.stats[1]);
			return true;
		}

		return false;
	}

	/**
	 * Plays the one-shot effect animation on this actor: 0 a hit spark, 999 a block.
	 */
	private void showHitEffect(int effect) {
		playEffect(effect, this.posX, this.posY - this.depth, 0);
	}

	/**
	 * A blast at the level point x, y in fixed point: an effect in list 5, which strikes what is
	 * within NEARBY_RANGE on the frame after it starts (isInBlast).
	 */
	private static void spawnBlast(int effect, int x, int y) {
		playEffect(effect, x, y, 5);
	}

	/**
	 * Plays effect animation of the effect sheet once at x, y in fixed point, from list.
	 */
	private static void playEffect(int effect, int x, int y, int list) {
		Actor spark = new Actor();
		spark.kind = -4;
		spark.id = Game.nextActorId++;
		spark.posX = x;
		spark.posY = y;
		spark.drawLayer = 11;
		spark.sprite = new Animation(Game.spriteSheets[3], 0, 0);
		spark.sprite.setAnimation(effect, 1);
		spark.updateScreenPosition();
		insertIntoList(spark, list);
	}

	private Actor fireShot(int unusedA, int unusedB) {
		int frameIndex = 0;
		int speed = 60;
		Actor child;
		(child = new Actor()).firedBy = this;
		child.kind = -3;
		child.facing = this.facing;
		child.stats = new int[5];
		child.stats[0] = frameIndex;
		child.state = 0;
		child.stats[1] = projectileTable[child.stats[0]][3];
		// The child moves 60 per step in the facing direction, and stats[3] keeps the shooter's y.
		child.stats[2] = speed * (this.facing == 1 ? 1 : -1);
		child.verticalSpeed = 0;
		child.stats[4] = 0;
		child.finishSetup();
		if (this.kind == 5) {
			child.posX = this.posX + (40 << 8) * (this.facing == 1 ? 1 : -1);
			child.stats[3] = this.posY;
			child.posY = this.posY;
		} else if (this.kind == 6) {
			child.posX = this.posX + (34 << 8) * (this.facing == 1 ? 1 : -1);
			child.stats[3] = this.posY;
			child.posY = this.posY + (10 << 8);
		} else if (this.kind == 12) {
			child.posX = this.posX + (34 << 8) * (this.facing == 1 ? 1 : -1);
			child.stats[3] = this.posY;
			child.posY = this.posY + (-9 << 8);
		} else if (this.kind == 57) {
			child.posX = this.posX + (40 << 8) * (this.facing == 1 ? 1 : -1);
			child.stats[3] = this.posY;
			child.posY = this.posY + (7 << 8);
		}

		// Kinds 6 and 12 launch at a fixed height of 32 units. Other shooters launch 54 units
		// above their own depth, or 44 units when the player is in state 101 or 131.
		if (this.kind != 6 && this.kind != 12) {
			child.sortShift = -1;
			if (Game.player.state != 101 && Game.player.state != 131) {
				child.depth = this.depth + (54 << 8);
			} else {
				child.depth = this.depth + (44 << 8);
			}
		} else {
			child.depth = 32 << 8;
		}

		child.drawLayer = this.drawLayer;
		child.updateScreenPosition();
		Actor.insertIntoList(child, 0);
		return child;
	}

	private void startFall() {
		this.state = 12;
		this.sprite.setAnimation(148, 1);
	}

	/**
	 * A held or set-down crate whose time has run out: the timed crate (sprite 8) goes off.
	 */
	private void expireFuse() {
		if (this.spriteId == 8) {
			this.explode();
		}
	}

	private void explode() {
		Game.playSound(0, 21, false);
		if (Game.player.state != 14 && Game.player.state != 19) {
			// Only a grounded player (depth <= 0) within 35 units is hit. The push, in pixels, is
			// positive when this actor is left of the player.
			if (approxDistance(this.posX, this.posY, Game.player.posX, Game.player.posY) >> 8 < 35 && Game.player.depth <= 0) {
				this.resolveHit(15, (GameConstants.blastKnockSpeed >> 8) * (this.posX < Game.player.posX ? 1 : -1), 0, true, true);
			}

			spawnBlast(0, this.posX, this.posY);
		} else {
			// In player states 14 and 19 the player's partner must be non-null.
			Game.player.partner.grabber = null;
			this.resolveHit(15, 0, 0, true, true);
		}
	}

	private void initFromData(int[] data) {
		this.spriteId = 14;
		this.defaultAnimation = 0;
		this.drawLayer = 10;
		this.dead = true;
		this.hidden = true;
		this.maxHealth = 10;
		this.health = 10;
		this.facing = 0;
		// data may hold at most 8 values, or the copy throws. stats[7] is always overwritten with
		// 3 afterwards.
		this.stats = new int[8];

		for (int index = 0; index < data.length; ++index) {
			this.stats[index] = data[index];
		}

		this.stats[7] = 3;
		// The static loaded and objectPalettes arrays start as null and must be allocated before this
		// runs.
		loaded[14] = true;
		objectPalettes[14] = 1;
	}

	private void handleGunnerEvent(int event) {
		if (event == 5) {
			if (this.sprite == null) {
				this.createSprite();
			}

			if (Game.battleZoneActor != null) {
				++Game.battleZoneActor.cooldown;
			}

			// state is forced to -1 so setState(3) never starts from the previous state.
			this.state = -1;
			this.setState(3);
		}

		if (event == 1) {
			if (!this.hidden && !this.dead) {
				this.updateGunner(event);
				Game.showMessage(this, Game.getMessage(111), 10);
			} else if (Game.battleZoneActor != null && this.stats[5] == Game.battleZoneActor.id) {
				this.hidden = false;
				this.dead = false;
			}
		}

		if (event == 2 && this.sprite != null && !this.dead) {
			this.sprite.update(Engine.frameTime);
			// Depth lifts the sprite: screenY minus depth in whole units.
			this.sprite.setPosition(this.screenX, this.screenY - (this.depth >> 8));
			this.sprite.render();
			this.updateGunner(event);
			// Off-screen actors get an edge marker on the side they are on.
			if (!this.hidden && this.state != 1 && this.state != 10 && this.state != 2) {
				if (this.screenX < 0) {
					int frames = Game.spriteSheets[10].getFrameCount(18);
					// frameCount modulo the frame count loops the marker animation; the layer must
					// have at least one frame.
					Game.spriteSheets[10].drawFrame(Engine.graphics, 18, Engine.frameCount % frames, 16, this.screenY - 32, 0);
				} else if (this.screenX > Engine.getScreenWidth()) {
					int frames = Game.spriteSheets[10].getFrameCount(14);
					Game.spriteSheets[10].drawFrame(Engine.graphics, 14, Engine.frameCount % frames, Engine.getScreenWidth() - 16, this.screenY - 32, 0);
				}
			}
		}

	}

    private void updateGunner(final int event) {
        switch (state) {
            case 0:
                if (event == 0) {
                    faceTarget(Game.player);
                    playFacingAnimation(2, -1);
                    cooldown = 0;
                }
                if (event == 1) {
                    cooldown += Engine.frameTime;
                    if (cooldown >= 500) {
                        setState(4);
                    }
                }
                return;
            case 1:
                if (event == 0) {
                    faceTarget(Game.player);
                    playFacingAnimation(idleAnimations[0], 1);
                }
                if (event == 1 && (sprite.isFinished() || sprite.getAnimation() < 0)) {
                    final int pick = Engine.random(0, idleAnimations.length);
                    faceTarget(Game.player);
                    playFacingAnimation(idleAnimations[pick], 1);
                }
                return;
            case 2:
                if (event == 0) {
                    faceTarget(Game.player);
                }
                if (event == 1 && sprite.isFinished()) {
                    setState(1);
                }
                return;
            case 3:
                if (event == 0) {
                    faceTarget(Game.player);
                    playFacingAnimation(18, 1);
                }
                if (event == 1 && sprite.isFinished()) {
                    // jump to the side of the level that is farther away
                    posX = posX - Game.leftLimit > Game.rightLimit - rightMargin - posX
                            ? Game.leftLimit + leftMargin
                            : Game.rightLimit - rightMargin;
                    // Matching the hero's row satisfies the vertical check in state 4, so it can
                    // fire without a vertical approach.
                    posY = Game.player.posY;
                    updateScreenPosition();
                    setState(4);
                }
                return;
            case 4:
                if (event == 0) {
                    faceTarget(Game.player);
                    playFacingAnimation(4, -1);
                }
                if (event == 1) {
                    // Stays only while outside chaseRangeX of the hero and within 5 units of the
                    // margin lines; too close or too far out sends it to state 3 to reposition.
                    // Positions carry 8 fractional bits, so 5 << 8 is 5 units.
                    if (posX < Game.player.posX - chaseRangeX || posX > Game.player.posX + chaseRangeX) {
                        if (posX > Game.leftLimit + leftMargin - (5 << 8)) {
                            if (posX < Game.rightLimit - rightMargin + (5 << 8)) {
                                // Vertically it must sit between the hero's row and 20 units below
                                // it; otherwise it steps 10 units per tick toward the hero's posY.
                                if (posY >= Game.player.posY) {
                                    if (posY <= Game.player.posY + (20 << 8)) {
                                        // More than 35 pixels off screen it waits in state 4
                                        // without moving. With shots left in stats[7] it fires in
                                        // state 5, otherwise it reloads through states 11 and 12.
                                        if (screenX > -35 && screenX < Engine.getScreenWidth() + 35) {
                                            if (stats[7] > 0) {
                                                setState(5);
                                                return;
                                            }
                                            setState(11);
                                            return;
                                        }
                                        return;
                                    }
                                }
                                // line up vertically with the hero
                                final int diff = Game.player.posY - posY;
                                posY += diff > 0 ? 10 << 8 : -(10 << 8);
                                return;
                            }
                        }
                    }
                    setState(3);
                }
                return;
            case 5:
                if (event == 0) {
                    faceTarget(Game.player);
                    playFacingAnimation(0, 1);
                    cooldown = 0;
                }
                if (event == 1) {
                    cooldown++;
                    // The shot is spawned once, on the 25th tick, and uses one of the stats[7]
                    // shots.
                    if (cooldown == 25) {
                        fireShot(60, 0);
                        stats[7]--;
                    }
                    if (sprite.isFinished()) {
                        setState(4);
                    }
                }
                return;
            case 6:
                if (event == 0) {
                    faceTarget(Game.player);
                    cooldown = 0;
                }
                if (event == 3) {
                    // Releases the shared special only if this actor still holds it.
                    releasePrompt();
                }
                if (event == 1) {
                    // Called every tick; only the first call claims the shared special and sets
                    // its animation.
                    claimPrompt(5, -1, this);
                    cooldown += Engine.frameTime;
                    // Holds the special until 6000 of frameTime have accumulated.
                    if (cooldown >= 6000) {
                        setState(4);
                    }
                }
                return;
            case 7:
                if (event == 0) {
                    faceTarget(Game.player);
                    playFacingAnimation(24, 1);
                    cooldown = 0;
                }
                if (event == 1) {
                    posX += facing == 1 ? -(1 << 8) : 1 << 8;
                    if (sprite.isFinished()) {
                        setState(0);
                    }
                }
                return;
            case 8:
                if (event == 0) {
                    faceTarget(Game.player);
                    playFacingAnimation(20, 1);
                    cooldown = 0;
                }
                if (event == 1) {
                    if (sprite.isFinished()) {
                        setState(9);
                        return;
                    }
                    cooldown++;
                    final int step = facing == 1 ? -(10 << 8) : 10 << 8;
                    final int previousX = posX;
                    // The dash moves 10 units per tick only on ticks 1 to 9, then holds position
                    // until the animation ends.
                    if (cooldown < 10) {
                        posX += step;
                    }
                    // Clamps to the level edges only when a level is loaded; a blocked position
                    // reverts to the x before this tick's step.
                    if (Game.levelRecords != null) {
                        if (posX > Game.rightLimit) {
                            posX = Game.rightLimit;
                        } else if (posX < Game.leftLimit) {
                            posX = Game.leftLimit;
                        }
                    }
                    if (!canMoveTo(posX, posY, false)) {
                        posX = previousX;
                    }
                }
                return;
            case 9:
                if (event == 0) {
                    playFacingAnimation(30, 1);
                    cooldown = 0;
                }
                if (event == 1 && sprite.isFinished()) {
                    setState(4);
                }
                return;
            case 10:
                if (event == 0) {
                    faceTarget(Game.player);
                    playFacingAnimation(26, 1);
                    for (int i = 0; i < 40; i++) {
                        // allowBonus is false, so all 40 drops are type 7 and none counts as a
                        // bonus.
                        spawnDrop(true, 0, false);
                    }
                    cooldown = 0;
                    attackStep = 0;
                }
                if (event == 1) {
                    Game.triggerEvent(100, 1, stats[6], -1, -1);
                    cooldown++;
                    final int step = facing == 1 ? -(10 << 8) : 10 << 8;
                    final int previousX = posX;
                    if (cooldown < 10) {
                        posX += step;
                    }
                    if (Game.levelRecords != null) {
                        if (posX > Game.rightLimit) {
                            posX = Game.rightLimit;
                        } else if (posX < Game.leftLimit) {
                            posX = Game.leftLimit;
                        }
                    }
                    if (!canMoveTo(posX, posY, false)) {
                        posX = previousX;
                    }
                }
                return;
            case 11:
                if (event == 0) {
                    faceTarget(Game.player);
                    playFacingAnimation(10, 1);
                }
                if (event == 1 && screenX >= 0 && screenX <= Engine.getScreenWidth()
                        && posY >= Game.player.posY - attackRangeY && posY <= Game.player.posY + attackRangeY) {
                    setState(12);
                }
                return;
            case 12:
                if (event == 0) {
                    faceTarget(Game.player);
                    playFacingAnimation(12, 1);
                }
                if (event == 1 && sprite.isFinished()) {
                    // Reloads three shots before entering the special state.
                    stats[7] = 3;
                    setState(6);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rolls three drops; spawnDrop returns true only when a bonus type was chosen, so later drops
     * in the burst are type 7.
     */
    private void spawnDrops(final int count, final boolean rare, final int height) {
        boolean allowBonus = true;
        for (int i = 0; i < 3; i++) {
            // only one bonus item per burst
            if (spawnDrop(rare, height, allowBonus)) {
                allowBonus = false;
            }
        }
    }

    private boolean spawnDrop(final boolean rare, final int height, final boolean allowBonus) {
        if (rare) {
            return spawnItem(8, posX, posY, height, allowBonus);
        }
        return spawnItem(9, posX, posY, height, allowBonus);
    }

    private static boolean spawnItem(final int source, final int x, final int y, final int height, final boolean allowBonus) {
        final int roll = Engine.random(0, 100);
        boolean bonus = true;
        int itemType;
        if (allowBonus) {
            // Bonus odds by roll: below 10 gives type 6; for source 9, 10 to 19 gives type 0;
            // below 30 gives type 3; the rest are type 7 and report no bonus. Source 8 therefore
            // gets type 3 for 10 to 29.
            if (roll < 10) {
                itemType = 6;
            } else if (source == 9 && roll < 20) {
                itemType = 0;
            } else if (roll < 30) {
                itemType = 3;
            } else {
                itemType = 7;
                bonus = false;
            }
        } else {
            itemType = 7;
            bonus = false;
        }
        final Actor item = new Actor();
        item.kind = 24;
        item.spriteId = 1;
        item.drawLayer = 10;
        item.dead = false;
        item.defaultAnimation = itemType;
        item.stats = new int[5];
        item.stats[0] = item.defaultAnimation;
        item.stats[2] = 0;
        // A dropped item carries no message.
        item.stats[3] = -1;
        item.hidden = false;
        item.stats[1] = itemType;
        item.id = Game.nextActorId++;
        item.posX = x;
        // The item starts height above y and keeps height as its depth.
        item.posY = y + height;
        item.depth = height;
        item.launch(-20, 20, 30, GameConstants.ITEM_POP_SPEED);
        item.finishSetup();
        insertIntoList(item, 0);
        return bonus;
    }

    // 0x8000 in flags marks a trigger that has fired and waits for release
    private void activateTrigger() {
        if ((flags & 0x8000) != 0) {
            return;
        }
        // Types 2 and 19 never latch, so they fire on every activation; every other type is
        // ignored until releaseTrigger clears 0x8000.
        if (stats[0] != 2 && stats[0] != 19) {
            flags |= 0x8000;
        }
        switch (stats[0]) {
            case 0:
                // Type 0 clears the latch it just set, so it stays armed.
                flags &= ~0x8000;
                return;
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
            case 17:
            case 18:
            case 19:
                if (stats[5] <= 0) {
                    new StringBuffer().append("Execute Action Trigger Event ").append(id);
                    switch (stats[6]) {
                        case 131:
                            if (Game.player.state != 14 && Game.player.state != 19) {
                                // Passes the horizontal midpoint of bounds[0] and bounds[2]; +
                                // binds tighter than >>, so bounds 100 and 300 give 200. The event
                                // is skipped while the hero is in state 14 or 19, and since 0x8000
                                // is already set it does not retry until released.
                                Game.triggerEvent(stats[6], bounds[2] + bounds[0] >> 1, stats[8], stats[9], -1);
                                climbExitX = bounds[0] - LayoutConfig.climbExitOffsetX;
                                climbExitY = bounds[3] + LayoutConfig.climbExitOffsetY;
                                return;
                            }
                            return;
                        case 170:
                            Game.triggerEvent(stats[6], stats[10], -1, -1, -1);
                            return;
                        default:
                            Game.triggerEvent(stats[6], stats[7], stats[8], stats[9], -1);
                            return;
                    }
                }
                new StringBuffer().append("Execute Action Trigger Event for ID = ").append(stats[5]);
                Game.triggerActorEvent(stats[5], stats[6], stats[7], stats[8]);
                return;
            case 9:
                new StringBuffer().append("DAMAGE TRIGGER! (").append(stats[7]).append(")");
                Game.player.detachPartner(false);
                Game.player.hurtPlayer(stats[7]);
                return;
            case 14:
                // Enters the pit once: inPit and state 101 keep this from repeating, and a partner
                // not in state 3 or 6 is pushed down 10 units and detached first.
                if (!Game.inPit && Game.player.state != 101 && Game.player.depth <= 0) {
                    Game.inPit = true;
                    Game.player.enterState(101);
                    Game.player.depth = 5 << 8;
                    if (Game.player.partner != null && Game.player.partner.state != 3 && Game.player.partner.state != 6) {
                        Game.player.partner.posY += 10 << 8;
                        Game.player.detachPartner(false);
                    }
                    Game.player.posY -= 10 << 8;
                    return;
                }
                // When the hero cannot enter, the latch stays set, so the trigger waits for
                // release before trying again.
                break;
            case 15:
                // Only leaves a pit that case 14 entered; the exit point becomes the saved
                // position and checkpointGround takes currentGround.
                if (Game.inPit && Game.player.state == 101) {
                    Game.player.resetMove();
                    Game.player.posY = bounds[1];
                    Game.player.enterState(5);
                    checkpointX = Game.player.posX;
                    checkpointPosY = Game.player.posY;
                    Game.triggerEvent(129, stats[7], -1, -1, -1);
                    checkpointGround = currentGround;
                    Game.player.depth = 1 << 8;
                    Game.inPit = false;
                }
                break;
            default:
                break;
        }
    }

    private void releaseTrigger() {
        if ((flags & 0x8000) == 0) {
            return;
        }
        flags &= ~0x8000;
        // With 0x2000 set, releasing also clears 0x1000.
        if ((flags & 0x2000) != 0) {
            flags &= ~0x1000;
        }
        switch (stats[6]) {
            case 163:
                // A hintStage of 2 is kept; any other value is reset to 0.
                if (hintStage != 2) {
                    hintStage = 0;
                }
                break;
            default:
                break;
        }
        final Actor origin;
        // A kind 38 actor named by stats[5] is sent command 21 when the trigger releases.
        if (stats[5] > 0 && (origin = findInList(stats[5], 0)) != null) {
            switch (origin.kind) {
                case 38:
                    origin.onCommand(21, 0, 0);
                    break;
                default:
                    break;
            }
        }
    }

    private void updateBrick(final int event) {
        switch (state) {
            case 0:
                if (event == 0) {
                    // Each stats[0] owns two animations, (stats[0] << 1) + 2 and + 3, so stats[0]
                    // = 3 uses 8 and 9.
                    sprite.setAnimation((stats[0] << 1) + 2, -1);
                    screenX = -100;
                    screenY = -100;
                }
                if (event == 1 && updateMotion()) {
                    setState(1);
                }
                if (event == 2) {
                    // Drawn raised by depth in whole pixels while still in motion.
                    sprite.setPosition(screenX, screenY - (depth >> 8));
                    sprite.setFrame(0);
                    sprite.render();
                }
                return;
            case 1:
                if (event == 0) {
                    sprite.setAnimation((stats[0] << 1) + 2, -1);
                }
                if (event == 2) {
                    sprite.setPosition(screenX, screenY);
                    sprite.setFrame(0);
                    sprite.render();
                }
                return;
            case 2:
                if (event == 0) {
                    sprite.setAnimation((stats[0] << 1) + 3, -1);
                }
                if (event == 2) {
                    sprite.setPosition(screenX, screenY);
                    sprite.render();
                }
                return;
            case 3:
                if (event == 0) {
                    sprite.setAnimation((stats[0] << 1) + 2, 1);
                    final int steps = sprite.getFrameCount() << 1;
                    // Splits the remaining distance into steps equal parts; with 1000 to go and 4
                    // frames, steps is 8 and each tick adds 125. Integer division drops the
                    // remainder, which state 4 covers by snapping to stats[4], stats[5]. A zero
                    // frame count throws ArithmeticException.
                    stats[2] = (stats[4] - posX) / steps;
                    stats[3] = (stats[5] - posY) / steps;
                }
                if (event == 1) {
                    final int steps = sprite.getFrameCount() << 1;
                    posX += stats[2];
                    posY += stats[3];
                    stats[1]++;
                    if (stats[1] >= steps) {
                        setState(4);
                    }
                }
                if (event == 2) {
                    sprite.setPosition(screenX, screenY);
                    // Each animation frame is held for two ticks, matching the doubled step count.
                    sprite.setFrame(stats[1] / 2);
                    sprite.render();
                }
                return;
            case 4:
                if (event == 0) {
                    sprite.setAnimation((stats[0] << 1) + 2, 1);
                    posX = stats[4];
                    posY = stats[5];
                }
                if (event == 2 && !dead) {
                    sprite.setPosition(screenX, screenY);
                    sprite.setFrame(sprite.getFrameCount() - 1);
                    sprite.render();
                }
                break;
            default:
                break;
        }
    }

    private void scatterDebris(final int total, final int height, final int[] ids) {
        int groupCount = 1;
        // Spawns ids in runs of total / ids.length; total 10 with 3 ids gives runs of 3, so the
        // order is 3 of ids[0], 3 of ids[1], 3 of ids[2], then one more of ids[0]. ids must be
        // non-null and non-empty whenever total is above 0, because ids[groupIdx] is always read.
        if (ids != null && ids.length > 0 && ids.length < total) {
            groupCount = total / ids.length;
        }

        int groupIdx = 0;
        int spawned = 0;
        int withinGroup = 0;

        while (spawned < total) {
            if (withinGroup >= groupCount) {
                withinGroup = 0;
                groupIdx++;
                if (groupIdx >= ids.length) {
                    groupIdx = 0;
                }
            }
            final int rainId = ids[groupIdx];

            final Actor e = new Actor();
            e.kind = -13;
            e.spriteId = 268435470;
            e.defaultAnimation = Engine.random(0, Game.spriteSheets[14].animationCount());
            e.drawLayer = 10;
            e.dead = false;
            e.hidden = false;
            e.id = Game.nextActorId++;
            e.posX = posX + (Engine.random(-10, 10) << 8);
            e.posY = height + posY + (Engine.random(-10, 10) << 8);
            e.depth = height;
            e.state = -1;
            e.paletteNumber = rainId;
            e.launch(-100, 100, 20, frictionY);
            if (e.sprite == null) {
                e.createSprite();
            }
            e.sprite.setPaletteIndex(rainId);
            e.setState(0);
            insertIntoList(e, 0);

            spawned++;
            withinGroup++;
        }
    }

    private void updateDebris(final int event) {
        switch (state) {
            case 0:
                if (event == 1) {
                    sprite.update(Engine.frameTime);
                    if (updateMotion()) {
                        // 2000 of frameTime before the debris expires, blinking for the last 1000;
                        // the countdown pauses while overlayState is not 0.
                        cooldown = 2000;
                        setState(1);
                    }
                }
                if (event == 2) {
                    sprite.setPosition(screenX, screenY - (depth >> 8));
                    sprite.render();
                }
                return;
            case 1:
                if (event == 1 && cooldown > 0 && Game.overlayState == 0) {
                    cooldown -= Engine.frameTime;
                    if (cooldown <= 0) {
                        new StringBuffer().append(id).append(" timed out");
                        kind = -1;
                    }
                }
                // blinks while the timer runs low
                if (event == 2 && (cooldown == 0
                        || cooldown > 1000
                        || MathUtils.isBlinkFast()
                        || Game.overlayState != 0
                        || Game.gameState != 14)) {
                    sprite.setPosition(screenX, screenY);
                    sprite.setFrame(0);
                    sprite.render();
                }
                break;
            default:
                break;
        }
    }

    private void claimPrompt(final int animation, final int loops, final Actor caster) {
        // Any other holder is replaced; a repeat call from the holder keeps the running animation
        // and only advances it.
        if (!equals(specialActor)) {
            specialActor = this;
            specialCaster = caster;
            promptSprite.setAnimation(animation, loops);
        }
        promptSprite.update(Engine.frameTime);
    }

    private void releasePrompt() {
        if (equals(specialActor)) {
            specialActor = null;
            specialCaster = null;
            promptSprite.reset();
            promptSprite.setImage(Game.spriteSheets[10]);
        }
    }

    private void handleInput(final int event) {
        if (event == 4) {
            spriteId = 268435466;
            defaultAnimation = stats[5];
            // Maps the defaultAnimation to a key offset: up to 9 keeps its value, 10 becomes 16 and above 10
            // becomes -1, so defaultAnimation 10 expects key 22 and defaultAnimation 11 expects key 5.
            promptKeyOffset = defaultAnimation <= 9 ? defaultAnimation : defaultAnimation == 10 ? 16 : -1;
        }
        if (event == 5) {
            if (sprite == null) {
                createSprite();
            }
            state = -1;
            dead = true;
            promptAnswered = false;
        }
        if (event == 1 && !promptAnswered && !dead) {
            final int key = Engine.getPressedKey();
            if (key != -1) {
                // Any matching key sets promptAnswered, which stops both input checks and drawing for
                // this actor.
                if (key == 6 + promptKeyOffset
                        || (promptKeyOffset == 2 && key == 1)
                        || (promptKeyOffset == 6 && key == 4)
                        || (promptKeyOffset == 4 && key == 3)
                        || (promptKeyOffset == 8 && key == 2)
                        || (promptKeyOffset == 5 && key == 5)) {
                    promptAnswered = true;
                }
            }
        }
        if (event == 2 && !promptAnswered && !dead && sprite != null) {
            sprite.update(Engine.frameTime);
            if (stats[6] == 1) {
                // With stats[6] == 1 the sprite follows the hero, 80 pixels above it.
                sprite.setPosition(Game.player.screenX, Game.player.screenY - 80);
            }
            else {
                sprite.setPosition(screenX, screenY);
            }
            sprite.render();
        }
    }

    public static void createCursor() {
        // Replaces the shared selectionCursor and cursor sprite; each call registers another actor.
        selectionCursor = new Actor();
        selectionCursor.kind = -14;
        selectionCursor.spriteId = 268435461;
        selectionCursor.defaultAnimation = 33;
        selectionCursor.drawLayer = 20;
        selectionCursor.dead = false;
        selectionCursor.hidden = false;
        selectionCursor.id = Game.nextActorId++;
        insertIntoList(selectionCursor, 0);
        markerSprite = new Animation(Game.spriteSheets[5], 0, 0);
        markerSprite.setAnimation(34, -1);
    }

    private void handleCursorEvent(final int event) {
        if (event == 5) {
            if (sprite == null) {
                createSprite();
            }
            posX = Game.player.posX;
            // 25 units above the hero, at 256 per unit.
            posY = Game.player.posY - 25 * 256;
            hintStage = 0;
            pickedEnemies = 0;
            // state is set to -1 first so setState(0) always starts from a different state.
            state = -1;
            setState(0);
        }
        if (event == 1) {
            updateCursor(event);
        }
        if (event == 2) {
            updateCursor(event);
        }
    }

    private void updateCursor(int scope) {
        switch (state) {
        case 0:
            switch (scope) {
            case 2:
                if (hintStage == 1) {
                    int frames =
                            Game.spriteSheets[10].getFrameCount(0);
                    int hintFrame = Engine.frameCount % frames;
                    Game.spriteSheets[10].drawFrame(Engine.graphics,
                            0,
                            hintFrame,
                            Game.player.screenX,
                            Game.player.screenY - 80,
                            0);
                }
                break;

            case 1:
                // The selection opens only while the player is idle (state 0) and actionCooldown has
                // run out.
                if (Engine.isKeyPressed(6)) {
                    if (Game.player.state == 0 && actionCooldown <= 0) {
                        Game.player.enterState(126);
                        setState(1);
                    }
                }
                break;
            }
            break;

        case 1:
            if (scope == 0) {
                posX = Game.player.posX;
                // The cursor starts 25 pixels above the player. Here cursorX and cursorY hold screen
                // coordinates; in state 2 they are fixed point like posX and posY.
                posY = Game.player.posY + (-25 << 8);
                cursorX = worldToScreenX(posX);
                cursorY = worldToScreenY(posY);
                sprite.setAnimation(33, -1);
                cursorHidden = false;
                // Index 0 of selectedUnits and path is always the cursor, added just below. Clearing
                // reachedByCursor first lets every actor be claimed again in this selection.
                for (int i = 0; i < selectedUnits.size; ++i) {
                    ((Actor) selectedUnits.items[i]).reachedByCursor = false;
                }
                selectedUnits.reset();
                path.reset();
                addUnit(selectionCursor);
                waypointIndex = 1;
                curveProgress = 0;
                pendingTarget = null;
                pickedEnemies = 0;
            }

            if (scope == 1) {
                if (Game.player.state != 127) {
                    if (pendingTarget != null) {
                        PositionedValue pv = new PositionedValue();
                        centerPointOn(pv, pendingTarget);
                        pv.toScreen();
                        if (easeStep >= 5) {
                            cursorX = pv.posX;
                            cursorY = pv.posY;
                            pendingTarget.reachedByCursor = true;
                            addUnit(pendingTarget);
                            pendingTarget = null;
                        } else {
                            // This eases toward the claimed actor over five calls. On call k (k =
                            // 0..4) the cursor covers k/5 of the remaining gap, and on the sixth
                            // call it snaps exactly onto the actor. For example, a gap of 100
                            // shrinks to 100, 80, 48, 19, 4, then 0.
                            cursorX += (pv.posX - cursorX) * easeStep / 5;
                            cursorY += (pv.posY - cursorY) * easeStep / 5;
                            ++easeStep;
                        }
                    } else {
                        // Keys 7, 9, 13 and 15 each appear in two of these tests, so they move the
                        // cursor diagonally. Every axis is clamped to 0..map size.
                        if (Engine.isKeyDown(1) || Engine.isKeyDown(7) ||
                                Engine.isKeyDown(9)) {
                            cursorY -= 8;
                            if (cursorY < 0) {
                                cursorY = 0;
                            }
                        }
                        if (Engine.isKeyDown(2) || Engine.isKeyDown(13) ||
                                Engine.isKeyDown(15)) {
                            cursorY += 8;
                            if (cursorY > Engine.getScreenHeight()) {
                                cursorY = Engine.getScreenHeight();
                            }
                        }
                        if (Engine.isKeyDown(3) || Engine.isKeyDown(7) ||
                                Engine.isKeyDown(13)) {
                            cursorX -= 8;
                            if (cursorX < 0) {
                                cursorX = 0;
                            }
                        }
                        if (Engine.isKeyDown(4) || Engine.isKeyDown(9) ||
                                Engine.isKeyDown(15)) {
                            cursorX += 8;
                            if (cursorX > Engine.getScreenWidth()) {
                                cursorX = Engine.getScreenWidth();
                            }
                        }
                        // The cursor claims the first target it touches.
                        for (Actor target = lists[0]; target != null; target = target.next) {
                            if (target.kind == 6 || target.kind == 12 || target.kind == 39 || target.kind == 57) {
                                target.tryClaimTarget();
                            }
                        }
                    }
                    if (Engine.isKeyPressed(6)) {
                        setState(0);
                        if (Game.player.state == 126) {
                            Game.player.enterState(0);
                        }
                    }
                    // Releasing key 6 ends the selection. After that the player is in state 127
                    // and the input above no longer runs.
                    if (selectedUnits.size > 0 && Engine.keyJustReleased(6)) {
                        // If only the cursor was selected, a marker actor is added at the cursor's
                        // grid-aligned position so that the path has a second waypoint to travel
                        // to.
                        if (selectedUnits.size == 1) {
                            Actor starActor = new Actor();
                            starActor.posX =
                                    Game.alignToGrid(screenToWorldX(cursorX));
                            starActor.posY =
                                    Game.alignToGrid(
                                            screenToWorldY(cursorY - 2));
                            addUnit(starActor);
                            cursorHidden = true;
                        }
                        Game.player.enterState(127);
                        if (hintStage == 1) {
                            hintStage = 2;
                        }
                    }
                }

                // path and selectedUnits are parallel lists with the same indices. Waypoints are
                // re-centred every frame because the selected actors may move.
                for (int i = 1; i < path.size; ++i) {
                    PositionedValue pv =
                            (PositionedValue) path.items[i];
                    Actor a = (Actor) selectedUnits.items[i];
                    centerPointOn(pv, a);
                }
            }

            if (scope == 2) {
                for (int i = 1; i < selectedUnits.size; ++i) {
                    PositionedValue pv =
                            (PositionedValue) path.items[i];
                    int mx =
                            worldToScreenX(pv.posX);
                    int my =
                            worldToScreenY(pv.posY);

                    if (!cursorHidden) {
                        Game.spriteSheets[5].drawFrame(Engine.graphics,
                                32, 0, mx, my, 0);
                    }

                }
                sprite.update(Engine.frameTime);
                sprite.setPosition(cursorX, cursorY);
                if (!cursorHidden) {
                    sprite.render();
                }
                if (hintStage == 1) {
                    if (pickedEnemies < 1) {
                        int frames =
                                Game.spriteSheets[10].getFrameCount(frameOffsets[0][0]);
                        int hintFrame = Engine.frameCount % frames;
                        for (int i = 0; i < frameOffsets.length; ++i) {
                            Game.spriteSheets[10].drawFrame(Engine.graphics,
                                    frameOffsets[i][0],
                                    hintFrame,
                                    cursorX + frameOffsets[i][1],
                                    cursorY + frameOffsets[i][2],
                                    0);
                        }
                    } else {
                        int frames =
                                Game.spriteSheets[10].getFrameCount(0);
                        int hintFrame = Engine.frameCount % frames;
                        Game.spriteSheets[10].drawFrame(Engine.graphics,
                                0,
                                hintFrame,
                                Game.player.screenX,
                                Game.player.screenY - 80,
                                0);
                    }
                }
            }
            break;

        case 2:
            if (scope == 0) {
                addUnit(Game.player);
                cursorX = Game.player.posX;
                cursorY = Game.player.posY - (25 << 8);
                sprite.setAnimation(31, -1);
            }

            if (scope == 1) {
                // Waypoints follow their actors only while those actors still have health. A spent
                // actor's waypoint stays where it last was.
                for (int i = waypointIndex; i < path.size; ++i) {
                    PositionedValue pv =
                            (PositionedValue) path.items[i];
                    Actor a = (Actor) selectedUnits.items[i];
                    if (a.health > 0) {
                        centerPointOn(pv, a);
                    }
                }

                // Midpoints between consecutive waypoints
                PositionedValue[] midpoints = new PositionedValue[path.size];
                for (int i = 0; i < midpoints.length; ++i) {
                    int nextIndex = (i + 1) % midpoints.length;
                    PositionedValue waypoint = (PositionedValue) path.items[i];
                    PositionedValue nextWaypoint = (PositionedValue) path.items[nextIndex];
                    midpoints[i] = new PositionedValue((waypoint.posX + nextWaypoint.posX) >> 1,
                            (waypoint.posY + nextWaypoint.posY) >> 1);
                }

                // Two control points around each waypoint for a smooth curve
                PositionedValue[] controls = new PositionedValue[midpoints.length << 1];
                PositionedValue pv = new PositionedValue(0, 0);
                for (int i = 0; i < midpoints.length; ++i) {
                    int prevIndex = (i + midpoints.length - 1) % midpoints.length;
                    pv.posX = (midpoints[i].posX + midpoints[prevIndex].posX) >> 1;
                    pv.posY = (midpoints[i].posY + midpoints[prevIndex].posY) >> 1;
                    PositionedValue waypoint = (PositionedValue) path.items[i];
                    int dx = waypoint.posX - pv.posX;
                    int dy = waypoint.posY - pv.posY;

                    controls[(i << 1)] = new PositionedValue(waypoint.posX +
                            ((midpoints[prevIndex].posX + dx - waypoint.posX) >> 1),
                            waypoint.posY + ((midpoints[prevIndex].posY + dy - waypoint.posY) >> 1));
                    controls[((i << 1) + 1) % (midpoints.length << 1)] =
                            new PositionedValue(waypoint.posX +
                                    ((midpoints[i].posX + dx - waypoint.posX) >> 1),
                                    waypoint.posY +
                                    ((midpoints[i].posY + dy - waypoint.posY) >> 1));
                }

                PositionedValue[] b = new PositionedValue[4];
                // waypointIndex starts at 1 when the selection opens, so waypointIndex - 1 is never negative. The
                // end index wraps modulo the path length, so once waypointIndex reaches the path length the
                // segment heads back toward index 0.
                b[0] = (PositionedValue) path.items[waypointIndex - 1];
                b[1] = controls[(((waypointIndex - 1) << 1) + 1)];
                b[2] = controls[((waypointIndex << 1) % (midpoints.length << 1))];
                b[3] = (PositionedValue) path.items[waypointIndex % midpoints.length];
                int deltaX = MathUtils.abs(b[0].posX - b[3].posX);
                int deltaY = MathUtils.abs(b[0].posY - b[3].posY);
                // curveProgress is the curve parameter t for the current segment. Each frame's step is 18
                // << 8 divided by the Manhattan distance between the segment's end waypoints, so
                // longer segments advance t more slowly and the travel speed stays roughly even.
                curveProgress += Engine.fxDiv(18 << 8, deltaX + deltaY);

                // Cubic Bezier between the previous and the next waypoint
                int t;
                // t is clamped to FX_ONE so that the frame that crosses the end lands exactly on
                // b[3] instead of overshooting it.
                t = curveProgress > Engine.FX_ONE ? Engine.FX_ONE : curveProgress;
                int oneMinusT = Engine.fxSub(Engine.FX_ONE, t);
                // This is the cubic Bernstein form (1-t)^3 P0 + 3t(1-t)^2 P1 + 3t^2(1-t) P2 + t^3
                // P3. P1 is the outgoing control of waypoint waypointIndex-1 and P2 is the incoming control
                // of waypoint waypointIndex.
                cursorX = Engine.fxMul(Engine.fxMul(Engine.fxMul(b[0].posX, oneMinusT), oneMinusT), oneMinusT)
                        + Engine.fxMul(Engine.fxMul(Engine.fxMul(b[1].posX, t * 3), oneMinusT), oneMinusT)
                        + Engine.fxMul(Engine.fxMul(Engine.fxMul(b[2].posX, t * 3), t), oneMinusT)
                        + Engine.fxMul(Engine.fxMul(Engine.fxMul(b[3].posX, t), t), t);
                t = curveProgress > Engine.FX_ONE ? Engine.FX_ONE : curveProgress;
                oneMinusT = Engine.fxSub(Engine.FX_ONE, t);
                cursorY = Engine.fxMul(Engine.fxMul(Engine.fxMul(b[0].posY, oneMinusT), oneMinusT), oneMinusT)
                        + Engine.fxMul(Engine.fxMul(Engine.fxMul(b[1].posY, t * 3), oneMinusT), oneMinusT)
                        + Engine.fxMul(Engine.fxMul(Engine.fxMul(b[2].posY, t * 3), t), oneMinusT)
                        + Engine.fxMul(Engine.fxMul(Engine.fxMul(b[3].posY, t), t), t);

                // On reaching a waypoint, its actor reacts according to its kind. Then the next
                // segment starts from t = 0.
                if (curveProgress >= Engine.FX_ONE) {
                    Actor target = (Actor) selectedUnits.items[waypointIndex % midpoints.length];
                    switch (target.kind) {
                    case 5:
                        selectionCursor.setState(0);
                        break;

                    case 6:
                        // The damage equals the target's whole remaining health.
                        target.applyDamage(target.health,
                                50,
                                4);
                        if (target.stats[20] != 1) {
                            target.hidden = false;
                        }
                        break;

                    case 12:
                        target.receiveDamage(target.health);
                        break;

                    default:
                        break;
                    }

                    ++waypointIndex;
                    curveProgress = 0;
                }

            }

            if (scope == 2) {
                // The last waypoint is excluded, so no marker is drawn for it.
                for (int i = waypointIndex; i < selectedUnits.size - 1; ++i) {
                    if (((Actor) selectedUnits.items[i]).health > 0) {
                        PositionedValue pv =
                                (PositionedValue) path.items[i];
                        int mx =
                                worldToScreenX(pv.posX);
                        int my =
                                worldToScreenY(pv.posY);
                        Game.spriteSheets[5].drawFrame(Engine.graphics,
                                32,
                                0,
                                mx,
                                my,
                                0);
                    }
                }
                sprite.update(Engine.frameTime);
                sprite.setPosition(worldToScreenX(cursorX),
                        worldToScreenY(cursorY));
                sprite.render();
            }

            break;

        default:
            break;

        }
    }

    private static void centerPointOn(PositionedValue pv, Actor entity) {
        int[] b = entity.getBodyBox();
        int w = b[2] - b[0];
        int h = b[3] - b[1];
        int x =
                b[0] +
                        (w >> 1);
        int y =
                b[1] +
                        (h >> 1);
        pv.posX = x;
        // The body box is in whole pixels. The centre is shifted into 8-bit fixed point, so a box
        // spanning 10..30 gives 20 << 8 = 5120.
        pv.posX <<= 8;
        pv.posY = y;
        pv.posY <<= 8;
    }

    /**
     * This appends to both parallel lists together, keeping their indices aligned, and moves the
     * cursor onto the new unit. pickedEnemies counts kind-6 units only while hintStage is 1; it chooses
     * which hint is drawn in state 1.
     */
    private static void addUnit(Actor entity) {
        selectedUnits.add(entity);
        PositionedValue pv = new PositionedValue();
        centerPointOn(pv, entity);
        path.add(pv);
        cursorX = worldToScreenX(pv.posX);
        cursorY = worldToScreenY(pv.posY);
        if (entity.kind == 6 && hintStage == 1) {
            ++pickedEnemies;
        }
    }

    /**
     * Returns true whenever the cursor is in state 1, whether or not this actor was claimed. Only
     * one actor can be pending at a time, and one already reached in this selection cannot be
     * claimed again. Setting easeStep to 0 starts the five-step ease.
     */
    private boolean tryClaimTarget() {
        if (selectionCursor.state == 1) {
            if (pendingTarget == null &&
                    (stats[6] == 1 || kind == 6 ||
                            kind == 57 || kind == 39) &&
                    !reachedByCursor) {
                int[] bodyBox = getBodyBox();
                int[] cursorBox =
                        selectionCursor.bodyBoxAt(screenToWorldX(cursorX),
                                screenToWorldY(cursorY), 0);
                if (rectsOverlap(bodyBox, cursorBox)) {
                    pendingTarget = this;
                    easeStep = 0;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    private void setDispenserPhase(int value) {
        switch (value) {
        case 1000:
            sprite.setAnimation(0, -1);
            break;
        case 1001:
            sprite.setAnimation(14, 1);
            break;
        case 1002:
            sprite.setAnimation(13, -1);
            break;
        default:
            break;
        }
        // state is assigned even for values with no matching animation; the current animation is
        // then left unchanged.
        state = value;
    }

    /**
     * Puts the hero on this dispenser's use point, facing it.
     */
    private void attachPlayer() {
        Game.player.posX = stats[1];
        Game.player.posY = stats[2];
        Game.player.faceTarget(this);
    }

    /**
     * Both horizontal speeds are drawn from the same range. startHeight is in pixels and is
     * converted to fixed-point height.
     */
    private void launch(int minSpeed, int maxSpeed, int startHeight, int riseSpeed) {
        moveX = Engine.random(minSpeed, maxSpeed);
        moveY = Engine.random(minSpeed, maxSpeed);
        depth += (startHeight << 8);
        verticalSpeed = riseSpeed;
        bounces = 0;
    }

    private boolean updateMotion() {
        boolean result = false;
        if (moveX != 0 || moveY != 0) {
            int ox = posX;
            int oy = posY;
            // Speeds are scaled by frameTime / 1024. For example, moveX = 3 with frameTime = 16
            // moves (3 << 8) * 16 >> 10 = 12, which is 12/256 of a pixel. Both axes are undone
            // together if the new spot is blocked.
            posX +=
                    ((moveX) << 8)
                            * Engine.frameTime >> 10;
            posY +=
                    ((moveY) << 8)
                            * Engine.frameTime >> 10;
            if (!canMoveTo(posX, posY, true)) {
                posX = ox;
                posY = oy;
            }
        }
        // Vertical motion runs only while the actor is above the ground. An actor launched with
        // startHeight 0 therefore never gets a vertical phase.
        if (depth > 0) {
            depth += ((verticalSpeed) << 4) * Engine.frameTime >> 10;
            if (depth > 0) {
                verticalSpeed -=
                        ((GameConstants.GRAVITY) << 4)
                                * Engine.frameTime >> 10;
            } else if (-verticalSpeed > BOUNCE_THRESHOLD) {
                ++bounces;
                verticalSpeed = MathUtils.abs(verticalSpeed >> 1);
                depth = 1 << 8;
            } else {
                // Returns true only on the frame the actor lands.
                result = true;
                verticalSpeed = 0;
                depth = 0;
            }
        }

        // Horizontal drift stops after the second bounce.
        if (bounces > 1) {
            moveX = 0;
            moveY = 0;
        }

        return result;
    }

    private boolean isBuilt() {
        if (buildState == 4) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This is the buildState state machine. scope 0 is enter, 1 is update, 2 is draw and 3 is
     * exit, as setBuildState calls them.
     */
    private void updateBuildSite(int scope) {
        switch (buildState) {
        case 0:
            if (scope == 1) {
                if (allChildrenPlaced()) {
                    // Expects at least one child. The change of state waits until the last child
                    // has reached state 1.
                    Actor last = (Actor) children.items[children.size - 1];
                    if (last != null && last.state == 1) {
                        for (int i = 0; i < children.size; ++i) {
                            Actor e = getNode(i);
                            e.setState(2);
                            int x = e.posX;
                            x >>= 8;
                            int y = e.posY;
                            y >>= 8;
                            // buildArea only grows here, so its starting values must already lie
                            // inside the children's area.
                            if (x < buildArea[0]) {
                                buildArea[0] = x;
                            }
                            if (y < buildArea[1]) {
                                buildArea[1] = y;
                            }
                            if (x > buildArea[2]) {
                                buildArea[2] = x;
                            }
                            if (y > buildArea[3]) {
                                buildArea[3] = y;
                            }
                        }
                        int minW = Engine.getScreenWidth() >> 2;
                        int minH = Engine.getScreenHeight() >> 2;
                        int w = buildArea[2] - buildArea[0];
                        int h = buildArea[3] - buildArea[1];
                        // The subtraction happens before the shift. If the box is narrower than a
                        // quarter of the map, each side grows by half the shortfall. For example,
                        // minW 60 and w 20 add 20 on each side.
                        int padX = minW - w >> 1;
                        int padY = minH - h >> 1;
                        if (padX > 0) {
                            buildArea[0] -= padX;
                            buildArea[2] += padX;
                        }
                        if (padY > 0) {
                            buildArea[1] -= padY;
                            buildArea[3] += padY;
                        }
                        setBuildState(2);
                    }
                }
            }
            break;

        case 2:
            if (scope == 3) {
                // Leaving state 2 releases the prompt and clears atBuildSite, so neither
                // outlasts the state.
                releasePrompt();
                atBuildSite = false;
            }

            if (scope == 1) {
                // Children are handled one at a time in order. assembledCount only moves on once the
                // current child reaches state 4.
                if (assembledCount < children.size) {
                    Actor entity = getNode(assembledCount);
                    if (entity.state == 2) {
                        if ((Engine.isKeyDown(11) ||
                                Engine.isKeyDown(5)) &&
                                rectsOverlap(buildArea, Game.player.getFootBox())) {
                            entity.setState(3);
                            Game.playSound(0, 32, true);
                            if (Game.player.state != 125) {
                                Game.player.enterState(125);
                                Actor focus = new Actor();
                                // The camera aims three quarters of the way from the player to
                                // this actor. For example, a player at 100 and an actor at 200
                                // give 175.
                                focus.posX =
                                        Game.player.posX +
                                                (posX -
                                                        Game.player.posX)
                                                        * 3
                                                        / 4;
                                focus.posY =
                                        Game.player.posY +
                                                (posY -
                                                        Game.player.posY)
                                                        * 3
                                                        / 4;
                                Game.focusActor = focus;
                                Game.cameraOverride = null;
                            }
                        } else {
                            if (Game.player.state == 125) {
                                Game.player.enterState(0);
                                Game.focusActor = Game.player;
                            }
                        }
                    } else if (entity.state == 4) {
                        ++assembledCount;
                        if (assembledCount >= children.size) {
                            setBuildState(3);
                            if (Game.player.state == 125) {
                                Game.player.enterState(0);
                                Game.focusActor = Game.player;
                            }
                        }
                    }
                }
            }
            if (scope == 2) {
                if (assembledCount < children.size) {
                    if (rectsOverlap(buildArea, Game.player.getFootBox()) ||
                            Game.player.state == 125) {
                        // In these player states the draw returns early without releasing the
                        // prompt.
                        if (Game.player.state == 134 ||
                                Game.player.state == 107 ||
                                Game.player.state == 5) {
                            return;
                        }
                        claimPrompt(56, 1, Game.player);
                        atBuildSite = true;
                        if (promptSprite.getAnimation() == 56 &&
                                promptSprite.isFinished()) {
                            promptSprite.setAnimation(57, -1);
                        }
                        return;
                    }
                }
                releasePrompt();
                atBuildSite = false;
            }
            break;

        case 3:
            if (scope == 0) {
                if (sprite == null) {
                    createSprite();
                }
                sprite.setAnimation(1, 1);
                for (int i = 0; i < children.size; ++i) {
                    Actor e = getNode(i);
                    e.retire();
                }
            }
            if (scope == 1) {
                sprite.update(Engine.frameTime);
                if (sprite.isFinished()) {
                    setBuildState(4);
                }
            }
            if (scope == 2) {
                sprite.setPosition(screenX, screenY);
                sprite.render();
            }
            break;

        case 4:
            if (scope == 0) {
                sprite.setAnimation(defaultAnimation, -1);
                dead = false;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Re-entering the current state does nothing, so enter and exit never run twice. The old
     * state's exit always runs before the new state's enter.
     */
    private void setBuildState(int newState) {
        if (buildState == newState) {
            return;
        }
        updateBuildSite(3);
        buildState = newState;
        updateBuildSite(0);
    }

    static void clearBuildRows() {
        buildRows.reset();
    }

    /**
     * Each entry is a list whose first item is ownerId, followed by packed values with breakableId
     * in the high 16 bits and count in the low 16 bits. For example, breakableId = 3 and count = 5
     * give 0x30005. count must be from 0 to 65535 or it spills into breakableId. A repeated ownerId
     * appends to its existing entry, so earlier values are kept.
     */
    static void addBuildRow(int ownerId, int breakableId, int count) {
        for (int i = 0; i < buildRows.size; ++i) {
            ObjectList entry =
                    (ObjectList) buildRows.items[i];
            if (((Integer) entry.items[0]).intValue() == ownerId) {
                entry.add(new Integer((breakableId << 16) | count));
                return;
            }
        }
        ObjectList newEntry = new ObjectList();
        newEntry.add(new Integer(ownerId));
        newEntry.add(new Integer((breakableId << 16) | count));
        buildRows.add(newEntry);
    }

    /**
     * Sets up every listed actor of kind 2 or 39 as an owner of a child list,
     * filling it with the number of new actors each row entry requests.
     */
    static void buildChildren() {
        for (int i = 0; i < buildRows.size; i++) {
            ObjectList aRow = (ObjectList) buildRows.items[i];
            Actor actor;
            if ((actor = Actor.findActor((Integer) aRow.items[0])) != null
                    && (actor.kind == 2 || actor.kind == 39)) {
                // Starts inverted, with the first two fields at MAX_VALUE and the last two at
                // MIN_VALUE, so the box holds no point yet.
                actor.buildArea = new int[]{
                    Integer.MAX_VALUE, Integer.MAX_VALUE,
                    Integer.MIN_VALUE, Integer.MIN_VALUE};

                actor.activated = true;
                actor.cursor = 0;
                actor.buildState = 0;
                actor.assembledCount = 0;
                actor.dead = true;
                actor.children = new ObjectList();

                for (int j = 1; j < aRow.size; j++) {
                    int packed;
                    // high 16 bits: actor id, low 16 bits: number of children to create
                    Actor colActor = Actor.findActor(
                            (packed = (Integer) aRow.items[j]) >> 16);
                    if (colActor != null)
                        colActor.carrier = actor;
                    int len = packed & 0xFFFF;
                    for (int k = 0; k < len; k++) {
                        Actor child;
                        (child = new Actor()).kind = -12;
                        child.spriteId = actor.spriteId;
                        // The child's animation is its index in the owner's list, counting on
                        // across all rows, so three rows of 2 give animations 0 to 5.
                        child.defaultAnimation = actor.children.size;
                        child.drawLayer = 10;
                        child.dead = false;
                        child.hidden = false;
                        child.id = (Game.nextActorId++);
                        child.state = -1;
                        child.stats = new int[6];
                        // Keeps the owner's position at the time the child is created.
                        child.stats[4] = actor.posX;
                        child.stats[5] = actor.posY;
                        if (child != null) {
                            actor.children.add(child);
                        }
                    }
                }
            }
        }
    }

    /**
     * Retires a placed brick: the finished model now stands where it was.
     */
    final void retire() {
        dead = true;
    }

    private Actor getNode(int index) {
        return (Actor) children.items[index];
    }

    private boolean allChildrenPlaced() {
        return cursor >= children.size;
    }

    /**
     * Places up to count children from the cursor, stopping early when the list runs out. The
     * cursor persists between calls, so each child is placed once.
     */
    final void placeChildren(int count, int x, int y, int paralax) {
        if (allChildrenPlaced()) {
            return; // no more
        }
        for (int col = 0; col < count; col++) {
            Actor actor = getNode(cursor);
            actor.stats[0] = cursor;
            // Example: x=100, y=40, paralax=-5 gives posX 100, posY 35 and depth 0, since negative
            // parallax is clamped.
            actor.posX = x;
            actor.posY = y + paralax;
            actor.depth = paralax > 0 ? paralax : 0;
            actor.stats[1] = 0;
            actor.stats[2] = 0;
            actor.stats[3] = 0;
            actor.launch(-20, 20, 25, frictionY);

            // The sprite is created only once and reused on later placements.
            if (actor.sprite == null) {
                actor.createSprite();
            }
            actor.setState(0);
            Actor.insertIntoList(actor, 0);
            cursor++;
            if (allChildrenPlaced()) {
                return; // no more
            }
        }
    }
}
