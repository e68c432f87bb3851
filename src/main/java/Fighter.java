/*
 * Holds one fighter's state and turns its script into motion, timing and hits. prepare indexes the
 * script: actions maps a slot to its record and offsets gives where each record's three parts
 * start in data. setAction loads a record's motion and properties, and every later choice goes
 * through it. idle, react, pauseTick and celebrate each produce held and pressed key bits for
 * control, which picks the next action. step runs the current record's events on their frame,
 * moves and lands the fighter, counts the timers down and starts the record's next slot when the
 * duration runs out. checkHit sets damage, guarding and knock-downs, sharing state with GameCanvas
 * through its static fields.
 */
import javax.microedition.lcdui.Image;

/*
 * One of the two fighters of a round. Its profile (header, params, pairs, stats) and script
 * (script, data) are filled by GameCanvas from PROFILE.pak and SCRIPT.pak; its look is the
 * animation set that animPlayer plays.
 *
 * A script record is four shorts: slot << 8 | animation, then the lengths of its three parts in
 * data: the motion (vx, vy), the events (frame, kind, argument triples) and the properties
 * (duration, next slot, hit type, power cost, flags). actions[slot] is the record of a slot.
 */
public class Fighter {

    /** Record flags. */
    static final int BUSY = 1, AIRBORNE = 2, GUARD = 4, CROUCH = 8, DOWN = 16, LOOP = 32;
    /** The slots GameCanvas and the moves use. */
    static final int STAND = 0, GET_UP = 1, WALK = 2, WALK_BACK = 3, CROUCHING = 4, KNOCKED_DOWN = 5, JUMP = 6,
            CROUCH_GUARD = 8, STAGGER = 9, CROUCH_PUNCH = 10, JUMP_KICK = 11, FIREBALL = 12, SUPER = 13,
            ULTIMATE = 14, THROW = 15, HELD = 16, WIN = 17, LYING = 18, PUNCH = 19, KICK = 20, TIME_OVER = 21;
    /** Key bits, as GameCanvas.keyCodeToMask gives them. */
    static final int UP = 0x201, DOWN_KEY = 0x8002, LEFT = 0x804, RIGHT = 0x2008, FIRE = 0x1010, KEY1 = 0x100,
            KEY3 = 0x400, KEY0 = 0x20000;
    /**
     * The y of a standing fighter; a jump ends when posY comes back down to it, and throws need
     * the foe at exactly this height.
     */
    static final int FLOOR = 181;

