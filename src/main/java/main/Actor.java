/*
 * Models one entity of the map and of the battle screen: position and motion in 8-bit fixed point,
 * an animation sequence from an ActorTemplate, a collision box and a hit box per frame, and
 * per-type behaviour. Each frame the caller runs update(), which filters out inactive, off-screen
 * or paused actors, moves roaming types through move() (sub-stepped tile collision via moveX and
 * moveY), integrates velocity and dispatches on type; draw() renders the sprite parts and damage
 * popups and then advances the animation clock. setState() is the single transition point: it
 * restarts the sequence and reloads the box and velocities from the template. All actors share
 * GameState.actors: index 0 is the actor the touch checks treat as the player, battle code reaches
 * indices 3 and up and 6 and up through menuState, and indices 9 to 20 form a pool that spawn()
 * and spawnEffect() fill with short-lived effect actors, with flags[3] marking an entry as live.
 */
package main;

import unnamed.RandomUtil;
import unnamed.Display;
import unnamed.TextBox;
import unnamed.TileMap;

public class Actor {
   /**
    * Current behaviour and template id; it indexes GameState.actorTemplates and selects the branch
    * taken in update() and in both switches of tryInteract().
    */
   int type;
   /**
    * Group value compared with menuState's slot-facing result in tryInteract and used by effect
    * code as an index into GameState.actors and GameData2.unitBuffs; below 3 the actor is always
    * drawn and updated, even off screen.
    */
   int camp;
   /**
    * Template for the current type, swapped by setType; it supplies frame parts, frame boxes,
    * sequences with their durations, and the per-state moveSpeed entries.
    */
   ActorTemplate def;
   /**
    * Per-actor template created in load(); here it serves the damage and heal popups: moveTo and
    * showHeal add them, draw() shows and ages them, and cinematic states call reset() on it when
    * they reposition an actor.
    */
   ActorTemplate path;
   /**
    * Position in fixed point with 8 fractional bits: the pixel is posX >> 8, so pixel 100 is
    * stored as 25600 and a change of 256 is one pixel.
    */
   int posX;
   int posY;
   /**
    * Script targets in whole pixels, compared with posX and posY after << 8 when a story row of
    * kind 7 or 8 is moving the actor.
    */
   int targetX = 0;
   int targetY = 0;
   /**
    * Per-frame velocity in the same fixed point as posX; setState loads it from the template,
    * move() applies it, and update() caps the vertical part at 4096, 16 px per frame.
    */
   int velX;
   int velY;
   /**
    * Per-frame acceleration, added to velocity in update() after move() has run; the vertical part
    * is cleared when a downward move lands.
    */
   int accX;
   int accY;
   /**
    * Phase of stepTowardTarget (0 measure, 1 approach, 2 retreat, 3 done); other behaviours reuse
    * it as a prompt-shown or message-shown latch or as an idle frame count.
    */
   private int step;
   /**
    * Multi-use sub-state: frame counter inside a stepTowardTarget phase, number of pending
    * collector children during area spells, variant selector for spawned effects, and
    * refusal-message latch for switches.
    */
   private int sub;
   /**
    * tickCount and tickLimit drive tickTimer(); updateWander sets the limit each time it picks a
    * random walking direction.
    */
   private int tickCount = 0;
   private int tickLimit = 0;
   /**
    * Pixels left over after the approach distance is split into three equal steps; applied on the
    * fourth frame of each phase.
    */
   private int remX;
   private int remY;
   /**
    * Pixels covered on each of the first three frames of an approach or retreat.
    */
   private int stepX;
   private int stepY;
   /**
    * Index into def.parts and def.frameBoxes for the frame on screen; -1 makes update() return
    * false and skips the animation advance in draw().
    */
   int frame;
   /**
    * Current state: the sequence index into def.sequences and def.moveSpeed and the switch key in
    * the behaviours; reset() leaves it at -1.
    */
   int mode;
   /**
    * Position within the current sequence; durations sit at the odd entries, (frameIndex << 1) +
    * 1.
    */
   private int frameIndex;
   /**
    * Collision box as pixel offsets from the position: left, top, right, bottom, mirrored when
    * flags[0] is set; rebuilt from the frame on each setState.
    */
   int[] offsets;
   /**
    * Hit box in the same layout, filled from the second half of the frame's box entry only when
    * refreshBounds() is called.
    */
   private int[] bounds;
   /**
    * flags[0] mirrors horizontally, flags[1] flips vertically and flags[3] marks the actor live:
    * update() ignores actors without it and spawn() treats actors with it as occupied; spawnEffect
    * sets flags[2] on its effects.
    */
   boolean[] flags;
   /**
    * Draw calls spent on the current animation frame; a byte, compared against the frame duration
    * in draw().
    */
   private byte animTick;
   /**
    * Set in load() for a fixed list of battle types and passed to the enemy hp and bonus formulas.
    */
   boolean moveFlag;
   /**
    * Row of GameState.storyData the actor is carrying out, or -1 when no script waits on it;
    * column 0 of the row holds its kind and column 7 becomes 99 when the step is done.
    */
   int scriptIndex;
   /**
    * Quest-state index for world objects, talk id for frozen talkers, gate id for type 94, and
    * enemy-stat key for battle actors.
    */
   int varIndex;
   /**
    * Horizontal limits in fixed point; move() enforces them only when both are positive.
    */
   int minX;
   int maxX;
   /**
    * Set by draw() each time the sequence reaches its end and cleared by setState; behaviours poll
    * it to chain states.
    */
   boolean animDone;
   private int timer;
   /**
    * Two values from the level data: a quest value to compare or write, a quest index, or extra
    * enemy ids for wandering groups.
    */
   int[] args;
   /**
    * When set, the sequence stops on its last frame instead of looping back to the first.
    */
   boolean holding;
   /**
    * Cleared while the actor carries out a battle action; while GameState.busy is set during a
    * battle, only actors with this cleared keep updating.
    */
   boolean idle;
   /**
    * Frames left before tryInteract() accepts another hit; each hit sets it to 3 and update()
    * counts it down.
    */
   int cooldown;
   /**
    * Hit points of a battle actor: copied from the saved current hp for hero types, lowered by
    * assignJob for others, raised by the heal states.
    */
   int score;
   int extra;
   int counter;
   int tick = 0;
   int delay = 0;
   /**
    * Vertical offset of the battle title drawn above the actor; -44 until load() replaces it.
    */
   int labelY = -44;
   /**
    * Tile codes found on each side by the last move(); -1 means that side was neither hit nor
    * probed this frame.
    */
   int hitLeft;
   int hitRight;
   int hitDown;
   int hitUp;
   /**
    * Skips per-type behaviour and movement; a frozen actor with a positive varIndex acts as a
    * talker instead.
    */
   boolean frozen;
   /**
    * Behaviour runs only while GameState.battleStarted equals this flag, so battle actors sleep on
    * the map and map actors sleep in battle.
    */
   boolean altMode;
   /**
    * Makes moveX and moveY return false at once, and makes update() call move() every frame.
    */
   boolean locked;
   int spriteId;
   /**
    * The value 1 makes the actor draw and update even when ActorControl reports it off screen.
    */
   int control;
   /**
    * Battle slot handed to menuState for facing, action and position lookups; map types pass it to
    * ScriptRunner.loadStory, menuState.addEnemy and GameState.pendingSlot.
    */
   int slot;

   /**
    * Allocates the four fixed arrays once; reset() and load() only overwrite them, so a pooled
    * actor is reused without new allocation.
    */
   public Actor() {
      this.flags = new boolean[4];
      this.offsets = new int[4];
      this.bounds = new int[4];
      this.args = new int[2];
   }

   /**
    * Returns the actor to a blank pooled state: no template, no script, no sequence (mode -1),
    * idle, all flags cleared; camp, slot, varIndex, score and locked keep their old values.
    */
   public final void reset() {
      this.def = null;
      this.path = null;
      this.posX = 0;
      this.posY = 0;
      this.targetX = 0;
      this.targetY = 0;
      this.velX = 0;
      this.velY = 0;
      this.accX = 0;
      this.accY = 0;
      this.step = 0;

      // Clearing flags[3] here is what makes the entry free again for spawn() and spawnEffect().
      for(int i = 0; i < 4; ++i) {
         this.flags[i] = false;
         this.offsets[i] = 0;
         this.bounds[i] = 0;
      }

      this.frame = 0;
      this.animTick = 0;
      this.mode = -1;
      this.frameIndex = 0;
      this.type = 0;
      this.sub = 0;
      this.counter = 0;
      this.timer = 0;
      this.holding = false;
      this.animDone = false;
      this.cooldown = 0;
      this.scriptIndex = -1;
      this.frozen = false;
      this.altMode = false;
      this.idle = true;
      this.moveFlag = false;
   }

   /**
    * Builds the actor from eleven consecutive shorts of level data starting at offset: type,
    * state, flag bits, varIndex, slot, two args, then posX, posY, minX and maxX in pixels,
    * converted to fixed point. It then sets battle hp and visibility from saved quest progress and
    * enters the state through setState, which loads the frame, box and velocities.
    */
   public void load(short[] data, int offset, int camp) {
      // A fresh template per load holds this actor's own popup list.
      this.path = new ActorTemplate();
      this.path.reset();
      this.camp = camp;
      this.spriteId = data[offset++];
      this.type = this.spriteId;
      this.def = GameState.actorTemplates[this.type];
      this.mode = data[offset++];
      // Bits with values 1, 2, 4 and 8 go to flags[0..3]; 32 sets frozen, 64 altMode and 128
      // locked.
      short bits = data[offset++];
      this.flags[0] = (bits & 1) != 0;
      this.flags[1] = (bits & 2) != 0;
      this.flags[2] = (bits & 4) != 0;
      this.flags[3] = (bits & 8) != 0;
      this.frozen = (bits & 32) != 0;
      this.altMode = (bits & 64) != 0;
      this.locked = (bits & 128) != 0;
      boolean mirrored = this.flags[0];
      this.tick = 0;
      this.varIndex = data[offset++];
      this.slot = data[offset++];
      this.args[0] = data[offset++];
      this.args[1] = data[offset++];
      // Pixel coordinates become fixed point here: 40 becomes 10240.
      this.posX = data[offset++] << 8;
      this.posY = data[offset++] << 8;
      this.minX = data[offset++] << 8;
      this.maxX = data[offset] << 8;
      this.labelY = this.offsets[1];
      this.scriptIndex = -1;
      this.step = 0;
      this.sub = 0;
      this.counter = 0;
      this.timer = 0;
      this.idle = true;
      // Battle actors start with hp: hero types copy the saved current hp of hero 0, 1 or 2 (hero
      // 0 starts at 0 on level 603), and all other types get calcEnemyHp from varIndex and
      // moveFlag.
      if (this.altMode) {
         if (this.type == 130 || this.type == 133 || this.type == 134 || this.type == 135 || this.type == 137 || this.type == 138 || this.type == 139) {
            this.moveFlag = true;
         }

         if (this.type >= 95 && this.type <= 97) {
            if (GameState.levelId == 603) {
               this.score = 0;
            } else {
               this.score = GameData2.getCurrentHp(0);
            }
         } else if (this.type >= 100 && this.type <= 101) {
            this.score = GameData2.getCurrentHp(1);
         } else if (this.type >= 102 && this.type <= 103) {
            this.score = GameData2.getCurrentHp(2);
         } else {
            this.score = GameData2.calcEnemyHp(this.varIndex, this.moveFlag);
         }
      }

      // A locked actor with a quest index is live only while that quest value equals args[0].
      if (this.locked && this.varIndex >= 0) {
         this.flags[3] = GameData2.questStates[this.varIndex] == this.args[0];
      }

      // Type 94 that is not yet live becomes live when quest args[0] holds args[1]; a negative
      // args[0] skips this.
      if (this.type == 94) {
         if (!this.flags[3] && this.args[0] >= 0) {
            this.flags[3] = GameData2.questStates[this.args[0]] == this.args[1];
         }
      } else if (this.type == 146) {
         // Type 146 whose quest value is already positive starts in state 9, the state
         // updateCombine ends in.
         if (this.varIndex >= 0 && GameData2.questStates[this.varIndex] > 0) {
            this.mode = 9;
         }
      } else if (this.type != 147 && this.type != 148 && this.type != 149) {
         if (this.type == 114 && this.mode == 8 || this.type == 118 && this.mode == 8 || this.type == 119 && this.mode == 8) {
            if (GameData2.questStates[this.varIndex] > 0) {
               this.flags[3] = false;
            }
         } else if (this.type == 114 && this.mode == 9) {
            if (GameData2.questStates[28] > 2) {
               this.mode = 10;
            }
         } else if (this.type == 115) {
            if (this.mode == 8 && GameData2.questStates[this.varIndex] > 2) {
               this.mode = 9;
            }

            if (this.mode == 10 && GameData2.questStates[this.varIndex] > 2) {
               this.mode = 11;
            }

            if (this.mode == 12 && GameData2.questStates[this.varIndex] > 2) {
               this.mode = 13;
            }

            if (this.mode == 14 && GameData2.questStates[this.varIndex] > 2) {
               this.mode = 13;
            }
         } else if (this.type == 127 && this.mode == 0) {
            if (GameData2.questStates[22] > 2) {
               this.flags[3] = false;
            }
         } else if (this.type == 127 && this.mode == 2) {
            if (GameData2.questStates[22] > 1) {
               this.flags[3] = false;
            }
         } else if (this.type == 56 && this.mode == 2 && GameData2.questStates[28] > 1) {
            this.flags[3] = false;
         }
      } else if (this.varIndex >= 0) {
         this.flags[3] = GameData2.questStates[this.varIndex] == 0;
      }

      // Must run last: it needs def and mode from above and rebuilds frame, offsets and velocities
      // from them.
      this.setState(this.mode, true);
   }

   /**
    * Draws the actor at its pixel position minus the camera, part by part, then the battle title
    * and the popups; afterwards it advances the animation clock, so animations run at the draw
    * rate rather than the update rate.
    */
   public final void draw(int cameraX, int cameraY) {
      // Actors with camp 3 or more are skipped off screen unless control is 1; the animation clock
      // below still runs for them.
      if (this.camp < 3 || this.control == 1 || ActorControl.isOnScreen(this)) {
         int screenX = (this.posX >> 8) - cameraX;
         int screenY = (this.posY >> 8) - cameraY;
         ActorTemplate template = this.def;
         boolean flipX = this.flags[0];
         boolean flipY = this.flags[1];
         // Each frame is a list of four shorts per part: region index, transform bits, x offset
         // and y offset from the actor's pixel position.
         short[] parts = template.parts[this.frame];
         int width = template.image.getWidth();
         int height = template.image.getHeight();

         for(int i = 0; i < parts.length; i += 4) {
            // Regions hold four ints each (x, y, width, height), so region 3 starts at entry 12.
            int region = parts[i] << 2;
            int transform = parts[i + 1];
            int srcX = template.regions[region];
            int srcY = template.regions[region + 1];
            int srcW = template.regions[region + 2];
            int srcH = template.regions[region + 3];
            // Clamps the region to the image so a region reaching past an edge draws only its
            // inside; one lying fully outside ends with a non-positive size and is skipped.
            if (srcX + srcW > width) {
               srcW = width - srcX;
            }

            if (srcY + srcH > height) {
               srcH = height - srcY;
            }

            if (srcW > 0 && srcH > 0) {
               int drawX;
               // Mirroring negates the part offset and toggles the horizontal transform bit (value
               // 1), so a part already drawn mirrored comes out unmirrored.
               if (flipX) {
                  drawX = screenX - parts[i + 2];
                  transform ^= 1;
               } else {
                  drawX = screenX + parts[i + 2];
               }

               int drawY;
               if (flipY) {
                  drawY = screenY - parts[i + 3];
                  transform ^= 2;
               } else {
                  drawY = screenY + parts[i + 3];
               }

               int drawW;
               int drawH;
               // Bit value 4 swaps the axes, so the on-screen box is the region turned sideways: a
               // 10 by 20 region draws 20 wide and 10 high, and the anchor shifts depend on which
               // flip bits are also set.
               if ((transform & 4) != 0) {
                  if ((transform & 1) == 0) {
                     drawX -= srcH;
                  }

                  if ((transform & 2) != 0) {
                     drawY -= srcW;
                  }

                  drawW = srcH;
                  drawH = srcW;
               } else {
                  if ((transform & 1) != 0) {
                     drawX -= srcW;
                  }

                  if ((transform & 2) != 0) {
                     drawY -= srcH;
                  }

                  drawW = srcW;
                  drawH = srcH;
               }

               // map the source region into the transformed image space
               switch(transform) {
               case 1:
                  // With a 100-pixel-wide image, a region at x 10 of width 20 lies at x 70 of the
                  // mirrored image (100 - 10 - 20).
                  srcX = width - srcX - srcW;
                  break;
               case 2:
                  srcY = height - srcY - srcH;
                  break;
               case 3:
                  srcX = width - srcX - srcW;
                  srcY = height - srcY - srcH;
                  break;
               case 4: {
                  int oldX = srcX;
                  srcX = height - srcY - srcH;
                  srcY = oldX;
                  break;
               }
               case 5: {
                  int oldX = srcX;
                  srcX = srcY;
                  srcY = oldX;
                  break;
               }
               case 6: {
                  int oldX = srcX;
                  srcX = height - srcY - srcH;
                  srcY = width - oldX - srcW;
                  break;
               }
               case 7: {
                  int oldX = srcX;
                  srcX = srcY;
                  srcY = width - oldX - srcW;
                  break;
               }
               // Transform values outside 1 to 7 draw untransformed.
               default:
                  transform = 0;
                  break;
               }

               // Parts lying entirely above row 0 or starting at row 320 or below are skipped; a
               // part crossing either row gets a clip cut there.
               if (drawY + drawH >= 0 && drawY < 320) {
                  if (drawY < 0) {
                     GameState.screen.setClip(drawX, 0, drawW, drawH + drawY);
                     GameState.screen.clipRect(drawX, 0, drawW, drawH + drawY);
                  } else if (drawY + drawH > 320) {
                     GameState.screen.setClip(drawX, drawY, drawW, 320 - drawY);
                     GameState.screen.clipRect(drawX, drawY, drawW, 320 - drawY);
                  } else {
                     GameState.screen.setClip(drawX, drawY, drawW, drawH);
                     GameState.screen.clipRect(drawX, drawY, drawW, drawH);
                  }

                  if (transform == 0) {
                     // The whole image is placed so the region's origin lands on drawX, drawY; the
                     // clip just set limits the output to the part.
                     GameState.screen.drawImage(template.image, drawX - srcX, drawY - srcY, 20);
                  } else {
                     Display.drawSprite(GameState.screen, template.image, drawX - srcX, drawY - srcY, transform);
                  }
               }
            }
         }

         // Popups live on this actor's own path template: each row holds x, y, age, value, style
         // and an active flag, in that order.
         ActorTemplate popupTemplate = this.path;
         // During a battle, types with a title entry show it above the actor at labelY.
         if (GameState.battleStarted && this.type >= 0 && this.type < GameData2.heroTitles.length) {
            int titleX = (this.posX >> 8) - GameState.scrollX;
            int titleY = (this.posY >> 8) - GameState.scrollY;
            if (GameData2.heroTitles[this.type] != null) {
               TextBox.drawText(GameState.screen, GameData2.heroTitles[this.type], titleX, titleY + this.labelY, 16777215, 33);
            }
         }

         // Popups show outside battles, and inside one only when the template's popupMode is not
         // 0.
         if (popupTemplate.popupMode != 0 || !GameState.battleStarted) {
            for(int i = 0; i < popupTemplate.popups.length; ++i) {
               if (popupTemplate.popups[i][5] == 1) {
                  // Style 1 draws the value on a panel; the taller panel appears only while the
                  // popup's age is below 3.
                  if (popupTemplate.popups[i][4] == 1) {
                     if (popupTemplate.popups[i][2] < 3) {
                        Display.drawRegion(GameState.screen, TitleScreen.panelImage, popupTemplate.popups[i][0] - 39 - 11, popupTemplate.popups[i][1] - 33 - 12, 77, 33, 0, 0);
                     }

                     Display.drawRegion(GameState.screen, TitleScreen.panelImage, popupTemplate.popups[i][0] - 39, popupTemplate.popups[i][1] - 24 + 2 - 12, 77, 24, 0, 33);
                     Display.drawDigits(GameState.screen, TitleScreen.iconImages[2], popupTemplate.popups[i][3], popupTemplate.popups[i][0], popupTemplate.popups[i][1] - 19, 17, 19, 2);
                  } else {
                     // Other styles rise as they age: age 0 to 9 halves to index 0 to 4, so age 5
                     // draws 12 px above the base.
                     int[] rise = new int[]{0, 8, 12, 14, 16};
                     int riseIndex = popupTemplate.popups[i][2] / 2;
                     if (popupTemplate.popups[i][4] == 0) {
                        Display.drawDigits(GameState.screen, TitleScreen.iconImages[2], popupTemplate.popups[i][3], popupTemplate.popups[i][0], popupTemplate.popups[i][1] - 19 - rise[riseIndex], 17, 19, 2);
                     } else if (popupTemplate.popups[i][4] == 2) {
                        Display.drawDigits(GameState.screen, TitleScreen.iconImages[1], popupTemplate.popups[i][3], popupTemplate.popups[i][0], popupTemplate.popups[i][1] - 19 - rise[riseIndex], 17, 19, 2);
                     } else if (popupTemplate.popups[i][4] == 3) {
                        Display.drawDigits(GameState.screen, TitleScreen.iconImages[3], popupTemplate.popups[i][3], popupTemplate.popups[i][0], popupTemplate.popups[i][1] - 19 - rise[riseIndex], 17, 19, 2);
                     }
                  }

                  // Each popup lives for 10 draws, then its age resets and it is switched off for
                  // reuse.
                  popupTemplate.popups[i][2]++;
                  if (popupTemplate.popups[i][2] >= 10) {
                     popupTemplate.popups[i][2] = 0;
                     popupTemplate.popups[i][5] = 0;
                  }
               }
            }
         }
      }

      // The clock runs only in these screen modes and not while any of the three cinematic
      // counters holds its wait value (activeSlot 5, secondarySlot 2, thirdSlot 1), which freezes
      // poses while the battle sequences count frames.
      if ((GameState.screenMode == 7 && !GameState.busy || GameState.screenMode == 4 && GameState.storyActive) && GameData2.activeSlot != 5 && GameData2.secondarySlot != 2 && GameData2.thirdSlot != 1) {
         if (this.frame != -1 && this.animTick >= 0) {
            ++this.animTick;
            int duration;
            // Duration comes from the sequence; a mode or index out of range gives -1, which the
            // next test always passes, so the frame moves on at once.
            if (this.mode >= 0 && this.mode < this.def.seqLengths.length) {
               if (this.frameIndex >= 0 && this.frameIndex < this.def.seqLengths[this.mode]) {
                  duration = this.def.sequences[this.mode][(this.frameIndex << 1) + 1];
               } else {
                  duration = -1;
               }
            } else {
               duration = -1;
            }

            // A frame with duration 3 is shown for three draws; then the index steps and the tick
            // restarts.
            if (this.animTick >= duration) {
               ++this.frameIndex;
               // Past the end the sequence loops to its first frame or, while holding, stays on
               // the last one; animDone is set in both cases, and again on every later advance
               // while holding.
               if (this.frameIndex >= this.def.seqLengths[this.mode]) {
                  if (this.holding) {
                     --this.frameIndex;
                  } else {
                     this.frameIndex = 0;
                  }

                  this.animDone = true;
               }

               this.frame = this.def.getFrame(this.mode, this.frameIndex);
               this.animTick = 0;
            }
         }
      }
   }

