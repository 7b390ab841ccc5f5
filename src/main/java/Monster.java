/*
 * Moves, animates and draws one enemy per instance. Each tick, update stores the target position
 * and advances the sprite. Then, depending on kind, it runs either the regular state machine
 * (updateChase, then chooseAnimation) or the boss one (updateBossAi, then chooseBossAnimation),
 * and finally clamps posY between GameScreen.laneTop and laneBottom. The byte field state is
 * shared by movement and animation: the movement code switches states when animating turns false,
 * the pickers map states to sprite frames, and some pickers also change state themselves. draw
 * converts world coordinates to screen coordinates by subtracting mapX and mapY, and resolves a
 * shot's damage against GameScreen's player fields. The static fields are shared by every monster:
 * findNearestTarget writes focusLane, which patrol and the edge-avoidance code compare against
 * each monster's lane.
 */
import javax.microedition.lcdui.Graphics;

public final class Monster implements Drawable {

    /**
     * Lane of the monster most recently accepted by findNearestTarget. It is shared by all
     * instances, and patrol and the state-1 edge code compare it with each monster's own lane.
     */
    public static int focusLane;
    /**
     * Added to random.nextInt(60) in the constructor to form each new monster's first idleTimer.
     */
    public static byte baseDelay = 30;
    /**
     * Incremented once per kind 2 construction. Phase 1 switches the boss to its alternate frames,
     * and chooseAttackState uses the phase to choose which attack states are possible.
     */
    public static int bossPhase = 0;
    /**
     * True while a boss runs state 10 and moves right. It is cleared in the same tick that the
     * boss gets more than 240 away from targetX.
     */
    public static boolean bossLeaving = false;
    /**
     * World coordinates. draw subtracts mapX and mapY to place the sprite, except in the states
     * where the sprite is moved on its own.
     */
    public int posX;
    public int posY;
    /**
     * Compared with focusLane. patrol also uses it to pick turn points, with lanes 0 and 1 sharing
     * one set of limits and every other value the other set.
     */
    public int lane;
    /**
     * Kinds 0, 1 and 3 use the regular state machine and kind 2 uses the boss one. Kind 1 turns
     * into kind 0 when its ammo runs out after shooting, or when it is hit in states 7 or 8.
     */
    public byte kind;
    /**
     * For kind 0, this picks between two sets of idle, walk and retreat frames. It also decides
     * whether chooseNextState picks a random melee state or state 6. States 7 and 9 force it true.
     */
    public boolean aggressive;
    /**
     * Set from posX < targetX in most states. draw passes sprite flag 2 when this is true and 0
     * when it is false.
     */
    public boolean facingRight;
    public int targetX;
    public int targetY;
    /**
     * Shared by the movement and animation code. -2 is a patrol pause, 1 is approach, 0 and 4 are
     * backing off, 2 and 3 are melee, 6 is shooting, and 5, 7, 8, 9 and 10 wait for their
     * animation to end. -1 is the end result of state 5 for regular monsters and of state 8 or 10
     * for the boss; no branch in the update code handles it.
     */
    public byte state;
    /**
     * Holds posX as it was at the start of the latest update, before this tick's movement.
     */
    public int prevX;
    public TileSprite sprite;
    /**
     * Starts at 4 for regular monsters and 42 for the boss. drawHealthBar draws 8 pixels per
     * point, so 4 fills the 32-pixel bar.
     */
    public int health;
    /**
     * Starts at 5 for kind 1, 1 for kind 3 and 0 otherwise. Whatever is left when the monster is
     * hit in states 7, 8 or 9 is dropped as a Projectile.
     */
    public int ammo;
    /**
     * Boss-only countdown for state 0. The boss leaves state 0 once this reaches zero or below and
     * comboCount is under 5.
     */
    public int waitTimer;
    /**
     * Countdown for the back-off states (4 and 0) of regular monsters and for boss state 2. A new
     * value is set whenever it expires.
     */
    public int timer;
    /**
     * Direction of the current patrol leg: 0 moves right, 1 moves left, 2 moves up and 3 moves
     * down, each 2 pixels per moving tick.
     */
    public int patrolPhase;
    /**
     * Decremented each time chooseNextState or chooseAttackState picks an attack. Once it is zero
     * or below, the next pick is forced to state 4 for regular monsters or state 2 for the boss.
     */
    public int attackCooldown;
    /**
     * When true, draw keeps a detached sprite within GameScreen.arenaLeft and arenaRight.
     */
    public boolean clamped;
    /**
     * Counts ticks spent in the melee states. It is reset to 0 when the attack ends.
     */
    public int frameCount;
    /**
     * Raised whenever an attack animation is (re)started. draw lowers it when a shot hits, so each
     * shot deals damage at most once, and the movement code lowers it when the attack state ends.
     */
    public boolean attackPending;
    /**
     * Result of sprite.advance for this tick. A false value means the current animation has ended,
     * and the states use that as their cue to move on.
     */
    public boolean animating;
    /**
     * Set by draw once a state-6 shot reaches sprite tile 20.
     */
    public boolean shooting;
    /**
     * Counts ticks spent close to the target while off its row. After more than 3 such ticks, the
     * monster snaps to a fixed spot beside the target.
     */
    public int stepCount;
    /**
     * Vertical step used while backing off near a screen edge. It is set to -2 or 2, whichever
     * moves toward the farther of laneTop and laneBottom.
     */
    public int pushDir;
    /**
     * patrol subtracts 2 from this per moving tick. When it is at or below zero, a pause starts
     * and it is refilled from random.
     */
    public int idleTimer;
    /**
     * Ticks left in a patrol pause. While it is non-zero, patrol moves nothing.
     */
    public int pauseTimer;
    /**
     * Scratch value whose meaning depends on the branch: the absolute distance from mapX, targetX
     * - posX during approach, or posX - targetX while backing off. chooseNextState reads whichever
     * value was written last.
     */
    public int distance;
    /**
     * Scratch vertical offset, targetY - posY during approach and posY - targetY while backing
     * off.
     */
    public int deltaY;
    public FastRandom random;
    /**
     * In chooseAttackState, true overrides the boss's chosen attack with state 9 outside boss
     * phase 1.
     */
    public boolean flinched;

    /**
     * Sets the defaults shared by all kinds, then applies per-kind values. The boss gets health 42
     * and bumps bossPhase, kind 1 gets 5 ammo and kind 3 gets 1. Kinds 1 and 3 are always
     * aggressive, and so is kind 0 in the tutorial. Outside the tutorial, kind 0 is aggressive
     * when random.nextInt(10) is even.
     */
    public Monster(byte kind, int startX, int startY, byte animSpeed, Layer layer, byte startFrame, int lane) {
        this.aggressive = false;
        this.health = 4;
        this.attackCooldown = 5;
        this.stepCount = 0;
        this.flinched = false;
        this.waitTimer = 0;
        this.timer = 30;
        this.patrolPhase = 1;
        this.shooting = false;
        this.pushDir = 2;
        this.pauseTimer = 0;
        this.kind = kind;
        this.posX = startX;
        this.posY = startY;
        this.sprite = new TileSprite(layer);
        // Every monster starts in the approach state.
        this.state = 1;
        this.lane = lane;
        this.sprite.setFrame(startFrame);
        // Only kind 0 starts facing right; update corrects the facing on the first tick for the
        // states that track the target.
        this.facingRight = (kind == 0);
        this.random = new FastRandom();
        this.idleTimer = this.random.nextInt(60) + baseDelay;
        // Creating a boss cancels any active rage. rage is reset only if rageActive was set, but
        // rageActive is always cleared.
        if (kind == 2) {
            if (GameScreen.rageActive) {
                GameScreen.rage = 0;
            }
            GameScreen.rageActive = false;
            this.health = 42;
            ++Monster.bossPhase;
        }
        if (kind == 1) {
            this.ammo = 5;
        } else if (kind == 3) {
            this.ammo = 1;
        } else {
            this.ammo = 0;
        }
        if (kind == 1 || kind == 3) {
            this.aggressive = true;
        }
        if (kind == 0 && GameScreen.tutorialFlag) {
            this.aggressive = true;
        }
        if (kind == 0 && !GameScreen.tutorialFlag) {
            final int rnd = this.random.nextInt(10);
            if (rnd % 2 == 0) {
                this.aggressive = true;
            } else {
                this.aggressive = false;
            }
        }
    }

