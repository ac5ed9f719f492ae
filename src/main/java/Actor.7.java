/**
 * Actors form singly linked lists through next, with the list heads in lists. Index 0 is scanned
 * for targets, 2 for battlezones, and 3 is looked up by findInList for stat tables. Positions
 * carry 8 fractional bits, so 15 << 8 is 15 whole units.
 */
final class Actor implements ScreenBounds, GameConstants, LevelLayout {
    int facing = 0;
    int health;
    int maxHealth;
    int state;
    Actor next;
    private Actor owner;
    int id;
    boolean dead = false;
    boolean hidden = false;
    boolean hidden2 = false;
    int depth = 0;
    private int counter = 0;
    int kind;
    int posX;
    int posY;
    int screenX;
    private boolean active;
    private boolean attacking;
    int[] stats;
    int[] bounds;
    public Animation sprite;
    int level = 0;
    int counter2 = 0;
    static int alertLevel;
    private static boolean dying;
    private static boolean debugMode = false;
    private static int idleTimer = 0;
    /**
     * These are the heads of the per-category linked lists; each list ends at a null next.
     */
    static Actor[] lists = new Actor[6];
    private boolean active2 = true;
    private long lastTick = 0L;
    private static boolean hitLanded;
    private static int groundLevel = 0;
    static boolean alarm;
    static int deaths;
    private static int airKills = 0;
    static Actor currentBoss;
    private static boolean hitThisFrame;
    static int comboCount;
    static int comboTimer;
    private static int pendingState;
    private static int dirIndex;
    private static int slideDir;
    private static int nextDir;
    private static int pendingMode;
    private static int animSeed;
    /**
     * These are static, so movement speed, heading and slide state are shared by every Actor
     * instance rather than kept per actor.
     */
    private static int moveSpeedX;
    private static int moveSpeedY;
    private static boolean fireHeld = false;
    private static int attackCooldown;
    private int moveX;
    private int moveY;
    private static int lastHitTimer;
    private static Actor lastHitTarget;
    Actor partner;
    private static int launchTime;
    private static int hitStunFrames;
    private static int attackDamage;
    private static int pushDuration;
    private static int hitEffect;
    /**
     * Index 0 is up, 1 down, 2 left and 3 right. XOR with 1 gives the opposite direction and XOR
     * with 2 a perpendicular one.
     */
    private static int[] dirX = {0, 0, -1, 1};
    private static int[] dirY = {-1, 1, 0, 0};
    private int dirA;
    private int dirB;
    private static int[] DIR_KEYS = {0x0404, 0x0900, 0x1010, 0x2040};
    private int flashTimer;
    private boolean airborneUp;
    private int actionTimerA;
    private int actionTimerB;
    private boolean wasHit;
    private static boolean canBlock;
    private static boolean canAttackFromBack;
    private static boolean canCounter;
    private int pauseTimerA;
    private int pauseTimerB;
    private int hopSpeed;
    private boolean attackReady2;
    private boolean battlezoneActive;
    private int actionTimer;
    private int lastLoad;
    private boolean armed;
    private static Effects effects;
    public static boolean fullMode;

