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
    private Actor previous;
    private Actor parent;
    int id;
    boolean inactive = false;
    boolean frozen = false;
    boolean animationPaused = false;
    boolean hidden = false;
    /**
     * Height above the ground in the same fixed point as x and y; 0 means on the ground.
     */
    int altitude = 0;
    private int verticalSpeed = 0;
    private Actor target = null;
    int kind;
    /**
     * World position with 8 fractional bits, so one pixel is 256.
     */
    int x;
    int y;
    /**
     * Screen position in whole pixels, compared with Engine.screenWidth().
     */
    int screenX;
    int screenY;
    private boolean solid;
    /**
     * The kind-46 actor the player stands at. Type-2 trigger zones count their uses on it.
     */
    private static Actor cachedEntity;
    private int useCount;
    private boolean used;
    int flags;
    int[] params;
    int[] bounds;
    private int[] polygon;
    public Animation animation;
    private int variant = -1;
    int layer = 0;
    /**
     * Bonus total, capped according to World.progress when coins are collected.
     */
    static int bonusMeter;
    private static int[] scratch = null;
    /**
     * Decremented once per updateAll call while positive.
     */
    static int cooldown = 0;
    private static boolean initialized = false;
    /**
     * Heads of the six actor lists. updateAll skips list 3.
     */
    static Actor[] lists = new Actor[6];
    private static Actor[] pool = new Actor[300];
    private boolean collidable = true;
    private static Actor selected = null;
    private long lastSoundTime = 0L;
    static int speedScale;
    private static int cooldown3 = -1;
    /**
     * Floor under the player in fixed point, 0 when off platforms. The player update sets it, and
     * case 39 lifts carried crates above it.
     */
    private static int floorHeight = 0;
    static boolean cutscene;
    static Actor focus;
    private static boolean spawnBlocked;
    static int hurtTimer;
    static boolean bossActive;
    private static boolean resetPending = false;
    private int velocityX;
    private int velocityY;
    Actor carried;
    private static boolean skipFrame = false;
    private int delay;
    private boolean toggled;
    private static boolean sceneFlag;
    private static boolean stageFlag;
    private int actionTimer;
    private Actor grabber;
    int countdown;
    private static int[][] rayFrameMap;
    private boolean wasHit;
    public static Animation sharedAnimation;
    private int landings;
    boolean tracked = false;

    static void updateAll() {
        for (int listIndex = 0; listIndex < 6; listIndex++) {
            if (listIndex != 3) {
                Actor following;
                for (Actor actor = lists[listIndex]; actor != null; actor = following) {
                    // The next link is saved before the update, so the walk carries on from it
                    // whatever the update does to this actor's links.
                    following = actor.next;
                    Actor current = actor;
                    // A tracked actor outside the view gets leaveView(1) before its own update, on
                    // every frame it stays outside.
                    if (actor.tracked && !current.isInView()) {
                        current.leaveView(1);
                    }
                    Actor self = current;
                    // Each actor has three ways out of the kind switch. break skipUpdate jumps to
                    // the second switch without postUpdate. break doUpdate goes to postUpdate and
                    // skips the kind-24 check. A plain break passes that check first.
                    skipUpdate: {
                        doUpdate: {
                            kindSwitch: switch (current.kind) {
                                case -11:
                                    if (!self.frozen) {
                                        // The intro path is built once, on the first unfrozen
                                        // frame after introPending is set.
                                        if (World.introPending) {
                                            World.introPath = World.pathBuilders[2].build(World.introStart, Engine.screenWidth() - 30, 999999);
                                            World.introPending = false;
                                        }
                                        self.y -= GameConstants.SCROLL_SPEED * speedScale >> 10;
                                        int height;
                                        // The scroll ends once y passes above minus the path
                                        // height, rowHeight * introPath[0] pixels in fixed point.
                                        // The actor is then removed and the previous world mode
                                        // restored.
                                        if (self.y < -((height = World.rowHeight * World.introPath[0]) << 8)) {
                                            self.remove();
                                            World.setMode(World.previousMode);
                                        }
                                    }
                                    // This kind never reaches postUpdate, frozen or not.
                                    break skipUpdate;
                                case -4:
                                    // Here countdown counts frames, not time.
                                    self.countdown++;
                                    if (!self.animationPaused) {
                                        self.animation.update(Engine.frameTime);
                                    }
                                    // Setting kind -1 defers removal to the next updateAll pass,
                                    // where case -1 calls remove().
                                    if (self.animation.isFinished()) {
                                        self.kind = -1;
                                    }
                                    break;
                                case -3:
                                    {
                                        if (!self.animationPaused) {
                                            self.animation.update(Engine.frameTime);
                                        }
                                        Actor entity = self;
                                        boolean finished = self.animation.isFinished();
                                        // State 0 waits for the spawn animation, state 1 moves
                                        // each frame, and state 2 ends when its animation
                                        // finishes.
                                        switch (entity.state) {
                                            case 0:
                                                {
                                                    // Fleeing plays rayFrameMap[params[0]][1] plus
                                                    // facing, but also marks the actor for removal on
                                                    // the next pass.
                                                    if (entity.shouldFlee()) {
                                                        entity.animation.play(rayFrameMap[entity.params[0]][1] + entity.facing, 1);
                                                        entity.state = 3;
                                                        entity.kind = -1;
                                                        break;
                                                    }
                                                    // target must be non-null here. Against target kinds
                                                    // 6, 57 and 12, movement starts without waiting for
                                                    // the animation to finish.
                                                    if (!finished && entity.target.kind != 6 && entity.target.kind != 57 && entity.target.kind != 12) {
                                                        break;
                                                    }
                                                    entity.setState(1);
                                                    entity.animation.play(rayFrameMap[entity.params[0]][0] + entity.facing, -1);
                                                    int stepZ;
                                                    // The first movement step is taken in the same frame
                                                    // that enters state 1.
                                                    entity.altitude += (stepZ = entity.verticalSpeed * Engine.frameTime >> 10) << 8;
                                                    int stepX;
                                                    // Steps are cut to whole pixels before the << 8.
                                                    // params[2] = 100 at frame time 33 gives 3300 >> 10
                                                    // = 3 pixels, while -100 gives -4, because >> rounds
                                                    // down.
                                                    entity.x += (stepX = entity.params[2] * Engine.frameTime >> 10) << 8;
                                                    int stepY;
                                                    entity.y += (stepY = entity.params[4] * Engine.frameTime >> 10) << 8;
                                                    break;
                                                }
                                            case 1:
                                                {
                                                    int stepZ;
                                                    entity.altitude += (stepZ = entity.verticalSpeed * Engine.frameTime >> 10) << 8;
                                                    int stepX;
                                                    entity.x += (stepX = entity.params[2] * Engine.frameTime >> 10) << 8;
                                                    int stepY;
                                                    entity.y += (stepY = entity.params[4] * Engine.frameTime >> 10) << 8;
                                                    if (entity.shouldFlee()) {
                                                        entity.animation.play(rayFrameMap[entity.params[0]][1] + entity.facing, 1);
                                                        entity.state = 3;
                                                        entity.kind = -1;
                                                        break;
                                                    }
                                                    // When rayFrameMap[params[0]][2] is 0, the actor is
                                                    // removed once it leaves the screen on the side it
                                                    // faces: left for facing 0, right for facing 1.
                                                    if (rayFrameMap[entity.params[0]][2] == 0 && (entity.screenX < 0 && entity.facing == 0
                                                            || entity.screenX > Engine.screenWidth() && entity.facing == 1)) {
                                                        entity.kind = -1;
                                                    }
                                                    break;
                                                }
                                            case 2:
                                                if (finished) {
                                                    entity.kind = -1;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                case -1:
                                    self.remove();
                                    break;
                                case 1:
                                    // When advance() returns false, control goes straight to
                                    // postUpdate.
                                    if (!self.advance()) {
                                        break doUpdate;
                                    }
                                    break;
                                case 2:
                                    // Inactive kind-2 actors neither animate nor advance. Active,
                                    // unfrozen ones are marked for removal once their animation
                                    // finishes.
                                    if (!self.inactive) {
                                        if (!self.animationPaused) {
                                            self.animation.update(Engine.frameTime);
                                        }
                                        if (self.advance()) {
                                            if (!self.frozen && self.animation.isFinished()) {
                                                self.kind = -1;
                                            }
                                            break;
                                        }
                                        break doUpdate;
                                    }
                                    break;
                                case 4:
                                    if (!self.frozen) {
                                        Actor zone = self;
                                        // Zones of type 6, 7 and 8, and zones without flag 0x1000,
                                        // do nothing here.
                                        if (self.params[0] != 6 && zone.params[0] != 7 && zone.params[0] != 8
                                                && (zone.flags & 0x1000) != 0) {
                                            Actor checker = zone;
                                            int handled;
                                            // Type 17 fires when its enemies are dead and skips
                                            // everything below.
                                            if (zone.params[0] != 17) {
                                                handled = 0;
                                            } else {
                                                int cleared = 0;
                                                search: {
                                                    // With no watched id, the zone clears once no
                                                    // kind-12 actor in lists[0] with health above 0
                                                    // stands inside its bounds. Any such actor exits the
                                                    // search block and skips activation.
                                                    if (checker.params[4] <= 0) {
                                                        for (Actor enemy = lists[0]; enemy != null; enemy = enemy.next) {
                                                            if (enemy.kind == 12 && contains(enemy.x, enemy.y, checker.bounds) && enemy.health > 0) {
                                                                break search;
                                                            }
                                                        }
                                                        cleared = 1;
                                                    } else {
                                                        Actor watched;
                                                        // A watched id that is not found does not count as
                                                        // cleared.
                                                        if ((watched = findById(checker.params[4])) != null
                                                                && (watched.kind == 12 || isProjectileKind(watched.kind)) && watched.health <= 0) {
                                                            cleared = 1;
                                                        }
                                                    }
                                                    // There is no activation in world mode 2 or once the
                                                    // player's health is 0 or below.
                                                    if (cleared != 0 && World.mode != 2 && World.player.health > 0) {
                                                        checker.activate();
                                                    }
                                                }
                                                handled = 1;
                                            }
                                            if (handled == 0) {
                                                // Type 18 activates on a hit instead of on presence.
                                                if (zone.params[0] == 18) {
                                                    if (zone.checkHit(1)) {
                                                        zone.activate();
                                                    }
                                                    break;
                                                }
                                                // A zone with params[6] of 167 runs its event every
                                                // frame, without the presence test.
                                                if (zone.params[6] == 167) {
                                                    zone.runEvent(zone.params[6], zone.params[7], zone.params[8]);
                                                    break;
                                                }
                                                int targetX = 0;
                                                int targetY = 0;
                                                Actor anchor;
                                                // Zones attached to another actor follow it
                                                if ((anchor = findById(zone.params[13])) != null) {
                                                    int halfWidth;
                                                    // params[1] and params[2] are the zone size in
                                                    // pixels, and x, y become its top-left corner. A
                                                    // width of 40 gives an offset of 20 << 8 = 5120.
                                                    zone.x = anchor.x - ((halfWidth = zone.params[1] >> 1) << 8);
                                                    int halfHeight;
                                                    zone.y = anchor.y - ((halfHeight = zone.params[2] >> 1) << 8);
                                                    // params[11] names an actor whose polygon replaces
                                                    // the box, and that actor must exist. The polygon is
                                                    // moved so its first vertex sits on the zone's x, y.
                                                    // Every x, y pair shifts by the same amount, so the
                                                    // shape is kept, and repeating the move in one frame
                                                    // changes nothing.
                                                    if (zone.params[11] > 0) {
                                                        Actor area = findById(zone.params[11]);
                                                        int shiftX = zone.x - area.polygon[0];
                                                        int shiftY = zone.y - area.polygon[1];
                                                        int length = area.polygon.length;
                                                        for (int index = 0; index < length; index += 2) {
                                                            area.polygon[index] = area.polygon[index] + shiftX;
                                                            area.polygon[index + 1] = area.polygon[index + 1] + shiftY;
                                                        }
                                                    } else {
                                                        int left;
                                                        zone.bounds[0] = anchor.x - ((left = zone.params[1] >> 1) << 8);
                                                        int top;
                                                        zone.bounds[1] = anchor.y - ((top = zone.params[2] >> 1) << 8);
                                                        int right;
                                                        zone.bounds[2] = anchor.x + ((right = zone.params[1] >> 1) << 8);
                                                        int bottom;
                                                        zone.bounds[3] = anchor.y + ((bottom = zone.params[2] >> 1) << 8);
                                                    }
                                                }
                                                // params[4] > 0 tracks that actor instead of the
                                                // player. If the actor is not found, the target
                                                // stays at 0, 0.
                                                if (zone.params[4] > 0) {
                                                    Actor watched;
                                                    if ((watched = findById(zone.params[4])) != null) {
                                                        if (watched.inactive) {
                                                            break;
                                                        }
                                                        targetX = watched.x;
                                                        targetY = watched.y;
                                                        // With params[12] == 1, an airborne target is
                                                        // ignored without deactivating the zone.
                                                        if (zone.params[12] == 1 && watched.altitude > 0) {
                                                            break;
                                                        }
                                                    }
                                                } else {
                                                    targetX = World.player.x;
                                                    // In player states 101 and 131 the altitude is
                                                    // subtracted from y, so the lifted position is
                                                    // tested.
                                                    if (World.player.state != 101 && World.player.state != 131) {
                                                        targetY = World.player.y;
                                                    } else {
                                                        targetY = World.player.y - World.player.altitude;
                                                    }
                                                    if (zone.params[12] == 1 && World.player.altitude > 0) {
                                                        break;
                                                    }
                                                }
                                                // Leaving the area deactivates the zone and restarts
                                                // the timer that type 19 uses.
                                                if (zone.params[11] > 0) {
                                                    if (!insidePolygon(targetX, targetY, findById(zone.params[11]).polygon)) {
                                                        zone.deactivate();
                                                        zone.actionTimer = 0;
                                                        break;
                                                    }
                                                    if (zone.params[12] == 1 && World.player.altitude > 0) {
                                                        zone.deactivate();
                                                        zone.actionTimer = 0;
                                                        break;
                                                    }
                                                } else if (targetX < zone.bounds[0] || targetX > zone.bounds[2] || targetY < zone.bounds[1]
                                                        || targetY > zone.bounds[3]) {
                                                    zone.deactivate();
                                                    zone.actionTimer = 0;
                                                    break;
                                                }
                                                // Type 2 needs button 5 or 11 pressed this frame. It
                                                // records a use on the kind-46 actor held in
                                                // cachedEntity.
                                                if (zone.params[0] == 2) {
                                                    if (!Engine.wasPressed(5) && !Engine.wasPressed(11)) {
                                                        break;
                                                    }
                                                    if (cachedEntity != null) {
                                                        cachedEntity.useCount++;
                                                        cachedEntity.used = true;
                                                    }
                                                }
                                                // Type 19 activates once per 4000 time units of
                                                // continuous presence. The sum must exceed 4000, so
                                                // with a frame time of 40 it fires every 101st
                                                // frame.
                                                if (zone.params[0] == 19) {
                                                    zone.actionTimer += Engine.frameTime;
                                                    if (zone.actionTimer <= 4000) {
                                                        break;
                                                    }
                                                    zone.actionTimer = 0;
                                                }
                                                // A zone tracking an actor still activates after the
                                                // player has died. World mode 2 blocks all
                                                // activation.
                                                if (World.mode != 2 && (zone.params[4] > 0 || World.player.health > 0)) {
                                                    zone.activate();
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case 5:
                                    if (!self.animationPaused) {
                                        self.animation.update(Engine.frameTime);
                                    }
                                    World.effectAnimation.update(Engine.frameTime);
                                    // World modes 5, 2, 3 and 7 replace normal control. In modes 2
                                    // and 3 only the animations advance.
                                    if (!self.frozen && World.mode != 5 && World.mode != 2 && World.mode != 3 && World.mode != 7) {
                                        // Find the highest platform zone the player stands in
                                        Actor best = null;
                                        int bestHeight = 0;
                                        Actor platform = lists[0];
                                        while (platform != null) {
                                            // Only unfrozen type-13 zones in lists[0] count. They
                                            // are re-anchored here as in case 4, so the box tested
                                            // follows the anchor's position this frame.
                                            if (platform.kind == 4 && !platform.frozen && platform.params[0] == 13) {
                                                Actor anchor;
                                                if ((anchor = findById(platform.params[13])) != null) {
                                                    int halfWidth;
                                                    platform.x = anchor.x - ((halfWidth = platform.params[1] >> 1) << 8);
                                                    int halfHeight;
                                                    platform.y = anchor.y - ((halfHeight = platform.params[2] >> 1) << 8);
                                                    if (platform.params[11] > 0) {
                                                        Actor area = findById(platform.params[11]);
                                                        int shiftX = platform.x - area.polygon[0];
                                                        int shiftY = platform.y - area.polygon[1];
                                                        int length = area.polygon.length;
                                                        for (int index = 0; index < length; index += 2) {
                                                            area.polygon[index] = area.polygon[index] + shiftX;
                                                            area.polygon[index + 1] = area.polygon[index + 1] + shiftY;
                                                        }
                                                    } else {
                                                        int left;
                                                        platform.bounds[0] = anchor.x - ((left = platform.params[1] >> 1) << 8);
                                                        int top;
                                                        platform.bounds[1] = anchor.y - ((top = platform.params[2] >> 1) << 8);
                                                        int right;
                                                        platform.bounds[2] = anchor.x + ((right = platform.params[1] >> 1) << 8);
                                                        int bottom;
                                                        platform.bounds[3] = anchor.y + ((bottom = platform.params[2] >> 1) << 8);
                                                    }
                                                }
                                                int playerX = World.player.x;
                                                int playerY = World.player.y;
                                                if (platform.params[11] > 0) {
                                                    if (!insidePolygon(playerX, playerY, findById(platform.params[11]).polygon)) {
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
                                                int height;
                                                // params[7] is the platform top in pixels. The
                                                // comparison is strict and starts from 0, so a
                                                // platform at height 0 or below is never chosen, and
                                                // on a tie the first in the list wins.
                                                if ((height = platform.params[7]) << 8 > bestHeight) {
                                                    best = platform;
                                                    int top;
                                                    bestHeight = (top = platform.params[7]) << 8;
                                                }
                                                platform = platform.next;
                                                continue;
                                            }
                                            platform = platform.next;
                                        }
                                        Actor chosen = best;
                                        if (best != null) {
                                            int playerAltitude;
                                            // The player only stands on the platform when no more
                                            // than 25 pixels below its top. With a top of 40 and
                                            // altitude 10 << 8, 10 + 25 = 35 < 40 gives floor 0.
                                            // With altitude 20 << 8, floorHeight becomes 40 << 8 =
                                            // 10240.
                                            if (((playerAltitude = World.player.altitude) >> 8) + 25 < chosen.params[7]) {
                                                floorHeight = 0;
                                            } else {
                                                int top;
                                                floorHeight = (top = chosen.params[7]) << 8;
                                            }
                                        } else {
                                            floorHeight = 0;
                                        }
                                        self.updatePlayer();
                                        // The scroll lock lifts once the player passes
                                        // scrollLimit.
                                        if (World.scrollLocked && self.x > World.scrollLimit) {
                                            World.scrollLocked = false;
                                        }
                                        // hurtTimer counts down by frame time and may end below 0.
                                        if (hurtTimer > 0) {
                                            hurtTimer -= Engine.frameTime;
                                        }
                                        break;
                                    }
                                    if (World.mode == 5) {
                                        World.cinematic = true;
                                        // Mode 5 first drops the player to floorHeight under
                                        // gravity, then walks to the spawn point, one frame at a
                                        // time.
                                        if (self.altitude > floorHeight) {
                                            // verticalSpeed is scaled by 16 before the frame-time
                                            // step, as in every gravity fall in this method.
                                            self.altitude += (self.verticalSpeed << 4) * Engine.frameTime >> 10;
                                            self.animation.play(96 + self.facing, -1);
                                            if (self.altitude > floorHeight) {
                                                self.verticalSpeed -= (GameConstants.GRAVITY << 4) * Engine.frameTime >> 10;
                                                break;
                                            }
                                            // On landing, altitude is clamped to floorHeight and
                                            // the player returns to state 0 before the walk
                                            // begins.
                                            self.verticalSpeed = 0;
                                            self.altitude = floorHeight;
                                            self.animation.play(1 + self.facing, -1);
                                            self.changeState(0);
                                            break;
                                        }
                                        // Walk the player back to the spawn point
                                        int stepX = 0;
                                        int stepY = 0;
                                        int deltaX = World.spawnPoint.x - self.x;
                                        int deltaY = World.spawnPoint.y - self.y;
                                        // An axis moves a full step only when it is more than one
                                        // step away; otherwise it stays put. The position snaps to
                                        // the spawn point once both axes stop. With WALK_SPEED 100
                                        // and frame time 40, a step is 100 * 40 >> 10 = 3.
                                        if (Engine.absolute(deltaX) > GameConstants.WALK_SPEED * Engine.frameTime >> 10) {
                                            stepX = MathUtil.sign(deltaX) * (GameConstants.WALK_SPEED * Engine.frameTime >> 10);
                                        }
                                        if (Engine.absolute(deltaY) > GameConstants.WALK_SPEED * Engine.frameTime >> 10) {
                                            stepY = MathUtil.sign(deltaY) * (GameConstants.WALK_SPEED * Engine.frameTime >> 10);
                                        }
                                        // Facing 1 means facing right; it is chosen when the spawn
                                        // point lies to the right.
                                        self.facing = self.x < World.spawnPoint.x ? 1 : 0;
                                        self.animation.play(5 + self.facing, -1);
                                        self.x += stepX;
                                        self.y += stepY;
                                        if (stepX == 0 && stepY == 0) {
                                            self.x = World.spawnPoint.x;
                                            self.y = World.spawnPoint.y;
                                            self.animation.play(1 + self.facing, -1);
                                            self.changeState(0);
                                            new StringBuffer().append("!!!!!!!!!!!! Set state back to ").append(World.previousMode);
                                            // The walk ends by restoring the mode saved in
                                            // previousMode.
                                            World.setMode(World.previousMode);
                                        }
                                        break;
                                    }
                                    // Mode 7 keeps running updatePlayer under the cinematic flag.
                                    if (World.mode == 7) {
                                        self.updatePlayer();
                                        World.cinematic = true;
                                    }
                                    break;
                                case 6:
                                    if (!self.animationPaused) {
                                        self.animation.update(Engine.frameTime);
                                    }
                                    // States 3 and 4 keep their facing. States 2, 9, 3, 21 and 4
                                    // also ignore hits.
                                    if (self.state != 3 && self.state != 4) {
                                        self.faceTarget();
                                    }
                                    if (!self.frozen && !self.inactive) {
                                        if (self.state != 2 && self.state != 9 && self.state != 3 && self.state != 21 && self.state != 4
                                                && self.checkHit(1)) {
                                            int count = 3;
                                            int size = 50;
                                            int effect = 2011;
                                            Actor hit = self;
                                            // A hit spawns effect 2011 with 50 and 3 as its size
                                            // and count.
                                            self.spawnEffect(effect, size, count);
                                        }
                                        self.updateAi();
                                    }
                                    break;
                                case 8:
                                    if (!self.frozen) {
                                        self.updatePlatform();
                                    }
                                    break;
                                case 12:
                                    if (!self.animationPaused) {
                                        self.animation.update(Engine.frameTime);
                                    }
                                    if (!self.frozen && !self.inactive) {
                                        Actor entity = self;
                                        boolean finished = self.animation.isFinished();
                                        switch (entity.state) {
                                            case 0:
                                                {
                                                    // While idle, a hit starts the explosion with effect
                                                    // 2011; otherwise the object keeps facing its
                                                    // target.
                                                    if (entity.checkHit(1)) {
                                                        entity.explode(2011);
                                                        break;
                                                    }
                                                    entity.faceTarget();
                                                    entity.animation.play(entity.params[0], 1);
                                                    break;
                                                }
                                            case 1:
                                                if (finished) {
                                                    entity.setState(0);
                                                    entity.animation.play(entity.params[0], 1);
                                                }
                                                break;
                                            case 2:
                                                if (finished) {
                                                    // When the break animation ends, the object emits a
                                                    // signal and spawns Engine.random(3, 6) debris
                                                    // pieces. It also sends a hit notice to its parent
                                                    // when that parent is tracked.
                                                    entity.emitSignal(5, true, entity.params[3]);
                                                    int[] pieces;
                                                    // params[4] and params[5] hold piece ids one above
                                                    // what spawnDebris receives. A params[5] of 0 or
                                                    // less means a single piece type.
                                                    if (entity.params[5] > 0) {
                                                        pieces = new int[]{entity.params[4] - 1, entity.params[5] - 1};
                                                    } else {
                                                        pieces = new int[]{entity.params[4] - 1};
                                                    }
                                                    entity.spawnDebris(Engine.random(3, 6), entity.params[3], pieces);
                                                    if (entity.parent != null && entity.parent.tracked) {
                                                        entity.parent.notifyHit(entity.params[2], entity.x, entity.y, entity.params[3]);
                                                    }
                                                    entity.setState(3);
                                                    // The remains play animation params[0] + 3 for 6000
                                                    // time units, then the object is marked for removal.
                                                    entity.animation.play(entity.params[0] + 3, 1);
                                                    entity.countdown = 6000;
                                                }
                                                break;
                                            case 3:
                                                if (entity.countdown <= 0) {
                                                    entity.kind = -1;
                                                    break;
                                                }
                                                entity.countdown -= Engine.frameTime;
                                                break;
                                            default:
                                                break;
                                        }
                                        // Variant 15 shows bubble 60 at most once per 3000 ms of
                                        // wall-clock time, when the current animation value is 0
                                        // and the player is within 120 pixels. lastSoundTime
                                        // starts at 0, so the first chance fires at once. The
                                        // clock restarts even when the player is too far away.
                                        if (self.variant == 15 && System.currentTimeMillis() - self.lastSoundTime > 3000L
                                                && self.animation.current() == 0) {
                                            self.lastSoundTime = System.currentTimeMillis();
                                            int dist;
                                            if ((dist = distance(self.x, self.y, World.player.x, World.player.y)) >> 8 <= 120) {
                                                self.showBubble(60, 0);
                                            }
                                        }
                                    }
                                    break;
                                case 13:
                                    if (!self.animationPaused) {
                                        self.animation.update(Engine.frameTime);
                                    }
                                    if (!self.frozen && !self.inactive) {
                                        Actor entity = self;
                                        // An active crate never keeps a y below 0.
                                        if (self.y < 0) {
                                            entity.y = 0;
                                        }
                                        // Only states 0 and 9 leave this switch with a plain break
                                        // and reach the countdown below. Every other state breaks
                                        // kindSwitch, so the countdown neither ticks nor expires
                                        // while the crate is held, thrown, bouncing, sliding or
                                        // inactive.
                                        switch (entity.state) {
                                            case 0:
                                                break;
                                            case 2:
                                                // The drop waits for actionTimer to run out and for
                                                // the player to leave state 15. The timer keeps
                                                // falling below zero meanwhile.
                                                if (entity.actionTimer <= 0 && World.player.state != 15) {
                                                    if (entity.grabber == World.player) {
                                                        // Facing 0 places the crate 24 pixels (24 << 8) left
                                                        // of the grabber and facing 1 places it to the
                                                        // right, matching where case 39 holds it.
                                                        if (entity.grabber.facing == 0) {
                                                            int grabX = entity.grabber.x;
                                                            int offset = 24;
                                                            entity.x = grabX - (24 << 8);
                                                        } else {
                                                            int grabX = entity.grabber.x;
                                                            int offset = 24;
                                                            entity.x = grabX + (24 << 8);
                                                        }
                                                    } else {
                                                        entity.x = entity.grabber.x;
                                                    }
                                                    entity.drop();
                                                    entity.setState(14);
                                                    World.player.carried = null;
                                                }
                                                entity.actionTimer -= Engine.frameTime;
                                                break kindSwitch;
                                            case 3:
                                                entity.x += entity.velocityX * Engine.frameTime >> 10;
                                                entity.y += entity.velocityY * Engine.frameTime >> 10;
                                                entity.altitude += (entity.verticalSpeed << 4) * Engine.frameTime >> 10;
                                                if (entity.altitude > 0) {
                                                    entity.verticalSpeed -= (GameConstants.GRAVITY << 4) * Engine.frameTime >> 10;
                                                    break kindSwitch;
                                                }
                                                // Only the landing frame sets state 12 and the 2000
                                                // countdown. State 12 itself never ticks that
                                                // countdown.
                                                entity.velocityX = 0;
                                                entity.verticalSpeed = 0;
                                                entity.altitude = 0;
                                                entity.setState(12);
                                                if (entity.animation.current() != 134 && entity.animation.current() != 135) {
                                                    World.playSound(0, 36, false);
                                                    entity.animation.play(entity.params[0] + 2, 1);
                                                } else {
                                                    entity.finishLanding();
                                                }
                                                entity.countdown = 2000;
                                                break kindSwitch;
                                            case 5:
                                                if (entity.delay > 0) {
                                                    entity.delay -= Engine.frameTime;
                                                    break kindSwitch;
                                                }
                                                entity.altitude += (entity.verticalSpeed << 4) * Engine.frameTime >> 10;
                                                if (entity.altitude > 0) {
                                                    entity.verticalSpeed -= (GameConstants.GRAVITY << 4) * Engine.frameTime >> 10;
                                                } else {
                                                    // Each landing keeps a quarter of the horizontal
                                                    // speed; 800 becomes 200.
                                                    entity.velocityX /= 4;
                                                    // A hard landing makes it bounce away
                                                    if (-entity.verticalSpeed > GameConstants.BOUNCE_THRESHOLD && World.player.state != 101 && World.player.state != 131) {
                                                        // Altitude 1 keeps the crate airborne, so the
                                                        // altitude == 0 check below does not end the bounce.
                                                        // The rebound keeps a quarter of the landing speed:
                                                        // -2000 >> 2 = -500 becomes 500 upward.
                                                        entity.altitude = 1;
                                                        entity.verticalSpeed = MathUtil.abs(entity.verticalSpeed >> 2);
                                                        entity.state = 10;
                                                        // Each axis gets a random sign and a random extra
                                                        // amount on top of BOUNCE_SPEED.
                                                        entity.velocityX = (GameConstants.BOUNCE_SPEED + Engine.random(0, GameConstants.BOUNCE_SPREAD_X)) * (Engine.random(0, 2) == 0 ? 1 : -1);
                                                        entity.velocityY = (GameConstants.BOUNCE_SPEED + Engine.random(0, GameConstants.BOUNCE_SPREAD_Y)) * (Engine.random(0, 2) == 0 ? 1 : -1);
                                                        World.playSound(0, 7, false);
                                                    } else {
                                                        entity.verticalSpeed = 0;
                                                        entity.altitude = 0;
                                                    }
                                                }
                                                if (entity.altitude == 0) {
                                                    entity.countdown = 9000;
                                                    entity.setState(0);
                                                }
                                                // A blocked crate goes to state 9, overriding a
                                                // landing made in the same frame. When the current
                                                // animation is 134 or 135, finishLanding runs
                                                // instead of the params[0] + 2 animation.
                                                if (entity.isBlocked()) {
                                                    entity.setState(9);
                                                    if (entity.animation.current() != 134 && entity.animation.current() != 135) {
                                                        entity.animation.play(entity.params[0] + 2, 1);
                                                    } else {
                                                        entity.finishLanding();
                                                    }
                                                    entity.countdown = 2000;
                                                }
                                                break kindSwitch;
                                            case 6:
                                                if (entity.animation.isFinished()) {
                                                    entity.kind = -1;
                                                }
                                                break kindSwitch;
                                            case 9:
                                                entity.altitude += (entity.verticalSpeed << 4) * Engine.frameTime >> 10;
                                                if (entity.altitude > 0) {
                                                    entity.verticalSpeed -= (GameConstants.GRAVITY << 4) * Engine.frameTime >> 10;
                                                    break;
                                                }
                                                if (entity.altitude < 0) {
                                                    entity.altitude = 0;
                                                }
                                                break;
                                            case 10:
                                                entity.x += entity.velocityX * Engine.frameTime >> 10;
                                                entity.y += entity.velocityY * Engine.frameTime >> 10;
                                                entity.altitude += (entity.verticalSpeed << 4) * Engine.frameTime >> 10;
                                                if (entity.altitude > 0) {
                                                    entity.verticalSpeed -= (GameConstants.GRAVITY << 4) * Engine.frameTime >> 10;
                                                } else {
                                                    entity.velocityX /= 4;
                                                    entity.verticalSpeed = 0;
                                                    entity.altitude = 0;
                                                }
                                                if (entity.altitude == 0) {
                                                    // 9999 works as a marker: a crate arriving at this
                                                    // landing with that countdown gets the short 500
                                                    // lifetime instead of 9000.
                                                    if (entity.countdown == 9999) {
                                                        entity.countdown = 500;
                                                    } else {
                                                        entity.countdown = 9000;
                                                    }
                                                    entity.setState(0);
                                                }
                                                break kindSwitch;
                                            case 12:
                                                if (entity.actionTimer <= 0) {
                                                    entity.drop();
                                                    entity.setState(14);
                                                }
                                                entity.actionTimer -= Engine.frameTime;
                                                break kindSwitch;
                                            case 13:
                                                entity.x += entity.velocityX * Engine.frameTime >> 10;
                                                entity.y += entity.velocityY * Engine.frameTime >> 10;
                                                if (entity.isBlocked()) {
                                                    entity.countdown = 0;
                                                }
                                                break kindSwitch;
                                            case 14:
                                                // Once inactive, the whole state switch is skipped
                                                // on later frames until something clears inactive,
                                                // as case 39 does when the crate is lifted again.
                                                entity.inactive = true;
                                                break kindSwitch;
                                            default:
                                                break kindSwitch;
                                        }
                                        // Removal needs the countdown strictly below zero.
                                        // Starting from 9000 with a frame time of 40, the crate is
                                        // marked on the 227th ticked frame, when the countdown
                                        // reads -40.
                                        if (entity.countdown < 0) {
                                            entity.kind = -1;
                                            break;
                                        }
                                        entity.countdown -= Engine.frameTime;
                                    }
                                    break;
                                case 19:
                                    if (self.id == 31) {}
                                    break;
                                case 24:
                                    {
                                        if (!self.animationPaused) {
                                            self.animation.update(Engine.frameTime);
                                        }
                                        Actor entity = self;
                                        switch (self.state) {
                                            case 0:
                                                // A pickup with params[2] == 0 starts its 4000
                                                // timeout on a frame where isOnGround holds while
                                                // altitude is still above 0.
                                                if (entity.params[2] == 0 && entity.altitude > 0 && entity.isOnGround()) {
                                                    entity.countdown = 4000;
                                                }
                                                // Pickups with params[2] != 0 can be collected in
                                                // the air. Others need altitude 0 or at least one
                                                // landing.
                                                if (entity.params[2] != 0 || entity.altitude == 0 || entity.landings > 0) {
                                                    Actor pickup = entity;
                                                    boolean touching;
                                                    if (World.player.health <= 0) {
                                                        touching = false;
                                                    } else if (pickup.inactive) {
                                                        touching = false;
                                                    } else {
                                                        boolean overlap;
                                                        // For params[2] == 0 outside player state 131, the
                                                        // pickup is tested against the player's hit box;
                                                        // otherwise against the body box.
                                                        if (pickup.params[2] == 0 && pickup.params[2] == 0 && World.player.state != 131) {
                                                            overlap = intersects(pickup.getBodyBox(), World.player.getHitBox());
                                                        } else {
                                                            overlap = intersects(pickup.getBodyBox(), World.player.getBodyBox());
                                                        }
                                                        touching = overlap;
                                                    }
                                                    if (touching) {
                                                        Actor collected = entity;
                                                        entity.setState(1);
                                                        switch (collected.params[1]) {
                                                            case 0:
                                                                // Health gains 2 and is clamped to maxHealth.
                                                                World.player.health += 2;
                                                                if (World.player.health > World.player.maxHealth) {
                                                                    World.player.health = World.player.maxHealth;
                                                                }
                                                                World.playSound(0, 23, false);
                                                                break;
                                                            // Coin types only play a sound here. Coins are
                                                            // credited when the icon reaches its counter in
                                                            // state 3.
                                                            case 3:
                                                            case 6:
                                                            case 7:
                                                                World.playSound(0, 23, false);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        // No message is shown when params[3] is -1 or 65535.
                                                        if (collected.params[3] != -1 && collected.params[3] != 65535) {
                                                            World.showMessage(100, collected.params[4], collected.params[3], -1, -1);
                                                        }
                                                    }
                                                }
                                                // The timeout only runs in world mode 0. It marks
                                                // the pickup for removal on the frame it reaches 0
                                                // or below.
                                                if (entity.countdown > 0 && World.mode == 0) {
                                                    entity.countdown -= Engine.frameTime;
                                                    if (entity.countdown <= 0) {
                                                        new StringBuffer().append(entity.id).append(" timed out");
                                                        entity.kind = -1;
                                                    }
                                                }
                                                break;
                                            // States 1 and 2 each take one frame before the flight
                                            // starts.
                                            case 1:
                                                entity.state = 2;
                                                break;
                                            case 2:
                                                // Only health (type 0) and coin types (3, 6, 7) fly
                                                // to a counter; other types vanish at once.
                                                if (entity.params[1] != 3 && entity.params[1] != 0 && entity.params[1] != 6
                                                        && entity.params[1] != 7) {
                                                    entity.kind = -1;
                                                    break;
                                                }
                                                entity.state = 3;
                                                break;
                                            case 3:
                                                {
                                                    // Altitude is folded into screenY once, and the
                                                    // flight then ignores it. Altitude 2560 raises the
                                                    // start by 10 pixels.
                                                    if (entity.altitude > 0) {
                                                        int lift;
                                                        entity.screenY -= (lift = entity.altitude) >> 8;
                                                        entity.altitude = 0;
                                                    }
                                                    // Fly the collected item towards its counter on screen
                                                    int destX = 0;
                                                    int destY = 0;
                                                    switch (entity.params[1]) {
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
                                                    int dx = destX - entity.screenX;
                                                    int dy = destY - entity.screenY;
                                                    int distanceSum = MathUtil.abs(dx) + MathUtil.abs(dy);
                                                    // Arrival is when both axes are within 31 pixels.
                                                    // Whenever the division below runs, one axis is at
                                                    // least 31 away, so distanceSum is never 0 there.
                                                    if (MathUtil.abs(dx) < 31 && MathUtil.abs(dy) < 31) {
                                                        switch (entity.params[1]) {
                                                            case 3:
                                                            case 6:
                                                            case 7:
                                                                // Each coin pickup adds 75, then World.progress sets
                                                                // the cap. Below 100 the meter resets to 0, below
                                                                // 200 it caps at 1000, below 300 at 2000, otherwise
                                                                // at 3000. A cap only applies when the meter exceeds
                                                                // it: progress 250 with meter 1500 keeps 1500.
                                                                bonusMeter += 75;
                                                                if (World.progress < 100) {
                                                                    bonusMeter = 0;
                                                                } else if (bonusMeter > 1000 && World.progress < 200) {
                                                                    bonusMeter = 1000;
                                                                } else if (bonusMeter > 2000 && World.progress < 300) {
                                                                    bonusMeter = 2000;
                                                                } else if (bonusMeter > 3000) {
                                                                    bonusMeter = 3000;
                                                                }
                                                                // Type 7 is worth 1 coin, type 3 is worth 10 and
                                                                // type 6 is worth 100. The total saturates at 999.
                                                                if (7 == entity.params[1]) {
                                                                    World.coins++;
                                                                } else if (3 == entity.params[1]) {
                                                                    World.coins += 10;
                                                                } else if (6 == entity.params[1]) {
                                                                    World.coins += 100;
                                                                }
                                                                if (World.coins > 999) {
                                                                    World.coins = 999;
                                                                }
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        entity.kind = -1;
                                                        break;
                                                    }
                                                    // The item moves 30 pixels per frame, split by each
                                                    // axis's share of |dx| + |dy|. dx = 90, dy = -30
                                                    // gives a sum of 120 and a step of +22, -7, since
                                                    // integer division truncates toward zero.
                                                    entity.screenX += dx * 30 / distanceSum;
                                                    entity.screenY += dy * 30 / distanceSum;
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                case 39:
                                    if (!self.animationPaused) {
                                        self.animation.update(Engine.frameTime);
                                    }
                                    if (!self.frozen && !self.inactive) {
                                        Actor entity = self;
                                        Actor crate = findById(self.params[0]);
                                        switch (entity.state) {
                                            // The idle phase runs every frame. The crate whose id
                                            // is in params[0] is held frozen and inactive, with
                                            // params[0] and its animation set to 10.
                                            case 1000:
                                                if (crate != null && crate.kind == 13) {
                                                    crate.frozen = true;
                                                    crate.inactive = true;
                                                    crate.params[0] = 10;
                                                    crate.animation.play(10, -1);
                                                    if (intersects(entity.getBodyBox(), World.player.getBodyBox())) {
                                                        // Without button 11 or 5 held, or while cooldown3 is
                                                        // positive, an overlap only sends event 5 to the
                                                        // player; otherwise the lift starts.
                                                        if (!Engine.isPressed(11) && !Engine.isPressed(5) || cooldown3 > 0) {
                                                            entity.sendEvent(5, -1, World.player);
                                                            break;
                                                        }
                                                        entity.setPhase(1001);
                                                        entity.attachPlayer();
                                                        World.player.changeState(129);
                                                        entity.releaseTrigger();
                                                        break;
                                                    }
                                                    entity.releaseTrigger();
                                                }
                                                break;
                                            // This phase dereferences the crate found in phase
                                            // 1000, which must still exist. The crate becomes the
                                            // player's carried actor once the lift animation ends.
                                            case 1001:
                                                if (entity.animation.isFinished()) {
                                                    entity.setPhase(1002);
                                                    World.player.changeState(13);
                                                    World.player.carried = crate;
                                                    World.player.carried.setState(1);
                                                    World.player.carried.animation.play(World.player.carried.params[0] + 1, 1);
                                                    Actor held = World.player.carried;
                                                    int lift = 32;
                                                    // The crate is held 32 pixels above the current
                                                    // floorHeight. On a 40-pixel platform that is (32 <<
                                                    // 8) + 10240 = 18432.
                                                    held.altitude = (32 << 8) + floorHeight;
                                                    Actor heldAgain = World.player.carried;
                                                    int playerX = World.player.x;
                                                    int shift;
                                                    // Facing 0 puts the crate 24 pixels left of the
                                                    // player; facing 1 puts it 24 pixels right.
                                                    if (World.player.facing == 0) {
                                                        int offset = 24;
                                                        shift = 24 << 8;
                                                    } else {
                                                        int offset = 24;
                                                        shift = -(24 << 8);
                                                    }
                                                    heldAgain.x = playerX - shift;
                                                    World.player.carried.y = World.player.y;
                                                    World.player.carried.inactive = false;
                                                    World.player.carried.frozen = false;
                                                }
                                                break;
                                            case 1002:
                                                // The dispenser returns to idle once the crate is
                                                // dropped (state 14) or bouncing (state 10). The
                                                // crate's state is set to 0 directly, and phase 1000
                                                // freezes it again on the next frame.
                                                if (crate != null && crate.kind == 13 && (crate.state == 14 || crate.state == 10)) {
                                                    crate.state = 0;
                                                    entity.setPhase(1000);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case 46:
                                    if (!self.inactive) {
                                        if (!self.animationPaused) {
                                            self.animation.update(Engine.frameTime);
                                        }
                                        if (self.advance()) {
                                            if (!self.frozen && self.animation.isFinished()) {
                                                self.kind = -1;
                                            }
                                            Actor entity = self;
                                            if ((self.flags & 0x1000) != 0) {
                                                int playerX = World.player.x;
                                                int playerY = World.player.y;
                                                // params[6] limits how many uses still send events,
                                                // and -1 means unlimited. With params[6] == 3,
                                                // events stop once useCount reaches 3.
                                                int canUse = entity.params[6] != -1 && entity.params[6] <= entity.useCount ? 0 : 1;
                                                // params is passed where other calls pass bounds, so
                                                // its leading entries serve as the rectangle.
                                                if (contains(playerX, playerY, entity.params)) {
                                                    Actor lamp = entity;
                                                    // Flag 0x8000 records the highlighted variant, so
                                                    // setVariant only runs when the state changes.
                                                    if ((entity.flags & 0x8000) == 0) {
                                                        lamp.flags |= 0x8000;
                                                        lamp.animation.setVariant(1);
                                                    }
                                                    // used is set by a type-2 trigger zone when button 5
                                                    // or 11 is pressed while this actor is in
                                                    // cachedEntity. After that, this actor releases its
                                                    // trigger instead of sending events until the player
                                                    // leaves.
                                                    if (!entity.used) {
                                                        // The first kind-46 actor to see the player claims
                                                        // cachedEntity; later ones leave it as it is.
                                                        if (cachedEntity == null) {
                                                            cachedEntity = entity;
                                                        }
                                                        if (canUse != 0) {
                                                            entity.sendEvent(5, -1, World.player);
                                                        }
                                                        break;
                                                    }
                                                    entity.releaseTrigger();
                                                    break;
                                                }
                                                Actor lamp = entity;
                                                if ((entity.flags & 0x8000) != 0) {
                                                    lamp.flags &= ~0x8000;
                                                    lamp.animation.setVariant(0);
                                                }
                                                entity.releaseTrigger();
                                                // Leaving clears cachedEntity and used, so the next
                                                // visit counts afresh. useCount is kept.
                                                cachedEntity = null;
                                                entity.used = false;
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
                            // postUpdate is skipped for it.
                            if (self.kind == 24 && self.state == 3) {
                                break skipUpdate;
                            }
                        }
                        self.postUpdate();
                    }
                    // These kinds run their updater after the main switch on every frame, even
                    // when it skipped postUpdate.
                    switch (current.kind) {
                        case -14:
                            current.updateFader(1);
                            break;
                        case -13:
                            current.updateFlash(1);
                            break;
                        case -12:
                            current.updateShaker(1);
                            break;
                        case 38:
                            current.updateSwitch(1);
                            break;
                        case 57:
                            current.updateSpawner(1);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // cooldown counts updateAll calls, not time; a value of 5 lasts five frames.
        if (cooldown > 0) {
            cooldown--;
        }
    }
}