    /**
     * The order matters: the sprite is advanced first so that animating reflects this tick, and
     * the state machines read it. The movement step runs before the animation picker so that
     * frames match the newly chosen state. The vertical clamp runs last because patrol, edge
     * avoidance and several attack states move posY without checking the lane bounds.
     */
    public final void update(int targetX, int targetY, final int mapX, final int mapY, final boolean focused) {
        this.targetX = targetX;
        this.targetY = targetY;
        // A false result means the current animation has finished. Most states wait for this
        // before switching.
        this.animating = this.sprite.advance(GameScreen.tickTime);
        this.prevX = this.posX;
        if (this.kind != 2) {
            this.updateChase(targetX, targetY, mapX, mapY, focused);
            this.chooseAnimation();
        } else if (this.kind == 2) {
            this.updateBossAi(targetX, targetY, mapX, mapY);
            this.chooseBossAnimation();
        }
        // Final clamp: for example, with laneTop 150 a monster moved to posY 146 is put back to
        // 150. This keeps every kind inside the walkable band whatever the state logic did this
        // tick.
        if (this.posY < GameScreen.laneTop) {
            this.posY = GameScreen.laneTop;
        } else if (this.posY > GameScreen.laneBottom) {
            this.posY = GameScreen.laneBottom;
        }
    }

