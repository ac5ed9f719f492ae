final class Actor implements ScreenBounds, GameConstants, LevelLayout {

    /** Type of the actor */
    int kind;

    /** Position in fixed point (8 fractional bits) */
    int posX, posY;

    /** Screen position */
    int screenX, screenY;

    boolean dead = false;

    boolean hidden = false;

    boolean hidden2 = false;

    /** Current state of the actor's state machine */
    int state;

    /** Default animation of this actor's sprite */
    int level = 0;

    /** Stats array */
    int[] stats;

    /** Animation sprite for this actor */
    public Animation sprite;

    /** Remaining health points */
    int health;

    Actor next;

    private Actor owner;

    int[] bounds;

    /** Height above the ground in fixed point */
    int depth = 0;

    /** Vertical speed while airborne */
    private int counter = 0;

    private Actor leader = null;

    private boolean active;

    private static Actor cachedEntity;

    private static boolean hasSelection;

    private static UnitType[] animations = null;

    private static boolean[] loaded = null;

    private static boolean[] blockedRows = null;

    private static boolean[] activeFlags = null;

    private static int[] cachedPath = null;

    static int[][] mapBits = null;

    private static boolean debugMode = false;

    private static Actor currentSprite = null;

    static boolean paused;

    private static int cooldown3 = -1;

    private static boolean soundOn;

    static boolean alarm;

    private int moveX;

    private int bonusVelX;

    private boolean actionDone;

    private static boolean bonusOn;

    private static boolean canBlock;

    private static boolean canAttackFromBack;

    private static int[][] frameTable;

    public static Animation defaultSprite;

    public static Actor cursorActor;

    private static ObjectList effects;

    private static ObjectList path;

    private static int minX;

    private static int minY;

    private static int mapX;

    private static int mapY;

    private static Actor hubEntity;

    private static int minZ;

    private boolean arrived;

    private static int[][] frameOffsets;

    public static int debugFlag;

    private static int kills;

    private boolean attackLocked = false;

    private static int fallLimit;

    private int bounces;

    private ObjectList children;

    private int[] bounds2;

    private static ObjectList emptyCache;

    private int columnIndex;

    private int columnCount;

    public static boolean fullMode;

    private void computeState(int scope) {
        switch (state) {
        case 0:
            switch (scope) {
            case 2:
                if (debugFlag == 1) {
                    int angleSteps =
                            Stage.sprites[10].getFrameCount(0);
                    int animation = Game.iGlobal % angleSteps;
                    Stage.sprites[10].draw(Game.iCanvas,
                            0,
                            animation,
                            Stage.player.screenX,
                            Stage.player.screenY - 80,
                            0);
                }
                break;

            case 1:
                // The selection opens only while the player is idle (state 0) and cooldown3 has
                // run out.
                if (Game.keyJustPressed(6)) {
                    if (Stage.player.state == 0 && cooldown3 <= 0) {
                        Stage.player.enterState(126);
                        setState(1);
                    }
                }
                break;
            }
            break;

        case 1:
            if (scope == 0) {
                posX = Stage.player.posX;
                // The cursor starts 25 pixels above the player. mapX and mapY hold screen
                // coordinates, while posX and posY are fixed point.
                posY = Stage.player.posY + (-25 << 8);
                mapX = tileToScreenX(posX);
                mapY = tileToScreenY(posY);
                sprite.setAnimation(33, -1);
                attackLocked = false;
                // Index 0 of effects and path is always the cursor, added just below. Clearing
                // arrived first lets every actor be claimed again in this selection.
                for (int i = 0; i < effects.size; ++i) {
                    ((Actor) effects.items[i]).arrived = false;
                }
                effects.reset();
                path.reset();
                addUnit(cursorActor);
                minX = 1;
                minY = 0;
                hubEntity = null;
                kills = 0;
            }

            if (scope == 1) {
                if (Stage.player.state != 127) {
                    if (hubEntity != null) {
                        PositionedValue pv = new PositionedValue();
                        centerPointOn(pv, hubEntity);
                        pv.updateScroll();
                        if (minZ >= 5) {
                            mapX = pv.posX;
                            mapY = pv.posY;
                            hubEntity.arrived = true;
                            addUnit(hubEntity);
                            hubEntity = null;
                        } else {
                            // This eases toward the claimed actor over five calls. On call k (k =
                            // 0..4) the cursor covers k/5 of the remaining gap, and on the sixth
                            // call it snaps exactly onto the actor. For example, a gap of 100
                            // shrinks to 100, 80, 48, 19, 4, then 0.
                            mapX += (pv.posX - mapX) * minZ / 5;
                            mapY += (pv.posY - mapY) * minZ / 5;
                            ++minZ;
                        }
                    } else {
                        // Keys 7, 9, 13 and 15 each appear in two of these tests, so they move the
                        // cursor diagonally. Every axis is clamped to 0..map size.
                        if (Game.keyDown(1) || Game.keyDown(7) ||
                                Game.keyDown(9)) {
                            mapY -= 8;
                            if (mapY < 0) {
                                mapY = 0;
                            }
                        }
                        if (Game.keyDown(2) || Game.keyDown(13) ||
                                Game.keyDown(15)) {
                            mapY += 8;
                            if (mapY > Game.mapHeight()) {
                                mapY = Game.mapHeight();
                            }
                        }
                        if (Game.keyDown(3) || Game.keyDown(7) ||
                                Game.keyDown(13)) {
                            mapX -= 8;
                            if (mapX < 0) {
                                mapX = 0;
                            }
                        }
                        if (Game.keyDown(4) || Game.keyDown(9) ||
                                Game.keyDown(15)) {
                            mapX += 8;
                            if (mapX > Game.mapWidth()) {
                                mapX = Game.mapWidth();
                            }
                        }
                    }
                    if (Game.keyJustPressed(6)) {
                        setState(0);
                        if (Stage.player.state == 126) {
                            Stage.player.enterState(0);
                        }
                    }
                    // Releasing key 6 ends the selection. After that the player is in state 127
                    // and the input above no longer runs.
                    if (effects.size > 0 && Game.keyJustReleased(6)) {
                        // If only the cursor was selected, a marker actor is added at the cursor's
                        // grid-aligned position so that the path has a second waypoint to travel
                        // to.
                        if (effects.size == 1) {
                            Actor starActor = new Actor();
                            starActor.posX =
                                    Game.alignToGrid(toCameraX(mapX));
                            starActor.posY =
                                    Game.alignToGrid(
                                            toCameraY(mapY - 2));
                            addUnit(starActor);
                            attackLocked = true;
                        }
                        Stage.player.enterState(127);
                        if (debugFlag == 1) {
                            debugFlag = 2;
                        }
                    }
                }

                // path and effects are parallel lists with the same indices. Waypoints are
                // re-centred every frame because the selected actors may move.
                for (int i = 1; i < path.size; ++i) {
                    PositionedValue pv =
                            (PositionedValue) path.items[i];
                    Actor a = (Actor) effects.items[i];
                    centerPointOn(pv, a);
                }
            }

            if (scope == 2) {
                for (int i = 1; i < effects.size; ++i) {
                    PositionedValue pv =
                            (PositionedValue) path.items[i];
                    int mx =
                            tileToScreenX(pv.posX);
                    int my =
                            tileToScreenY(pv.posY);

                    if (!attackLocked) {
                        Stage.sprites[5].draw(Game.iCanvas,
                                32, 0, mx, my, 0);
                    }

                }
                sprite.update(Game.iDelta);
                sprite.setPosition(mapX, mapY);
                if (!attackLocked) {
                    sprite.draw();
                }
                if (debugFlag == 1) {
                    if (kills < 1) {
                        int angleSteps =
                                Stage.sprites[10].getFrameCount(frameOffsets[0][0]);
                        int animation = Game.iGlobal % angleSteps;
                        for (int i = 0; i < frameOffsets.length; ++i) {
                            Stage.sprites[10].draw(Game.iCanvas,
                                    frameOffsets[i][0],
                                    animation,
                                    mapX + frameOffsets[i][1],
                                    mapY + frameOffsets[i][2],
                                    0);
                        }
                    } else {
                        int angleSteps =
                                Stage.sprites[10].getFrameCount(0);
                        int animation = Game.iGlobal % angleSteps;
                        Stage.sprites[10].draw(Game.iCanvas,
                                0,
                                animation,
                                Stage.player.screenX,
                                Stage.player.screenY - 80,
                                0);
                    }
                }
            }
            break;

        case 2:
            if (scope == 0) {
                addUnit(Stage.player);
                mapX = Stage.player.posX;
                mapY = Stage.player.posY - (25 << 8);
                sprite.setAnimation(31, -1);
            }

            if (scope == 1) {
                // Waypoints follow their actors only while those actors still have health. A spent
                // actor's waypoint stays where it last was.
                for (int i = minX; i < path.size; ++i) {
                    PositionedValue pv =
                            (PositionedValue) path.items[i];
                    Actor a = (Actor) effects.items[i];
                    if (a.health > 0) {
                        centerPointOn(pv, a);
                    }
                }

                // Midpoints between consecutive waypoints
                PositionedValue[] p1 = new PositionedValue[path.size];
                for (int i = 0; i < p1.length; ++i) {
                    int i2 = (i + 1) % p1.length;
                    PositionedValue pv1 = (PositionedValue) path.items[i];
                    PositionedValue pv2 = (PositionedValue) path.items[i2];
                    p1[i] = new PositionedValue((pv1.posX + pv2.posX) >> 1,
                            (pv1.posY + pv2.posY) >> 1);
                }

                // Two control points around each waypoint for a smooth curve
                PositionedValue[] p2 = new PositionedValue[p1.length << 1];
                PositionedValue pv = new PositionedValue(0, 0);
                for (int i = 0; i < p1.length; ++i) {
                    int i2 = (i + p1.length - 1) % p1.length;
                    pv.posX = (p1[i].posX + p1[i2].posX) >> 1;
                    pv.posY = (p1[i].posY + p1[i2].posY) >> 1;
                    PositionedValue pv2 = (PositionedValue) path.items[i];
                    int dx = pv2.posX - pv.posX;
                    int dy = pv2.posY - pv.posY;

                    p2[(i << 1)] = new PositionedValue(pv2.posX +
                            ((p1[i2].posX + dx - pv2.posX) >> 1),
                            pv2.posY + ((p1[i2].posY + dy - pv2.posY) >> 1));
                    p2[((i << 1) + 1) % (p1.length << 1)] =
                            new PositionedValue(pv2.posX +
                                    ((p1[i].posX + dx - pv2.posX) >> 1),
                                    pv2.posY +
                                    ((p1[i].posY + dy - pv2.posY) >> 1));
                }

                PositionedValue[] b = new PositionedValue[4];
                // minX starts at 1 when the selection opens, so minX - 1 is never negative. The
                // end index wraps modulo the path length, so once minX reaches the path length the
                // segment heads back toward index 0.
                b[0] = (PositionedValue) path.items[minX - 1];
                b[1] = p2[(((minX - 1) << 1) + 1)];
                b[2] = p2[((minX << 1) % (p1.length << 1))];
                b[3] = (PositionedValue) path.items[minX % p1.length];
                int deltaX = MathUtil.abs(b[0].posX - b[3].posX);
                int deltaY = MathUtil.abs(b[0].posY - b[3].posY);
                // minY is the curve parameter t for the current segment. Each frame's step is 18
                // << 8 divided by the Manhattan distance between the segment's end waypoints, so
                // longer segments advance t more slowly and the travel speed stays roughly even.
                minY += Game.fxDiv(18 << 8, deltaX + deltaY);

                // Cubic Bezier between the previous and the next waypoint
                int t3;
                // t is clamped to FX_ONE so that the frame that crosses the end lands exactly on
                // b[3] instead of overshooting it.
                t3 = minY > Game.FX_ONE ? Game.FX_ONE : minY;
                int t1 = Game.fxSub(Game.FX_ONE, t3);
                // This is the cubic Bernstein form (1-t)^3 P0 + 3t(1-t)^2 P1 + 3t^2(1-t) P2 + t^3
                // P3. P1 is the outgoing control of waypoint minX-1 and P2 is the incoming control
                // of waypoint minX.
                mapX = Game.fxMul(Game.fxMul(Game.fxMul(b[0].posX, t1), t1), t1)
                        + Game.fxMul(Game.fxMul(Game.fxMul(b[1].posX, t3 * 3), t1), t1)
                        + Game.fxMul(Game.fxMul(Game.fxMul(b[2].posX, t3 * 3), t3), t1)
                        + Game.fxMul(Game.fxMul(Game.fxMul(b[3].posX, t3), t3), t3);
                t3 = minY > Game.FX_ONE ? Game.FX_ONE : minY;
                t1 = Game.fxSub(Game.FX_ONE, t3);
                mapY = Game.fxMul(Game.fxMul(Game.fxMul(b[0].posY, t1), t1), t1)
                        + Game.fxMul(Game.fxMul(Game.fxMul(b[1].posY, t3 * 3), t1), t1)
                        + Game.fxMul(Game.fxMul(Game.fxMul(b[2].posY, t3 * 3), t3), t1)
                        + Game.fxMul(Game.fxMul(Game.fxMul(b[3].posY, t3), t3), t3);

                // On reaching a waypoint, its actor reacts according to its kind. Then the next
                // segment starts from t = 0.
                if (minY >= Game.FX_ONE) {
                    Actor target = (Actor) effects.items[minX % p1.length];
                    switch (target.kind) {
                    case 5:
                        cursorActor.setState(0);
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
                        target.takeDamage2(target.health);
                        break;

                    default:
                        break;
                    }

                    ++minX;
                    minY = 0;
                }

            }

            if (scope == 2) {
                // The last waypoint is excluded, so no marker is drawn for it.
                for (int i = minX; i < effects.size - 1; ++i) {
                    if (((Actor) effects.items[i]).health > 0) {
                        PositionedValue pv =
                                (PositionedValue) path.items[i];
                        int mx =
                                tileToScreenX(pv.posX);
                        int my =
                                tileToScreenY(pv.posY);
                        Stage.sprites[5].draw(Game.iCanvas,
                                32,
                                0,
                                mx,
                                my,
                                0);
                    }
                }
                sprite.update(Game.iDelta);
                sprite.setPosition(tileToScreenX(mapX),
                        tileToScreenY(mapY));
                sprite.draw();
            }

            break;

        default:
            break;

        }
    }

    private static void centerPointOn(PositionedValue pv, Actor entity) {
        int[] b = entity.getBodyBox();
        int w = b[2] - b[0];
        int h2 = b[3] - b[1];
        int x =
                b[0] +
                        (w >> 1);
        int y =
                b[1] +
                        (h2 >> 1);
        pv.posX = x;
        // The body box is in whole pixels. The centre is shifted into 8-bit fixed point, so a box
        // spanning 10..30 gives 20 << 8 = 5120.
        pv.posX <<= 8;
        pv.posY = y;
        pv.posY <<= 8;
    }

    /**
     * This appends to both parallel lists together, keeping their indices aligned, and moves the
     * cursor onto the new unit. kills counts kind-6 units only while debugFlag is 1; it chooses
     * which hint is drawn in state 1.
     */
    private static void addUnit(Actor entity) {
        effects.add(entity);
        PositionedValue pv = new PositionedValue();
        centerPointOn(pv, entity);
        path.add(pv);
        mapX = tileToScreenX(pv.posX);
        mapY = tileToScreenY(pv.posY);
        if (entity.kind == 6 && debugFlag == 1) {
            ++kills;
        }
    }

    /**
     * Returns true whenever the cursor is in state 1, whether or not this actor was claimed. Only
     * one actor can be pending at a time, and one already reached in this selection cannot be
     * claimed again. Setting minZ to 0 starts the five-step ease.
     */
    private boolean tryClaimTarget() {
        if (cursorActor.state == 1) {
            if (hubEntity == null &&
                    (stats[6] == 1 || kind == 6 ||
                            kind == 57 || kind == 39) &&
                    !arrived) {
                int[] b1 = getBodyBox();
                int[] b2 =
                        cursorActor.computeBounds(toCameraX(mapX),
                                toCameraY(mapY), 0);
                if (rectsOverlap(b1, b2)) {
                    hubEntity = this;
                    minZ = 0;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    private void setMode2(int value) {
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
     * Both horizontal speeds are drawn from the same range. velZ is in pixels and is converted to
     * fixed-point height.
     */
    private void launch(int velX, int velY, int velZ, int springiness) {
        moveX = Game.random(velX, velY);
        bonusVelX = Game.random(velX, velY);
        depth += (velZ << 8);
        counter = springiness;
        bounces = 0;
    }

    private boolean updateMotion() {
        boolean result = false;
        if (moveX != 0 || bonusVelX != 0) {
            int ox = posX;
            int oy = posY;
            // Speeds are scaled by iDelta / 1024. For example, moveX = 3 with iDelta = 16 moves (3
            // << 8) * 16 >> 10 = 12, which is 12/256 of a pixel. Both axes are undone together if
            // the new spot is blocked.
            posX +=
                    ((moveX) << 8)
                            * Game.iDelta >> 10;
            posY +=
                    ((bonusVelX) << 8)
                            * Game.iDelta >> 10;
            if (!canMoveTo(posX, posY, true)) {
                posX = ox;
                posY = oy;
            }
        }
        // Vertical motion runs only while the actor is above the ground. An actor launched with
        // velZ 0 therefore never gets a vertical phase.
        if (depth > 0) {
            depth += ((counter) << 4) * Game.iDelta >> 10;
            if (depth > 0) {
                counter -=
                        ((GameConstants.paddingBig) << 4)
                                * Game.iDelta >> 10;
            } else if (-counter > fallLimit) {
                ++bounces;
                counter = MathUtil.abs(counter >> 1);
                depth = 1 << 8;
            } else {
                // Returns true only on the frame the actor lands.
                result = true;
                counter = 0;
                depth = 0;
            }
        }

        // Horizontal drift stops after the second bounce.
        if (bounces > 1) {
            moveX = 0;
            bonusVelX = 0;
        }

        return result;
    }

    private boolean isFinished() {
        if (columnIndex == 4) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This is the columnIndex state machine. scope 0 is enter, 1 is update, 2 is draw and 3 is
     * exit, as setState2 calls them.
     */
    private void handleStateEvent(int scope) {
        switch (columnIndex) {
        case 0:
            if (scope == 1) {
                if (isFinished2()) {
                    ObjectList list1 = children;
                    // Expects at least one child. The change of state waits until the last child
                    // has reached state 1.
                    Actor last = (Actor) list1.items[list1.size - 1];
                    if (last != null && last.state == 1) {
                        for (int i = 0; i < children.size; ++i) {
                            Actor e = getNode(i);
                            e.setState(2);
                            int x = e.posX;
                            x >>= 8;
                            int y = e.posY;
                            y >>= 8;
                            // bounds2 only grows here, so its starting values must already lie
                            // inside the children's area.
                            if (x < bounds2[0]) {
                                bounds2[0] = x;
                            }
                            if (y < bounds2[1]) {
                                bounds2[1] = y;
                            }
                            if (x > bounds2[2]) {
                                bounds2[2] = x;
                            }
                            if (y > bounds2[3]) {
                                bounds2[3] = y;
                            }
                        }
                        int minW = Game.mapWidth() >> 2;
                        int minH = Game.mapHeight() >> 2;
                        int w = bounds2[2] - bounds2[0];
                        int h = bounds2[3] - bounds2[1];
                        // The subtraction happens before the shift. If the box is narrower than a
                        // quarter of the map, each side grows by half the shortfall. For example,
                        // minW 60 and w 20 add 20 on each side.
                        int markR = minW - w >> 1;
                        int markT = minH - h >> 1;
                        if (markR > 0) {
                            bounds2[0] -= markR;
                            bounds2[2] += markR;
                        }
                        if (markT > 0) {
                            bounds2[1] -= markT;
                            bounds2[3] += markT;
                        }
                        setState2(2);
                    }
                }
            }
            break;

        case 2:
            if (scope == 3) {
                // Leaving state 2 cancels the special animation and clears fullMode, so neither
                // outlasts the state.
                cancelSpecial();
                fullMode = false;
            }

            if (scope == 1) {
                // Children are handled one at a time in order. columnCount only moves on once the
                // current child reaches state 4.
                if (columnCount < children.size) {
                    Actor entity = getNode(columnCount);
                    if (entity.state == 2) {
                        if ((Game.keyDown(11) ||
                                Game.keyDown(5)) &&
                                rectsOverlap(bounds2, Stage.player.getHitBox())) {
                            entity.setState(3);
                            Stage.triggerEvent(0, 32, true);
                            if (Stage.player.state != 125) {
                                Stage.player.enterState(125);
                                Actor focus = new Actor();
                                // The camera aims three quarters of the way from the player to
                                // this actor. For example, a player at 100 and an actor at 200
                                // give 175.
                                focus.posX =
                                        Stage.player.posX +
                                                (posX -
                                                        Stage.player.posX)
                                                        * 3
                                                        / 4;
                                focus.posY =
                                        Stage.player.posY +
                                                (posY -
                                                        Stage.player.posY)
                                                        * 3
                                                        / 4;
                                Stage.cameraTarget = focus;
                                Stage.cameraOverride = null;
                            }
                        } else {
                            if (Stage.player.state == 125) {
                                Stage.player.enterState(0);
                                Stage.cameraTarget = Stage.player;
                            }
                        }
                    } else if (entity.state == 4) {
                        ++columnCount;
                        if (columnCount >= children.size) {
                            setState2(3);
                            if (Stage.player.state == 125) {
                                Stage.player.enterState(0);
                                Stage.cameraTarget = Stage.player;
                            }
                        }
                    }
                }
            }
            if (scope == 2) {
                if (columnCount < children.size) {
                    if (rectsOverlap(bounds2, Stage.player.getHitBox()) ||
                            Stage.player.state == 125) {
                        // In these player states the draw returns early without cancelling the
                        // special animation.
                        if (Stage.player.state == 134 ||
                                Stage.player.state == 107 ||
                                Stage.player.state == 5) {
                            return;
                        }
                        requestSpecial(56, 1, Stage.player);
                        fullMode = true;
                        if (defaultSprite.getAnimation() == 56 &&
                                defaultSprite.isFinished()) {
                            defaultSprite.setAnimation(57, -1);
                        }
                        return;
                    }
                }
                cancelSpecial();
                fullMode = false;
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
                    e.start();
                }
            }
            if (scope == 1) {
                sprite.update(Game.iDelta);
                if (sprite.isFinished()) {
                    setState2(4);
                }
            }
            if (scope == 2) {
                sprite.setPosition(screenX, screenY);
                sprite.draw();
            }
            break;

        case 4:
            if (scope == 0) {
                sprite.setAnimation(level, -1);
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
    private void setState2(int mode2) {
        if (columnIndex == mode2) {
            return;
        }
        handleStateEvent(3);
        columnIndex = mode2;
        handleStateEvent(0);
    }

    static void clearOverrides() {
        emptyCache.reset();
    }

    /**
     * Each entry is a list whose first item is idx, followed by packed sizes with w in the high 16
     * bits and h in the low 16 bits. For example, w = 3 and h = 5 give 0x30005. h must be from 0
     * to 65535 or it spills into w. A repeated idx appends to its existing entry, so earlier
     * values are kept.
     */
    static void putOverride(int idx, int w, int h) {
        for (int i = 0; i < emptyCache.size; ++i) {
            ObjectList o2 =
                    (ObjectList) emptyCache.items[i];
            if (((Integer) o2.items[0]).intValue() == idx) {
                o2.add(new Integer((w << 16) | h));
                return;
            }
        }
        ObjectList m2 = new ObjectList();
        m2.add(new Integer(idx));
        m2.add(new Integer((w << 16) | h));
        emptyCache.add(m2);
    }
}