    public AnimPlayer animPlayer = new AnimPlayer();
    public int posX;
    public int posY = FLOOR;
    public boolean facingRight = true;
    public Fighter opponent;
    public int playerIndex;
    public boolean isCpu;
    /** The tutorial's opponent makes moves only while enabled. */
    public boolean enabled = true;
    public int health = 100;
    public int power;
    /** The computer's skill for this stage, 0 to 100. */
    public int meter;
    /** 1 won the round, 2 lost by knock-out, 3 lost on time; set by GameCanvas. */
    public int rank;
    /** Hits landed in a row while the foe stayed stunned. */
    public int hitCount;
    /** Hits landed out of attacks made, in per cent. */
    public int percent;
    /** 2: attacks clashed or were guarded, push back. */
    public int state;
    /** -1, or 0 while this fighter's strong move stops the other one. */
    public int moveState = -1;
    /**
     * When not 0, react's retreat chance applies even with the foe far away.
     */
    public int threatened;
    public int deflected;
    /**
     * Index of this fighter's live sprite slot in GameCanvas.flags2, or -1; step sets it back to
     * -1 once that slot's flag reads 0, so only one fireball is out at a time.
     */
    public int projectileState;
    public int projectileSlot = -1;
    /** Frames held by a throw. */
    public int actionTimer;
    /** Frames of stun left after a knock-down, -1 when none. */
    public int stunTimer = -1;
    /** Frames left of an action's own motion. */
    public int moveTimer;
    /** Frames before the next attack may start. */
    public int attackTimer;
    /** Frames left in which a further hit counts as a combo. */
    public int comboCount;
    /** Frames in the air. */
    public int jumpTimer;
    /** Frames of hit stun left. */
    public int hitTimer;
    /** Frames before the computer decides again. */
    public int chargeTimer;
    /** Frames of guard stun left. */
    public int guardTimer;
    /** Push-back speed, fading to 0. */
    public int recoil;
    /** The latest new key presses, index 0 the newest. */
    public int[] motion = new int[4];
    /** Bit 0x40: hit by a projectile; bit 1 << 16: lying on the floor. */
    public int flags;
    public Image image;
    public Image hitImage;
    /**
     * header[0] and header[1] are the walk speeds forward and back; header[2] and header[3] are
     * the jump's upward and sideways speeds.
     */
    public byte[] header;
    /**
     * params[0] and params[2] are power gained for dealing and for taking a hit, params[1] is
     * bonus damage and params[3] is power gained by guarding.
     */
    public byte[] params;
    /**
     * pairs[0] is the projectile's offset, pairs[1] the guard spark's, pairs[2] the thrown foe's,
     * and pairs[3][0] the dash speed of event 7.
     */
    public byte[][] pairs;
    /**
     * stats[0] is gravity, stats[1] hit stun and combo window, stats[2] knock-down stun, stats[4]
     * throw damage, stats[6] to stats[11] the computer's and the throw's tuning, stats[12] bonus
     * damage of 100-cost moves.
     */
    public byte[] stats;
    public short[][] script;
    public byte[] data;
    /**
     * Record index for each of 32 slots. A slot no record names stays 0, so in() of it is true
     * while record 0 runs.
     */
    public int[] actions;
    /**
     * The running record's index, not its animation number; -1 until step starts STAND.
     */
    public int currentAnim = -1;

    /**
     * The script array that actions and offsets were built from; prepare rebuilds only when script
     * is replaced by another array.
     */
    private short[][] actionsOf;
    private int[] offsets;
    /**
     * At 3, idle ignores the keys and records no key presses.
     */
    private int mode;
    private boolean active;
    private int vx, vy;
    /**
     * Frames since setAction; runEvents fires events whose frame byte equals it, and step ends the
     * record when it reaches duration.
     */
    private int tick;
    private int duration, next, hitType, cost, recordFlags;
    /**
     * Set when this fighter's own body attack connects, so one action hits once; setAction clears
     * it.
     */
    private boolean landed;
    private int attacks, hits;
    /**
     * Keys the computer keeps holding between decisions.
     */
    private int cpuHeld;
    private boolean throwForward;
    /** Frames left to finish a special move's input after 0. */
    private int specialTimer;
    /**
     * Set by checkHit: frames left and the point where drawSpark shows the spark.
     */
    private int sparkTimer, sparkX, sparkY;

    public void setMode(int m) {
        mode = m;
    }

    /** Ready to fight at a round's start, or stopped at its end. */
    public void setActive(boolean b) {
        active = b;
        // A fighter stopped at a round's end gives back a sprite slot it still owns.
        if (!b && projectileSlot >= 0 && GameCanvas.flags2[projectileSlot] != 0) {
            GameCanvas.releaseSprite(this);
        }
        if (b) {
            rank = 0;
            state = 0;
            moveState = -1;
            stunTimer = -1;
            hitCount = 0;
            projectileSlot = -1;
            projectileState = 0;
            // Every timer starts at 0 except stunTimer, whose idle value is -1.
            actionTimer = moveTimer = attackTimer = comboCount = jumpTimer = hitTimer = guardTimer = recoil = specialTimer = 0;
            chargeTimer = 0;
            attacks = hits = percent = 0;
            flags = 0;
            vx = vy = 0;
            for (int i = 0; i < motion.length; i++) {
                motion[i] = 0;
            }
        }
    }

