/*
 * Models every object that moves or reacts in a tile level (the player, AI-driven enemies,
 * projectiles, rideable and pushable objects, doors, pickups, prompts, triggers and camera zones),
 * told apart by kind and by the current animation. GameScreen calls update once per tick, which
 * runs the per-kind logic and then integrates velocity and acceleration in 8.8 fixed point, and
 * draw, which renders the sheet frame and advances the animation. setAnimation reloads frame,
 * collision boxes and motion together, so any animation change also overwrites velocity. The
 * player runs an input-driven state machine with tile probes, while AI sprites take their next
 * animation from per-kind transition tables and move through sweep, which resolves tiles and other
 * sprites in one pass. Statics such as player, the grapple swing, the combo, the checkpoint and
 * the shared hit effect are shared by every instance, and persistence uses fixed-offset records in
 * GameScreen.levelScript.
 */
import java.util.Random;

public final class GameSprite {
	// positions and velocities are fixed point with 8 fractional bits
	int posX;
	int posY;
	/**
	 * Draw order value that doubles as a solidity switch: isSolidObject treats any value from 21
	 * to 69 as a solid object, so moving a sprite to layer 0, 9 or 70 also takes it out of those
	 * contact checks.
	 */
	int drawLayer;
	int velX;
	int velY;
	int accelX;
	int accelY;
	/**
	 * Per-kind sheet supplying frame lists, frame counts, eight box entries per frame and the
	 * motion table read by applyMotion; initKind and loadFromBytes pick it from
	 * GameScreen.spriteTypes by kind.
	 */
	SpriteData sheet;
	int kind;
	int animId;
	/**
	 * Animation cursor: frameIndex is the sheet frame on screen, frameStep the position in the
	 * animation's frame list, frameLength how many advanceFrame calls that frame lasts, and
	 * frameTick how many of them have elapsed.
	 */
	int frameIndex;
	int frameLength;
	int frameStep;
	int frameTick;
	/**
	 * Set when the animation wraps back to its first frame and cleared only by setAnimation, so
	 * after the first loop every later check stays true until a new animation starts.
	 */
	boolean frameEnded;
	/**
	 * Ticks since the last setAnimation; update increments it before the per-kind logic, so the
	 * first update after a change sees 1. Balancing on a platform sets it to -8 to delay the sway.
	 */
	int stateTime;
	int state;
	int previousState;
	/**
	 * Ticks since the last setState, also used by enemies as a countdown or as the tick count of a
	 * timed move; on the player a negative value makes checkCollisions skip until it climbs back
	 * to zero.
	 */
	int stateTimer;
	int id;
	short slot;
	/**
	 * Ten level-data bytes whose meaning depends on kind and animation, such as patrol and sight
	 * offsets for enemies, animation ids for objects that launch the player, or sprite ids for
	 * triggers; reset fills them with -1.
	 */
	byte[] params;
	public boolean facingLeft;
	public boolean mirrored;
	public boolean activated;
	public boolean active;
	public boolean wasFacingLeft;
	public boolean finished;
	public boolean frozen;
	/**
	 * Collision box as left, top, right, bottom pixel offsets from the position, rebuilt from the
	 * sheet by updateBoxes and mirrored for facing; checkCollisions stretches it for one pass and
	 * relies on updateBoxes to restore it.
	 */
	short[] hitBox = new short[4];
	/**
	 * Second box from the sheet, used for attack reach and damage overlap through overlapsBody and
	 * as anchor points for ropes, projectiles and held sprites.
	 */
	short[] bodyBox = new short[4];
	/**
	 * Player scratch pair: the fixed-point corner of a ledge being climbed, a kept vertical speed
	 * in state 1, and the pre-alignment y in updatePushable; init also writes a per-kind number
	 * into savedX.
	 */
	int savedX;
	int savedY;
	int health = 2;
	byte variant;
	static GameSprite dialogSprite;
	/**
	 * Set after the player stomps a hostile; while it stays set, the action key while standing
	 * starts an attack even with no pending action.
	 */
	static boolean stompFlag;
	/**
	 * Object the player rides or hangs on; setState(18), grabEdge and the riding code read its
	 * position and velocity, and most exits clear it.
	 */
	GameSprite platform;
	static int coinCount;
	/**
	 * Frames left to show the combo counter; draw decrements it and adds it to the digits' y so
	 * they slide as it runs out.
	 */
	static int comboTimer;
	static final Random rng = new Random();
	/**
	 * 1 when the player fell faster than 30 pixels per tick at the end of the last update, which
	 * makes setState(0) pick landing animation 11 instead of 10.
	 */
	private static byte fastFall;
	/**
	 * Follow-up buffered during an attack: 1 continues the combo and 2 takes the finishing branch;
	 * it is reset to 0 whenever an attack animation ends.
	 */
	public static byte choice;
	public static byte heroIndex;
	/**
	 * Whether the current attack animation already hit something; it gates the input buffer and
	 * stops attackHits from running again until the animation ends or setState clears it.
	 */
	private static boolean attackLanded;
	public static int checkpointX;
	public static int checkpointY;
	private static boolean checkpointFacingLeft;
	/**
	 * State the player enters on the next action-key press. collectItem sets it while an action
	 * marker overlaps the player, and updatePlayer clears it just before checkCollisions runs, so
	 * the state code reads the value left by the previous tick's overlap.
	 */
	public static byte pendingAction;
	/**
	 * Shared scratch: in state 15 the pixel end point of the line draw shows once (0 means nothing
	 * to draw), and while balancing in state 18 the sway speed, +256 or -256.
	 */
	public static int targetX;
	public static int targetY;
	/**
	 * Kind 7 sprite the grapple hangs from; grappleX and grappleY cache its fixed-point position
	 * when the grapple starts and draw refreshes them.
	 */
	public static GameSprite grappleTarget;
	public static boolean swingStarted;
	/**
	 * Grapple progress: 1 and 2 are throw ticks, reaching 3 computes the swing, 4 is swinging and
	 * 5 means released.
	 */
	public static byte grapplePhase;
	public static int grappleX;
	public static int grappleY;
	/**
	 * Swing path in fixed point: width and height of the path, its top-left origin, and the
	 * current indices into the two curve tables.
	 */
	public static int swingWidth;
	public static int swingHeight;
	public static int swingOriginX;
	public static int swingOriginY;
	public static int swingStepX;
	public static int swingStepY;
	/**
	 * Horizontal swing profile in 1/32 of swingWidth: 16 samples going from 0 up to 32 and back,
	 * so one pass over the table moves across and back.
	 */
	public static int[] swingCurveX = {0, 1, 4, 9, 16, 23, 28, 31, 32, 31, 28, 23, 16, 9, 4, 1};
	/**
	 * Vertical profile in 1/32 of swingHeight with 8 samples, so it completes two dips for each
	 * pass of the horizontal table.
	 */
	public static int[] swingCurveY = {0, 2, 8, 18, 32, 18, 8, 2};
	/**
	 * The single hit-effect sprite; attackHits and damage only spawn one while this is null, the
	 * kind 3 branch of update removes it when its animation ends, and reset clears the reference
	 * when that sprite is recycled.
	 */
	public static GameSprite hitEffect = null;
	/**
	 * Live afterimage copies, capped at two by spawnAfterimage; each copy decrements it as it
	 * removes itself.
	 */
	public static byte afterimageCount;
	/**
	 * Pairs (start, count) into aiTransitions at index 2*mode, plus fixed slots: 24 and 25 for the
	 * distance table, 26 as the base of the random groups, and 28 and 29 for the hit table.
	 */
	private byte[] aiIndex;
	/**
	 * Pairs (key, action): the key is an event id for transitions and hits, a weight for random
	 * groups and a distance threshold for the distance table.
	 */
	private short[] aiTransitions;
	/**
	 * Rows of actions chosen either by aiVariant or by whether this sprite faces the same way as
	 * the player.
	 */
	private short[][] aiBranches;
	/**
	 * Triples (mode with a value in the high byte, animation, behavior flags), addressed by action
	 * index times three.
	 */
	private short[] aiActions;
	/**
	 * Bits from the current AI action. Those read here include 1 and 4 (no reaction on animation
	 * end), 2 (drop a pickup on start), 8 (sprite contact in sweep), 0x40 (speed relative to
	 * scrolling), 0x100 (skip sweep), 0x400 (extra drawing), 0x1000 (not hostile) and 0x4000
	 * (ignore most hits).
	 */
	public int behaviorFlags;
	public int aiMode;
	public int aiVariant;
	/**
	 * Behavior class set by init and AI setup: bit 2 marks AI-driven enemies and 4 projectiles;
	 * 256 sends a landing player into state 7, 512 catches the player, 768 breaks when damaged,
	 * 1280 can be ridden, and 100 marks a player waiting to enter state 20.
	 */
	public int category;
	/**
	 * Makes canSeePlayer skip the sight box; on kind 14 projectiles it instead marks that the
	 * player is currently held.
	 */
	public boolean alwaysAware;
	public static GameSprite player;
	/**
	 * Id of the linked sprite, -1 for none: the owner of a prompt or projectile, the child of a
	 * spawner, or the camera zone or prompt tied to the player.
	 */
	public int linkedId;
	/**
	 * Reused per kind: for enemies the patrol bounds (start, end) and sight box (left, right, top,
	 * bottom) in fixed point; for the player rangeRight counts invulnerability ticks, rangeStart
	 * holds the screen offset during auto-scroll, rangeEnd latches the vertical direction and
	 * rangeTop the last horizontal speed.
	 */
	public int rangeStart;
	public int rangeEnd;
	public int rangeLeft;
	public int rangeRight;
	public int rangeBottom;
	public int rangeTop;
	/**
	 * Output of resolveAction, applied by runAi: packed mode, animation (-1 none, -3 and -4
	 * removal), flags and facing.
	 */
	private int nextMode;
	private int nextAnim;
	private int nextFlags;
	private boolean nextFacingLeft;
	/**
	 * High byte of the chosen action's mode word: the damage subtracted in takeHit, or the repeat
	 * count of the kind 6 shooting animation.
	 */
	private int actionValue;
	/**
	 * Per-kind AI tables; the index, transition and action arrays are assigned elsewhere while the
	 * branch rows are fixed here. loadAiTables and initProjectile point the instance fields at the
	 * right set.
	 */
	public static byte[] kind6Index;
	public static short[] kind6Transitions;
	public static final short[][] kind6Branches = {{19, 4098, -1}, {19, 4098, -1}, {6, 6, 23}, {6, 6, 8215}};
	public static short[] kind6Actions;
	public static byte[] kind4Index;
	public static short[] kind4Transitions;
	public static final short[][] kind4Branches = {{4098, 4098, 4100, 37}, {-1, 4102, 4104, 28}};
	public static short[] kind4Actions;
	public static byte[] kind5Index;
	public static short[] kind5Transitions;
	public static final short[][] kind5Branches = {{4, 26, 2, 3, 4}, {7, 21, 2, 3, 7}, {4096, -1, 2, 3, 4096},
			{-1, -1, 8223, 40, 41}};
	public static short[] kind5Actions;
	public static byte[] projectileIndex;
	public static short[] projectileTransitions;
	public static final short[][] projectileBranches = {{1}, {1}, {1}, {2}};
	public static short[] projectileActions;
	/**
	 * Player y seen by the last mode 10 enemy update, used to tell which way the player is moving
	 * vertically.
	 */
	static int lastPlayerY;
	/**
	 * Id of the sprite met in the last sweep, -1 for none; on the player showPrompt also sets it
	 * to the player's own id, and it is cleared when an action marker stops applying.
	 */
	private int contactId;
	/**
	 * On the player, the position at the end of the last update, restored when a hazard hits in
	 * states 11, 18 or 23; for swept sprites, sweep stores the resolved pixel displacement here
	 * instead.
	 */
	private int lastX;
	private int lastY;
	/**
	 * Result bits of the last sweep, consumed by handleCollisionFlags on the next update: 1 ground
	 * probe, 2 wall, 4 floor or ceiling, 16 and 32 slope type, 0x200 and 0x400 sprite blocking,
	 * 0x8000 stopped at a drop, 0x80000 moving uphill, 0x100000 onContact accepted.
	 */
	private int collisionFlags;
	/**
	 * Static scratch boxes in absolute pixels shared by every sweep, so one sweep must finish
	 * before another starts.
	 */
	private static int[] targetBox = new int[4];
	private static int[] currentBox = new int[4];
	/**
	 * Horizontal speed set by the last applyMotion, used to resume walking and by the push-out in
	 * checkCollisions.
	 */
	int baseVelX;
	/**
	 * Damage type of the last hit on the player; -10 selects hurt animation 19 in setState(4).
	 */
	byte hitType;
	/**
	 * Pickups collected less than 21 ticks apart, shown by draw; lastComboFrame holds the tick of
	 * the last pickup.
	 */
	static int comboCount;
	static int lastComboFrame;

	/**
	 * Allocates the ten parameter bytes; the other fields keep their Java defaults until reset,
	 * initKind or loadFromBytes fills them.
	 */
	GameSprite() {
		this.params = new byte[10];
	}

	/**
	 * Restarts an animation only when the id changes or force is set. loadFrame picks the first
	 * frame and its boxes, then applyMotion overwrites velocity and acceleration from the motion
	 * table, so callers that must keep a speed save and restore it around this call, as the
	 * vehicle and swim states do.
	 */
	final void setAnimation(int id, boolean force) {
		if (id == this.animId && !force) {
			return;
		}

		this.stateTime = 0;
		this.frameEnded = false;
		this.animId = id;
		this.frameStep = 0;
		this.frameTick = 0;
		this.loadFrame();
		this.applyMotion();
	}

	/**
	 * Turns the sprite and negates velX and accelX so the current motion keeps going the new way,
	 * then rebuilds the mirrored boxes and re-snaps to slopes except for a riding player.
	 * wasFacingLeft records the old facing even when nothing changes; callers xor it with
	 * facingLeft to force an animation restart on a turn.
	 */
	private void setFacing(boolean left) {
		wasFacingLeft = this.facingLeft;
		if (this.facingLeft == left) {
			return;
		}
		this.facingLeft = left;
		velX = -velX;
		accelX = -accelX;
		updateBoxes();
		if (kind != 0 || state != 18) {
			alignToTerrain(false, true);
		}
	}

	/**
	 * Shows the combo counter for the next 11 frames drawn for the player; draw counts comboTimer
	 * down.
	 */
	private static void startComboDisplay(int amount) {
		comboTimer = 11;
	}

	/**
	 * Takes the first kind 7 sprite in list order, not the nearest, that is straight above or less
	 * than 70 px ahead in the facing direction, and more than 30 px higher. The xor makes dx > 0
	 * count as ahead when facing right and dx < 0 when facing left.
	 */
	private void findGrappleTarget() {
		grappleTarget = null;
		for (int i = 0; i < GameScreen.spriteCount; i++) {
			GameSprite sprite;
			int dx;
			if ((sprite = GameScreen.sprites[i]).kind == 7
					&& ((dx = sprite.posX - posX) == 0 || Math.abs(dx) < 17920 && dx > 0 ^ facingLeft)
					&& posY - sprite.posY > 7680) {
				grappleTarget = sprite;
				return;
			}
		}
	}

	/**
	 * Marks the sprite done and lets GameScreen drop it; persist is passed through and decides
	 * whether its state is kept.
	 */
	final void remove(boolean persist) {
		finished = true;
		this.active = false;
		GameScreen.removeSprite(this, persist);
	}

	/**
	 * Octagonal distance estimate: a + b minus 5/8 of the smaller value. For a = 30 and b = 40 the
	 * smaller is 30, giving 70 - 15 - 7 + 3 = 51 against a true length of 50.
	 */
	private static int approxDistance(int a, int b) {
		if (a < 0) a = -a;
		if (b < 0) b = -b;
		int small = a < b ? a : b;
		return a + b - (small >> 1) - (small >> 2) + (small >> 3);
	}

	/**
	 * Walks down from the box bottom one 8 px tile at a time until a solid tile, then sets posY to
	 * the top of that tile row; on a slope tile it lowers the point by 8 minus the slope height at
	 * this x.
	 */
	public final void snapToGround() {
		int y = posY + (hitBox[3] << 8);
		int tile;
		for (tile = GameScreen.tileAt(posX, y); !isSolid(tile); tile = GameScreen.tileAt(posX, y)) {
			y += 2048;
		}
		posY = (y >> 8) / 8 * 8 << 8;
		if (slopeType(tile) != 0) {
			posY += 8 - slopeOffset((posX >> 8) % 8, tile) << 8;
		}
	}

