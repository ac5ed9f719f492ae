// Moving game object: the player and the enemies.
// stats[] holds per-type behaviour parameters.
final class Actor implements ScreenBounds, GameConstants, LevelLayout {
    int facing = 0;
    int health;
    int state;
    Actor linkedActor;
    private Actor boundActor;
    private Actor carrier;
    boolean dead = false;
    boolean hidden = false;
    boolean marked = false;
    /**
     * depth is the height above ground and is kept at 0 or more while not carried.
     */
    int depth = 0;
    private int airForce = 0;
    int kind;
    /**
     * Positions are in 1/256 pixel units. Screen width is shifted by 8 to compare with them.
     */
    int posX;
    int posY;
    private int animOffset;
    int screenX;
    int screenY;
    private boolean frozen;
    private boolean locked;
    int[] stats;
    int[] bounds;
    public Sprite sprite;
    private static int[] cachedTable = null;
    /**
     * Only the first poolSize entries are scanned, with a capacity of 300.
     */
    private static Actor[] allEnemies = new Actor[300];
    private static int poolSize = 0;
    static boolean freezeAll;
    private static int[] spawnQueue;
    static boolean bossMode;
    private static boolean resetPending;
    private static int damageBoost;
    private static Actor activeTarget;
    Actor partner;
    private static int boundsNear;
    private static int[] directionDx = {0, 0, -1, 1};
    private int phase;
    private int invulnTimer;
    private int flashTimer;
    private boolean airborneUp;
    private int actionTimerA;
    private boolean actionDone;
    private int edgeCount;
    private static boolean waveDone;
    private static boolean waveStarted;
    private int pauseTimerA;
    private int pauseTimerB;
    private int hopSpeed;
    private boolean pushed;
    private boolean canDodge;
    private int lastComboCount;
    private int layerCount;
    private int actionTimer;
    private boolean armed;
    private static boolean alerted;
    private boolean grabbed;
    public static Sprite sharedSprite;
    private boolean released;
    private boolean landed = false;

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
        Actor profile = Actor.findUnit(stats[15], 3);
        Actor timingUnit = Actor.findUnit(stats[16], 3);
        actionTimer = timingUnit.stats[4];
        // The roll is checked against cumulative thresholds from the profile. Example for mode 1
        // with stats 4, 5 and 7 at 30, 20 and 10: a roll of 0-29 gives action 28, 30-49 gives 98,
        // 50-59 falls through to pickNewTarget, and 60 or more gives 0.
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
        pickNewTarget();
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
            if (posX - Stage.player.posX <= stats[7] + 5120 || posX <= Stage.player.posX) {
                if (posX + Stage.camera.posX + (16 << 8) <= Engine.screenWidth() << 8) {
                    if (Stage.player.posX - posX <= stats[7] + 5120 || posX >= Stage.player.posX) {
                        if (posX + Stage.camera.posX - (16 << 8) >= 0) {
                            if (posY - Stage.player.posY > 5888) {
                                setFacing(0);
                                patrolMove();
                            } else if (Stage.player.posY - posY > 5888) {
                                setFacing(1);
                                patrolMove();
                            } else {
                                if (posX > Stage.player.posX) {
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
            if (isWalking()) {
                setAction(8);
            }
        } else if (partner != null && posX < Stage.player.posX && Stage.player.posX - 20480 < Stage.camera.posX) {
            setFacing(3);
            moveSideways();
        } else if (partner != null && posX > Stage.player.posX
                && Stage.player.posX + (20 << 10) > Stage.camera.posX + (Engine.screenWidth() << 8)) {
            setFacing(2);
            moveSideways();
        } else if (partner == null && posX < Stage.player.posX && Stage.player.posX - 20480 < Stage.camera.posX) {
            stats[12] = 0;
            actionTimer = 3000;
            decideAttack();
        } else if (partner == null && posX > Stage.player.posX
                && Stage.player.posX + (20 << 10) > Stage.camera.posX + (Engine.screenWidth() << 8)) {
            stats[12] = 0;
            actionTimer = 3000;
            decideAttack();
        } else if (posX > Stage.player.posX && posX - Stage.player.posX < 20480
                || posX <= Stage.player.posX && Stage.player.posX - posX > (30 << 10)
                || posX < Stage.camera.posX) {
            setFacing(3);
            moveSideways();
        } else if (posX < Stage.player.posX && Stage.player.posX - posX < 20480
                || posX >= Stage.player.posX && posX - Stage.player.posX > (30 << 10)
                || posX > Stage.camera.posX + (Engine.screenWidth() << 8)) {
            setFacing(2);
            moveSideways();
        } else if (state == 98 && posY - Stage.player.posY > 2560
                || partner != null && posY - Stage.player.posY > 2048) {
            setFacing(0);
            moveSideways();
        } else if (state == 98 && Stage.player.posY - posY > 2560
                || partner != null && Stage.player.posY - posY > 2048) {
            setFacing(1);
            moveSideways();
        } else {
            if (posX > Stage.player.posX) {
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
        if (isWalking()) {
            // Only one kind-6 enemy may be in state 6 at a time. Any other waits idle and restarts
            // its cooldown from stats[5].
            for (int n = 0; n < Actor.poolSize; n++) {
                Actor other;
                if ((other = Actor.allEnemies[n]).kind == 6 && other != this && !other.dead
                        && other.state == 6) {
                    startIdle();
                    stats[9] = stats[5];
                    return;
                }
            }
            setAction(6);
            actionDone = true;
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
        int dirX = -1;
        int dirY = -1;
        // The horizontal dead zone is stats[6]. A 20 px screen margin forces a step back inward.
        if (posX + stats[6] >= Stage.player.posX && screenX <= Engine.screenWidth() - 20) {
            if (posX - stats[6] > Stage.player.posX || screenX < 20) {
                dirX = 2;
            }
        } else {
            dirX = 3;
        }
        // The target row is 8 px (128 << 4) above the player, with a 7 px (448 << 2) dead zone.
        if (posY - (Stage.player.posY - (128 << 4)) >= 448 << 2) {
            dirY = 0;
        } else if (Stage.player.posY - (128 << 4) - posY >= 448 << 2) {
            dirY = 1;
        }
        if (posX < Stage.player.posX) {
            setFacing(3);
        } else {
            setFacing(2);
        }
        // Each step is tested one frame ahead: stats[18] * frameTime >> 10. Example: 512 * 50 >>
        // 10 = 25 subpixels.
        if (dirX == 3 && !canMoveTo(posX + (stats[18] * Engine.frameTime >> 10), posY, false)) {
            dirX = -1;
        } else if (dirX == 2 && !canMoveTo(posX - (stats[18] * Engine.frameTime >> 10), posY, false)) {
            dirX = -1;
        }
        if (dirY == 0 && !canMoveTo(posX, posY - (stats[18] * Engine.frameTime >> 10), false)) {
            dirY = -1;
        } else if (dirY == 1 && !canMoveTo(posX, posY + (stats[18] * Engine.frameTime >> 10), false)) {
            dirY = -1;
        }
        // The attack is armed only when no step is wanted or possible.
        if (dirX == -1 && dirY == -1) {
            armed = true;
            startIdle();
        } else {
            armed = false;
            // Any move during combo steps 1 or 2 drops the combo.
            if (stats[17] == 1 || stats[17] == 2) {
                stats[17] = -1;
                pickNewTarget();
                return;
            }
            if (Engine.random(0, 2) == 1) {
                if (dirX == -1) {
                    setFacing(dirY);
                } else {
                    setFacing(dirX);
                }
            } else if (dirY != -1) {
                setFacing(dirY);
            } else {
                setFacing(dirX);
            }
            patrolMove();
        }
        if (isWalking() && armed) {
            for (int n = 0; n < Actor.poolSize; n++) {
                Actor other;
                if ((other = Actor.allEnemies[n]).kind == 6 && other != this && !other.dead
                        && other.state == 6) {
                    startIdle();
                    stats[9] = stats[5];
                    return;
                }
            }
            setAction(6);
            actionDone = true;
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
    private static int directionForState(int stateId) {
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
    private void updateState() {
        actionDone = false;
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
        // edgeCount is nonzero.
        if (screenX < -1 || (screenX > Engine.screenWidth() + 1 && edgeCount != 0)) {
            releaseSlot();
        }
        boolean finished = sprite.isFinished();
        // pauseTimerA and pauseTimerB are added each update as x and y velocities in the same
        // frameTime scaling.
        posX += pauseTimerA * Engine.frameTime >> 10;
        posY += pauseTimerB * Engine.frameTime >> 10;
        hopSpeed = 0;
        int badDyingAnim = 0;
        if (actionTimer <= 0) {
            if (state == 28 || state == 1 || state == 5 || state == 0) {
                pickNewTarget();
            } else if (canDodge) {
                canDodge = false;
                Actor self = this;
                switch (state) {
                case 32:
                    self.actionDone = true;
                    self.setAction(0);
                    self.pickNewTarget();
                    break;
                }
                finished = false;
            }
        } else if (stats[16] != 89) {
            actionTimer -= Engine.frameTime;
        }
        // Pushed into a blocked spot: undo the move on the blocked axis
        if (startedClear && state != 3 && state != 61 && state != 62 && Stage.mode != -1
                && !canMoveTo(posX, posY, false)) {
            // The x axis is tested first. If x alone is blocked and there is no vertical velocity,
            // the actor slides 2 px down when that spot is free, then x is restored.
            if (!canMoveTo(posX, oldY, false)) {
                if (pauseTimerB == 0
                        && canMoveTo(oldX, posY + (2 << 8), false)) {
                    posY += 2 << 8;
                }
                posX = oldX;
            }
            if (!canMoveTo(oldX, posY, false)) {
                posY = oldY;
            }
            if (posX == oldX && screenY == oldY && stats[12] != stats[12]) {
                stats[12] = 0;
                decideAttack();
                actionTimer = 3000;
            }
        }
        switch (state) {
        case 0:
            if (health < 0) {
                actionDone = true;
                deactivate();
                setAction(4);
            }
            if (depth > 0) {
                setAction(35);
            }
            break;

        case 3:
        case 21: {
            if (state == 21) {
                finished = clampToZone(finished);
            }
            Actor self = this;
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
                self.hopSpeed = 0;
                self.actionDone = true;
                self.playAnimation(56);
            }
            if (sprite.getAnimation() == 132 || sprite.getAnimation() == 133) {
                self.hopSpeed = 0;
            } else if (self.airborneUp) {
                self.hopSpeed = 0 * (self.facing == 1 ? -1 : 1);
            } else if (self.sprite.getFrame() < 7) {
                self.hopSpeed = self.actionTimerA;
            }
            // State 21 leaves after a single update, while state 3 waits for the animation to
            // finish.
            if (finished || state == 21) {
                self.deactivate();
                self.setAction(4);
            }
            break;
        }

        case 4:
            if (finished && invulnTimer <= 0) {
                releaseSlot();
                if (0L <= 0L) {
                    Actor.damageBoost += 10;
                }
                if (Actor.damageBoost >= 0) {
                    Actor.damageBoost = 0;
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
            invulnTimer -= Engine.frameTime;
            break;

        case 1: {
            clampToZone(false);
            // The actor moves only while out of range. Each break leaves the switch, so
            // decideAttack runs only when in range.
            if (!isInRange()) {
                Actor self = this;
                int newFacing = self.facing;
                if (self.posX < Stage.player.posX - (5 << 8)) {
                    newFacing = 3;
                } else if (self.posX > Stage.player.posX + (5 << 8)) {
                    newFacing = 2;
                }
                int moveDir = -1;
                switch (self.stats[12]) {
                case 0:
                    moveDir = newFacing;
                    break;

                case 1:
                    if (self.posX <= Stage.player.posX || self.posX - Stage.player.posX >= 20480)
                        if (self.posX > Stage.player.posX || Stage.player.posX - self.posX <= (30 << 10))
                            if (self.posX >= Stage.camera.posX)
                                moveDir = 2;
                            else
                                moveDir = 3;
                    break;

                case 2:
                    if (self.posX < Stage.player.posX) {
                        if (Stage.player.posX - (120 << 8) + Stage.camera.posX < 0
                                || Stage.player.posX - self.posX > (200 << 8))
                            moveDir = 3;
                        else
                            moveDir = 2;
                    } else if (Stage.player.posX + (120 << 8) + Stage.camera.posX > Engine.screenWidth()
                            || self.posX - Stage.player.posX > (200 << 8))
                        moveDir = 2;
                    else
                        moveDir = 3;
                    break;

                default:
                    newFacing = 0;
                    moveDir = 0;
                    break;
                }
                self.setFacing(newFacing);
                self.queueAnimation(5, -1);
                // Any moveDir other than 2, including -1 and 0, moves in +x.
                if (moveDir == 2)
                    self.pauseTimerA = -self.stats[18];
                else
                    self.pauseTimerA = self.stats[18];
                if (self.posY - Stage.player.posY >= 448 << 2) {
                    self.pauseTimerB = -self.stats[18];
                    break;
                }
                if (Stage.player.posY - self.posY >= 448 << 2)
                    self.pauseTimerB = self.stats[18];
                else
                    self.pauseTimerB = 0;
                break;
            }
            decideAttack();
            break;
        }

        case 28:
            clampToZone(false);
            chasePlayer();
            break;

        case 98:
            clampToZone(false);
            chasePlayer();
            break;

        case 8:
            if (0 != sprite.getFrame()) {
                // One child is spawned per even frame from 2 on. lastComboCount keeps a frame
                // shown over several updates from spawning twice.
                if (sprite.getFrame() >= 2 && lastComboCount < sprite.getFrame()) {
                    if (sprite.getFrame() % 2 == 0) {
                        lastComboCount = sprite.getFrame();
                        spawnChild(60, 0);
                    }
                }
            }

            if (finished) {
                startIdle();
                pickNewTarget();
                stats[9] = stats[5];
            }
            break;

        case 5:
            clampToZone(false);
            strafe();
            break;

        case 6:
            if (approxDistance(posX, posY, Stage.player.posX, Stage.player.posY) > 60 << 8
                    || actionTimer <= 0 || sprite.getAnimation() == 1
                    || sprite.getAnimation() == 2) {
                actionTimer = 0;
                setAction(0);
            }
            finished = clampToZone(finished);
            if (0 != sprite.getFrame()
                    && rectsOverlap(getAttackBox(), Stage.player.getBodyBox()) && isNear()) {
                boolean heavy = false;
                switch (stats[17]) {
                case 2:
                    heavy = true;
                    break;
                }
                // The third combo hit deals double stats[4] and is heavy. Knockback is +20 when
                // facing 1 and -20 otherwise.
                applyDamage(stats[4] * (stats[17] != 2 ? 1 : 2), 20 * (facing != 1 ? -1 : 1), heavy);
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
                    pickNewTarget();
                    break;
                }
                startIdle();
                stats[9] = stats[5];
            }
            break;

        case 62:
            pauseTimerB = -(0 << 8);
            if (finished) {
                setAction(0);
            }
            break;

        case 61:
            pauseTimerA = (0 << 8) * (facing != 1 ? -1 : 1);
            if (finished) {
                setAction(0);
            }
            break;

        case 73:
            switch (phase) {
            case 2:
                if (facing == 1) {
                    pauseTimerA = stats[18] * 200 / 100;
                    if (posX > Stage.camera.posX + GameConstants.buttonHeight) {
                        setAction(74);
                    }
                } else {
                    pauseTimerA = -(stats[18] * 200 / 100);
                    if (posX < Stage.camera.posX + (Engine.screenWidth() << 8) - GameConstants.buttonHeight) {
                        setAction(74);
                    }
                }
                break;
            }
            break;

        case 74:
            if (facing == 1) {
                pauseTimerA = stats[18];
            } else {
                pauseTimerA = -stats[18];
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
            if (posX < Stage.player.posX) {
                // The actor runs at double stats[18] until within 40 px, then jump kicks.
                if (!(Stage.player.posX - posX < (40 << 8))) {
                    new StringBuffer().append("run to Kicking!").append(Stage.player.posX - posX >> 8);
                    pauseTimerA = stats[18] * 200 / 100;
                } else {
                    new StringBuffer().append("Jump Kicking! ").append(Stage.player.posX - posX >> 8);
                    resetTimers();
                    setAction(100);
                }
            } else {
                if (!(posX - Stage.player.posX < (40 << 8))) {
                    pauseTimerA = -(stats[18] * 200 / 100);
                } else {
                    resetTimers();
                    setAction(100);
                }
            }
            break;

        case 100:
            if (0 != sprite.getFrame()
                    && rectsOverlap(getAttackBox(), Stage.player.getBodyBox()) && isNear()) {
                // The jump kick deals double stats[4] and is always heavy.
                applyDamage(stats[4] << 1, 20 * (facing != 1 ? -1 : 1), true);
            }
            if (finished) {
                pickNewTarget();
            }
            break;

        case 35:
            // The actor waits until it reaches the ground. A live actor recovers through state 38,
            // and a dead one plays animation 102 and dies.
            if (depth <= 0) {
                actionDone = true;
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
                actionDone = true;
                setAction(0);
            }
            break;

        case 32:
            clampToZone(finished);
            break;

        case 71:
            hopSpeed = boundsNear;
            if (finished) {
                pickNewTarget();
            }
            if (sprite.getAnimation() != 66 && sprite.getAnimation() != 67)
                pickNewTarget();
            break;

        case 36:
            layerCount += Engine.frameTime;
            // layerCount caps this state at 6000 and is reset on every exit, so the states that
            // share it start from 0.
            if (finished || layerCount > 6000) {
                layerCount = 0;
                setAction(10);
                break;
            }
            hopSpeed = boundsNear;
            break;

        case 9: {
            int[] bodyBox = getBodyBox();
            for (int n = 0; n < Actor.poolSize; n++) {
                Actor other;
                // A knocked actor hits other kind-6 enemies that overlap it within 23 px of depth.
                // Enemies already down, dying or getting up are skipped.
                if ((other = Actor.allEnemies[n]).kind == 6 && other != this && !other.dead && !other.hidden
                        && other.state != 9 && other.state != 3 && other.state != 4
                        && other.state != 2 && other.state != 10
                        && MathUtil.abs(posY - other.posY) < 5888
                        && rectsOverlap(bodyBox, other.getBodyBox())) {
                    other.takeHit(10, 54, 0);
                }
            }

            layerCount += Engine.frameTime;
            if (finished || layerCount > 6000) {
                layerCount = 0;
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
                pickNewTarget();
                startIdle();
            } else if (sprite.getFrame() >= 5 && sprite.getFrame() <= 7) {
                // On frames 5-7 of getting up the actor hops 175 in its facing direction: positive
                // for facing 1, negative otherwise.
                hopSpeed = 175 * (facing == 1 ? 1 : -1);
            }
            break;

        case 2:
            finished = clampToZone(finished);
            layerCount += Engine.frameTime;
            if (finished || layerCount > 6000) {
                layerCount = 0;
                if (depth > 0)
                    setAction(35);
                else {
                    setAction(0);
                    actionTimer = 100;
                }
            } else {
                if (isWalking()) {
                    pickNewTarget();
                }
                hopSpeed = boundsNear;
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
                animOffset = 10;
            }
            break;

        case 133:
            posY += 2 << 8;
            animOffset = 11;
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
        // Height follows airForce, which paddingBig reduces while the actor is above ground. On
        // landing both are zeroed, so depth never stays below 0.
        if (carrier == null) {
            depth += ((airForce << 4) * Engine.frameTime >> 10);
            if (depth > 0) {
                airForce -= ((GameConstants.paddingBig << 4) * Engine.frameTime >> 10);
            } else {
                airForce = 0;
                depth = 0;
            }
        }
    }
}