    private void prepare() {
        if (actionsOf == script && actions != null) {
            return;
        }
        actionsOf = script;
        // Slot numbers are masked to 5 bits below, so 32 entries always suffice; if two records
        // name one slot, the later wins.
        actions = new int[32];
        offsets = new int[script.length];
        int offset = 0;
        // Offsets run through the part lengths: records with lengths 2, 3, 5 and 0, 6, 5 start at
        // 0 and 10.
        for (int r = 0; r < script.length; r++) {
            offsets[r] = offset;
            offset += script[r][1] + script[r][2] + script[r][3];
            actions[(script[r][0] >> 8) & 31] = r;
        }
    }

    /** Starts script record `record`: its animation, motion and properties. */
    public void setAction(int record) {
        if (script == null) {
            return;
        }
        prepare();
        // prepare runs first so that actions exists even when the record is rejected.
        if (record < 0 || record >= script.length) {
            return;
        }
        // Ends the backdrop that this fighter's event 5 started once it moves on.
        if (GameCanvas.backdropIndex == playerIndex && moveState == 0) {
            GameCanvas.backdropIndex = -1;
        }
        moveState = -1;
        currentAnim = record;
        tick = 0;
        landed = false;
        short[] rec = script[record];
        int o = offsets[record];
        vx = vy = 0;
        // A motion part shorter than two bytes leaves the record still; vx is stored facing right
        // and is mirrored here.
        if (rec[1] >= 2) {
            vx = data[o] * (facingRight ? 1 : -1);
            vy = data[o + 1];
        }
        // Skips the events part to reach the five property bytes.
        o += rec[1] + rec[2];
        // Read unsigned, 0 to 255; a duration of 0 never ends by time in step.
        duration = data[o] & 0xff;
        next = data[o + 1];
        hitType = data[o + 2];
        cost = data[o + 3] & 0xff;
        recordFlags = data[o + 4];
        // On the ground the record's vx moves the fighter for 6 frames only; airborne records use
        // vx every frame in step instead.
        moveTimer = vx != 0 && (recordFlags & AIRBORNE) == 0 ? 6 : 0;
        // Bit 16 of flags follows the record's DOWN flag.
        flags = (recordFlags & DOWN) != 0 ? flags | 1 << 16 : flags & ~(1 << 16);
        animPlayer.setAnimation(rec[0] & 0xff);
        animPlayer.looping = (recordFlags & LOOP) != 0;
        // The move's cost is paid as it starts.
        if (cost > 0) {
            power -= cost;
            GameCanvas.dirtyMask |= 4 << playerIndex;
        }
        // Counted for percent: every attacking record started, landed or not.
        if (hitType > 0) {
            attacks++;
        }
    }

    private boolean in(int slot) {
        return actions != null && currentAnim == actions[slot];
    }

    private void change(int slot) {
        // Does nothing when the slot already runs, so walking or standing is not restarted on each
        // frame.
        if (!in(slot)) {
            setAction(actions[slot]);
        }
    }

    private boolean down() {
        return (recordFlags & DOWN) != 0;
    }

    private boolean canAct() {
        // Free only when no busy or airborne record runs and hit, guard and stun timers have all
        // run out.
        return active && script != null && (recordFlags & (BUSY | AIRBORNE)) == 0 && hitTimer <= 0 && guardTimer <= 0
                && stunTimer <= 0;
    }

    /** The player's keys choose what this fighter does. */
    public void idle() {
        if (mode == 3) {
            return;
        }
        int held = GameCanvas.pressedKeys;
        // Only keys not held last frame count as new: held RIGHT|FIRE (0x3018) after RIGHT
        // (0x2008) gives FIRE (0x1010).
        int pressed = held & ~GameCanvas.lastHeld;
        if (pressed != 0) {
            // Shifts the history one place; the oldest press is dropped.
            for (int i = motion.length - 1; i > 0; i--) {
                motion[i] = motion[i - 1];
            }
            motion[0] = pressed;
        }
        control(held, pressed);
    }