	/**
	 * Checks the leading edge for solid tiles along this tick's motion: columns in 4 px steps up
	 * to the horizontal reach and rows in 4 px steps up to the vertical reach, at the box top when
	 * upward and the box bottom otherwise. An upward hit also moves posY by 4 - dy pixels to meet
	 * the ceiling.
	 */
	private boolean touchesSolid(boolean upward) {
		int edge = facingLeft ? hitBox[0] << 8 : hitBox[2] << 8;
		int reach = facingLeft ? -velX >> 8 : velX >> 8;
		// When the reach is 4 px or less the loop starts at the reach itself, so exactly one
		// column is tested.
		for (int dx = reach > 4 ? 4 : reach; dx <= reach; dx += 4) {
			int column;
			if (facingLeft) {
				if ((column = ((this.posX >> 8) + (edge >> 8) - dx) / 8) < 0) {
					column = -1;
				}
			} else {
				column = ((this.posX >> 8) + (edge >> 8) + dx) / 8;
			}
			for (int dy = 0; dy <= Math.abs(velY >> 8); dy += 4) {
				int row;
				if (upward) {
					row = ((posY >> 8) + hitBox[1] + 4 - dy) / 8;
				} else {
					row = ((posY >> 8) + hitBox[3] + 4 + dy) / 8;
				}
				if (isSolid(GameScreen.tileAtCell(column, row))) {
					if (upward) {
						posY -= dy - 4 << 8;
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Tile 1 and the ramp tiles 8 to 13 stop movement; every other value, including -1 and 0, does
	 * not.
	 */
	private static boolean isSolid(int tile) {
		if (tile != 1 && (tile < 8 || tile > 13)) {
			return false;
		}
		return true;
	}

	private static boolean isEmpty(int tile) {
		if (tile == -1) {
			return true;
		}
		return false;
	}

	/**
	 * Level-script records put the flag byte at offset 4, the big-endian pixel x at 6 and y at 8,
	 * the same layout loadFromBytes reads and saveToBytes writes; these read a sprite's stored
	 * spawn data by id.
	 */
	private static boolean storedFacingLeft(int spriteId) {
		int offset = GameScreen.entryOffsets[spriteId] + 4;
		if ((GameScreen.levelScript[offset] & 1) != 0) {
			return true;
		}
		return false;
	}

	private static int storedX(int spriteId) {
		int offset = GameScreen.entryOffsets[spriteId] + 6;
		return GameScreen.readBigEndian(GameScreen.levelScript, offset, 2) << 8;
	}

	private static int storedY(int spriteId) {
		int offset = GameScreen.entryOffsets[spriteId] + 8;
		return GameScreen.readBigEndian(GameScreen.levelScript, offset, 2) << 8;
	}

	/**
	 * Writes the animation byte at offset 3 so the sprite reloads in that animation.
	 */
	private static void storeAnimation(int spriteId, int anim) {
		int offset = GameScreen.entryOffsets[spriteId] + 3;
		GameScreen.levelScript[offset] = (byte) anim;
	}

	/**
	 * A sprite takes part in contacts when its draw layer is between 21 and 69, or when it is in
	 * one of the listed kind 11 or kind 10 animations, whatever its layer.
	 */
	private boolean isSolidObject() {
		if (drawLayer < 70 && drawLayer > 20 || kind == 11 && (animId == 8 || animId == 4)
				|| kind == 10 && (animId == 11 || animId == 12 || animId == 14)) {
			return true;
		}
		return false;
	}

	/**
	 * Inclusive range: randomRange(0, 4) yields 0 to 4, five values.
	 */
	private static int randomRange(int min, int max) {
		return Math.abs(rng.nextInt()) % (max - min + 1) + min;
	}

	/**
	 * Prepares a recycled sprite for a new kind with the first animation and origin position; the
	 * caller places it and sets further fields.
	 */
	final void initKind(int kind) {
		this.kind = kind;
		this.sheet = GameScreen.spriteTypes[this.kind];
		this.animId = 0;
		this.finished = false;
		this.active = true;
		posY = 0;
		posX = 0;
	}

	/**
	 * Record layout after the two leading bytes: kind, animation, flag bits (facing, mirrored,
	 * activated, active, finished), parameter length, x, y, four skipped bytes, then up to ten
	 * parameter bytes. Positions are stored in whole pixels and widened to fixed point here.
	 */
	public final void loadFromBytes(byte[] data, int offset) {
		offset += 2;
		this.kind = data[offset++];
		this.sheet = GameScreen.spriteTypes[this.kind];
		this.animId = data[offset++];
		byte flags = data[offset++];
		this.facingLeft = (flags & 1) != 0;
		this.mirrored = (flags & 2) != 0;
		this.activated = (flags & 4) != 0;
		this.active = (flags & 8) != 0;
		this.finished = (flags & 16) != 0;
		byte paramLen = data[offset++];
		this.posX = GameScreen.readBigEndian(data, offset, 2) << 8; offset += 2;
		this.posY = GameScreen.readBigEndian(data, offset, 2) << 8; offset += 2;
		offset += 4;
		if (paramLen > 0) System.arraycopy(data, offset, this.params, 0, paramLen);
	}

	/**
	 * Runs one tick: bumps both timers, dispatches the per-kind logic, then integrates. A
	 * breakable object (category 768) skips the dispatch entirely and only waits to be removed.
	 */
	public final void update() {
		this.stateTime++;
		this.stateTimer++;
		if (category == 768) {
			// damage sets params[0] to 1 on a breakable, so it disappears once the break animation
			// has played through.
			if (frameEnded && params[0] == 1) {
				remove(true);
			}
		} else {
			switch (this.kind) {
				case 0:
					updatePlayer();
					break;
				case 2:
				case 7:
				case 9:
				case 14:
					updateProjectile();
					break;
				case 3:
					// Kind 3 is the shared hit effect; it checks the static reference, not this
					// sprite, and removes it without persisting once its animation finishes.
					if (hitEffect.frameEnded) {
						hitEffect.remove(false);
					}
					break;
				case 4:
				case 5:
				case 6:
					updateEnemy();
					break;
				case 8:
					// Odd animations of kind 8 play once and fall back to the even one before
					// them, which is how checkCollisions' animId + 1 trigger returns to idle.
					if (frameEnded && (animId & 1) == 1) {
						setAnimation(animId - 1, false);
					}
					break;
				case 10:
					updateDoor();
					break;
				case 11:
					// Animations up to 8 are a pushable or carried object; at 8 and 5 it stops
					// with animation 7 or 6 when the next step ahead meets tile 1, and 6 also
					// drops a riding player into state 3.
					if (animId <= 8) {
						updatePushable();
						if (animId == 8) {
							if (1 == GameScreen.tileAt(posX + velX + (hitBox[velX > 0 ? 2 : 0] << 8), posY)) {
								setAnimation(7, false);
							}
							break;
						}
						if (animId == 5) {
							if (1 == GameScreen.tileAt(posX + velX + (hitBox[velX > 0 ? 2 : 0] << 8), posY + velY)) {
								setAnimation(6, false);
								if (player.platform == this) {
									player.setState(3);
								}
							}
							break;
						}
						// Removal persists only while health is positive.
						if (frameEnded && (animId == 6 || animId == 7)) {
							remove(health > 0);
						}
						break;
					}
					switch (animId) {
						// Animation 10 waits params[0] ticks before switching to 11, which moves
						// under sweep.
						case 10:
							if (stateTime >= params[0]) {
								setAnimation(11, true);
							}
							break;
						case 11:
						case 15:
							handleCollisionFlags();
							// 0x3003E asks for wall, floor and sprite checks and writes the
							// resolved move back into the velocity, but has no ground probe.
							sweep(196670);
							break;
						case 16:
							if (frameEnded) {
								remove(true);
							}
							break;
						// These animations play once and return to the one before them.
						case 18:
						case 20:
						case 22:
							if (frameEnded) {
								setAnimation(animId - 1, false);
							}
							break;
						case 24:
							if (frameEnded) {
								remove(true);
							}
							break;
						default:
							break;
					}
					break;
				case 12:
					if (frameEnded && (animId == 6 || animId == 8 || animId == 10)) {
						if (animId == 10) {
							setAnimation(6, false);
							break;
						}
						setAnimation(animId - 1, false);
						break;
					}
					if (animId >= 11 && animId <= 14) {
						updatePushable();
					}
					break;
				case 13:
					if (finished) {
						remove(true);
						break;
					}
					// 0x3003F is the same set plus the ground probe, so a kind 13 object at rest
					// still gets flag 1 each tick.
					sweep(196671);
					if (animId == 2) {
						// stateTime is already incremented, so drops appear on ticks 1, 101, 201
						// and so on after the animation started.
						if ((stateTime - 1) % 100 == 0) {
							GameSprite drop;
							if ((drop = GameScreen.spawnSprite(this.kind, false)) == null) {
								break;
							}
							drop.activated = true;
							drop.setAnimation(0, false);
							drop.posX = posX;
							drop.posY = posY;
							drop.velX = 1280;
						}
						break;
					}
					// Meeting kind 12 in animation 18 switches it to 20 and marks every kind 13
					// sprite finished so they remove themselves on their next update; animation 21
					// removes only this one.
					if (contactId != -1) {
						GameSprite other;
						if ((other = GameScreen.findSprite(contactId)).kind == 12) {
							if (other.animId == 18) {
								other.setAnimation(20, false);
								other.drawLayer = 61;
								for (int i = 0; i < GameScreen.spriteCount; i++) {
									if (GameScreen.sprites[i].kind == 13) {
										GameScreen.sprites[i].finished = true;
									}
								}
							}
							if (other.animId == 21) {
								remove(true);
							}
						}
						break;
					}
					// A wall hit while moving right removes the object.
					if ((collisionFlags & 2) != 0 && velX > 0) {
						remove(true);
						break;
					}
					// Animation 3 waits for a slope (flags 0x30) and rolls off at 5 px per tick,
					// leftward on slope type 32.
					if (animId == 3) {
						if ((collisionFlags & 0x30) != 0) {
							setAnimation(0, false);
							velX = 1280;
							if ((collisionFlags & 0x20) != 0) {
								velX = -velX;
							}
						}
						break;
					}
					// A ground probe while falling at 10 px per tick or more starts animation 3
					// with a 6 px rebound speed, except while GameScreen is in state 20.
					if (animId == 0 && (collisionFlags & 1) != 0 && velY >= 2560) {
						setAnimation(3, false);
						if (GameScreen.currentState != 20) {
							velY = 1536;
						}
					}
					break;
				case 15:
					updateSwitch();
					break;
				case 16:
					updatePrompt();
					break;
				case 17:
					// The action marker stays linked to the player while they overlap; on leaving,
					// the player's prompt is removed and the player's contact, link and pending
					// action are cleared. It returns before integration, so the marker never
					// moves.
					if (contactId == player.id && animId == 15) {
						if (!overlapsHitBox(player)) {
							contactId = -1;
							if (player.linkedId != -1 && GameScreen.findSprite(player.linkedId).kind == 16) {
								GameScreen.findSprite(player.linkedId).remove(true);
							}
							player.contactId = -1;
							player.linkedId = -1;
							pendingAction = 0;
						}
						return;
					}
					// Animation 1 becomes 2 when it ends, and 2 or 18 remove the pickup once
					// played, unlinking it from the player first.
					if (frameEnded) {
						if (animId == 1) {
							setAnimation(2, true);
							break;
						}
						if (animId != 2 && animId != 18) {
							break;
						}
						if (player.linkedId == id) {
							player.linkedId = -1;
						}
						remove(true);
					}
					break;
				case 19:
					updateCameraZone();
					break;
				case 20:
					updateTrigger();
					break;
				default:
					break;
			}
		}
		// Position uses the old velocity before acceleration is added, and the fall speed is then
		// capped at 3840, 15 px per tick.
		posX += velX;
		posY += velY;
		velX += accelX;
		velY += accelY;
		if (velY > 3840) {
			velY = 3840;
		}
		// During auto-scroll the player is kept inside the 128 px wide view: no further left than
		// the scroll edge allows, no further right than 128 px past cameraX, and vertically
		// between the map top and 98 px below cameraMaxY.
		if (this.kind == 0 && GameScreen.autoScroll) {
			if (posX >> 8 < GameScreen.cameraX + GameScreen.scrollSpeed - hitBox[0]) {
				posX = GameScreen.cameraX + GameScreen.scrollSpeed - hitBox[0] << 8;
			} else if (posX >> 8 > GameScreen.cameraX + 128) {
				posX = GameScreen.cameraX + 128 << 8;
			}
			if (posY >> 8 < -hitBox[1]) {
				posY = -hitBox[1] << 8;
				return;
			}
			if (posY >> 8 > GameScreen.cameraMaxY + 98) {
				posY = GameScreen.cameraMaxY + 98 << 8;
			}
		}
	}

	/**
	 * Draws the extra player and kind 5 graphics first, then the sheet frame, plus a second
	 * sheet-1 layer for player variant 1, and finally advances the animation unless GameScreen is
	 * in state 19, so animation time only passes when the sprite is drawn.
	 */
	public final void draw(int cameraX, int cameraY) {
		if (this.kind == 0) {
			if (state == 9) {
				// rope towards the grapple point
				if (grappleTarget != null) {
					// grappleTarget can be gone while the grapple is still on screen; the cached
					// grappleX and grappleY then keep the last point.
					grappleX = grappleTarget.posX;
					grappleY = grappleTarget.posY;
				}
				int handX = (posX >> 8) + bodyBox[0];
				int handY = (posY >> 8) + bodyBox[1];
				int endX = grappleX >> 8;
				int anchorY = grappleY >> 8;
				int endY;
				// In phase 1 the rope reaches only halfway from the hand to the anchor, giving one
				// frame of the throw.
				if (grapplePhase == 1) {
					endX = endX + handX >> 1;
					endY = anchorY + handY >> 1;
				} else {
					endY = anchorY + grappleTarget.hitBox[3];
				}
				int x1 = handX - cameraX;
				int x2 = endX - cameraX;
				int y1 = handY - cameraY;
				int y2 = endY - cameraY;
				GameScreen.screenGraphics.setClip(0, 0, 128, 98);
				GameScreen.screenGraphics.setColor(16777215);
				GameScreen.screenGraphics.drawLine(x1, y1, x2, y2);
				GameScreen.screenGraphics.drawLine(x1, y1 + 1, x2, y2 + 1);
			} else if (state == 15 && (animId == 40 && frameStep > 0 || animId == 29) && targetX != 0 && targetY != 0) {
				// The pull line runs from the body-box anchor to the target point stored by the
				// state 15 update, which is cleared after drawing so the line only appears on
				// ticks where update set it again.
				int handX = (posX >> 8) + bodyBox[0];
				int handY = (posY >> 8) + bodyBox[1];
				int endX = targetX;
				int endY = targetY;
				int x1 = handX - cameraX;
				int x2 = endX - cameraX;
				int y1 = handY - cameraY;
				int y2 = endY - cameraY;
				GameScreen.screenGraphics.setClip(0, 0, 128, 98);
				GameScreen.screenGraphics.setColor(animId == 40 ? 16711680 : 16777215);
				GameScreen.screenGraphics.drawLine(x1, y1, x2, y2);
				targetX = 0;
				targetY = 0;
			}
			if (comboTimer > 0 && player == this) {
				comboTimer--;
				GameScreen.screenGraphics.setClip(0, 0, 128, 98);
				// The three glyphs are a symbol and two digits of comboCount mod 100, hidden on
				// ticks divisible by 11.
				if (comboCount > 0 && GameScreen.TICKS % 11 != 0) {
					GameScreen.drawOutlinedGlyph(22, 33, 82, 80 + comboTimer, 3, 2);
					GameScreen.drawOutlinedGlyph(22, comboCount % 100 / 10, 89, 80 + comboTimer, 3, 2);
					GameScreen.drawOutlinedGlyph(22, comboCount % 10, 96, 80 + comboTimer, 3, 2);
				}
			}
			// blink while invulnerable
			if (rangeRight > 0 && (rangeRight & 1) == 0) {
				// Returning here also skips advanceFrame, so the animation pauses on the hidden
				// ticks of the blink.
				return;
			}
		} else if (this.kind == 5 && (behaviorFlags & 0x400) != 0) {
			GameScreen.screenGraphics.setClip(0, 0, 128, 98);
			int screenX = (posX >> 8) - cameraX;
			int screenY = (posY >> 8) - cameraY;
			// Variant 3 draws a frame plus a fill as wide in pixels as health, so 4 health fills
			// the 4 px interior.
			if (aiVariant == 3) {
				screenX -= 2;
				int barY = screenY + hitBox[1] * 3 / 2;
				GameScreen.screenGraphics.setColor(16772608);
				GameScreen.screenGraphics.drawRect(screenX, barY, 5, 4);
				GameScreen.screenGraphics.setColor(16734737);
				GameScreen.screenGraphics.fillRect(screenX + 1, barY + 1, health, 3);
			} else {
				int beamX;
				if (facingLeft) {
					beamX = screenX + bodyBox[2];
				} else {
					beamX = screenX + bodyBox[2];
				}
				int beamY = screenY + bodyBox[1];
				GameScreen.screenGraphics.setColor(16745485);
				// Three lines two pixels apart run from the body-box point to the left screen
				// edge; the body box of animations 19 and 22 is stretched to the same edge in
				// updateEnemy.
				GameScreen.screenGraphics.drawLine(beamX, beamY, 0, beamY);
				beamY += 2;
				GameScreen.screenGraphics.drawLine(beamX, beamY, 0, beamY);
				beamY--;
				GameScreen.screenGraphics.setColor(16769081);
				GameScreen.screenGraphics.drawLine(beamX, beamY, 0, beamY);
			}
		}
		this.sheet.draw(this.frameIndex, (this.posX >> 8) - cameraX, (this.posY >> 8) - cameraY, this.facingLeft, this.mirrored);
		if (this.kind == 0 && variant == 1) {
			GameScreen.spriteTypes[1].draw(this.frameIndex, (this.posX >> 8) - cameraX, (this.posY >> 8) - cameraY, this.facingLeft, this.mirrored);
		}
		if (GameScreen.currentState != 19)
			this.advanceFrame();
	}

	/**
	 * Both helpers test another sprite's box against this sprite's hit box; they differ only in
	 * which of the other's boxes is used.
	 */
	private boolean overlapsBody(GameSprite other) {
		return overlaps(other.posX, other.posY, other.bodyBox);
	}

	private boolean overlapsHitBox(GameSprite other) {
		return overlaps(other.posX, other.posY, other.hitBox);
	}

	/**
	 * Compares in pixel space relative to this sprite with inclusive bounds; either box having
	 * zero width means no overlap, which is how empty frames switch contact off.
	 */
	private boolean overlaps(int x, int y, short[] box) {
		if (box[0] != box[2] && hitBox[0] != hitBox[2]) {
			int dx = x - posX >> 8;
			int dy = y - posY >> 8;
			if (dx + box[0] <= hitBox[2] && dy + box[1] <= hitBox[3] && dx + box[2] >= hitBox[0] && dy + box[3] >= hitBox[1]) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Player contact pass over every sprite. It grows the hit box along this tick's vertical step
	 * so fast motion cannot skip an object, adjusts the box top for fast falls or just-landed
	 * attacks, resolves hazards, launchers, catchers, platforms, stomps, pickups and blockers in
	 * list order, and ends with updateBoxes, which undoes the stretching.
	 */
	private boolean checkCollisions() {
		if (stateTimer < 0) {
			return false;
		}
		int stepY = velY >> 8;
		if (velY != 0) {
			hitBox[velY > 0 ? 3 : 1] += stepY;
		}
		int attacking = 0;
		// Above 12 px per tick of fall the box top also rises by the fall step; right after
		// landing from state 3 or 7 it rises 15 px and the pass treats the landing as an attack.
		if (velY > 3072) {
			hitBox[1] -= velY >> 8;
		} else if ((previousState == 7 || previousState == 3) && state == 0) {
			previousState = 0;
			hitBox[1] -= 15;
			attacking = 1;
		}
		for (int index = 0; index < GameScreen.spriteCount; index++) {
			GameSprite other;
			if ((other = GameScreen.sprites[index]).kind == 12
					&& (other.animId == 1 || other.animId == 2 || other.animId == 4 || other.animId == 17) && overlapsBody(other)) {
				// Hazard animations of kind 12 hurt only when not invulnerable; in states 11, 18
				// and 23 the player is also thrown back to last tick's position with all vertical
				// and horizontal speed removed.
				if (rangeRight == 0) {
					damage(other, 1, -7);
				}
				if (state != 11 && state != 23 && state != 18) {
					if ((state == 0 || state == 3 || state == 1) && (other.animId == 4 || other.animId == 17)) {
						setState(4);
					}
				} else {
					this.posX = lastX;
					posY = lastY;
					accelY = 0;
					velY = 0;
					velX = 0;
				}
			}
			if (other != this && other.isSolidObject() && other.overlapsHitBox(this)) {
				// A falling player is tested again without the downward stretch, so the object
				// only fires when the unstretched box still overlaps. It then takes the object's
				// position, facing from the sign of params[1] (its own facing when zero), the
				// animation in params[0] and the drift flag params[2], and plays the object's next
				// animation.
				if (other.category == 256 && health > 0 && velY > 0 && state != 5) {
					hitBox[3] -= stepY;
					if (other.overlapsHitBox(this)) {
						this.posX = other.posX;
						posY = other.posY;
						params[2] = other.params[2];
						facingLeft = other.params[1] < 0;
						if (other.params[1] == 0) {
							facingLeft = other.facingLeft;
						}
						if (other.params[2] > 0 && animId == 51 && (velX > 0 && !other.facingLeft || velX < 0 && other.facingLeft)) {
							setAnimation(50, false);
						} else {
							setAnimation(other.params[0], false);
						}
						other.setAnimation(other.animId + 1, false);
						setState(7);
						GameScreen.playSound(2);
					} else {
						hitBox[3] += stepY;
					}
				} else if (other.category == 512) {
					if (state == 1 && (facingLeft && this.posX > other.posX || !facingLeft && this.posX < other.posX || velY > 0)
							|| state == 7 || state == 3 || state == 9 || attacking != 0) {
						setAnimation(45, false);
						setState(7);
						this.posX = other.posX;
						posY = other.posY + (other.hitBox[1] << 8);
						if (other.kind == 10 && (other.animId == 4 || other.animId == 6)) {
							other.facingLeft = facingLeft;
							other.setAnimation(other.animId + 1, false);
						}
					}
				} else if (other.category == 1280 && other.animId == other.params[0]) {
					platform = other;
					if (state != 0) {
						if (velY > 0) {
							landOn(other);
						} else if (state == 1 && posY + (hitBox[1] << 8) - 2048 < other.posY + (other.hitBox[1] << 8)
								&& (this.posX > other.posX && facingLeft || this.posX < other.posX && !facingLeft)) {
							grabEdge(other);
						} else if (state == 17 && frameEnded && animId == 15) {
							setState(18);
						}
					}
				} else if (other.kind == 11 && (other.animId == 8 || other.animId == 4) && (velY > 0 || attacking != 0)) {
					platform = other;
					// Standing on a kind 11 object in animation 4 starts it moving (animation 8)
					// with the player centred on it; on level 4 it moves at three quarters of its
					// speed. Layer 0 keeps it from being treated as solid again.
					if (landOn(other) && other.animId == 4) {
						other.setAnimation(8, false);
						if (GameScreen.currentLevel == 4) {
							other.velX = other.velX * 3 / 4;
						}
						other.drawLayer = 0;
						this.posX = other.posX;
					}
				}
				// A stomp needs the hostile's origin more than 15 px below the player's box bottom
				// and takeHit to accept the hit; kind 5 cannot be stomped.
				if (other.isHostile() && other.kind != 5 && other.posY - posY - (hitBox[3] << 8) > 3840 && animId != 27 && other.takeHit(this)) {
					setAnimation(9, false);
					setState(7);
					stompFlag = true;
				} else if (state != 1 || posY != other.posY + (other.hitBox[1] << 8)) {
					if (other.kind == 17) {
						collectItem(other);
					} else if ((other.kind == 10 && other.animId != 14 && (other.animId != 4 && other.animId != 6 || animId != 46) && other.animId != 10
							|| other.kind == 6 && other.animId != 16 && other.animId != 18
							|| other.kind == 4 && other.animId != 18 && other.animId != 22 && other.animId != 4 && state != 18 || other.kind == 11
							&& (other.animId == 12 || other.animId == 13 || other.animId == 15 || other.animId < 8 && (state == 0 || state == 5) || other.animId == 0)
							|| other.kind == 12 && (other.animId == 3 || other.animId == 11) || other.kind == 5) && (velX >= 0 || other.posX <= this.posX)
							&& (velX <= 0 || other.posX >= this.posX) && (platform != other || state != 4 || previousState != 18)) {
						// accelX briefly keeps the incoming velX and velX later keeps the old
						// posX, so both fields act as scratch in this block and are reset before
						// it ends.
						accelX = velX;
						velX = 0;
						if (baseVelX != 0 && velX == 0) {
							// Only when walking toward the obstacle is the player moved flush
							// against its near side; if that spot has tile 1 at 2 px above the
							// feet, the old x is restored and kind 4 or 6 enemies are pushed flush
							// instead.
							if ((baseVelX > 0 && this.posX < other.posX || baseVelX < 0 && this.posX > other.posX) && (state != 18 || platform != other)) {
								velX = this.posX;
								if (accelX >= 0 && (accelX != 0 || this.posX <= other.posX)) {
									this.posX = other.posX + (other.hitBox[0] - hitBox[2] << 8);
								} else {
									this.posX = other.posX + (other.hitBox[2] - hitBox[0] << 8);
								}
								if (1 == GameScreen.tileAt(this.posX + (hitBox[facingLeft ? 2 : 0] << 8), posY - 512)) {
									this.posX = velX;
									if (other.kind == 6 || other.kind == 4) {
										if (this.posX > other.posX) {
											other.posX = this.posX + (hitBox[0] - other.hitBox[2] << 8);
										} else {
											other.posX = this.posX + (hitBox[2] - other.hitBox[0] << 8);
										}
									}
								}
								velX = 0;
							} else {
								velX = baseVelX;
							}
						}
						accelX = 0;
					}
				}
			}
		}
		updateBoxes();
		return false;
	}

	/**
	 * Handles a player coming down onto another object, using the top edge before this tick's
	 * move. Outside the object's width with the top well above, it tries an edge grab; with the
	 * feet above the object's top and 24 px of free space over it, the player stands on it (state
	 * 18); otherwise objects other than kind 11 fall back to an edge grab.
	 */
	private boolean landOn(GameSprite other) {
		int left = other.posX + (other.hitBox[0] << 8);
		int right = other.posX + (other.hitBox[2] << 8);
		if (posY + (hitBox[1] << 8) - velY < other.posY + (other.hitBox[1] << 8)) {
			if (other.category == 1280 && (posX < left || posX > right) && posY + (hitBox[1] << 8) + velY + 4096 < other.posY + (other.hitBox[1] << 8)) {
				return grabEdge(other);
			}
			if (posY + (hitBox[3] << 8) - velY < other.posY + (other.hitBox[1] << 8) && -1 == GameScreen.tileAt(other.posX, other.posY + (other.hitBox[1] - 24 << 8))
					&& -1 == GameScreen.tileAt(other.posX + (other.hitBox[posX < other.posX ? 0 : 2] << 8), other.posY + (other.hitBox[1] - 24 << 8))) {
				setState(18);
				return true;
			}
			if (other.kind != 11) {
				return grabEdge(other);
			}
		}
		return false;
	}

	/**
	 * Uses the platform field, which the callers set to the same object first. Facing away never
	 * grabs; a living player whose top would pass the object's top this tick hangs at its near
	 * edge in state 17, and a falling one whose previous y was above the top lands instead.
	 */
	private boolean grabEdge(GameSprite other) {
		if (facingLeft && posX < other.posX || !facingLeft && posX > other.posX) {
			return false;
		}
		if (health > 0 && (other.posY >> 8) + other.hitBox[1] < (posY >> 8) + hitBox[1] + (velY >> 8)) {
			setState(17);
			setAnimation(12, false);
			posY = platform.posY + (platform.hitBox[1] - hitBox[1] << 8);
			posX = other.posX + (other.hitBox[facingLeft ? 2 : 0] << 8);
			return true;
		}
		if (velY > 0 && posY - velY < other.posY + (other.hitBox[1] << 8)) {
			setState(18);
			return true;
		}
		return false;
	}

	/**
	 * Copies the player's pose into a frozen kind 0 sprite in state 14; setState ignores every
	 * request while in state 14, and the state 14 branch of updatePlayer returns before any input
	 * or collision, so the copy only counts down and removes itself on its third update.
	 */
	private void spawnAfterimage() {
		if (afterimageCount < 2 && health > 0) {
			GameSprite copy;
			if ((copy = GameScreen.spawnSprite(0, false)) != null) {
				afterimageCount++;
				copy.posX = posX;
				copy.posY = posY;
				copy.facingLeft = facingLeft;
				copy.accelY = 0;
				copy.accelX = 0;
				copy.velY = 0;
				copy.velX = 0;
				copy.variant = 0;
				copy.animId = animId;
				copy.frameIndex = frameIndex;
				copy.state = 14;
				copy.drawLayer = 30;
				copy.activated = true;
			}
		}
	}

	/**
	 * Spawns a kind 16 prompt above the box top and links both ways, or, when one is already
	 * linked, resets its stateTime so a prompt that expires after 20 ticks stays up while it keeps
	 * being requested. On the player, contactId gets the player's own id, which updatePrompt
	 * checks.
	 */
	private void showPrompt(int anim) {
		if (linkedId == -1) {
			GameSprite prompt;
			if ((prompt = GameScreen.spawnSprite(16, false)) != null) {
				linkedId = prompt.id;
				prompt.setAnimation(anim, true);
				prompt.posX = posX;
				prompt.linkedId = id;
				prompt.posY = posY + (hitBox[1] - 5 << 8);
				if (this == player) {
					contactId = id;
					return;
				}
			}
		} else {
			GameScreen.findSprite(linkedId).stateTime = 0;
		}
	}

	/**
	 * Player state machine run once per tick from update: each state reads input and animation
	 * progress, then the shared tail runs collision, movement, the auto-scroll speed control,
	 * ceiling and camera clamps. States 14 and 22 return without the tail.
	 */
	private void updatePlayer() {
		if (rangeRight > 0) {
			rangeRight--;
		}
		switch (this.state) {
			case 0:
				// Mask 12 covers both direction keys and mask 4 alone faces left; on a turn the
				// walk animation restarts and speed stays 0 for that tick.
				if (GameScreen.keyDown(12)) {
					setFacing(GameScreen.keyDown(4));
					setAnimation(1, wasFacingLeft ^ facingLeft);
					velX = wasFacingLeft ^ facingLeft ? 0 : baseVelX;
					break;
				}
				if (GameScreen.isNewKeyPressed(161)) {
					setState(1);
					wasFacingLeft = facingLeft;
					break;
				}
				// The action key enters the pending state; a grapple needs the marker's target, by
				// id in params[0], in animation 3 or lower, a target in animation 4 starts a pull
				// instead, and a missing target falls back to an attack.
				if (GameScreen.isNewKeyPressed(1048576)) {
					if (pendingAction != 0) {
						if (pendingAction == 9) {
							grappleTarget = GameScreen.findSprite(player.params[0]);
							if (grappleTarget != null) {
								if (grappleTarget.animId <= 3) {
									setAnimation(29, true);
									setState(9);
									break;
								}
								if (grappleTarget.animId == 4) {
									setState(15);
								}
								break;
							}
							setState(5);
							break;
						}
						setState(pendingAction);
						break;
					}
					if (stompFlag) {
						setState(5);
					}
					break;
				}
				setAnimation(0, false);
				velX = 0;
				break;
			case 1:
				// In the air a new action press with a grapple pending searches for any suitable
				// target rather than the marker's.
				if (GameScreen.isNewKeyPressed(1048576) && pendingAction != 0 && pendingAction == 9) {
					findGrappleTarget();
					if (grappleTarget != null) {
						setAnimation(29, true);
						setState(9);
					}
				}
				// setAnimation resets velY through applyMotion, so the launch speed of animation 6
				// is kept in savedX and added to the speed of animation 7.
				if (this.animId == 6) {
					savedX = this.velY;
					setAnimation(7, false);
					this.velY += savedX;
				} else if (this.animId == 7 && frameEnded) {
					setAnimation(8, false);
				}
				// The horizontal speed is reloaded from the motion table every tick, so air
				// control only comes from facing.
				velX = sheet.motionIndex[this.animId];
				velX = sheet.motionTable[velX << 2];
				if (facingLeft) {
					velX = -velX;
				}
				break;
			case 2:
				{
					// The climb picks animation 13 or 14 by whether the cell beyond the ledge
					// corner, one row down, is empty; animation 15 then places the player on top,
					// 4 px past the edge, and returns to standing.
					if (frameEnded) {
						if (this.animId == 12) {
							if (isEmpty(GameScreen.tileAtCell((savedX >> 8) / 8 + (facingLeft ? -1 : 0), (savedY >> 8) / 8 + 1))) {
								setAnimation(13, false);
							} else {
								setAnimation(14, false);
							}
						} else if (this.animId == 15) {
							if (facingLeft) {
								this.posX = savedX + (hitBox[0] - 1 << 8);
							} else {
								this.posX = savedX + (hitBox[2] + 1 << 8);
							}
							posY = savedY;
							this.posX += facingLeft ? -1024 : 1024;
							setState(0);
						} else {
							setAnimation(15, false);
						}
					}
					attackHits();
					break;
				}
			case 4:
				// A finished hurt animation returns to riding if the player was riding, otherwise
				// to standing with one movement step, or to dying when health is gone.
				if (frameEnded) {
					if (health > 0) {
						if (previousState == 18) {
							setState(18);
							break;
						}
						setState(0);
						moveWithCollision();
						break;
					}
					setState(6);
				}
				break;
			case 5:
				// Each tick the attack checks for hits until one lands; a press after a hit
				// buffers choice 1 for animation 22 (only on ticks divisible by 2 or 3) or choice
				// 2 for 23 and 41.
				if (this.animId == 27 || this.animId == 28 || this.animId == 43 || this.animId == -1) {
					spawnAfterimage();
				}
				if (GameScreen.isNewKeyPressed(1048576) && choice == 0 && attackLanded) {
					if (this.animId != 22 && this.animId != -1) {
						if (this.animId == 23 || this.animId == 41 || this.animId == -1) {
							choice = 2;
						}
					} else if (this.stateTime % 2 == 0 || this.stateTime % 3 == 0) {
						choice = 1;
					}
				}
				if (!attackLanded) {
					attackLanded = attackHits();
				}
				if (frameEnded) {
					attackLanded = false;
					if (choice == 1) {
						if (this.animId == 22) {
							// Two of the five values 0 to 4 pick animation 23, so 41 follows three
							// times in five.
							if (randomRange(0, 4) < 2) {
								setAnimation(23, false);
							} else {
								setAnimation(41, false);
							}
						} else if (this.animId == -1) {
							setAnimation(-1, false);
						}
					} else if (choice == 2) {
						if (this.animId == 23) {
							setAnimation(24, false);
						} else if (this.animId == 41) {
							GameScreen.changeState(31);
							setAnimation(42, false);
						} else if (this.animId == -1) {
							GameScreen.changeState(31);
							setAnimation(-1, false);
						}
					} else if (this.animId >= 24 && this.animId < 28) {
						if (this.animId == 25) {
							GameScreen.changeState(31);
						}
						setAnimation(++this.animId, true);
					} else if (this.animId == 42) {
						if (frameEnded) {
							setAnimation(43, false);
						}
					} else if (this.animId == -1) {
						setAnimation(-1, false);
					} else if (this.animId == 28) {
						setState(3);
					} else {
						setState(0);
					}
					if (facingLeft) {
						accelX = -accelX;
					}
					choice = 0;
				}
				break;
			case 6:
				// A falling death waits until the position is inside a solid tile, then plays 20;
				// either way the level-ending sequence starts once.
				if (this.animId == 21) {
					if (!isSolid(GameScreen.tileAt(this.posX, posY))) {
						break;
					}
					setAnimation(20, false);
					GameScreen.levelEnding = true;
					GameScreen.progress = 0;
				}
				if (!GameScreen.levelEnding) {
					GameScreen.levelEnding = true;
					GameScreen.progress = 0;
				}
				break;
			case 7:
				// Animation 45 is the catch, followed by 46; when 46 or the stomp bounce 9 ends
				// the player tumbles in animation 8.
				if (this.animId == 45) {
					if (frameEnded) {
						setAnimation(46, false);
					}
					break;
				}
				// Rising animations 49, 50 and 52 show 52 once falling; the launch animations 48,
				// 51 and 57 allow a grapple, show 51 when falling and let the direction keys turn,
				// drifting 3 px per tick only when the launcher set params[2].
				if (this.animId != 46 && this.animId != 9) {
					if (this.animId != 48 && this.animId != 51 && this.animId != 57) {
						if (this.animId != 49 && this.animId != 50 && this.animId != 52 || this.velY < 0) {
							break;
						}
						setAnimation(52, false);
						break;
					}
					if (GameScreen.isNewKeyPressed(1048576)) {
						if (pendingAction == 9) {
							grappleTarget = GameScreen.findSprite(player.params[0]);
							if (grappleTarget != null) {
								setAnimation(29, true);
								setState(9);
							}
						}
						break;
					}
					if (this.velY >= 0) {
						setAnimation(51, false);
					}
					if (GameScreen.keyDown(8)) {
						setFacing(false);
						if (params[2] > 0) {
							velX = 768;
						}
						break;
					}
					if (GameScreen.keyDown(4)) {
						setFacing(true);
						if (params[2] > 0) {
							velX = -768;
						}
					}
					break;
				}
				if (frameEnded) {
					GameScreen.cameraSlack = 15;
					setAnimation(8, false);
				}
				break;
			case 8:
				// Animation 38 is the knock-back of the vehicle state. It scans the rows in front
				// of the box for a tile run at least five cells deep; when one blocks, the player
				// is moved vertically out of it, first downward to the first free row below the
				// box top, or else upward from the box bottom.
				if (this.animId == 38) {
					GameScreen.redrawAll = true;
					setAnimation(35, false);
					int frontX = (this.posX >> 8) + hitBox[2] - 1;
					int blocked = 0;
					for (int rowY = (posY >> 8) + hitBox[1]; rowY < (posY >> 8) + hitBox[3] + 8; rowY += 8) {
						blocked = 0;
						if (isSolid(GameScreen.tileAt(frontX << 8, rowY << 8))) {
							blocked = 1;
							for (int step = 1; step < 5; step++) {
								if (!isSolid(GameScreen.tileAt(frontX + 8 * step << 8, rowY << 8))) {
									blocked = 0;
									break;
								}
							}
							if (blocked != 0) {
								break;
							}
						}
					}
					if (blocked == 0) {
						break;
					}
					int searchUp = 1;
					int scanY;
					for (scanY = (posY >> 8) + hitBox[1]; isSolid(GameScreen.tileAt(frontX << 8, scanY << 8)) && scanY < GameScreen.tileMapHeight * 8; scanY += 8) {}
					if (scanY < GameScreen.tileMapHeight * 8 && !isSolid(GameScreen.tileAt(frontX << 8, scanY << 8))) {
						posY = scanY - scanY % 8 + 1 - hitBox[1] << 8;
						searchUp = 0;
					}
					if (searchUp != 0) {
						int scanUpY;
						for (scanUpY = (posY >> 8) + hitBox[3]; isSolid(GameScreen.tileAt(frontX << 8, scanUpY << 8)) && scanUpY >= 0; scanUpY -= 8) {}
						posY = scanUpY - scanUpY % 8 + 8 - 1 - hitBox[3] << 8;
					}
					break;
				}
				// Keys 1 and 2 steer vertically with animations 36 and 37 while keeping the
				// current vertical speed; the new motion only applies when rangeEnd does not latch
				// the opposite direction.
				if (GameScreen.keyDown(1)) {
					int keptVelY = this.velY;
					int keptAccelY = this.accelY;
					setAnimation(36, false);
					this.velY = keptVelY;
					this.accelY = keptAccelY;
					if (rangeEnd >= 0) {
						applyMotion();
					}
				} else if (GameScreen.keyDown(2)) {
					int keptVelY = this.velY;
					int keptAccelY = this.accelY;
					setAnimation(37, false);
					this.velY = keptVelY;
					this.accelY = keptAccelY;
					if (rangeEnd <= 0) {
						applyMotion();
					}
				} else if (this.animId == 36 || this.animId == 37) {
					int keptVelY = this.velY;
					int previousAnim = this.animId;
					setAnimation(35, false);
					if (previousAnim == 36) {
						rangeEnd = 1;
					} else {
						rangeEnd = -1;
					}
					this.velY = keptVelY;
				}
				if (rangeEnd != 0) {
					this.accelY = 0;
					this.velY -= this.velY / 4;
					if (rangeEnd > 0 && this.velY >= -256 || rangeEnd < 0 && this.velY <= 256) {
						rangeEnd = 0;
						this.velY = 0;
						if (this.animId != 35) {
							applyMotion();
						}
					}
				}
				break;
			case 9:
				{
					GameScreen.redrawAll = true;
					// The rope shortens over two ticks; on the third the player is pulled onto a
					// circle of about 35 px around the anchor, measured from 15 px above the feet.
					if (grapplePhase < 3) {
						if (++grapplePhase == 3) {
							int ropeY = posY - 3840;
							// ratio is 35 px over the current rope length in 1/256 units, so at 70
							// px it is 128 and the player lands halfway between the old point and
							// the anchor.
							int ratio = 2293760 / approxDistance(grappleX - this.posX, grappleY - ropeY);
							this.posX = this.posX * ratio + grappleX * (256 - ratio) >> 8;
							int swingY = ropeY * ratio + grappleY * (256 - ratio) >> 8;
							posY = swingY + 3840;
							swingOriginX = this.posX;
							swingOriginY = posY;
							// The path is twice the horizontal offset wide; when the anchor is to
							// the left the origin moves left and the curve starts at step 8, the
							// far end of the horizontal profile.
							swingWidth = grappleX - this.posX << 1;
							if (swingWidth < 0) {
								swingWidth = -swingWidth;
								swingOriginX -= swingWidth;
								swingStepX = 8;
							} else {
								swingStepX = 0;
							}
							swingHeight = grappleY + 8960 - swingY >> 1;
							swingStepY = 0;
							grapplePhase = 4;
							swingStarted = false;
						}
					} else if (grapplePhase != 5) {
						// A new press of mask 1048579, or of 32 or 128 while on the matching side
						// of the target when not hanging straight down, releases; otherwise the
						// swing continues.
						if (!GameScreen.isNewKeyPressed(1048579)
								&& (this.animId == 31 || (!GameScreen.isNewKeyPressed(32) || this.posX >= grappleTarget.posX) && (!GameScreen.isNewKeyPressed(128) || this.posX <= grappleTarget.posX))) {
							// The first time the horizontal step reaches 4, the path is replaced
							// by a fixed 72 px wide, 5 px high one.
							if (!swingStarted && swingStepX == 4) {
								swingOriginX = grappleX - 9216;
								swingOriginY = grappleY + 6400 + 3840;
								swingWidth = 18432;
								swingHeight = 1280;
								swingStarted = true;
							}
							// The origin is recentred on the anchor every tick so the path follows
							// a moving anchor; with a 72 px path a horizontal step of 8 places the
							// player 72 px right of the origin.
							if (swingWidth != 0 || swingHeight != 0) {
								swingOriginX = grappleX - (swingWidth >> 1);
								swingOriginY = grappleY + 8960 + 3840 - swingHeight;
								this.posX = swingOriginX + (swingWidth * swingCurveX[swingStepX] >> 5);
								posY = swingOriginY + (swingHeight * swingCurveY[swingStepY] >> 5);
								if (++swingStepX >= swingCurveX.length) {
									swingStepX = 0;
								}
								if (++swingStepY >= swingCurveY.length) {
									swingStepY = 0;
								}
							}
							int offsetX;
							// Within 20 px of the anchor the player hangs straight (31); otherwise
							// animation 32, with a prompt, is used when the anchor lies behind the
							// facing and 30 when it lies ahead.
							if (Math.abs(offsetX = this.posX - grappleX >> 8) < 20) {
								setAnimation(31, true);
								contactId = -1;
							} else if (offsetX > 0) {
								if (facingLeft) {
									setAnimation(30, true);
									contactId = -1;
								} else {
									setAnimation(32, true);
									showPrompt(9);
								}
							} else if (facingLeft) {
								setAnimation(32, true);
								showPrompt(9);
							} else {
								setAnimation(30, true);
								contactId = -1;
							}
							// A target that patrols (rangeEnd above rangeStart) adds its speed to
							// the player's.
							if (grappleTarget != null && grappleTarget.rangeEnd > grappleTarget.rangeStart) {
								velX += grappleTarget.velX;
							}
						} else {
							// Releasing tells the target through event -30; hanging straight drops
							// the player, a swing past the anchor may chain to a new target, and
							// any other release jumps away in animation 7, turning around first
							// from animation 30.
							contactId = -1;
							grappleTarget.runAi(-30, grappleTarget.aiMode, true);
							if (this.animId == 31) {
								setState(3);
							} else {
								findGrappleTarget();
								if (grappleTarget != null && this.animId == 32) {
									setAnimation(30, true);
									setState(9);
									break;
								}
								if (this.animId == 30) {
									facingLeft = !facingLeft;
								}
								setState(1);
								setAnimation(7, false);
								grapplePhase = 5;
							}
							GameScreen.redrawAll = true;
						}
					}
					attackHits();
					break;
				}
			case 11:
				// When animation 33 ends the player rises 25 px into the moving animation.
				if (this.animId == 33) {
					if (frameEnded) {
						posY -= 6400;
						setAnimation(34, false);
					}
					break;
				}
				// State 11 works through acceleration: 1 px per tick squared downward, sideways
				// toward a held direction, upward with mask 1048577 (a rising speed is replaced by
				// a small sinking one), and both speeds clamped to 3 px per tick.
				this.accelY = 256;
				accelX = 0;
				if (GameScreen.keyDown(4)) {
					facingLeft = true;
					accelX = -256;
				} else if (GameScreen.keyDown(8)) {
					facingLeft = false;
					accelX = 256;
				} else if (GameScreen.keyDown(1048577)) {
					this.accelY = -256;
					if (this.velY < 0) {
						this.velY = 256;
					}
				}
				if (Math.abs(velX) > 768) {
					velX = velX < 0 ? -768 : 768;
				}
				if (Math.abs(this.velY) > 768) {
					this.velY = this.velY < 0 ? -768 : 768;
				}
				break;
			case 14:
				// Afterimage countdown: variant goes to 3, then 4, and the third call removes the
				// copy.
				if (variant < 3) {
					variant = 3;
					return;
				}
				if (variant == 3) {
					variant = 4;
					return;
				}
				remove(false);
				afterimageCount--;
				return;
			case 15:
				{
					// Takes the first on-screen sprite in front of the player that is in one of
					// the listed kind and animation pairs, plays the pull animation and stores the
					// line end for draw; when the animation ends it acts on that sprite, and with
					// no target the state simply ends.
					int index = 0;
					while (index < GameScreen.spriteCount) {
						GameSprite other;
						if (((other = GameScreen.sprites[index]).kind != 10 || other.animId != 8) && (other.kind != 6 || other.animId != 0)
								&& (other.kind != 11 || other.animId != 13) && (other.kind != 7 || other.animId != 4) || !GameScreen.isOnScreen(other)
								|| (this.posX >= other.posX || facingLeft) && (this.posX <= other.posX || !facingLeft)) {
							index++;
							continue;
						}
						setAnimation(other.kind == 7 ? 29 : 40, false);
						if (this.animId == 40 && this.stateTime == 1) {
							GameScreen.playSound(8);
						}
						if (platform != null) {
							velX = platform.velX;
						}
						targetX = (other.posX >> 8) + other.bodyBox[0];
						targetY = (other.posY >> 8) + other.bodyBox[1];
						if (frameEnded) {
							if (other.kind == 10) {
								other.setAnimation(9, false);
							} else if (other.kind == 7) {
								other.react();
							} else if (other.kind == 11) {
								other.setAnimation(15, false);
							} else if (other.kind == 6) {
								targetX = (other.posX >> 8) + other.hitBox[facingLeft ? 2 : 0];
								targetY = (other.posY >> 8) + other.hitBox[1] + 3;
								other.takeHit(this);
							}
						}
						break;
					}
					if (frameEnded) {
						// Without a platform the pull ends in standing; otherwise the previous
						// state resumes, and riding re-takes the platform's speed.
						setState(platform == null ? 0 : previousState);
						if (this.state == 18) {
							velX = platform.velX;
						}
					}
					break;
				}
			case 17:
				// Hanging plays 12 and 14, then 15 pulls up; a solid tile along the box top during
				// 15 blocks the climb and the player drops beside the platform.
				if (frameEnded) {
					if (this.animId == 12) {
						setAnimation(14, false);
						break;
					}
					if (this.animId == 14) {
						setAnimation(15, false);
					}
					break;
				}
				if (this.animId == 15) {
					int topY = posY + (hitBox[1] << 8);
					for (int scanX = this.posX + (hitBox[0] << 8); scanX < this.posX + (hitBox[2] << 8); scanX += 2048) {
						if (isSolid(GameScreen.tileAt(scanX, topY))) {
							if (facingLeft) {
								this.posX = platform.posX + (platform.hitBox[2] - hitBox[0] + 1 << 8);
							} else {
								this.posX = platform.posX + (platform.hitBox[0] - hitBox[2] - 1 << 8);
							}
							posY = platform.posY;
							platform = null;
							setState(3);
							velX = 0;
							break;
						}
					}
				}
				break;
			case 18:
				wasFacingLeft = facingLeft;
				if (platform.kind == 11 && platform.animId == 1 || platform.kind == 12 && platform.animId == 12) {
					// balancing on a moving object
					if (targetX == 0) {
						// Balancing starts a 1 px per tick sway whose direction follows tick
						// parity. Pressing the key against the sway recentres the player and holds
						// the sway for 8 ticks; otherwise a prompt asks for it, and while the sway
						// runs the player sinks one pixel per tick of stateTime.
						targetX = 256;
						if ((GameScreen.TICKS & 1) == 0) {
							targetX = -targetX;
						}
					} else if (targetX > 0 && this.stateTime > 0) {
						if (GameScreen.keyDown(4)) {
							targetX = 0;
							this.posX = platform.posX;
							this.stateTime = -8;
						} else {
							showPrompt(7);
						}
					} else if (targetX < 0 && this.stateTime > 0) {
						if (GameScreen.keyDown(8)) {
							targetX = 0;
							this.posX = platform.posX;
							this.stateTime = -8;
						} else {
							showPrompt(8);
						}
					}
					// These write through the static player even though this is the player being
					// updated.
					player.velX = platform.velX + (player.stateTime > 0 ? targetX : 0);
					player.posY = platform.posY + platform.velY + (platform.hitBox[1] << 8);
					if (player.stateTime > 0) {
						player.posY += player.stateTime << 8;
					}
					if (GameScreen.isNewKeyPressed(161)) {
						setState(1);
						if (platform.category == 1280) {
							platform.setAnimation(platform.params[0], false);
						}
						platform = null;
					}
					break;
				}
				// The riding attack checks for hits until its animation ends.
				if (this.animId == 22 && !frameEnded) {
					attackHits();
					break;
				}
				// Walking on a platform adds the platform's speed to the walk speed, and jumping
				// carries both platform speeds into the jump.
				if (GameScreen.keyDown(12)) {
					setFacing(GameScreen.keyDown(4));
					setAnimation(1, wasFacingLeft ^ facingLeft);
					velX = baseVelX;
					velX += platform.velX;
					break;
				}
				if (GameScreen.isNewKeyPressed(161)) {
					setState(1);
					this.velY += platform.velY;
					velX += platform.velX;
					platform = null;
					break;
				}
				if (GameScreen.isNewKeyPressed(1048576)) {
					if (pendingAction == 15) {
						setState(15);
						break;
					}
					if (pendingAction == 9) {
						grappleTarget = GameScreen.findSprite(player.params[0]);
						if (grappleTarget != null) {
							setAnimation(29, true);
							setState(9);
							break;
						}
						setState(5);
						break;
					}
					setAnimation(22, false);
					velX = platform.velX;
					break;
				}
				setAnimation(0, false);
				velX = platform.velX;
				break;
			case 20:
				// A scripted animation stored in rangeStart by setState(20) is applied once.
				if (rangeStart > 0) {
					setAnimation(rangeStart, false);
					rangeStart = 0;
				}
				break;
			case 22:
				// Frozen: no input, collision or movement.
				return;
			case 23:
				if (this.animId == 33) {
					if (frameEnded) {
						posY -= 6400;
						setAnimation(39, false);
						accelX = facingLeft ? -256 : 256;
					}
					break;
				}
				// setAnimation below rewrites the speeds through applyMotion, so the speeds before
				// it are kept and restored when the new motion leaves them at zero.
				rangeStart = velX;
				rangeEnd = this.velY;
				if (GameScreen.keyDown(4)) {
					wasFacingLeft = true;
					facingLeft = true;
					setAnimation(35, false);
					velX = -768;
				} else if (GameScreen.keyDown(8)) {
					wasFacingLeft = false;
					facingLeft = false;
					setAnimation(35, false);
					velX = 768;
				} else if (GameScreen.keyDown(1048577)) {
					setAnimation(36, false);
					this.velY = -768;
				} else if (GameScreen.keyDown(2)) {
					setAnimation(37, false);
					this.velY = 768;
				} else {
					setAnimation(39, false);
				}
				if (velX == 0) {
					velX = rangeStart;
				}
				if (this.velY == 0) {
					this.velY = rangeEnd;
				}
				if (velX < -768) {
					velX = -768;
				}
				break;
			default:
				break;
		}
		// Read by setState(0) to pick the landing animation.
		if (this.velY >> 8 > 30) {
			fastFall = 1;
		} else {
			fastFall = 0;
		}
		// Cleared before checkCollisions so that only an item still overlapping this tick sets it
		// again.
		pendingAction = 0;
		checkCollisions();
		// The vehicle state gets a vertical tile clamp instead of the usual probes, and
		// clampVertical also returns true off the map's vertical range, which stops vertical
		// motion there.
		int driving = this.state == 8 ? 1 : 0;
		rangeTop = velX;
		if (driving != 0 && clampVertical()) {
			this.velY = 0;
		}
		// Dying, scripted (state 20) and knocked-back vehicle states move without the tile pass.
		if ((velX != 0 || this.velY != 0) && this.state != 20 && this.state != 6 && (this.state != 8 || rangeRight <= 0)) {
			moveWithCollision();
		}
		if (driving != 0) {
			// Level 3 raises the target scroll speed with progress: 4 in the first quarter of the
			// map, 5 in the second and 6 from halfway, because tileMapWidth * 8 << 7 is half the
			// map width in fixed point.
			if (GameScreen.currentLevel == 3) {
				if (this.posX >= GameScreen.tileMapWidth * 8 << 7) {
					GameScreen.targetScrollSpeed = 6;
				} else {
					GameScreen.targetScrollSpeed = 2 * this.posX / (GameScreen.tileMapWidth * 8 << 7) + 4;
				}
			}
			if (health <= 0) {
				setState(6);
			}
			if (velX != 0) {
				// Every third tick the scroll speeds up by one until it reaches the target, and
				// the player gains 1 px per tick with it.
				if (GameScreen.scrollSpeed < GameScreen.targetScrollSpeed && GameScreen.TICKS % 3 == 0) {
					GameScreen.scrollSpeed++;
					velX += 256;
				}
				if (Math.abs(velX - (GameScreen.scrollSpeed << 8)) < 256) {
					velX = GameScreen.scrollSpeed << 8;
				}
				// The player is held rangeStart behind the camera's left edge: lagging behind
				// gains 1 px per tick without overshooting, being ahead eases the speed toward the
				// scroll speed by a fifth of the gap and then drops one pixel below it so the
				// player drifts back.
				if (Math.abs(this.posX - (GameScreen.cameraX << 8) - rangeStart) < 512) {
					this.posX = (GameScreen.cameraX << 8) + rangeStart;
				}
				if (this.posX - (GameScreen.cameraX << 8) < rangeStart) {
					velX += 256;
					if (velX == 0) {
						velX = 256;
					}
					if (this.posX - (GameScreen.cameraX << 8) + velX > rangeStart) {
						velX = rangeStart - (this.posX - (GameScreen.cameraX << 8));
					}
				} else {
					if (velX != GameScreen.scrollSpeed << 8) {
						velX += ((GameScreen.scrollSpeed << 8) - velX) / 5;
					}
					if (this.posX - (GameScreen.cameraX << 8) > rangeStart && velX == GameScreen.scrollSpeed << 8) {
						velX = GameScreen.scrollSpeed - 1 << 8;
					}
				}
			} else {
				// A zero speed here means the tile pass stopped the vehicle at a wall: knock-back
				// at half the last speed, half the scroll speed, 10 ticks of invulnerability and
				// one health lost.
				setAnimation(38, false);
				velX = rangeTop / 2;
				GameScreen.scrollSpeed /= 2;
				rangeRight = 10;
				health--;
				if (health <= 0) {
					setState(6);
				}
			}
		}
		// A rising player that reaches a ceiling stops and loses its upward acceleration.
		if (this.velY < 0 && touchesSolid(true)) {
			this.velY = 0;
			this.accelY = 0;
		}
		// With the camera locked the player cannot leave the 128 px view; in state 20 reaching
		// either edge changes the screen state instead.
		if (GameScreen.cameraLocked) {
			if (this.posX + velX < GameScreen.cameraX << 8) {
				if (this.state == 20) {
					GameScreen.changeState(14);
				} else {
					velX = 0;
					this.posX = GameScreen.cameraX << 8;
				}
			} else if (this.posX + velX >= GameScreen.cameraX + 128 << 8) {
				if (this.state == 20) {
					GameScreen.changeState(14);
				} else {
					velX = 0;
					this.posX = GameScreen.cameraX + 128 << 8;
				}
			}
		}
		// Restored by checkCollisions when a hazard hits in states 11, 18 or 23.
		lastX = this.posX;
		lastY = posY;
	}

	/**
	 * Restores the player to the last checkpoint with 4 health, and resets kind 5 sprites to their
	 * stored spawn points with 4 health (level 7 removes them instead). Levels 3 and 7 restart in
	 * the vehicle state facing right with a scroll speed of at least 1, and level 7 also restores
	 * the level script from its backup; other levels snap to the ground and stand.
	 */
	final void respawn() {
		posX = checkpointX;
		posY = checkpointY;
		health = 4;
		facingLeft = checkpointFacingLeft;
		wasFacingLeft = facingLeft;
		GameScreen.playerHero = this;
		if (GameScreen.currentLevel == 6) {
			GameScreen.cameraLocked = false;
		}
		pendingAction = 0;
		grappleTarget = null;
		for (int i = 0; i < GameScreen.spriteCount; i++) {
			GameSprite other;
			if ((other = GameScreen.sprites[i]).kind == 5) {
				if (GameScreen.currentLevel == 7) {
					other.remove(false);
				} else {
					other.health = 4;
					other.posX = storedX(other.id);
					other.posY = storedY(other.id);
				}
			}
		}
		linkedId = -1;
		GameScreen.redrawAll = true;
		GameScreen.cameraX = GameScreen.checkpointCameraX;
		GameScreen.cameraY = GameScreen.checkpointCameraY;
		GameScreen.redrawTiles = true;
		if (GameScreen.currentLevel != 3 && GameScreen.currentLevel != 7) {
			snapToGround();
			setState(0);
			return;
		}
		if (GameScreen.currentLevel == 7) {
			System.arraycopy(GameScreen.levelScriptBackup, 0, GameScreen.levelScript, 0, GameScreen.levelScript.length);
		}
		facingLeft = false;
		wasFacingLeft = facingLeft;
		if (GameScreen.scrollSpeed == 0) {
			GameScreen.scrollSpeed = 1;
		}
		setState(8);
		setAnimation(35, true);
		GameScreen.cameraLocked = false;
	}

	/**
	 * Switches the player's state. Requests in state 14 are ignored; during the switch this.state
	 * still holds the old state, which several cases read, and previousState and stateTimer are
	 * updated only after it. Cases that call setState again return at once so the inner call's
	 * state is not overwritten.
	 */
	private void setState(int newState) {
		if (this.state == 14) {
			return;
		}
		wasFacingLeft = facingLeft;
		attackLanded = false;
		GameScreen.cameraSlack = 15;
		switch (newState) {
			case 0:
				platform = null;
				// Only landings from the fall animations 8, 16, 51 and 52 play a landing animation
				// chosen by fastFall; otherwise a finished animation goes back to idle.
				if (animId != 8 && animId != 16 && animId != 51 && animId != 52) {
					if (frameEnded || animId == -1) {
						setAnimation(0, false);
					}
				} else {
					if (fastFall == 0) {
						setAnimation(10, false);
					} else if (fastFall == 1) {
						setAnimation(11, false);
					}
					fastFall = 0;
				}
				GameScreen.redrawAll = true;
				// A player marked with category 100 by collectItem during a jump enters the
				// scripted state on landing.
				if (category == 100) {
					setState(20);
					return;
				}
				break;
			case 1:
				GameScreen.playerHero = this;
				if (GameScreen.isNewKeyPressed(160)) {
					facingLeft = GameScreen.isNewKeyPressed(32);
				}
				setAnimation(6, false);
				wasFacingLeft = facingLeft;
				break;
			case 2:
				// The ledge corner in savedX and savedY places the box top on the ledge and the
				// near side against it; a floor of tile 1 under the new feet cancels the climb
				// into standing with wall alignment.
				setAnimation(12, false);
				posY = savedY - (hitBox[1] << 8);
				if (facingLeft) {
					posX = savedX - (hitBox[0] << 8);
				} else {
					posX = savedX - (hitBox[2] << 8);
				}
				if (GameScreen.tileAt(posX, posY + (hitBox[3] << 8)) == 1) {
					setState(0);
					alignToTerrain(true, true);
					return;
				}
				break;
			case 3:
				GameScreen.playerHero = this;
				GameScreen.redrawAll = true;
				if (this.state == 23) {
					GameScreen.waterMode = false;
				}
				setAnimation(16, false);
				if (platform != null && platform.category == 1280) {
					platform.setAnimation(platform.params[0], false);
				}
				break;
			case 4:
				if (hitType == -10) {
					setAnimation(19, false);
					break;
				}
				setAnimation(17, false);
				break;
			case 5:
				// The special attack 44 is used when a living kind 4 or 6 enemy not in mode 2 is
				// within 35 px on both axes, faces the same way as the player and lies on the side
				// the player faces.
				for (int i = 0; i < GameScreen.spriteCount; i++) {
					GameSprite other;
					if (((other = GameScreen.sprites[i]).kind == 6 || other.kind == 4) && !other.finished && other.aiMode != 2 && other.health > 0
							&& Math.abs(other.posX - posX) < 8960 && Math.abs(other.posY - posY) < 8960 && other.facingLeft == facingLeft
							&& facingLeft == other.posX - posX < 0) {
						setAnimation(44, false);
						break;
					}
				}
				if (animId != 44) {
					setAnimation(22, false);
				}
				break;
			case 6:
				// Dying in the vehicle state plays 60 and locks the camera; otherwise a grounded
				// player plays 20 and an airborne one 21.
				if (animId >= 34 && animId <= 39) {
					setAnimation(60, false);
					GameScreen.redrawAll = true;
					GameScreen.cameraLocked = true;
					break;
				}
				if (velY == 0) {
					setAnimation(20, false);
					break;
				}
				setAnimation(21, false);
				break;
			case 7:
				if (animId == 45) {
					GameScreen.cameraSlack >>= 1;
				}
				break;
			case 9:
				{
					// Starting a grapple caches the anchor, notifies the target through its
					// current-animation event and resets the rope phase.
					grappleX = grappleTarget.posX;
					grappleY = grappleTarget.posY;
					grappleTarget.react();
					grapplePhase = 1;
					platform = null;
					break;
				}
			case 11:
			case 23:
				setAnimation(33, false);
				if (this.state == 23) {
					GameScreen.waterMode = true;
				}
				break;
			case 18:
				// Landing from the falling death animation goes straight to dying.
				if (animId == 21) {
					velY = 0;
					setState(6);
					return;
				}
				// The player stands on the platform's top; coming from a hang it steps 4 px
				// inward, otherwise it moves to the platform's centre, except on kind 14 where x
				// is left alone.
				posY = platform.posY + (platform.hitBox[1] << 8);
				if (platform.kind == 14) {
					break;
				}
				if (this.state == 17) {
					posX += facingLeft ? -1024 : 1024;
				} else {
					posX = platform.posX;
				}
				// Rideable objects other than kind 10 take over as playerHero, both face right and
				// the object plays its riding animation params[0] + 1.
				if (platform.category == 1280 && platform.kind != 10) {
					platform.facingLeft = false;
					facingLeft = false;
					setAnimation(59, false);
					GameScreen.playerHero = platform;
					platform.setAnimation(platform.params[0] + 1, false);
					targetX = 0;
					break;
				}
				if (posX > platform.posX + (platform.hitBox[2] << 8)) {
					posX = platform.posX + (platform.hitBox[2] << 8);
				} else if (posX < platform.posX + (platform.hitBox[0] << 8)) {
					posX = platform.posX + (platform.hitBox[0] << 8);
				}
				setAnimation(0, false);
				break;
			case 20:
				// rangeStart holds a sprite id to spawn and, from the vehicle state, is then
				// reused to keep the current animation, which updatePlayer's state 20 branch
				// replays.
				if (rangeStart > 0) {
					GameScreen.spawnSprite(rangeStart, true);
					if (this.state == 8) {
						rangeStart = animId;
						accelY = 0;
						velY = 0;
						break;
					}
					setAnimation(0, false);
					rangeStart = 1;
					break;
				}
				if (this.state == 8) {
					accelY = 0;
					velY = 0;
					break;
				}
				setAnimation(1, false);
				break;
			default:
				break;
		}
		previousState = this.state;
		this.state = newState;
		stateTimer = 0;
	}

	/**
	 * Vertical tile clamp for the vehicle state: looks at the leading box edge after this tick's
	 * move (2 px below the box bottom when moving down) and, if it meets tile 1, moves the player
	 * to the nearest free row and returns true. For a downward edge at y 83 in tile 1, the search
	 * starts at 79 and the box bottom ends 2 px above the first free row found.
	 */
	private boolean clampVertical() {
		if (velY == 0) {
			return false;
		}
		int nextY = posY + velY >> 8;
		int edgeY;
		if (velY > 0) {
			edgeY = nextY + (hitBox[3] + 2);
		} else {
			edgeY = nextY + hitBox[1];
		}
		// An edge outside the map's height also counts as blocked.
		if (edgeY >= 0 && edgeY < GameScreen.tileMapHeight * 8) {
			if (GameScreen.tileAt(posX, edgeY << 8) == 1) {
				int freeY = edgeY - edgeY % 8;
				if (velY < 0) {
					freeY += 8;
				} else {
					freeY--;
				}
				while (freeY > 0 && freeY < GameScreen.tileMapHeight * 8 && GameScreen.tileAt(posX, freeY << 8) == 1) {
					if (velY < 0) {
						freeY += 8;
						continue;
					}
					freeY -= 8;
				}
				int top;
				if (velY < 0) {
					top = freeY - hitBox[1];
				} else {
					top = freeY - (hitBox[3] + 2);
				}
				posY = top << 8;
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Tile movement for the player: a tile 0 under the position ends the level, the horizontal
	 * pass stops at walls, then airborne states check ceilings and landings and try ledge grabs
	 * along the way, while grounded states follow the tile under the feet and start falling when
	 * it is empty.
	 */
	private void moveWithCollision() {
		if (GameScreen.tileAt(this.posX, this.posY) == 0 && state != 18) {
			GameSprite splash;
			if ((splash = GameScreen.spawnSprite(11, false)) != null) {
				splash.posX = this.posX;
				splash.posY = this.posY;
				splash.setAnimation(24, false);
				splash.drawLayer = 61;
				setAnimation(58, false);
				setState(22);
				this.posY -= 4096;
				GameScreen.levelEnding = true;
				GameScreen.progress = 0;
			}
			return;
		}
		if (state != 18) {
			alignToTerrain(false, true);
		}
		int edgeX;
		if (velX != 0) {
			edgeX = this.posX + ((velX < 0 ? hitBox[0] : hitBox[2]) << 8);
		} else {
			edgeX = this.posX + ((facingLeft ? hitBox[0] : hitBox[2]) << 8);
		}
		// The foot probe sits 2 px below the box bottom, and a vertical step larger than 8 px is
		// capped to 4 px down or 8 px up for the wall test.
		int footY = this.posY + (hitBox[3] << 8) + 512;
		int nextX = edgeX + velX;
		int nextFootY;
		if (Math.abs(this.velY >> 8) <= 8) {
			nextFootY = footY + this.velY;
		} else {
			nextFootY = footY + (this.velY > 0 ? 1024 : -2048);
		}
		if (state == 8 && nextFootY >= GameScreen.tileMapHeight * 8 << 8) {
			nextFootY = GameScreen.tileMapHeight * 8 - 1 << 8;
		}
		// One tile per 8 px of box height plus one, read as a column at the next edge x.
		int rows = (hitBox[3] + 2 - hitBox[1]) / 8;
		byte[] column = GameScreen.tileColumn(nextX, nextFootY, rows);
		for (int row = 0; row <= rows; row++) {
			// Tile 14 blocks except in states 11 and 23; in state 23 tile 2 leaves into a fall.
			if (column[row] != 1 && (column[row] != 14 || state == 23 || state == 11)) {
				if (column[row] == 2 && state == 23) {
					setState(3);
				}
			} else if ((row != 0 || !isSolid(GameScreen.tileAt(this.posX, footY)) && state != 18) && state != 20) {
				if (velX < 0) {
					// The edge is moved 1 px inside the tile boundary it crossed, and the
					// remaining checks use the corrected edge.
					this.posX = (edgeX >> 8) / 8 * 8 - hitBox[0] + 1 << 8;
					edgeX = this.posX + (hitBox[0] << 8);
				} else if (velX > 0) {
					this.posX = ((edgeX >> 8) / 8 + 1) * 8 - hitBox[2] - 1 << 8;
					edgeX = this.posX + (hitBox[2] << 8);
				}
				velX = 0;
				nextX = edgeX;
				break;
			}
		}
		// Airborne states get the ceiling and landing checks; the grounded branch covers standing,
		// hurt and some attack animations.
		if (state != 0 && state != 4 && (state != 5 || animId >= 24 && (animId < 41 || animId > -1))) {
			if (this.velY < 0) {
				int headY = this.posY + (hitBox[1] << 8) + this.velY;
				int cellX = (nextX >> 8) / 8;
				int step = 1;
				// The head is probed from the top of the box in 4 px steps until the step count
				// covers the rise; a ceiling with tile space above or beside it just stops the
				// player under it, an exposed ceiling cell is tried as a ledge, and empty cells
				// are tried one column ahead.
				do {
					int cellY = ((headY >> 8) + 1) / 8;
					int tile;
					if ((tile = GameScreen.tileAtCell(cellX, cellY)) == 1) {
						if (tile == 1) {
							this.velY = 0;
							accelY = 0;
							if (GameScreen.tileAtCell(cellX, cellY - 1) != -1) {
								this.posY = (cellY - -1) * 8 - hitBox[1] << 8;
								return;
							}
							if (GameScreen.tileAtCell(cellX + (facingLeft ? 1 : -1), cellY) != -1) {
								this.posY = (cellY - -1) * 8 - hitBox[1] << 8;
								return;
							}
							tryGrabLedge(cellX, cellY);
							return;
						}
					} else {
						tryGrabLedge(cellX + (facingLeft ? -1 : 1), cellY);
					}
					step++;
					headY -= 1024;
				} while (step * 8 / 2 < Math.abs(this.velY >> 8));
				return;
			}
			if (this.velY > 0) {
				int waterY = 0;
				if (velX == 0) {
					nextX = this.posX;
				}
				int probeY = this.posY;
				// health doubles as a landing flag here: passing a tile 0 on the way down clears
				// it and remembers that row.
				int canLand = health;
				do {
					probeY += 1024;
					int tile;
					if (isSolid(tile = GameScreen.tileAt(nextX, probeY))) {
						int under;
						// A solid tile at the next x lands the player when the tile under the
						// current x is neither empty nor, in state 11, tile 14; with the flag
						// cleared the player is moved to the remembered row and the state is set
						// to -1, so the recursive call takes the tile 0 branch at the top.
						if ((under = GameScreen.tileAt(this.posX, probeY)) != -1 && (under != 14 || state != 11)) {
							if (canLand == 0) {
								this.posX = nextX;
								this.posY = waterY;
								this.velY = 0;
								velX = 0;
								state = -1;
								moveWithCollision();
								return;
							}
							land();
							return;
						}
						velX = 0;
					} else if (tile == 0) {
						canLand = 0;
						waterY = probeY;
					}
				} while (probeY < this.posY + this.velY);
				// Rows crossed by the box top this tick are tried as ledges in this column, then
				// one column ahead.
				int cellX = (nextX >> 8) / 8;
				int lastRow = ((this.posY >> 8) + hitBox[1] + (this.velY >> 8)) / 8;
				for (int cellY = ((this.posY >> 8) + hitBox[1] - (this.velY - accelY >> 8) + 4) / 8; cellY <= lastRow; cellY++) {
					if (!tryGrabLedge(cellX, cellY)) {
						tryGrabLedge(cellX + (facingLeft ? -1 : 1), cellY);
					}
				}
			}
		} else {
			byte[] below;
			// A solid tile under the feet is checked against the second entry of the column: ramp
			// tiles there set a vertical speed of a third of the horizontal one (3 px sideways
			// gives 1 px vertically), and otherwise the y is rounded to the nearest 8 px row.
			if ((below = GameScreen.tileColumn(this.posX + velX, this.velY > 0 ? nextFootY : footY, 1))[0] == 1) {
				if (below[1] != 8 && below[1] != 9 && below[1] != 10) {
					if (below[1] != 11 && below[1] != 12 && below[1] != 13) {
						this.posY = ((this.posY >> 8) + 4) / 8 * 8 << 8;
						this.velY = 0;
						return;
					}
					this.velY = velX / 3;
					return;
				}
				this.velY = -velX / 3;
				return;
			}
			if (below[0] != -1 && below[0] != 0) {
				if (below[0] == 8 || below[0] == 9 || below[0] == 10) {
					this.velY = -velX / 3;
					return;
				}
				if (below[0] == 11 || below[0] == 12 || below[0] == 13) {
					this.velY = velX / 3;
					return;
				}
			} else {
				// With nothing under the feet the player starts falling; facing left or hurt also
				// moves forward one step. Coming from a hurt state, stateTimer -2 suspends
				// checkCollisions for two ticks.
				if (state != 6) {
					if (facingLeft || !facingLeft && state == 4) {
						this.posX += velX;
					}
					setState(3);
				}
				if (previousState == 4) {
					stateTimer = -2;
					velX = 0;
					return;
				}
			}
		}
	}

	/**
	 * A ledge is a tile 1 cell with empty space above it and on the player's side; states 11, 8
	 * and 5 and animation 57 never grab.
	 */
	private boolean tryGrabLedge(int cellX, int cellY) {
		if (state != 11 && state != 8 && state != 5 && animId != 57) {
			int dir = facingLeft ? -1 : 1;
			if (GameScreen.tileAtCell(cellX, cellY) == 1 && GameScreen.tileAtCell(cellX, cellY - 1) == -1 && GameScreen.tileAtCell(cellX - dir, cellY) == -1) {
				startLedgeGrab(cellX, cellY);
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * The grab also needs the cell three rows down on the player's side to be empty. The saved
	 * corner is the cell's top-left in fixed point, shifted 8 px to its right edge when facing
	 * left.
	 */
	private void startLedgeGrab(int cellX, int cellY) {
		int behindX;
		if (facingLeft) {
			behindX = cellX + 1;
		} else {
			behindX = cellX - 1;
		}
		int tile;
		if ((tile = GameScreen.tileAtCell(behindX, cellY + 3)) == -1 && tile != 0) {
			savedY = cellY * 8 << 8;
			savedX = cellX * 8 << 8;
			if (facingLeft) {
				savedX += 2048;
			}
			setState(2);
		}
	}

	/**
	 * True when the centre, the leading edge and a point two thirds of the box width back from
	 * that edge are all over empty tiles, meaning most of the object has passed the edge.
	 */
	private boolean isOverEdge(boolean left) {
		if (!isEmpty(GameScreen.tileAt(posX, posY))) {
			return false;
		}
		int sideX;
		if (!isEmpty(GameScreen.tileAt(sideX = posX + (hitBox[left ? 0 : 2] << 8), posY))) {
			return false;
		}
		return isEmpty(GameScreen.tileAt(sideX + (left ? 1 : -1) * (hitBox[2] - hitBox[0] << 8) * 2 / 3, posY));
	}

	/**
	 * Landing stops vertical motion and applies the last horizontal step before snapping to the
	 * ground; the vehicle state ignores it and state 23 only stops vertically.
	 */
	private void land() {
		if (state == 8) {
			return;
		}
		if (state == 23) {
			velY = 0;
			accelY = 0;
			return;
		}
		accelY = 0;
		velY = 0;
		posX += velX;
		velX = 0;
		snapToGround();
		alignToTerrain(true, true);
		if (health > 0) {
			setState(0);
			return;
		}
		setState(6);
	}

	/**
	 * Hits every hostile, untriggered breakable (its params[0] is still negative) and kind 9
	 * sprite overlapping the player's body box, or the hit box while grappling. Hostiles are
	 * flagged in params[9], one shared effect is spawned at the first target's mid-height, and the
	 * reaction depends on the target type; the return value feeds attackLanded.
	 */
	private boolean attackHits() {
		boolean hit = false;
		for (int index = 0; index < GameScreen.spriteCount; index++) {
			GameSprite other;
			if ((other = GameScreen.sprites[index]).isHostile() || other.category == 768 && other.params[0] < 0 || other.kind == 9) {
				// The hit flag is cleared every check except during animations 23 to 28, so it
				// keeps marking targets hit by those moves.
				if (other.isHostile() && (animId < 23 || animId > 28)) {
					other.params[9] = 0;
				}
				boolean touching = this.state == 9 ? other.overlapsHitBox(this) : other.overlapsBody(this);
				if (touching) {
					hit = true;
					if (hitEffect == null) {
						hitEffect = GameScreen.spawnSprite(3, false);
						if (hitEffect != null) {
							hitEffect.drawLayer = 70;
							if (animId != 43 && animId != 28 && animId != -1) {
								if (animId == 22 || animId == 23 || animId == 41 || animId == -1 || animId == -1 || animId == 8 || animId == 16 || animId == 34
										|| animId == 15) {
									hitEffect.setAnimation(2, false);
								}
							} else {
								hitEffect.setAnimation(1, false);
							}
							hitEffect.posX = other.posX;
							hitEffect.posY = other.posY + (other.hitBox[1] << 7);
						}
					}
					if (animId == 22) {
						GameScreen.playSound(1);
					} else if (animId != 27 && animId != 43 && animId != -1) {
						GameScreen.playSound(1);
					} else {
						GameScreen.playSound(0);
					}
					if (other.category == 768) {
						other.damage(this, 5, -4);
					} else if (other.kind == 9) {
						other.react();
					} else {
						other.params[9] = 1;
						other.takeHit(this);
					}
				}
			}
		}
		return hit;
	}

	/**
	 * Feeds the current animation as the event to the current mode's table.
	 */
	private boolean react() {
		return runAi(animId, aiMode, true);
	}

	/**
	 * Looks up an action for an event in the given mode's table: 13 draws a random entry, modes
	 * below 12 use the transition list, 12 the distance thresholds and 14 the hit table. On a
	 * match it unpacks the action value from the mode's high byte and, when apply is set, takes
	 * the new facing, flags, mode and animation; returns whether anything matched.
	 */
	private boolean runAi(int event, int mode, boolean apply) {
		nextAnim = -1;
		if (mode == 13) {
			pickRandom(event);
		} else if (mode < 12) {
			lookupTransition(event, mode);
		} else if (mode == 12) {
			lookupDistance(event);
		} else if (mode == 14) {
			lookupHit(event);
		}
		if (nextAnim != -1) {
			actionValue = nextMode >> 8;
			nextMode = nextMode & 0xff;
			if (apply) {
				facingLeft = nextFacingLeft;
				behaviorFlags = nextFlags;
				if (nextMode != aiMode) {
					aiMode = nextMode;
				}
				// A new animation restarts even when unchanged and runs the start hooks; if health
				// is gone and flag 0x80 is clear, the death event -12 (or -18 with flag 0x200)
				// runs in the hit table, and -3 or -4 remove the sprite without or with
				// persisting.
				if (nextAnim >= 0) {
					setAnimation(nextAnim, true);
					onActionStart();
					if (health <= 0 && (behaviorFlags & 0x80) == 0) {
						runAi((behaviorFlags & 0x200) == 0 ? -12 : -18, 14, true);
					}
				} else if (nextAnim == -3) {
					remove(false);
				} else if (nextAnim == -4) {
					remove(true);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Scans the mode's slice of pairs for the first matching key. For start 3 and count 2 it looks
	 * at positions 6 and 8.
	 */
	private void lookupTransition(int event, int mode) {
		int startPos = mode * 2;
		int countPos = startPos + 1;
		byte start = aiIndex[startPos];
		int end = aiIndex[countPos] + start;
		int from = start * 2;
		int to = end * 2;
		for (int pos = from; pos < to; pos += 2) {
			if (event == aiTransitions[pos]) {
				resolveAction(aiTransitions[pos + 1]);
				return;
			}
		}
	}

	// weighted random choice, weights sum to 6300
	private void pickRandom(int group) {
		// group is offset by aiIndex[26]; the roll from 0 to 6299 picks the first entry whose
		// running weight exceeds it, so weights 2100 and 4200 choose the first for rolls 0 to
		// 2099, one time in three.
		int pos = (group + aiIndex[26]) * 2;
		int total = 0;
		int roll = randomRange(0, 6299);
		while (total < 6300) {
			total += aiTransitions[pos];
			if (roll < total) {
				resolveAction(aiTransitions[pos + 1]);
				return;
			}
			pos += 2;
		}
	}

	/**
	 * The first threshold greater than the distance wins, so the slice is read as bands of
	 * increasing distance in fixed-point units.
	 */
	private void lookupDistance(int distance) {
		byte start = aiIndex[24];
		int end = (aiIndex[25] + start) * 2;
		for (int pos = start * 2; pos < end; pos += 2) {
			if (distance < aiTransitions[pos]) {
				resolveAction(aiTransitions[pos + 1]);
				return;
			}
		}
	}

	/**
	 * Hit events are the attacker's kind shifted left 8 bits ORed with its animation; player
	 * animation 22 gives 22, kind 11 animation 1 gives 2817.
	 */
	private void lookupHit(int event) {
		byte start = aiIndex[28];
		int end = (aiIndex[29] + start) * 2;
		for (int pos = start * 2; pos < end; pos += 2) {
			if (event == aiTransitions[pos]) {
				resolveAction(aiTransitions[pos + 1]);
				return;
			}
		}
	}

	/**
	 * Action encoding: the low 12 bits are an index and bits 0x7000 a type. 0x3000 follows the
	 * aiVariant branch row, 0x1000 draws from random group index, 0x4000 follows row 0 when facing
	 * the same way as the player and row 1 otherwise; anything else loads action triple index,
	 * with 0x2000 also flipping facing. -1 means no action.
	 */
	private void resolveAction(int action) {
		if (action == -1) {
			nextAnim = -1;
			return;
		}
		int type = action & 0x7000;
		int index = action & 0xfff;
		if (type == 12288) {
			resolveAction(aiBranches[aiVariant][index]);
			return;
		}
		if (type == 4096) {
			pickRandom(index);
			return;
		}
		if (type == 16384) {
			resolveAction(aiBranches[facingLeft == player.facingLeft ? 0 : 1][index]);
			return;
		}
		int pos = index * 3;
		nextMode = aiActions[pos];
		nextAnim = aiActions[pos + 1];
		nextFlags = aiActions[pos + 2];
		nextFacingLeft = facingLeft ^ type == 8192;
	}

	/**
	 * Finds the action triple whose mode low byte and animation match and loads its flags and
	 * value; if none matches and the sprite is not AI-driven, the flags become 389.
	 */
	private void loadActionFlags(int anim, int mode, boolean apply) {
		int length = aiActions.length;
		int pos = 0;
		while (pos < length) {
			if ((aiActions[pos] & 0xff) != mode || aiActions[pos + 1] != anim) {
				pos += 3;
				continue;
			}
			nextFlags = aiActions[pos + 2];
			actionValue = aiActions[pos] >> 8;
			if (apply) {
				behaviorFlags = nextFlags;
			}
			break;
		}
		if (pos >= length && (category & 2) == 0) {
			behaviorFlags = 389;
		}
	}

	public final void refreshFlags() {
		loadActionFlags(animId, aiMode, true);
	}

	/**
	 * Per-kind hooks run when an AI action starts a new animation, followed by the pickup drop for
	 * flag 2.
	 */
	private void onActionStart() {
		if (kind == 7) {
			if (animId == 0 && rangeEnd <= rangeStart) {
				velX = 0;
			}
		} else if (kind == 6) {
			if (animId == -1) {
				storeAnimation(id, 0);
			}
		} else if (kind == 4) {
			if (animId == 14 || animId == 15) {
				health -= 100;
			}
		} else if (kind == 5) {
			// Scroll-relative sprites keep their own speed in rangeStart and add the scroll speed;
			// animation 19 turns vertically toward the player, and 22 takes the step count from
			// state, its sign flipping the vertical direction.
			if ((behaviorFlags & 0x40) != 0) {
				rangeStart = velX;
				velX += GameScreen.scrollSpeed << 8;
				if (animId == 19) {
					if (posY < player.posY) {
						velY = -velY;
					}
				} else if (animId == 22) {
					stateTimer = state;
					if (stateTimer < 0) {
						stateTimer = -stateTimer;
						velY = -velY;
					}
				}
			} else if (animId == 31) {
				stateTimer = 0;
				state = 3;
			} else if (animId == 27) {
				stateTimer = 0;
			} else if (animId == 24) {
				state = 1;
			} else if (aiMode == 8 && animId == 2 && canSeePlayer()) {
				facingLeft = !facingLeft;
				setAnimation(animId, true);
			}
		}
		// The dropped pickup appears at the box's top-left corner as health (animation 17) when
		// the player is below 4 health, otherwise in animation 0.
		if ((behaviorFlags & 2) != 0) {
			GameSprite drop;
			if ((drop = GameScreen.spawnSprite(17, false)) == null) {
				return;
			}
			drop.posX = posX + (hitBox[0] << 8);
			drop.posY = posY + (hitBox[1] << 8);
			if (player.health < 4) {
				drop.setAnimation(17, true);
				return;
			}
			drop.setAnimation(0, true);
		}
	}

	/**
	 * AI tick for kinds 4, 5 and 6: reacts on animation end unless flags 1 or 4 are set, handles
	 * last tick's collision flags, runs the mode's checks to pick an event, applies it through
	 * runAi, then sweeps with a mask built from the flags.
	 */
	private void updateEnemy() {
		int react = 0;
		int event = this.animId;
		if (frameEnded && (behaviorFlags & 5) == 0) {
			react = 1;
		}
		handleCollisionFlags();
		switch (aiMode) {
			case 0:
				// Mode 0 is one-time setup: patrol bounds and sight box are pixel offsets in
				// params 0 to 5 around the spawn point, params[6] the variant; then the kind's
				// tables load, mode 2 starts and, unless flags 0x108 say otherwise, probe(131204)
				// drops the sprite onto the floor below.
				rangeStart = this.posX + (params[0] << 8);
				rangeEnd = this.posX + (params[1] << 8);
				rangeLeft = this.posX + (params[2] << 8);
				rangeTop = posY + (params[3] << 8);
				rangeRight = this.posX + (params[4] << 8);
				rangeBottom = posY + (params[5] << 8);
				aiVariant = params[6];
				category = 2;
				health = 6;
				linkedId = -1;
				behaviorFlags = 0;
				drawLayer = 40 + id;
				alwaysAware = false;
				loadAiTables();
				aiMode = 2;
				setAnimation(this.animId, true);
				loadActionFlags(this.animId, aiMode, true);
				if ((behaviorFlags & 0x108) == 0) {
					probe(131204);
				}
				react = 0;
				break;
			case 4:
				// Mode 4 finishes the sprite and writes its animation and position back to its
				// level record.
				finished = true;
				storeAnimation(id, this.animId);
				saveToBytes(GameScreen.levelScript, GameScreen.entryOffsets[id]);
				react = 0;
				break;
			case 6:
				// Patrolling turns at either bound only when moving outward; a zero-width range
				// instead stops reacting within 10 px of its point and restores the stored facing.
				// Seeing the player sends event -2.
				if (this.posX >= rangeEnd && velX > 0 || this.posX <= rangeStart && velX < 0) {
					react = 1;
				} else if (react != 0 && rangeEnd <= rangeStart && isNear(rangeEnd, 2560)) {
					this.facingLeft = storedFacingLeft(id);
					react = 0;
				}
				if (canSeePlayer()) {
					event = -2;
					react = 1;
				}
				break;
			case 7:
				// While flags 1 or 4 hold the animation, a visible player gets a distance reaction
				// and a lost one event -4; at animation end the sprite looks behind itself before
				// giving up with event -3.
				if ((behaviorFlags & 5) != 0) {
					if (canSeePlayer()) {
						reactToDistance();
					} else {
						event = -4;
						react = 1;
					}
				} else if (react != 0) {
					if (!canSeePlayer()) {
						this.facingLeft = !this.facingLeft;
						if (!canSeePlayer()) {
							this.facingLeft = !this.facingLeft;
							event = -3;
						} else {
							reactToDistance();
						}
					} else {
						reactToDistance();
					}
				}
				if (this.kind == 5 && aiVariant == 3 && stateTimer >= 30) {
					react = 1;
					event = -26;
				}
				break;
			case 8:
				// Touching the player hurts it; kind 6 shooting spawns a kind 2 projectile on its
				// fifth tick and repeats actionValue times.
				if (touchPlayer()) {
					if (this.kind == 5 && this.animId == 31) {
						state = 0;
					}
					if ((behaviorFlags & 0x20) != 0) {
						react = 1;
					}
				}
				if (this.kind == 6 && this.animId == 22) {
					if (stateTime == 5) {
						spawnChild(2);
					}
					if (frameEnded && --actionValue > 0) {
						react = 0;
						setAnimation(22, true);
					}
					break;
				}
				if (this.kind == 4 && this.animId == 4) {
					// Kind 4 gives up its chase (event -14) when the player is more than 20 px
					// behind it or out of sight.
					if (this.facingLeft && this.posX < player.posX - 5120 || !this.facingLeft && this.posX > player.posX + 5120 || !canSeePlayer()) {
						react = 1;
						event = -14;
					}
					break;
				}
				if (this.kind == 5 && aiVariant == 3) {
					if (this.animId == 30 && stateTimer >= 30) {
						react = 1;
						event = -26;
						break;
					}
					if (this.animId == 32 && stateTimer >= 30) {
						react = 1;
						event = -28;
						break;
					}
					if (this.animId == 34 && stateTime >= 8) {
						react = 1;
					}
				}
				break;
			case 10:
				{
					// Mode 10 sprites move relative to the scroll and enter, wait and leave by
					// screen position; animations 19 and 22 stretch the body box to the camera's
					// left edge so the whole line drawn there can hurt.
					if ((behaviorFlags & 0x40) != 0 && this.animId != 12) {
						velX = rangeStart + (GameScreen.scrollSpeed << 8);
					}
					if (this.animId == 11) {
						if (this.posX >> 8 >= GameScreen.cameraX + 10) {
							react = 1;
						}
						break;
					}
					if (this.animId == 12) {
						touchPlayer();
						break;
					}
					if (this.animId == 19) {
						bodyBox[0] = (short) (GameScreen.cameraX - (this.posX >> 8));
						touchPlayer();
						break;
					}
					if (this.animId == 13) {
						if (this.posX >> 8 <= GameScreen.cameraX + 128 - 20) {
							event = posY < player.posY ? -20 : -21;
							react = 1;
						}
						break;
					}
					if (this.animId == 21) {
						stateTimer -= 2;
						if (stateTimer <= 0) {
							this.posX = GameScreen.cameraX + 128 - 20 << 8;
							react = 1;
						}
						break;
					}
					if (this.animId == 22) {
						bodyBox[0] = (short) (GameScreen.cameraX - (this.posX >> 8));
						touchPlayer();
						stateTimer -= 2;
						if (stateTimer <= 0) {
							this.posX = GameScreen.cameraX + 128 - 20 << 8;
							react = 1;
						}
						break;
					}
					if (this.animId != 14 && this.animId != 15) {
						break;
					}
					// Animations 14 and 15 turn vertically when the player moves toward the
					// sprite's side, or when the player is more than 30 px away the other way, and
					// the sprite is removed 30 px past the left edge.
					int playerDeltaY = player.posY - lastPlayerY;
					lastPlayerY = player.posY;
					// The xor is true when the sprite is above the player and the player moves up,
					// or below and the player moves down.
					if (playerDeltaY != 0 && ((posY < player.posY ? 1 : 0) ^ (playerDeltaY > 0 ? 1 : 0)) != 0) {
						event = velY < 0 ? -20 : -21;
						react = 1;
					} else if (posY - player.posY > 7680 && velY > 0) {
						event = -21;
						react = 1;
					} else if (posY - player.posY < -7680 && velY < 0) {
						event = -20;
						react = 1;
					}
					if (this.posX >> 8 < GameScreen.cameraX - 30) {
						react = 0;
						remove(true);
					}
					break;
				}
			default:
				break;
		}
		if (react != 0) {
			runAi(event, aiMode, true);
		}
		// Mask 63 adds the ground probe when flag 8 is clear, flag 0x4000 drops sprite contacts,
		// and outside mode 10 the velocity write-back (0x30000) and, with flag 0x800, the drop
		// stop (0x8000) are added.
		if ((behaviorFlags & 0x100) == 0) {
			int mask = 62;
			if ((behaviorFlags & 8) == 0) {
				mask = 63;
			}
			if ((behaviorFlags & 0x4000) != 0) {
				mask &= ~8;
			}
			if (aiMode == 10) {
				sweep(mask);
				return;
			}
			if ((behaviorFlags & 0x800) != 0) {
				mask |= 0x8000;
			}
			sweep(mask | 0x30000);
		}
	}

	/**
	 * Points the instance at its kind's shared tables; kind 5 also starts with 4 health, a counter
	 * of 4 in state and the hit counter at 1, and kind 6 variants 2 and 3 always see the player.
	 */
	private void loadAiTables() {
		switch (kind) {
			case 4:
				aiIndex = kind4Index;
				aiTransitions = kind4Transitions;
				aiBranches = kind4Branches;
				aiActions = kind4Actions;
				return;
			case 5:
				aiIndex = kind5Index;
				aiTransitions = kind5Transitions;
				aiBranches = kind5Branches;
				aiActions = kind5Actions;
				health = 4;
				state = health;
				previousState = 1;
				break;
			case 6:
				aiIndex = kind6Index;
				aiTransitions = kind6Transitions;
				aiBranches = kind6Branches;
				aiActions = kind6Actions;
				if (animId == -1) {
					drawLayer = 20;
				}
				if (aiVariant != 2 && aiVariant != 3) {
					break;
				}
				alwaysAware = true;
				return;
			default:
				break;
		}
	}

	/**
	 * True when the x distance is below range on either side.
	 */
	private boolean isNear(int x, int range) {
		int dx;
		if ((dx = posX - x) >= 0 && dx < range || dx < 0 && dx > -range) {
			return true;
		}
		return false;
	}

	/**
	 * Never true once the player is dead; kind 5 variant 3 only sees the player while the camera
	 * is locked. Otherwise the player must be inside the sight box's vertical band and between the
	 * sprite and the box edge it faces.
	 */
	private boolean canSeePlayer() {
		if (playerDead()) {
			return false;
		}
		if (kind == 5 && aiVariant == 3 && !GameScreen.cameraLocked) {
			return false;
		}
		if (alwaysAware) {
			return true;
		}
		if (player.posY <= rangeBottom && player.posY >= rangeTop) {
			if (facingLeft) {
				if (player.posX >= rangeLeft && player.posX <= posX) {
					return true;
				}
			} else if (player.posX <= rangeRight && player.posX >= posX) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Decides whether an attacker's hit counts, runs the matching hit-table action with apply and
	 * subtracts its action value from health. Kind 5 has extra rules: variant 2 is hurt by the
	 * player only outside mode 9 and by others only in mode 9, variants 0 and 1 ignore hits, and
	 * others drop a pickup on every third hit as previousState counts from 1 to 4.
	 */
	private boolean takeHit(GameSprite attacker) {
		if ((behaviorFlags & 0x4000) != 0 && (player.animId != 27 || kind == 5)) {
			return false;
		}
		if (kind == 5) {
			if (aiVariant == 2) {
				if (((aiMode == 9 ? 1 : 0) ^ (attacker == player ? 1 : 0)) != 0) {
					return false;
				}
				if (attacker == player) {
					previousState = 0;
				}
			} else {
				if (aiVariant < 2) {
					return false;
				}
				if (++previousState >= 4) {
					previousState = 1;
					GameSprite drop;
					if ((drop = GameScreen.spawnSprite(17, false)) != null) {
						drop.posX = this.posX + ((facingLeft ? hitBox[0] : hitBox[2]) << 8);
						drop.posY = posY + (hitBox[1] << 8) - 5120;
						if (player.health < 4) {
							drop.setAnimation(17, true);
						} else {
							drop.setAnimation(0, true);
						}
					}
				}
			}
		}
		runAi(attacker.kind << 8 | attacker.animId, 14, true);
		health -= actionValue;
		// With flag 0x2000 a lethal hit runs event -19; the return reports whether the hit table
		// matched.
		if (health <= 0 && (behaviorFlags & 0x2000) != 0) {
			runAi(-19, 14, true);
		}
		if (nextAnim != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Passes the raw fixed-point x distance to the distance table.
	 */
	private void reactToDistance() {
		runAi(Math.abs(this.posX - player.posX), 12, true);
	}

	/**
	 * Damage type -10 for kind 4 animations 25 to 29 and -1 otherwise; kind 6 animation 24 touches
	 * without damage but still reports contact.
	 */
	private boolean touchPlayer() {
		if (playerVulnerable() && player.overlapsBody(this)) {
			if (kind == 4 && animId >= 25 && animId <= 29) {
				player.damage(this, 1, -10);
			} else if (kind != 6 || animId != 24) {
				player.damage(this, 1, -1);
			}
			return true;
		}
		return false;
	}

	/**
	 * Animation 58 counts as dead even with health left.
	 */
	private static boolean playerDead() {
		if (player.animId != 58 && player.health > 0) {
			return false;
		}
		return true;
	}

	private static boolean playerVulnerable() {
		if (player.state != 4 && player.rangeRight == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Only AI-driven sprites in mode 5 or above without flag 0x1000 are hostile.
	 */
	private boolean isHostile() {
		if ((category & 2) != 0 && aiMode >= 5 && (behaviorFlags & 0x1000) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * The child is linked both ways and updated once at once, so its mode 0 setup runs this tick
	 * and can read the owner through linkedId.
	 */
	private void spawnChild(int childKind) {
		GameSprite child;
		if ((child = GameScreen.spawnSprite(childKind, false)) != null) {
			linkedId = child.id;
			child.linkedId = id;
			child.aiMode = 0;
			child.update();
		}
	}

	/**
	 * AI tick for kinds 2, 7, 9 and 14, following updateEnemy's pattern of frame-end reaction,
	 * collision handling, mode checks and a final sweep.
	 */
	private void updateProjectile() {
		int react = 0;
		int event = this.animId;
		if (frameEnded && (behaviorFlags & 5) == 0) {
			react = 1;
		}
		handleCollisionFlags();
		switch (aiMode) {
			case 0:
				initProjectile();
				loadActionFlags(this.animId, aiMode, true);
				react = 0;
				break;
			case 2:
				if (aiVariant == 2) {
					// Variant 2 in animation 5 reacts when it touches its linked sprite, switches
					// the sprite named by params[1] to animation 12 and records animation 6 in its
					// own level record.
					if (this.animId == 5 && linkedId != -1 && overlapsHitBox(GameScreen.findSprite(linkedId))) {
						react = 1;
						GameSprite target;
						if ((target = GameScreen.findSprite(params[1])) != null) {
							target.setAnimation(12, true);
						}
						storeAnimation(id, 6);
					}
					break;
				}
				if (aiVariant == 1) {
					// Variant 1 holds the player: overlap starts the sequence and each animation
					// step sets the player's matching pose; while held, the player is stopped and
					// pinned to a line through this sprite whose slope, in 1/256 units, comes from
					// the hit-box corner on the facing side.
					if (alwaysAware) {
						if (frameEnded && this.animId == 4) {
							alwaysAware = false;
							setAnimation(0, true);
							player.setState(7);
							player.setAnimation(57, true);
						}
					} else if (overlapsHitBox(player)) {
						setAnimation(0, true);
						player.setAnimation(54, true);
						alwaysAware = true;
					}
					if (alwaysAware) {
						if (frameEnded && this.animId != 2 || this.animId == 2 && stateTime > 11) {
							setAnimation(this.animId + 1, true);
							if (this.animId == 2) {
								player.setAnimation(55, true);
							} else if (this.animId == 3) {
								player.setAnimation(56, true);
							}
						}
						if (facingLeft) {
							rangeStart = (hitBox[3] << 8) / hitBox[2];
						} else {
							rangeStart = (hitBox[1] << 8) / hitBox[0];
						}
						player.posY = ((player.posX - this.posX) * rangeStart >> 8) + posY;
						player.posX -= player.velX;
						player.velX = 0;
						player.velY = 0;
						if (player.animId == 55 && player.frameEnded) {
							player.setAnimation(0, true);
						}
						// In animation 2 the linked sprite sinks faster each tick after the
						// second; otherwise it is kept at the body-box anchor.
						if (this.animId == 2 && stateTime > 2) {
							GameScreen.findSprite(linkedId).posY += (stateTime - 7) * 4 << 8;
							break;
						}
						GameScreen.findSprite(linkedId).posY = posY + ((facingLeft ? bodyBox[3] : bodyBox[1]) << 8);
					}
				}
				break;
			case 5:
				if (finished) {
					remove(true);
				}
				break;
			case 10:
				// Variants 0 and 1 spawn one kind 9 child when finished and remove themselves;
				// variants 2 and 3 spawn one every 40 ticks.
				if (aiVariant < 2) {
					if (finished) {
						spawnChild(9);
						remove(true);
					}
					break;
				}
				if (aiVariant < 4 && stateTimer % 40 == 0) {
					spawnChild(9);
				}
				break;
			default:
				break;
		}
		if (react != 0) {
			runAi(event, aiMode, true);
		}
		if ((behaviorFlags & 0x100) == 0) {
			int mask;
			// Kind 9 sweeps with ground probe and write-back; the others use 0x7003E, adding
			// movement scaling on blocking, or only the ground probe when flag 8 is clear.
			if (this.kind == 9) {
				mask = 196671;
			} else {
				mask = 458814;
				if ((behaviorFlags & 8) == 0) {
					mask = 1;
				}
			}
			sweep(mask);
		}
	}

	/**
	 * One-time setup on the first update; kind 2 copies facing, variant and a start point at the
	 * front of its owner's body box, kind 7 reads its range and linked sprite from params, kind 9
	 * either follows a spawning source or takes its variant from its animation, and kind 14 links
	 * the held sprite.
	 */
	private void initProjectile() {
		category = 4;
		aiIndex = projectileIndex;
		aiTransitions = projectileTransitions;
		aiBranches = projectileBranches;
		aiActions = projectileActions;
		switch (kind) {
			case 2:
				{
					GameSprite owner = GameScreen.findSprite(linkedId);
					facingLeft = owner.facingLeft;
					posX = owner.posX + ((facingLeft ? owner.bodyBox[0] : owner.bodyBox[2]) << 8);
					posY = owner.posY + (owner.bodyBox[1] << 8);
					aiVariant = owner.aiVariant;
					linkedId = -1;
					aiMode = 8;
					setAnimation(0, true);
					drawLayer = 41;
					return;
				}
			case 7:
				{
					rangeStart = params[0];
					rangeEnd = params[1];
					GameSprite linked;
					if ((linked = GameScreen.findSprite(params[2])) != null) {
						linkedId = linked.id;
					}
					aiMode = 5;
					if (animId == 7) {
						drawLayer = 30;
						return;
					}
					drawLayer = 20;
					return;
				}
			case 9:
				// Ids of 250 and up take position and params[0] from the linked source and move
				// params[0] pixels per tick, left or right by the parity of the source's variant.
				if (id >= 250) {
					GameSprite source = GameScreen.findSprite(linkedId);
					posX = source.posX;
					posY = source.posY;
					params[0] = source.params[0];
					activated = true;
					if (source.aiVariant % 2 == 0) {
						setAnimation(0, true);
						velX = -params[0];
						aiVariant = 4;
					} else {
						setAnimation(4, true);
						velX = params[0];
						aiVariant = 5;
					}
					velX <<= 8;
					linkedId = -1;
				} else if (animId == 2) {
					aiVariant = 0;
				} else if (animId == 6) {
					aiVariant = 1;
				} else if (animId == 1) {
					aiVariant = 2;
				} else {
					aiVariant = 3;
				}
				aiMode = 10;
				drawLayer = 25;
				return;
			case 14:
				{
					GameSprite linked;
					if ((linked = GameScreen.findSprite(params[0])) != null) {
						linkedId = linked.id;
					} else {
						linkedId = -1;
					}
					drawLayer = 20;
					if (animId == 0) {
						GameSprite held = GameScreen.findSprite(linkedId);
						aiVariant = 1;
						held.posX = posX + ((facingLeft ? bodyBox[2] : bodyBox[0]) << 8);
						held.posY = posY + ((facingLeft ? bodyBox[3] : bodyBox[1]) << 8);
						alwaysAware = false;
					} else if (animId == 5 || animId == 6) {
						aiVariant = 2;
					}
					aiMode = 2;
					break;
				}
			default:
				break;
		}
	}

	/**
	 * Handles the flags left by the previous sweep before the next one runs; a slope contact stops
	 * vertical motion, and a contact accepted by onContact goes to react instead of onCollision.
	 */
	private void handleCollisionFlags() {
		if (collisionFlags != 0) {
			if ((collisionFlags & 0x30) != 0) {
				velY = 0;
			}
			if ((collisionFlags & 0x100000) != 0) {
				react();
			} else {
				onCollision();
			}
			collisionFlags = 0;
		}
	}

	/**
	 * Turns collision flags into AI events. AI sprites react to hard landings, mode 10 markers and
	 * walls or sprite blocks; other kinds handle their own cases.
	 */
	private void onCollision() {
		if ((category & 2) != 0) {
			// Landing at 10 px per tick or more runs event -16; if that matches and the sprite was
			// moving right, it turns left.
			if ((collisionFlags & 1) != 0 && velY >= 2560) {
				int previousVelX = velX;
				if (runAi(-16, 14, true) && previousVelX > 0) {
					facingLeft = true;
					setAnimation(this.animId, true);
					return;
				}
			} else if (aiMode == 10) {
				if (contactId != -1) {
					GameSprite marker;
					byte stepsX;
					if ((stepsX = (marker = GameScreen.findSprite(contactId)).params[0]) == -1) {
						runAi(-24, 10, true);
					} else if (stepsX == -2) {
						runAi(-22, 10, true);
					} else if (stepsX > 0) {
						// A positive marker starts a timed move to a point params[0] * 8 px right
						// and params[1] * 8 px down from the marker. From the marker's x at 2 px
						// per tick with params[0] = 4, stateTimer = 8192 / 512 = 16 ticks, and
						// params[1] = 2 gives 4096 / 16 = 256, 1 px per tick down.
						runAi(-23, 10, true);
						stateTimer = (marker.posX + (stepsX << 8) * 8 - this.posX) / velX;
						if (stateTimer == 0) {
							velY = 0;
						} else {
							velY = (marker.posY + (marker.params[1] << 8) * 8 - posY) / stateTimer;
						}
						state = marker.params[2];
					}
					marker.finished = true;
					return;
				}
			} else {
				if ((collisionFlags & 1) != 0) {
					// A ground probe drops the floor and sprite bits so landing alone does not
					// count as blocking.
					collisionFlags &= ~0x404;
				}
				if ((collisionFlags & 0x606) != 0 && (collisionFlags & 0x30) == 0) {
					int event = this.animId;
					if (kind == 4) {
						if (this.animId == 4) {
							event = -14;
						}
					} else if (kind == 5) {
						if (this.animId == 31) {
							event = state > 0 ? -29 : -28;
						} else if (this.animId == 26 && --state == 0) {
							event = -27;
						}
					}
					// The event fires when blocked by a sprite or floor, or when a wall hit
					// happens with no vertical motion.
					if ((collisionFlags & 0x404) != 0 || velY == 0) {
						runAi(event, aiMode, true);
						return;
					}
				}
			}
		} else {
			if (kind == 2) {
				runAi(this.animId, aiMode, true);
				return;
			}
			if (kind == 9) {
				if (contactId == -1) {
					// Kind 9 turns a hard landing into a downward speed as large as its horizontal
					// one with half that acceleration, reverses at 4 px per tick on climbing a
					// slope or meeting a floor or ceiling during that phase, and reacts to walls.
					if ((collisionFlags & 1) != 0 && velY >= 2560) {
						velY = Math.abs(velX);
						accelY = velY >> 1;
						return;
					}
					if (accelY > 0 && (collisionFlags & 0x80004) != 0) {
						accelY = 0;
						aiVariant++;
						if (aiVariant % 2 == 0) {
							setAnimation(0, true);
							velX = -4;
							aiVariant = 4;
						} else {
							setAnimation(4, true);
							velX = 4;
							aiVariant = 5;
						}
						velX <<= 8;
						return;
					}
					if ((collisionFlags & 2) != 0) {
						runAi(this.animId, aiMode, true);
						return;
					}
				}
			} else if (kind == 11) {
				// Kind 11 in animation 11 becomes a catcher in animation 12 and records that in
				// its level record; in other animations it plays 16.
				if (this.animId == 11) {
					setAnimation(12, true);
					storeAnimation(id, 12);
					saveToBytes(GameScreen.levelScript, GameScreen.entryOffsets[id]);
					category = 512;
					return;
				}
				setAnimation(16, true);
			}
		}
	}

	/**
	 * Strict comparison against an absolute pixel box, so boxes that only touch do not overlap; a
	 * zero-width box never overlaps.
	 */
	private boolean overlapsBox(int[] box) {
		if (box[0] == box[2]) {
			return false;
		}
		int x = posX >> 8;
		int y = posY >> 8;
		if (x + hitBox[0] < box[2] && y + hitBox[1] < box[3] && x + hitBox[2] > box[0] && y + hitBox[3] > box[1]) {
			return true;
		}
		return false;
	}

	// moves the hit box against tiles and other sprites; mask selects the checks
	private void sweep(int mask) {
		// Resets the result fields first. With no vertical motion and bit 1 set, it probes 10 px
		// downward and flags 1, clearing the movement-scaling bit for that probe; with no motion
		// at all and no probe, it does nothing.
		collisionFlags = 0;
		contactId = -1;
		if (hitBox[0] != hitBox[2] && hitBox[1] != hitBox[3]) {
			if (velY == 0) {
				if ((mask & 1) != 0) {
					collisionFlags |= 1;
					velY = 2560;
					mask &= ~0x40000;
				} else if (velX == 0) {
					return;
				}
			}
			int onSlope;
			// Standing on a ramp rounds the y down to a tile row before the scan.
			if (slopeType(GameScreen.tileAt(this.posX, posY - 256)) != 0) {
				posY -= posY % 2048;
				onSlope = 1;
			} else {
				onSlope = 0;
			}
			int x = this.posX >> 8;
			int y = posY >> 8;
			int stepX = velX >> 8;
			int stepY = velY >> 8;
			// Indices 2 and 3 are the right and bottom edges, so moving right or down leads with
			// them and 2 - side or 4 - side names the trailing edge.
			int sideX = stepX >= 0 ? 2 : 0;
			int sideY = stepY >= 0 ? 3 : 1;
			currentBox[sideX] = x + hitBox[sideX];
			currentBox[sideY] = y + hitBox[sideY];
			currentBox[2 - sideX] = x + hitBox[2 - sideX];
			currentBox[4 - sideY] = y + hitBox[4 - sideY];
			System.arraycopy(currentBox, 0, targetBox, 0, 4);
			targetBox[sideX] += stepX;
			targetBox[sideY] += stepY;
			// Subtracting 1 for right and bottom edges puts an edge lying on a tile boundary in
			// the cell inside the box; a right edge at x 16 is in cell 1, not cell 2.
			int startCellX = (currentBox[sideX] - (sideX >> 1)) / 8;
			int startCellY = (currentBox[sideY] - (sideY >> 1)) / 8;
			int cellX = (targetBox[2 - sideX] - (2 - sideX >> 1)) / 8;
			int backCellY = (targetBox[4 - sideY] - (4 - sideY >> 1)) / 8;
			int endCellX = (targetBox[sideX] - (sideX >> 1)) / 8;
			int endCellY = (targetBox[sideY] - (sideY >> 1)) / 8;
			int wallX = -1;
			int floorY = -1;
			int dirX = sideX - 1;
			int dirY = sideY - 2;
			int limitX = endCellX + dirX;
			int limitY = endCellY + dirY;
			// Scans every cell from the trailing column and row to one past the leading ones. The
			// first solid cell ahead of the start column, no further down than the start row,
			// gives the wall face; a solid cell past the start row gives the floor face and cuts
			// the remaining rows short.
			do {
				int cellY = backCellY;
				do {
					int tile;
					if ((tile = GameScreen.tileAtCell(cellX, cellY)) == 1 || tile == 14) {
						if (wallX < 0 && (cellX - startCellX) * dirX > 0 && cellY <= startCellY) {
							wallX = (cellX + (2 - sideX >> 1)) * 8;
						}
						if ((cellY - startCellY) * dirY > 0) {
							floorY = (cellY + (4 - sideY >> 1)) * 8;
							limitY = cellY;
							break;
						}
					}
				} while ((cellY += dirY) != limitY);
			} while ((cellX += dirX) != limitX);
			// Wall stops are ignored on ramps so the sprite can climb them.
			if (wallX >= 0 && (mask & 2) != 0 && onSlope == 0) {
				collisionFlags |= 2;
				targetBox[sideX] = wallX;
			}
			if (floorY > 0 && (mask & 4) != 0) {
				collisionFlags |= 4;
				targetBox[sideY] = floorY;
			}
			// Sprite blocking keeps the nearest edge between the start edge and the current reach
			// in the direction of travel; the xor with dirX, which is 1 or -1, turns the sign test
			// into an is-ahead test for either direction. Flags 0x200 and 0x400 block without
			// asking onContact, and 0x800 also accepts sprites already overlapping at the start.
			if ((mask & 8) != 0) {
				int reachX = targetBox[sideX];
				int reachY = targetBox[sideY];
				int fromX = currentBox[sideX];
				int fromY = currentBox[sideY];
				for (int index = 0; index < GameScreen.spriteCount; index++) {
					GameSprite other = GameScreen.sprites[index];
					int flags;
					if ((flags = contactFlags(other)) != 0 && other.overlapsBox(targetBox)) {
						int otherX = other.hitBox[2 - sideX] + (other.posX >> 8);
						int otherY = other.hitBox[4 - sideY] + (other.posY >> 8);
						if (((reachX - otherX ^ dirX) & 0x80000000) == 0 && ((otherX - fromX ^ dirX) & 0x80000000) == 0
								&& ((flags & 0x200) != 0 || onContact(other))) {
							reachX = otherX;
							contactId = other.id;
							collisionFlags |= 0x200;
						}
						if (((reachY - otherY ^ dirY) & 0x80000000) == 0 && ((otherY - fromY ^ dirY) & 0x80000000) == 0
								&& ((flags & 0x400) != 0 || onContact(other))) {
							reachY = otherY;
							contactId = other.id;
							collisionFlags |= 0x400;
						}
						if (contactId != other.id && (flags & 0x800) != 0 && other.overlapsBox(currentBox) && ((flags & 0x600) != 0 || onContact(other))) {
							contactId = other.id;
							collisionFlags |= 0x600;
						}
					}
				}
				if (contactId != -1) {
					targetBox[sideX] = reachX;
					targetBox[sideY] = reachY;
				}
			}
			// Bit 0x40000 keeps a blocked move on its original line by cutting the freer axis to
			// the same fraction. For a step of (8, 4) limited to (8, 2), the ratios are 256 and
			// 512, so x becomes 2048 / 512 = 4 and the move is (4, 2). A zero on either axis or a
			// ratio below 256 cancels the move.
			if ((mask & 0x40000) != 0 && (collisionFlags & 0x606) != 0) {
				int moveX = targetBox[sideX] - currentBox[sideX];
				int moveY = targetBox[sideY] - currentBox[sideY];
				if (moveX == 0) {
					moveY = 0;
				} else if (moveY == 0) {
					moveX = 0;
				} else {
					int fullX = stepX << 8;
					int fullY = stepY << 8;
					int ratioX = fullX / moveX;
					int ratioY = fullY / moveY;
					if (ratioX >= 256 && ratioY >= 256) {
						if (ratioX < ratioY) {
							moveX = fullX / ratioY;
						} else if (ratioX > ratioY) {
							moveY = fullY / ratioX;
						}
					} else {
						moveX = 0;
						moveY = 0;
					}
				}
				targetBox[sideX] = moveX + currentBox[sideX];
				targetBox[sideY] = moveY + currentBox[sideY];
			}
			int originX = targetBox[sideX] - hitBox[sideX];
			int originY = targetBox[sideY] - hitBox[sideY] - 1;
			int footCellX = originX / 8;
			int footCellY = originY / 8;
			int tile;
			int slope;
			// The foot cell is taken just above the new box; when that is not a ramp and the box
			// sits exactly on a row boundary, the cell below is used.
			if ((slope = slopeType(tile = GameScreen.tileAtCell(footCellX, footCellY))) == 0 && targetBox[sideY] % 8 == 0) {
				footCellY++;
				slope = slopeType(tile = GameScreen.tileAtCell(footCellX, footCellY));
			}
			// On a ramp the box follows the surface height at this x, the ground bit becomes the
			// ramp type, and 0x80000 marks uphill travel: moving right on type 32 or left on type
			// 16.
			if (slope != 0) {
				targetBox[sideY] = (footCellY + 1) * 8 - slopeOffset(originX % 8, tile) + hitBox[sideY];
				collisionFlags &= ~1;
				collisionFlags |= slope;
				if (((slope == 32 ? 1 : 0) ^ (velX < 0 ? 1 : 0)) != 0 && velX != 0) {
					collisionFlags |= 0x80000;
				}
			}
			lastX = targetBox[sideX] - currentBox[sideX];
			lastY = targetBox[sideY] - currentBox[sideY];
			// With bit 0x8000 a ground probe that found no floor within 10 px cancels the move and
			// flags 0x8000, so the sprite stops at the drop.
			if ((mask & 0x8000) != 0 && (collisionFlags & 1) != 0 && lastY >= 10) {
				lastX = 0;
				lastY = 0;
				collisionFlags &= ~1;
				collisionFlags |= 0x8000;
			}
			if ((mask & 0x10000) != 0) {
				velX = lastX << 8;
			}
			if ((mask & 0x20000) != 0) {
				velY = lastY << 8;
			}
		}
	}

	/**
	 * Decides how another solid sprite blocks this one: 1536 (0x600) blocks on both axes at once,
	 * 4096 leaves blocking to onContact, and 6144 does the same while also counting sprites
	 * already overlapping. AI sprites are blocked by hostiles, kind 14 and some kind 7 and 10
	 * animations; kinds 11 and 13 and the projectile kinds 2 and 9 have their own lists.
	 */
	private int contactFlags(GameSprite other) {
		if (other != this && !other.finished && other.isSolidObject()) {
			if ((category & 2) != 0) {
				if (other.isHostile() || other.kind == 14 || other.kind == 7 && other.animId == 7 || other.kind == 10 && other.animId == 11) {
					return 1536;
				}
			} else if (kind != 2 && kind != 9) {
				if (kind == 11) {
					if (other.kind == 0 || other.isHostile()) {
						return 4096;
					}
				} else if (kind == 13) {
					if (other.kind == 12) {
						if (other.animId == 17) {
							return 4096;
						}
						if (other.animId == 18 || other.animId == 21) {
							return 1536;
						}
					}
					if (other.kind == 0) {
						return 6144;
					}
				}
			} else if (other.kind == 0 || other.kind == 10) {
				return 6144;
			}
			return 0;
		}
		return 0;
	}

	/**
	 * Side effects of a contact found in sweep. Only kinds 2 and 9 return true, which makes sweep
	 * stop there and flag 0x100000; kind 11 hurts the player or hits others, and kind 13 triggers
	 * kind 12 animation 17 and hurts the player with 10 ticks of invulnerability.
	 */
	private boolean onContact(GameSprite other) {
		if (kind != 2 && kind != 9) {
			if (kind == 11) {
				if (other == player) {
					other.damage(this, 1, -1);
				} else {
					other.takeHit(this);
				}
			} else if (kind == 13) {
				if (other.kind == 12 && other.animId == 17) {
					other.setAnimation(19, false);
				}
				if (other.kind == 0 && other.animId != 18 && other.rangeRight == 0) {
					other.damage(this, 1, -1);
					if (other.health > 0) {
						other.setAnimation(18, false);
					}
					other.rangeRight = 10;
				}
			}
			return false;
		}
		if (other == player) {
			// A kind 9 sprite catches a falling player and carries them in animation 45 instead of
			// hurting them.
			if (kind == 9 && (player.state == 3 || player.animId == 8 || player.animId == 10)) {
				player.posX = this.posX;
				player.posY = posY + (hitBox[1] << 8);
				player.setAnimation(45, false);
				player.setState(7);
			} else {
				player.damage(this, 1, -1);
			}
		}
		collisionFlags |= 0x100000;
		return true;
	}

	/**
	 * Height of a ramp above its cell bottom. Tiles 8, 9 and 10 form a 24 px run rising 8 px, so
	 * tile 9 at offset 4 gives (8 + 4) / 3 = 4; tiles 11 to 13 fall the other way.
	 */
	private static int slopeOffset(int offsetX, int tile) {
		int result;
		if (((1 << tile) & 0x700) != 0) {
			result = ((tile - 8) * 8 + offsetX) / 3;
		} else {
			result = ((13 - tile + 1) * 8 - offsetX) / 3;
		}
		return result;
	}

	/**
	 * Tiles 8 to 10 return 32 and tiles 11 to 13 return 16; other tiles return 0.
	 */
	private static int slopeType(int tile) {
		int type;
		if (tile > 7 && tile < 14) {
			type = ((1 << tile) & 0x7c0) != 0 ? 32 : 16;
		} else {
			type = 0;
		}
		return type;
	}

	/**
	 * A sweep with a temporary vertical speed of 1000 px per tick, downward for bit 0x80 or upward
	 * for 0x40, reaches the nearest floor or ceiling in one pass; with 0x20000 the result moves
	 * posY, and the old speed is restored.
	 */
	private void probe(int mask) {
		int keptVelY = this.velY;
		if ((mask & 0x80) != 0) {
			this.velY = 256000;
		} else if ((mask & 0x40) != 0) {
			this.velY = -256000;
		}
		sweep(mask);
		if ((mask & 0x20000) != 0) {
			posY += lastY << 8;
		}
		this.velY = keptVelY;
	}

	private void updateTrigger() {
		// Facing left makes a conditional trigger: up to three sprite ids in params 1 to 3 (0 ends
		// the list) must each be triggered or in their done animation, a missing sprite blocks it,
		// and then up to three ids in params 4 to 6 are activated and the trigger removes itself.
		// When mirrored, overlap with the player is the condition instead.
		if (facingLeft) {
			int ready = 1;
			if (!mirrored) {
				int targetId;
				for (int index = 1; index <= 3 && (targetId = params[index] & 0xff) != 0; index++) {
					if (!GameScreen.isTriggered(targetId)) {
						GameSprite target;
						if ((target = GameScreen.findSprite(targetId)) == null) {
							ready = 0;
							break;
						}
						if (target.kind == 6) {
							if (!GameScreen.isTriggered(targetId) && target.animId != -1) {
								ready = 0;
								break;
							}
						} else if (target.kind == 7) {
							if (target.animId != 6) {
								ready = 0;
								break;
							}
						} else {
							if (target.kind != 10) {
								ready = 0;
								break;
							}
							if (target.animId != 11 && !GameScreen.isTriggered(targetId)) {
								ready = 0;
								break;
							}
						}
					}
				}
				if (ready != 0) {
					for (int index = 4; index <= 6 && params[index] != 0; index++) {
						activate(params[index] & 0xff);
					}
					remove(true);
				}
				return;
			}
			if (!overlapsHitBox(player)) {
				ready = 0;
			}
			if (ready != 0) {
				for (int index = 4; index <= 6 && params[index] != 0; index++) {
					activate(params[index] & 0xff);
				}
				remove(true);
				return;
			}
			return;
		}
		// Otherwise health, set by init, selects the action on overlap: 1 stores a checkpoint with
		// the camera and facing, and 0 with params[0] = 1 toggles waterMode.
		if (overlapsHitBox(player)) {
			if (health == 1) {
				checkpointX = posX;
				checkpointY = posY;
				GameScreen.checkpointCameraX = GameScreen.cameraX;
				GameScreen.checkpointCameraY = GameScreen.cameraY;
				checkpointFacingLeft = player.facingLeft;
				remove(true);
				return;
			}
			if (health == 0) {
				if (params[0] == 0) {
					return;
				}
				if (params[0] == 1) {
					GameScreen.waterMode = !GameScreen.waterMode;
					remove(true);
					return;
				}
				remove(true);
			}
		}
	}

	/**
	 * Spawns the sprite if absent; a spawned kind 19 waits for the player (params[1] = 1), and a
	 * spawned kind 0 becomes a frozen copy whose variant is the player's plus one, wrapped mod 3,
	 * so variant 2 gives 0. An existing sprite gets a kind-specific nudge.
	 */
	private static GameSprite activate(int spriteId) {
		GameSprite target;
		if ((target = GameScreen.findSprite(spriteId)) == null) {
			if ((target = GameScreen.spawnSprite(spriteId, true)) == null) {
				return null;
			} else if (target.kind == 19) {
				target.params[1] = 1;
			} else if (target.kind == 0) {
				target.variant = (byte) (player.variant + 1);
				target.variant += 3;
				target.variant %= 3;
				target.state = 22;
			}
		} else if (target.kind == 6) {
			if (target.animId == -1) {
				target.runAi(-11, target.aiMode, true);
			} else {
				target.runAi(-8, target.aiMode, true);
			}
		} else if (target.kind == 10) {
			if (target.animId == 14) {
				target.setAnimation(13, true);
			} else if (target.animId == 11) {
				target.setAnimation(12, true);
			}
		} else if (target.kind == 11) {
			if (target.animId == 9) {
				target.setAnimation(10, true);
			}
		} else if (target.kind == 9) {
			target.finished = true;
		} else if (target.kind == 12 && (target.animId == 17 || target.animId == 18)) {
			if (target.animId == 18) {
				target.drawLayer = 61;
			}
			target.setAnimation(target.animId + 2, true);
		} else if (target.kind == 5) {
			target.react();
		} else if (target.kind == 19) {
			target.finished = true;
		} else if (target.kind == 16) {
			target.finished = true;
		}
		return target;
	}

	/**
	 * Plays door animations through: 5 and 7 settle back, 9 ends closed with solid tiles and is
	 * recorded, 12 ends in 14 and is recorded, 13 returns to 11.
	 */
	private void updateDoor() {
		switch (animId) {
			case 5:
			case 7:
				if (frameEnded) {
					setAnimation(animId - 1, false);
				}
				break;
			case 9:
				if (frameEnded) {
					setAnimation(10, true);
					storeAnimation(id, 10);
					GameScreen.markTiles(this, 1);
					return;
				}
				break;
			case 12:
				if (frameEnded) {
					setAnimation(14, true);
					storeAnimation(id, animId);
					return;
				}
				break;
			case 13:
				if (frameEnded) {
					setAnimation(11, true);
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Moves pushable or carried objects. Kind 11 animation 1 hits hostiles it overlaps, kind 12
	 * tracks the player's health and vanishes once it has risen; on ramp tiles the speed follows
	 * the slope, it stops at ledges and walls, and a riding player is carried along or dropped.
	 */
	private void updatePushable() {
		if (this.kind == 11 && animId == 1) {
			for (int i = 0; i < GameScreen.spriteCount; i++) {
				GameSprite other;
				if ((other = GameScreen.sprites[i]).isHostile() && other.overlapsHitBox(this) && (other.behaviorFlags & 0x4000) == 0) {
					other.takeHit(this);
				}
			}
		} else if (this.kind == 12) {
			if (player.health > health) {
				remove(false);
				return;
			}
			health = player.health;
		}
		if (frameEnded && this.kind == 11 && animId == 3) {
			remove(true);
		}
		int tile;
		if ((tile = GameScreen.tileAt(posX, posY)) >= 8 && tile <= 13) {
			if (this.kind == 11) {
				if (animId <= 1) {
					velX = baseVelX * 3 / 2;
				} else if (animId == 8) {
					setAnimation(5, false);
				}
			}
		} else {
			this.velY = 0;
		}
		if (player.platform != this && velX == 0 && this.velY == 0) {
			return;
		}
		// savedY keeps the y before alignment so a riding player can be shifted by the same
		// amount.
		savedY = posY;
		alignToTerrain(false, true);
		if (player.platform == this && player.state == 18) {
			player.posY += posY - savedY;
		}
		if (tile >= 8) {
			this.velY = velX / 3;
			if (tile < 11) {
				this.velY = -this.velY;
			}
		}
		// Past an edge the x snaps to the tile boundary; kind 11 from animation 5 on falls away
		// and drops a rider, other objects play their stop animation params[0] + 2.
		if (isOverEdge(velX < 0)) {
			posX = ((posX >> 8) / 8 + (velX >= 0 ? 0 : 1)) * 8 - hitBox[facingLeft ? 2 : 0] << 8;
			if (this.kind == 11 && animId >= 5) {
				if (player.platform == this) {
					player.setState(3);
					player.velX = velX;
				}
				remove(false);
			} else {
				setAnimation(params[0] + 2, false);
			}
			alignToTerrain(true, false);
		}
		// A wall 8 px above the base stops the object; kind 12 settles and lowers its rider, and
		// kind 11 animation 1 switches to 3 and drops the player.
		if (velX > 0 && 1 == GameScreen.tileAt(posX + velX + (hitBox[2] << 8), posY + this.velY - 2048)
				|| velX < 0 && 1 == GameScreen.tileAt(posX + velX + (hitBox[0] << 8), posY + this.velY - 2048)) {
			if (this.kind == 12) {
				velX = 0;
				setAnimation(params[0], false);
				if (player.platform == this && player.state == 18) {
					player.setAnimation(0, false);
					player.posY = posY + (hitBox[1] << 8);
					targetX = 0;
				}
			}
			if (this.kind == 11 && animId >= 5) {
				return;
			}
			velX = 0;
			this.velY = 0;
			if (this.kind == 11 && animId == 1) {
				setAnimation(3, false);
				if (player.platform == this) {
					player.platform = null;
					player.setState(3);
					return;
				}
			}
		}
		// A rider leaving the box falls; params[1] = 1 also suspends the player's collision for 20
		// ticks, and kind 12 places the player just beside it. A stopped kind 12 tilts its rider
		// by half the horizontal distance from its centre.
		if (player.platform == this && player.state == 18) {
			if (!overlapsHitBox(player)) {
				player.setState(3);
				player.platform = null;
				player.velX += velX;
				if (params[1] == 1) {
					player.stateTimer = -20;
					if (this.kind == 12) {
						player.posX = posX + (hitBox[posX > player.posX ? 0 : 2] << 8) - (player.hitBox[posX > player.posX ? 2 : 0] << 8);
						player.velX = 0;
						setAnimation(params[0], false);
						return;
					}
				}
			} else if (this.kind == 11) {
				if (animId == 8 || animId == 5) {
					player.posY += this.velY;
					return;
				}
			} else if (this.kind == 12 && velX == 0) {
				player.posY = posY + (hitBox[1] << 8) + Math.abs(posX - player.posX) / 2;
				return;
			}
		} else if (player.platform == this && !overlapsHitBox(player)) {
			player.platform = null;
			if (player.state == 15) {
				player.setState(3);
			}
		}
	}

	/**
	 * rangeLeft holds the animation chosen in init. A value of 1 or more is a cutscene trigger:
	 * armed by activate through params[1], it waits for the player to stand, attack or be hurt,
	 * then takes the camera, sets screen state 20 and freezes the player. Otherwise the zone locks
	 * the camera to its rectangle until finished.
	 */
	private void updateCameraZone() {
		if (rangeLeft >= 1) {
			if (finished) {
				remove(true);
				return;
			}
			if (params[1] == 1) {
				if (player.state == 0 || player.state == 5 || player.state == 4) {
					params[1] = 0;
				}
				return;
			}
			if (GameScreen.cutsceneSprite == null) {
				GameScreen.cameraX = posX >> 8;
				GameScreen.cameraY = posY >> 8;
				GameScreen.cutsceneSprite = this;
				GameScreen.currentState = 20;
				if (player.velX != 0 || player.velY != 0) {
					player.setAnimation(0, true);
				}
				player.setState(22);
				return;
			}
		} else {
			if (facingLeft) {
				GameScreen.cameraX = (posX >> 8) - 128;
			} else {
				GameScreen.cameraX = posX >> 8;
			}
			GameScreen.cameraY = posY >> 8;
			player.linkedId = id;
			GameScreen.cameraLocked = true;
			if (finished) {
				player.linkedId = -1;
				GameScreen.cameraLocked = false;
				remove(true);
			}
		}
	}

	/**
	 * Watches the tile 2 px left and 2 px below the origin: when it empties the switch flips to 1
	 * and clears its tiles, and when it is solid again it flips back, marks them solid and records
	 * itself.
	 */
	private void updateSwitch() {
		switch (animId) {
			case 0:
				{
					if (GameScreen.tileAtCell(((this.posX >> 8) - 2) / 8, ((posY >> 8) + 2) / 8) == -1) {
						setAnimation(1, true);
						GameScreen.markTiles(this, -1);
						return;
					}
					break;
				}
			case 1:
				{
					if (GameScreen.tileAtCell(((this.posX >> 8) - 2) / 8, ((posY >> 8) + 2) / 8) == 1) {
						setAnimation(0, true);
						GameScreen.markTiles(this, 1);
						saveToBytes(GameScreen.levelScript, GameScreen.entryOffsets[id]);
					}
					break;
				}
			default:
				break;
		}
	}

	/**
	 * One-time setup after loading: restarts the stored animation and sets layer, category and
	 * params per kind. The first kind 0 becomes the player and sets the camera and checkpoint;
	 * animation 35 starts the auto-scroll state with rangeStart as the player's fixed offset from
	 * the camera.
	 */
	public final void init() {
		drawLayer = 20;
		setAnimation(animId, true);
		savedX = 50;
		switch (kind) {
			case 0:
				if (animId == 35) {
					setState(8);
					GameScreen.autoScroll = true;
					velX = GameScreen.scrollSpeed << 8;
				} else {
					setState(0);
				}
				if (player == null) {
					player = this;
					GameScreen.playerHero = this;
					if (facingLeft) {
						// The camera starts 85 px left of the player when facing left and 42 px
						// otherwise, with fixed offsets on levels 3 and 7, and 73 px above.
						GameScreen.cameraX = (posX >> 8) - 85;
					} else {
						GameScreen.cameraX = (posX >> 8) - 42;
					}
					if (GameScreen.currentLevel == 3) {
						GameScreen.cameraX = (posX >> 8) - 42;
					}
					if (GameScreen.currentLevel == 7) {
						GameScreen.cameraX = (posX >> 8) - 36;
					}
					if (animId == 35) {
						rangeStart = posX - (GameScreen.cameraX << 8);
					}
					GameScreen.cameraY = (posY >> 8) - 73;
					GameScreen.checkpointCameraX = GameScreen.cameraX;
					GameScreen.checkpointCameraY = GameScreen.cameraY;
					drawLayer = 60;
					checkpointX = posX;
					checkpointY = posY;
					health = 4;
					variant = heroIndex;
				}
				break;
			case 4:
			case 5:
			case 6:
			case 7:
			case 9:
			case 14:
				savedX = 90;
				aiMode = 0;
				break;
			case 8:
			case 17:
				savedX = 30;
				if (animId != 0 && animId != 17) {
					drawLayer = 30;
				} else {
					drawLayer = 41;
				}
				// For kind 8, params[0] is the player animation to launch into and params[1] the
				// facing it forces (negative left, 0 keeps the object's own).
				if (kind == 8) {
					category = 256;
					if (animId == 0) {
						params[0] = 49;
						params[1] = -1;
						break;
					}
					if (animId == 2) {
						params[0] = 49;
						params[1] = 1;
						break;
					}
					if (animId != 4 && animId != 6) {
						break;
					}
					params[0] = 48;
					params[1] = 0;
					if (animId == 4) {
						params[2] = 50;
					}
				}
				break;
			case 10:
				if (animId != 0 && animId != 8 && animId != 4 && animId != 6 && animId != 2) {
					if (animId == 10) {
						savedX = 90;
						drawLayer = 9;
					} else if (animId >= 11 && animId <= 14) {
						savedX = 90;
						drawLayer = 9;
					}
				} else {
					savedX = 90;
					drawLayer = 30;
				}
				if (animId != 2 && animId != 0) {
					if (animId != 4 && animId != 6) {
						break;
					}
					category = 512;
					break;
				}
				category = 768;
				break;
			case 11:
				savedX = 90;
				if (animId == 0) {
					snapToGround();
					alignToTerrain(false, true);
					params[0] = 0;
					params[1] = 1;
					category = 1280;
				} else if (animId == 17) {
					category = 256;
					params[0] = 48;
					params[1] = 0;
				} else if (animId == 19) {
					category = 256;
					params[0] = 49;
					params[1] = -1;
				} else if (animId == 21) {
					category = 256;
					params[0] = 49;
					params[1] = 1;
				} else if (animId == 4) {
					// Animation 4 falls down until it reaches a non-empty tile, and a player
					// already overlapping it is put on top in a fall.
					for (int tile = GameScreen.tileAt(posX, posY); -1 == tile; tile = GameScreen.tileAt(posX, posY)) {
						posY += 2048;
					}
					alignToTerrain(false, true);
					if (player.overlapsHitBox(this)) {
						player.setState(3);
						player.posY = posY + (hitBox[1] - 1 << 8);
					}
				} else if (animId == 12) {
					category = 512;
				}
				drawLayer = 30;
				if (animId == 14) {
					drawLayer = 29;
					break;
				}
				if (animId == 23) {
					drawLayer = 31;
				}
				break;
			case 12:
				savedX = 90;
				drawLayer = 30;
				if (animId == 11 || animId == 3) {
					drawLayer++;
				}
				if (animId == 11) {
					snapToGround();
					params[0] = (byte) animId;
					params[1] = 1;
					category = 1280;
					health = player.health;
					break;
				}
				if (animId >= 5 && animId < 10) {
					category = 256;
					if (animId == 5) {
						params[0] = 48;
					} else {
						params[0] = 49;
					}
					if (animId == 7) {
						params[1] = -1;
						break;
					}
					params[1] = 0;
					break;
				}
				if (animId == 7) {
					category = 256;
					params[0] = 49;
					params[1] = -1;
					break;
				}
				if (animId == 9) {
					category = 256;
					params[0] = 49;
					params[1] = 0;
					break;
				}
				if (animId == 15) {
					category = 768;
					break;
				}
				if (animId == 3) {
					category = 512;
				}
				break;
			case 13:
				if (animId == 0) {
					snapToGround();
				}
				break;
			case 15:
				if (animId == 5) {
					drawLayer = 25;
				} else {
					drawLayer = 31;
				}
				if (animId == 0) {
					GameScreen.markTiles(this, 1);
				}
				break;
			case 16:
				// Prompts keep their stored animation in rangeLeft and starting y in rangeRight,
				// and start in the waiting animation 11, or 12 for animation 10.
				rangeLeft = animId;
				rangeRight = posY;
				if (animId == 10) {
					setAnimation(12, true);
				} else {
					setAnimation(11, true);
				}
				drawLayer = 32;
				break;
			case 18:
				setAnimation(40, true);
				dialogSprite = this;
				rangeLeft = params[0];
				rangeRight = params[1];
				rangeTop = 2;
				GameScreen.dialogStep = -1;
				if (!facingLeft) {
					GameScreen.changeState(19);
				}
				break;
			case 19:
				savedX = 90;
				rangeLeft = animId;
				setAnimation(7, true);
				break;
			case 20:
				if (animId != 0 && animId != 3) {
					if (animId == 1) {
						health = 0;
					}
				} else {
					health = 1;
				}
				// Trigger type lives in health: animations 0 and 3 make a checkpoint (1),
				// animation 1 the other type (0).
				if (animId == 3) {
					setAnimation(4, true);
					break;
				}
				setAnimation(2, true);
				break;
			default:
				break;
		}
		// Breakable objects make their tiles solid until damage clears them.
		if (category == 768) {
			GameScreen.markTiles(this, 1);
		}
	}

	/**
	 * Writes back only animation, flags and whole-pixel position; the kind, parameter length and
	 * parameters already in the record stay as they are.
	 */
	public final void saveToBytes(byte[] data, int offset) {
		offset += 3;
		data[offset++] = (byte) animId;
		byte flags = 0;
		if (facingLeft) {
			flags = 1;
		}
		if (mirrored) {
			flags += 2;
		}
		if (activated) {
			flags += 4;
		}
		if (active) {
			flags += 8;
		}
		if (finished) {
			flags += 16;
		}
		data[offset++] = flags;
		offset++;
		int x = posX >> 8;
		data[offset++] = (byte) (x >> 8);
		data[offset++] = (byte) x;
		int y = posY >> 8;
		data[offset++] = (byte) (y >> 8);
		data[offset] = (byte) y;
	}

	/**
	 * Advances one display tick and returns the frame to show. With a length of 3, the frame
	 * changes on the third call after it started; passing the last frame wraps to the first and
	 * sets frameEnded.
	 */
	public final int advanceFrame() {
		if (frameTick >= 0) {
			frameTick++;
		}
		if (frameTick < frameLength) {
			return frameIndex;
		}
		frameStep++;
		if (frameStep >= sheet.frameCounts[animId]) {
			frameStep = 0;
			frameEnded = true;
		}
		frameTick = 0;
		loadFrame();
		return frameIndex;
	}

	/**
	 * Frame lists hold pairs (frame, duration); the frame byte is signed, so adding 256 maps it to
	 * 0 to 255.
	 */
	private void loadFrame() {
		frameIndex = sheet.frames[animId][frameStep << 1];
		if (frameIndex < 0) {
			frameIndex += 256;
		}
		frameLength = sheet.frames[animId][(frameStep << 1) + 1];
		updateBoxes();
	}

	/**
	 * Each frame has eight signed entries, hit box then body box. Facing left negates and swaps
	 * left and right, so left -4 and right 6 become -6 and 4; mirrored does the same vertically.
	 */
	private void updateBoxes() {
		if (frameIndex >= 0 && sheet.boxes != null) {
			int base = frameIndex << 3;
			if (mirrored) {
				hitBox[1] = (byte) -sheet.boxes[base + 3];
				hitBox[3] = (byte) -sheet.boxes[base + 1];
				bodyBox[1] = (byte) -sheet.boxes[base + 3 + 4];
				bodyBox[3] = (byte) -sheet.boxes[base + 1 + 4];
			} else {
				hitBox[1] = sheet.boxes[base + 1];
				hitBox[3] = sheet.boxes[base + 3];
				bodyBox[1] = sheet.boxes[base + 1 + 4];
				bodyBox[3] = sheet.boxes[base + 3 + 4];
			}
			if (facingLeft) {
				hitBox[0] = (byte) -sheet.boxes[base + 2];
				hitBox[2] = (byte) -sheet.boxes[base + 0];
				bodyBox[0] = (byte) -sheet.boxes[base + 2 + 4];
				bodyBox[2] = (byte) -sheet.boxes[base + 0 + 4];
				return;
			}
			hitBox[0] = sheet.boxes[base + 0];
			hitBox[2] = sheet.boxes[base + 2];
			bodyBox[0] = sheet.boxes[base + 0 + 4];
			bodyBox[2] = sheet.boxes[base + 2 + 4];
		}
	}

	/**
	 * Applies damage. A player hurt, knocked back or invulnerable ignores it, and a breakable
	 * object breaks instead, clearing its tiles and starting its removal; otherwise health drops,
	 * and for the player the clamp at 0, hit effect, knock-back and invulnerability follow.
	 * Returns false only in those two early cases.
	 */
	private boolean damage(GameSprite source, int amount, int type) {
		if (this.kind == 0 && (state == 4 || animId == 38 || rangeRight > 0)) {
			return false;
		}
		if (category == 768) {
			GameScreen.markTiles(this, -1);
			setAnimation(animId + 1, false);
			params[0] = 1;
			return false;
		}
		health -= amount;
		if (this.kind == 0) {
			if (health < 0) {
				health = 0;
			}
			if (health > 0 && source.isHostile() && (behaviorFlags & 0x10) == 0 && hitEffect == null) {
				hitEffect = GameScreen.spawnSprite(3, false);
				if (hitEffect != null) {
					hitEffect.drawLayer = 70;
					hitEffect.setAnimation(2, true);
					hitEffect.posX = posX;
					hitEffect.posY = posY + (hitBox[1] << 8) / 2;
				}
			}
			hitType = (byte) type;
			GameScreen.redrawAll = true;
			// In the vehicle state a hit slows by 10 px per tick and grants 10 ticks of
			// invulnerability; type -7 only grants invulnerability; other hits face the player
			// from the source's motion (or position when still) and start the hurt state.
			if (state == 8) {
				setAnimation(38, false);
				rangeRight = 10;
				velX -= 2560;
				rangeRight = 10;
			} else if (health == 0) {
				setState(6);
			} else if (type == -7) {
				rangeRight = 10;
			} else {
				facingLeft = source.velX > 0;
				if (source.velX == 0) {
					facingLeft = posX > source.posX;
				}
				setState(4);
			}
		}
		return true;
	}

	/**
	 * With followSlope, a position on a ramp tile is set to the surface height at its x. With
	 * checkWalls, a front edge inside tile 1, 2 px above the base, is pushed out of that cell, and
	 * a back edge inside tile 1 or 14 while the centre is free is pushed the other way.
	 */
	private void alignToTerrain(boolean checkWalls, boolean followSlope) {
		int tile;
		if (followSlope && (tile = GameScreen.tileAt(posX, posY)) >= 8 && tile <= 13) {
			int offsetX = (posX >> 8) % 8;
			if (tile < 11) {
				posY = (posY >> 8) / 8 * 8 + 8 - ((tile - 8) * 8 + offsetX) / 3 << 8;
			} else {
				posY = (posY >> 8) / 8 * 8 + ((tile - 11) * 8 + offsetX) / 3 << 8;
			}
		}
		if (checkWalls) {
			int frontX = posX + (hitBox[facingLeft ? 0 : 2] << 8);
			int probeY = posY - 512;
			if (1 == GameScreen.tileAt(frontX, probeY)) {
				if (facingLeft) {
					int snappedX;
					if ((snappedX = (frontX >> 8) / 8 * 8 - hitBox[0] + 1 << 8) < posX) {
						posX = snappedX + 2048;
					} else {
						posX = snappedX;
					}
				} else {
					int snappedX;
					if ((snappedX = ((frontX >> 8) / 8 + 1) * 8 - hitBox[2] - 1 << 8) > posX) {
						posX = snappedX - 2048;
					} else {
						posX = snappedX;
					}
				}
			}
			int backX = posX + (hitBox[facingLeft ? 2 : 0] << 8);
			if ((1 == GameScreen.tileAt(backX, probeY) || 14 == GameScreen.tileAt(backX, probeY)) && -1 == GameScreen.tileAt(posX, probeY)) {
				if (facingLeft) {
					posX = (backX >> 8) / 8 * 8 - hitBox[2] - 1 << 8;
					return;
				}
				posX = (backX >> 8) / 8 * 8 - hitBox[0] + 8 + 1 << 8;
			}
		}
	}

	/**
	 * Handles player contact with kind 17. Animations 0 and 1 add to coinCount and the combo:
	 * pickups at ticks 100, 110 and 135 give 1, 2, then 1. Animation 3 locks the camera, 15 is an
	 * action marker that sets pendingAction for the next press, and 17 heals up to 4.
	 */
	private void collectItem(GameSprite item) {
		if (item.animId != 0 && item.animId != 1) {
			if (item.animId == 3) {
				if (!GameScreen.cameraLocked && (state == 0 || state == 8 || state == 1)) {
					GameScreen.cameraLocked = true;
					if (animId == 1) {
						velX = baseVelX;
						setFacing(item.facingLeft);
					}
					rangeStart = item.params[1];
					if (state != 1 && state != 7) {
						setState(20);
						return;
					}
					category = 100;
					return;
				}
			} else {
				if (item.animId == 15) {
					params[0] = item.params[1];
					byte mode;
					// Marker modes 3 and up offer state 11 (23 for mode 4) while standing; lower
					// modes need the target sprite named by params[1] to be in front, offering a
					// pull (mode 0, listed targets only) or a grapple (mode 1, or mode 2 with the
					// target in animation 4).
					if ((mode = item.params[0]) >= 3) {
						if (state == 0) {
							pendingAction = 11;
							if (mode == 4) {
								pendingAction = 23;
							}
							showPrompt(9);
							item.contactId = player.id;
						}
					} else {
						GameSprite target;
						if ((target = GameScreen.findSprite(params[0])) != null) {
							if ((facingLeft && posX > target.posX || !facingLeft && posX < target.posX) && state != 1 && state != 3) {
								wasFacingLeft = facingLeft;
								item.contactId = player.id;
								if (mode == 0) {
									if (target.kind == 10 && target.animId == 8 || target.kind == 6 && target.animId == 0
											|| target.kind == 11 && target.animId == 13) {
										pendingAction = 15;
										showPrompt(9);
									}
								} else if (mode == 1) {
									if (state != 9) {
										pendingAction = 9;
										showPrompt(9);
									}
								} else if (mode == 2 && target.animId == 4) {
									pendingAction = 9;
									showPrompt(9);
								}
							} else {
								item.contactId = -1;
								contactId = -1;
							}
						}
					}
					GameScreen.redrawAll = true;
					return;
				}
				if (item.animId == 17) {
					if (player.health < 4) {
						player.health++;
						GameScreen.playSound(7);
					}
					item.setAnimation(18, true);
					GameScreen.redrawAll = true;
				}
			}
			return;
		}
		comboCount = GameScreen.TICKS - lastComboFrame > 20 ? 1 : comboCount + 1;
		lastComboFrame = GameScreen.TICKS;
		startComboDisplay(84);
		if (coinCount < 999) {
			coinCount++;
		}
		item.setAnimation(2, true);
		item.activated = true;
		GameScreen.redrawAll = true;
	}

	/**
	 * Clears a sprite for reuse: nothing active, params all -1, ids and states -1, no sheet. A
	 * recycled hit-effect sprite clears the static reference so a new one can spawn.
	 */
	final void reset() {
		facingLeft = false;
		mirrored = false;
		active = false;
		activated = false;
		finished = false;
		for (int i = 0; i < 10; i++) {
			params[i] = -1;
		}
		velX = 0;
		velY = 0;
		accelX = 0;
		accelY = 0;
		stateTimer = 0;
		animId = -1;
		stateTime = 0;
		slot = -1;
		state = -1;
		previousState = -1;
		platform = null;
		linkedId = -1;
		sheet = null;
		health = 0;
		variant = 0;
		aiVariant = 0;
		category = 0;
		rangeLeft = 0;
		rangeRight = 0;
		collisionFlags = 0;
		if (this == hitEffect) {
			hitEffect = null;
		}
	}

	/**
	 * The motion table holds four values per motion: horizontal speed, vertical speed, horizontal
	 * and vertical acceleration, with horizontal values mirrored when facing left. In the vehicle
	 * state the player keeps its speed, or takes the scroll speed when stopped.
	 */
	private void applyMotion() {
		byte motion = sheet.motionIndex[animId];
		accelY = 0;
		accelX = 0;
		velY = 0;
		if (kind == 0 && state == 8) {
			if (velX == 0) {
				velX = GameScreen.scrollSpeed << 8;
			}
		} else {
			velX = sheet.motionTable[motion << 2];
			if (facingLeft) {
				velX = -velX;
			}
		}
		baseVelX = velX;
		velY = sheet.motionTable[(motion << 2) + 1];
		accelX = sheet.motionTable[(motion << 2) + 2];
		accelY = sheet.motionTable[(motion << 2) + 3];
		if (facingLeft) {
			accelX = -accelX;
		}
	}

	/**
	 * Prompts linked to an owner follow it 5 px above its box top and disappear on the matching
	 * key or when the situation ends; prompt 9 also expires after 20 ticks unless showPrompt
	 * refreshes it. Unlinked prompts are screen hints placed relative to the camera.
	 */
	private void updatePrompt() {
		if (linkedId != -1) {
			GameSprite owner = GameScreen.findSprite(linkedId);
			posX = owner.posX;
			posY = owner.posY + (owner.hitBox[1] - 5 << 8);
			if (animId == 7) {
				if (GameScreen.isNewKeyPressed(4) || player.state != 18) {
					owner.linkedId = -1;
					remove(false);
				}
			} else if (animId == 8) {
				if (GameScreen.isNewKeyPressed(8) || player.state != 18) {
					owner.linkedId = -1;
					remove(false);
				}
			} else if (animId == 9 && (GameScreen.isNewKeyPressed(1048576) || player.contactId == -1 && linkedId == player.id || stateTime > 20)) {
				owner.linkedId = -1;
				remove(false);
			}
			if (animId == 6 && GameScreen.isNewKeyPressed(161)) {
				owner.linkedId = -1;
				remove(false);
			}
			return;
		}
		// Animation 11 waits for the player to overlap, then switches to the stored animation.
		if (animId == 11) {
			if (!overlapsHitBox(player)) {
				return;
			}
			setAnimation(rangeLeft, false);
		}
		switch (animId) {
			case 1:
			case 2:
				posX = GameScreen.cameraX + 64 << 8;
				posY = GameScreen.cameraY + 98 - 6 << 8;
				if (animId == 2) {
					// On its first tick animation 2 moves the player and raises every scroll speed
					// by params[0], then stays for params[0] ticks.
					if (stateTime == 0) {
						player.posX += params[0] << 8;
						player.velX += params[0] << 8;
						GameScreen.scrollSpeed += params[0];
						GameScreen.targetScrollSpeed += params[0];
					}
					if (stateTime >= params[0]) {
						remove(false);
						return;
					}
				}
				break;
			case 3:
			case 4:
			case 5:
			case 13:
			case 14:
			case 15:
				posX = GameScreen.cameraX + 96 + GameScreen.scrollSpeed << 8;
				posY = GameScreen.cameraY + 98 + hitBox[1] << 8;
				// Animations 3 to 5 pick among themselves by the player's y against the stored
				// start y (20 px above gives 5, 20 px below gives 4, else 3); stateTime is kept in
				// rangeBottom because setAnimation resets it.
				if (animId != 15 && animId != 13 && animId != 14) {
					rangeBottom = stateTime;
					posY = GameScreen.cameraY + 49 << 8;
					if (rangeRight - player.posY >= 5120) {
						setAnimation(5, false);
					} else if (player.posY - rangeRight >= 5120) {
						setAnimation(4, false);
					} else {
						setAnimation(3, false);
					}
					stateTime = rangeBottom;
				}
				if (stateTime > params[0]) {
					remove(false);
					return;
				}
				break;
			case 6:
				if (!GameScreen.isNewKeyPressed(1) && !finished) {
					break;
				}
				remove(true);
				return;
			case 7:
			case 16:
				if (GameScreen.isNewKeyPressed(4)) {
					remove(true);
					return;
				}
				break;
			case 8:
			case 17:
				if (GameScreen.isNewKeyPressed(8)) {
					remove(true);
					return;
				}
				break;
			case 9:
				if (GameScreen.isNewKeyPressed(1048576)) {
					remove(true);
					return;
				}
				break;
			case 10:
				if (!overlapsHitBox(player)) {
					setAnimation(12, false);
				}
				if (GameScreen.isNewKeyPressed(1048576)) {
					remove(true);
					return;
				}
				break;
			case 12:
				if (overlapsHitBox(player)) {
					setAnimation(10, false);
					return;
				}
				break;
			case 18:
			case 19:
				if (animId == 19) {
					posY = GameScreen.cameraY - hitBox[1] << 8;
				} else {
					posY = GameScreen.cameraY + 98 + hitBox[1] << 8;
				}
				posX = GameScreen.cameraX + 96 + GameScreen.scrollSpeed << 8;
				if (stateTime > params[0]) {
					remove(false);
					return;
				}
				break;
			default:
				// Other prompts remove themselves once played unless GameScreen reports their id
				// as triggered.
				if (!GameScreen.isTriggered(id) && frameEnded) {
					remove(true);
				}
				break;
		}
	}
}
