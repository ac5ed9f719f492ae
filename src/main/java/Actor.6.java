/**
 * One game actor, updated once per frame by updateFrame. Positions, depth and limits are fixed
 * point with 8 fraction bits, so 1 << 8 is one pixel. Time values are milliseconds taken from
 * Engine.frameTime.
 */
final class Actor implements ScreenBounds, GameConstants, LevelLayout
{
    /**
     * Facing variant, added to base animation ids (96 + gameState, 137 + gameState). State 130
     * sets 0 when moving with negative x speed and 1 with positive, and state 107 uses the same
     * sign rule.
     */
    int gameState = 0;

    int counter2;

    int subState;

    int state;

    Actor next;

    private Actor previous;

    int id;

    boolean dead = false;

    boolean hidden = false;

    boolean removed = false;

    boolean hidden2 = false;

    /**
     * Height above the ground in 1/256 pixels. Gravity pulls it toward currentLevel, and the
     * screen draws the actor depth >> 8 pixels higher.
     */
    int depth = 0;

    /**
     * Vertical speed for depth, applied as (counter << 4) * frameTime >> 10 near the end of
     * updateFrame.
     */
    private int counter = 0;

    int kind;

    /**
     * Fixed point; posX >> 8 is the pixel column, as in the checkpoint log line.
     */
    int posX;

    int posY;

    int screenX;

    int screenY;

    private boolean mirrored;

    int flags;

    int[] stats;

    int[] bounds;

    private int[] hitBox;

    public Animation sprite;

    int groupId = 0;

    int groundId = 0;

    static int cameraX;

    private static int[] cachedPath = null;

    static boolean[] keyHeld = null;

    static int sMapWidth = 0;

    private static boolean dying;

    private static int approachSpeed = 0;

    static Actor[] lists = new Actor[6];

    static int lastTriggerTime = Integer.MIN_VALUE;

    static boolean paused;

    static int spawnCount;

    private static int blockReason;

    private static int blockerId;

    private static boolean soundOn;

    private static int menuIndex;

    private static int currentLevel = 0;

    static boolean alarm;

    static int cameraOffsetX;

    static int elapsedTime;

    private static int knockbackSpeed;

    private static int idleTime;

    static int checkpointX;

    static int checkpointY2;

    private static int checkpointHeight;

    static Actor avatar;

    static Actor currentBoss;

    private static boolean enemyNear;

    static int combo;

    static int bonus;

    private static int comboCount;

    static int livesLeft;

    private static int ammoCount;

    private static int cooldown4;

    private static int pathStep;

    private static int moveSpeedX;

    private static int moveSpeedY;

    private static int comboWindow;

    private static boolean fireHeld = false;

    private static int invulnerableTime;

    private static int cooldown5;

    private int moveX;

    private int bonusVelX;

    private int depthCells;

    private static int lastActionTimer;

    private static Actor activeTarget;

    private int boundsLeft;

    private int boundsTop;

    private static int boundsRight;

    Actor partner;

    private static int cameraX2 = 0;

    private static int cameraY = 0;

    private static boolean attackQueued = false;

    private static int currentLevel2 = -1;

    /**
     * Key masks: [0] climbs up (depthCells > 0), [1] climbs down, [2] moves toward negative x, [3]
     * toward positive x. 4112 and 8256 are tested directly in state 130 with the same left/right
     * meaning.
     */
    private static int[] DIR_KEYS = {1028, 2304, 4112, 8256};

    private boolean airborneUp;

    private boolean actionDone;

    private static boolean bonusOn;

    private int hopSpeed;

    private int actionTimer;

    private Actor grabber;

    private static boolean bossFight;

    int cooldown;

    private static int gravityX;

    private static int gravityY;

    private boolean airborne;

    public static Actor player;

    private boolean arrived;

    private boolean attackLocked = false;

