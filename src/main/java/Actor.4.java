final class Actor implements ScreenBounds, GameConstants, LevelLayout {

    int gameState = 0;
    int health;
    int state;
    Actor next;
    private Actor linkedActor;
    int id;
    boolean dead = false;
    boolean hidden = false;
    int depth = 0;
    private int counter = 0;
    int kind;
    int posX, posY;
    private int animOffset;
    int screenX, screenY;

    private int cooldown2 = -1;
    private boolean active;
    int flags;
    int[] stats;
    int[] bounds;

    /**
     * 主角外貌
     */
    public Animation sprite;
    private int spriteId = -1;
    private int frame2 = 0;

    int level = 0, counter2 = 0;

    private static boolean levelReady;

    private static UnitType[] pj = null;

    private static boolean[] activeFlags = null;

    private static int[] itemState = null;

    static boolean[] keyHeld = null;

    private static boolean dying;

    private static int approachSpeed = 0;

    static Actor[] lists = new Actor[6];

    private static Actor[] allEnemies = new Actor[300];

    private static int poolSize = 0;

    static int lastId = Integer.MIN_VALUE;

    private long lastTick = 0;

    static boolean paused;

    private static int musicTrack;

    private static int effectTrack;

    private static int[] frameTable2;

    private static boolean soundOn;

    private static int menuIndex;

    private static int currentLevel = 0;

    static boolean alarm;

    static int cameraOffsetX;
    static int cameraOffsetY;
    static int elapsedTime;
    static int checkpointX;
    static int checkpointY2;
    private static int checkpointHeight;

    static Actor currentBoss;

    private static boolean enemyNear;

    static int combo;

    static int bonus;

    private static int comboCount;

    private static int ammoCount;

    private static int cooldown4;
    static int healthPoints;
    private static int maxHealth2;

    private static int dirIndex;

    private static int nextDir;

    private static int dir;

    private static int attackType;

    private static int animSeed;

    private static int moveSpeedX;

    private static int moveSpeedY;

    private static boolean fireHeld = false;

    private static int invulnerableTime;

    private int moveX;
    private int depthCells;
    private static int targetCounter;
    private static Actor activeTarget;
    Actor partner;
    private static int attackIndex;
    private static int boundsNear;
    private static int angle;
    private static int attackDelay;
    private static int cover;
    private static int cursorZ;
    private static int cameraX2 = 0;
    private static int cameraY = 0;
    /**
     * Indexed by direction: 0 toward smaller y, 1 larger y, 2 smaller x, 3 larger x.
     */
    private static int[] dirX = {0, 0, -1, 1};
    private static int[] dirY = {-1, 1, 0, 0};
    private static int currentLevel2 = -1;
    private boolean marked;
    private int edgeCount;
    private static boolean bonusOn;
    private static boolean canBlock;
    private static boolean canAttackFromBack;
    private int hopSpeed;
    private boolean pending;
    private boolean toggled;
    private int actionTimer;
    private static int[] boundSlots;
    private static boolean bossFight;
    int cooldown;
    public static Actor player;
    private static GameHandler handler;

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
                    || (screenY - (stats[0] << 1) - (depth >> 8) > GameView.viewBottom)
                    || (screenX + stats[0]) < 0
                    || (screenX - stats[0]) > GameView.viewRight) {
                return false;
            }
        }
        else if (kind == 1
                || kind == 2
                || kind == 46)
                {
            if ((screenY + 160 - (depth >> 8) < 0)
                    || (screenY - 320 - (depth >> 8) > GameView.viewBottom)
                    || (screenX + 160) < 0
                    || (screenX - 160) > GameView.viewRight) {
                return false;
            }
        } else {
            // Every other kind uses a 160-pixel margin on all four sides.
            if ((screenY + 160 - (depth >> 8) < 0)
                    || (screenY - 160 - (depth >> 8) > GameView.viewBottom)
                    || (screenX + 160) < 0
                    || (screenX - 160) > GameView.viewRight) {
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

                pj[spriteId].getBox(frame2, 0, bounds, flags);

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
                updateTile();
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
                
                updateTile();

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

    final void onCommand(int doAction, int staticFrame, int actionFile) {
        if (kind == 4) // Trigger
        {
            switch (doAction) {
            case 0x0A:
                new StringBuffer().append("trigger #").append(id).append(" activated");
                // Activating or enabling clears bit 0x8000; bit 0x1000 is the enabled bit.
                flags &= ~0x8000;
                runActionTrigger();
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
                runActionTrigger();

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
                switchState(2);
                sprite.setAnim(stats[0] + 2, 1);
            } else {
                kind = -1;
            }
            break;

       case 25:
            animOffset = staticFrame;

            cooldown2 = -99999;

            break;
           
        case 26:
            break;
            
        case 0xA6:
            break;
            
        case 0xA7:
            int[] cajita = new int[4];

            // The box is taken in pixels from bounds, so bounds must already hold four values
            // here.
            for (int i = 0; i < 4; i++) {
                cajita[i] = bounds[i] >> 8;
            }

            // A zero argument falls back to an impulse of 200 and damage of 2.
            int impulse = (staticFrame == 0 ? 200 : staticFrame);
            int dmg = (actionFile == 0 ? 2 : actionFile);
            boolean noCollide = true;

            for (Actor p = lists[0]; p != null; p = p.next) {
                if (p.kind == 5 || p.kind == 6) {
                    if (rectsOverlap(p.getHitBox(), cajita)) {
                        // active marks an actor already inside the box, so damage lands once per
                        // entry while the push repeats on every call.
                        if (!p.active) {
                            if (p.kind == 5) {
                                // For kind 5 the damage goes through takeDamage, which always hits
                                // GameView.hero, before p enters state 4.
                                takeDamage(dmg);
                                p.enterState(4);
                            } else if (p.kind == 6) {
                                p.receiveHit(dmg, 54, 3);
                            }
                            p.active = true;
                        }
                        // With impulse 200 and speedScale 1024 the push is (51200*1024)>>10 =
                        // 51200, which is 200 pixels in 8-bit fixed point, toward smaller x and
                        // larger y.
                        p.posX -= (impulse << 8) * GameUtil.speedScale >> 10;
                        p.posY += (impulse << 8) * GameUtil.speedScale >> 10;
                    } else {
                        if (p.active) {
                            p.active = false;

                        }
                    }
                    if (p.active) {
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
            GameView.playEffect(stats[6], stats[10], -1, -1, -1);
            break;
        // Actions 0xAB to 0xAF share one effect call built from stats[6] to stats[9].
        case 0xAB:

        case 0xAC:

        case 0xAD:

        case 0xAE:
        case 0xAF:
            GameView.playEffect(stats[6], stats[7], stats[8], stats[9], -1);
            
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
        
        bossFight = false;

        GameView.redrawAll = true;

        GameView.frameCounter = 0;

        combo = 0;

        bonus = 0;

        currentBoss = null;

        targetCounter = 0;

        activeTarget = null;

        GameView.hudVisible = false;

        GameView.messageShown = false;

        GameView.replayMode = false;

        GameView.hero.dead = false;

        levelReady = false;

        cameraOffsetX = 0;
        cameraOffsetY = 0;
        elapsedTime = 0;

        alarm = false;

        healthPoints = 0;

        GameView.shakeTime = 0;

        paused = false;

        cooldown4 = 0;

        GameView.hero.cooldown = 0;

        
        comboCount = 0;

        // The enemy table and its count start empty on every level.
        allEnemies = new Actor[300];

        poolSize = 0;

        // musicTrack must be set first because it sizes frameTable2; with 1 there is one slot, and
        // effectTrack starts with it free.
        musicTrack = 1;
        

        effectTrack = 1;

        frameTable2 = new int[musicTrack];

        // Level table columns 7, 6 and 8 switch bonus, attacks from behind and blocking for this
        // level; a value of 1 turns each on.
        bonusOn = GameView.levelTable[GameView.levelIndex][7] == 1;

        canAttackFromBack = GameView.levelTable[GameView.levelIndex][6] == 1;

        canBlock = GameView.levelTable[GameView.levelIndex][8] == 1;

        new StringBuffer().append("Minerva: attacks: ").append(musicTrack).append("canShoot? ").append(bonusOn)
            .append("can attack from back? ").append(canAttackFromBack).append("canBlock? ").append(canBlock);

    }

    public static boolean isProjectileKind(int kindToCheck) {

        switch (kindToCheck) {

        case 6:

            return true;

        default:

            return false;
        }
    }
    
    


    /**
     * Frees this actor's slot in frameTable2 only if the slot still holds its id, raising the free
     * count in effectTrack and unlinking any of the three boundSlots that pointed at it. edgeCount
     * becomes -1 either way, so a second call does nothing.
     */
    private void releaseSlot() {

        if (edgeCount >= 0 && edgeCount < musicTrack) {

            if (id == frameTable2[edgeCount]) {
                
                effectTrack++;

                frameTable2[edgeCount] = 0;

                for(int ps=0;ps<3;ps++)
                {
                    if(boundSlots[ps] == edgeCount)
                    {
                       boundSlots[ps] = -1;            
                    }
                }
                
            }

        }

        edgeCount = -1;

    }

    /**
     * A zero entry is an empty slot. A slot is freed when its holder is gone, is no longer kind 6,
     * or has no health left.
     */
    public static void releaseStaleSlots() {

        for (int i = 0; i < musicTrack; i++) {

            if (frameTable2[i] == 0) {
                continue;
            }

            Actor remoteActor = findActor(frameTable2[i]);

            if (remoteActor == null || remoteActor.kind != 6 || remoteActor.health <= 0) {
                effectTrack++;
                frameTable2[i] = 0;

            }

        }

    }
    

    
    /**
     * Neither this nor applyDamage can pass the protective states, since ignoreHurtState is always
     * false on these paths.
     */
    final void takeDamage(int enemyDamage) {


        applyDamageFrom(enemyDamage, 0, 0, false);


    }

    private void applyDamage(int enemyDamage, int i, boolean mu) {

        applyDamageFrom(enemyDamage, i, 0, mu);

    }
    
    final void applyDamageFrom(int baseDamage, int i, int extra, boolean mu) {
		resolveHit(baseDamage, i, 0, mu, false);
	}

    /**
     * Every damage path ends here and always acts on GameView.hero, whichever actor it is called
     * on; this actor only supplies the position used for knockback and facing.
     */
    private void resolveHit(int baseDamage, int i, int extra, boolean mu, boolean ignoreHurtState) {
		
		
        // Each point of cameraOffsetX adds 20 percent before any guard runs; base 10 with
        // cameraOffsetX 2 gives 140*10/100 = 14, and integer division drops fractions.
        int enemyDamage = ((100 + cameraOffsetX * 20) * baseDamage) / 100;
		
		if (GameView.hero.state == 2 || GameView.hero.state == 127) 
		{
			return;
		}
		
		if (GameView.hero.state == 4 || GameView.hero.state == 17)
		{
			return;
		}
		
		// Either timer being positive blocks the hit outright, even when ignoreHurtState is true.
		if (cooldown4 > 0 || comboCount > 0)
		{
			return;
		}

		// These states shrug the hit off unless the caller forces it.
		switch (GameView.hero.state) {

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
			// State 63 protects only while menuIndex is positive.
			if ((menuIndex <= 0) && !ignoreHurtState) {
				return;
			}
			break;

		default:
			break;
		}

		new StringBuffer().append("Hurt in state ").append(GameView.hero.state);

		// A hit in state 101 or 131 marks a boss fight, which makes a fatal blow below record the
		// hero's position and depth as the checkpoint.
		if (GameView.hero.state == 101 || GameView.hero.state == 131) {
			bossFight = true;
		}

		GameView.screenFlags |= 0x20;

		
		// After the first hit that lands, fireHeld stays set, and while it is set hits of 100 or
		// less are ignored.
		if (fireHeld) {

		    if (enemyDamage <= 100)
				return;
				
		}

		
		GameView.hero.spawnChild(0);
                        
		GameView.hero.hopSpeed = i;
		GameView.hero.counter+= extra;
		// Negative damage is applied as zero, so a hit never heals.
		GameView.hero.health -= (enemyDamage <= 0 ? 0 : enemyDamage);
		GameView.notifyEvent(0, 11, false);

		fireHeld = true;
		
		invulnerableTime = 500;

		if (GameView.hero.health <= 0) {
			GameView.lastTarget = null;
			GameView.hero.health = 0;

			if (bossFight) {
				checkpointX = GameView.hero.posX;
				checkpointY2 = GameView.hero.posY;
				checkpointHeight = GameView.hero.depth;
			}


			if(GameView.hero.partner != null)
            {
                if(GameView.hero.partner.state != 3 && GameView.hero.partner.state != 6 )
                {
                    GameView.hero.detachPartner(false);
                }
            }


			ammoCount = 1500;


			// The hero faces away from the attacker: gameState 0 when this actor is left of the
			// hero, 1 otherwise.
			if (posX < GameView.hero.posX) {
				GameView.hero.gameState = 0;
			} else {
				GameView.hero.gameState = 1;
			}

			GameView.hero.enterState(2);
			alarm = true;

			return;
		}		

		// While a partner is attached in these states the hit switches to state 17 instead of the
		// normal hurt state.
		if (GameView.hero.partner != null && (GameView.hero.state == 14 || GameView.hero.state == 19 || 
                GameView.hero.state == 17  || 
			(GameView.hero.state == 15 && (GameView.hero.partner.state != 3 && GameView.hero.partner.state != 6)))) {
			GameView.hero.enterState(17);
			return;
		}

		if (GameView.hero.state == 13) {
			GameView.hero.detachPartner(false);
		}

		// With mu the hero is also knocked 100 away from this actor; without it only the hurt
		// state is entered.
		if (mu) {
                        
			if (posX < GameView.hero.posX) {
				GameView.hero.gameState = 0;
				GameView.hero.hopSpeed = 100;
			} else {
				GameView.hero.gameState = 1;
				GameView.hero.hopSpeed = -100;
			}
                       
			GameView.hero.enterState(4);

		} else {
                                      
			GameView.hero.enterState(4);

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
                handleModeEvent(3);
                break;
            case -12:
                updateAnimation(3);
                break;

            case 57:
                dispatchEvent(3);
                break;
            }

        }
        state = newState;

        switch (kind) {
        case -14:
            handleModeEvent(0);

            return;
        case -12:

            updateAnimation(0);
            return;
        case 57:

            dispatchEvent(0);
            break;
        }
    }

    /**
     * 设置并切换主角角色状态
     * @param state2
     */
    final void enterState(int state2) {
        
        // Unlike setState this always stores the state and restarts the animation, even when the
        // state is unchanged.
        int oldState = state;
        int useReverse = 0;

        state = state2;
        int sparkSpriteId = -1;

        // Reset on every call so attack parameters below load only for states that set an index.
        attackIndex = -1;

        if (state != oldState) {

            new StringBuffer().append("!!!!!!!!!!!!!!change Hero state from ").append(oldState).append(" to ").append(state);
            
            // Leaving state 126 for anything but 127 returns the player from state 1 to state 0.
            if (oldState == 126 && state != 127 && player.state == 1) {
                player.setState(0);
            }
        }
        
        switch (state2) {

        case 0:
            
            // Most states add gameState to a base id, choosing between two adjacent animations;
            // gameState also sets the sign of the attack offsets below.
            sparkSpriteId = 1 + gameState;
            currentLevel2 = -1;
            break;

        case 2:
            sparkSpriteId = 204 + gameState;
            
            useReverse = 1;
            break;

        case 4:
            sparkSpriteId = 202 + gameState;  
            useReverse = 1;
            
            actionTimer = 999999;
            
            break;
            
        case 5:

            dying = true;

            GameView.notifyEvent(0, 7, false);
            moveSpeedY = 0;
            counter = stepSmall;
            depth = GameUtil.advance(depth, stepTiny + currentLevel);

            sparkSpriteId = 139 + gameState;
            useReverse = 1;
            
            break;
            
        case 11:
            
            sparkSpriteId = 146 + gameState;
            break;
            
        case 12:
            sparkSpriteId = 23 + gameState;
            useReverse = 1;
            attackIndex = 6;
            break;

        case 13:
            sparkSpriteId = 236 + gameState;
            useReverse = 1;
            break;

        case 14:
            sparkSpriteId = 242 + gameState;
            useReverse = 1;
            if (GameView.levelIndex == 0) {
                GameView.runScript(957, 21, -1, -1);
            }
            break;

        case 15:
            sparkSpriteId = 238 + gameState;
            useReverse = 1;
            if (GameView.levelIndex == 0) {
                GameView.runScript(957, 20, -1, -1);
            }
            break;

        case 17:
            sparkSpriteId = 114 + gameState;
            useReverse = 1;
            break;

        case 19:
            sparkSpriteId = 240 + gameState;
            break;

        case 60:
        case 132:
            sparkSpriteId = 143 + gameState;
            break;

        case 61:
            if (134 == oldState) {
                sparkSpriteId = 277 + gameState;
            } else {
                sparkSpriteId = 98 + gameState;
            }
            useReverse = 1;
            break;

        case 63:
            soundOn = false;
            sparkSpriteId = 9 + gameState;
            useReverse = 1;
            attackIndex = 0;
            break;

        case 64:
            soundOn = false;
            sparkSpriteId = 11 + gameState;
            useReverse = 1;
            attackIndex = 1;
            break;

        case 65:
            soundOn = false;
            sparkSpriteId = 13 + gameState;
            useReverse = 1;
            attackIndex = 2;
            break;

        case 101:
            sparkSpriteId = level;
            useReverse = 1;
            counter = 0;
            break;

        case 103:
            sparkSpriteId = 154 + gameState;
            useReverse = 1;
            attackIndex = 29;
            break;

        case 105:
            sparkSpriteId = 54 + gameState;
            useReverse = 1;
            break;

        case 106:
            sparkSpriteId = 121;
            actionTimer = 3000;
            useReverse = 1;
            break;

        case 107:
            sparkSpriteId = 271 + gameState;
            useReverse = 1;
            if (partner != null && (partner.state == 2 || GameView.hero.partner.state == 1)) {
                partner.posX += (gameState == 1 ? -(35 << 8) : 35 << 8);
                detachPartner(true);
            }
            break;

        case 115:
            sparkSpriteId = 198 + gameState;
            break;

        case 116:
            sparkSpriteId = 198 + gameState;
            approachSpeed = 0;
            break;

        case 117:
            sparkSpriteId = 266 + gameState;
            useReverse = 1;
            break;

        case 121:
            sparkSpriteId = 206 + gameState;
            useReverse = 1;
            attackIndex = 30;
            break;

        case 122:
            sparkSpriteId = 210 + gameState;
            useReverse = 1;
            attackIndex = 31;
            break;

        case 123:
            sparkSpriteId = 208 + gameState;
            useReverse = 1;
            attackIndex = 32;
            break;

        case 124:
            sparkSpriteId = 212 + gameState;
            useReverse = 1;
            attackIndex = 33;
            break;

        case 125:
            prepareSpecialAttack();
            sparkSpriteId = 214 + gameState;
            useReverse = 0;
            break;

        case 126:
            sparkSpriteId = 232 + gameState;
            break;

        case 127:
            sparkSpriteId = 234 + gameState;
            useReverse = 1;
            break;

        case 129:
            sparkSpriteId = 1 + gameState;
            break;

        case 130:
            sparkSpriteId = 226 + gameState;
            break;

        case 131:
            sparkSpriteId = 244;
            useReverse = 1;
            counter = 0;
            break;

        case 134:
            sparkSpriteId = 275 + gameState;
            attackDelay = 100;
            break;

        case 135:
            sparkSpriteId = 194 + gameState;
            useReverse = 1;
            break;

        case 136:
            useReverse = 1;
            sparkSpriteId = 273 + gameState;
            break;

        case 139:
            sparkSpriteId = 283 + gameState;
            break;

        default:
            break;
        }

        if (attackIndex != -1) {

            // Horizontal offsets are doubled and signed by gameState: positive when gameState is
            // 1, negative otherwise.
            moveX = 2 * GameView.attackTable[attackIndex][0] * (gameState == 1 ? 1 : -1);
            depthCells = GameView.attackTable[attackIndex][1] << 8;
            boundsNear = 2 * GameView.attackTable[attackIndex][2] * (gameState == 1 ? 1 : -1);
            angle = GameView.attackTable[attackIndex][3];
            attackDelay = GameView.attackTable[attackIndex][4];
            
            // Harder difficulty stretches the attack delay; a delay of 50 at difficulty 250
            // becomes 50*140/100 = 70.
            if (GameView.difficulty > 299) {
                attackDelay = (attackDelay * 160) / 100;
            }
            else if (GameView.difficulty > 199) {
                attackDelay = (attackDelay * 140) / 100;
            }
            else if (GameView.difficulty > 99) {
                attackDelay = (attackDelay * 120) / 100;
            }
            
            cover = GameView.attackTable[attackIndex][5];

            cursorZ = GameView.attackTable[attackIndex][7];
             
            enemyNear = false;
            attackType = attackIndex;
            // The random part is a multiple of 1000 and attack indices here stay below 1000, so
            // animSeed % 1000 gives back attackType.
            int sub = 1000 * GameUtil.randomRange(0, 100);
            animSeed = attackType + sub;
        }

        // These states keep their current movement speed; every other state stops the hero.
        if (state2 != 11 && state2 != 103 && state2 != 19 && state2 != 5 && state2 != 60 && state2 != 134 && state2 != 132 && state2 != 107) {
            moveSpeedX = 0;
            moveSpeedY = 0;
        }

        if (sparkSpriteId != -1) {

            if (useReverse != 0) {
                
                sprite.setAnim(sparkSpriteId, 1);
            } else {
                
                sprite.setAnim(sparkSpriteId, -1);
            }
            
        }
        
        if (115 == state) {
            // In state 115 the camera target is set one facing step ahead and 51 pixels above the
            // hero, in 8-bit fixed point.
            cameraX2 = posX + (getFacingStep() << 8);
            cameraY = posY + (-51 << 8);
        }
    }

    /**
     * A state takes effect at once only from state 0; otherwise it is held in maxHealth2, with -1
     * meaning nothing is held.
     */
    private void queueState(int i) {
        if (state == 0) {
            enterState(i);
            maxHealth2 = -1;
        } else {
            maxHealth2 = i;
        }
    }
    
    private void setDirection(int newDir, int state) {

        setMode(newDir);

        enterState(state);
        dir = newDir;
        queueState(state);
        
        // 8 pixels per step in 8-bit fixed point.
        int speed = 8 << 8;
        int speed3 = 0;
        
        // a second direction splits the speed diagonally
        if (nextDir != -1) {
            // 71/100 approximates 1/sqrt(2) so diagonal movement is not faster: 2048 becomes 1454
            // on each axis.
            speed3 = speed = (speed * 71) / 100;
        }


        moveSpeedX = dirX[dirIndex] * speed;
        moveSpeedY = dirY[dirIndex] * speed;

        if (nextDir != -1) {

            moveSpeedX += dirX[nextDir] * speed3;
            moveSpeedY += dirY[nextDir] * speed3;

        }
       
    }

    
}