    /** Chooses a move from held and newly pressed keys. */
    private void control(int held, int pressed) {
        // 0 only arms a special for 12 frames of step, and works even while inactive or stunned.
        if ((pressed & KEY0) != 0) {
            specialTimer = 12;
            return;
        }
        if (!active || script == null) {
            return;
        }
        prepare();
        // A kick in the air replaces the jump but keeps its path, since setAction zeroes vx and
        // vy.
        if ((recordFlags & AIRBORNE) != 0 && in(JUMP) && (pressed & (FIRE | KEY1)) != 0) {
            int keepX = vx, keepY = vy;
            setAction(actions[JUMP_KICK]);
            vx = keepX;
            vy = keepY;
            return;
        }
        if (!canAct()) {
            return;
        }
        int forward = facingRight ? RIGHT : LEFT;
        int back = facingRight ? LEFT : RIGHT;
        // 0 then an attack key within 12 frames starts a special; if power or a live projectile
        // rules it out, the timer is spent and the key falls through to a normal attack, e.g. 0
        // then 1 with 30 power gives a kick.
        if (specialTimer > 0 && (pressed & (FIRE | KEY1 | KEY3)) != 0) {
            specialTimer = 0;
            if ((pressed & FIRE) != 0 && projectileSlot < 0) {
                setAction(actions[FIREBALL]);
                return;
            }
            if ((pressed & KEY1) != 0 && power >= 50) {
                setAction(actions[SUPER]);
                return;
            }
            if ((pressed & KEY3) != 0 && power >= 100) {
                setAction(actions[ULTIMATE]);
                return;
            }
        }
        // Checked in order: punch, kick, throw, jump, crouch, walk back, walk, stand; the first
        // match wins.
        if (attackTimer <= 0 && (pressed & FIRE) != 0) {
            setAction(actions[(recordFlags & CROUCH) != 0 ? CROUCH_PUNCH : PUNCH]);
        } else if (attackTimer <= 0 && (pressed & KEY1) != 0) {
            setAction(actions[KICK]);
        } else if (attackTimer <= 0 && (pressed & KEY3) != 0 && Math.abs(opponent.posX - posX) <= stats[9]
                && opponent.posY == FLOOR && !opponent.down()) {
            setAction(actions[THROW]);
            throwForward = (held & forward) != 0;
        } else if ((held & UP) != 0) {
            // The jump record's own motion is replaced: facing left with forward held, vx =
            // -header[3].
            setAction(actions[JUMP]);
            vy = -header[2];
            vx = (held & forward) != 0 ? header[3] : (held & back) != 0 ? -header[3] : 0;
            vx *= facingRight ? 1 : -1;
            jumpTimer = 0;
        } else if ((held & DOWN_KEY) != 0) {
            // Holding back too makes the crouch a guard.
            change((held & back) != 0 ? CROUCH_GUARD : CROUCHING);
        } else if ((held & back) != 0) {
            change(WALK_BACK);
        } else if ((held & forward) != 0) {
            change(WALK);
        } else {
            change(STAND);
        }
    }

    /** The computer chooses, from distance, the foe's state, a coming projectile and its skill. */
    public void react() {
        if (!active || script == null) {
            return;
        }
        int pressed = 0;
        int dist = GameCanvas.fighterGap;
        int forward = facingRight ? RIGHT : LEFT;
        int back = facingRight ? LEFT : RIGHT;
        // Decides only when chargeTimer runs out, then waits stats[11] frames; meanwhile cpuHeld
        // stays held and nothing new is pressed.
        if (--chargeTimer <= 0) {
            chargeTimer = stats[11];
            int roll = GameCanvas.randomBetween(0, 100);
            boolean attacking = opponent.hitType > 0 && (opponent.recordFlags & BUSY) != 0;
            cpuHeld = 0;
            // Chance in per cent is meter * stats[7] / 50: meter 60 and stats[7] 50 give roll <
            // 60.
            if ((threatened != 0 || attacking && dist < 80) && roll < meter * stats[7] / 50) {
                cpuHeld = back;
            } else if (dist > stats[6]) {
                if (projectileSlot < 0 && roll < meter / 2) {
                    specialTimer = 12;
                    pressed = FIRE;
                } else {
                    cpuHeld = forward;
                }
            } else if (roll < 25 + meter / 2) {
                if (power >= 100) {
                    specialTimer = 12;
                    pressed = KEY3;
                } else if (power >= 50 && roll < meter / 3) {
                    specialTimer = 12;
                    pressed = KEY1;
                } else if (dist <= stats[9] && roll % 4 == 0) {
                    pressed = KEY3;
                } else {
                    pressed = roll % 2 == 0 ? FIRE : KEY1;
                }
            } else if (roll > 90) {
                cpuHeld = UP | forward;
            }
        }
        control(cpuHeld, pressed);
    }