    /**
     * Per-frame update. Shared timers, ground tracking, checkpoints, movement and limit clamping
     * run only when Stage.gameMode is not 7. Then the state switch runs, then controllability,
     * gravity, falls onto hidden ground and the final collision rollback. dead or hidden actors
     * return early, but timers above those checks and the checkpoint save still run for them.
     */
    private void updateFrame()
    {
        boolean animDone = sprite.isFinished();

        if (Stage.gameMode != 7)
        {

            flags &= ~1;

            if (menuIndex > 0)
            {
                // Clamped at 0 so a long frame cannot leave the timer negative. The same applies
                // to cooldown below.
                menuIndex -= Engine.frameTime;
                if (menuIndex < 0)
                    menuIndex = 0;
            }

            if (cooldown > 0)
            {
                cooldown -= Engine.frameTime;
                if (cooldown < 0)
                    cooldown = 0;
            }

            elapsedTime += Engine.frameTime;

            // look for the ground piece under the actor's feet
            if ((Stage.battleZoneId == -1) && !(Stage.climbing))
            {
                int noGround = 0;
                int footX;
                if (currentBoss == null)
                {
                    noGround = 1;
                    footX = posX;
                }
                else
                {
                    footX = posX + (currentBoss.posY - posY);
                }

                if ((currentBoss == null)
                        || ((footX < currentBoss.bounds[0]) || (footX > currentBoss.bounds[2])))
                {

                    if (currentBoss != null)
                    {
                        new StringBuffer().append("getting new ground. Old ground ID: ").append(currentBoss.id);
                    }

                    // Candidate grounds are visible actors of kind 19 in list 0. The first one
                    // whose range holds footX becomes currentBoss, and the loop breaks. When there
                    // is no current ground, the first candidate is adopted at once so footX can be
                    // computed against it.
                    Actor ground = lists[0];
                    while (ground != null)
                    {
                        if (ground.kind == 19)
                        {
                            if (!ground.hidden2)
                            {
                                if ((noGround != 0)
                                        && (ground.dead)
                                        || (currentBoss == null))
                                {
                                    groundId = ground.id;
                                    currentBoss = ground;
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
                                        if (((rise = ground.bounds[1] - currentBoss.bounds[1]) > 0)
                                                && (Stage.battleZoneId == -1)
                                                && ((state == 11) || (state == 19) || (state == 14)))
                                        {
                                            resetMove();
                                            enterState(107);
                                        }
                                        else
                                        {
                                            if ((rise > 0) && (Stage.hero.partner != null))
                                            {
                                                Stage.hero.detachPartner(true);
                                            }
                                            new StringBuffer().append("No leap: ").append(Stage.hero.state);
                                        }
                                    }
                                    // Stays set until no key is pressed (getPressedKey() == -1),
                                    // where it is cleared.
                                    dying = true;

                                    Stage.sendEvent(125, id, ground.id, -1, -1);

                                    currentBoss = ground;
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
            // one, and Util.canSaveCheckpoint must agree. avatar keeps the ground under the
            // checkpoint.
            if (((state == 11) || (state == 0) || (state == 14) || (state == 19))
                    && (depth == 0)
                    && ((currentBoss == null) || (!currentBoss.hidden))
                    && canMoveTo(posX, posY, false)
                    && ((sprite.getAnimation() == 1) || (sprite.getAnimation() == 2) || (sprite.getAnimation() == 5)
                    || (sprite.getAnimation() == 6) || (sprite.getAnimation() == 146) || (sprite.getAnimation() == 147)
                    || (sprite.getAnimation() == 148) || (sprite.getAnimation() == 149)
                    || ((sprite.getAnimation() >= 236) && (sprite.getAnimation() <= 243)))
                    && Util.canSaveCheckpoint())
            {

                bossFight = false;

                checkpointX = posX;

                checkpointY2 = posY;

                avatar = currentBoss;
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

            // bonus is not clamped and may go negative. Once it reaches 0 the combo count is
            // dropped.
            bonus -= Engine.frameTime;

            if (cooldown4 > 0)
                cooldown4 -= Engine.frameTime;

            if (comboCount > 0)
                comboCount -= Engine.frameTime;

            if (actionTimer >= 0)
            {
                actionTimer -= Engine.frameTime;
            }

            if ((bonus <= 0) || (combo <= 2))
            {

                if (bonus <= 0)
                {
                    combo = 0;
                }
            }

            if (fireHeld)
            {
                invulnerableTime -= Engine.frameTime;
                if (invulnerableTime <= 0)
                {
                    fireHeld = false;
                }
            }

            if (Stage.battleZoneId == -1)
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

            if (cooldown5 > 0)
                cooldown5 -= Engine.frameTime;

            animDone = sprite.isFinished();

            boundsLeft = posX;
            boundsTop = posY;

            // Records whether the start position was already blocked, and by what. Movement is
            // undone only if it creates a new collision. An actor already stuck against the same
            // blocker may keep moving so it can get free.
            int wasFree = 1;

            int oldCollType = -1;

            int oldCollNB = -1;

            if ((131 != state) && !canMoveTo(boundsLeft, boundsTop, false))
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

            if ((dying) && (Engine.getPressedKey() == -1))
            {
                dying = false;
            }

            if ((bossFight) && (state == 4))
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
                posX = boundsLeft;
                posY = boundsTop;
            }

            // Inside a battle zone the actor is kept one pixel inside the limit on the side
            // matching the scroll direction. The clamp below handles the opposite side outside
            // zones too.
            if (Stage.battleZoneId != -1)
            {
                if ((posX >= Stage.rightLimit) && (Stage.reverseScroll))
                {
                    posX = (Stage.rightLimit
                            - (1 << 8));
                }
                else if ((posX <= Stage.leftLimit) && (!Stage.reverseScroll))
                {
                    posX = (Stage.leftLimit
                            + (1 << 8));
                }
            }

            if ((posX <= Stage.leftLimit) && (Stage.reverseScroll))
            {
                posX = (Stage.leftLimit + (1 << 8));
            }
            else if ((posX >= Stage.rightLimit) && (!Stage.reverseScroll))
            {
                posX = (Stage.rightLimit
                        - (1 << 8));
            }
        }

        switch (state)
        {
            case 2:
            {

                counter2 = 0;

                // Death state. After the animation, ammoCount acts as a millisecond delay before
                // respawn or game over.
                if (animDone)
                {
                    resetMove();

                    Actor zone;
                    // When dying in a battle zone with a checkpoint outside the zone's rectangle
                    // (zoneWidth by zoneHeight pixels from bounds[0], bounds[1]), the checkpoint
                    // moves to the death spot so respawn stays in the zone.
                    if ((Stage.battleZoneId != -1)
                            && (canMoveTo(posX, posY, false))
                            && ((currentBoss == null) || (!currentBoss.hidden))
                            && ((zone = findById(Stage.battleZoneId)) != null)
                            && ((checkpointX < zone.bounds[0]) || (checkpointX > (zone.bounds[0]
                            + (Stage.zoneWidth << 8)))
                            || (checkpointY2 < zone.bounds[1]) || (checkpointY2 > (zone.bounds[1]
                            + (Stage.zoneHeight << 8)))))
                    {

                        checkpointX = posX;
                        checkpointY2 = posY;

                        avatar = currentBoss;
                    }

                    if (ammoCount <= 0)
                    {
                        if (livesLeft > 0)
                        {
                            // Respawn costs 100 points, floored at 0.
                            if ((Stage.score -= 100) < 0)
                            {
                                Stage.score = 0;
                            }

                            alarm = false;

                            livesLeft--;
                            counter2 = 8;

                            resetMove();

                            activeTarget = null;

                            gameState = 1;

                            new StringBuffer().append(Stage.currentMap).append(" Last Battle Zone ").append(Stage.lastBattleZone);

                            new StringBuffer().append("Setting X to :").append(checkpointX >> 8);

                            posX = checkpointX;
                            posY = checkpointY2;

                            // bossFight marks a death while climbing. The actor then returns to
                            // climb state 101 at the saved height. Otherwise it drops in from 240
                            // pixels up in state 132, and the stage and camera return to the hero.
                            if (bossFight)
                            {
                                depth = checkpointHeight;

                                enterState(101);
                                bossFight = false;
                            }
                            else
                            {
                                depth = (240 << 8);

                                enterState(132);
                                Stage.setState(0);

                                Stage.focusActor = Stage.hero;
                            }

                            if (avatar != null)
                            {
                                currentBoss = avatar;
                                groundId = avatar.id;
                            }

                            // 3000 ms in which states 60/132/134 skip the screen-edge clamp.
                            cooldown4 = 3000;

                            livesLeft++;
                            // Leaves the switch so the game-over transition below runs only when
                            // no lives are left.
                            break;
                        }

                        Stage.playSound(0, 12, false);
                        Stage.nextState = 14;
                        Stage.transitionType = 3;
                        Stage.startTransition(20);
                    }
                    else
                    {

                        ammoCount -= Engine.frameTime;
                    }
                }
                else
                {

                    // While the death animation plays, the actor still slides by hopSpeed, and the
                    // move is undone if it runs into something.
                    boundsLeft = posX;

                    posX += (hopSpeed << 8) * Engine.frameTime >> 10;
                    updateTile();
                    if (!(canMoveTo(posX, posY, false)))
                    {
                        posX = boundsLeft;
                    }
                }

                break;
            }

            case 4:

                cooldown5 = 0;

                // Hurt ends when the animation finishes or actionTimer runs out. Airborne actors
                // (depth above currentLevel) go to the fall handling through onCommand(5).
                if (animDone || actionTimer <= 0)
                {

                    actionTimer = 0;
                    hopSpeed = 0;
                    moveX = 0;
                    if (bossFight)
                    {
                        enterState(101);
                        bossFight = false;
                    }
                    else if (depth > currentLevel)
                    {
                        onCommand(5);
                    }
                    else
                    {
                        enterState(0);
                    }
                }

                boundsLeft = posX;

                new StringBuffer().append("Testing hurt Pos: ").append(canMoveTo(posX, posY, false));
                updateTile();
                if (!(canMoveTo(posX, posY, false)))
                {
                    posX = boundsLeft;
                }

                enemyNear = false;

                // Refreshed every hurt frame, so the combo timer cannot expire while hurt.
                bonus = 2000;

                break;

            case 5:

                if (depth <= currentLevel)
                {
                    if ((sprite.getAnimation() != 96)
                            && (sprite.getAnimation() != 96 + gameState))
                    {
                        enterState(0);
                    }
                    else
                    {
                        enterState(61);
                    }
                }

                if ((sprite.getAnimation() != 137)
                        && (sprite.getAnimation() != 137 + gameState)
                        && (turnOnKey()))
                {
                    break;
                }

                if ((animDone)
                        && ((sprite.getAnimation() == 137)
                        || (sprite.getAnimation() == 137 + gameState)))
                {
                    sprite.setAnimation(139 + gameState, -1);
                }

                // The fall animation is chosen from vertical speed bands given by the
                // GameConstants thresholds. Below negativeOffsetB the actor switches to state 134
                // if higher than xLimitA, else to state 60.
                if ((counter >= GameConstants.bonusOffsetA)
                        && (counter < GameConstants.maxFrameIndex))
                {
                    sprite.setAnimation(141 + gameState, -1);
                }
                else if (((sprite.getAnimation() != 141) && (sprite.getAnimation() != 141 + gameState))
                        || (counter < GameConstants.negativeOffsetA)
                        || (counter >= GameConstants.bonusOffsetB))
                {
                    if (counter < GameConstants.negativeOffsetB)
                    {
                        if (depth > GameConstants.xLimitA)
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
                    sprite.setAnimation(143 + gameState, -1);
                }

                if ((depth == currentLevel)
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

                    partner.onCommand(2);

                    partner.grabber = this;
                }
                break;

            case 14:
            case 19:

                update(14, 19);

                if (Engine.isKeyPressed(5))
                {
                    enterState(15);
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

                    partner.onCommand(12);
                    partner.queueAnimation(10, -1);

                    partner.grabber = null;
                    partner = null;
                }
                break;

            case 17:

                cooldown5 = 0;

                boundsLeft = posX;

                posX += (hopSpeed << 8) * Engine.frameTime >> 10;
                updateTile();

                if (!(canMoveTo(posX, posY, false)))
                {
                    posX = boundsLeft;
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

                updateTile();

                // Keeps the actor at least 15 pixels inside the screen. This is off during the
                // respawn grace time in cooldown4.
                if (cooldown4 <= 0)
                {
                    if (screenX <= 15)
                    {
                        posX = (Stage.camera.posX + (15 << 8));
                    }
                    else if (screenX > Engine.getScreenWidth()
                            - 15)
                    {
                        posX = (Stage.camera.posX + ((Engine.getScreenWidth() << 8) - (15
                                << 8)));
                    }
                }

                if (state == 134)
                {
                    attackNearby(true);
                }

                if (!(turnOnKey()) && (depth <= currentLevel))
                {
                    if ((sprite.getAnimation() != 96)
                            && (sprite.getAnimation() != 96 + gameState)
                            && (sprite.getAnimation() != 275)
                            && (sprite.getAnimation() != 275 + gameState))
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

                // sMapWidth is set to 5 at frame 4 only when it is still 0.
                if (sprite.getFrame() == 4)
                {
                    if (sMapWidth == 0)
                    {
                        sMapWidth = 5;
                    }
                }

                if ((Engine.isKeyTyped(5)) || (Engine.isKeyTyped(11)))
                {
                    attackQueued = true;
                }

                // During the basic chain 63–65, a direction key picks a finisher. Keys 3/10 and
                // 4/12 swap their result with gameState, so each finisher follows the facing, not
                // the screen side. currentLevel2 is cleared to -1 once the animation ends.
                if ((64 == state) || (63 == state) || (65 == state))
                {

                    if ((Engine.isKeyPressed(1)) || (Engine.isKeyPressed(8)))
                    {
                        currentLevel2 = 1;
                        attackQueued = true;
                    }

                    if ((Engine.isKeyPressed(3)) || (Engine.isKeyPressed(10)))
                    {
                        if (gameState == 1)
                        {
                            currentLevel2 = 2;
                        }
                        else
                        {
                            currentLevel2 = 4;
                        }
                        attackQueued = true;
                    }

                    if ((Engine.isKeyPressed(4)) || (Engine.isKeyPressed(12)))
                    {
                        if (gameState == 1)
                        {
                            currentLevel2 = 4;
                        }
                        else
                        {
                            currentLevel2 = 2;
                        }
                        attackQueued = true;
                    }

                    if ((Engine.isKeyPressed(2)) || (Engine.isKeyPressed(14)))
                    {
                        currentLevel2 = 3;
                        attackQueued = true;
                    }
                }

                if (animDone)
                {
                    // With soundOn false the chain always ends here, and menuIndex starts a 500 ms
                    // countdown.
                    if (!(soundOn))
                    {
                        menuIndex = 500;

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

                                new StringBuffer().append("_sFinishMove = ").append(currentLevel2);

                                // A chosen finisher takes priority. Without one the chain goes 63,
                                // 64, 65, then back to idle.
                                if (currentLevel2 == 1)
                                {

                                    enterState(122);
                                }
                                else if (currentLevel2 == 2)
                                {

                                    enterState(123);
                                }
                                else if (currentLevel2 == 3)
                                {

                                    enterState(124);
                                }
                                else if (currentLevel2 == 4)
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

                    currentLevel2 = -1;
                }
                break;

            case 101:
            {

                if (depth < 0)
                {
                    depth = 0;
                }

                // Death while climbing saves the exact climbing position and height as the
                // checkpoint. bossFight then routes respawn back to state 101.
                if (alarm)
                {
                    enterState(2);
                    checkpointY2 = posY;
                    checkpointX = posX;
                    checkpointHeight = depth;
                    bossFight = true;
                    alarm = false;

                    break;
                }

                int oldDepth = depth;

                moveX = 0;

                depthCells = 0;

                // If both vertical keys are held, DIR_KEYS[1] wins because it is tested last.
                if (Stage.isKeyMaskDown(DIR_KEYS[0]))
                {
                    depthCells = GameConstants.xLimitB;
                }
                if (Stage.isKeyMaskDown(DIR_KEYS[1]))
                {
                    depthCells = -GameConstants.xLimitB;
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
                    sprite.playAnimation(145);
                }

                // Climbing down past depth 0 leaves the climb. Position is restored from gravityX
                // and gravityY.
                if ((depthCells < 0)
                        && (depth <= 0))
                {

                    depthCells = 0;
                    enterState(0);
                    posY = gravityY;
                    posX = gravityX;
                    depth = 0;

                    Stage.climbing = false;

                    break;
                }

                // keep the actor above the bottom row of the level
                if (posY - depth > ((Animation.getTileRows(1)
                        << 4) + 15) << 8)
                {
                    posY = (
                            (Animation.getTileRows(1) << 4) + 15) << 8;
                    depth = 0;
                }

                // The climb step is undone if the raised position (posY - depth) is blocked, or if
                // moving outward within 35 pixels of a screen edge.
                if (((!(canMoveTo(posX, posY - depth, false))))
                        || (((screenX < 35) && (moveX < 0))) ||
                        ((screenX > Engine.getScreenWidth()
                                - 35) && (moveX > 0)))
                {

                    posX = boundsLeft;
                    depth = oldDepth;

                    moveX = 0;
                }

                break;
            }

            case 105:

                // The partner is thrown when the attack box meets its body from frame 1 onward. It
                // starts 32 pixels higher with horizontal speed healthMax in the facing direction.
                if ((partner != null)
                        && (sprite.getFrame() >= 1)
                        && (rectsOverlap(getAttackBox(), partner.getBodyBox())))
                {

                    partner.posY = posY;
                    partner.counter = 0;
                    partner.depth = (depth
                            + (32 << 8));

                    partner.moveX = (GameConstants.healthMax
                            * (gameState == 1 ? 1 : -1));

                    partner.bonusVelX = 0;

                    partner.onCommand(3);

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
                // -1 and 65535 mean none. It is also sent for Stage.battleZone.
                if (actionTimer <= 0)
                {
                    if (Stage.battleZoneId == -1)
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
                                Stage.sendEvent(100, zone.stats[1], zone.stats[0], -1, -1);
                                break;
                            }

                            zone = zone.next;
                        }

                    }

                    Actor battleZone;
                    if (((battleZone = Stage.battleZone) != null)
                            && (battleZone.stats[0] != -1) && (battleZone.stats[0] != 65535))
                    {
                        Stage.sendEvent(100, battleZone.stats[1], battleZone.stats[0], -1, -1);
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
                        .append(depth).append(", heightspeed: ").append(counter);

                // Animations 271/272 are the take-off. When they end, the actor switches to the
                // facing air animation and moves sideways at 2000 (about 3.9 pixels per 32 ms
                // frame) with vertical speed cleared.
                if ((sprite.getAnimation() == 271)
                        || (sprite.getAnimation() == 272))
                {

                    if (animDone)
                    {
                        sprite.setAnimation(273 + gameState, 1);

                        counter = 0;

                        moveSpeedY = 0;
                        moveSpeedX = 2000 * (gameState == 1 ? 1 : -1);
                    }

                }
                else
                {

                    moveSpeedX = 2000 * (gameState == 1 ? 1 : -1);

                    if (animDone)
                    {
                        onCommand(5);

                        moveSpeedX = 0;
                    }

                }

                break;

            case 115:
            {

                int stepX = 0;
                int stepY = 0;

                int diffX = (Stage.waypoint.posX - cameraX2);

                int diffY = (Stage.waypoint.posY - cameraY);

                // Pans toward the waypoint with a budget of scoreLarge per 1024 ms, split by |dx|
                // / (|dx| + |dy|). For example, dx 300, dy 100 and budget 40 give steps of 30 and
                // 10. The divisor is nonzero because a step is taken only when a difference
                // exceeds the budget.
                if (Engine.magnitude(diffX) > GameConstants.scoreLarge * Engine.frameTime >> 10)
                {
                    stepX = diffX
                            * (GameConstants.scoreLarge * Engine.frameTime >> 10)
                            / (Util.abs(diffX) + Util.abs(diffY));
                }

                if (Engine.magnitude(diffY) > GameConstants.scoreLarge * Engine.frameTime >> 10)
                {
                    stepY = diffY
                            * (GameConstants.scoreLarge * Engine.frameTime >> 10)
                            / (Util.abs(diffX) + Util.abs(diffY));
                }

                cameraX2 += stepX;
                cameraY += stepY;

                // Both steps are zero only when each remaining difference fits in one frame's
                // budget, so the camera snaps to the waypoint.
                if ((stepX == 0)
                        && (stepY == 0))
                {

                    cameraX2 = Stage.waypoint.posX;
                    cameraY = Stage.waypoint.posY;

                    enterState(116);

                    Stage.playSound(0, 25, true);
                }
                break;
            }

            case 116:
            {

                int stepX = 0;
                int stepY = 0;

                // Speeds up by coinValue each frame, capped at scoreMax. approachSpeed is not
                // reset here, so a later approach starts at the speed already reached.
                approachSpeed += GameConstants.coinValue;
                if (approachSpeed > GameConstants.scoreMax)
                {
                    approachSpeed = GameConstants.scoreMax;
                }

                int diffX = Stage.waypoint.posX - (posX
                        + (getOffsetX() << 8));

                // The target point is getOffsetX pixels across and 51 pixels above posY, but on
                // arrival posX and posY are set to the waypoint itself.
                int diffY = Stage.waypoint.posY - (posY + (-51 << 8));

                if (Engine.magnitude(diffX) > approachSpeed * Engine.frameTime >> 10)
                {
                    stepX = diffX
                            * (approachSpeed * Engine.frameTime >> 10)
                            / (Util.abs(diffX) + Util.abs(diffY));
                }

                if (Engine.magnitude(diffY) > approachSpeed * Engine.frameTime >> 10)
                {
                    stepY = diffY
                            * (approachSpeed * Engine.frameTime >> 10)
                            / (Util.abs(diffX) + Util.abs(diffY));
                }

                posX += stepX;
                posY += stepY;

                if ((stepX == 0)
                        && (stepY == 0))
                {

                    posX = Stage.waypoint.posX;
                    posY = Stage.waypoint.posY;

                    enterState(117);
                }
                break;
            }

            case 117:

                if (sprite.isFinished())
                {
                    enterState(0);
                    // Returns the stage to the state it had before this sequence.
                    Stage.setState(Stage.previousState);
                    new StringBuffer().append("!!!!!!!!!!!! Set state back to ").append(Stage.previousState);
                }

                break;

            case 125:
            case 126:
            case 129:

                break;

            case 127:

                if (sprite.isFinished())
                {
                    player.setState(2);
                    enterState(0);
                }
                break;

            case 130:

                // 6 << 8 is 1536, which moves (1536 << 4) * 32 >> 10 = 768, three pixels, per 32
                // ms frame.
                if (Stage.isKeyMaskDown(4112))
                {
                    gameState = 0;
                    sprite.setAnimation(226 + gameState, -1);
                    moveSpeedX = -(6
                            << 8);
                }
                else if (Stage.isKeyMaskDown(8256))
                {
                    gameState = 1;
                    sprite.setAnimation(226 + gameState, -1);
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

                if (alarm)
                {
                    enterState(2);
                    checkpointY2 = posY;
                    checkpointX = posX;
                    checkpointHeight = depth;
                    bossFight = true;
                    alarm = false;

                    break;
                }

                int oldDepth = depth;

                moveX = 0;

                depthCells = 0;

                if (Stage.isKeyMaskDown(DIR_KEYS[0]))
                {
                    depthCells = GameConstants.xLimitB;
                }
                if (Stage.isKeyMaskDown(DIR_KEYS[1]))
                {
                    depthCells = -GameConstants.xLimitB;
                }

                // DIR_KEYS[3] is tested last, so it wins when both horizontal keys are held.
                if (Stage.isKeyMaskDown(DIR_KEYS[2]))
                {
                    moveX = (-(GameConstants.xLimitB >> 8));
                }

                if (Stage.isKeyMaskDown(DIR_KEYS[3]))
                {
                    moveX = (GameConstants.xLimitB >> 8);
                }

                if (((depthCells < 0))
                        && (depth <= 0))
                {
                    // Climbing down at depth 0 leaves the climb 10 pixels lower, except on
                    // mapIds[0], where the height is held at 0 and the climb continues.
                    if (Stage.currentMap != Stage.mapIds[0])
                    {
                        depthCells = 0;
                        enterState(0);
                        posY += (10
                                << 8);

                        depth = 0;

                        Stage.climbing = false;

                        break;
                    }
                }

                if ((Stage.currentMap == Stage.mapIds[0])
                        && (depth <= 0)
                        && (depthCells < 0))
                {
                    depth = 0;
                    depthCells = 0;
                }

                // keep the actor above the bottom row of the level
                if (posY - depth > ((Animation.getTileRows(1)
                        << 4) + 15) << 8)
                {
                    posY = (
                            (Animation.getTileRows(1) << 4) + 15) << 8;
                    depth = 0;
                }

                if (((!(canMoveTo(posX, posY - depth, false))))
                        || (((screenX < 35) && (moveX < 0))) ||
                        ((screenX > Engine.getScreenWidth()
                                - 35) && (moveX > 0)))
                {

                    posX = boundsLeft;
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

                if (alarm)
                {
                    enterState(2);
                    alarm = false;
                }
                else
                {

                    moveX = 0;
                    hopSpeed = 0;

                    if (state == 0)
                    {

                        // After 5000 ms idle the timer restarts, and update(0, 11) is skipped for
                        // that frame.
                        if (idleTime > 5000)
                        {
                            idleTime = 0;
                            break;
                        }

                        if (0L <= 0L)
                        {
                            idleTime += Engine.frameTime;
                        }
                    }

                    update(0, 11);
                }
                break;
        }

        Stage.playerControllable = false;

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

                Stage.playerControllable = true;
                break;

            default:
                break;
        }

        updateTile();

        // Upward speed is cancelled when the drawn top (screenY minus height, minus 60 pixels)
        // reaches the screen top.
        if ((counter > 0)
                && ((screenY - (depth >> 8) - 60) <= 0))
        {
            counter = 0;
        }

        int previousDepth = depth;

        boolean movesOnXOnly;

        // These states set their own vertical motion, so gravity is skipped for them.
        switch (state)
        {
            case 101:
            case 106:
            case 107:
            case 130:

                movesOnXOnly = true;
                break;

            default:
                movesOnXOnly = false;
                break;
        }

        // apply vertical speed and gravity
        if (!(movesOnXOnly))
        {

            depth += (counter << 4) * Engine.frameTime >> 10;

            if (depth > currentLevel)
            {

                // Holding key 6 uses the lighter paddingSmall gravity. States 134 and 136 use a
                // fixed 2048, and others use paddingBig. On landing, speed is cleared and depth
                // snaps to currentLevel.
                if (Engine.isKeyDown(6))
                {
                    counter -= (GameConstants.paddingSmall << 4) * Engine.frameTime >> 10;
                }
                else if ((state == 134) || (state == 136))
                {

                    counter -= 2048 * Engine.frameTime >> 10;
                }
                else
                {
                    counter -= (GameConstants.paddingBig << 4) * Engine.frameTime >> 10;
                }
            }
            else
            {

                counter = 0;
                depth = currentLevel;
            }
        }

        // Landing on hidden ground kills the actor unless it is already dying (2) or in state 106.
        // currentBoss is read here without a null check, so a ground must be set by now.
        if ((depth <= currentLevel)
                && (currentBoss.hidden)
                && (state != 106)
                && (state != 2))
        {

            new StringBuffer().append("Fell on ").append(currentBoss.id).append(" and died");

            resetMove();

            if (livesLeft > 0)
            {

                Stage.hero.enterState(2);

                bossFight = false;

            }
            else
            {

                Stage.playSound(0, 12, false);

                dead = true;

                Stage.nextState = 14;
                Stage.transitionType = 3;

                Stage.startTransition(20);
            }

            return;
        }

        // While climbing, a blocked raised position undoes this frame's x move and height change.
        if ((bossFight)
                && (!canMoveTo(posX, posY - depth, false)))
        {

            posX = boundsLeft;
            depth = previousDepth;
        }
    }

}
