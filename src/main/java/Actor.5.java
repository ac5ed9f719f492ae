// A game object. Covers picking up nearby items, checking whether a nearby target is in reach,
// testing whether the actor can move to a point against blocking objects, and setting the
// actor's mode.
final class Actor implements ScreenBounds, GameConstants, LevelLayout {
    int gameState = 0;
    int health;
    int state;
    Actor next;
    private Actor owner;
    int id;
    boolean dead = false;
    boolean hidden = false;
    int depth = 0;
    int kind;
    int posX;
    int posY;
    private boolean active;
    int flags;
    int[] stats;
    int[] bounds;
    private int[] corners;
    public Animation sprite;
    int level  = 0;
    int counter2 = 0;
    static Actor[] lists    = new Actor[6];
    private static Actor[] allEnemies = new Actor[300];
    private static int     poolSize = 0;
    private static int    cooldown3 = -1;
    private static int    blockReason;
    private static int    blockerId;
    private static int     currentLevel = 0;
    static boolean alarm;
    static Actor          avatar;
    private static int  dirIndex;
    private static int attackType;
    private static int boundsRight;
    private static boolean fireHeld = false;

    Actor partner;
    private int    lastX = 0;
    private int    attackCount = 0;

    private static boolean bossFight;

    private void pickUpNearby() {
        if (cooldown3 > 0) return; // action cooldown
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
                if (current.state == 0 && rectsOverlap(getHitBox(), current.getBodyBox())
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
                        this.partner.onCommand(1);
                        this.partner.sprite.setFrame(this.partner.stats[0] + 1, 1);
                        // 32 << 8 is 8192 above the current level.
                        this.partner.depth  = (32 << 8) + currentLevel;
                        // 24 << 8 is 6144. For gameState 0 the carried object sits 6144 below
                        // posX, and for gameState 1 it sits 6144 above.
                        this.partner.posX  = this.posX - (gameState == 0 ? (24 << 8) : -(24 << 8));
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
        } else if (isNearbyTarget()) {
            enterState(12);
        } else {
            Actor self = this;
            enterState(63);
        }
    }

    private boolean isNearbyTarget() {
        boolean   found = false;
        Actor current = lists[0];
        while (current != null) {
            if (current.kind == 6 && !current.dead && current.health > 0) {
                // The reach window is 1792 (7 << 8) vertically and 5120 (20 << 8) horizontally.
                if (IntMath.abs(posY - current.posY) > 1792 ||
                    IntMath.abs(posX - current.posX) > 5120) {
                } else if (current.state == 2 || current.state == 9 ||
                    current.state == 3 || current.state == 4) {
                } else if ((gameState == 1 && posX < current.posX) ||
                           (gameState == 0 && posX > current.posX)) {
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
        // A repeat query for the same point as last time returns true at once, with no obstacle
        // check, so the cached pair must only change here.
        if (this.lastX == tx && this.attackCount == ty) return true;
        this.lastX = tx;
        this.attackCount = ty;

        // Kind 6 actors in states 131 to 133 may move anywhere, skipping the depth, edge and
        // obstacle checks.
        if (this.kind == 6 && this.state >= 131 && this.state <= 133) {
            return true;
        }
        // Grouped as (no boss fight and state not 101 or 131) or not the player: other actors
        // always get the depth check, and the player skips it in a boss fight or in states 101 and
        // 131.
        if (!bossFight && this.state != 101 && this.state != 131 || this != GameView.player) {
            if (this.depth < currentLevel) {
                if (this == GameView.player) blockReason = 0;
                return false;
            }
            if (this.depth > currentLevel) {
                if (this == GameView.player) blockReason = 0;
                return false;
            }
        }

        // Only kind 5 is held at the view edge. Which edge applies depends on GameView.wrapped.
        if ((tx < GameView.leftBound && GameView.wrapped)
            || (tx > GameView.rightBound && !GameView.wrapped)) {
            if (this.kind == 5) {
                if (this == GameView.player) blockReason = 1;
                return false;
            }
        }

        for (int i = 0; i < poolSize; i++) {
            int     levelH;
            Actor obj;
            if ((obj = allEnemies[i]).kind == 4) {
                // Kind 4 blocks if stats[0] is 0, or is 12 for kind 6 with flag set, or is 13 for
                // kinds 5 and 6 when stats[7] << 8 is above depth + 25.
                if (obj.stats[0] == 0
                    || (obj.stats[0] == 12 && flag && this.kind == 6)
                    || (obj.stats[0] == 13 && (this.kind == 6 || this.kind == 5)
                        && (levelH = obj.stats[7]) << 8 > depth + 25)) {
                    // Bit 4096 must be set for the obstacle to block.
                    if ((obj.flags & 4096) == 0) continue;
                    // A positive stats[11] names another actor whose corners give the shape. Here
                    // tx and ty stay in fixed point, unlike the hit-box tests below.
                    if (obj.stats[11] > 0) {
                        if (!isInsideConvex(tx, ty, findById(obj.stats[11]).corners))
                            continue;
                    } else if (!pointInRect(tx, ty, obj.bounds)) {
                        continue;
                    }
                    // This returns true at once, so any later obstacle in the pool is not checked.
                    if (obj.stats[12] == 1 && depth > currentLevel) {
                        return true;
                    }
                    // blockReason is only set for the player: 0 for depth, 1 for the edge, 2 for
                    // an obstacle, with its id in blockerId.
                    if (this == GameView.player) {
                        blockReason = 2;
                        blockerId = obj.id;
                    }
                    return false;
                }
            } else if (obj.kind == 12 && !obj.dead) {
                int sx = tx;
                int sy = ty;
                // Shifting right by 8 turns fixed point into hit-box units.
                if (pointInRect(tx >> 8, ty >> 8, obj.getHitBox())) {
                    if (this == GameView.player) {
                        blockReason = 2;
                        blockerId = obj.id;
                    }
                    return false;
                }
            } else if (obj.kind == 39 && !obj.dead) {
                int sx = tx;
                int sy = ty;
                if (pointInRect(tx >> 8, ty >> 8, obj.getHitBox())) {
                    if (this == GameView.player) {
                        blockReason = 2;
                        blockerId = obj.id;
                    }
                    return false;
                }
            } else if (obj.kind == -12
                       && !obj.dead && obj.stats[1] > 0) {
                int sx = tx;
                int sy = ty;
                if (pointInRect(tx >> 8, ty >> 8, obj.getHitBox())) {
                    if (this == GameView.player) {
                        blockReason = 2;
                        blockerId = obj.id;
                    }
                    return false;
                }
            }
        }

        return true;
    }

    private void setMode(int mode) {
        dirIndex = mode;
        // Only modes 3 and 2 change gameState and boundsRight. Any other mode only sets dirIndex.
        if (mode == 3) {
            gameState = 1;
            boundsRight  = 600;
        }
        if (dirIndex == 2) {
            gameState = 0;
            boundsRight  = 600;
        }
    }
}