    /** The tutorial's opponent makes one move. */
    public void pauseTick() {
        if (!enabled || !active || script == null) {
            return;
        }
        prepare();
        // Attacks whenever free: fireball from beyond 80 if none is out, else punch.
        if (canAct()) {
            setAction(actions[GameCanvas.fighterGap > 80 && projectileSlot < 0 ? FIREBALL : PUNCH]);
        }
    }

    /** The training partner does what the training menu's choiceValues set. */
    public void celebrate() {
        if (!active || script == null) {
            return;
        }
        prepare();
        int choice = GameCanvas.levelData[GameCanvas.choiceValues[0]][GameCanvas.choiceValues[1]];
        int forward = facingRight ? RIGHT : LEFT;
        int back = facingRight ? LEFT : RIGHT;
        int pressed = 0;
        int held = 0;
        // Quarters of an 80-tick cycle: choice 1 walks forward for 40 ticks and back for 40,
        // choice 3 holds up for the first 20.
        int phase = (GameCanvas.animTick / 20) % 4;
        switch (choice) {
            case 1:
                held = phase < 2 ? forward : back;
                break;
            case 2:
                held = DOWN_KEY;
                break;
            case 3:
                held = phase == 0 ? UP : 0;
                break;
            case 4:
                held = back;
                break;
            case 5:
                pressed = GameCanvas.animTick % 30 == 0 ? FIRE : 0;
                break;
            case 6:
                if (GameCanvas.animTick % 40 == 0) {
                    specialTimer = 12;
                    pressed = FIRE;
                }
                break;
            case 7:
                pressed = GameCanvas.animTick % 30 == 0 ? KEY3 : 0;
                held = forward;
                break;
            case 8:
            case 9:
                // Choices 8 and 9 fight as the computer at fixed skill 30 or 90.
                meter = choice == 8 ? 30 : 90;
                react();
                return;
            default:
                break;
        }
        control(held, pressed);
    }