    /**
     * Maps the boss's state to a frame. setFrame is called only when the frame differs, so a
     * running animation is not restarted every tick. In bossPhase 1, states 0, 1, 7, 2 and 10 use
     * frames 7, 11, 10 and 12 instead of 0, 1, 8 and 6. The attack states 3, 5, 6 and 9 also raise
     * attackPending.
     */
    private void chooseBossAnimation() {
        switch (this.state) {
            case 0: {
                if (Monster.bossPhase == 1) {
                    if (this.sprite.frameIndex != 7) {
                        this.sprite.setFrame(7);
                    }
                    break;
                }
                if (this.sprite.frameIndex != 0) {
                    this.sprite.setFrame(0);
                }
                break;
            }
            case 1: {
                if (Monster.bossPhase == 1) {
                    if (this.sprite.frameIndex != 11) {
                        this.sprite.setFrame(11);
                    }
                    break;
                }
                if (this.sprite.frameIndex != 1) {
                    this.sprite.setFrame(1);
                    break;
                }
                break;
            }
            case 7: {
                if (Monster.bossPhase == 1) {
                    if (this.sprite.frameIndex != 10) {
                        this.sprite.setFrame(10);
                    }
                    break;
                }
                if (this.sprite.frameIndex != 8) {
                    this.sprite.setFrame(8);
                }
                break;
            }
            case 2:
            case 10: {
                if (Monster.bossPhase == 1) {
                    if (this.sprite.frameIndex != 12) {
                        this.sprite.setFrame(12);
                    }
                    break;
                }
                if (this.sprite.frameIndex != 6) {
                    this.sprite.setFrame(6);
                    break;
                }
                break;
            }
            case 3: {
                this.attackPending = true;
                if (this.sprite.frameIndex != 9) {
                    this.sprite.setFrame(9);
                }
                break;
            }
            case 5: {
                this.attackPending = true;
                if (this.sprite.frameIndex != 3) {
                    this.sprite.setFrame(3);
                }
                break;
            }
            case 6: {
                this.attackPending = true;
                if (this.sprite.frameIndex != 5) {
                    this.sprite.setFrame(5);
                    break;
                }
                break;
            }
            case 8: {
                // Bosses from phases before 3 leave instead of playing frame 2: state 10 moves
                // them right until they are 240 away, while a phase-3 boss plays frame 2 here.
                if (Monster.bossPhase < 3) {
                    this.state = 10;
                } else if (this.sprite.frameIndex != 2) {
                    this.sprite.setFrame(2);
                }
                break;
            }
            case 9: {
                this.attackPending = true;
                if (this.sprite.frameIndex != 4) {
                    this.sprite.setFrame(4);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Maps state and kind to a frame for regular monsters. Usually the frame is set only when it
     * differs, so the animation keeps running. In some branches the frame is also re-set when
     * animating is false, which replays it after it ends: kind 0 backing off, every shot (state 6)
     * and the melee states 2 and 3. Kinds 1 and 3 use an armed frame while they have ammo. Kind 0
     * uses separate frames depending on aggressive.
     */
    private void chooseAnimation() {
        switch (this.state) {
            case -2:
            case 0: {
                switch (this.kind) {
                    case 0: {
                        // A calm kind 0 idles on frame 15 instead of frame 0.
                        if (!this.aggressive) {
                            if (this.sprite.frameIndex != 15) {
                                this.sprite.setFrame(15);
                            }
                            break;
                        }
                        if (this.sprite.frameIndex != 0) {
                            this.sprite.setFrame(0);
                        }
                        break;
                    }
                    case 1: {
                        if (this.ammo > 0) {
                            if (this.sprite.frameIndex != 14) {
                                this.sprite.setFrame(14);
                            }
                            break;
                        }
                        if (this.sprite.frameIndex != 0) {
                            this.sprite.setFrame(0);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (this.ammo > 0) {
                            if (this.sprite.frameIndex != 6) {
                                this.sprite.setFrame(6);
                            }
                            break;
                        }
                        if (this.sprite.frameIndex != 0) {
                            this.sprite.setFrame(0);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 7: {
                switch (this.kind) {
                    case 0: {
                        // Being hit in state 7 makes a calm kind 0 aggressive for the rest of its
                        // life, which changes its idle and walk frames and how chooseNextState
                        // treats it.
                        this.aggressive = true;
                        if (this.sprite.frameIndex != 2) {
                            this.sprite.setFrame(2);
                        }
                        break;
                    }
                    case 1: {
                        if (this.sprite.frameIndex != 2) {
                            this.sprite.setFrame(2);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (this.sprite.frameIndex != 2) {
                            this.sprite.setFrame(2);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 4: {
                switch (this.kind) {
                    case 0: {
                        if (!this.aggressive) {
                            // Restarting when animating is false makes the back-off animation loop
                            // for as long as state 4 lasts.
                            if (this.sprite.frameIndex != 8 || !this.animating) {
                                this.sprite.setFrame(8);
                            }
                        } else if (this.sprite.frameIndex != 9 || !this.animating) {
                            this.sprite.setFrame(9);
                        }
                        break;
                    }
                    case 1: {
                        if (this.ammo > 0) {
                            if (this.sprite.frameIndex != 8) {
                                this.sprite.setFrame(8);
                            }
                        } else if (this.sprite.frameIndex != 9) {
                            this.sprite.setFrame(9);
                        }
                        break;
                    }
                    case 3: {
                        if (this.ammo > 0) {
                            if (this.sprite.frameIndex != 9) {
                                this.sprite.setFrame(9);
                            }
                        } else if (this.sprite.frameIndex != 13) {
                            this.sprite.setFrame(13);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 5: {
                switch (this.kind) {
                    case 0: {
                        // In state 5 the frame depends on GameScreen.knockback: 0 picks frame 2. 1
                        // picks frame 11 (12 for kind 3), but only when the player has no ammo or
                        // is not armed, otherwise the current frame stays. Any other value picks
                        // frame 6 (7 for kind 3).
                        if (GameScreen.knockback == 0) {
                            if (this.sprite.frameIndex != 2) {
                                this.sprite.setFrame(2);
                                break;
                            }
                            break;
                        } else if (GameScreen.knockback == 1) {
                            if (this.sprite.frameIndex != 11 && (GameScreen.ammo <= 0 || !GameScreen.armed)) {
                                this.sprite.setFrame(11);
                                break;
                            }
                            break;
                        } else if (this.sprite.frameIndex != 6) {
                            this.sprite.setFrame(6);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (GameScreen.knockback == 0) {
                            if (this.sprite.frameIndex != 2) {
                                this.sprite.setFrame(2);
                                break;
                            }
                            break;
                        } else if (GameScreen.knockback == 1) {
                            if (this.sprite.frameIndex != 11 && (GameScreen.ammo <= 0 || !GameScreen.armed)) {
                                this.sprite.setFrame(11);
                                break;
                            }
                            break;
                        } else if (this.sprite.frameIndex != 6) {
                            this.sprite.setFrame(6);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (GameScreen.knockback == 0) {
                            if (this.sprite.frameIndex != 2) {
                                this.sprite.setFrame(2);
                                break;
                            }
                            break;
                        } else if (GameScreen.knockback == 1) {
                            if (this.sprite.frameIndex != 12 && (GameScreen.ammo <= 0 || !GameScreen.armed)) {
                                this.sprite.setFrame(12);
                                break;
                            }
                            break;
                        } else if (this.sprite.frameIndex != 7) {
                            this.sprite.setFrame(7);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 6: {
                switch (this.kind) {
                    case 0: {
                        // Each time the shot animation ends it is replayed and attackPending is
                        // raised again, so draw can apply damage once per replay.
                        if (this.sprite.frameIndex != 13 || (this.sprite.frameIndex == 13 && !this.animating)) {
                            this.sprite.setFrame(13);
                            this.attackPending = true;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (this.sprite.frameIndex != 10 || (this.sprite.frameIndex == 10 && !this.animating)) {
                            this.sprite.setFrame(10);
                            this.attackPending = true;
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (this.sprite.frameIndex != 11 || (this.sprite.frameIndex == 11 && !this.animating)) {
                            this.sprite.setFrame(11);
                            this.attackPending = true;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 2: {
                // The melee swing is replayed only while the player is still within reach.
                // Otherwise the monster drops back to approach on frame 1. attackPending is raised
                // in both cases, and the state-2 handler in updateChase clears it when the
                // animation ends.
                if (this.sprite.frameIndex != 4 || (this.sprite.frameIndex == 4 && !this.animating)) {
                    if (this.isPlayerInReach(this.targetX, this.targetY)) {
                        this.sprite.setFrame(4);
                    } else {
                        this.state = 1;
                        this.sprite.setFrame(1);
                    }
                    this.attackPending = true;
                    break;
                }
                break;
            }
            case 3: {
                if (this.sprite.frameIndex != 5 || (this.sprite.frameIndex == 5 && !this.animating)) {
                    if (this.isPlayerInReach(this.targetX, this.targetY)) {
                        this.sprite.setFrame(5);
                    } else {
                        this.state = 1;
                        this.sprite.setFrame(1);
                    }
                    this.attackPending = true;
                    break;
                }
                break;
            }
            case 8: {
                if (this.sprite.frameIndex != 3) {
                    this.sprite.setFrame(3);
                }
                break;
            }
            case 9: {
                switch (this.kind) {
                    case 0: {
                        // As in state 7, a hit in state 9 makes kind 0 aggressive. Frame 11 or 12
                        // is shown only when the player lacks ammo or is unarmed.
                        this.aggressive = true;
                        if (this.sprite.frameIndex != 11 && (GameScreen.ammo <= 0 || !GameScreen.armed)) {
                            this.sprite.setFrame(11);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (this.sprite.frameIndex != 11 && (GameScreen.ammo <= 0 || !GameScreen.armed)) {
                            this.sprite.setFrame(11);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (this.sprite.frameIndex != 12 && (GameScreen.ammo <= 0 || !GameScreen.armed)) {
                            this.sprite.setFrame(12);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (this.kind) {
                    case 0: {
                        if (!this.aggressive) {
                            if (this.sprite.frameIndex != 7) {
                                this.sprite.setFrame(7);
                            }
                            break;
                        }
                        if (this.sprite.frameIndex != 1) {
                            this.sprite.setFrame(1);
                        }
                        break;
                    }
                    case 1: {
                        if (this.ammo > 0) {
                            if (this.sprite.frameIndex != 7) {
                                this.sprite.setFrame(7);
                            }
                            break;
                        }
                        if (this.sprite.frameIndex != 1) {
                            this.sprite.setFrame(1);
                        }
                        break;
                    }
                    case 3: {
                        if (this.ammo > 0) {
                            if (this.sprite.frameIndex != 8) {
                                this.sprite.setFrame(8);
                            }
                            break;
                        }
                        if (this.sprite.frameIndex != 1) {
                            this.sprite.setFrame(1);
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Boss state machine. State 0 waits, state 1 approaches or backs off depending on
     * GameScreen.comboCount, and chooseAttackState picks the attack once the boss lines up with
     * the target. The remaining states mostly wait for animating to turn false and then return to
     * 0 or 1. State 8 ends at -1 and state 10 walks off screen. Position changes here go to posX
     * and posY; update then clamps posY.
     */
    private void updateBossAi(final int targetX, final int targetY, final int mapX, final int mapY) {
        switch (this.state) {
            case 0: {
                this.facingRight = (this.posX < targetX);
                --this.waitTimer;
                // While comboCount is 5 or more the boss stays in state 0. It keeps facing the
                // target but never leaves the state.
                if (GameScreen.comboCount >= 5) {
                    break;
                }
                if (this.waitTimer <= 0) {
                    this.state = 1;
                }
                // Within 40 pixels horizontally the wait is cut short: the timer is zeroed, so the
                // next tick switches to state 1.
                if (Math.abs(this.posX - targetX) < 40) {
                    this.waitTimer = 0;
                    break;
                }
                break;
            }
            case 1: {
                this.facingRight = (this.posX < targetX);
                int isMoving = 0;
                this.distance = Math.abs(this.posX - mapX);
                // The boss is treated as near a screen edge when it is within 25 pixels of mapX or
                // 215 or more from it. In that case it steps 3 pixels back inward and moves off
                // the target's row before approaching again.
                if (this.distance <= 25 || this.distance >= 215) {
                    // Near the screen edge: step back inside and off the target's row
                    boolean subState = false;
                    if (this.posX - mapX <= 25) {
                        this.posX += 3;
                    } else if (this.posX - mapX >= 215) {
                        this.posX -= 3;
                    }
                    // If it is within 5 of the target's row, it sidesteps by 3, or jumps 9 the
                    // other way when the lane bound is too close. An exact row match moves 6
                    // instead.
                    if (Math.abs(this.posY - targetY) <= 5) {
                        if (this.posY - targetY < 0) {
                            if (this.posY - 3 > GameScreen.laneTop) {
                                this.posY -= 3;
                                subState = true;
                            } else {
                                this.posY += 9;
                                subState = true;
                            }
                        }
                        if (this.posY - targetY > 0 && !subState) {
                            if (this.posY + 3 < GameScreen.laneBottom) {
                                this.posY += 3;
                            } else {
                                this.posY -= 9;
                            }
                        }
                        if (this.posY - targetY == 0) {
                            if (this.posY - 6 > GameScreen.laneTop) {
                                this.posY -= 6;
                            } else {
                                this.posY += 6;
                            }
                        }
                    }
                    // Exception to the sidestep: when it is already within 40 horizontally, within
                    // 10 vertically, and on the focused lane, it snaps onto the target's row
                    // instead.
                    if (Math.abs(targetX - this.posX) < 40 && Math.abs(this.posY - targetY) < 10 && this.lane == Monster.focusLane) {
                        this.posY = targetY;
                        break;
                    }
                    break;
                } else {
                    // With comboCount at 5 or below, the boss approaches. At 6 or more it backs
                    // off (else branch).
                    if (GameScreen.comboCount <= 5) {
                        this.distance = targetX - this.posX;
                        this.deltaY = targetY - this.posY;
                        // The boss walks only when the target is 45 or more to the right while
                        // facing right, or 40 or more to the left while facing left. The step is
                        // distance / 40, with a minimum of 2 pixels. For example, distance 200
                        // steps 5, while distance 60 gives 60 / 40 = 1, so the step becomes 2.
                        if ((this.facingRight && this.distance >= 45) || (!this.facingRight && this.distance <= -40)) {
                            this.posX += ((Math.abs(this.distance / 40) < 2) ? ((this.distance < 0) ? -2 : 2) : (this.distance / 40));
                            isMoving = 1;
                        }
                        // Lined up vertically and not walking: if it is closer than 40 it backs
                        // off to exactly 39 away. For example, target 100 and posX 90 gives
                        // distance 10, so posX -= 29 and becomes 61. Target 100 and posX 110 gives
                        // distance -10, so posX += 29 and becomes 139. The sprite is repositioned
                        // at once.
                        if (Math.abs(this.deltaY) < 5 && isMoving == 0) {
                            if (Math.abs(targetX - this.posX) < 40) {
                                if (this.distance >= 0) {
                                    this.posX -= 39 - this.distance;
                                } else {
                                    this.posX += 39 - -this.distance;
                                }
                                this.facingRight = (this.posX < targetX);
                                this.sprite.setPosX(this.posX - mapX);
                                this.sprite.setPosY(this.posY - mapY);
                            }
                            this.posY = targetY;
                        } else {
                            // Vertical step is deltaY / 20, at least 1. For example, deltaY 100
                            // steps 5, while deltaY 30 steps 1. Within 2 of the row it snaps onto
                            // it.
                            this.posY += ((Math.abs(this.deltaY / 20) < 2) ? ((this.deltaY < 0) ? -1 : 1) : (this.deltaY / 20));
                            if (Math.abs(this.posY - targetY) < 2) {
                                this.posY = targetY;
                            }
                            // While close but off the row, the boss moves 4 pixels away from the
                            // target (only if it is more than 50 from the left edge) and counts
                            // the tick in stepCount.
                            if (Math.abs(this.deltaY) < 15 && Math.abs(targetX - this.posX) < 40) {
                                if (this.posX - mapX > 50) {
                                    if (this.distance >= 0) {
                                        this.posX -= 4;
                                    } else {
                                        this.posX += 4;
                                    }
                                }
                                ++this.stepCount;
                            }
                            // After more than 3 such ticks the boss stops drifting. It is placed
                            // one pixel below the target's row, at targetX - 41 when facing right
                            // or targetX + 39 otherwise, and the count restarts.
                            if (this.stepCount <= 3) {
                                isMoving = 1;
                            } else {
                                this.posY = targetY + 1;
                                if (this.facingRight) {
                                    this.posX = targetX - 40 - 1;
                                } else {
                                    this.posX = targetX + 40 - 1;
                                }
                                this.stepCount = 0;
                            }
                        }
                        // The boss stays in state 1 while moving. Only a tick with no movement
                        // lets chooseAttackState pick the next state.
                        this.state = 1;
                        if (isMoving == 0) {
                            this.chooseAttackState();
                        }
                        break;
                    } else {
                        // Backing off: within 80 the boss goes to state 2 for 40 ticks, with
                        // pushDir aimed at the farther lane bound. Otherwise it waits in state 0.
                        // Each such decision uses up one combo count.
                        if (Math.abs(targetX - this.posX) < 80) {
                            if (this.kind != 2) {
                                this.state = 4;
                            } else {
                                this.state = 2;
                            }
                            this.timer = 40;
                            if (Math.abs(this.posY - GameScreen.laneTop) > Math.abs(this.posY - GameScreen.laneBottom)) {
                                this.pushDir = -2;
                            } else {
                                this.pushDir = 2;
                            }
                        } else if (this.kind != 2) {
                            this.state = -2;
                        } else {
                            this.state = 0;
                        }
                        if (GameScreen.comboCount > 0) {
                            --GameScreen.comboCount;
                            break;
                        }
                        break;
                    }
                }
            }
            case 5: {
                if (!this.animating) {
                    this.state = 0;
                    this.attackPending = false;
                    this.frameCount = 0;
                    break;
                }
                ++this.frameCount;
                break;
            }
            case 9: {
                if (!this.animating) {
                    this.state = 0;
                    // The sprite has been moving on its own in this state, so the world position
                    // is read back from the sprite's screen position plus mapX.
                    this.posX = this.sprite.posX + mapX;
                    this.attackPending = false;
                    break;
                }
                break;
            }
            case 8: {
                if (!this.animating) {
                    this.state = -1;
                    break;
                }
                break;
            }
            // Unlike states 3 and 5, there is no break after the reset, so frameCount is
            // incremented right after being zeroed and restarts at 1.
            case 6: {
                if (!this.animating) {
                    this.state = 1;
                    this.attackPending = false;
                    this.frameCount = 0;
                }
                ++this.frameCount;
                break;
            }
            case 3: {
                if (!this.animating) {
                    this.state = 1;
                    this.attackPending = false;
                    this.frameCount = 0;
                    break;
                }
                ++this.frameCount;
                break;
            }
            // The boss slides 2 pixels per tick in its facing direction, keeping the sprite in
            // step. It loses one health point only when the animation ends.
            case 7: {
                if (this.facingRight) {
                    this.posX += 2;
                } else {
                    this.posX -= 2;
                }
                this.sprite.setPosX(this.posX - mapX);
                if (!this.animating) {
                    this.state = 0;
                    --this.health;
                    break;
                }
                break;
            }
            // dy is posY - targetY, so the vertical step pushes the boss further off the target's
            // row. For example, dy 40 moves 2 down and dy -40 moves 2 up. posX always grows by 2.
            // After timer reaches zero it waits 20 ticks in state 0 with a fresh timer of 30 and
            // cooldown of 5.
            case 2: {
                this.facingRight = (this.posX < targetX);
                final int dy = this.posY - targetY;
                this.posX += 2;
                this.posY += dy / 20;
                if (this.timer <= 0) {
                    this.timer = 30;
                    this.attackCooldown = 5;
                    this.state = 0;
                    this.waitTimer = 20;
                    break;
                }
                --this.timer;
                break;
            }
            case 10: {
                Monster.bossLeaving = true;
                this.posX += 5;
                // The boss keeps moving right 5 per tick. Once it is more than 240 pixels from the
                // target it reaches -1 and bossLeaving is cleared.
                if (Math.abs(this.posX - targetX) > 240) {
                    this.state = -1;
                    Monster.bossLeaving = false;
                    break;
                }
                break;
            }
            case 4: {
                // The boss dashes 10 per tick, toward +x when facing left and -x when facing
                // right. It ends in state 9 when it is more than 200 from the target, or within 10
                // of mapX, or more than 230 from it.
                if (Math.abs(this.posX - targetX) > 200 || Math.abs(this.posX - mapX) < 10 || Math.abs(this.posX - mapX) > 230) {
                    this.state = 9;
                    break;
                }
                if (!this.facingRight) {
                    this.posX += 10;
                    break;
                }
                this.posX -= 10;
                break;
            }
        }
    }

    /**
     * Regular-monster state machine. When not focused, state -2 and state 1 hand control to
     * patrol. When focused, state 1 approaches and then chooseNextState picks an attack. States 0
     * and 4 back off for a timed spell. The attack and hit states wait for animating to turn
     * false, then resolve ammo, health and dropped Projectiles before returning to 1 or 4.
     */
    private void updateChase(final int targetX, final int targetY, final int mapX, final int mapY, final boolean focused) {
        switch (this.state) {
            case -2: {
                // In a patrol pause: when not focused, patrol keeps running. When focused, the
                // monster resumes approaching as soon as comboCount is under 5.
                if (!focused) {
                    this.patrol(mapX, targetY);
                    break;
                }
                if (GameScreen.comboCount < 5) {
                    this.state = 1;
                    break;
                }
                break;
            }
            case 1: {
                this.facingRight = (this.posX < targetX);
                int isMoving = 0;
                this.distance = Math.abs(this.posX - mapX);
                // The same screen-edge test as the boss uses: within 25 of mapX or 215 or more
                // from it. The monster steps 3 inward and moves off the target's row.
                if (this.distance <= 25 || this.distance >= 215) {
                    // Near the screen edge: step back inside and off the target's row
                    boolean subState = false;
                    if (this.posX - mapX <= 25) {
                        this.posX += 3;
                    } else if (this.posX - mapX >= 215) {
                        this.posX -= 3;
                    }
                    if (Math.abs(this.posY - targetY) <= 5) {
                        if (this.posY - targetY < 0) {
                            if (this.posY - 3 > GameScreen.laneTop) {
                                this.posY -= 3;
                                subState = true;
                            } else {
                                this.posY += 9;
                                subState = true;
                            }
                        }
                        if (this.posY - targetY > 0 && !subState) {
                            if (this.posY + 3 < GameScreen.laneBottom) {
                                this.posY += 3;
                            } else {
                                this.posY -= 9;
                            }
                        }
                        if (this.posY - targetY == 0) {
                            if (this.posY - 6 > GameScreen.laneTop) {
                                this.posY -= 6;
                            } else {
                                this.posY += 6;
                            }
                        }
                    }
                    if (Math.abs(targetX - this.posX) < 40 && Math.abs(this.posY - targetY) < 10 && this.lane == Monster.focusLane) {
                        this.posY = targetY;
                        break;
                    }
                    break;
                } else if (focused) {
                    // High combo makes melee monsters back away. The ranged kinds keep
                    // approaching: kind 1 always, and kind 3 while it has ammo. Each decision uses
                    // up one combo count.
                    if (GameScreen.comboCount > 5 && this.kind != 1 && (this.kind != 3 || this.ammo <= 0)) {
                        if (Math.abs(targetX - this.posX) < 80) {
                            this.state = 4;
                            this.timer = 40;
                            if (Math.abs(this.posY - GameScreen.laneTop) > Math.abs(this.posY - GameScreen.laneBottom)) {
                                this.pushDir = -2;
                            } else {
                                this.pushDir = 2;
                            }
                        } else {
                            this.state = -2;
                        }
                        if (GameScreen.comboCount > 0) {
                            --GameScreen.comboCount;
                            break;
                        }
                        break;
                    } else {
                        this.distance = targetX - this.posX;
                        this.deltaY = targetY - this.posY;
                        // Ranged kinds hold back: they walk only when the target is 125 or more
                        // ahead (facing right) or 115 or more behind (facing left). They step
                        // distance / 80, with a minimum of 1. For example, distance 400 steps 5,
                        // while distance 150 gives 150 / 80 = 1, so the step is 1.
                        if (this.kind == 1 || (this.kind == 3 && this.ammo > 0)) {
                            if ((this.facingRight && this.distance >= 125) || (!this.facingRight && this.distance <= -115)) {
                                this.posX += ((Math.abs(this.distance / 80) < 2) ? ((this.distance < 0) ? -1 : 1) : (this.distance / 80));
                                isMoving = 1;
                            }
                        } else if ((this.facingRight && this.distance >= 40) || (!this.facingRight && this.distance <= -40)) {
                            this.posX += ((Math.abs(this.distance / 40) < 2) ? ((this.distance < 0) ? -2 : 2) : (this.distance / 40));
                            isMoving = 1;
                        }
                        if (Math.abs(this.deltaY) < 5 && isMoving == 0) {
                            // Too close while on the row: it backs off to exactly 39 pixels, as
                            // the boss does. For example, target 100 and posX 90 ends at 61.
                            if (Math.abs(targetX - this.posX) < 40) {
                                if (this.distance >= 0) {
                                    this.posX -= 39 - this.distance;
                                } else {
                                    this.posX += 39 - -this.distance;
                                }
                                this.facingRight = (this.posX < targetX);
                                this.sprite.setPosX(this.posX - mapX);
                                this.sprite.setPosY(this.posY - mapY);
                            }
                            this.posY = targetY;
                        } else {
                            // The vertical step is skipped only for a kind 3 with no ammo that is
                            // 60 or more away horizontally. Every other combination always moves
                            // toward the target's row.
                            if ((this.kind == 0 && Math.abs(this.distance) < 60) || (this.kind == 1 && Math.abs(this.distance) < 120) || this.kind != 3 || this.ammo != 0 || Math.abs(this.distance) < 60) {
                                this.posY += ((Math.abs(this.deltaY / 20) < 2) ? ((this.deltaY < 0) ? -1 : 1) : (this.deltaY / 20));
                            }
                            // Unlike the boss, the monster counts a close tick only when it is
                            // within 20 horizontally. It backs away 4 only if it is more than 50
                            // from the left edge.
                            if (Math.abs(this.deltaY) < 15 && Math.abs(targetX - this.posX) < 40) {
                                if (Math.abs(targetX - this.posX) < 20) {
                                    if (this.posX - mapX > 50) {
                                        if (this.distance >= 0) {
                                            this.posX -= 4;
                                        } else {
                                            this.posX += 4;
                                        }
                                    }
                                    ++this.stepCount;
                                }
                            }
                            // After more than 3 close ticks it snaps one pixel below the target's
                            // row, at targetX - 41 (facing right) or targetX + 39, and the count
                            // restarts.
                            if (this.stepCount <= 3) {
                                isMoving = 1;
                            } else {
                                this.posY = targetY + 1;
                                if (this.facingRight) {
                                    this.posX = targetX - 40 - 1;
                                } else {
                                    this.posX = targetX + 40 - 1;
                                }
                                this.stepCount = 0;
                            }
                        }
                        this.state = 1;
                        // Only a tick with no movement lets chooseNextState pick the attack.
                        // Otherwise the monster keeps approaching.
                        if (isMoving == 0) {
                            this.chooseNextState(focused);
                            break;
                        }
                        break;
                    }
                } else {
                    this.patrol(mapX, targetY);
                    break;
                }
            }
            case 5: {
                // Once this animation finishes, the monster reaches -1 and leaves the update
                // logic.
                if (!this.animating) {
                    this.state = -1;
                    break;
                }
                break;
            }
            // Backing off. distance is posX - targetX here, so adding its sign moves away from the
            // target. For kinds other than 1 the step is always 1 pixel. Near a screen edge they
            // move vertically by pushDir instead.
            case 4:
            case 0: {
                this.facingRight = (this.posX < targetX);
                if (!focused) {
                    this.state = 1;
                    break;
                }
                this.distance = this.posX - targetX;
                this.deltaY = this.posY - targetY;
                if (this.kind != 1) {
                    if (this.posX - mapX <= 25 || this.posX - mapX >= 215) {
                        this.posY += this.pushDir;
                    } else {
                        this.posX += ((Math.abs(this.distance / 40) <= 0) ? ((this.distance < 0) ? -1 : 1) : ((this.distance < 0) ? -1 : 1));
                    }
                } else if (this.posX - mapX <= 25 || this.posX - mapX >= 215) {
                    if (this.facingRight) {
                        this.posY -= 2;
                    } else {
                        this.posY += 2;
                    }
                } else {
                    // Kind 1 retreats faster the further it already is: distance / 40, at least 1.
                    // For example, distance 120 steps 3 and distance 30 steps 1.
                    this.posX += ((Math.abs(this.distance / 40) <= 0) ? ((this.distance < 0) ? -1 : 1) : (this.distance / 40));
                }
                // When the timer expires, the monster returns to approach with fresh random values
                // for timer and attackCooldown.
                if (this.timer <= 0) {
                    this.timer = this.random.nextInt(30) + 10;
                    this.attackCooldown = this.random.nextInt(10) + 6;
                    this.state = 1;
                } else {
                    --this.timer;
                }
                if (!this.isPlayerInReach(targetX, targetY)) {
                    break;
                }
                // A kind 1 within reach whose signed distance is under 35 and which is 25 to 215
                // from mapX shoots (state 6) instead of consulting chooseNextState.
                if (this.distance < 35 && this.posX - mapX >= 25 && this.posX - mapX <= 215 && this.kind == 1) {
                    this.state = 6;
                    break;
                }
                this.chooseNextState(focused);
                break;
            }
            case 3: {
                if (!this.animating) {
                    if (this.isPlayerInReach(targetX, targetY)) {
                        this.chooseNextState(focused);
                    } else {
                        this.state = 1;
                    }
                    this.frameCount = 0;
                    this.attackPending = false;
                    break;
                }
                ++this.frameCount;
                break;
            }
            case 6: {
                if (!this.animating) {
                    // Only the frame-11 shot empties kind 3's ammo. For kind 1, each shot costs
                    // one round and the last one turns it into kind 0, which changes both its
                    // frames and its melee choices.
                    if (this.kind == 3 && this.sprite.frameIndex == 11) {
                        this.ammo = 0;
                    }
                    if (this.kind == 1) {
                        --this.ammo;
                        if (this.ammo == 0) {
                            this.kind = 0;
                        }
                    }
                    this.state = 4;
                    this.attackPending = false;
                    break;
                }
                break;
            }
            case 9: {
                if (!this.animating) {
                    // The sprite moved independently during the hit, so posX is rebuilt from it.
                    // Any remaining ammo drops as one Projectile 10 above the monster. It is first
                    // nudged 5 pixels away from whichever lane bound is within 25.
                    this.posX = this.sprite.posX + mapX;
                    this.state = 1;
                    --this.health;
                    if (this.ammo > 0) {
                        if (this.posY > GameScreen.laneBottom - 25) {
                            this.posY -= 5;
                        }
                        if (this.posY <= GameScreen.laneTop + 25) {
                            this.posY += 5;
                        }
                        GameScreen.pickups.addElement(new Projectile(this.ammo, this.posX, this.posY - 10));
                    }
                    this.ammo = 0;
                    break;
                }
                break;
            }
            case 8: {
                if (!this.animating) {
                    this.state = 1;
                    // health was just reduced, so the monster counterattacks only if at least 4
                    // points remain. For example, a regular monster starting at 4 drops to 3 and
                    // backs off in state 4. Kind 1 becomes kind 0 and drops its ammo before this
                    // choice, so it takes the kind 0 branch.
                    --this.health;
                    if (this.kind == 1) {
                        this.kind = 0;
                        if (this.ammo > 0) {
                            if (this.posY > GameScreen.laneBottom - 25) {
                                this.posY -= 5;
                            }
                            if (this.posY <= GameScreen.laneTop + 25) {
                                this.posY += 5;
                            }
                            GameScreen.pickups.addElement(new Projectile(this.ammo, this.posX, this.posY - 10));
                        }
                        this.ammo = 0;
                    }
                    if (this.health >= 4) {
                        switch (this.kind) {
                            case 3: {
                                this.state = (byte) GameScreen.randomBetween(1, 3);
                                break;
                            }
                            case 0: {
                                if (this.aggressive) {
                                    this.state = (byte) GameScreen.randomBetween(1, 3);
                                    break;
                                }
                                this.state = 6;
                                break;
                            }
                            case 1: {
                                this.state = 6;
                                break;
                            }
                        }
                        break;
                    }
                    this.state = 4;
                    break;
                }
                break;
            }
            case 7: {
                // Both coordinates are taken back from the sprite. When the monster is in an arena
                // and ended up outside it, a dropped Projectile is placed 20 pixels inside the
                // bound it crossed, so the pickup stays inside arenaLeft..arenaRight.
                if (!this.animating) {
                    this.state = 4;
                    this.posX = this.sprite.posX + mapX;
                    this.posY = this.sprite.posY + mapY;
                    if (this.kind == 1) {
                        this.kind = 0;
                        if (this.ammo > 0) {
                            if (this.posY > GameScreen.laneBottom - 25) {
                                this.posY -= 5;
                            }
                            if (this.posY <= GameScreen.laneTop + 25) {
                                this.posY += 5;
                            }
                            if (GameScreen.inArena && (this.posX < GameScreen.arenaLeft || this.posX > GameScreen.arenaRight)) {
                                if (this.posX < GameScreen.arenaLeft) {
                                    GameScreen.pickups.addElement(new Projectile(this.ammo, GameScreen.arenaLeft + 20, this.posY - 10));
                                } else if (this.posX > GameScreen.arenaRight) {
                                    GameScreen.pickups.addElement(new Projectile(this.ammo, GameScreen.arenaRight - 20, this.posY - 10));
                                }
                            } else {
                                GameScreen.pickups.addElement(new Projectile(this.ammo, this.posX, this.posY - 10));
                            }
                        }
                        this.ammo = 0;
                    }
                    --this.health;
                    break;
                }
                break;
            }
            case 10: {
                if (!this.animating) {
                    // Only frame 14 empties kind 3's ammo here. The monster then returns to
                    // approach.
                    if (this.kind == 3 && this.sprite.frameIndex == 14) {
                        this.ammo = 0;
                    }
                    this.state = 1;
                    this.attackPending = false;
                    break;
                }
                break;
            }
            case 2: {
                if (!this.animating) {
                    // When a melee swing ends with the player still in reach, chooseNextState
                    // picks the next move. Otherwise the monster goes back to approach, and both
                    // counters reset.
                    if (this.isPlayerInReach(targetX, targetY)) {
                        this.chooseNextState(focused);
                    } else {
                        this.state = 1;
                    }
                    this.frameCount = 0;
                    this.attackPending = false;
                    break;
                }
                ++this.frameCount;
                break;
            }
        }
    }

    /**
     * The monster is in reach when it is strictly under 40 pixels away horizontally and at most 5
     * pixels off vertically. For example, offsets (39, 5) are in reach, while (40, 0) and (10, 6)
     * are not.
     */
    private boolean isPlayerInReach(final int targetX, final int targetY) {
        return Math.abs(targetX - this.posX) < 40 && Math.abs(targetY - this.posY) <= 5;
    }

    // Returns the smaller of bestDistance and this monster's distance on the same row, remembering its lane
    public final int findNearestTarget(final int targetX, final int targetY, final int bestDistance) {
        int best = bestDistance;
        // The comparison uses <=, so on a tie the later monster checked takes focusLane. Monsters
        // more than 5 pixels off the target's row are never considered.
        if (Math.abs(this.posY - targetY) <= 5 && Math.abs(this.posX - targetX) <= best) {
            Monster.focusLane = this.lane;
            best = Math.abs(this.posX - targetX);
        }
        return best;
    }

    /**
     * Idle wandering for an unfocused monster. Each idle spell ends in a pause (state -2) of
     * random length. While this monster's lane is focused and comboCount is under 5, any pause is
     * cancelled and the monster approaches. When not paused, it walks a rectangle 2 pixels per
     * tick, turning at fixed margins that depend on lane. Lane 0 cycles right, left, down, up;
     * lane 1 cycles right, up, down, left.
     */
    private void patrol(final int mapX, final int targetY) {
        if (this.idleTimer <= 0) {
            this.pauseTimer = this.random.nextInt(50) + 20;
            this.idleTimer = this.random.nextInt(30) + 60;
            this.state = -2;
        }
        // The focused lane with a low combo breaks the pause at once, and the monster switches to
        // approach.
        if (Monster.focusLane == this.lane && this.pauseTimer > 0 && GameScreen.comboCount < 5) {
            this.pauseTimer = 0;
            this.state = 1;
        }
        if (this.pauseTimer > 0) {
            --this.pauseTimer;
        }
        // The last tick of a pause ends state -2 even without focus. Because of the early return
        // below, that tick still does no movement.
        if (this.pauseTimer == 1 && this.state == -2) {
            this.state = 1;
        }
        if (this.pauseTimer != 0) {
            return;
        }
        this.idleTimer -= 2;
        switch (this.patrolPhase) {
            case 0: {
                if (Math.abs(this.posY - targetY) > 5) {
                    // The right-hand turn point is mapX + 213 for lanes 0 and 1, and mapX + 200
                    // otherwise. The 2-pixel step below still applies on the tick the phase
                    // changes.
                    if ((this.lane == 0 || this.lane == 1) ? (this.posX >= 240 + mapX - 25 - 2) : (this.posX >= 240 + mapX - 40)) {
                        if (this.lane == 2) {
                            this.patrolPhase = 1;
                        } else if (this.lane == 3) {
                            this.patrolPhase = 2;
                        } else if (this.lane == 0) {
                            this.patrolPhase = 1;
                        } else if (this.lane == 1) {
                            this.patrolPhase = 2;
                        }
                    }
                    this.posX += 2;
                    break;
                }
                // When the monster sits within 5 of the target's row, it is pushed further off the
                // row instead of walking. The offset doubles each tick: posY 103 with targetY 100
                // becomes 106.
                this.posY += this.posY - targetY;
                break;
            }
            case 1: {
                if (Math.abs(this.posY - targetY) > 5) {
                    // The left-hand turn point is mapX + 26 for lanes 0 and 1, and mapX + 40
                    // otherwise.
                    if ((this.lane == 0 || this.lane == 1) ? (this.posX <= mapX + 25 + 1) : (this.posX <= mapX + 40)) {
                        if (this.lane == 2) {
                            this.patrolPhase = 3;
                        } else if (this.lane == 0) {
                            this.patrolPhase = 3;
                        } else {
                            this.patrolPhase = 0;
                        }
                    }
                    this.posX -= 2;
                    break;
                }
                this.posY += this.posY - targetY;
                break;
            }
            case 2: {
                // Upward legs stop at laneTop for lanes 0 and 1, and at laneTop + 20 otherwise.
                if ((this.lane == 0 || this.lane == 1) ? (this.posY <= GameScreen.laneTop) : (this.posY <= GameScreen.laneTop + 20)) {
                    if (this.lane == 2) {
                        this.patrolPhase = 0;
                    } else if (this.lane == 0) {
                        this.patrolPhase = 0;
                    } else {
                        this.patrolPhase = 3;
                    }
                }
                this.posY -= 2;
                break;
            }
            case 3: {
                // Downward legs stop at posY 260 for lanes 0 and 1, and at 240 otherwise. update
                // then clamps posY to laneBottom.
                if ((this.lane == 0 || this.lane == 1) ? (this.posY >= 260) : (this.posY >= 240)) {
                    if (this.lane == 2) {
                        this.patrolPhase = 2;
                    } else if (this.lane == 0) {
                        this.patrolPhase = 2;
                    } else {
                        this.patrolPhase = 1;
                    }
                }
                this.posY += 2;
                break;
            }
        }
    }

    /**
     * Picks the next state for a regular monster once it has lined up with the target. While it
     * has ammo: kind 3 always shoots. Kind 1 shoots when |distance| is 35 or more, or when signed
     * distance is under 20, so it backs off (state 4) only for distance 20 to 34. Without ammo it
     * picks randomBetween(1, 3), except that a calm kind 0 shoots (state 6) and an aggressive kind
     * 0 in the tutorial just approaches. An exhausted attackCooldown then forces state 4.
     */
    private void chooseNextState(final boolean focused) {
        if (!focused) {
            this.state = 1;
        } else if (this.ammo > 0) {
            if (this.kind == 1 && Math.abs(this.distance) >= 35) {
                this.state = 6;
            } else if (this.kind == 3) {
                this.state = 6;
            } else if (this.kind == 1 && this.distance < 20) {
                this.state = 6;
            } else {
                this.state = 4;
            }
        } else {
            switch (this.kind) {
                case 3: {
                    this.state = (byte) GameScreen.randomBetween(1, 3);
                    break;
                }
                case 0: {
                    if (this.aggressive) {
                        if (GameScreen.tutorialFlag) {
                            this.state = 1;
                        } else {
                            this.state = (byte) GameScreen.randomBetween(1, 3);
                        }
                    } else {
                        this.state = 6;
                    }
                    break;
                }
                case 1: {
                    this.state = (byte) GameScreen.randomBetween(1, 3);
                    break;
                }
            }
            if (this.attackCooldown <= 0) {
                this.state = 4;
            } else {
                --this.attackCooldown;
            }
            // A chosen melee state gets its first tick counted here.
            if (this.state == 2 || this.state == 3) {
                ++this.frameCount;
            }
        }
    }

    /**
     * Picks the boss's move once it is lined up with the target. While GameScreen.currentState is
     * one of the listed values, the boss only waits (state 0). An exhausted cooldown sends it into
     * the state-2 slide. Otherwise phase 1 uses state 3, phase 2 uses randomBetween(4, 5) and
     * phase 3 uses randomBetween(4, 6). Any other phase leaves state at 1, and the cooldown still
     * drops by one.
     */
    private void chooseAttackState() {
        if (GameScreen.currentState == 29 || GameScreen.currentState == 19 || GameScreen.currentState == 18 || GameScreen.currentState == 30 || GameScreen.currentState == 28) {
            this.state = 0;
        } else if (this.attackCooldown <= 0) {
            this.state = 2;
        } else {
            switch (Monster.bossPhase) {
                case 1: {
                    this.state = 3;
                    break;
                }
                case 2: {
                    this.state = (byte) GameScreen.randomBetween(4, 5);
                    break;
                }
                case 3: {
                    this.state = (byte) GameScreen.randomBetween(4, 6);
                    break;
                }
            }
            if (Monster.bossPhase != 1 && this.flinched) {
                this.state = 9;
            }
            --this.attackCooldown;
        }
    }

    /**
     * Positions and paints the sprite, then the health bar, then any shot. For regular monsters in
     * state 6 on tile 20, a horizontal line is drawn 60 pixels above posY, starting 24 pixels in
     * front of the monster. When the player is on the row, it ends at GameScreen.currentX and
     * applies one hit. Otherwise it runs to screen x 240 or 0.
     */
    public final void draw(final Graphics graphics, final int mapX, final int mapY) {
        // In the hit and finished states the sprite is detached from posX. It is shifted by
        // GameScreen.scrollDelta (except in state 9) so that it stays put on the map, and it is
        // kept within the arena when clamped is set. In every other state the sprite follows posX
        // and posY exactly.
        if (this.state == 7 || this.state == 9 || this.state == 5 || this.state == 8 || this.state == -1) {
            if (this.state != 9) {
                this.sprite.setPosX(this.sprite.posX + GameScreen.scrollDelta);
            }
            if (this.clamped) {
                if (mapX + this.sprite.posX < GameScreen.arenaLeft) {
                    this.sprite.setPosX(GameScreen.arenaLeft - mapX);
                }
                if (mapX + this.sprite.posX > GameScreen.arenaRight) {
                    this.sprite.setPosX(GameScreen.arenaRight - mapX);
                }
            }
        } else {
            this.sprite.setPosX(this.posX - mapX);
            this.sprite.setPosY(this.posY - mapY);
        }
        if (!this.facingRight) {
            this.sprite.setFlags(0);
        } else {
            this.sprite.setFlags(2);
        }
        this.sprite.paintSprite(graphics);
        if (!GameScreen.tutorialFlag && this.kind != 2) {
            this.drawHealthBar(graphics, mapX, mapY);
        }
        // 16777215 is 0xFFFFFF, white in the RGB value MIDP's setColor takes.
        graphics.setColor(16777215);
        if (this.kind == 2) {
            return;
        }
        if (this.state == 6 && this.sprite.getTileIndex() == 20) {
            this.shooting = true;
            // After the hit is applied, attackPending is false, so the line keeps ending at the
            // player even if the player leaves the row.
            if (Math.abs(this.posY - this.targetY) < 5 || !this.attackPending) {
                if (this.facingRight) {
                    GameEngine.drawClippedLine(graphics, this.posX - mapX + 24, this.posY - 60, GameScreen.currentX, this.posY - 60);
                } else {
                    GameEngine.drawClippedLine(graphics, this.posX - mapX - 24, this.posY - 60, GameScreen.currentX, this.posY - 60);
                }
                // One hit per shot: 4 damage, the player is turned to face the monster and pushed
                // 10 pixels away from it, and GameScreen.currentState is set to -1. Below 5 health
                // the player shows frame 8 and is marked down. For example, 8 health drops to 4,
                // giving frame 8 and down. Otherwise frame 7 is shown.
                if (this.attackPending && !GameScreen.playerDown) {
                    this.attackPending = false;
                    GameScreen.currentState = -1;
                    GameScreen.health -= 4;
                    if (GameScreen.health <= 0) {
                        GameScreen.playerDown = true;
                    }
                    GameScreen.facingRight = !this.facingRight;
                    if (GameScreen.facingRight) {
                        GameScreen.currentX -= 10;
                    } else {
                        GameScreen.currentX += 10;
                    }
                    if (GameScreen.health < 5) {
                        GameScreen.player.setFrame(8);
                        GameScreen.playerDown = true;
                    } else {
                        GameScreen.player.setFrame(7);
                    }
                }
            } else {
                if (this.facingRight) {
                    GameEngine.drawClippedLine(graphics, this.posX - mapX + 24, this.posY - 60, 240, this.posY - 60);
                } else {
                    GameEngine.drawClippedLine(graphics, this.posX - mapX - 24, this.posY - 60, 0, this.posY - 60);
                }
            }
        }
    }

    /**
     * The bar is hidden in states 5, 7, 9 and -1. It is 32x4 pixels, placed 20 pixels left of posX
     * and 10 pixels above the sprite's height. A black background sits under a red fill of 8 *
     * health pixels (health 4 fills it, health 2 fills 16), and a white outline goes on top.
     */
    private void drawHealthBar(final Graphics g, final int mapX, final int mapY) {
        if (this.state != 5 && this.state != 7 && this.state != 9 && this.state != -1) {
            g.setColor(0);
            g.fillRect(this.posX - mapX - 20, this.posY - mapY - this.sprite.getHeight(0) - 10, 32, 4);
            g.setColor(16711680);
            g.fillRect(this.posX - mapX - 20, this.posY - mapY - this.sprite.getHeight(0) - 10, 8 * this.health, 4);
            g.setColor(16777215);
            GameEngine.drawRect(g, this.posX - mapX - 20, this.posY - mapY - this.sprite.getHeight(0) - 10, 32, 4);
        }
    }

    static {
        Monster.focusLane = 0;
        Monster.bossLeaving = false;
    }
}
