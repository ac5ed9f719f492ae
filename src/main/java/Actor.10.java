final class Actor implements ScreenBounds, GameConstants, LevelLayout {
    int facing = 0;
    int state;
    Actor owner;
    private Actor target;
    int id;
    boolean dead = false;
    boolean hidden = false;
    boolean flagged = false;
    int depth = 0;
    int kind;
    int posX;
    int posY;
    private int animOffset;
    int screenX;
    int screenY;
    private boolean blocked;
    private static Actor lastTouched;
    int flags;
    int[] stats;
    int[] bounds;
    public Animation sprite;
    private int spriteId = -1;
    int level = 0;
    private int fallTimer = 0;
    int mode = 0;
    static int activeCount;
    private static boolean[] sharedFlags = null;
    private static int[] sharedValues = null;
    private boolean active = true;
    private static boolean loaded;
    static boolean frozen;
    static int savedX;
    static int savedY;
    static Actor savedActor;
    static Actor currentCheckpoint;
    private static boolean pending;
    private static boolean resetPending = false;
    Actor partner;
    private static boolean spawnBlocked = false;
    private boolean grounded;
    private boolean turning;
    private static boolean suspended;
    private int attackStep;
    int counter2;
    private static int chaseRangeX;
    private static int attackRangeY;
    private static int rightMargin;
    private static int leftMargin;
    private static int[] idleAnimations;
    private static int gravityX;
    private static int gravityY;
    private static int frictionY;
    private boolean airborne;
    private int invincibleTimer;
    public static Animation defaultSprite;
    private static Actor specialActor;
    public static Actor specialCaster;
    public static Actor player;
    public static int debugFlag;
    private static int kills;
    private static Animation cursorSprite;

    private void updateGunner(final int event) {
        switch (state) {
            case 0:
                if (event == 0) {
                    faceTowards(GameView.hero);
                    playAnimation(2, -1);
                    counter2 = 0;
                }
                if (event == 1) {
                    counter2 += GameUtil.frameTime;
                    if (counter2 >= 500) {
                        setState(4);
                    }
                }
                return;
            case 1:
                if (event == 0) {
                    faceTowards(GameView.hero);
                    playAnimation(idleAnimations[0], 1);
                }
                if (event == 1 && (sprite.isFinished() || sprite.currentFrame() < 0)) {
                    final int pick = GameUtil.random(0, idleAnimations.length);
                    faceTowards(GameView.hero);
                    playAnimation(idleAnimations[pick], 1);
                }
                return;
            case 2:
                if (event == 0) {
                    faceTowards(GameView.hero);
                }
                if (event == 1 && sprite.isFinished()) {
                    setState(1);
                }
                return;
            case 3:
                if (event == 0) {
                    faceTowards(GameView.hero);
                    playAnimation(18, 1);
                }
                if (event == 1 && sprite.isFinished()) {
                    // jump to the side of the level that is farther away
                    posX = posX - GameView.levelLeft > GameView.levelRight - rightMargin - posX
                            ? GameView.levelLeft + leftMargin
                            : GameView.levelRight - rightMargin;
                    // Matching the hero's row satisfies the vertical check in state 4, so it can
                    // fire without a vertical approach.
                    posY = GameView.hero.posY;
                    refreshPosition();
                    setState(4);
                }
                return;
            case 4:
                if (event == 0) {
                    faceTowards(GameView.hero);
                    playAnimation(4, -1);
                }
                if (event == 1) {
                    // Stays only while outside chaseRangeX of the hero and within 5 units of the
                    // margin lines; too close or too far out sends it to state 3 to reposition.
                    // Positions carry 8 fractional bits, so 5 << 8 is 5 units.
                    if (posX < GameView.hero.posX - chaseRangeX || posX > GameView.hero.posX + chaseRangeX) {
                        if (posX > GameView.levelLeft + leftMargin - (5 << 8)) {
                            if (posX < GameView.levelRight - rightMargin + (5 << 8)) {
                                // Vertically it must sit between the hero's row and 20 units below
                                // it; otherwise it steps 10 units per tick toward the hero's posY.
                                if (posY >= GameView.hero.posY) {
                                    if (posY <= GameView.hero.posY + (20 << 8)) {
                                        // More than 35 pixels off screen it waits in state 4
                                        // without moving. With shots left in stats[7] it fires in
                                        // state 5, otherwise it reloads through states 11 and 12.
                                        if (screenX > -35 && screenX < GameUtil.screenWidth() + 35) {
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
                                final int diff = GameView.hero.posY - posY;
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
                    faceTowards(GameView.hero);
                    playAnimation(0, 1);
                    counter2 = 0;
                }
                if (event == 1) {
                    counter2++;
                    // The shot is spawned once, on the 25th tick, and uses one of the stats[7]
                    // shots.
                    if (counter2 == 25) {
                        spawnChild(60, 0);
                        stats[7]--;
                    }
                    if (sprite.isFinished()) {
                        setState(4);
                    }
                }
                return;
            case 6:
                if (event == 0) {
                    faceTowards(GameView.hero);
                    counter2 = 0;
                }
                if (event == 3) {
                    // Releases the shared special only if this actor still holds it.
                    cancelSpecial();
                }
                if (event == 1) {
                    // Called every tick; only the first call claims the shared special and sets
                    // its animation.
                    requestSpecial(5, -1, this);
                    counter2 += GameUtil.frameTime;
                    // Holds the special until 6000 of frameTime have accumulated.
                    if (counter2 >= 6000) {
                        setState(4);
                    }
                }
                return;
            case 7:
                if (event == 0) {
                    faceTowards(GameView.hero);
                    playAnimation(24, 1);
                    counter2 = 0;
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
                    faceTowards(GameView.hero);
                    playAnimation(20, 1);
                    counter2 = 0;
                }
                if (event == 1) {
                    if (sprite.isFinished()) {
                        setState(9);
                        return;
                    }
                    counter2++;
                    final int step = facing == 1 ? -(10 << 8) : 10 << 8;
                    final int previousX = posX;
                    // The dash moves 10 units per tick only on ticks 1 to 9, then holds position
                    // until the animation ends.
                    if (counter2 < 10) {
                        posX += step;
                    }
                    // Clamps to the level edges only when a level is loaded; a blocked position
                    // reverts to the x before this tick's step.
                    if (GameView.currentLevel != null) {
                        if (posX > GameView.levelRight) {
                            posX = GameView.levelRight;
                        } else if (posX < GameView.levelLeft) {
                            posX = GameView.levelLeft;
                        }
                    }
                    if (!canMoveTo(posX, posY, false)) {
                        posX = previousX;
                    }
                }
                return;
            case 9:
                if (event == 0) {
                    playAnimation(30, 1);
                    counter2 = 0;
                }
                if (event == 1 && sprite.isFinished()) {
                    setState(4);
                }
                return;
            case 10:
                if (event == 0) {
                    faceTowards(GameView.hero);
                    playAnimation(26, 1);
                    for (int i = 0; i < 40; i++) {
                        // allowBonus is false, so all 40 drops are type 7 and none counts as a
                        // bonus.
                        spawnDrop(true, 0, false);
                    }
                    counter2 = 0;
                    attackStep = 0;
                }
                if (event == 1) {
                    GameView.triggerEvent(100, 1, stats[6], -1, -1);
                    counter2++;
                    final int step = facing == 1 ? -(10 << 8) : 10 << 8;
                    final int previousX = posX;
                    if (counter2 < 10) {
                        posX += step;
                    }
                    if (GameView.currentLevel != null) {
                        if (posX > GameView.levelRight) {
                            posX = GameView.levelRight;
                        } else if (posX < GameView.levelLeft) {
                            posX = GameView.levelLeft;
                        }
                    }
                    if (!canMoveTo(posX, posY, false)) {
                        posX = previousX;
                    }
                }
                return;
            case 11:
                if (event == 0) {
                    faceTowards(GameView.hero);
                    playAnimation(10, 1);
                }
                if (event == 1 && screenX >= 0 && screenX <= GameUtil.screenWidth()
                        && posY >= GameView.hero.posY - attackRangeY && posY <= GameView.hero.posY + attackRangeY) {
                    setState(12);
                }
                return;
            case 12:
                if (event == 0) {
                    faceTowards(GameView.hero);
                    playAnimation(12, 1);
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
        final int roll = GameUtil.random(0, 100);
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
        item.animOffset = 10;
        item.dead = false;
        item.level = itemType;
        item.stats = new int[5];
        item.stats[0] = item.level;
        item.stats[2] = 0;
        item.hidden = false;
        item.stats[1] = itemType;
        item.id = GameView.nextActorId++;
        item.posX = x;
        // The item starts height above y and keeps height as its depth.
        item.posY = y + height;
        item.depth = height;
        item.launch(-20, 20, 30, GameConstants.itemFriction);
        item.prepare();
        registerActor(item, 0);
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
                            if (GameView.hero.state != 14 && GameView.hero.state != 19) {
                                // Passes the horizontal midpoint of bounds[0] and bounds[2]; +
                                // binds tighter than >>, so bounds 100 and 300 give 200. The event
                                // is skipped while the hero is in state 14 or 19, and since 0x8000
                                // is already set it does not retry until released.
                                GameView.triggerEvent(stats[6], bounds[2] + bounds[0] >> 1, stats[8], stats[9], -1);
                                gravityX = bounds[0] - LayoutConfig.gapSmall;
                                gravityY = bounds[3] + LayoutConfig.gapLarge;
                                return;
                            }
                            return;
                        case 170:
                            GameView.triggerEvent(stats[6], stats[10], -1, -1, -1);
                            return;
                        default:
                            GameView.triggerEvent(stats[6], stats[7], stats[8], stats[9], -1);
                            return;
                    }
                }
                new StringBuffer().append("Execute Action Trigger Event for ID = ").append(stats[5]);
                GameView.triggerActorEvent(stats[5], stats[6], stats[7], stats[8]);
                return;
            case 9:
                new StringBuffer().append("DAMAGE TRIGGER! (").append(stats[7]).append(")");
                GameView.hero.detachPartner(false);
                GameView.hero.takeDamage(stats[7]);
                return;
            case 14:
                // Enters the pit once: inPit and state 101 keep this from repeating, and a partner
                // not in state 3 or 6 is pushed down 10 units and detached first.
                if (!GameView.inPit && GameView.hero.state != 101 && GameView.hero.depth <= 0) {
                    GameView.inPit = true;
                    GameView.hero.enterState(101);
                    GameView.hero.depth = 5 << 8;
                    if (GameView.hero.partner != null && GameView.hero.partner.state != 3 && GameView.hero.partner.state != 6) {
                        GameView.hero.partner.posY += 10 << 8;
                        GameView.hero.detachPartner(false);
                    }
                    GameView.hero.posY -= 10 << 8;
                    return;
                }
                // When the hero cannot enter, the latch stays set, so the trigger waits for
                // release before trying again.
                break;
            case 15:
                // Only leaves a pit that case 14 entered; the exit point becomes the saved
                // position and savedActor takes currentCheckpoint.
                if (GameView.inPit && GameView.hero.state == 101) {
                    GameView.hero.resetMove();
                    GameView.hero.posY = bounds[1];
                    GameView.hero.enterState(5);
                    savedX = GameView.hero.posX;
                    savedY = GameView.hero.posY;
                    GameView.triggerEvent(129, stats[7], -1, -1, -1);
                    savedActor = currentCheckpoint;
                    GameView.hero.depth = 1 << 8;
                    GameView.inPit = false;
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
                // A debugFlag of 2 is kept; any other value is reset to 0.
                if (debugFlag != 2) {
                    debugFlag = 0;
                }
                break;
            default:
                break;
        }
        final Actor origin;
        // A kind 38 actor named by stats[5] is sent command 21 when the trigger releases.
        if (stats[5] > 0 && (origin = findActor(stats[5], 0)) != null) {
            switch (origin.kind) {
                case 38:
                    origin.onCommand(21, 0, 0);
                    break;
                default:
                    break;
            }
        }
    }

    private void updateTransit(final int event) {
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
                    sprite.draw();
                }
                return;
            case 1:
                if (event == 0) {
                    sprite.setAnimation((stats[0] << 1) + 2, -1);
                }
                if (event == 2) {
                    sprite.setPosition(screenX, screenY);
                    sprite.setFrame(0);
                    sprite.draw();
                }
                return;
            case 2:
                if (event == 0) {
                    sprite.setAnimation((stats[0] << 1) + 3, -1);
                }
                if (event == 2) {
                    sprite.setPosition(screenX, screenY);
                    sprite.draw();
                }
                return;
            case 3:
                if (event == 0) {
                    sprite.setAnimation((stats[0] << 1) + 2, 1);
                    final int steps = sprite.frameCount() << 1;
                    // Splits the remaining distance into steps equal parts; with 1000 to go and 4
                    // frames, steps is 8 and each tick adds 125. Integer division drops the
                    // remainder, which state 4 covers by snapping to stats[4], stats[5]. A zero
                    // frame count throws ArithmeticException.
                    stats[2] = (stats[4] - posX) / steps;
                    stats[3] = (stats[5] - posY) / steps;
                }
                if (event == 1) {
                    final int steps = sprite.frameCount() << 1;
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
                    sprite.draw();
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
                    sprite.setFrame(sprite.frameCount() - 1);
                    sprite.draw();
                }
                break;
            default:
                break;
        }
    }

    private void enemyRainBurst(final int total, final int spacing, final int[] ids) {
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
            e.level = GameUtil.random(0, GameView.spriteSheets[14].animationCount());
            e.animOffset = 10;
            e.dead = false;
            e.hidden = false;
            e.id = GameView.nextActorId++;
            e.posX = posX + (GameUtil.random(-10, 10) << 8);
            e.posY = spacing + posY + (GameUtil.random(-10, 10) << 8);
            e.depth = spacing;
            e.state = -1;
            e.fallTimer = rainId;
            e.launch(-100, 100, 20, frictionY);
            if (e.sprite == null) {
                e.createSprite();
            }
            e.sprite.selectAnimation(rainId);
            e.setState(0);
            registerActor(e, 0);

            spawned++;
            withinGroup++;
        }
    }

    private void updateTimedPickup(final int event) {
        switch (state) {
            case 0:
                if (event == 1) {
                    sprite.update(GameUtil.frameTime);
                    if (updateMotion()) {
                        // 200 of frameTime before the pickup expires; the countdown pauses while
                        // overlayState is not 0.
                        counter2 = 200;
                        setState(1);
                    }
                }
                if (event == 2) {
                    sprite.setPosition(screenX, screenY - (depth >> 8));
                    sprite.draw();
                }
                return;
            case 1:
                if (event == 1 && counter2 > 0 && GameView.overlayState == 0) {
                    counter2 -= GameUtil.frameTime;
                    if (counter2 <= 0) {
                        new StringBuffer().append(id).append(" timed out");
                        kind = -1;
                    }
                }
                // blinks while the timer runs low
                if (event == 2 && (counter2 == 0
                        || counter2 > 1000
                        || MathUtils.isBlinkFast()
                        || GameView.overlayState != 0
                        || GameView.gameMode != 14)) {
                    sprite.setPosition(screenX, screenY);
                    sprite.setFrame(0);
                    sprite.draw();
                }
                break;
            default:
                break;
        }
    }

    private void requestSpecial(final int p1, final int p2, final Actor caster) {
        // Any other holder is replaced; a repeat call from the holder keeps the running animation
        // and only advances it.
        if (!equals(specialActor)) {
            specialActor = this;
            specialCaster = caster;
            defaultSprite.setAnimation(p1, p2);
        }
        defaultSprite.update(GameUtil.frameTime);
    }

    private void cancelSpecial() {
        if (equals(specialActor)) {
            specialActor = null;
            specialCaster = null;
            defaultSprite.reset();
            defaultSprite.setImage(GameView.spriteSheets[10]);
        }
    }

    private void handleInput(final int event) {
        if (event == 4) {
            spriteId = 268435466;
            level = stats[5];
            // Maps the level to a key offset: up to 9 keeps its value, 10 becomes 16 and above 10
            // becomes -1, so level 10 expects key 22 and level 11 expects key 5.
            invincibleTimer = level <= 9 ? level : level == 10 ? 16 : -1;
        }
        if (event == 5) {
            if (sprite == null) {
                createSprite();
            }
            state = -1;
            dead = true;
            airborne = false;
        }
        if (event == 1 && !airborne && !dead) {
            final int key = GameUtil.pressedKey();
            if (key != -1) {
                // Any matching key sets airborne, which stops both input checks and drawing for
                // this actor.
                if (key == 6 + invincibleTimer
                        || (invincibleTimer == 2 && key == 1)
                        || (invincibleTimer == 6 && key == 4)
                        || (invincibleTimer == 4 && key == 3)
                        || (invincibleTimer == 8 && key == 2)
                        || (invincibleTimer == 5 && key == 5)) {
                    airborne = true;
                }
            }
        }
        if (event == 2 && !airborne && !dead && sprite != null) {
            sprite.update(GameUtil.frameTime);
            if (stats[6] == 1) {
                // With stats[6] == 1 the sprite follows the hero, 80 pixels above it.
                sprite.setPosition(GameView.hero.screenX, GameView.hero.screenY - 80);
            }
            else {
                sprite.setPosition(screenX, screenY);
            }
            sprite.draw();
        }
    }

    public static void createCursor() {
        // Replaces the shared player and cursor sprite; each call registers another actor.
        player = new Actor();
        player.kind = -14;
        player.spriteId = 268435461;
        player.level = 33;
        player.animOffset = 20;
        player.dead = false;
        player.hidden = false;
        player.id = GameView.nextActorId++;
        registerActor(player, 0);
        cursorSprite = new Animation(GameView.spriteSheets[5], 0, 0);
        cursorSprite.setAnimation(34, -1);
    }

    private void handleModeEvent(final int event) {
        if (event == 5) {
            if (sprite == null) {
                createSprite();
            }
            posX = GameView.hero.posX;
            // 25 units above the hero, at 256 per unit.
            posY = GameView.hero.posY - 25 * 256;
            debugFlag = 0;
            kills = 0;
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
}