    /** One frame: the action's motion and events, the floor and walls, facing, timers and the end of actions. */
    public void step() {
        if (script == null) {
            return;
        }
        prepare();
        // The first step after a script is set starts STAND.
        if (currentAnim < 0) {
            setAction(actions[STAND]);
        }
        if (projectileSlot >= 0 && GameCanvas.flags2[projectileSlot] == 0) {
            projectileSlot = -1;
        }
        if (hitTimer > 0) {
            hitTimer--;
        }
        if (guardTimer > 0) {
            guardTimer--;
        }
        if (attackTimer > 0) {
            attackTimer--;
        }
        if (comboCount > 0) {
            comboCount--;
        }
        if (specialTimer > 0) {
            specialTimer--;
        }
        // Counts down to -1, the idle value, so stunTimer = 0 on getting up ends the stun on the
        // next frame.
        if (stunTimer >= 0) {
            stunTimer--;
        }
        if (sparkTimer > 0) {
            sparkTimer--;
        }
        // A thrown fighter only counts frames until no sprite slot carries it, then falls.
        if (in(HELD)) {
            actionTimer++;
            if (!carried()) {
                setAction(actions[KNOCKED_DOWN]);
            }
            return;
        }
        // Events run before tick advances, so an event at frame 0 fires on the first step after
        // setAction.
        runEvents();
        tick++;
        if (state == 2) {
            recoil = facingRight ? -4 : 4;
            state = 0;
        }
        // Walking uses the header speeds, not the record's motion.
        if (in(WALK)) {
            posX += facingRight ? header[0] : -header[0];
        } else if (in(WALK_BACK)) {
            posX += facingRight ? -header[1] : header[1];
        }
        if ((recordFlags & AIRBORNE) != 0) {
            posX += vx;
            posY += vy;
            // Gravity stats[0] per frame: vy -10 and gravity 1 rise 10, 9, 8 and so on, then fall
            // to the floor.
            vy += stats[0];
            jumpTimer++;
            if (posY >= FLOOR && vy > 0) {
                posY = FLOOR;
                vy = 0;
                // A knocked-down fighter keeps its record on landing but loses AIRBORNE, so it
                // lies until the duration ends it.
                if (in(KNOCKED_DOWN)) {
                    recordFlags &= ~AIRBORNE;
                } else {
                    setAction(actions[STAND]);
                }
            }
        } else {
            if (posY < FLOOR) {
                // Off the floor without an airborne record, it sinks 6 per frame.
                posY = Math.min(FLOOR, posY + 6);
            }
            if (moveTimer > 0) {
                posX += vx;
                moveTimer--;
            }
        }
        if (recoil != 0) {
            posX += recoil;
            // Recoil fades by 1 a frame: 4 moves 4 + 3 + 2 + 1 = 10.
            recoil += recoil > 0 ? -1 : 1;
        }
        keepInField();
        // Turns to the foe only when free, so attacks, jumps and falls keep their direction.
        if ((recordFlags & AIRBORNE) == 0 && !down() && (recordFlags & BUSY) == 0) {
            facingRight = opponent.posX > posX;
        }
        if (duration > 0 && tick >= duration) {
            // A finished attack leaves 3 frames before the next one.
            if ((recordFlags & BUSY) != 0 && hitType > 0) {
                attackTimer = 3;
            }
            if (in(KNOCKED_DOWN) && health <= 0) {
                setAction(actions[LYING]);
            } else if (in(KNOCKED_DOWN)) {
                stunTimer = 0;
                // next is a slot, mapped through actions like the others.
                setAction(actions[next]);
            } else {
                setAction(actions[next]);
            }
        }
        // After the round, once free: winner WIN, loser on time TIME_OVER, knocked-out loser LYING
        // unless already down.
        if (!active && rank != 0 && (recordFlags & (BUSY | AIRBORNE)) == 0 && hitTimer <= 0) {
            if (rank == 1) {
                change(WIN);
            } else if (rank == 3) {
                change(TIME_OVER);
            } else if (!down()) {
                change(LYING);
            }
        }
    }

    /** Whether a throw's sprite slot still carries this fighter. */
    private boolean carried() {
        // Looks in all 12 sprite slots for one with a 0x300 flag bit carrying this fighter.
        for (int i = 0; i < 12; i++) {
            if ((GameCanvas.flags2[i] & 0x300) != 0 && GameCanvas.projectiles[i] == this) {
                return true;
            }
        }
        return false;
    }

    private void keepInField() {
        // Walls at 12 and 306; apart from throws, the fighters stay at most 150 apart.
        if (posX < 12) {
            posX = 12;
        } else if (posX > 306) {
            posX = 306;
        }
        if (opponent != null && !in(HELD) && !opponent.in(HELD)) {
            int dx = posX - opponent.posX;
            if (dx > 150) {
                posX = opponent.posX + 150;
            } else if (dx < -150) {
                posX = opponent.posX - 150;
            }
            // Fighters closer than 20 on the floor are pushed apart by 2 a frame each: at 100
            // against 110, dx is -10 and this one goes to 98.
            if (Math.abs(dx) < 20 && posY == FLOOR && opponent.posY == FLOOR && !down() && !opponent.down()) {
                posX += dx < 0 || dx == 0 && !facingRight ? -2 : 2;
            }
        }
    }

