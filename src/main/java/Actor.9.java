final class Actor implements ScreenBounds, GameConstants, LevelLayout {
	int facing = 0;
	int health;
	int maxHealth;
	int state;
	Actor next;
	private Actor owner;
	private Actor carrier;
	boolean dead = false;

	boolean hidden = false;

	boolean concealed = false;

	int depth = 0;

	private int counter = 0;

	private Actor leader = null;

	int kind;
	int posX;
	int posY;
	private int animOffset;
	int screenX;
	int screenY;
	private boolean active;
	private boolean attacking;
	int[] stats;
	int[] bounds;
	public Animation sprite;
	private int frame;
	private int spriteId = -1;
	int level = 0;
	int subCounter = 0;
	private static boolean[] loaded = null;
	private static boolean[] activeFlags = null;
	private static int[] cachedPath = null;
	private static boolean debugMode = false;
	static Actor[] lists = new Actor[6];
	private boolean enabled = true;
	private long lastUpdate = 0L;
	static boolean paused;
	private static int[] spawnBuffer;
	private static boolean initialized;
	static boolean frozen;
	static int liveCount;
	private static boolean pendingReset;
	private static int hitCooldown;
	static boolean bossActive;
	Actor partner;
	private static int[] stepOffsets = {0, 0, -1, 1};
	private int phase;
	private int invulnTimer;
	private int actionTimerA;
	private int actionTimerB;
	private boolean actionDone;
	private int pauseTimerA;
	private int pauseTimerB;
	private int hopSpeed;
	private boolean finished;
	private boolean canDodge;
	private int lastComboCount;
	private int actionTimer;
	private static boolean bossFight;
	private static int[][] frameTable;
	public static Animation defaultSprite;
	private boolean locked;
	private boolean arrived = false;

	private void startRetreat(int unused, int duration) {
		this.releaseSlot();
		this.resetTimers();
		if (this.kind != 6) {
			return;
		} else {
			this.actionDone = false;
			this.resetTimers();
			this.playAnimation(154);
			this.canDodge = true;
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
				return MathUtils.abs(this.posX - Stage.player.posX) < 80 << 8 && MathUtils.abs(this.posX - Stage.player.posX) > 0 << 8;
			case 1:
				return MathUtils.abs(this.posX - Stage.player.posX) < 160 << 8 && MathUtils.abs(this.posX - Stage.player.posX) > 66 << 8;
			case 2:
				return MathUtils.abs(this.posX - Stage.player.posX) < 200 << 8 && MathUtils.abs(this.posX - Stage.player.posX) > 120 << 8;
			default:
				return false;
			}
		}
	}

	private void deactivate() {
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
			if (this.stats[13] != '\uffff' && Stage.battleZone != -1) {
				if (this.stats[13] != Stage.battleZone && this.stats[13] != -1) {
					new StringBuffer().append("Battlezone ").append(Stage.battleZone)
							.append("  is not the same as enemy battlezone ").append(this.stats[13]);
				}

				new StringBuffer().append("Disabling battlezone ").append(this.stats[13]);
				Actor zoneActor;
				if ((zoneActor = Stage.battleZoneActor) != null) {
					// stats[4] on the zone actor counts its remaining enemies. While it is above
					// zero, the early return leaves the zone open, skips the group event below and
					// leaves finished unset.
					--zoneActor.stats[4];
					if (zoneActor.stats[4] != 0) {
						return;
					}

					if (zoneActor.stats[0] != -1 && zoneActor.stats[0] != '\uffff') {
						Stage.triggerEvent(100, zoneActor.stats[1], zoneActor.stats[0], -1, -1);
					}

					zoneActor.destroy();
					Stage.battleZoneDone = true;
				}

				Stage.battleZone = -1;
				Stage.battleZoneActor = null;
			}

			if (lastOfGroup && this.stats[14] != -1 && this.stats[14] != '\uffff') {
				Stage.triggerEvent(100, this.stats[19], this.stats[14], -1, -1);
			}
		}

		this.finished = true;
	}

	private void playAnimation(int animation) {
		if (this.actionDone) {
			// An offset of +1 picks the right-facing animation of each pair. The animation plays
			// once when actionDone is set, and with -1 otherwise.
			this.sprite.setAnimation(animation + (this.facing == 1 ? 1 : 0), 1);
		} else {
			this.sprite.setAnimation(animation + (this.facing == 1 ? 1 : 0), -1);
		}

		if (animation == 50) {
			this.sprite.setFrame(0);
		}

		int current;
		// The pause timers survive only for the animation ids listed here; any other animation
		// clears them.
		if ((current = this.sprite.getAnimation()) != 3 && current != 4 && current != 5 && current != 6 && current != 93 && current != 94 && current != 108 && current != 109 && current != 102 && current != 103) {
			this.pauseTimerB = this.pauseTimerA = 0;
		}
	}

	private void queueAnimation(int animation, int loops) {
		// This matches playAnimation's offset only while facing is 0 or 1.
		this.sprite.setAnimation(animation + this.facing, loops);
	}

	// Pushes the actor back inside the active battle zone; returns fallback when no clamping was needed.
	private boolean clampToBattleZone(boolean fallback) {
		Actor self = this;
		boolean clamped;
		if (Stage.battleZone != -1 && (self.posX < Stage.battleZoneMin || self.posX > Stage.battleZoneMax)) {
			// The actor may stay up to 30 units outside the zone. With a max of 1000 units, a posX
			// of 1040 << 8 becomes 1030 << 8. Anything outside min/max still counts as clamped,
			// even when it isn't moved.
			if (self.posX > Stage.battleZoneMax + (30 << 8)) {
				self.posX = Stage.battleZoneMax + (30 << 8);
			} else if (self.posX < Stage.battleZoneMin - (30 << 8)) {
				self.posX = Stage.battleZoneMin - (30 << 8);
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
			this.actionDone = true;
			if (this.sprite.getAnimation() != 132 && this.sprite.getAnimation() != 133 && this.sprite.getAnimation() != 140 && this.sprite.getAnimation() != 141) {
				this.playAnimation(68);
			}

			this.invulnTimer = 1500;
			break;
		case 5:
			this.queueAnimation(5, -1);
			break;
		case 6:
			this.actionTimer = 4000;
			break;
		case 8:
			this.resetTimers();
			this.actionDone = true;
			this.lastComboCount = 0;
			this.playAnimation(246);
			break;
		case 9:
			this.releaseSlot();
			this.actionDone = true;
			this.playAnimation(100);
			break;
		case 10:
			this.actionDone = true;
			this.playAnimation(160);
			break;
		case 21:
			this.actionDone = true;
			this.playAnimation(25);
			break;
		case 28:
			this.actionTimer = 5000;
			break;
		case 35:
			this.actionDone = true;
			this.playAnimation(71);
			break;
		case 36:
			this.releaseSlot();
			this.actionDone = true;
			this.playAnimation(83);
			break;
		case 38:
			this.actionDone = true;
			this.playAnimation(98);
			break;
		case 61:
		case 62:
			this.actionDone = true;
			this.queueAnimation(93, 1);
			break;
		case 71:
			this.actionDone = true;
			this.playAnimation(66);
			break;
		case 73:
			this.playAnimation(114);
			break;
		case 74:
			this.actionDone = true;
			this.playAnimation(116);
			break;
		case 98:
			this.queueAnimation(5, -1);
			break;
		case 99:
			this.playAnimation(114);
			break;
		case 100:
			this.actionDone = true;
			this.playAnimation(14);
			break;
		case 126:
			this.actionDone = true;
			break;
		case 131:
			// Action 131 reads carrier, so carrier must be set before entering it.
			this.depth = this.carrier.depth;
			this.queueAnimation(180, 1);
			this.actionDone = true;
			break;
		case 132:
			this.queueAnimation(171, 1);
			this.actionDone = true;
			break;
		case 133:
			this.queueAnimation(5, -1);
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

	private boolean isWalking() {
		return this.sprite.getAnimation() == 1 || this.sprite.getAnimation() == 2 || this.sprite.getAnimation() == 242 || this.sprite.getAnimation() == 243 || this.sprite.getAnimation() == 118 || this.sprite.getAnimation() == 119 || this.sprite.getAnimation() == 120 || this.sprite.getAnimation() == 121;
	}

	private void resetTimers() {
		this.actionTimerB = this.pauseTimerB = this.pauseTimerA = this.hopSpeed = this.actionTimerA = 0;
	}

	private boolean isNear() {
		return MathUtils.abs(this.posY - Stage.player.posY) < 23 << 8;
	}

	private boolean tryAttackPlayer() {
		if (Stage.player.state == 105) {
			return false;
		} else {
			boolean hit = false;
			if (this.screenX >= 0 && this.screenX <= Engine.getScreenWidth()) {
				int[] playerBox = Stage.player.getBodyBox();
				// A vertical gap over 24 units prevents the hit unless the player is in state 101
				// or 131.
				if (Stage.player.state != 101 && Stage.player.state != 131 && MathUtils.abs(this.posY - Stage.player.posY) > 24 << 8) {
					return false;
				} else {
					if (rectsOverlap(playerBox, this.getAttackBox())) {
						hit = true;
						// In state 13 this actor is hit itself rather than hurting the player.
						if (this.state == 13) {
							this.resolveHit(25, 0, 0, true, true);
						} else {
							if (Stage.player.state == 101 && Stage.player.state == 131 && hitCooldown <= 0) {
								bossFight = true;
							}

							this.takeDamage(15);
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
			this.partner.onCommand(10);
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
				this.onCommand(2);
				this.sprite.setAnimation(this.stats[0] + 2, 1);
				Stage.playSound(0, 31, false);
			} else {
				this.onCommand(1);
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

				int aliveCount = alive;
				if (alive >= stats[1]) {
					return;
				}
			}

			if (this.actionTimer > 0) {
				new StringBuffer().append("moveTimer ").append(this.actionTimer);
				this.actionTimer -= Engine.frameTime;
			} else {
				this.onCommand(2);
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
			data[1] = Stage.nextActorId++;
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
			data[13] = directionForState(data[10]) - 1;
			data[18] = this.stats[3];
			int entrance = Engine.random(0, 5);

			// Re-roll until an entrance enabled in the spawner's mask is found.
			while ((this.stats[6] & 1 << entrance) == 0) {
				entrance = Engine.random(0, 4);
			}

			new StringBuffer().append("Random Entrance: ").append(entrance);
			int left = Stage.camera.posX >> 8;
			int right = left + Engine.getScreenWidth();
			int spawnFacing = 1;
			int chosenEntrance = entrance;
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
				if (this.posX < Stage.player.posX) {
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
				if (this.posX < Stage.player.posX) {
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
			spawned.runAction();
			new StringBuffer().append("Enemy added at : ").append(spawned.posX >> 8).append(" , ")
					.append(spawned.posY >> 8);
			switch(chosenEntrance) {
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
			this.onCommand(1);
			// When the spawn budget in stats[12] is used up, the spawner is marked finished and
			// returns to state 0.
			if (this.stats[12] <= 0) {
				this.finished = true;
				this.state = 0;
			}
		default:
		}
	}

	private boolean tryMeleeAttack() {
		int[] box;
		if (!isValidRect(box = this.getBodyBox())) {
		} else if (MathUtils.abs(Stage.player.posY - this.posY) <= 25 << 8 && rectsOverlap(Stage.player.getBodyBox(), box)) {
			this.takeDamage(this.stats[1]);
			return true;
		}

		return false;
	}

	private Actor spawnChild(int unusedA, int unusedB) {
		int frameIndex = 0;
		int speed = 60;
		Actor self = this;
		Actor child;
		(child = new Actor()).leader = self;
		child.kind = -3;
		child.facing = self.facing;
		child.stats = new int[5];
		child.stats[0] = frameIndex;
		child.state = 0;
		child.stats[1] = frameTable[child.stats[0]][3];
		// The child moves 60 per step in the facing direction, and stats[3] keeps the shooter's y.
		child.stats[2] = speed * (self.facing == 1 ? 1 : -1);
		child.counter = 0;
		child.stats[4] = 0;
		child.runAction();
		if (self.kind == 5) {
			child.posX = self.posX + (40 << 8) * (self.facing == 1 ? 1 : -1);
			child.stats[3] = self.posY;
			child.posY = self.posY;
		} else if (self.kind == 6) {
			child.posX = self.posX + (34 << 8) * (self.facing == 1 ? 1 : -1);
			child.stats[3] = self.posY;
			child.posY = self.posY + (10 << 8);
		} else if (self.kind == 12) {
			child.posX = self.posX + (34 << 8) * (self.facing == 1 ? 1 : -1);
			child.stats[3] = self.posY;
			child.posY = self.posY + (-9 << 8);
		} else if (self.kind == 57) {
			child.posX = self.posX + (40 << 8) * (self.facing == 1 ? 1 : -1);
			child.stats[3] = self.posY;
			child.posY = self.posY + (7 << 8);
		}

		// Kinds 6 and 12 launch at a fixed height of 32 units. Other shooters launch 54 units
		// above their own depth, or 44 units when the player is in state 101 or 131.
		if (self.kind != 6 && self.kind != 12) {
			child.frame = -1;
			if (Stage.player.state != 101 && Stage.player.state != 131) {
				child.depth = self.depth + (54 << 8);
			} else {
				child.depth = self.depth + (44 << 8);
			}
		} else {
			child.depth = 32 << 8;
		}

		child.animOffset = self.animOffset;
		child.updateTile();
		Actor.insertIntoList(child, 0);
		return child;
	}

	private void startFall() {
		this.state = 12;
		this.sprite.setAnimation(148, 1);
	}

	private void updateChase() {
		Stage.playSound(0, 21, false);
		if (Stage.player.state != 14 && Stage.player.state != 19) {
			int distance;
			// Only a grounded player (depth <= 0) within 35 units is hit. The push is positive
			// when this actor is left of the player.
			if ((distance = approxDistance(this.posX, this.posY, Stage.player.posX, Stage.player.posY)) >> 8 < 35 && Stage.player.depth <= 0) {
				this.resolveHit(15, GameConstants.timeoutA * (this.posX < Stage.player.posX ? 1 : -1), 0, true, true);
			}

			spawnAt(0, this.posX, this.posY);
		} else {
			// In player states 14 and 19 the player's partner must be non-null.
			Stage.player.partner.grabber = null;
			this.resolveHit(15, 0, 0, true, true);
		}
	}

	private void initFromData(int[] data) {
		this.spriteId = 14;
		this.level = 0;
		this.animOffset = 10;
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
		// The static loaded and cachedPath arrays start as null and must be allocated before this
		// runs.
		loaded[14] = true;
		cachedPath[14] = 1;
	}

	private void handleEvent(int event) {
		if (event == 5) {
			if (this.sprite == null) {
				this.createSprite();
			}

			if (Stage.battleZoneActor != null) {
				++Stage.battleZoneActor.cooldown;
			}

			// state is forced to -1 so setState(3) never starts from the previous state.
			this.state = -1;
			this.setState(3);
		}

		if (event == 1) {
			if (!this.hidden && !this.dead) {
				this.dispatchEvent(event);
				Stage.showMessage(this, Stage.getMessage(111), 10);
			} else if (Stage.battleZoneActor != null && this.stats[5] == Stage.battleZoneActor.id) {
				this.hidden = false;
				this.dead = false;
			}
		}

		if (event == 2 && this.sprite != null && !this.dead) {
			this.sprite.update(Engine.frameTime);
			// Depth lifts the sprite: screenY minus depth in whole units.
			this.sprite.setPosition(this.screenX, this.screenY - (this.depth >> 8));
			this.sprite.draw();
			this.dispatchEvent(event);
			// Off-screen actors get an edge marker on the side they are on.
			if (!this.hidden && this.state != 1 && this.state != 10 && this.state != 2) {
				if (this.screenX < 0) {
					int frames = Stage.layers[10].getFrameCount(18);
					// frameCount modulo the frame count loops the marker animation; the layer must
					// have at least one frame.
					Stage.layers[10].drawFrame(Engine.graphics, 18, Engine.frameCount % frames, 16, this.screenY - 32, 0);
				} else if (this.screenX > Engine.getScreenWidth()) {
					int frames = Stage.layers[10].getFrameCount(14);
					Stage.layers[10].drawFrame(Engine.graphics, 14, Engine.frameCount % frames, Engine.getScreenWidth() - 16, this.screenY - 32, 0);
				}
			}
		}

	}
}
