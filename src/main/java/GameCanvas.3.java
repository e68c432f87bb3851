/*
 * Runs a sprite system of 12 slots kept in parallel static arrays, with fighter collision
 * handling, staged asset loading and key input buffered into bit masks. The spawn helpers fill a
 * slot through allocSprite with a fixed set of behaviour bits, and updateSprites moves every used
 * slot each frame and frees it when it leaves the field or its animation ends. attackNearby then
 * tests colliding slots against one fighter and may reflect, stop, destroy or take over each
 * projectile. findCollision is shared by both and compares attack boxes with body boxes. Key
 * events collect into dirtyMask and releasedKeys2 until updateInputState folds them into
 * pressedKeys. The instance fields loopIndex, byteIndex, deltaX and deltaY are scratch space used
 * by several methods.
 */
import com.alcatelonetouchx.CanvasPlus;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends CanvasPlus implements Runnable {
  /**
   * A fixed permutation of 0 to 7 that swaps the pairs 1/2, 4/5 and 6/7 and keeps 0 and 3 in
   * place.
   */
  public static int[] slotOrder = {0, 2, 1, 3, 5, 4, 7, 6};
  public static InputStream resourceStream;
  public static short[][] glyphMeta;
  public static byte[][] byteTables;
  public static byte[][] animData;
  public static Image backgroundImage = null;

  // ANIMATION RESOURCES
  public static Image[] images = null;  // loaded sprite and tile images
  /**
   * initAssets allocates this as 26 rows of 4 ints.
   */
  public static int[][] slotGrid = null;
  /**
   * updateSprites reads its lowest bit, so bit 0x10 gravity applies only on even ticks.
   */
  public static int animTick = 0;  // frame counter
  public static int globalCounter = 0;
  public static boolean isEnabled = true;
  public static int viewX;
  public static int loadCount;
  /**
   * updateSprites sets bit 0x100 whenever a carried fighter's health reaches zero.
   */
  public static int eventFlags = 0;

  // ANIMATION OBJECTS
  public static AnimLoader[] buttons = new AnimLoader[2];
  public static AnimPlayer bigFont = new AnimPlayer();
  public static AnimLoader defaultSlot = new AnimLoader();
  public static AnimPlayer bulletAnim = new AnimPlayer();
  public static AnimLoader iconAnim = new AnimLoader();
  public static AnimPlayer flashAnim = new AnimPlayer();
  public static AnimLoader bossAnim = new AnimLoader();
  public static AnimPlayer barPainter = new AnimPlayer();

  // GAME STATE
  public static Fighter[] fighters = new Fighter[2];  // 2-slot fighter array

  // HERO STATS
  public static int[] heroMode = new int[2];
  /**
   * ammo and rewards are indexed by the owner's playerIndex, and both gain 3000 when a carried
   * fighter is beaten.
   */
  public static int[] ammo = new int[2];
  public static int[] rewards = new int[2];
  /**
   * Counts projectiles that leave past the left edge without reflecting, and non-reflecting
   * projectiles stopped by a fighter in attackNearby.
   */
  public static int missCount;

  public static int gameState = 0;
  public int subState = 0;
  public static int centerX = 100;
  public static int difficulty = 3;
  public static int timeLeft = 0;
  public static int levelIndex = 0;
  public static byte displayMode = 1;
  public static boolean active = false;
  public static int modeValue = 0;

  // SPRITE SLOTS (12 each)
  public static int[] spriteX;  // screen X positions
  public static int[] spriteY;  // screen Y positions
  public static int[] spriteVelX;  // horizontal velocities
  public static int[] spriteVelY;  // vertical velocities
  /**
   * A value of 0 marks a free slot. Bits read here: 2 moves only while fighters[0].moveState is
   * negative, 4 collides with projectiles and fighters, 8 adds gravity every frame, 0x10 every
   * other frame, 0x20 bounces at y 181, 0x40 may be reflected once, and 0x80 marks that
   * reflection. 0x100 and 0x200 carry a fighter, and 0x400 pins the slot between the fighters.
   */
  public static int[] flags2;  // per-slot behaviour flags
  public static int[] groups;  // animation ids
  /**
   * Created in loadStage case 15; their box data feeds findCollision and Fighter.checkHit.
   */
  public static AnimPlayer[] menuItems;
  public static Fighter[] owners;  // fighter that spawned the slot
  public static Fighter[] projectiles;  // fighter carried along by the slot

  // INPUT HANDLING
  public static int dirtyMask;
  public static int releasedKeys2;
  public static int pressedKeys;
  /**
   * Keys pressed and released in the same batch; updateInputState clears them from pressedKeys one
   * frame later.
   */
  public static int releasedKeys;
  /**
   * pressedKeys as it was before the latest updateInputState.
   */
  public static int lastHeld;
  /**
   * Set to the index of the last key sequence completed in keyPressee.
   */
  public static byte pendingAction;
  public static final int[][] keySequences;
  /**
   * Index of the sequence being matched, or -1 or below while none is in progress; sequencePos is
   * the element matched last.
   */
  public static byte sequenceState;
  public static byte sequencePos;
  public static boolean dirty;

  // LAYOUT
  public static int laneX;
  /**
   * spawnSprite splits the area from here into lanes 44 pixels wide.
   */
  public static int bgX;

  // LOOP VARS
  public int loopIndex;
  public int byteIndex;
  public int deltaX;
  public int deltaY;

  public static byte screenId;


  /**
   * Steps every used slot once. It applies the motion of its bits, then gravity and bounce, and
   * then decides whether the slot leaves the field, collides with another slot or finishes its
   * animation.
   */
  public final void updateSprites() {
    outer:
    for (int slot = 0; slot < 12; slot++) {
      // Only the exact value 2048 is skipped; 2048 combined with other bits is still updated.
      if (flags2[slot] == 0 || flags2[slot] == 2048) {
        continue;
      }
      // On these screens slots are only repositioned, with no physics, and display modes 32 and 33
      // skip even that.
      if (screenId == 2 || screenId == 3 || screenId == 51 || screenId == 65 || screenId == 69 || screenId == 70 || screenId == 71 || screenId == 72 || screenId == 73) {
        if (displayMode == 32 || displayMode == 33) {
          continue;
        }
        menuItems[slot].moveTo(spriteX[slot], spriteY[slot], true);
        continue;
      }
      // When moveState is not negative, a bit-2 slot falls through to the 0x400, 0x100 and 0x200
      // tests instead.
      if ((flags2[slot] & 2) != 0 && fighters[0].moveState < 0) {
        spriteX[slot] += spriteVelX[slot];
        spriteY[slot] += spriteVelY[slot];
      } else if ((flags2[slot] & 1024) != 0) {
        // Pins the slot to the left fighter's x plus half of centerX. For example, centerX 100
        // with fighters at 40 and 120 gives x 90 and y 183.
        loopIndex = centerX / 2;
        loopIndex += ((fighters[0].posX > fighters[1].posX) ? fighters[1].posX : fighters[0].posX);
        spriteX[slot] = loopIndex;
        spriteY[slot] = 183;
      } else if ((flags2[slot] & 256) != 0) {
        spriteX[slot] += spriteVelX[slot];
        spriteY[slot] += spriteVelY[slot];
        (projectiles[slot]).posX += spriteVelX[slot];
        (projectiles[slot]).posY += spriteVelY[slot];
        // Horizontal motion stops within 30 pixels of either field edge. With laneX 0 that is posX
        // 30 or less, or 146 or more.
        if ((projectiles[slot]).posX <= laneX + 30 || (projectiles[slot]).posX >= laneX + 176 - 30) {
          spriteVelX[slot] = 0;
        }
        if ((projectiles[slot]).posY < 81) {
          spriteVelY[slot] = 0;
        }
        // The carry ends when time runs out (except at difficulty 4), when the carried fighter's
        // health is gone, or when its actionTimer reaches the owner's stats[3]. The slot is then
        // freed and both fighters switch action.
        if ((difficulty != 4 && timeLeft <= 0) || (projectiles[slot]).health <= 0 || (projectiles[slot]).actionTimer >= owners[slot].stats[3]) {
          flags2[slot] = 0;
          (projectiles[slot]).setAction((projectiles[slot]).actions[5]);
          owners[slot].setAction(owners[slot].actions[1]);
          if ((projectiles[slot]).health <= 0) {
            // The reward applies only to the health case, not to a timeout.
            rewards[owners[slot].playerIndex] += 3000;
            ammo[owners[slot].playerIndex] += 3000;
            eventFlags |= 0x100;
          }
        }
      } else if ((flags2[slot] & 512) != 0) {
        (projectiles[slot]).posX += spriteVelX[slot];
        (projectiles[slot]).posY += spriteVelY[slot];
        // Bit 0x200 moves only the carried fighter, not the slot's own position, and it has no
        // horizontal clamp.
        if ((projectiles[slot]).posY < 121) {
          spriteVelY[slot] = 0;
        }
        if ((difficulty != 4 && timeLeft <= 0) || (projectiles[slot]).health <= 0 || (projectiles[slot]).actionTimer >= owners[slot].stats[3]) {
          flags2[slot] = 0;
          (projectiles[slot]).setAction((projectiles[slot]).actions[5]);
          owners[slot].setAction(owners[slot].actions[1]);
          if ((projectiles[slot]).health <= 0) {
            rewards[owners[slot].playerIndex] += 3000;
            ammo[owners[slot].playerIndex] += 3000;
            eventFlags |= 0x100;
          }
        }
      }
      // 0x8: gravity every frame, 0x10: gravity every other frame
      if ((flags2[slot] & 0x8) != 0 || ((flags2[slot] & 0x10) != 0 && (animTick & 0x1) == 0)) {
        spriteVelY[slot]++;
      }
      // 0x20: bounce off the floor
      if ((flags2[slot] & 0x20) != 0 && spriteY[slot] > 181) {
        spriteY[slot] = 181;
        // Reverses and keeps three quarters of the speed, with integer division rounding toward
        // zero. For example, velY 5 becomes -15 and then -3.
        spriteVelY[slot] *= -3;
        spriteVelY[slot] /= 4;
      }
      // Past the left edge a reflectable slot turns back once, and any other slot is freed and
      // counted as a miss; past the right edge it is freed without a miss.
      if (spriteX[slot] < laneX) {
        if ((flags2[slot] & 0x40) != 0 && (flags2[slot] & 0x80) == 0) {
          menuItems[slot].setAnimation(groups[slot]);
          spriteVelX[slot] *= -1;
          // Setting 0x80 makes the next exit free the slot instead of reflecting it again.
          flags2[slot] |= 0x80;
          owners[slot].projectileState = 1;
        } else {
          flags2[slot] = 0;
          missCount++;
        }
      } else if (spriteX[slot] > laneX + 176) {
        if ((flags2[slot] & 0x40) != 0 && (flags2[slot] & 0x80) == 0) {
          menuItems[slot].setAnimation(groups[slot]);
          spriteVelX[slot] *= -1;
          flags2[slot] |= 0x80;
          owners[slot].projectileState = 1;
        } else {
          flags2[slot] = 0;
        }
      } else if (spriteY[slot] < 0) {
        flags2[slot] = 0;
      } else if (spriteY[slot] > 186) {
        flags2[slot] = 0;
      } else {
        // Positions the animation before the collision test so that its boxes are current.
        menuItems[slot].moveTo(spriteX[slot], spriteY[slot], true);
        if ((flags2[slot] & 0x4) != 0) {
          // two opposing projectiles cancel or reflect each other
          for (int other = slot + 1; other < 12; other++) {
            // Only later slots are tested, so each pair is checked once per frame. The product of
            // velocities is zero or less when they move toward each other or one is still.
            if ((flags2[other] & 0x4) != 0 && spriteVelX[slot] * spriteVelX[other] <= 0 && ((findCollision(menuItems[slot], menuItems[other])) != -1)) {
              if ((flags2[slot] & 0x40) != 0) {
                menuItems[slot].setAnimation(groups[slot]);
                spriteVelX[slot] *= -1;
                flags2[slot] |= 0x80;
                owners[slot].projectileState = 1;
              } else {
                // Clearing bit 4 removes the slot from further collisions, and from then on it is
                // freed when its animation finishes.
                flags2[slot] &= 0xFFFFFFFB;
                menuItems[slot].setAnimation(groups[slot]);
                spriteVelX[slot] = 0;
                spriteVelY[slot] = 0;
              }
              if ((flags2[other] & 0x40) != 0) {
                menuItems[other].setAnimation(groups[other]);
                spriteVelX[other] *= -1;
                flags2[other] |= 0x80;
                owners[other].projectileState = 1;
                // Moving to the next slot means each slot collides with at most one other per
                // frame.
                continue outer;
              }
              flags2[other] &= 0xFFFFFFFB;
              menuItems[other].setAnimation(groups[other]);
              spriteVelX[other] = 0;
              spriteVelY[other] = 0;
              continue outer;
            }
          }
          // Slots still colliding skip the finished test, so only bit 4 being cleared lets them
          // expire.
          continue;
        }
        if (menuItems[slot].finished) {
          flags2[slot] = 0;
        }
      }
    }
  }

  /**
   * Frees all 12 slots; it uses loopIndex as its counter.
   */
  public final void clearSpriteFlags() {
    for (loopIndex = 0; loopIndex < 12; ) {
      flags2[loopIndex] = 0;
      loopIndex++;
    }
  }

  // returns the damage of the first attack box of the attacker that overlaps a body box of the target, or -1
  public final int findCollision(AnimPlayer attacker, AnimPlayer target) {
    // Attack boxes form the outer loop, so the earliest attack box wins. A damage of 0 still
    // differs from -1.
    for (loopIndex = 0; loopIndex < attacker.attackBoxCount; loopIndex++) {
      for (byteIndex = 0; byteIndex < target.bodyBoxCount; byteIndex++) {
        deltaX = attacker.attackBoxX[loopIndex] - target.bodyBoxX[byteIndex];
        if (deltaX < 0) {
          deltaX *= -1;
        }
        deltaY = attacker.attackBoxY[loopIndex] - target.bodyBoxY[byteIndex];
        if (deltaY < 0) {
          deltaY *= -1;
        }
        // Strict comparison means boxes that only touch do not hit. With centres 10 apart and half
        // widths 4 and 6 there is no hit.
        if (deltaX < attacker.attackBoxHalfWidth[loopIndex] + target.bodyBoxHalfWidth[byteIndex] && deltaY < attacker.attackBoxHalfHeight[loopIndex] + target.bodyBoxHalfHeight[byteIndex]) {
          return attacker.attackBoxDamage[loopIndex];
        }
      }
    }
    return -1;
  }

  /**
   * Checks colliding slots against one fighter. A foreign projectile at any distance sets
   * threatened, and the method returns after the first slot that hits or is deflected.
   */
  public final void attackNearby(Fighter fighter) {
    fighter.threatened = 0;
    for (int i = 0; i < 12; i++) {
      if ((flags2[i] & 0x4) == 0) {
        continue;
      }
      if (owners[i] != fighter) {
        fighter.threatened = 1;
        // Only projectiles within 164 pixels horizontally are tested, and reflectable ones pass
        // false as the last argument.
        if (Math.abs(spriteX[i] - fighter.posX) < 164) {
          if ((flags2[i] & 0x40) != 0) {
            loopIndex = fighter.checkHit(menuItems[i], true, false);
          } else {
            loopIndex = fighter.checkHit(menuItems[i], true, true);
          }
          // A positive result is a hit and -1 is a deflection; zero and other values leave the
          // slot alone.
          if (loopIndex > 0) {
            fighter.flags |= 0x40;
            if ((flags2[i] & 0x40) != 0) {
              // A reflectable projectile turns back only once and only while centerX exceeds 82;
              // otherwise it is destroyed and its owner gets projectileState 2.
              if ((flags2[i] & 0x80) == 0 && centerX > 82) {
                menuItems[i].setAnimation(groups[i]);
                spriteVelX[i] *= -1;
                flags2[i] |= 0x80;
                owners[i].projectileState = 1;
                return;
              }
              owners[i].projectileState = 2;
              owners[i].projectileSlot = -1;
              flags2[i] = 0;
              spriteVelX[i] = 0;
              spriteVelY[i] = 0;
              return;
            }
            // Projectiles from an owner in hero mode 3 stop colliding but keep moving and
            // animating.
            if (heroMode[owners[i].playerIndex] == 3) {
              flags2[i] &= 0xFFFFFFFB;
              return;
            }
            flags2[i] &= 0xFFFFFFFB;
            menuItems[i].setAnimation(groups[i]);
            spriteVelX[i] = 0;
            spriteVelY[i] = 0;
            missCount++;
            return;
          }
          if (loopIndex == -1) {
            // deflected: the projectile now belongs to this fighter
            fighter.deflected = 1;
            // Snaps the projectile to the fighter and reverses it at 1.5 times the speed, so velX
            // 4 becomes -12 and then -6.
            spriteX[i] = fighter.posX;
            spriteVelX[i] *= -3;
            spriteVelX[i] /= 2;
            menuItems[i].orientation = (fighter.anim).orientation;
            // The new owner changes which fighters treat it as foreign, so it can now hit its
            // former owner.
            owners[i] = fighter;
            return;
          }
          continue;
        }
        continue;
      }
      // A fighter's own projectile can hit it only after being reflected, and such a hit consumes
      // it.
      if ((flags2[i] & 0x80) != 0) {
        loopIndex = fighter.checkHit(menuItems[i], false, false);
        if (loopIndex > 0) {
          owners[i].projectileState = 2;
          owners[i].projectileSlot = -1;
          flags2[i] = 0;
          spriteVelX[i] = 0;
          spriteVelY[i] = 0;
          return;
        }
        continue;
      }
    }
  }

  /**
   * Lanes above 3 are clamped to 3. x is chosen at random within the 44-pixel lane, for example 98
   * to 142 for bgX 10 and lane 2, and y is 5 with flags 1|2.
   */
  public static final int spawnSprite(Fighter f, int lane, int velX, int velY, int group) {
    if (lane > 3) {
      lane = 3;
    }
    int extraFlags = 0;
    int laneLeft = bgX + lane * 44;
    return allocSprite(f, randomBetween(laneLeft, laneLeft + 44), 5, velX, velY, group, 0, 3);
  }

  /**
   * Places a motionless slot at a random point in the given rectangle, with flags 2.
   */
  public static final int spawnLinked(Fighter f, int minX, int minY, int maxX, int maxY, int group) {
    return allocSprite(f, randomBetween(minX, maxX), randomBetween(minY, maxY), 0, 0, group, 0, 2);
  }

  /**
   * Gravity adds bit 8 to flags 1|2.
   */
  public static final int spawnWithFlag(Fighter f, int x, int y, int velX, int velY, int group, boolean withGravity) {
    if (withGravity) {
      return allocSprite(f, x, y, velX, velY, group, 0, 11);
    }
    return allocSprite(f, x, y, velX, velY, group, 0, 3);
  }

  public static final int spawnFromArgs(Fighter f, int x, int y, int velX, int velY, int group) {
    return allocSprite(f, x, y, velX, velY, group, 0, 2);
  }

  /**
   * Flags 1|2|4 make the slot collide; the slot index is discarded.
   */
  public static final void spawnAtPos(Fighter f, int x, int y, int velX, int velY, int group, int extraFlag) {
    allocSprite(f, x, y, velX, velY, group, extraFlag, 7);
  }

  /**
   * Flags 1|2|4|0x40 make it reflectable, and the slot index is kept so attackNearby and
   * releaseSprite can free it.
   */
  public static final void setLinkedSprite(Fighter f, int x, int y, int velX, int velY, int group, int extraFlag) {
    f.projectileSlot = allocSprite(f, x, y, velX, velY, group, extraFlag, 71);
  }

  /**
   * Spawns 52 pixels ahead of the companion in the direction it faces, with velY negated. The slot
   * carries the companion, and resetting actionTimer restarts the carry's stats[3] limit.
   */
  public static final void spawnProjectile(Fighter src, int velX, int velY, int group) {
    Fighter companion = src.companion;
    int spawnX;
    if (companion.facingRight) {
      spawnX = companion.posX + 52;
    } else {
      spawnX = companion.posX - 52;
    }
    int slot = allocSprite(src, spawnX, companion.posY, velX, velY * -1, group, 0, 257);
    projectiles[slot] = companion;
    src.projectileSlot = slot;
    companion.actionTimer = 0;
    companion.setAction(companion.actions[16]);
  }

  /**
   * Uses the companion's x but the source's y, with bit 0x200 so only the companion moves.
   */
  public static final void spawnProjectileRight(Fighter src, int velX, int velY, int group) {
    Fighter companion = src.companion;
    int slot = allocSprite(src, companion.posX, src.posY, velX, velY * -1, group, 0, 513);
    projectiles[slot] = companion;
    src.projectileSlot = slot;
    companion.actionTimer = 0;
    companion.setAction(companion.actions[16]);
  }

  public static final void spawnHero(Fighter f, int group) {
    Object unused = null;
    // laneX + 88 is the middle of the 176-pixel field, and 181 matches the floor height used for
    // bouncing.
    f.projectileSlot = allocSprite(f, laneX + 88, 181, 0, 0, group, 0, 1);
  }

  /**
   * projectileSlot must be a valid slot index; -1 would throw ArrayIndexOutOfBoundsException.
   */
  public static final void releaseSprite(Fighter f) {
    flags2[f.projectileSlot] = 0;
    f.projectileSlot = -1;
  }

  public final void initAssets() {
    images = new Image[45];
    for (loopIndex = 0; loopIndex < 45; loopIndex++) {
      images[loopIndex] = null;
    }
    slotGrid = new int[26][];
    for (loopIndex = 0; loopIndex < 26; loopIndex++) {
      slotGrid[loopIndex] = new int[4];
    }
    loadGlyphs();
    // Three loaders read blocks 0 to 2 of the same pak file before it is closed, and bigFont and
    // barPainter share bossAnim's data.
    loadPak("/BASIC_ANIM.pak", 0);
    iconAnim.load("/BASIC_ANIM.pak", 0);
    flashAnim.loader = iconAnim;
    bossAnim.load("/BASIC_ANIM.pak", 1);
    bigFont.loader = bossAnim;
    barPainter.loader = bossAnim;
    defaultSlot.load("/BASIC_ANIM.pak", 2);
    bulletAnim.loader = defaultSlot;
    closePak();
    openSpriteCache();
    byteTables = readTextBlocks(0);
  }

  /**
   * Each index does one loading step and the empty cases do nothing. Case 15 must run before
   * updateSprites or attackNearby use menuItems.
   */
  public final void loadStage(int index) {
    switch (index) {
      case 0:
        // The 320 by 186 off-screen buffer that renderView draws the tileset into.
        backgroundImage = Image.createImage(320, 186);
        gcPause();
        break;
      case 1:
        break;
      case 2:
        break;
      case 3:
        loadImage("/SPRITE1.pak", 3, 15, 0, 1);
        break;
      case 4:
        loadImage("/SPRITE1.pak", 41, 4, 0, 1);
        break;
      case 5:
        loadImage("/SPRITE1.pak", 42, 18, 0, 1);
        break;
      case 6:
        loadImage("/SPRITE1.pak", 44, 3, 0, 1);
        break;
      case 7:
        break;
      case 8:
        loadImage("/SPRITE1.pak", 43, 17, 0, 1);
        break;
      case 9:
        loadImage("/SPRITE1.pak", 4, 16, 0, 1);
        break;
      case 10:
        loadImage("/SPRITE1.pak", 7, 14, 0, 1);
        break;
      case 11:
        loadImage("/SPRITE1.pak", 5, 5, 0, 1);
        break;
      case 12:
        loadImage("/SPRITE1.pak", 6, 0, 0, 1);
        break;
      case 13:
        fighters[0] = new Fighter();
        fighters[1] = new Fighter();
        break;
      case 14:
        animData = readTextBlocks(1);
        // Appends the MIDlet version to the second text block, stored back as bytes.
        animData[1] = (toText(animData[1]) + " " + ((MIDlet)cMIDlet.instance).getAppProperty("MIDlet-Version")).getBytes();
        buttons[0] = new AnimLoader();
        buttons[1] = new AnimLoader();
        break;
      case 15:
        menuItems = new AnimPlayer[12];
        for (loopIndex = 0; loopIndex < 12; loopIndex++) {
          menuItems[loopIndex] = new AnimPlayer();
        }
        break;
      case 16:
        startGame();
        break;
      default:
        break;
    }
  }

  public final void logMemory(String msg) {
    System.out.println(msg);
    // Shifting right by 10 reports free memory in kilobytes.
    System.out.println("Free memory:" + (Runtime.getRuntime().freeMemory() >> 10));
  }

  public static final void gcPause() {
    System.gc();
    // An interrupted sleep is ignored and the pause just ends early.
    try {
      Thread.sleep(200L);
    } catch (Exception exception) {}
  }

  public final void keyPressee(int keyCode) {
    if (!dirty) {
      switch (keyCode) {
        case -1:
          keyCode = -1;
          break;
        case -2:
          keyCode = -2;
          break;
        case -3:
          keyCode = -3;
          break;
        case -4:
          keyCode = -4;
          break;
        case -5:
          keyCode = -5;
          break;
        case -6:
          keyCode = -6;
          break;
        case -7:
          keyCode = -7;
          break;
        default:
          break;
      }
    }
    // Codes map through keyCodeToMask, so an unknown code adds nothing.
    dirtyMask |= keyCodeToMask(keyCode);
    // track key sequences on these screens
    if ((screenId >= 30 && screenId <= 33) || (screenId >= 38 && screenId <= 40)) {
      // The first sequence whose opening mask matches is chosen.
      if (sequenceState <= -1) {
        for (byte seq = 0; seq < keySequences.length; seq++) {
          if (keySequences[seq][0] == keyCodeToMask(keyCode)) {
            sequencePos = 0;
            sequenceState = seq;
            return;
          }
        }
        return;
      }
      // Completion is recorded on the press after the final element matched, whatever key it is. A
      // three-element sequence needs four presses.
      if (sequencePos >= keySequences[sequenceState].length - 1) {
        pendingAction = sequenceState;
        sequencePos = -1;
        sequenceState = -1;
        return;
      }
      // A mismatch only aborts; the mismatched key does not start a new sequence.
      if (keySequences[sequenceState][++sequencePos] != keyCodeToMask(keyCode)) {
        sequencePos = -1;
        sequenceState = -1;
        return;
      }
    }
  }

  public final void keyReleasee(int keyCode) {
    if (!dirty) {
      switch (keyCode) {
        case -1:
          keyCode = -1;
          break;
        case -2:
          keyCode = -2;
          break;
        case -3:
          keyCode = -3;
          break;
        case -4:
          keyCode = -4;
          break;
        case -5:
          keyCode = -5;
          break;
        case -6:
          keyCode = -6;
          break;
        case -7:
          keyCode = -7;
          break;
        default:
          break;
      }
    }
    // Releases are only recorded here and take effect at the next updateInputState.
    releasedKeys2 |= keyCodeToMask(keyCode);
  }

  private static final int keyCodeToMask(int keyCode) {
    // Negative and positive codes map alike, codes 6 and 8 share one bit, and anything else gives
    // 0.
    switch (Math.abs(keyCode)) {
      case 48:
        return 131072;
      case 42:
        return 262144;
      case 51:
        return 1024;
      case 52:
        return 2048;
      case 53:
        return 4096;
      case 54:
        return 8192;
      case 55:
        return 16384;
      case 56:
        return 0x8000;
      case 57:
        return 65536;
      case 35:
        return 524288;
      case 1:
        return 1;
      case 2:
        return 2;
      case 5:
        return 16;
      case 6:
      case 8:
        return 2097152;
      case 7:
        return 4194304;
      case 3:
        return 4;
      case 4:
        return 8;
      case 49:
        return 256;
      case 50:
        return 512;
      default:
        return 0;
    }
  }

  private static final void updateInputState() {
    lastHeld = pressedKeys;
    // Releases are removed before new presses are added, so a key pressed and released in the same
    // batch still reads as held.
    pressedKeys &= ~releasedKeys2;
    pressedKeys &= ~releasedKeys;
    // keys pressed and released within the same frame stay down for one more frame
    releasedKeys = dirtyMask & releasedKeys2;
    pressedKeys |= dirtyMask;
    dirtyMask = 0;
    releasedKeys2 = 0;
  }

  public static final void resetInputState() {
    // dirtyMask and releasedKeys2 are kept, so events already queued still apply at the next
    // update.
    lastHeld = pressedKeys = releasedKeys = 0;
  }

  public final int renderView(int newViewX, int newViewY) {
    viewX = newViewX;
    loadCount = newViewY;
    if (active && gameState == 6) {
      return 1;
    }
    // Loads the tileset into images[0] and returns 1 in every case.
    loadImage("/TILESET1.pak", 0, newViewX, newViewY, 0);
    Graphics g = backgroundImage.getGraphics();
    // Anchor 20 is TOP|LEFT in MIDP Graphics.
    g.drawImage(images[0], 0, 0, 20);
    for (int i = 0; i < images[0].getWidth(); i++) {
      // Each one-pixel clip at x = width + i shows source column width - 1 - i, so a mirrored copy
      // is drawn to the right. With width 160, x 160 shows column 159 and x 319 shows column 0.
      g.setClip((images[0]).getWidth() + i, 0, 1, (images[0]).getHeight());
      g.drawImage(images[0], 1 + 2 * i, 0, 20);
    }
    // The tileset is dropped once it has been drawn into the buffer, so the collection can free
    // it.
    images[0] = null;
    gcPause();
    System.gc();
    return 1;
  }
}