    private void runEvents() {
        short[] rec = script[currentAnim];
        int o = offsets[currentAnim] + rec[1];
        // Events are triples; a trailing partial one is skipped.
        for (int e = 0; e + 2 < rec[2]; e += 3) {
            if (data[o + e] != tick) {
                continue;
            }
            int arg = data[o + e + 2];
            int dir = facingRight ? 1 : -1;
            switch (data[o + e + 1]) {
                case 1:
                    if (projectileSlot < 0) {
                        projectileState = 0;
                        GameCanvas.setLinkedSprite(this, posX + dir * pairs[0][0], posY + pairs[0][1], stats[5], 0, 21, 22);
                    }
                    break;
                case 2:
                    // The throw connects only if the foe is still in reach, grounded and up when
                    // its frame comes.
                    if (Math.abs(opponent.posX - posX) <= stats[9] && opponent.posY == FLOOR && !opponent.down()) {
                        if (throwForward) {
                            GameCanvas.spawnProjectile(this, -pairs[2][0], pairs[2][1], 23);
                        } else {
                            GameCanvas.spawnProjectileRight(this, pairs[2][0], pairs[2][1], 23);
                        }
                        opponent.takeDamage(this, stats[4]);
                        // Besides damage, the thrown foe loses 25 power, not below 0.
                        opponent.power = Math.max(0, opponent.power - 25);
                        hits++;
                        GameCanvas.registerHit(hitType, stats[4], 1, false, this);
                    }
                    break;
                case 3:
                    GameCanvas.playSfx(arg, 1, 100, 10);
                    break;
                case 4:
                    GameCanvas.startShake(arg);
                    break;
                case 5:
                    GameCanvas.currentScreen = this;
                    GameCanvas.hintTimer = arg;
                    GameCanvas.backdropIndex = playerIndex;
                    // Marks this fighter's strong move; setAction clears it and the backdrop.
                    moveState = 0;
                    break;
                case 6:
                    GameCanvas.bigFont.setAnimation(arg);
                    GameCanvas.delay = 9;
                    GameCanvas.countdown = 10;
                    break;
                case 7:
                    vx = dir * pairs[3][0];
                    moveTimer = 8;
                    break;
                case 8:
                    GameCanvas.spawnHero(this, arg);
                    break;
                case 9:
                    GameCanvas.spawnAtPos(this, posX + dir * pairs[0][0], FLOOR, stats[5], 0, 25, 22);
                    break;
                default:
                    break;
            }
        }
    }

    /** Lowers health by damage dealt by attacker and counts it for both. */
    private void takeDamage(Fighter attacker, int damage) {
        health -= damage;
        if (health < 0) {
            health = 0;
        }
        if (GameCanvas.tutorialActive && health < 1) {
            // the tutorial's fighters are not knocked out
            health = 1;
        }
        // Power is capped at 100: params[0] 5 and damage 12 give the attacker +11.
        attacker.power = Math.min(100, attacker.power + attacker.params[0] + damage / 2);
        power = Math.min(100, power + params[2]);
        GameCanvas.playerScores[attacker.playerIndex] += damage * attacker.stats[10];
        GameCanvas.dirtyMask |= 1 << playerIndex | 4 << playerIndex | 4 << attacker.playerIndex | 0x100;
    }