    /**
     * A held key matching the current heading goes to dirA and any other to dirB, so the current
     * heading keeps priority and a new key only becomes secondary.
     */
    private void queueDirection(int direction) {
        if(direction == dirIndex) 
          dirA = direction;
        else 
          dirB = direction;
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
                if(target.active2) {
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
                            if(MathUtil.abs(attacker.posY - target.posY) > 5888) {
                                target = target.next;
                                continue;
                            }
                        } else if(MathUtil.abs(attacker.posY - target.posY) > 10240) {
                            target = target.next;
                            continue;
                        }
                        if(rectsOverlap(attackBox, target.getBodyBox())) {
                            hitLanded = true;
                            anyHit = true;
                            if(target.kind == 12) {
                                target.takeDamage2(25);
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
                                    target.spawnChild(0);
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
                                            int roll = Platform.random(0, 100);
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
                                    target.spawnChild(999);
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
                                    if(MathUtil.abs(attacker.posX - target.posX) < GameConstants.MIN_SEPARATION) {
                                        int overlap = GameConstants.MIN_SEPARATION - MathUtil.abs(attacker.posX - target.posX);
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
                                    if(!attacker.canMoveTo(target.posX, target.posY, false)) {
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
        // Only damage feeds the combo; a grab returns true without setting hitThisFrame.
        if(damaged) 
          hitThisFrame = true;
        return damaged || grabbed;
    }

    /**
     * Input is read only while screenX is below 410. Blocked-movement handling and the pending
     * state and mode are applied on every call.
     */
    private void update(int idleState, int moveState) {
        if(screenX < 410) {
            int oldSpeedX = moveSpeedX;
            int oldSpeedY = moveSpeedY;
            dirA = -1;
            dirB = -1;
            for(int i = 0; i < 4; ++i) {
                if(Game.isKeyDown(DIR_KEYS[i])) 
                  queueDirection(i);
            }
            if(Game.isKeyDown(0x0002)) {
                queueDirection(0);
                queueDirection(2);
            } else if(Game.isKeyDown(0x0008)) {
                queueDirection(0);
                queueDirection(3);
            } else if(Game.isKeyDown(0x0080)) {
                queueDirection(1);
                queueDirection(2);
            } else if(Game.isKeyDown(0x0200)) {
                queueDirection(1);
                queueDirection(3);
            }
            int oldDir = dirIndex;
            // When the current heading is no longer held, the secondary key becomes the new
            // heading, kept idle if the actor is already idle.
            if(dirA == -1) {
                if(dirB == -1) 
                  queueState(idleState);
                else {
                    nextDir = -1;
                    if(state == idleState) 
                      setDirection(dirB, idleState);
                    else 
                      setDirection(dirB, moveState);
                }
            } else {
                // Opposite keys held together cancel the secondary direction.
                if(dirB == (dirA ^ 1)) 
                    dirB = -1;
                nextDir = dirB;
                if(nextDir == 2) 
                    facing = 0;
                if(nextDir == 3) 
                    facing = 1;
                setDirection(dirA, moveState);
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
            if(oldSpeedX == moveSpeedX && oldSpeedY == moveSpeedY) {}
        }
        // State 0 does no movement. It only drops into a falling state when above ground and
        // checks for pickups, then returns.
        if(state == 0) {
            if(depth > groundLevel) {
                if(depth > GameConstants.HIGH_AIR_DEPTH) 
                  enterState(107);
                else 
                  enterState(60);
            }
            // Key 16 picks up in every mode; keys 5 and 11 do so only when fullMode is off.
            if(!fullMode && (Platform.isKeyHeld(5) || Platform.isKeyHeld(11)) || Platform.isKeyHeld(16)) 
              pickUpNearby();
            return;
        }
        if(state == 14 || state == 19) {
            if(Platform.isKeyPressed(5) || Platform.isKeyPressed(11)) 
              pickUpNearby();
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
            debugMode = false;
            idleTimer = 0;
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
            if(!canAhead && depth <= groundLevel) {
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
                      slideDir = 2 + Platform.random(0, 2);
                    else 
                      slideDir = 0 + Platform.random(0, 2);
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
            if(!debugMode) {
                debugMode = true;
                idleTimer = 15;
            }
            if(idleTimer > 0) {
                idleTimer--;
                moveSpeedX = 0;
                moveSpeedY = 0;
            }
        }
        // Pending state and mode apply once and are then cleared. With none pending, the actor
        // returns to idleState.
        if(pendingMode != -1) 
          setMode(pendingMode);
        if(pendingState == -1) 
          enterState(idleState);
        else 
          enterState(pendingState);
        pendingState = -1;
        pendingMode = -1;
    }

    private boolean turnOnKey() {
        if(dying) 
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
                if(!Game.isKeyDown(DIR_KEYS[direction]) || state != 134) {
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
                sprite.play(275 + facing, -1);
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
            Game.lastZone = Game.activeZone = zone.id;
            Game.zoneActor = findInList(Game.activeZone, 2);
            new StringBuffer().append("Activating battlezone: ").append(zone.id);
            // Widens the zone's left edge in place, so it grows by ZONE_MARGIN on every
            // activation.
            zone.bounds[0] -= GameConstants.ZONE_MARGIN;
            Game.zoneLeft = zone.bounds[0];
            Game.zoneRight = zone.bounds[2];
            // Keeps the player at least 15 units (3840) left of the zone's right edge.
            if(Game.player.posX > Game.zoneRight - (15 << 8)) 
              Game.player.posX = Game.zoneRight - (15 << 8);
            break;
        }
        // Runs whenever a zone is active, reviving and showing every kind 8 actor whose stats[0]
        // matches that zone.
        if(Game.activeZone != -1) {
            Actor actor = lists[0];
            while(actor != null) {
                if(actor.kind == 8 && actor.stats[0] == Game.activeZone) {
                    actor.dead = false;
                    actor.hidden = false;
                }
                actor = actor.next;
            }
        }
    }

    private static void updateScore() {
        // Counts once per call while hitThisFrame stays set; the flag is not cleared here.
        if(hitThisFrame) {
            comboCount++;
            comboTimer = 2000;
        }
        // Alert rises on every call once progress reaches 100. The bonuses stack, so a combo of 13
        // adds 3+5+6+7+8+10 = 39.
        if(Game.progress >= 100) {
            alertLevel += 3;
            if(comboCount > 2)
                alertLevel += 5;
            if(comboCount > 6)
                alertLevel += 6;
            if(comboCount > 8)
                alertLevel += 7;
            if(comboCount > 10)
                alertLevel += 8;
            if(comboCount > 12)
                alertLevel += 10;
        }
        if(Game.progress < 100)
            alertLevel = 0;
        // The cap is 1000 below progress 200, 2000 below 300, and 3000 after that.
        if(alertLevel > 1000 && Game.progress < 200) {
            alertLevel = 1000;
            return;
        }
        if(alertLevel > 2000 && Game.progress < 300) {
            alertLevel = 2000;
            return;
        }
        if(alertLevel > 3000)
            alertLevel = 3000;
    }

    private void resetMove() {
        moveSpeedX = 0;
        moveSpeedY = 0;
        moveX = 0;
        moveY = 0;
        // State 2 keeps counter, because counter holds its hit-stun time.
        if(state != 2)
            counter = 0;
    }

    private static void setLastHit(Actor actor) {
        // Defeated actors are never recorded, so the stored last-hit target is alive at the moment
        // it is stored.
        if(actor.health <= 0) 
            return;
        lastHitTarget = actor;
        lastHitTimer = 5000;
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
            // In states 2 and 32 a new hit lands only from source 4 or after animSeed changes, so
            // one attack animation cannot hit repeatedly.
            if ((state != 2 && state != 32) || source == 4 || lastLoad != animSeed)
            {
                lastLoad = animSeed;
                // These states absorb the hit entirely, yet lastLoad is still updated above.
                if (state != 3 && state != 21 && state != 4 && state != 9 && state != 36 && state != 61 && state != 62 && state != 71)
                {
                    // stats[11] counts hits taken.
                    stats[11]++;
                    health -= damage;
                    spawnChild(0);
                    if (health <= 0)
                    {
                        Game.playSound(0, 31, false);
                        deaths++;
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
                            wasHit = true;
                            facing = ((Game.player.facing == 1) ? 0 : 1);
                            // Anims 83 and 52 keep the given animation and start from launchTime.
                            // Any other anim plays 56 airborne and may scatter a volley.
                            if (anim != 83 && anim != 52)
                            {
                                airborneUp = true;
                                actionTimerA = 0;
                                if (!hidden && stats[16] != 89)
                                    spawnVolley(Platform.random(1, 4), false, 0);
                                actionTimerB = 0;
                                if (MathUtil.abs(posY - Game.player.posY) >= 768)
                                {
                                    if (posY - Game.player.posY >= -2944 && posY - Game.player.posY >= 0)
                                    {
                                        int distanceY = posY - Game.player.posY;
                                    }
                                    actionTimerB = 0;
                                }
                                playAnimation(56);
                            }
                            else
                            {
                                airborneUp = false;
                                playAnimation(anim);
                                actionTimerA = launchTime;
                                actionTimerB = 0;
                            }
                            if (partner != null)
                                detachPartner(false);
                            // hitStunFrames is stored with 8 fractional bits, so 3 becomes 768.
                            counter = (hitStunFrames << 8);
                            setAction(3);
                        }
                        Game.totalKills++;
                        // Counted as an air kill when the player is above ground.
                        if (Game.player.depth > groundLevel)
                        {
                            airKills++;
                            new StringBuffer().append("Air killed = ").append(airKills);
                        }
                        new StringBuffer().append("Killed :").append(Game.totalKills);
                        spawnChild(hitEffect);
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
                            wasHit = true;
                            // A second hit within the 1000 flash window on a grounded actor below
                            // half health makes it retreat instead of flinching. The math is
                            // integer, so 49 of 100 counts as below half. maxHealth must be
                            // nonzero here.
                            if (flashTimer > 0 && health * 100 / maxHealth < 50 && anim != 52 && depth <= 0)
                            {
                                startRetreat(32, 1500);
                                pauseTimerB = 0;
                                pauseTimerA = 0;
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
                        wasHit = true;
                        playAnimation(anim);
                    }
                    spawnChild(hitEffect);
                    counter = (hitStunFrames << 8);
                    // Grounded actors with hit stun are lifted to HIT_LIFT_DEPTH.
                    if (depth <= 0 && counter > 0)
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
            pauseTimerB = -stats[18];
            pauseTimerA = 0;
        } else if(stats[2] == 1) {
            anim = 3;
            pauseTimerB = stats[18];
            pauseTimerA = 0;
        } else if(facing == 1 && posX > Game.player.posX) {
            setFacing(2);
            anim = 5;
            pauseTimerA = -stats[18];
            pauseTimerB = 0;
        } else if(facing == 0 && posX < Game.player.posX) {
            setFacing(3);
            anim = 5;
            pauseTimerA = stats[18];
            pauseTimerB = 0;
        } else {
            anim = 5;
            pauseTimerA = stats[18] * (facing == 0 ? -1 : 1);
            pauseTimerB = 0;
        }
        // Probes this frame's step, speed * frameTime >> 10; speed 512 at frameTime 40 gives 20. A
        // blocked step picks a new target.
        if(!canMoveTo(posX + (pauseTimerA * Platform.frameTime >> 10), posY + (pauseTimerB * Platform.frameTime >> 10), false)) 
          pickNewTarget();
        queueAnimation(anim, -1);
    }

    /**
     * Works like patrolMove, but keeps the stored direction and never probes for walls.
     */
    private void moveSideways() {
        int anim;
        if(stats[2] == 0) {
            anim = 3;
            pauseTimerB = -stats[18];
            pauseTimerA = 0;
        } else if(stats[2] == 1) {
            anim = 3;
            pauseTimerB = stats[18];
            pauseTimerA = 0;
        } else if(stats[2] == 2) {
            anim = 5;
            pauseTimerA = -stats[18];
            pauseTimerB = 0;
        } else if(stats[2] == 3) {
            anim = 5;
            pauseTimerA = stats[18];
            pauseTimerB = 0;
        } else {
            anim = 5;
            pauseTimerA = stats[18] * (facing == 0 ? -1 : 1);
            pauseTimerB = 0;
        }
        queueAnimation(anim, -1);
    }

    private void pickNewTarget() {
        // Airborne actors only switch to action 35.
        if(depth > 0) {
            setAction(35);
            return;
        }
        Actor profile = findInList(stats[15], 3);
        int defaultTimer = findInList(stats[16], 3).stats[4];
        int roll = Platform.random(0, 100);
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
}