   /**
    * Reports animDone: true once the current sequence has reached its end since the last setState.
    */
   public final boolean isFinished() {
      return this.animDone;
   }

   /**
    * True exactly at the frame fromEnd before the end: with 10 frames, isLastFrame(5) holds at
    * index 5 only, so timed events fire once per play.
    */
   private boolean isLastFrame(int fromEnd) {
      return this.frameIndex == this.def.seqLengths[this.mode] - fromEnd;
   }

   /**
    * True from that frame to the end, so with 10 frames isNearEnd(3) holds at indices 7 to 9.
    */
   private boolean isNearEnd(int fromEnd) {
      return this.frameIndex >= this.def.seqLengths[this.mode] - fromEnd;
   }

   /**
    * Counts calls and returns true once every tickLimit calls, then starts over; with a limit of
    * 10 it fires on the 10th and 20th call, and a limit of 0 or 1 fires every call.
    */
   private boolean tickTimer() {
      ++this.tickCount;
      if (this.tickCount >= this.tickLimit) {
         this.tickCount = 0;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Switches template only when the type differs, then always restarts in the given state, even
    * if it is the current one.
    */
   public final void setType(int type, int state) {
      if (this.type == type) {
         this.setState(state, true);
      } else {
         this.type = type;
         this.def = GameState.actorTemplates[this.type];
         this.setState(state, true);
      }
   }

   /**
    * Finds the first free actor from index upward by recursion, copies this actor's camp argument,
    * flags, position (two pixels lower, 512 in fixed point), slot and sub into it, and starts it
    * in the given type and state. Because flags[3] is copied from the live spawner, the child is
    * live. Returns the index used, or -1 with a console note once the index passes 20.
    */
   private int spawn(int camp, int index, int type, int state) {
      if (index > 20) {
         System.out.println(new StringBuffer("not creat ID=(").append(index).append(")Actor! so All Actor useing.").toString());
         return -1;
      } else if (GameState.actors[index].flags[3]) {
         return this.spawn(camp, index + 1, type, state);
      } else {
         GameState.actors[index].camp = camp;
         GameState.actors[index].flags[0] = this.flags[0];
         GameState.actors[index].flags[1] = this.flags[1];
         GameState.actors[index].flags[2] = this.flags[2];
         GameState.actors[index].flags[3] = this.flags[3];
         GameState.actors[index].posX = this.posX;
         GameState.actors[index].posY = this.posY + 512;
         GameState.actors[index].slot = this.slot;
         GameState.actors[index].sub = this.sub;
         GameState.actors[index].setType(type, state);
         return index;
      }
   }

   /**
    * Takes the first free pool entry from 9 to 20 and starts it as type 107 in state kind, facing
    * as given. Kind 3 scatters it randomly within offsets bounded by this actor's left and top
    * extents; other kinds place it at half the top offset. With the pool full nothing is spawned.
    */
   private void spawnEffect(int kind, boolean mirrored) {
      for(int i = 9; i <= 20; ++i) {
         Actor effect = GameState.actors[i];
         if (!effect.flags[3]) {
            effect.flags[0] = mirrored;
            effect.flags[1] = false;
            effect.flags[2] = true;
            effect.flags[3] = true;
            if (kind == 3) {
               effect.posX = this.posX + (RandomUtil.randomSpread(Math.abs(this.offsets[0])) << 8);
               effect.posY = this.posY - (RandomUtil.randomBelow(Math.abs(this.offsets[1])) << 8);
            } else {
               effect.posX = this.posX;
               // offsets[1] << 7 is half the top offset in fixed point: a top of -40 gives -5120,
               // 20 px up.
               effect.posY = this.posY + (this.offsets[1] << 7);
            }

            effect.setType(107, kind);
            return;
         }
      }
   }

   /**
    * Frees every live type-107 hit spray in the pool; the cinematic states call it when they
    * reposition actors.
    */
   private static void clearEffects() {
      for(int i = 9; i <= 20; ++i) {
         Actor effect = GameState.actors[i];
         if (effect != null && effect.flags[3] && effect.type == 107) {
            effect.flags[2] = false;
            effect.flags[3] = false;
         }
      }

   }

   /**
    * One logic step. Returns false when the actor did nothing (not live, no frame, far off screen,
    * or paused by GameState.busy) and true otherwise. Order: cooldown, movement for roaming types,
    * velocity integration, story-script waits, then the type behaviour or, for frozen actors, the
    * talk prompt.
    */
   public boolean update() {
      if (!this.flags[3]) {
         return false;
      } else if (this.frame == -1) {
         return false;
      } else if (this.camp >= 3 && this.control != 1 && !ActorControl.isOnScreen(this)) {
         return false;
      } else if (GameState.busy && (!GameState.battleStarted || this.idle)) {
         return false;
      }

      if (this.cooldown > 0) {
         --this.cooldown;
      }

      // Movement runs only when the actor belongs to the current mode (map or battle) and is not
      // frozen; type 140 stands still during story scenes.
      if (!this.frozen && GameState.battleStarted == this.altMode) {
         switch(this.type) {
         case 0:
         case 122:
            this.move(false);
            break;
         case 140:
            if (!GameState.storyActive) {
               this.move(false);
            }
            break;
         default:
            break;
         }

         // Locked actors call move() every frame, but moveX and moveY return at once for them, so
         // their velocity is applied without tile checks.
         if (this.locked) {
            this.move(false);
         }
      }

      // Acceleration is applied after move(), so a state's first frame moves at its initial speed;
      // the vertical speed cap is 4096, 16 px per frame.
      this.velX += this.accX;
      this.velY += this.accY;
      if (this.velY > 4096) {
         this.velY = 4096;
      }

      // Outside battles a story scene owns the actor and the row's kind decides when the step is
      // done: kind 6 waits for the animation to end, kind 7 for the x target, kind 8 for the y
      // target, and other kinds just return. Completion marks column 7 with 99 and clears
      // scriptIndex.
      if (GameState.storyActive && !GameState.battleStarted) {
         if (this.scriptIndex < 0) {
            return true;
         }

         if (GameState.storyData[this.scriptIndex][0] == 6) {
            if (!this.animDone) {
               return true;
            }
         } else {
            if (GameState.storyData[this.scriptIndex][0] == 7) {
               // Arrival tolerance is one frame of speed: with velX 512 and targetX 100, any posX
               // from 25088 to 26112 snaps to 25600, so a fast walker cannot step past the target
               // forever.
               if (this.posX >= (this.targetX << 8) - Math.abs(this.velX) && this.posX <= (this.targetX << 8) + Math.abs(this.velX)) {
                  this.posX = this.targetX << 8;
                  // States 4 to 7 drop to the state four lower on arrival.
                  if (this.mode >= 4 && this.mode <= 7) {
                     this.setState(this.mode - 4, true);
                  }

                  GameState.storyData[this.scriptIndex][7] = 99;
                  this.scriptIndex = -1;
               }

               return true;
            }

            if (GameState.storyData[this.scriptIndex][0] != 8 || this.posY < (this.targetY << 8) - Math.abs(this.velY) || this.posY > (this.targetY << 8) + Math.abs(this.velY)) {
               return true;
            }

            this.posY = this.targetY << 8;
            if (this.mode >= 4 && this.mode <= 7) {
               this.setState(this.mode - 4, true);
            }
         }

         GameState.storyData[this.scriptIndex][7] = 99;
         this.scriptIndex = -1;
         return true;
      }

      // During a battle a kind-6 row still completes when the animation ends, and the behaviour
      // below then runs as usual.
      if (GameState.storyActive && GameState.battleStarted && this.scriptIndex >= 0 && GameState.storyData[this.scriptIndex][0] == 6) {
         if (this.animDone) {
            GameState.storyData[this.scriptIndex][7] = 99;
            this.scriptIndex = -1;
         }
      }

      if (!this.frozen) {
         // Same mode check as for movement: map behaviour sleeps in battles and battle behaviour
         // on the map.
         if (GameState.battleStarted != this.altMode) {
            return true;
         }

         switch(this.type) {
         case 56:
            // Type 56 in state 2 vanishes and starts a talk the first time the player touches it
            // while quest 28 is 1.
            if (this.mode == 2 && GameData2.questStates[28] == 1 && this.isOnPlayer()) {
               TitleScreen.startTalk(130, 0);
               this.flags[3] = false;
            }
            break;
         case 94:
            this.interact();
            break;
         case 95: {
            // partner is the actor this slot faces; the cinematic states move it together with
            // this actor.
            Actor partner = GameState.actors[TitleScreen.menuState.getSlotFacing(this.slot)];
            switch(this.mode) {
            // Idle: the actor can be hit via tryInteract, and when menuState says this slot acts
            // with a positive action id it switches to the chosen type and state and spends MP
            // equal to the skill's first data value.
            case 0:
               this.tryInteract();
               if (TitleScreen.menuState.isActingSlot(this.slot) && TitleScreen.menuState.getSlotActionId(this.slot) > 0) {
                  this.setType(TitleScreen.menuState.getSlotActionType(this.slot), TitleScreen.menuState.getSlotActionId(this.slot));
                  System.out.println(new StringBuffer("H1-Magic-ID=").append(GameData2.targetSlots[0]).toString());
                  System.out.println(new StringBuffer("H1-Magic-Num=").append(GameData2.getSkillData(GameData2.targetSlots[0], 0)).toString());
                  GameData2.consumeMp(0, GameData2.getSkillData(GameData2.targetSlots[0], 0));
                  this.idle = false;
               }
               break;
            case 1:
               // Approach: stepTowardTarget reaches step 2 after four frames beside the target,
               // then attack state 15 plays.
               this.stepTowardTarget();
               if (this.step == 2) {
                  this.setState(15, true);
               }
               break;
            case 2:
               // Retreat: at step 3 the actor is back home, so the action is cleared, the slot
               // advances and the selected skill is reset.
               this.stepTowardTarget();
               if (this.step == 3) {
                  this.step = 0;
                  TitleScreen.menuState.setSlotAction(this.slot, 0, 0);
                  this.setState(0, true);
                  TitleScreen.menuState.advanceSlot();
                  this.idle = true;
                  GameData2.targetSlots[0] = -1;
               }
               break;
            case 3:
               // Hurt pose: after 12 frames back to idle if hp is left, else the fallen state 4 is
               // held with sub 1, so state 4 passes the turn exactly once.
               ++this.timer;
               if (this.timer > 12) {
                  if (GameData2.getCurrentHp(0) > 0) {
                     this.setState(0, true);
                     this.idle = true;
                  } else {
                     this.setState(4, true);
                     this.holding = true;
                     this.sub = 1;
                  }

                  this.timer = 0;
               }
               break;
            case 4:
               // Fallen: once the pose finishes, hands the turn on a single time by clearing sub.
               if (this.animDone && this.sub == 1) {
                  this.idle = true;
                  GameData2.targetSlots[0] = -1;
                  TitleScreen.menuState.advanceHeroTurn();
                  this.sub = 0;
               }
               break;
            case 5:
               // States 5 to 7 chain into each other, each spawning a type-98 effect as its pose
               // finishes, and end as type 96 state 2.
               if (this.animDone) {
                  this.setState(6, true);
                  this.spawn(this.camp, 9, 98, 0);
               }
               break;
            case 6:
               if (this.animDone) {
                  this.setState(7, true);
                  this.spawn(this.camp, 9, 98, 2);
               }
               break;
            case 7:
               if (this.animDone) {
                  this.setType(96, 2);
               }
               break;
            case 8:
            case 9:
               // Area spells: the effect spawns once, five frames before the end, and holding
               // keeps the last pose until the children report back.
               if (this.isLastFrame(5)) {
                  this.holding = true;
                  this.spawn(this.camp, 9, 98, 0);
               }

               if (this.animDone) {
                  // On the first finished frame (counter 0) one collector (type 105) is spawned
                  // per living target and counted in sub; each collector decrements the current
                  // actor's sub when done, and the turn ends at 0. State 8 targets every enemy
                  // from index 6; state 9 targets the faced actor after removing that camp's
                  // earlier state-8 collector markers so they do not stack.
                  if (this.counter == 0) {
                     if (this.mode == 8) {
                        for(int i = 0; i < TitleScreen.menuState.getEnemyCount(); ++i) {
                           Actor enemy = GameState.actors[i + 6];
                           if (enemy.score > 0) {
                              enemy.spawn(enemy.camp, 9, 105, 0);
                              ++this.sub;
                           }
                        }
                     } else if (this.mode == 9) {
                        Actor target = GameState.actors[TitleScreen.menuState.getSlotFacing(this.slot)];

                        for(int i = 9; i <= 20; ++i) {
                           if (GameState.actors[i].flags[3] && GameState.actors[i].type == 105 && GameState.actors[i].mode == 8 && GameState.actors[i].camp == target.camp) {
                              GameState.actors[i].flags[3] = false;
                           }
                        }

                        if (target.score > 0) {
                           target.spawn(target.camp, 9, 105, 5);
                           ++this.sub;
                        }
                     }

                     this.counter = 1;
                  }

                  // A spell that found no living target leaves sub at 0 and ends the turn right
                  // away.
                  if (this.sub == 0) {
                     this.counter = 0;
                     TitleScreen.menuState.setSlotAction(this.slot, 0, 0);
                     this.idle = true;
                     GameData2.targetSlots[0] = -1;
                     this.setState(0, true);
                     TitleScreen.menuState.advanceSlot();
                  }
               }
               break;
            case 10:
               // Sequence timed by counter: first effect and shake on frame 1, more effects on 15
               // and 19, then type 96 state 4 takes over.
               ++this.counter;
               if (this.counter == 1) {
                  this.spawn(this.camp, 9, 98, 0);
                  TitleScreen.menuState.setShake(0, 6, 4);
               } else if (this.counter == 15 || this.counter == 19) {
                  this.spawn(this.camp, 9, 98, 2);
               } else if (this.counter > 19) {
                  this.counter = 0;
                  this.setType(96, 4);
               }
               break;
            case 11:
               // The counter advances every frame, except that it holds at 22 until
               // randomChance(10) passes and from 27 advances only on randomChance(2). Effects
               // fire at counts 2, 12, 16, 20 and 23; at 27 activeSlot becomes 1, and past 32 both
               // actors are placed for type 96 state 6.
               if (this.counter == 22) {
                  if (RandomUtil.randomChance(10)) {
                     ++this.counter;
                  }
               } else if (this.counter < 27) {
                  ++this.counter;
               } else if (RandomUtil.randomChance(2)) {
                  ++this.counter;
               }

               if (this.counter == 2) {
                  this.spawn(this.camp, 9, 98, 1);
               } else if (this.counter == 27) {
                  GameData2.activeSlot = 1;
               }

               if (this.counter == 12) {
                  this.spawn(this.camp, 9, 98, 2);
               }

               if (this.counter == 16) {
                  this.spawn(this.camp, 9, 98, 2);
               }

               if (this.counter == 20) {
                  this.spawn(this.camp, 9, 98, 2);
               }

               if (this.counter == 23) {
                  this.spawn(this.camp, 9, 98, 2);
               }

               if (this.counter > 32) {
                  this.setType(96, 6);
                  GameData2.activeSlot = 2;
                  this.posX = GameState.scrollX + 184 << 8;
                  this.posY = GameState.scrollY + 320 + 60 << 8;
                  partner.posX = GameState.scrollX + 20 + 67 << 8;
                  partner.posY = GameState.scrollY + 270 + 50 << 8;
                  this.counter = 0;
               }
               break;
            case 12:
               ++this.counter;
               // After 12 frames the counter jumps to 16, activeSlot 5 freezes animation, and
               // state 13 takes over with a shake.
               if (this.counter >= 12) {
                  this.counter = 16;
                  this.setState(13, true);
                  this.holding = true;
                  GameData2.activeSlot = 5;
                  TitleScreen.menuState.setShake(0, 6, 4);
               }
               break;
            case 13:
               // State 13 walks activeSlot through 5, 6 and 7, 8, then 9. In 5 the counter goes
               // 16, 21, 26 and resets: two frames. Below 8 it counts to 17 with an effect at 2.
               // In 8 it counts to 15 and puts both actors back on their slots. Then the same 15
               // are counted down before activeSlot is cleared, the partner is hurt and the action
               // ends.
               if (GameData2.activeSlot == 5) {
                  this.counter += 5;
                  if (this.counter >= 26) {
                     this.counter = 0;
                     GameData2.activeSlot = 6;
                  }
               } else if (GameData2.activeSlot < 8) {
                  ++this.counter;
                  if (this.counter == 2) {
                     this.spawn(this.camp, 9, 98, 4);
                     GameData2.activeSlot = 7;
                  }

                  if (this.counter > 16) {
                     this.counter = 0;
                     GameData2.activeSlot = 8;
                  }
               } else if (GameData2.activeSlot == 8) {
                  ++this.counter;
                  if (this.counter >= 15) {
                     GameData2.activeSlot = 9;
                     partner.posX = TitleScreen.menuState.getSlotX(partner.slot) << 8;
                     partner.posY = TitleScreen.menuState.getSlotY(partner.slot) << 8;
                     this.posX = TitleScreen.menuState.getSlotX(this.slot) << 8;
                     this.posY = TitleScreen.menuState.getSlotY(this.slot) << 8;
                  }
               } else {
                  --this.counter;
                  if (this.counter == 0) {
                     GameData2.activeSlot = -1;
                     partner.setState(3, true);
                     this.step = 0;
                     TitleScreen.menuState.setSlotAction(this.slot, 0, 0);
                     TitleScreen.menuState.syncActors();
                     TitleScreen.menuState.advanceSlot();
                  }
               }
               break;
            case 14:
               // Returning home from the right: 10 px (2560) left per frame until within 10 px of
               // the slot x, then it snaps onto it and goes idle.
               if (this.posX >> 8 > TitleScreen.menuState.getSlotX(this.slot) && Math.abs((this.posX >> 8) - TitleScreen.menuState.getSlotX(this.slot)) >= 10) {
                  this.posX -= 2560;
               } else {
                  this.posX = TitleScreen.menuState.getSlotX(this.slot) << 8;
                  this.setState(0, true);
                  this.idle = true;
                  if (TitleScreen.menuState.isActingSlot(this.slot)) {
                     GameData2.targetSlots[0] = -1;
                  }
               }
               break;
            case 15:
               if (this.animDone) {
                  // Attack pose done: switches to the type and state that menuState stored as this
                  // slot's target action.
                  this.setType(TitleScreen.menuState.getSlotTargetType(this.slot), TitleScreen.menuState.getSlotTargetId(this.slot));
               }
               break;
            case 16: {
               // Item use: spawns a type-98 state-9 effect from the faced actor, passes it the
               // faced index minus 3 in sub and the item choice in extra, then waits until that
               // effect sets this counter to 2.
               Actor caster = GameState.actors[TitleScreen.menuState.getSlotFacing(this.slot)];
               if (this.counter == 0) {
                  int spawned = caster.spawn(caster.camp, 9, 98, 9);
                  GameState.actors[spawned].sub = TitleScreen.menuState.getSlotFacing(this.slot) - 3;
                  GameState.actors[spawned].extra = this.extra;
                  ++this.counter;
               }

               if (this.counter == 2) {
                  this.counter = 0;
                  TitleScreen.menuState.setSlotAction(this.slot, 0, 0);
                  this.setState(0, true);
                  TitleScreen.menuState.advanceSlot();
                  this.idle = true;
                  GameData2.targetSlots[0] = -1;
               }
               break;
            }
            case 17:
               if (this.animDone) {
                  this.setState(0, true);
                  this.idle = true;
               }
               break;
            case 18:
               // Escape attempt: holds the pose, and when it ends asks menuState; a successful
               // escape takes the actor off the field.
               this.holding = true;
               if (this.isFinished()) {
                  this.setState(0, true);
                  TitleScreen.menuState.setSlotAction(this.slot, 0, 0);
                  this.idle = true;
                  if (TitleScreen.menuState.tryEscape()) {
                     this.flags[3] = false;
                  }
               }
               break;
            default:
               break;
            }
            break;
         }
         case 96: {
            Actor partner = GameState.actors[TitleScreen.menuState.getSlotFacing(this.slot)];
            switch(this.mode) {
            // Type 96 states mostly chain on animation end into type 97 or back to 95, spawning
            // effects and shaking the screen as they switch.
            case 0:
               if (this.isFinished()) {
                  this.setType(97, 1);
                  this.spawn(this.camp, 9, 98, 5);
                  TitleScreen.menuState.setShake(0, 6, 4);
               }
               break;
            case 1:
               if (this.isFinished()) {
                  this.setType(95, 2);
               }
               break;
            case 2:
               if (this.isFinished()) {
                  this.setState(3, true);
                  this.spawn(this.camp, 9, 99, 0);
                  TitleScreen.menuState.setShake(0, 6, 4);
               }
               break;
            case 3:
               if (this.isFinished()) {
                  this.setType(95, 2);
               }
               break;
            case 4:
               if (this.isFinished()) {
                  this.setType(97, 2);
                  this.spawn(this.camp, 9, 98, 5);
                  TitleScreen.menuState.setShake(0, 6, 4);
               }
               break;
            case 5:
               // Three frames before the end a shake fires; from then on the first frame hurts the
               // partner and disables ActorControl, and later frames lift the partner by counter
               // pixels, doubling by chance (4, 8, 16). Once the partner is above the view and
               // this pose is done, the actor moves to a fixed spot as type 95 state 11 and
               // control returns.
               if (this.isLastFrame(3)) {
                  TitleScreen.menuState.setShake(0, 1, 4);
               }

               if (this.isNearEnd(3)) {
                  if (this.counter == 0) {
                     this.counter = 4;
                     partner.setState(6, true);
                     ActorControl.enabled = false;
                  } else {
                     if (RandomUtil.randomChance(2)) {
                        this.counter <<= 1;
                     }

                     partner.posY -= this.counter << 8;
                     if (partner.posY < GameState.scrollY && this.isFinished()) {
                        this.posX = GameState.scrollX + 156 << 8;
                        this.posY = GameState.scrollY + 184 << 8;
                        this.setType(95, 11);
                        GameData2.activeSlot = 0;
                        this.counter = 0;
                        ActorControl.enabled = true;
                        clearEffects();
                        partner.path.reset();
                     }
                  }
               }
               break;
            case 6:
               // Places both actors on one of four preset spots for counter 1 to 4, advancing by
               // chance; past 4 both switch to state 7.
               if (this.counter == 1) {
                  this.posX = GameState.scrollX + 20 + 184 << 8;
                  this.posY = GameState.scrollY + 288 + 50 << 8;
                  partner.posX = GameState.scrollX + 20 + 67 << 8;
                  partner.posY = GameState.scrollY + 255 + 50 << 8;
               } else if (this.counter == 2) {
                  this.posX = GameState.scrollX + 20 + 158 << 8;
                  this.posY = GameState.scrollY + 260 + 50 << 8;
                  partner.posX = GameState.scrollX + 20 + 67 << 8;
                  partner.posY = GameState.scrollY + 239 + 50 << 8;
               } else if (this.counter == 3) {
                  this.posX = GameState.scrollX + 20 + 132 << 8;
                  this.posY = GameState.scrollY + 236 + 50 << 8;
                  partner.posX = GameState.scrollX + 20 + 67 << 8;
                  partner.posY = GameState.scrollY + 208 + 50 << 8;
               } else if (this.counter == 4) {
                  this.posX = GameState.scrollX + 20 + 107 << 8;
                  this.posY = GameState.scrollY + 200 + 50 << 8;
                  partner.posX = GameState.scrollX + 20 + 67 << 8;
                  partner.posY = GameState.scrollY + 190 + 50 << 8;
               }

               if (RandomUtil.randomChance(2)) {
                  ++this.counter;
                  if (this.counter > 4) {
                     this.setState(7, true);
                     partner.setState(7, true);
                     this.counter = 0;
                  }
               }
               break;
            case 7:
               if (this.isFinished()) {
                  this.setState(8, true);
                  partner.setState(6, true);
                  clearEffects();
               }
               break;
            case 8:
               // sub runs three parts. 0: the partner passes four preset spots by chance, then is
               // placed at the top right. 1: for eight frames it moves 29 px left and 25 px down
               // (7424 and 6400), from x 283, y 16 to x 51, y 216 of the view, then is hurt with
               // an effect and shake. 2: after 13 frames this actor jumps to a fixed spot as type
               // 95 state 12.
               switch(this.sub) {
               case 0:
                  if (this.counter == 0) {
                     partner.posX = GameState.scrollX + 20 + 52 << 8;
                     partner.posY = GameState.scrollY + 220 + 50 << 8;
                  } else if (this.counter == 1) {
                     partner.posX = GameState.scrollX + 20 + 37 << 8;
                     partner.posY = GameState.scrollY + 250 + 50 << 8;
                  } else if (this.counter == 2) {
                     partner.posX = GameState.scrollX + 20 + 22 << 8;
                     partner.posY = GameState.scrollY + 280 + 50 << 8;
                  } else if (this.counter == 3) {
                     partner.posX = GameState.scrollX + 20 + 7 << 8;
                     partner.posY = GameState.scrollY + 310 + 50 << 8;
                  }

                  if (RandomUtil.randomChance(2)) {
                     ++this.counter;
                     if (this.counter > 3) {
                        this.sub = 1;
                        partner.posX = GameState.scrollX + 283 << 8;
                        partner.posY = GameState.scrollY + 16 << 8;
                        this.counter = 0;
                        partner.path.reset();
                        GameData2.activeSlot = 3;
                     }
                  }
                  break;
               case 1:
                  if (this.counter <= 7) {
                     partner.posX -= 7424;
                     partner.posY += 6400;
                  }

                  ++this.counter;
                  if (this.counter > 7) {
                     this.counter = 0;
                     this.sub = 2;
                     clearEffects();
                     partner.path.reset();
                     partner.setState(7, true);
                     partner.spawn(this.camp, 9, 99, 1);
                     TitleScreen.menuState.setShake(0, 6, 4);
                  }
                  break;
               case 2:
                  ++this.counter;
                  if (this.counter > 12) {
                     GameData2.activeSlot = 4;
                     this.counter = 0;
                     this.posX = GameState.scrollX + 146 << 8;
                     this.posY = GameState.scrollY + 174 << 8;
                     this.setType(95, 12);
                     this.spawn(this.camp, 9, 98, 3);
                     this.sub = 0;
                  }
                  break;
               default:
                  break;
               }
               break;
            default:
               break;
            }
            break;
         }
         case 97:
            switch(this.mode) {
            case 0:
               // counter++ > 10 tests the old value, so the switch happens on the 12th call; the
               // states below wait 22 calls.
               if (this.counter++ > 10) {
                  this.setType(95, 2);
                  this.counter = 0;
               }
               break;
            case 1:
               if (this.counter++ > 20) {
                  this.setType(96, 1);
                  this.counter = 0;
               }
               break;
            case 2:
               if (this.counter++ > 20) {
                  this.setType(96, 5);
                  this.holdAction(false);
                  this.counter = 0;
               }
               break;
            default:
               break;
            }
            break;
         case 98:
            this.updateMagicEffect();
            break;
         case 99:
            // Type 99 effects vanish once their animation finishes.
            switch(this.mode) {
            case 0:
            case 1:
               if (this.isFinished()) {
                  this.flags[3] = false;
               }
               break;
            default:
               break;
            }
            break;
         case 100: {
            Actor partner = GameState.actors[TitleScreen.menuState.getSlotFacing(this.slot)];
            switch(this.mode) {
            case 0:
               // Hurt pose for this form: after 12 frames back to type 101 idle if hp index 1 is
               // positive, else the type 101 fallen pose with sub 1, so the turn is passed once.
               ++this.timer;
               if (this.timer > 12) {
                  if (GameData2.getCurrentHp(1) > 0) {
                     this.setType(101, 0);
                     this.idle = true;
                  } else {
                     this.setType(101, 2);
                     this.holdAction(false);
                     this.sub = 1;
                  }

                  this.timer = 0;
               }
               break;
            case 1:
               // Retreat after an attack, as for type 95 state 2, clearing targetSlots[1].
               this.stepTowardTarget();
               if (this.step == 3) {
                  this.step = 0;
                  TitleScreen.menuState.setSlotAction(this.slot, 0, 0);
                  this.setType(101, 0);
                  TitleScreen.menuState.advanceSlot();
                  this.idle = true;
                  GameData2.targetSlots[1] = -1;
               }
               break;
            case 2:
               if (this.isLastFrame(5)) {
                  TitleScreen.menuState.setShake(0, 6, 2);
               }

               if (this.isFinished()) {
                  this.setState(3, true);
               }
               break;
            case 3:
               if (this.isFinished()) {
                  this.setState(1, true);
               }
               break;
            case 4:
               // Charges 6 px right per frame (1536) during the pose; the effect spawned at its
               // end sits another 6 px ahead.
               this.posX += 1536;
               if (this.isFinished()) {
                  this.setState(5, true);
                  int spawned = this.spawn(this.camp, 9, 98, 0);
                  GameState.actors[spawned].posX = this.posX + 1536;
               }
               break;
            case 5:
               ++this.counter;
               if (this.isFinished() && this.counter > 16) {
                  this.counter = 0;
                  this.setState(6, true);
               }
               break;
            case 6:
               // secondarySlot steps 1 to 3 here: eight frames before the end it becomes 2, which
               // freezes animation, and the counter runs to 11, pausing at 5 until
               // randomChance(10) passes, then sets 3. Past that the pose finishes and state 7
               // spawns an effect 8 px ahead.
               if (GameData2.secondarySlot == 1) {
                  if (this.isLastFrame(8)) {
                     GameData2.secondarySlot = 2;
                  }
               } else if (GameData2.secondarySlot == 2) {
                  if (this.counter != 5 || RandomUtil.randomChance(10)) {
                     ++this.counter;
                  }

                  if (this.counter > 10) {
                     this.counter = 0;
                     GameData2.secondarySlot = 3;
                  }
               } else if (this.isFinished()) {
                  this.setState(7, true);
                  int spawned = this.spawn(this.camp, 9, 98, 0);
                  GameState.actors[spawned].posX = this.posX + 2048;
               }
               break;
            case 7:
               if (this.isFinished()) {
                  this.setState(8, true);
               }
               break;
            case 8:
               if (this.isFinished()) {
                  this.setState(9, true);
                  GameData2.secondarySlot = 4;
                  partner.setState(7, true);
                  this.posX = GameState.scrollX + 360 << 8;
                  this.posY = GameState.scrollY + 202 << 8;
                  partner.posX = GameState.scrollX + 120 << 8;
                  partner.posY = GameState.scrollY + 200 << 8;
                  partner.path.reset();
               }
               break;
            case 9:
               // Slot 5: both slide 20 px per frame left until this actor reaches x 120 of the
               // view, then the partner slides back right to x 100. Slot 6: this actor drifts 4 px
               // left per frame while the counter reaches 15, then both return to their slots.
               // Slot 7: the same 15 are counted down before the turn ends.
               if (GameData2.secondarySlot == 5) {
                  if (this.counter == 0) {
                     this.posX -= 5120;
                     partner.posX -= 5120;
                     if (this.posX <= GameState.scrollX + 120 << 8) {
                        this.counter = 1;
                     }
                  } else if (this.counter == 1) {
                     partner.posX += 5120;
                     if (partner.posX >= GameState.scrollX + 120 - 20 << 8) {
                        this.counter = 0;
                        GameData2.secondarySlot = 6;
                     }
                  }
               } else if (GameData2.secondarySlot == 6) {
                  this.posX -= 1024;
                  if (this.counter < 15) {
                     ++this.counter;
                  } else {
                     partner.posX = TitleScreen.menuState.getSlotX(partner.slot) << 8;
                     partner.posY = TitleScreen.menuState.getSlotY(partner.slot) << 8;
                     this.posX = TitleScreen.menuState.getSlotX(this.slot) << 8;
                     this.posY = TitleScreen.menuState.getSlotY(this.slot) << 8;
                     GameData2.secondarySlot = 7;
                     clearEffects();
                     partner.path.reset();
                  }
               } else if (GameData2.secondarySlot == 7) {
                  if (this.counter > 0) {
                     --this.counter;
                  } else {
                     this.setType(101, 0);
                     GameData2.secondarySlot = -1;
                     partner.setState(3, true);
                     this.step = 0;
                     TitleScreen.menuState.setSlotAction(this.slot, 0, 0);
                     TitleScreen.menuState.syncActors();
                     TitleScreen.menuState.advanceSlot();
                     this.idle = true;
                     GameData2.targetSlots[1] = -1;
                  }
               }
               break;
            case 10:
               if (this.isFinished()) {
                  this.setType(101, 0);
                  this.idle = true;
               }
               break;
            case 11:
               // Escape attempt for this form; holdAction keeps the last pose while waiting.
               this.holdAction(false);
               if (this.isFinished()) {
                  this.setType(101, 0);
                  TitleScreen.menuState.setSlotAction(this.slot, 0, 0);
                  this.idle = true;
                  if (TitleScreen.menuState.tryEscape()) {
                     this.flags[3] = false;
                  }
               }
               break;
            default:
               break;
            }
            break;
         }
         case 101: {
            Actor partner = GameState.actors[TitleScreen.menuState.getSlotFacing(this.slot)];
            switch(this.mode) {
            case 0:
               // Idle for this form: like type 95 state 0, spending MP through targetSlots[1].
               this.tryInteract();
               if (TitleScreen.menuState.isActingSlot(this.slot) && TitleScreen.menuState.getSlotActionId(this.slot) > 0) {
                  this.setType(TitleScreen.menuState.getSlotActionType(this.slot), TitleScreen.menuState.getSlotActionId(this.slot));
                  System.out.println(new StringBuffer("H2-Magic-ID=").append(GameData2.targetSlots[1]).toString());
                  System.out.println(new StringBuffer("H2-Magic-Num=").append(GameData2.getSkillData(GameData2.targetSlots[1], 0)).toString());
                  GameData2.consumeMp(1, GameData2.getSkillData(GameData2.targetSlots[1], 0));
                  this.idle = false;
               }
               break;
            case 1:
               this.stepTowardTarget();
               if (this.step == 2) {
                  this.setState(10, true);
               }
               break;
            case 2:
               if (this.isFinished() && this.sub == 1) {
                  this.idle = true;
                  TitleScreen.menuState.advanceHeroTurn();
                  this.sub = 0;
                  GameData2.targetSlots[1] = -1;
               }
               break;
            case 3:
               if (this.isFinished()) {
                  this.setType(100, 1);
               }
               break;
            case 4:
               if (this.isFinished()) {
                  this.setType(100, 2);
               }
               break;
            case 5:
               // Returns home from the right at 10 px per frame, like type 95 state 14.
               if (this.posX >> 8 > TitleScreen.menuState.getSlotX(this.slot) && Math.abs((this.posX >> 8) - TitleScreen.menuState.getSlotX(this.slot)) >= 10) {
                  this.posX -= 2560;
               } else {
                  this.posX = TitleScreen.menuState.getSlotX(this.slot) << 8;
                  this.setState(0, true);
                  this.idle = true;
                  if (TitleScreen.menuState.isActingSlot(this.slot)) {
                     GameData2.targetSlots[1] = -1;
                  }
               }
               break;
            case 6:
            case 7:
            case 11:
               // Poses 6, 7 and 11 spawn one type-98 state-6 effect two frames before the end, 52
               // px above (13312), with sub 0, 1 or 2 by pose; the turn ends once the pose has
               // finished and that effect has set counter to 2.
               if (this.counter == 0 && this.isLastFrame(2)) {
                  int spawned = this.spawn(this.camp, 9, 98, 6);
                  GameState.actors[spawned].posY = this.posY - 13312;
                  switch(this.mode) {
                  case 6:
                     GameState.actors[spawned].sub = 0;
                     break;
                  case 7:
                     GameState.actors[spawned].sub = 1;
                     break;
                  case 11:
                     GameState.actors[spawned].sub = 2;
                     break;
                  default:
                     break;
                  }

                  ++this.counter;
               }

               if (this.isFinished() && this.counter == 2) {
                  this.counter = 0;
                  TitleScreen.menuState.setSlotAction(this.slot, 0, 0);
                  this.setType(101, 0);
                  TitleScreen.menuState.advanceSlot();
                  this.idle = true;
                  GameData2.targetSlots[1] = -1;
               }
               break;
            case 8:
               // Starts the push sequence: both actors are placed side by side in the view and
               // secondarySlot starts at 0.
               if (this.isFinished()) {
                  this.setState(9, true);
                  this.holdAction(false);
                  this.posX = GameState.scrollX + 96 << 8;
                  this.posY = GameState.scrollY + 200 << 8;
                  partner.posX = GameState.scrollX + 66 << 8;
                  partner.posY = GameState.scrollY + 200 << 8;
                  GameData2.secondarySlot = 0;
               }
               break;
            case 9:
               // Two frames before the end the partner is hurt and then pushed 10 px left per
               // frame until 50 px past the view's left edge, when type 100 state 4 and
               // secondarySlot 1 take over.
               if (this.isLastFrame(2)) {
                  partner.setState(6, true);
                  this.counter = 1;
               }

               if (this.counter == 1) {
                  partner.posX -= 2560;
                  if (partner.posX >> 8 <= GameState.scrollX - 50) {
                     this.counter = 0;
                     this.setType(100, 4);
                     GameData2.secondarySlot = 1;
                  }
               }
               break;
            case 10:
               if (this.isFinished()) {
                  this.setType(TitleScreen.menuState.getSlotTargetType(this.slot), TitleScreen.menuState.getSlotTargetId(this.slot));
               }
               break;
            case 12: {
               Actor caster = GameState.actors[TitleScreen.menuState.getSlotFacing(this.slot)];
               if (this.counter == 0) {
                  int spawned = caster.spawn(caster.camp, 9, 98, 9);
                  GameState.actors[spawned].sub = TitleScreen.menuState.getSlotFacing(this.slot) - 3;
                  GameState.actors[spawned].extra = this.extra;
                  ++this.counter;
               }

               if (this.counter == 2) {
                  this.counter = 0;
                  TitleScreen.menuState.setSlotAction(this.slot, 0, 0);
                  this.setType(101, 0);
                  TitleScreen.menuState.advanceSlot();
                  this.idle = true;
                  GameData2.targetSlots[1] = -1;
               }
               break;
            }
            default:
               break;
            }
            break;
         }
         case 102:
            this.updateMagicSpell();
            break;
         case 103: {
            Actor partner = GameState.actors[TitleScreen.menuState.getSlotFacing(this.slot)];
            switch(this.mode) {
            case 0:
               // Type 103 attack poses shake the screen at a set frame before the end and return
               // to type 102 state 2, state 1 passing through state 2 first.
               if (this.isLastFrame(4)) {
                  TitleScreen.menuState.setShake(0, 6, 4);
               }

               if (this.isFinished()) {
                  this.setType(102, 2);
               }
               break;
            case 1:
               if (this.isLastFrame(9)) {
                  TitleScreen.menuState.setShake(0, 6, 4);
               }

               if (this.isFinished()) {
                  this.setState(2, true);
               }
               break;
            case 2:
               if (this.isLastFrame(3)) {
                  TitleScreen.menuState.setShake(0, 6, 4);
               }

               if (this.isFinished()) {
                  this.setType(102, 2);
               }
               break;
            case 3:
               // thirdSlot 1 freezes animation while the counter runs to 11, pausing at 5 until
               // randomChance(10) passes; then this actor dashes 40 px right per frame (10240)
               // until x 270 of the view, the partner enters from the left and thirdSlot becomes
               // 3.
               if (GameData2.thirdSlot == 1) {
                  if (this.counter != 5 || RandomUtil.randomChance(10)) {
                     ++this.counter;
                  }

                  if (this.counter > 10) {
                     this.counter = 0;
                     GameData2.thirdSlot = 2;
                  }
               } else if (this.isFinished()) {
                  this.posX += 10240;
                  if (this.posX >= GameState.scrollX + 240 + 30 << 8) {
                     this.setState(4, true);
                     partner.posX = GameState.scrollX - 20 << 8;
                     partner.posY = GameState.scrollY + 200 << 8;
                     GameData2.thirdSlot = 3;
                     partner.path.reset();
                  }
               }
               break;
            case 4:
               // The partner walks in 20 px per frame to x 120 and is hurt, then this actor dashes
               // left off the view and re-enters from x 320 in state 5, and again in state 6.
               if (this.counter == 0) {
                  partner.posX += 5120;
                  if (partner.posX >= GameState.scrollX + 120 << 8) {
                     partner.setState(7, true);
                     this.counter = 1;
                  }
               } else if (this.counter == 1) {
                  this.posX -= 10240;
                  if (this.posX <= GameState.scrollX - 20 << 8) {
                     this.counter = 0;
                     this.setState(5, true);
                     this.posX = GameState.scrollX + 320 << 8;
                  }
               }
               break;
            case 5:
               this.posX -= 10240;
               if (this.posX <= GameState.scrollX - 20 << 8) {
                  this.counter = 0;
                  this.setState(6, true);
                  this.posX = GameState.scrollX + 320 << 8;
               }
               break;
            case 6:
               // thirdSlot 3: dash left to x 120; 4: drift 10 px left per frame while the counter
               // reaches 15, then both return to their slots; 5: count the 15 back down and end
               // the turn.
               if (GameData2.thirdSlot == 3) {
                  this.posX -= 10240;
                  if (this.posX <= GameState.scrollX + 120 << 8) {
                     GameData2.thirdSlot = 4;
                  }
               } else if (GameData2.thirdSlot == 4) {
                  this.posX -= 2560;
                  if (this.counter < 15) {
                     ++this.counter;
                  } else {
                     partner.posX = TitleScreen.menuState.getSlotX(partner.slot) << 8;
                     partner.posY = TitleScreen.menuState.getSlotY(partner.slot) << 8;
                     this.posX = TitleScreen.menuState.getSlotX(this.slot) << 8;
                     this.posY = TitleScreen.menuState.getSlotY(this.slot) << 8;
                     GameData2.thirdSlot = 5;
                     clearEffects();
                  }
               } else if (GameData2.thirdSlot == 5) {
                  if (this.counter > 0) {
                     --this.counter;
                  } else {
                     this.setType(102, 0);
                     GameData2.thirdSlot = -1;
                     partner.setState(3, true);
                     this.step = 0;
                     TitleScreen.menuState.setSlotAction(this.slot, 0, 0);
                     TitleScreen.menuState.syncActors();
                     TitleScreen.menuState.advanceSlot();
                     this.idle = true;
                     GameData2.targetSlots[2] = -1;
                  }
               }
               break;
            default:
               break;
            }
            break;
         }
         case 104:
         case 132:
         case 133:
         case 136:
         case 141:
         case 142:
         case 143:
         case 144:
            // Shared behaviour for ordinary enemy types: idle and hittable, approach (switching to
            // the slot's target action on arrival), retreat, hurt, attack poses, passive hittable
            // poses and the walk back.
            switch(this.mode) {
            case 0:
               this.tryInteract();
               if (TitleScreen.menuState.isActingSlot(this.slot) && TitleScreen.menuState.getSlotActionId(this.slot) > 0) {
                  this.setType(TitleScreen.menuState.getSlotActionType(this.slot), TitleScreen.menuState.getSlotActionId(this.slot));
                  this.idle = false;
               }
               break;
            case 1:
               this.stepTowardTarget();
               if (this.step == 2) {
                  this.setType(TitleScreen.menuState.getSlotTargetType(this.slot), TitleScreen.menuState.getSlotTargetId(this.slot));
               }
               break;
            case 2:
               this.stepTowardTarget();
               if (this.step == 3) {
                  this.step = 0;
                  TitleScreen.menuState.setSlotAction(this.slot, 0, 0);
                  this.setState(0, true);
                  TitleScreen.menuState.advanceSlot();
                  this.idle = true;
               }
               break;
            case 3:
               this.tryInteract();
               ++this.timer;
               if (this.timer > 12) {
                  // Hurt pose: after 12 frames an enemy with hp left goes idle; one at 0 or below
                  // becomes type 106, the death actor.
                  if (this.score > 0) {
                     this.setState(0, true);
                     this.idle = true;
                  } else {
                     this.setType(106, 0);
                  }

                  this.timer = 0;
               }
               break;
            case 4:
            case 5:
            case 9:
               if (this.isLastFrame(4)) {
                  TitleScreen.menuState.setShake(0, 6, 4);
               }

               if (this.isFinished()) {
                  this.setState(2, true);
               }
               break;
            case 6:
               this.tryInteract();
               break;
            case 7:
               this.tryInteract();
               break;
            case 8:
               // Walk back to the right, 10 px per frame, until within 10 px of the slot x, then
               // snap and go idle.
               if (this.posX >> 8 < TitleScreen.menuState.getSlotX(this.slot) && Math.abs((this.posX >> 8) - TitleScreen.menuState.getSlotX(this.slot)) >= 10) {
                  this.posX += 2560;
               } else {
                  this.posX = TitleScreen.menuState.getSlotX(this.slot) << 8;
                  this.setState(0, true);
                  this.idle = true;
               }
               break;
            default:
               break;
            }
            break;
         case 105:
            this.updateCollector();
            break;
         case 106:
            // Death: when the pose ends, clears the unit's buffs, frees the actor and hands the
            // turn to the next enemy.
            if (this.isFinished()) {
               GameData2.clearBuff(this.slot);
               this.idle = true;
               this.flags[3] = false;
               TitleScreen.menuState.advanceEnemyTurn();
            }
            break;
         case 107:
            switch(this.mode) {
            case 0:
            case 1:
            case 2:
            case 3:
               // Hit sprays vanish when their animation ends.
               if (this.animDone) {
                  this.flags[3] = false;
               }
               break;
            default:
               break;
            }
            break;
         case 108:
            // Types 108 and 112 in state 8 show the prompt while touching the player; confirming
            // starts their talk, writes 3 or 2 into the quest value and moves to state 1. sub
            // remembers whether the prompt is up, so it is shown and cleared once per contact.
            if (this.mode == 8) {
               if (this.isOnPlayer()) {
                  if (this.sub == 0) {
                     TitleScreen.setDigits(5, -1);
                     this.sub = 1;
                  }

                  if (TitleScreen.checkDirection(true)) {
                     TitleScreen.startTalk(112, 0);
                     this.setState(1, true);
                     GameData2.questStates[this.varIndex] = 3;
                     TitleScreen.setDigits(-1, -1);
                  }
               } else if (this.sub == 1) {
                  TitleScreen.setDigits(-1, -1);
                  this.sub = 0;
               }
            }
            break;
         case 112:
            if (this.mode == 8) {
               if (this.isOnPlayer()) {
                  if (this.sub == 0) {
                     TitleScreen.setDigits(5, -1);
                     this.sub = 1;
                  }

                  if (TitleScreen.checkDirection(true)) {
                     TitleScreen.startTalk(111, 0);
                     this.setState(1, true);
                     GameData2.questStates[this.varIndex] = 2;
                     TitleScreen.setDigits(-1, -1);
                  }
               } else if (this.sub == 1) {
                  TitleScreen.setDigits(-1, -1);
                  this.sub = 0;
               }
            }
            break;
         case 114:
         case 118:
         case 119:
            this.updateBarrier();
            break;
         case 115:
            this.updateSwitchPair();
            break;
         case 126:
            this.updateStoneSwitch();
            break;
         case 127:
            this.updateSwitchTwo();
            break;
         case 128:
            this.updateBell();
            break;
         case 130:
            this.updatePortal();
            break;
         case 131:
            this.updateTrigger();
            break;
         case 134:
            this.updateComboEnemy();
            break;
         case 135:
            this.updateRelay();
            break;
         case 137:
         case 138:
            this.updateRegenEnemy();
            break;
         case 139:
            this.updateSupportEnemy();
            break;
         case 140:
            this.updateWander();
            break;
         case 145:
            this.updateSequencePlate();
            break;
         case 146:
            this.updateCombine();
            break;
         case 147:
            this.updateWebSwitch();
            break;
         case 148:
            this.updateRockSwitch();
            break;
         case 149:
            this.updateLootBox();
            break;
         case 151:
            this.updateFollower();
            break;
         default:
            break;
         }
      } else if (this.varIndex > 0) {
         // Frozen talkers: while the player's box, grown by 4 px, overlaps this actor's hit box
         // the prompt shows, and confirming starts talk varIndex; step records whether the prompt
         // is up.
         if (GameState.actors[0].collidesWideWith(this, 4)) {
            if (TitleScreen.checkDirection(true)) {
               TitleScreen.startTalk(this.varIndex, 0);
            }

            if (this.step == 0) {
               TitleScreen.setDigits(5, -1);
               this.step = 1;
            }
         } else if (this.step == 1) {
            TitleScreen.setDigits(-1, -1);
            this.step = 0;
         }
      }

      return true;
   }

   /**
    * Resolves horizontal overlap with tiles at the leading edge: the column under the left (dir
    * -1) or right edge is scanned from the bottom row up, and tile code 3 snaps the actor flush
    * against it. With probe set the edge is tested one pixel further out, so move() can record the
    * tile beside a side it did not push into. Returns true when a code-3 tile was found; states 6
    * and 7 skip the check during story scenes.
    */
   public final boolean moveX(int dir, boolean probe) {
      if (GameState.storyActive && (this.mode == 6 || this.mode == 7)) {
         return false;
      } else if (this.locked) {
         return false;
      } else {
         int left = this.posX >> 8;
         int edge;
         if (dir == -1) {
            edge = left + this.offsets[0];
            if (probe) {
               --edge;
            }
         } else {
            edge = left + this.offsets[2];
            if (probe) {
               ++edge;
            }
         }

         int col;
         // Integer division rounds toward zero, so a negative edge is forced to column -1; -5 / 16
         // would give column 0.
         if (edge < 0) {
            col = -1;
         } else {
            col = edge / TileMap.tileW;
         }

         // Rows from just below the box top to its bottom; the +1 keeps a top edge lying on a tile
         // boundary out of the row above.
         int topRow = ((this.posY >> 8) + this.offsets[1] + 1) / TileMap.tileH;
         int bottomRow = ((this.posY >> 8) + this.offsets[3]) / TileMap.tileH;
         byte tile = 0;

         for(int row = bottomRow; row >= topRow; --row) {
            tile = TileMap.getTile(col, row);
            if (tile == 3) {
               // Moving right (or direction 0 while facing right) puts the right edge one pixel
               // left of the tile: with 16-pixel tiles, column 5 and a right offset of 8, the
               // pixel x becomes 71. Otherwise the left edge is placed on the tile's right side.
               if (dir != -1 && (dir != 0 || !this.flags[0])) {
                  this.posX = col * TileMap.tileW - 1 - this.offsets[2] << 8;
               } else {
                  this.posX = (col + 1) * TileMap.tileW - this.offsets[0] << 8;
               }

               // probe is reused as the record flag, so a real hit is recorded even when the
               // caller did not probe.
               probe = true;
               break;
            }
         }

         // Only probes and hits overwrite hitLeft or hitRight, so the -1 that move() sets means
         // that side saw nothing this frame.
         if (probe) {
            if (dir == -1) {
               this.hitLeft = tile;
            } else if (dir == 1) {
               this.hitRight = tile;
            }
         }

         if (tile == 3) {
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Vertical counterpart of moveX, with slopes. Upward it tests the top edge and only code 3
    * stops; downward it tests the bottom edge and codes 3, 4 and 9 stop; when not rising, slope
    * tiles (code 6) are checked first and set the actor onto the slope. Returns true only for code
    * 3 upward or codes 3 and 4 downward, so slopes and code 9 place the actor without ending its
    * fall; states 4 and 5 skip the check during story scenes.
    */
   public final boolean moveY(int dir, boolean probe) {
      if (GameState.storyActive && (this.mode == 4 || this.mode == 5)) {
         return false;
      } else if (this.locked) {
         return false;
      } else {
         int leftCol = ((this.posX >> 8) + this.offsets[0]) / TileMap.tileW;
         int rightCol = ((this.posX >> 8) + this.offsets[2]) / TileMap.tileW;
         int edge = this.posY >> 8;
         if (dir < 0) {
            edge += this.offsets[1];
            if (probe) {
               --edge;
            }
         } else if (dir > 0) {
            edge += this.offsets[3];
            if (probe) {
               ++edge;
            }
         }

         int row = edge / TileMap.tileH;
         // Between -15 and -1 the division would give row 0, so the row is forced to -1.
         if (edge < 0 && edge > -16) {
            row = -1;
         }

         byte tile = 0;
         if (this.velY >= 0) {
            // slope tiles (6) snap the actor onto the slope surface
            int slopeRight = ((this.posX >> 8) + this.offsets[2]) / TileMap.tileW;
            // Pixel depth of each bottom corner within its tile column: the right corner's x
            // inside the tile plus one, and the left corner's x inside the tile.
            int rightInset = ((this.posX >> 8) + this.offsets[2]) % TileMap.tileW + 1;
            int slopeLeft = ((this.posX >> 8) + this.offsets[0]) / TileMap.tileW;
            int leftInset = ((this.posX >> 8) + this.offsets[0]) % TileMap.tileW;
            int topRow = ((this.posY >> 8) + this.offsets[1] + 1) / TileMap.tileH;
            int bottomRow = ((this.posY >> 8) + this.offsets[3]) / TileMap.tileH;
            boolean onSlope = false;

            for(int r = bottomRow; r >= topRow; --r) {
               // A right-corner slope in this, the upper or the lower row sets y rightInset pixels
               // above that row's last pixel: with 16-pixel tiles, row 4 and an inset of 6, y
               // becomes 73, so the further right the corner goes into the tile, the higher the
               // actor stands.
               if (!TileMap.isBlocked(slopeRight, r) && TileMap.getTile(slopeRight, r) == 6) {
                  this.posY = (r + 1) * TileMap.tileH - 1 - rightInset << 8;
                  onSlope = true;
                  break;
               }

               if (!TileMap.isBlocked(slopeRight, r - 1) && TileMap.getTile(slopeRight, r - 1) == 6) {
                  this.posY = r * TileMap.tileH - 1 - rightInset << 8;
                  onSlope = true;
                  break;
               }

               if (!TileMap.isBlocked(slopeRight, r + 1) && TileMap.getTile(slopeRight, r + 1) == 6) {
                  this.posY = (r + 2) * TileMap.tileH - 1 - rightInset << 8;
                  onSlope = true;
                  break;
               }

               // A slope starting in the next column with code 3 below the corner puts y on the
               // last pixel of the current row.
               if (TileMap.getTile(slopeRight + 1, r) == 6 && TileMap.getTile(slopeRight, r + 1) == 3) {
                  this.posY = (r + 1) * TileMap.tileH - 1 << 8;
                  onSlope = true;
                  break;
               }

               // Left-corner slopes use the inset the other way: with row 4 and an inset of 6, y
               // becomes 64 - 1 + 6 = 69, lower as the corner goes deeper.
               if (TileMap.isBlocked(slopeLeft, r) && TileMap.getTile(slopeLeft, r) == 6) {
                  this.posY = r * TileMap.tileH - 1 + leftInset << 8;
                  onSlope = true;
                  break;
               }

               if (TileMap.isBlocked(slopeLeft, r - 1) && TileMap.getTile(slopeLeft, r - 1) == 6) {
                  this.posY = (r - 1) * TileMap.tileH - 1 + leftInset << 8;
                  onSlope = true;
                  break;
               }

               if (TileMap.isBlocked(slopeLeft, r + 1) && TileMap.getTile(slopeLeft, r + 1) == 6) {
                  this.posY = (r + 1) * TileMap.tileH - 1 + leftInset << 8;
                  onSlope = true;
                  break;
               }

               if (TileMap.isBlocked(slopeLeft - 1, r) && TileMap.getTile(slopeLeft - 1, r) == 6 && TileMap.getTile(slopeLeft, r + 1) == 3) {
                  this.posY = (r + 1) * TileMap.tileH - 1 << 8;
                  onSlope = true;
                  break;
               }
            }

            // Code 5 marks a slope landing: the normal scan below is skipped and the result is
            // recorded like a hit.
            if (onSlope) {
               tile = 5;
               probe = true;
            }
         }

         if (tile != 5) {
            for(int col = leftCol; col <= rightCol; ++col) {
               tile = TileMap.getTile(col, row);
               // Upward only code 3 stops; downward codes 3, 4 and 9 stop; any other code is
               // passed over.
               if (dir < 0 && tile != 3 || dir > 0 && (tile < 3 || tile > 4) && tile != 9) {
                  continue;
               }

               // An upward stop puts the box top on the tile's lower side; a downward stop puts
               // the bottom edge one pixel above the tile.
               if (dir == -1) {
                  this.posY = (row + 1) * TileMap.tileH - this.offsets[1] << 8;
               } else if (dir == 1) {
                  this.posY = row * TileMap.tileH - 1 - this.offsets[3] << 8;
               }

               probe = true;
               break;
            }
         }

         // Upward results go into hitDown and downward ones into hitUp; updateWander reads them
         // under these names.
         if (probe) {
            if (dir < 0) {
               this.hitDown = tile;
            } else if (dir > 0) {
               this.hitUp = tile;
            }
         }

         if (dir == -1) {
            return tile == 3;
         }

         return tile >= 3 && tile <= 4;
      }
   }

   /**
    * Applies velocity with tile collision; unless forced, a still actor does nothing. The move is
    * cut into equal sub-steps so none covers a whole tile, each followed by moveX and moveY, and a
    * blocked axis stays put for the rest of the frame. Afterwards a vertical stop clears velY (and
    * accY when falling), and each side the motion did not test is probed so the four hit fields
    * describe the surroundings.
    */
   public boolean move(boolean force) {
      if (!force && this.velX == 0 && this.velY == 0) {
         return false;
      } else {
         // Sub-step count is whole tiles per frame plus one: with 16-pixel tiles and velX 8192 (32
         // px), 8192 / 16 >> 8 is 2, so three steps of 2730, about 10.7 px each.
         int steps = Math.max(Math.abs(this.velX / TileMap.tileW) >> 8, Math.abs(this.velY / TileMap.tileH) >> 8) + 1;
         int dx = this.velX / steps;
         int dy = this.velY / steps;
         this.hitLeft = -1;
         this.hitRight = -1;
         this.hitDown = -1;
         this.hitUp = -1;
         // The range check applies only when both limits are positive, and only stops movement
         // further outward.
         if (this.minX > 0 && this.maxX > 0) {
            if (this.posX < this.minX && dx < 0) {
               dx = 0;
            }

            if (this.posX > this.maxX && dx > 0) {
               dx = 0;
            }
         }

         for(int i = 0; i < steps; ++i) {
            this.posX += dx;
            if (this.velX != 0) {
               boolean blockedX;
               if (this.velX > 0) {
                  blockedX = this.moveX(1, false);
               } else {
                  blockedX = this.moveX(-1, false);
               }

               if (blockedX) {
                  dx = 0;
               }
            }

            this.posY += dy;
            if (this.velY != 0) {
               boolean blockedY;
               if (this.velY > 0) {
                  blockedY = this.moveY(1, false);
               } else {
                  blockedY = this.moveY(-1, false);
               }

               if (blockedY) {
                  dy = 0;
               }
            }
         }

         // dy is 0 after a vertical stop and also when velY was too small to split into the steps;
         // either way velY is cleared, and a downward stop also ends the falling acceleration.
         if (dy == 0) {
            if (this.velY > 0) {
               this.accY = 0;
            }

            this.velY = 0;
         }

         // Probes the sides the motion did not test, so an actor standing still still records the
         // tile under it in hitUp.
         if (this.hitLeft == -1 && this.velX <= 0) {
            this.moveX(-1, true);
         }

         if (this.hitRight == -1 && this.velX >= 0) {
            this.moveX(1, true);
         }

         if (this.hitDown == -1 && this.velY <= 0) {
            this.moveY(-1, true);
         }

         if (this.hitUp == -1 && this.velY >= 0) {
            this.moveY(1, true);
         }

         return true;
      }
   }

   /**
    * Enters a state: restarts the sequence, clears animDone and holding, rebuilds the collision
    * box for the new frame, and loads velX, velY, accX and accY from the state's four moveSpeed
    * entries, negating x values when mirrored and y values when flipped. With entries 512, 0, 0, 0
    * and flags[0] set, velX becomes -512, two pixels left per frame. The frame must be set before
    * refreshOffsets reads it.
    */
   final void setState(int state, boolean force) {
      this.animDone = false;
      this.mode = state;
      this.frameIndex = 0;
      this.animTick = 0;
      this.frame = this.def.getFrame(this.mode, this.frameIndex);
      this.holding = false;
      this.refreshOffsets(true);
      this.velX = this.def.moveSpeed[this.mode << 2];
      if (this.flags[0]) {
         this.velX = -this.velX;
      }

      this.velY = this.def.moveSpeed[(this.mode << 2) + 1];
      if (this.flags[1]) {
         this.velY = -this.velY;
      }

      this.accX = this.def.moveSpeed[(this.mode << 2) + 2];
      if (this.flags[0]) {
         this.accX = -this.accX;
      }

      this.accY = this.def.moveSpeed[(this.mode << 2) + 3];
      if (this.flags[1]) {
         this.accY = -this.accY;
      }

   }

   /**
    * With recompute false just returns the cached box. Otherwise reads the first four of the
    * frame's eight box entries (left, top, right, bottom); mirroring swaps and negates left and
    * right, so -8 and 12 become -12 and 8. Frame -1 or a template without boxes gives an all-zero
    * box.
    */
   final int[] refreshOffsets(boolean recompute) {
      if (!recompute) {
         return this.offsets;
      } else {
         for(int i = 0; i < 4; ++i) {
            this.offsets[i] = 0;
         }

         short[] boxes = this.def.frameBoxes;
         if (this.frame != -1 && boxes != null) {
            this.offsets[1] = boxes[(this.frame << 3) + 1];
            this.offsets[3] = boxes[(this.frame << 3) + 3];
            if (this.flags[0]) {
               this.offsets[0] = (byte)(-boxes[(this.frame << 3) + 2]);
               this.offsets[2] = (byte)(-boxes[this.frame << 3]);
            } else {
               this.offsets[0] = boxes[this.frame << 3];
               this.offsets[2] = boxes[(this.frame << 3) + 2];
            }
         }

         return this.offsets;
      }
   }

   /**
    * Hit box from entries 4 to 7 of the frame's box entry, mirrored the same way as the collision
    * box; always recomputed.
    */
   final int[] refreshBounds() {
      short[] boxes = this.def.frameBoxes;

      for(int i = 0; i < 4; ++i) {
         this.bounds[i] = 0;
      }

      if (this.frame != -1 && boxes != null) {
         if (this.flags[0]) {
            this.bounds[0] = -boxes[(this.frame << 3) + 4 + 2];
            this.bounds[2] = -boxes[(this.frame << 3) + 4];
         } else {
            this.bounds[0] = boxes[(this.frame << 3) + 4];
            this.bounds[2] = boxes[(this.frame << 3) + 4 + 2];
         }

         this.bounds[1] = boxes[(this.frame << 3) + 4 + 1];
         this.bounds[3] = boxes[(this.frame << 3) + 4 + 3];
      }

      return this.bounds;
   }

   /**
    * Compares in fixed point: a range of 16 px allows a posX difference of at most 4096.
    */
   private boolean isNearX(int range, int index) {
      return Math.abs(this.posX - GameState.actors[index].posX) <= range << 8;
   }

   private boolean isNearY(int range, int index) {
      return Math.abs(this.posY - GameState.actors[index].posY) <= range << 8;
   }

   /**
    * Checks whether this battle actor is struck this frame and applies the hit. It counts as
    * struck when a live pool effect with the same slot overlaps it, or when it is the actor the
    * current attacker's slot faces and overlaps the attacker (with activeSlot 8 the overlap is not
    * needed). A hit sets a three-frame cooldown, deals damage via assignJob, picks a hurt or dodge
    * state and sprays hit effects by attacker type and state. Returns true on a hit.
    */
   private boolean tryInteract() {
      if (this.cooldown != 0) {
         return false;
      } else if (TitleScreen.menuState.currentActorIndex() < 0) {
         return false;
      } else {
         Actor attacker = GameState.actors[TitleScreen.menuState.currentActorIndex()];
         boolean hitByEffect = false;

         for(int i = 9; i <= 20; ++i) {
            if (GameState.actors[i].flags[3] && this.slot == GameState.actors[i].slot && this.collidesWith(GameState.actors[i])) {
               hitByEffect = true;
               break;
            }
         }

         if (!hitByEffect) {
            // camp is compared with the attacker's facing index, so only the attacker's chosen
            // target reacts to body contact.
            if (this.camp != TitleScreen.menuState.getSlotFacing(attacker.slot)) {
               return false;
            }

            if (!this.collidesWith(attacker) && GameData2.activeSlot != 8) {
               return false;
            }
         }

         // keepPose marks attacker poses during which ordinary enemies keep their current state
         // instead of switching to the hurt state.
         boolean keepPose = false;
         boolean dodged = false;
         this.cooldown = 3;
         this.timer = 0;
         this.idle = false;
         switch(attacker.type) {
         case 95:
            switch(attacker.mode) {
            case 13:
               keepPose = true;
               break;
            default:
               break;
            }
            break;
         case 96:
            switch(attacker.mode) {
            case 5:
               if (attacker.isNearEnd(3)) {
                  keepPose = true;
               }
               break;
            case 7:
            case 8:
               keepPose = true;
               break;
            default:
               break;
            }
            break;
         case 100:
            switch(attacker.mode) {
            case 9:
               keepPose = true;
               break;
            default:
               break;
            }
            break;
         case 101:
            switch(attacker.mode) {
            case 9:
               if (attacker.isNearEnd(1)) {
                  keepPose = true;
               }
               break;
            default:
               break;
            }
            break;
         case 103:
            switch(attacker.mode) {
            case 4:
            case 5:
            case 6:
               keepPose = true;
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }

         // Heroes roll a dodge first; a dodge picks their dodge state, otherwise damage is taken
         // and the hurt state starts, and on level 602 hero 0 always takes damage. Other battle
         // types take damage from every attacker except type 9 in state 8.
         switch(this.type) {
         case 95:
            dodged = GameData2.rollDodge(0);
            if (dodged && GameState.levelId != 602) {
               this.setState(17, true);
            } else {
               this.assignJob(attacker, 0);
               this.setState(3, true);
            }
            break;
         case 101:
            dodged = GameData2.rollDodge(1);
            if (dodged) {
               this.setType(100, 10);
            } else {
               this.assignJob(attacker, 1);
               this.setType(100, 0);
            }
            break;
         case 102:
            dodged = GameData2.rollDodge(2);
            if (dodged) {
               this.setState(13, true);
            } else {
               this.assignJob(attacker, 2);
               this.setState(3, true);
            }
            break;
         case 104:
         case 130:
         case 132:
         case 133:
         case 134:
         case 135:
         case 136:
         case 137:
         case 138:
         case 139:
         case 141:
         case 142:
         case 143:
         case 144:
            if (attacker.type != 9 || attacker.mode != 8) {
               this.assignJob(attacker, 99);
            }

            if (!keepPose) {
               this.setState(3, true);
            }
            break;
         default:
            break;
         }

         // Hit sprays: each attacker type and state picks spray kind 3, a fixed kind, or one from
         // randomBelow(3), and sets a menuState intro step; ordinary enemy attackers spray only
         // when the target did not dodge.
         switch(attacker.type) {
         case 95:
            switch(attacker.mode) {
            case 8:
               this.spawnEffect(3, attacker.flags[0]);
               break;
            default:
               break;
            }
            break;
         case 96:
            if (attacker.mode != 8) {
               TitleScreen.menuState.setIntroStep(1);
               this.spawnEffect(3, attacker.flags[0]);
            }

            switch(attacker.mode) {
            case 4:
               TitleScreen.menuState.setIntroStep(10);
               break;
            case 5:
               if (attacker.isNearEnd(3)) {
               }
               break;
            default:
               break;
            }
            break;
         case 97:
            TitleScreen.menuState.setIntroStep(10);
            this.spawnEffect(3, attacker.flags[0]);
            break;
         case 100:
            switch(attacker.mode) {
            case 2:
               this.spawnEffect(0, attacker.flags[0]);
               TitleScreen.menuState.setIntroStep(1);
               break;
            case 3:
            case 8:
               this.spawnEffect(2, attacker.flags[0]);
               TitleScreen.menuState.setIntroStep(1);
               break;
            case 9:
               this.spawnEffect(RandomUtil.randomBelow(3), attacker.flags[0]);
               TitleScreen.menuState.setIntroStep(1);
               break;
            default:
               break;
            }
            break;
         case 101:
            switch(attacker.mode) {
            case 3:
            case 4:
            case 8:
               this.spawnEffect(RandomUtil.randomBelow(3), attacker.flags[0]);
               TitleScreen.menuState.setIntroStep(10);
               break;
            case 9:
               this.spawnEffect(3, attacker.flags[0]);
               TitleScreen.menuState.setIntroStep(1);
               if (attacker.isNearEnd(1)) {
               }
               break;
            default:
               break;
            }
            break;
         case 102:
            switch(attacker.mode) {
            case 7:
               this.spawnEffect(3, attacker.flags[0]);
               break;
            case 8:
               this.spawnEffect(RandomUtil.randomBelow(3), attacker.flags[0]);
               break;
            default:
               break;
            }
            break;
         case 103:
            switch(attacker.mode) {
            case 0:
            case 1:
            case 3:
               TitleScreen.menuState.setIntroStep(1);
               this.spawnEffect(RandomUtil.randomBelow(3), attacker.flags[0]);
               break;
            case 2:
               if (attacker.isNearEnd(7)) {
                  this.spawnEffect(RandomUtil.randomBelow(3), attacker.flags[0]);
                  TitleScreen.menuState.setIntroStep(1);
               } else {
                  this.spawnEffect(1, attacker.flags[0]);
                  TitleScreen.menuState.setIntroStep(10);
               }
               break;
            case 4:
            case 5:
            case 6:
               this.spawnEffect(RandomUtil.randomBelow(3), attacker.flags[0]);
               TitleScreen.menuState.setIntroStep(1);
               break;
            default:
               break;
            }
            break;
         case 104:
         case 132:
         case 133:
         case 136:
         case 141:
         case 142:
         case 143:
         case 144:
            switch(attacker.mode) {
            case 4:
               if (!dodged) {
                  this.spawnEffect(RandomUtil.randomBelow(3), attacker.flags[0]);
               }
               break;
            default:
               break;
            }
            break;
         case 130:
            switch(attacker.mode) {
            case 4:
            case 5:
               if (!dodged) {
                  this.spawnEffect(RandomUtil.randomBelow(3), attacker.flags[0]);
               }
               break;
            default:
               break;
            }
            break;
         case 134:
            switch(attacker.mode) {
            case 4:
            case 5:
            case 9:
               if (!dodged) {
                  this.spawnEffect(3, attacker.flags[0]);
               }
               break;
            default:
               break;
            }
            break;
         case 135:
            switch(attacker.mode) {
            case 4:
            case 5:
            case 9:
               if (!dodged) {
                  this.spawnEffect(3, attacker.flags[0]);
               }
               break;
            case 10:
               if (!dodged) {
                  this.spawnEffect(RandomUtil.randomBelow(3), attacker.flags[0]);
               }
               break;
            default:
               break;
            }
            break;
         case 137:
            switch(attacker.mode) {
            case 4:
            case 5:
            case 9:
            case 10:
               if (!dodged) {
                  this.spawnEffect(3, attacker.flags[0]);
               }
               break;
            default:
               break;
            }
            break;
         case 138:
            switch(attacker.mode) {
            case 4:
            case 5:
            case 9:
               if (!dodged) {
                  this.spawnEffect(RandomUtil.randomBelow(3), attacker.flags[0]);
               }
               break;
            default:
               break;
            }
            break;
         case 139:
            switch(attacker.mode) {
            case 4:
            case 5:
               if (!dodged) {
                  this.spawnEffect(RandomUtil.randomBelow(3), attacker.flags[0]);
               }
               break;
            case 9:
               if (!dodged) {
                  this.spawnEffect(3, attacker.flags[0]);
               }
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }

         return true;
      }
   }

   /**
    * Applies one hit's damage and queues its popup. For heroes (index 0 to 2), damage is the
    * attacker's calcEnemyReward minus the hero's defense, at least 1, taken from saved hp that
    * score then mirrors: 30 against 12 gives 18, 10 against 12 gives 1. Otherwise the current
    * hero's damage minus the enemy bonus divided by the skill's or normal attack's divisor comes
    * off score, and critical marks damage above that skill's or attack's own value minus the same
    * reduction.
    */
   private void assignJob(Actor attacker, int heroIndex) {
      int x;
      int y;
      int amount;
      boolean critical;
      switch(heroIndex) {
      case 0:
      case 1:
      case 2: {
         int damage = GameData2.calcEnemyReward(attacker) - GameData2.getDefense(heroIndex);
         if (damage <= 0) {
            damage = 1;
         }

         GameData2.damageHp(heroIndex, damage);
         this.score = GameData2.getCurrentHp(heroIndex);
         x = this.posX >> 8;
         // Popups start at the top of the collision box.
         y = (this.posY >> 8) + this.offsets[1];
         amount = damage;
         critical = false;
         break;
      }
      default: {
         // Battle heroes sit at actor indices 3 to 5, so the current actor index minus 3 is the
         // hero number.
         int hero = TitleScreen.menuState.currentActorIndex() - 3;
         int damage;
         int threshold;
         if (GameData2.targetSlots[hero] >= 0) {
            int defense = GameData2.calcEnemyBonus(this.varIndex, this.moveFlag) / GameData2.getDivisor(GameData2.targetSlots[hero]);
            damage = GameData2.calcHeroDamage(hero) - defense;
            threshold = GameData2.calcDamage(GameData2.targetSlots[hero]) - defense;
         } else {
            int defense = GameData2.calcEnemyBonus(this.varIndex, this.moveFlag) / GameData2.getNormalAttackDivisor(hero);
            damage = GameData2.calcHeroDamage(hero) - defense;
            threshold = GameData2.getNormalAttack(hero) - defense;
         }

         if (damage <= 0) {
            damage = 1;
         }

         this.score -= damage;
         x = this.posX >> 8;
         y = (this.posY >> 8) + this.offsets[1];
         // Only the shown number gets the randomBelow(60) bonus; score loses the plain damage.
         amount = damage + RandomUtil.randomBelow(60);
         critical = damage > threshold;
         break;
      }
      }

      this.path.moveTo(x, y, amount, critical);
   }

   /**
    * Overlap test with actor 0 using both collision boxes in fixed point. The two top-to-bottom
    * ranges must meet, and horizontally the side this actor is on decides which edges are
    * compared: when it is to the right, the player's right edge must reach its left edge. Touching
    * edges count; an inactive actor never touches.
    */
   private boolean isOnPlayer() {
      if (!this.flags[3]) {
         return false;
      } else {
         Actor player = GameState.actors[0];
         if (this.posY + (this.offsets[1] << 8) > player.posY + (player.offsets[3] << 8)) {
            return false;
         } else if (this.posY + (this.offsets[3] << 8) < player.posY + (player.offsets[1] << 8)) {
            return false;
         } else {
            int edge;
            if (this.posX > player.posX) {
               edge = this.posX + (this.offsets[0] - player.refreshOffsets(false)[2] << 8);
               if (player.posX >= edge) {
                  return true;
               }
            } else {
               edge = this.posX + (this.offsets[2] - player.refreshOffsets(false)[0] << 8);
               if (player.posX <= edge) {
                  return true;
               }
            }

            return false;
         }
      }
   }

   /**
    * Tests this actor's collision box against the other's hit box.
    */
   final boolean collidesWith(Actor other) {
      int[] box = other.refreshBounds();
      return this.overlapsBox(other.posX, other.posY, box, 0);
   }

   /**
    * Same test with this actor's collision box grown by 4 px on every side, used for the proximity
    * prompts.
    */
   private boolean collidesWideWith(Actor other, int margin) {
      int[] box = other.refreshBounds();
      return this.overlapsBox(other.posX, other.posY, box, 4);
   }

   /**
    * A box whose left equals right, including the all-zero box of a frame without boxes, never
    * overlaps. Otherwise the other box is shifted into this actor's pixel frame by dx and dy and
    * compared inclusively: another actor 20 px right with box left -5 meets an own right edge of
    * 15, since 20 - 5 = 15.
    */
   private boolean overlapsBox(int x, int y, int[] box, int margin) {
      if (box[0] == box[2]) {
         return false;
      } else {
         int[] own = this.refreshOffsets(false);
         int dx = x - this.posX >> 8;
         int dy = y - this.posY >> 8;
         if (dx + box[0] <= own[2] + margin && dy + box[1] <= own[3] + margin) {
            return dx + box[2] >= own[0] - margin && dy + box[3] >= own[1] - margin;
         } else {
            return false;
         }
      }
   }

   /**
    * Keeps the current sequence on its last frame until the next setState.
    */
   final void holdAction(boolean hold) {
      this.holding = true;
   }

   /**
    * Type 94 gates and talkers, only while on screen. In state 0, within 16 px across and 12 px up
    * or down of the player, it enters gate varIndex and stores slot in GameState.pendingSlot,
    * unless args[0] is negative and quest |args[0]| is still 0; then a fixed message is queued
    * once per approach, with step as the latch. State 1 starts talk varIndex on contact and
    * confirm, with two level-specific replacements.
    */
   private void interact() {
      if (ActorControl.isOnScreen(this)) {
         switch(this.mode) {
         case 0:
            if (this.isNearX(16, 0) && this.isNearY(12, 0)) {
               if (this.args[0] < 0 && GameData2.questStates[Math.abs(this.args[0])] == 0) {
                  if (this.step == 0) {
                     TitleScreen.queueMessage("\u8fd8\u662f\u529e\u6b63\u4e8b\u8981\u7d27\u3002\uff08\u6b64\u4f20\u9001\u95e8\u672a\u5f00\u542f\uff09");
                     this.step = 1;
                     return;
                  }
                  break;
               }

               ScriptRunner.enterGate(this.varIndex);
               GameState.pendingSlot = this.slot;
               return;
            }

            this.step = 0;
            return;
         case 1:
            if (this.isOnPlayer() && TitleScreen.checkDirection(true)) {
               if (GameState.levelId == 809 && GameData2.questStates[26] == 1) {
                  TitleScreen.startTalk(121, 0);
                  return;
               }

               if (GameState.levelId == 806 && GameData2.questStates[27] == 1) {
                  TitleScreen.startTalk(125, 0);
                  return;
               }

               TitleScreen.startTalk(this.varIndex, 0);
            }
            break;
         default:
            break;
         }
      }

   }

   /**
    * Behaviour of type 102, the hero using hp index 2 and targetSlots[2], in the same state
    * pattern as type 95: idle and acting, approach, retreat, hurt and fallen, then its own spells
    * and the thirdSlot sequence.
    */
   private void updateMagicSpell() {
      Actor partner = GameState.actors[TitleScreen.menuState.getSlotFacing(this.slot)];
      switch(this.mode) {
      case 0:
         this.tryInteract();
         if (TitleScreen.menuState.isActingSlot(this.slot) && TitleScreen.menuState.getSlotActionId(this.slot) > 0) {
            this.setType(TitleScreen.menuState.getSlotActionType(this.slot), TitleScreen.menuState.getSlotActionId(this.slot));
            System.out.println(new StringBuffer("H3-Magic-ID=").append(GameData2.targetSlots[2]).toString());
            System.out.println(new StringBuffer("H3-Magic-Num=").append(GameData2.getSkillData(GameData2.targetSlots[2], 0)).toString());
            GameData2.consumeMp(2, GameData2.getSkillData(GameData2.targetSlots[2], 0));
            this.idle = false;
            return;
         }
         break;
      case 1:
         this.stepTowardTarget();
         if (this.step == 2) {
            this.setState(11, true);
            return;
         }
         break;
      case 2:
         this.stepTowardTarget();
         if (this.step == 3) {
            this.step = 0;
            TitleScreen.menuState.setSlotAction(this.slot, 0, 0);
            this.setState(0, true);
            TitleScreen.menuState.advanceSlot();
            this.idle = true;
            GameData2.targetSlots[2] = -1;
            return;
         }
         break;
      case 3:
         ++this.timer;
         if (this.timer > 12) {
            if (GameData2.getCurrentHp(2) > 0) {
               this.setState(0, true);
               this.idle = true;
            } else {
               this.setState(4, true);
               this.holding = true;
               this.sub = 1;
            }

            this.timer = 0;
            return;
         }
         break;
      case 4:
         if (this.animDone && this.sub == 1) {
            this.idle = true;
            TitleScreen.menuState.advanceHeroTurn();
            this.sub = 0;
            GameData2.targetSlots[2] = -1;
            return;
         }
         break;
      case 5:
         // Heal spell: waits 31 frames, then plays state 6 and applies the heal skill; state 6
         // returns through state 2.
         ++this.counter;
         if (this.counter > 30) {
            this.counter = 0;
            this.setState(6, true);
            GameData2.applyHealSkill(11, 2, this);
            return;
         }
         break;
      case 6:
         if (this.animDone) {
            this.setState(2, true);
            return;
         }
         break;
      case 7:
         // Single-target spells: an effect spawns four frames before the end; when the pose ends
         // with sub 0, a collector spawns on the faced actor if it is alive and sub becomes 1; the
         // collector's completion sets sub 2, which ends the turn. State 7 first removes that
         // camp's earlier state-9 collectors.
         if (this.isLastFrame(4)) {
            this.holding = true;
            this.spawn(this.camp, 9, 98, 0);
         }

         if (this.animDone) {
            if (this.sub == 0) {
               Actor target = GameState.actors[TitleScreen.menuState.getSlotFacing(this.slot)];
               if (target.score > 0) {
                  for(int i = 9; i <= 20; ++i) {
                     if (GameState.actors[i].flags[3] && GameState.actors[i].type == 105 && GameState.actors[i].mode == 9 && GameState.actors[i].camp == target.camp) {
                        GameState.actors[i].flags[3] = false;
                     }
                  }

                  target.spawn(target.camp, 9, 105, 2);
                  this.sub = 1;
                  return;
               }
               break;
            }

            if (this.sub == 2) {
               this.sub = 0;
               TitleScreen.menuState.setSlotAction(this.slot, 0, 0);
               this.setState(0, true);
               TitleScreen.menuState.advanceSlot();
               this.idle = true;
               GameData2.targetSlots[2] = -1;
               return;
            }
         }
         break;
      case 8:
         if (this.isLastFrame(4)) {
            this.holding = true;
            this.spawn(this.camp, 9, 98, 0);
         }

         if (this.animDone) {
            if (this.sub == 0) {
               Actor target = GameState.actors[TitleScreen.menuState.getSlotFacing(this.slot)];
               if (target.score > 0) {
                  target.spawn(this.camp, 9, 105, 4);
                  this.sub = 1;
                  return;
               }
               break;
            }

            if (this.sub == 2) {
               this.sub = 0;
               TitleScreen.menuState.setSlotAction(this.slot, 0, 0);
               this.setState(0, true);
               TitleScreen.menuState.advanceSlot();
               this.idle = true;
               GameData2.targetSlots[2] = -1;
               return;
            }
         }
         break;
      case 9:
         // Big attack: shake eight frames before the end, partner hurt at seven, the partner
         // pushed 10 px left per frame from then on, and at the end type 103 state 3 holds its
         // pose with thirdSlot 1.
         if (this.isLastFrame(8)) {
            TitleScreen.menuState.setShake(3, 0, 4);
         } else if (this.isLastFrame(7)) {
            partner.setState(6, true);
         } else if (this.animDone) {
            this.setType(103, 3);
            this.holding = true;
            GameData2.thirdSlot = 1;
            return;
         }

         if (this.isNearEnd(7)) {
            partner.posX -= 2560;
            return;
         }
         break;
      case 10:
         if (this.posX >> 8 > TitleScreen.menuState.getSlotX(this.slot) && Math.abs((this.posX >> 8) - TitleScreen.menuState.getSlotX(this.slot)) >= 10) {
            this.posX -= 2560;
            return;
         }

         this.posX = TitleScreen.menuState.getSlotX(this.slot) << 8;
         this.setState(0, true);
         this.idle = true;
         if (TitleScreen.menuState.isActingSlot(this.slot)) {
            GameData2.targetSlots[2] = -1;
            return;
         }
         break;
      case 11:
         if (this.animDone) {
            this.setType(TitleScreen.menuState.getSlotTargetType(this.slot), TitleScreen.menuState.getSlotTargetId(this.slot));
            return;
         }
         break;
      case 12: {
         // Item use, as for type 95 state 16.
         Actor caster = GameState.actors[TitleScreen.menuState.getSlotFacing(this.slot)];
         if (this.counter == 0) {
            int spawned = caster.spawn(caster.camp, 9, 98, 9);
            GameState.actors[spawned].sub = TitleScreen.menuState.getSlotFacing(this.slot) - 3;
            GameState.actors[spawned].extra = this.extra;
            ++this.counter;
         }

         if (this.counter == 2) {
            this.counter = 0;
            TitleScreen.menuState.setSlotAction(this.slot, 0, 0);
            this.setState(0, true);
            TitleScreen.menuState.advanceSlot();
            this.idle = true;
            GameData2.targetSlots[2] = -1;
            return;
         }
         break;
      }
      case 13:
         if (this.animDone) {
            this.setState(0, true);
            this.idle = true;
            return;
         }
         break;
      case 14:
         this.holding = true;
         if (this.animDone) {
            this.setState(0, true);
            TitleScreen.menuState.setSlotAction(this.slot, 0, 0);
            this.idle = true;
            if (TitleScreen.menuState.tryEscape()) {
               this.flags[3] = false;
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * Type 130: the ordinary enemy pattern plus level-dependent defeat handling and a self-heal
    * state.
    */
   private void updatePortal() {
      switch(this.mode) {
      case 0:
         this.tryInteract();
         if (TitleScreen.menuState.isActingSlot(this.slot) && TitleScreen.menuState.getSlotActionId(this.slot) > 0) {
            this.setType(TitleScreen.menuState.getSlotActionType(this.slot), TitleScreen.menuState.getSlotActionId(this.slot));
            this.idle = false;
            return;
         }
         break;
      case 1:
         this.stepTowardTarget();
         if (this.step == 2) {
            if (this.animDone) {
               this.setType(TitleScreen.menuState.getSlotTargetType(this.slot), TitleScreen.menuState.getSlotTargetId(this.slot));
               return;
            }
         }
         break;
      case 2:
         this.stepTowardTarget();
         if (this.step == 3) {
            this.step = 0;
            TitleScreen.menuState.setSlotAction(this.slot, 0, 0);
            this.setState(0, true);
            TitleScreen.menuState.advanceSlot();
            this.idle = true;
            return;
         }
         break;
      case 3:
         this.tryInteract();
         ++this.timer;
         if (this.timer > 12) {
            // On level 603 the hurt pose always ends in defeat; on level 602 defeat instead queues
            // script 1, sets eventTriggered and refills score to 9999, so the enemy stays on the
            // field.
            if (GameState.levelId == 603) {
               this.score = 0;
            }

            if (this.score > 0) {
               this.setState(0, true);
               this.idle = true;
            } else {
               this.score = 0;
               if (GameState.levelId == 602) {
                  ScriptRunner.setPending(1);
                  GameState.eventTriggered = true;
                  this.setState(0, true);
                  this.score = 9999;
                  this.idle = true;
               } else {
                  this.setType(106, 0);
               }
            }

            this.timer = 0;
            return;
         }
         break;
      case 4:
      case 5:
      case 10:
         if (this.animDone) {
            this.setState(2, true);
            return;
         }
         break;
      case 6:
         this.tryInteract();
         return;
      case 7:
         this.tryInteract();
         return;
      case 8:
         if (this.posX >> 8 < TitleScreen.menuState.getSlotX(this.slot) && Math.abs((this.posX >> 8) - TitleScreen.menuState.getSlotX(this.slot)) >= 10) {
            this.posX += 2560;
            return;
         }

         this.posX = TitleScreen.menuState.getSlotX(this.slot) << 8;
         this.setState(0, true);
         this.idle = true;
         break;
      case 9:
         if (this.animDone) {
            this.setState(10, true);
            // Heals 30 percent of current hp with integer division: 200 becomes 260, while 3 gains
            // 0.
            int heal = this.score * 30 / 100;
            this.score += heal;
            this.path.showHeal(this.posX >> 8, (this.posY >> 8) + this.offsets[1], heal);
            return;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Type 135: the ordinary enemy pattern, except that its defeat also queues script 15.
    */
   private void updateRelay() {
      switch(this.mode) {
      case 0:
         this.tryInteract();
         if (TitleScreen.menuState.isActingSlot(this.slot) && TitleScreen.menuState.getSlotActionId(this.slot) > 0) {
            this.setType(TitleScreen.menuState.getSlotActionType(this.slot), TitleScreen.menuState.getSlotActionId(this.slot));
            this.idle = false;
            return;
         }
         break;
      case 1:
         this.stepTowardTarget();
         if (this.step == 2) {
            this.setType(TitleScreen.menuState.getSlotTargetType(this.slot), TitleScreen.menuState.getSlotTargetId(this.slot));
            return;
         }
         break;
      case 2:
         this.stepTowardTarget();
         if (this.step == 3) {
            this.step = 0;
            TitleScreen.menuState.setSlotAction(this.slot, 0, 0);
            this.setState(0, true);
            TitleScreen.menuState.advanceSlot();
            this.idle = true;
            return;
         }
         break;
      case 3:
         this.tryInteract();
         ++this.timer;
         if (this.timer > 12) {
            if (this.score > 0) {
               this.setState(0, true);
               this.idle = true;
            } else {
               this.setType(106, 0);
               ScriptRunner.setPending(15);
            }

            this.timer = 0;
            return;
         }
         break;
      case 4:
      case 5:
      case 9:
      case 10:
         if (this.animDone) {
            this.setState(2, true);
            return;
         }
         break;
      case 6:
         this.tryInteract();
         return;
      case 7:
         this.tryInteract();
         return;
      case 8:
         if (this.posX >> 8 < TitleScreen.menuState.getSlotX(this.slot) && Math.abs((this.posX >> 8) - TitleScreen.menuState.getSlotX(this.slot)) >= 10) {
            this.posX += 2560;
            return;
         }

         this.posX = TitleScreen.menuState.getSlotX(this.slot) << 8;
         this.setState(0, true);
         this.idle = true;
         break;
      default:
         break;
      }

   }

   /**
    * Types 137 and 138: the ordinary enemy pattern plus state 10, a 30 percent self-heal shown as
    * a popup.
    */
   private void updateRegenEnemy() {
      switch(this.mode) {
      case 0:
         this.tryInteract();
         if (TitleScreen.menuState.isActingSlot(this.slot) && TitleScreen.menuState.getSlotActionId(this.slot) > 0) {
            this.setType(TitleScreen.menuState.getSlotActionType(this.slot), TitleScreen.menuState.getSlotActionId(this.slot));
            this.idle = false;
            return;
         }
         break;
      case 1:
         this.stepTowardTarget();
         if (this.step == 2) {
            this.setType(TitleScreen.menuState.getSlotTargetType(this.slot), TitleScreen.menuState.getSlotTargetId(this.slot));
            return;
         }
         break;
      case 2:
         this.stepTowardTarget();
         if (this.step == 3) {
            this.step = 0;
            TitleScreen.menuState.setSlotAction(this.slot, 0, 0);
            this.setState(0, true);
            TitleScreen.menuState.advanceSlot();
            this.idle = true;
            return;
         }
         break;
      case 3:
         this.tryInteract();
         ++this.timer;
         if (this.timer > 12) {
            if (this.score > 0) {
               this.setState(0, true);
               this.idle = true;
            } else {
               this.setType(106, 0);
            }

            this.timer = 0;
            return;
         }
         break;
      case 4:
      case 5:
      case 9:
         if (this.animDone) {
            this.setState(2, true);
            return;
         }
         break;
      case 6:
         this.tryInteract();
         return;
      case 7:
         this.tryInteract();
         return;
      case 8:
         if (this.posX >> 8 < TitleScreen.menuState.getSlotX(this.slot) && Math.abs((this.posX >> 8) - TitleScreen.menuState.getSlotX(this.slot)) >= 10) {
            this.posX += 2560;
            return;
         }

         this.posX = TitleScreen.menuState.getSlotX(this.slot) << 8;
         this.setState(0, true);
         this.idle = true;
         break;
      case 10:
         if (this.animDone) {
            this.setState(2, true);
            int heal = this.score * 30 / 100;
            this.score += heal;
            this.path.showHeal(this.posX >> 8, (this.posY >> 8) + this.offsets[1], heal);
            return;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Type 139: the ordinary enemy pattern plus an area spell on all living heroes (state 9) and a
    * self-heal of calcEnemyReward hp (state 10).
    */
   private void updateSupportEnemy() {
      switch(this.mode) {
      case 0:
         this.tryInteract();
         if (TitleScreen.menuState.isActingSlot(this.slot) && TitleScreen.menuState.getSlotActionId(this.slot) > 0) {
            this.setType(TitleScreen.menuState.getSlotActionType(this.slot), TitleScreen.menuState.getSlotActionId(this.slot));
            this.idle = false;
            return;
         }
         break;
      case 1:
         this.stepTowardTarget();
         if (this.step == 2) {
            this.setType(TitleScreen.menuState.getSlotTargetType(this.slot), TitleScreen.menuState.getSlotTargetId(this.slot));
            return;
         }
         break;
      case 2:
         this.stepTowardTarget();
         if (this.step == 3) {
            this.step = 0;
            TitleScreen.menuState.setSlotAction(this.slot, 0, 0);
            this.setState(0, true);
            TitleScreen.menuState.advanceSlot();
            this.idle = true;
            return;
         }
         break;
      case 3:
         this.tryInteract();
         ++this.timer;
         if (this.timer > 12) {
            if (this.score > 0) {
               this.setState(0, true);
               this.idle = true;
            } else {
               this.setType(106, 0);
            }

            this.timer = 0;
            return;
         }
         break;
      case 4:
      case 5:
         if (this.animDone) {
            this.setState(2, true);
            return;
         }
         break;
      case 6:
         this.tryInteract();
         return;
      case 7:
         this.tryInteract();
         return;
      case 8:
         if (this.posX >> 8 < TitleScreen.menuState.getSlotX(this.slot) && Math.abs((this.posX >> 8) - TitleScreen.menuState.getSlotX(this.slot)) >= 10) {
            this.posX += 2560;
            return;
         }

         this.posX = TitleScreen.menuState.getSlotX(this.slot) << 8;
         this.setState(0, true);
         this.idle = true;
         break;
      case 9:
         if (this.animDone) {
            if (this.counter == 0) {
               for(int i = 9; i <= 20; ++i) {
                  // Removes state-7 collectors already on any hero's camp, then spawns a state-11
                  // collector on each living hero and counts them in sub; each decrements sub when
                  // done, and the turn ends at 0.
                  if (GameState.actors[i].flags[3] && GameState.actors[i].type == 105 && GameState.actors[i].mode == 7 && (GameState.actors[i].camp == GameState.actors[3].camp || GameState.actors[i].camp == GameState.actors[4].camp || GameState.actors[i].camp == GameState.actors[5].camp)) {
                     GameState.actors[i].flags[3] = false;
                  }
               }

               for(int i = 0; i < TitleScreen.menuState.getHeroCount(); ++i) {
                  Actor hero = GameState.actors[i + 3];
                  if (hero.score > 0) {
                     hero.spawn(hero.camp, 9, 105, 11);
                     ++this.sub;
                  }
               }

               this.counter = 1;
            }

            if (this.sub == 0) {
               this.counter = 0;
               TitleScreen.menuState.setSlotAction(this.slot, 0, 0);
               this.setState(0, true);
               TitleScreen.menuState.advanceSlot();
               this.idle = true;
               return;
            }
         }
         break;
      case 10:
         if (this.animDone) {
            int heal = GameData2.calcEnemyReward(this);
            this.score += heal;
            this.path.showHeal(this.posX >> 8, (this.posY >> 8) + this.offsets[1], heal);
            TitleScreen.menuState.setSlotAction(this.slot, 0, 0);
            this.setState(0, true);
            TitleScreen.menuState.advanceSlot();
            this.idle = true;
            return;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Type 134, a two-stage attack: state 1 leads into approach state 10, arrival into wind-up 11
    * and then the slot's target action; state 2 leads into retreat 12 and closing pose 13 before
    * the slot advances.
    */
   private void updateComboEnemy() {
      switch(this.mode) {
      case 0:
         this.tryInteract();
         if (TitleScreen.menuState.isActingSlot(this.slot) && TitleScreen.menuState.getSlotActionId(this.slot) > 0) {
            this.setType(TitleScreen.menuState.getSlotActionType(this.slot), TitleScreen.menuState.getSlotActionId(this.slot));
            this.idle = false;
            return;
         }
         break;
      case 1:
         if (this.animDone) {
            this.setState(10, true);
            return;
         }
         break;
      case 2:
         if (this.animDone) {
            this.setState(12, true);
            return;
         }
         break;
      case 3:
         this.tryInteract();
         ++this.timer;
         if (this.timer > 12) {
            if (this.score > 0) {
               this.setState(0, true);
               this.idle = true;
            } else {
               this.setType(106, 0);
            }

            this.timer = 0;
            return;
         }
         break;
      case 4:
         // State 4 shakes five frames before the end and then shares the finish check of states 5
         // and 9.
         if (this.isLastFrame(5)) {
            TitleScreen.menuState.setShake(0, 6, 4);
         }
      case 5:
      case 9:
         if (this.animDone) {
            this.setState(2, true);
            return;
         }
         break;
      case 6:
         this.tryInteract();
         return;
      case 7:
         this.tryInteract();
         return;
      case 8:
         if (this.posX >> 8 < TitleScreen.menuState.getSlotX(this.slot) && Math.abs((this.posX >> 8) - TitleScreen.menuState.getSlotX(this.slot)) >= 10) {
            this.posX += 2560;
            return;
         }

         this.posX = TitleScreen.menuState.getSlotX(this.slot) << 8;
         this.setState(0, true);
         this.idle = true;
         break;
      case 10:
         this.stepTowardTarget();
         if (this.step == 2) {
            this.setState(11, true);
            return;
         }
         break;
      case 11:
         if (this.animDone) {
            this.setType(TitleScreen.menuState.getSlotTargetType(this.slot), TitleScreen.menuState.getSlotTargetId(this.slot));
            return;
         }
         break;
      case 12:
         this.stepTowardTarget();
         if (this.step == 3) {
            this.step = 0;
            this.setState(13, true);
            return;
         }
         break;
      case 13:
         if (this.animDone) {
            TitleScreen.menuState.setSlotAction(this.slot, 0, 0);
            this.setState(0, true);
            TitleScreen.menuState.advanceSlot();
            this.idle = true;
            return;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Moves the actor next to the actor its slot faces and back, four frames each way. Step 0
    * measures the gap less 10 px and both box extents, and splits it into three equal steps plus a
    * remainder; step 1 approaches three steps then the remainder, step 2 reverses exactly.
    * Example: a gap of 100 with extents 8 and 8 leaves 74, steps of 24 and a remainder of 2.
    */
   private void stepTowardTarget() {
      switch(this.step) {
      case 0:
         this.remX = this.posX - GameState.actors[TitleScreen.menuState.getSlotFacing(this.slot)].posX >> 8;
         this.remY = this.posY - GameState.actors[TitleScreen.menuState.getSlotFacing(this.slot)].posY >> 8;
         if (this.remX > 0) {
            this.remX -= 10 + Math.abs(this.offsets[0]) + Math.abs(GameState.actors[TitleScreen.menuState.getSlotFacing(this.slot)].offsets[2]);
         } else {
            this.remX += 10 + Math.abs(this.offsets[2]) + Math.abs(GameState.actors[TitleScreen.menuState.getSlotFacing(this.slot)].offsets[0]);
         }

         this.stepX = this.remX / 3;
         this.stepY = this.remY / 3;
         this.remX -= this.stepX * 3;
         this.remY -= this.stepY * 3;
         this.sub = 0;
         this.step = 1;
         return;
      case 1:
         // sub++ < 3 holds for sub 0, 1 and 2, giving three full steps before the remainder frame.
         if (this.sub++ < 3) {
            this.posX -= this.stepX << 8;
            this.posY -= this.stepY << 8;
            return;
         }

         this.posX -= this.remX << 8;
         // The vertical remainder is applied one pixel short, and the retreat undoes it the same
         // way, so the round trip returns exactly.
         this.posY -= this.remY - 1 << 8;
         this.sub = 0;
         this.step = 2;
         return;
      case 2:
         if (this.sub++ < 3) {
            this.posX += this.stepX << 8;
            this.posY += this.stepY << 8;
            return;
         }

         this.posX += this.remX << 8;
         this.posY += this.remY - 1 << 8;
         this.sub = 0;
         this.step = 3;
         break;
      default:
         break;
      }
   }

   /**
    * Type 98 spell effects. States 0 to 5 hide the scene while playing (0 and 1 also request a
    * flash at a set frame) and free themselves at the end. State 6 fans out to heroes or flies on
    * as states 7 and 8; state 8 applies the skill result chosen by sub and sets a counter of 2 on
    * the caster, which ends its wait; state 9 uses an item the same way.
    */
   private void updateMagicEffect() {
      switch(this.mode) {
      case 0:
         if (this.isLastFrame(7)) {
            TitleScreen.menuState.requestFlash();
         }

         TitleScreen.menuState.setSceneHidden(true);
         if (this.animDone) {
            TitleScreen.menuState.setSceneHidden(false);
            this.flags[3] = false;
            return;
         }
         break;
      case 1:
         if (this.isLastFrame(3)) {
            TitleScreen.menuState.requestFlash();
         }

         TitleScreen.menuState.setSceneHidden(true);
         if (this.animDone) {
            TitleScreen.menuState.setSceneHidden(false);
            this.flags[3] = false;
            return;
         }
         break;
      case 2:
      case 3:
      case 4:
      case 5:
         TitleScreen.menuState.setSceneHidden(true);
         if (this.animDone) {
            TitleScreen.menuState.setSceneHidden(false);
            this.flags[3] = false;
            return;
         }
         break;
      case 6:
         if (this.animDone) {
            // sub 1 frees itself and every live pool actor in state 10, then starts a state-8
            // effect with sub 1 on each living hero; sub 0 and 2 go on to state 7.
            if (this.sub != 0 && this.sub != 2) {
               if (this.sub == 1) {
                  this.flags[3] = false;

                  for(int i = 9; i <= 20; ++i) {
                     if (GameState.actors[i].flags[3] && GameState.actors[i].mode == 10) {
                        GameState.actors[i].flags[3] = false;
                     }
                  }

                  for(int i = 0; i < TitleScreen.menuState.getHeroCount(); ++i) {
                     Actor hero = GameState.actors[i + 3];
                     if (hero.score > 0) {
                        int spawned = hero.spawn(hero.camp, 9, 98, 8);
                        GameState.actors[spawned].sub = 1;
                     }
                  }

                  return;
               }
               break;
            }

            this.setState(7, true);
            return;
         }
         break;
      case 7:
         // Rises 16 px per frame until its box top passes the view's top, moves above the faced
         // actor, then falls 16 px per frame until it reaches that actor's y, and plays state 8.
         if (this.counter == 0) {
            if ((this.posY >> 8) + this.offsets[1] > GameState.scrollY) {
               this.posY -= 4096;
               return;
            }

            this.posX = GameState.actors[TitleScreen.menuState.getSlotFacing(this.slot)].posX;
            this.counter = 1;
            return;
         }

         if (this.posY < GameState.actors[TitleScreen.menuState.getSlotFacing(this.slot)].posY) {
            this.posY += 4096;
            return;
         }

         this.counter = 0;
         this.setState(8, true);
         return;
      case 8:
         if (this.animDone) {
            // sub 0 and 2 set counter 2 on actors[camp], sub 1 on the current actor; sub 2 also
            // replaces the faced hero's state-10 collector with a new one.
            switch(this.sub) {
            case 0:
               GameData2.applySkillEffect(6, -1);
               GameState.actors[this.camp].counter = 2;
               break;
            case 1:
               GameData2.applySkillEffect(9, this.camp - 3);
               this.sub = 0;
               GameState.actors[TitleScreen.menuState.currentActorIndex()].counter = 2;
               break;
            case 2: {
               GameData2.applySkillEffect(8, -1);
               this.sub = 0;
               int heroIndex = TitleScreen.menuState.getSlotFacing(GameState.actors[TitleScreen.menuState.currentActorIndex()].slot);

               for(int i = 9; i <= 20; ++i) {
                  if (GameState.actors[i].flags[3] && GameState.actors[i].type == 105 && GameState.actors[i].mode == 10 && GameState.actors[i].camp == GameState.actors[heroIndex].camp) {
                     GameState.actors[i].flags[3] = false;
                  }
               }

               GameState.actors[heroIndex].spawn(GameState.actors[heroIndex].camp, 9, 105, 10);
               GameState.actors[this.camp].counter = 2;
               break;
            }
            default:
               break;
            }

            this.flags[3] = false;
            return;
         }
         break;
      case 9:
         if (this.animDone) {
            GameData2.useItem(this.sub, GameData2.getInventoryId(1, this.extra));
            GameState.actors[TitleScreen.menuState.currentActorIndex()].counter = 2;
            this.flags[3] = false;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Type 105 collectors apply a spell to one target and report back. States 0, 2 and 4 wait 11
    * frames; 1, 5 and 11 play and decrement the current actor's sub, 5 and 11 also applying their
    * effect and staying as a marker; 3 and 4 set that sub to 2. Markers 7 to 10 remain until their
    * camp's listed buff entry reaches 0, and state 6 remains indefinitely.
    */
   private void updateCollector() {
      switch(this.mode) {
      case 0:
         ++this.counter;
         if (this.counter > 10) {
            this.counter = 0;
            this.setState(1, true);
            return;
         }
         break;
      case 1:
         if (this.isLastFrame(4)) {
            TitleScreen.menuState.setShake(0, 6, 4);
         }

         if (this.animDone) {
            --GameState.actors[TitleScreen.menuState.currentActorIndex()].sub;
            this.flags[3] = false;
            return;
         }
         break;
      case 2:
         ++this.counter;
         if (this.counter > 10) {
            this.counter = 0;
            this.setState(3, true);
            TitleScreen.menuState.setShake(0, 6, 4);
            return;
         }
         break;
      case 3:
         if (this.animDone) {
            GameState.actors[TitleScreen.menuState.currentActorIndex()].sub = 2;
            GameData2.applySkillEffect(13, -1);
            this.setState(9, true);
            return;
         }
         break;
      case 4:
         ++this.counter;
         if (this.counter > 10) {
            this.counter = 0;
            GameState.actors[TitleScreen.menuState.currentActorIndex()].sub = 2;
            this.flags[3] = false;
            return;
         }
         break;
      case 5:
         if (this.animDone) {
            --GameState.actors[TitleScreen.menuState.currentActorIndex()].sub;
            GameData2.applySkillEffect(4, -1);
            this.setState(8, true);
            return;
         }
         break;
      case 6:
         return;
      case 7:
         if (GameData2.unitBuffs[this.camp][4] == 0) {
            this.flags[3] = false;
            return;
         }
         break;
      case 8:
         if (GameData2.unitBuffs[this.camp][3] == 0) {
            this.flags[3] = false;
            return;
         }
         break;
      case 9:
         // Marker 9 indexes unitBuffs by camp minus 6, unlike the other markers.
         if (GameData2.unitBuffs[this.camp - 6][4] == 0) {
            this.flags[3] = false;
            return;
         }
         break;
      case 10:
         if (GameData2.unitBuffs[this.camp][0] == 0) {
            this.flags[3] = false;
            return;
         }
         break;
      case 11:
         if (this.isLastFrame(3)) {
            TitleScreen.menuState.setShake(0, 6, 4);
         }

         if (this.animDone) {
            --GameState.actors[TitleScreen.menuState.currentActorIndex()].sub;
            GameData2.applyDefaultBuff(0, this.camp - 3);
            this.setState(7, true);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Type 151 follows GameData2.selectedHero: state 0 waits for a selection, states 1 to 3 play an
    * intro and switch to 4 to 6, which hold while the selection stays. Selecting hero 1 goes 0, 2,
    * 5, and 5 equals 1 + 4; another selection sends it back to 0.
    */
   private void updateFollower() {
      switch(this.mode) {
      case 0:
         if (GameData2.selectedHero >= 0) {
            this.setState(GameData2.selectedHero + 1, true);
            return;
         }
         break;
      case 1:
      case 2:
      case 3:
         if (this.animDone) {
            this.setState(this.mode + 3, true);
            return;
         }
         break;
      case 4:
      case 5:
      case 6:
         if (this.mode != GameData2.selectedHero + 4) {
            this.setState(0, true);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Type 131 fires on contact with the player: writes args[1] into its quest value (narrowed to a
    * byte), stays live only if that equals args[0], and loads story slot.
    */
   private void updateTrigger() {
      if (this.isOnPlayer()) {
         GameData2.questStates[this.varIndex] = (byte)this.args[1];
         this.flags[3] = GameData2.questStates[this.varIndex] == this.args[0];
         ScriptRunner.loadStory(this.slot);
      }

   }

   /**
    * Type 128 follows quest 23: state 0 waits for the value 0, state 1 returns to 0 at 3. In state
    * 1, contact shows the prompt once (counter latch) and confirming starts the talk for values 0,
    * 1 or 2.
    */
   private void updateBell() {
      switch(this.mode) {
      case 0:
         if (GameData2.questStates[23] == 0) {
            this.setState(1, true);
            return;
         }
         break;
      case 1:
         if (GameData2.questStates[23] == 3) {
            this.setState(0, true);
            return;
         }

         if (this.isOnPlayer()) {
            if (this.counter == 0) {
               this.counter = 1;
               TitleScreen.setDigits(5, -1);
            }

            if (TitleScreen.checkDirection(true)) {
               TitleScreen.setDigits(-1, -1);
               if (GameData2.questStates[23] == 0) {
                  TitleScreen.startTalk(96, 0);
                  return;
               }

               if (GameData2.questStates[23] == 1) {
                  TitleScreen.startTalk(140, 0);
                  return;
               }

               if (GameData2.questStates[23] == 2) {
                  TitleScreen.startTalk(141, 0);
                  return;
               }
            }
            break;
         }

         if (this.counter == 1) {
            TitleScreen.setDigits(-1, -1);
            this.counter = 0;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Type 127, driven by quest 22. States 0 and 1 form one switch: gone above 2, state 1 for even
    * values, 0 for odd. States 2 and 3 form another: gone above 1, state 3 at 1, back to 2 at 2.
    * In the talking states contact shows the prompt once and confirming starts a talk chosen by
    * the value.
    */
   private void updateSwitchTwo() {
      switch(this.mode) {
      case 0:
         if (GameData2.questStates[22] > 2) {
            this.flags[3] = false;
            return;
         }

         if (GameData2.questStates[22] % 2 == 0) {
            this.setState(1, true);
            return;
         }
         break;
      case 1:
         if (GameData2.questStates[22] % 2 == 1) {
            this.setState(0, true);
            return;
         }

         if (this.isOnPlayer()) {
            if (this.counter == 0) {
               this.counter = 1;
               TitleScreen.setDigits(5, -1);
            }

            if (TitleScreen.checkDirection(true)) {
               if (GameData2.questStates[22] == 0) {
                  TitleScreen.startTalk(103, 0);
               } else {
                  TitleScreen.startTalk(107, 0);
               }

               TitleScreen.setDigits(-1, -1);
               return;
            }
            break;
         }

         if (this.counter == 1) {
            this.counter = 0;
            TitleScreen.setDigits(-1, -1);
            return;
         }
         break;
      case 2:
         if (GameData2.questStates[22] > 1) {
            this.flags[3] = false;
            return;
         }

         if (GameData2.questStates[22] == 1) {
            this.setState(3, true);
            return;
         }
         break;
      case 3:
         if (GameData2.questStates[22] == 2) {
            this.setState(2, true);
            return;
         }

         if (this.isOnPlayer()) {
            if (this.counter == 0) {
               this.counter = 1;
               TitleScreen.setDigits(5, -1);
            }

            if (TitleScreen.checkDirection(true)) {
               TitleScreen.startTalk(106, 0);
               TitleScreen.setDigits(-1, -1);
               return;
            }
            break;
         }

         if (this.counter == 1) {
            this.counter = 0;
            TitleScreen.setDigits(-1, -1);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Type 126, quest 24, state 8: moves to state 0 once the value is 2. Confirming at 1 consumes
    * one item 45 if held and starts one talk, otherwise another; at 0 a third talk starts.
    */
   private void updateStoneSwitch() {
      switch(this.mode) {
      case 8:
         if (GameData2.questStates[24] == 2) {
            this.setState(0, true);
            return;
         }

         if (this.isOnPlayer()) {
            if (this.counter == 0) {
               this.counter = 1;
               TitleScreen.setDigits(5, -1);
            }

            if (TitleScreen.checkDirection(true)) {
               if (GameData2.questStates[24] == 0) {
                  TitleScreen.startTalk(115, 0);
               } else if (GameData2.questStates[24] == 1) {
                  if (GameData2.getSpecialItemCount(45) > 0) {
                     GameData2.removeStatusItem(45, 1);
                     TitleScreen.startTalk(117, 0);
                  } else {
                     TitleScreen.startTalk(116, 0);
                  }
               }

               TitleScreen.setDigits(-1, -1);
               return;
            }
            break;
         }

         if (this.counter == 1) {
            this.counter = 0;
            TitleScreen.setDigits(-1, -1);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Types 114, 118 and 119. State 8 is a barrier that vanishes once its quest value is positive
    * and offers a type-specific talk on contact. States 9 and 10 follow the parity of quest 28
    * (odd gives 10) and pick the talk by its value.
    */
   private void updateBarrier() {
      switch(this.mode) {
      case 8:
         if (GameData2.questStates[this.varIndex] > 0) {
            this.flags[3] = false;
            return;
         }

         if (this.isOnPlayer()) {
            if (this.counter == 0) {
               this.counter = 1;
               TitleScreen.setDigits(5, -1);
            }

            if (TitleScreen.checkDirection(true)) {
               if (this.type == 114) {
                  TitleScreen.startTalk(101, 0);
               } else if (this.type == 118) {
                  TitleScreen.startTalk(113, 0);
               } else if (this.type == 119) {
                  TitleScreen.startTalk(118, 0);
               }

               TitleScreen.setDigits(-1, -1);
               return;
            }
            break;
         }

         if (this.counter == 1) {
            this.counter = 0;
            TitleScreen.setDigits(-1, -1);
            return;
         }
         break;
      case 9:
      case 10:
         if (GameData2.questStates[28] % 2 == 1) {
            if (this.mode != 10) {
               this.setState(10, true);
            }
         } else if (this.mode != 9) {
            this.setState(9, true);
         }

         if (this.isOnPlayer()) {
            if (this.counter == 0) {
               TitleScreen.setDigits(5, -1);
               this.counter = 1;
            }

            if (TitleScreen.checkDirection(true)) {
               if (GameData2.questStates[28] == 0) {
                  TitleScreen.startTalk(128, 0);
               } else if (GameData2.questStates[28] == 1) {
                  TitleScreen.startTalk(131, 0);
               } else if (GameData2.questStates[28] == 2) {
                  TitleScreen.startTalk(129, 0);
               }

               TitleScreen.setDigits(-1, -1);
               return;
            }
            break;
         }

         if (this.counter == 1) {
            this.counter = 0;
            TitleScreen.setDigits(-1, -1);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Type 115 has four switch pairs, states 8 and 9, 10 and 11, 12 and 13, 14 and 15; an odd quest
    * value selects the second of the pair and an even one the first, and contact plus confirm
    * starts a talk picked by pair and by value 0, 1 or 2.
    */
   private void updateSwitchPair() {
      switch(this.mode) {
      case 8:
      case 9:
         if (GameData2.questStates[this.varIndex] % 2 == 1) {
            if (this.mode != 9) {
               this.setState(9, true);
            }
         } else if (this.mode != 8) {
            this.setState(8, true);
         }

         if (this.isOnPlayer()) {
            if (this.counter == 0) {
               this.counter = 1;
               TitleScreen.setDigits(5, -1);
            }

            if (TitleScreen.checkDirection(true)) {
               if (GameData2.questStates[this.varIndex] == 0) {
                  TitleScreen.startTalk(120, 0);
               } else if (GameData2.questStates[this.varIndex] == 1) {
                  TitleScreen.startTalk(122, 0);
               } else if (GameData2.questStates[this.varIndex] == 2) {
                  TitleScreen.startTalk(123, 0);
               }

               TitleScreen.setDigits(-1, -1);
               return;
            }
            break;
         }

         if (this.counter == 1) {
            this.counter = 0;
            TitleScreen.setDigits(-1, -1);
            return;
         }
         break;
      case 10:
      case 11:
         if (GameData2.questStates[this.varIndex] % 2 == 1) {
            if (this.mode != 11) {
               this.setState(11, true);
            }
         } else if (this.mode != 10) {
            this.setState(10, true);
         }

         if (this.isOnPlayer()) {
            if (this.counter == 0) {
               this.counter = 1;
               TitleScreen.setDigits(5, -1);
            }

            if (TitleScreen.checkDirection(true)) {
               if (GameData2.questStates[this.varIndex] == 0) {
                  TitleScreen.startTalk(124, 0);
               } else if (GameData2.questStates[this.varIndex] == 1) {
                  TitleScreen.startTalk(126, 0);
               } else if (GameData2.questStates[this.varIndex] == 2) {
                  TitleScreen.startTalk(127, 0);
               }

               TitleScreen.setDigits(-1, -1);
               return;
            }
            break;
         }

         if (this.counter == 1) {
            this.counter = 0;
            TitleScreen.setDigits(-1, -1);
            return;
         }
         break;
      case 12:
      case 13:
         if (GameData2.questStates[this.varIndex] % 2 == 1) {
            if (this.mode != 13) {
               this.setState(13, true);
            }
         } else if (this.mode != 12) {
            this.setState(12, true);
         }

         if (this.isOnPlayer()) {
            if (this.counter == 0) {
               this.counter = 1;
               TitleScreen.setDigits(5, -1);
            }

            if (TitleScreen.checkDirection(true)) {
               if (GameData2.questStates[this.varIndex] == 0) {
                  TitleScreen.startTalk(132, 0);
               } else if (GameData2.questStates[this.varIndex] == 1) {
                  TitleScreen.startTalk(135, 0);
               } else if (GameData2.questStates[this.varIndex] == 2) {
                  TitleScreen.startTalk(134, 0);
               }

               TitleScreen.setDigits(-1, -1);
               return;
            }
            break;
         }

         if (this.counter == 1) {
            this.counter = 0;
            TitleScreen.setDigits(-1, -1);
            return;
         }
         break;
      case 14:
      case 15:
         if (GameData2.questStates[this.varIndex] % 2 == 1) {
            if (this.mode != 15) {
               this.setState(15, true);
            }
         } else if (this.mode != 14) {
            this.setState(14, true);
         }

         if (this.isOnPlayer()) {
            if (this.counter == 0) {
               this.counter = 1;
               TitleScreen.setDigits(5, -1);
            }

            if (TitleScreen.checkDirection(true)) {
               if (GameData2.questStates[this.varIndex] == 0) {
                  TitleScreen.startTalk(136, 0);
               } else if (GameData2.questStates[this.varIndex] == 1) {
                  TitleScreen.startTalk(139, 0);
               } else if (GameData2.questStates[this.varIndex] == 2) {
                  TitleScreen.startTalk(138, 0);
               }

               TitleScreen.setDigits(-1, -1);
               return;
            }
            break;
         }

         if (this.counter == 1) {
            this.counter = 0;
            TitleScreen.setDigits(-1, -1);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Type 140 roams and starts a battle on touching the player. Idle, it chases a player within 60
    * px on both axes, horizontally until within 10 px, then vertically; otherwise after idling it
    * walks a random direction until tickTimer fires or it meets tile code 3 on that side. States 1
    * and 2 end on hitLeft and hitRight, 3 and 4 on hitDown and hitUp.
    */
   private void updateWander() {
      Actor player = GameState.actors[0];
      // A player state below 12 is required here and for chasing.
      if (player.mode < 12 && this.isOnPlayer() && !GameState.battleStarted && !GameState.storyActive && !GameState.busy && !TitleScreen.messagePending) {
         // touching the player starts a battle with a random group
         TitleScreen.menuState.startBattle(true);
         int enemyCount;
         // Group size: with one hero randomBelow(2) + 1 enemies, with more heroes randomBelow(2) +
         // 2.
         if (TitleScreen.menuState.getHeroCount() == 1) {
            enemyCount = RandomUtil.randomBelow(2) + 1;
         } else {
            enemyCount = RandomUtil.randomBelow(2) + 2;
         }

         // The first enemy is this actor's slot; the extra ones come from args in order, then this
         // actor leaves the map.
         TitleScreen.menuState.addEnemy(this.slot, this.varIndex);

         for(int i = 1; i < enemyCount; ++i) {
            TitleScreen.menuState.addEnemy(this.args[i - 1], this.varIndex);
         }

         this.counter = 0;
         this.flags[3] = false;
         return;
      }

      switch(this.mode) {
      case 0:
         if (!GameState.storyActive && !this.isOnPlayer()) {
            if (player.mode < 12 && this.isNearX(60, 0) && this.isNearY(60, 0)) {
               if (!this.isNearX(10, 0)) {
                  if (this.posX - player.posX > 0) {
                     this.setState(1, true);
                     return;
                  }

                  this.setState(2, true);
                  return;
               }

               if (!this.isNearY(10, 0)) {
                  if (this.posX - player.posX > 0) {
                     this.setState(3, true);
                     return;
                  }

                  this.setState(4, true);
                  return;
               }

               return;
            }

            // step++ > 10 tests the old value, so the random walk starts on the 12th idle frame.
            if (this.step++ > 10) {
               this.step = 0;
               this.tickCount = 0;
               // The walk lasts randomBelow(5) * 5 + 5 frames, a multiple of 5 starting at 5.
               this.tickLimit = RandomUtil.randomBelow(5) * 5 + 5;
               this.setState(RandomUtil.randomBelow(4) + 1, true);
               return;
            }
         }

         return;
      case 1:
         if (player.mode < 12 && this.isNearX(60, 0) && this.isNearY(60, 0)) {
            if (!this.isNearX(10, 0)) {
               if (this.posX - player.posX < 0) {
                  this.setState(2, true);
                  return;
               }

               return;
            }
            break;
         }

         if (!this.tickTimer() && this.hitLeft != 3) {
            return;
         }

         this.setState(0, true);
         return;
      case 2:
         if (player.mode < 12 && this.isNearX(60, 0) && this.isNearY(60, 0)) {
            if (!this.isNearX(10, 0)) {
               if (this.posX - player.posX > 0) {
                  this.setState(1, true);
                  return;
               }

               return;
            }
            break;
         }

         if (!this.tickTimer() && this.hitRight != 3) {
            return;
         }

         this.setState(0, true);
         return;
      case 3:
         if (player.mode < 12 && this.isNearX(60, 0) && this.isNearY(60, 0)) {
            if (!this.isNearY(10, 0)) {
               if (this.posY - player.posY < 0) {
                  this.setState(4, true);
                  return;
               }

               return;
            }
            break;
         }

         if (!this.tickTimer() && this.hitDown != 3) {
            return;
         }

         this.setState(0, true);
         return;
      case 4:
         if (player.mode < 12 && this.isNearX(60, 0) && this.isNearY(60, 0)) {
            if (!this.isNearY(10, 0)) {
               if (this.posY - player.posY > 0) {
                  this.setState(3, true);
                  return;
               }

               return;
            }
            break;
         }

         if (!this.tickTimer() && this.hitUp != 3) {
            return;
         }
         break;
      default:
         return;
      }

      this.setState(0, true);
   }

   /**
    * Type 145 plates: mode / 12 tells raised (0) from pressed (1), and mode / 4 is the plate's
    * group. Pressing records the group in skillTargets and advances selectedSlot; once four are
    * pressed, allTargetsEqual decides on the group's reward item, given only once per group via
    * flagSet, with a message every time. Then the entries reset and pressed plates pop back up.
    * Plate 5 records 1; pressed it is 17, and 17 % 12 / 4 is 1 again.
    */
   private void updateSequencePlate() {
      switch(this.mode / 12) {
      case 0:
         if (this.isOnPlayer()) {
            TitleScreen.setDigits(5, -1);
            this.sub = 1;
            if (TitleScreen.checkDirection(true)) {
               this.setState(this.mode + 12, true);
               GameData2.skillTargets[GameData2.selectedSlot] = this.mode / 4;
               ++GameData2.selectedSlot;
               TitleScreen.setDigits(-1, -1);
               return;
            }
            break;
         }

         if (this.sub == 1) {
            TitleScreen.setDigits(-1, -1);
            this.sub = 0;
            return;
         }
         break;
      case 1:
         // The first pressed plate to see four entries resets selectedSlot, so the others only see
         // 0 and pop up.
         if (GameData2.selectedSlot > 3) {
            if (GameData2.allTargetsEqual()) {
               if (!GameData2.flagSet[this.mode % 12 / 4]) {
                  int[] rewards = new int[]{49, 46, 43};
                  GameData2.addStatusItem(rewards[this.mode % 12 / 4], 1);
                  TitleScreen.queueMessage("\u606d\u559c\u7ec4\u5408\u6210\u529f\uff01");
                  TitleScreen.queueMessage(new StringBuffer("\u83b7\u5f97 ").append(GameData2.getItemTypeName(rewards[this.mode % 12 / 4])).toString());
                  GameData2.flagSet[this.mode % 12 / 4] = true;
               } else {
                  TitleScreen.queueMessage("\u606d\u559c\u7ec4\u5408\u6210\u529f\uff01");
               }
            }

            GameData2.selectedSlot = 0;
            GameData2.fillInts(GameData2.skillTargets, -1);
         }

         if (GameData2.selectedSlot == 0) {
            this.setState(this.mode - 12, true);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Type 146 opens only for a matching player form: in states 0 to 3 it shows a hint once (quest
    * 96), a prompt while the player is near, and on contact opens if the player is type 0 with
    * state % 4 equal to this state, otherwise queues a refusal once per contact. Opening plays
    * states 4 to 8, ends in 9 and writes 1 into its quest value, which load() reads to restore
    * state 9.
    */
   private void updateCombine() {
      Actor player = GameState.actors[0];
      switch(this.mode) {
      case 0:
      case 1:
      case 2:
      case 3:
         if (GameData2.questStates[96] == 0 && this.isNearX(80, 0) && this.isNearY(80, 0)) {
            TitleScreen.queueMessage("\u6e29\u99a8\u63d0\u793a\uff1a\u4e0d\u540c\u573a\u666f\u4e2d\u5b58\u5728\u4e0d\u540c\u673a\u5173\uff0c\u4e0d\u540c\u673a\u5173\u7531\u5bf9\u5e94\u7684\u4e3b\u89d2\u5f00\u542f\u3002\u9760\u8fd1\u540e\u63090\u952e\u5f00\u542f\u673a\u5173\u3002\u82e5\u5bd2\u53ef\u63a8\u52a8\u5de8\u77f3\u3002");
            GameData2.questStates[96] = 1;
         }

         if (player.mode < 12) {
            if (player.collidesWideWith(this, 4)) {
               if (this.step == 0) {
                  TitleScreen.setDigits(7, -1);
                  this.step = 1;
               }
            } else {
               if (this.step == 1) {
                  TitleScreen.setDigits(-1, -1);
                  this.step = 0;
               }

               if (this.sub == 1) {
                  this.sub = 0;
               }
            }

            if (this.collidesWith(player)) {
               if (player.type == 0 && player.mode % 4 == this.mode) {
                  this.setState(this.mode + 4, true);
                  TitleScreen.setDigits(-1, -1);
                  return;
               }

               if (this.sub == 0) {
                  TitleScreen.queueMessage("\u5f53\u524d\u89d2\u8272\u65e0\u6cd5\u5f00\u542f\u8be5\u673a\u5173\u3002\u6309#\u952e\u53ef\u5207\u6362\u89d2\u8272\u3002");
                  this.sub = 1;
                  return;
               }
            }
         }
         break;
      case 4:
      case 5:
      case 6:
      case 7:
         if (this.animDone) {
            this.setState(8, true);
            return;
         }
         break;
      case 8:
         if (this.animDone) {
            this.setState(9, true);
            GameData2.questStates[this.varIndex] = 1;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Type 147: like updateCombine but opened only by player type 1; states 0 and 2 open into 1 and
    * 3, after which it disappears and sets its quest value to 1, the value load() checks.
    */
   private void updateWebSwitch() {
      Actor player = GameState.actors[0];
      switch(this.mode) {
      case 0:
      case 2:
         if (GameData2.questStates[97] == 0 && this.isNearX(30, 0) && this.isNearY(30, 0)) {
            TitleScreen.queueMessage("\u6e29\u99a8\u63d0\u793a\uff1a\u4e0d\u540c\u573a\u666f\u4e2d\u5b58\u5728\u4e0d\u540c\u673a\u5173\uff0c\u4e0d\u540c\u673a\u5173\u7531\u5bf9\u5e94\u7684\u4e3b\u89d2\u5f00\u542f\u3002\u9760\u8fd1\u540e\u63090\u952e\u5f00\u542f\u673a\u5173\u3002\u83ab\u513f\u53ef\u51fb\u7834\u86db\u7f51\u3002");
            GameData2.questStates[97] = 1;
         }

         if (player.mode < 12) {
            if (player.collidesWideWith(this, 4)) {
               if (this.step == 0) {
                  TitleScreen.setDigits(7, -1);
                  this.step = 1;
               }
            } else {
               if (this.step == 1) {
                  TitleScreen.setDigits(-1, -1);
                  this.step = 0;
               }

               if (this.sub == 1) {
                  this.sub = 0;
               }
            }

            if (this.collidesWith(player)) {
               if (player.type == 1) {
                  this.setState(this.mode + 1, true);
                  TitleScreen.setDigits(-1, -1);
                  return;
               }

               if (this.sub == 0) {
                  TitleScreen.queueMessage("\u5f53\u524d\u89d2\u8272\u65e0\u6cd5\u5f00\u542f\u8be5\u673a\u5173\u3002\u6309#\u952e\u53ef\u5207\u6362\u89d2\u8272\u3002");
                  this.sub = 1;
                  return;
               }
            }
         }
         break;
      case 1:
      case 3:
         if (this.animDone) {
            this.flags[3] = false;
            GameData2.questStates[this.varIndex] = 1;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Type 148: the same for player type 2, with a single state 0 opening into 1.
    */
   private void updateRockSwitch() {
      Actor player = GameState.actors[0];
      switch(this.mode) {
      case 0:
         if (GameData2.questStates[98] == 0 && this.isNearX(30, 0) && this.isNearY(30, 0)) {
            TitleScreen.queueMessage("\u6e29\u99a8\u63d0\u793a\uff1a\u4e0d\u540c\u573a\u666f\u4e2d\u5b58\u5728\u4e0d\u540c\u673a\u5173\uff0c\u4e0d\u540c\u673a\u5173\u7531\u5bf9\u5e94\u7684\u4e3b\u89d2\u5f00\u542f\u3002\u9760\u8fd1\u540e\u63090\u952e\u5f00\u542f\u673a\u5173\u3002\u96ea\u83b9\u53ef\u51fb\u788e\u5de8\u77f3\u3002");
            GameData2.questStates[98] = 1;
         }

         if (player.mode < 12) {
            if (player.collidesWideWith(this, 4)) {
               if (this.step == 0) {
                  TitleScreen.setDigits(7, -1);
                  this.step = 1;
               }
            } else {
               if (this.step == 1) {
                  TitleScreen.setDigits(-1, -1);
                  this.step = 0;
               }

               if (this.sub == 1) {
                  this.sub = 0;
               }
            }

            if (this.collidesWith(player)) {
               if (player.type == 2) {
                  this.setState(1, true);
                  TitleScreen.setDigits(-1, -1);
                  return;
               }

               if (this.sub == 0) {
                  TitleScreen.queueMessage("\u5f53\u524d\u89d2\u8272\u65e0\u6cd5\u5f00\u542f\u8be5\u673a\u5173\u3002\u6309#\u952e\u53ef\u5207\u6362\u89d2\u8272\u3002");
                  this.sub = 1;
                  return;
               }
            }
         }
         break;
      case 1:
         if (this.animDone) {
            this.flags[3] = false;
            GameData2.questStates[this.varIndex] = 1;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Type 149 chest: confirming on contact opens it once, paying gold and items by the tier of
    * hero 0's level (level / 15), then it vanishes and marks its quest value so it stays gone.
    */
   private void updateLootBox() {
      Actor player = GameState.actors[0];
      switch(this.mode) {
      case 0:
         if (player.collidesWideWith(this, 4)) {
            if (this.step == 0) {
               TitleScreen.setDigits(5, -1);
               this.step = 1;
            }
         } else if (this.step == 1) {
            TitleScreen.setDigits(-1, -1);
            this.step = 0;
         }

         if (this.isOnPlayer() && TitleScreen.checkDirection(true)) {
            this.setState(1, true);
            int gold = 0;
            int count = 0;
            int item = 0;
            int[] items = new int[]{41, 46, 42, 47, 43, 48, 45, 50};
            // Tier 0 pays 100 plus randomBelow(50) with one of the first four items, tier 1 pays
            // 250 plus that with items 2 to 5, tiers 2 and 3 pay 500 plus that with items 4 to 7;
            // level 60 or above gets zero gold, count and item.
            switch(GameData2.getLevel(0) / 15) {
            case 0:
               gold = 100 + RandomUtil.randomBelow(50);
               count = RandomUtil.randomBelow(3) + 1;
               item = items[RandomUtil.randomBelow(4)];
               break;
            case 1:
               gold = 250 + RandomUtil.randomBelow(50);
               count = RandomUtil.randomBelow(3) + 1;
               item = items[2 + RandomUtil.randomBelow(4)];
               break;
            case 2:
            case 3:
               gold = 500 + RandomUtil.randomBelow(50);
               item = items[4 + RandomUtil.randomBelow(4)];
               if (item > 5) {
                  count = RandomUtil.randomBelow(3) + 1;
                  break;
               }

               count = RandomUtil.randomBelow(3) + 2;
               break;
            default:
               break;
            }

            // Base gold is multiplied by 100 before being paid and shown: 120 becomes 12000.
            int money = gold * 100;
            GameData2.addGold(money);
            TitleScreen.queueMessage(new StringBuffer("\u83b7\u5f97").append(money).append("\u91d1\u5e01\u3002").toString());
            GameData2.addStatusItem(item, count);
            TitleScreen.queueMessage(new StringBuffer("\u83b7\u5f97 ").append(GameData2.getItemTypeName(item)).append(" x").append(count).toString());
            TitleScreen.setDigits(-1, -1);
            return;
         }
         break;
      case 1:
         if (this.animDone) {
            this.flags[3] = false;
            GameData2.questStates[this.varIndex] = 1;
         }
         break;
      default:
         break;
      }

   }
}