    /**
     * This fighter's body boxes against attacker's attack boxes: 0 no contact, -1 turned away
     * (guarded, or the attacks clashed), more than 0 the damage taken.
     */
    public int checkHit(AnimPlayer attacker, boolean guardable, boolean deflectable) {
        if (script == null || down() || in(HELD)) {
            return 0;
        }
        Fighter from = opponent;
        int slot = -1;
        // When attacker is the foe's own body, the loop stops at once and slot stays -1; otherwise
        // the sprite slot playing attacker names its owner.
        for (int i = 0; i < 12 && attacker != opponent.animPlayer; i++) {
            if (GameCanvas.spriteAnims[i] == attacker) {
                from = GameCanvas.owners[i];
                slot = i;
            }
        }
        // A body attack that has already landed in this action hits no more.
        if (from == null || slot < 0 && from.landed) {
            return 0;
        }
        if (from == this) {
            // its own fireball, come back after turning: caught
            return 1;
        }
        GameCanvas canvas = cMIDlet.instance.canvas;
        // The canvas's findCollision result is read as the damage: 0 or less means no contact.
        int damage = canvas.findCollision(attacker, animPlayer);
        if (damage <= 0) {
            return 0;
        }
        // landed is set before the clash test, so a clash uses up the attack too; if the reverse
        // test is not negative, -1 is returned.
        if (slot < 0) {
            from.landed = true;
            if (canvas.findCollision(animPlayer, attacker) >= 0) {
                return -1;
            }
        }
        // Guarding needs the current record's GUARD flag: 8 frames of guard stun, a push back and
        // power params[3].
        if (guardable && (recordFlags & GUARD) != 0) {
            guardTimer = 8;
            recoil = facingRight ? -3 : 3;
            power = Math.min(100, power + params[3]);
            GameCanvas.dirtyMask |= 4 << playerIndex;
            GameCanvas.spawnFromArgs(this, posX + (facingRight ? pairs[1][0] : -pairs[1][0]), posY + pairs[1][1], 0, 0, 1);
            GameCanvas.playSfx(4, 1, 100, 10);
            if (deflectable) {
                return -1;
            }
            // An undeflectable attack still deals this fighter's stats[8] through the guard.
            takeDamage(from, stats[8]);
            return stats[8];
        }
        // Box damage 10, params[1] 2 and stats[12] 20 on a 100-cost move give 32.
        damage += from.params[1] + (from.cost == 100 ? from.stats[12] : 0);
        // Hits from sprite slots count as type 3.
        int type = slot < 0 ? from.hitType : 3;
        // A combo needs the attacker's window still open and this fighter still in hit stun.
        boolean combo = from.comboCount > 0 && hitTimer > 0;
        takeDamage(from, damage);
        from.hits++;
        // hits was just raised, so the divisor is at least 1: 2 hits of 3 attacks give 66.
        from.percent = from.hits * 100 / Math.max(from.attacks, from.hits);
        from.hitCount = combo ? from.hitCount + 1 : 1;
        if (from.hitCount >= 2) {
            GameCanvas.showMessage(from.playerIndex, 59);
        }
        if (type >= 3) {
            GameCanvas.rewards[from.playerIndex] += 500;
        }
        sparkTimer = 6;
        sparkX = (posX + from.posX) / 2;
        sparkY = posY - 40;
        GameCanvas.playSfx(type >= 3 ? 5 : 3, 1, 100, 10);
        GameCanvas.registerHit(type, damage, 0, from.cost == 100 && slot < 0, combo || slot >= 0 ? from : null);
        // Hit stun and the attacker's combo window both take this fighter's stats[1].
        hitTimer = stats[1];
        from.comboCount = stats[1];
        if (health <= 0) {
            GameCanvas.showMessage(from.playerIndex, 60);
        }
        if (from.cost == 100 && slot < 0) {
            GameCanvas.flashColor = 0xFFFFFF;
            GameCanvas.flashTimer = 2;
            GameCanvas.spawnLinked(from, posX - 16, posY - 60, posX + 16, posY - 20, 0);
            GameCanvas.spawnLinked(from, posX - 16, posY - 60, posX + 16, posY - 20, 0);
        }
        // Knock-out, type 4 or more, or a hit in the air knocks down for stats[2] frames;
        // otherwise it staggers.
        if (health <= 0 || type >= 4 || (recordFlags & AIRBORNE) != 0) {
            setAction(actions[KNOCKED_DOWN]);
            stunTimer = stats[2];
            GameCanvas.startShake(0);
            GameCanvas.spawnWithFlag(this, posX, posY - 4, 2, -4, 26, true);
            GameCanvas.spawnWithFlag(this, posX, posY - 4, -2, -4, 26, true);
        } else {
            setAction(actions[STAGGER]);
        }
        return damage;
    }

    /** Draws the fighter. */
    public void animate() {
        // Facing is copied first, since draw mirrors the boxes it sets by it.
        animPlayer.facingRight = facingRight;
        animPlayer.draw(posX, posY, true);
    }

    /** Draws what shows on top after the sprites: the spark of the last hit. */
    public void drawSpark() {
        // The spark lasts 6 frames of step, drawn with the shared sparkAnim between the fighters,
        // 40 above the one hit.
        if (sparkTimer > 0) {
            GameCanvas.sparkAnim.setAnimation(2);
            GameCanvas.sparkAnim.draw(sparkX, sparkY, true);
        }
    }
}
