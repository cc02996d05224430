/*
 * Loads a player-controlled actor from a packed short array and then drives it once per frame.
 * update first checks several global flags, then applies velocity and acceleration through move.
 * After that it either advances the story row the player is attached to, or reads held input to
 * switch modes. Modes come in groups of four: mode / 4 picks the group and mode % 4 the direction,
 * so mode 6 is group 1, direction 2. move resolves motion in sub-steps against tiles and solid
 * actors, and tickTimer and collideWithActors nudge the player around tile corners and out of
 * actors. Positions and velocities are fixed-point values with 8 fractional bits.
 */
package main;

public final class Player extends Actor {

    /**
     * Initialize player from def data.
     */
    public final void load(short[] data, int idx, int camp) {
        // A fresh path template is created and reset on every load, so nothing carries over from a
        // previous use of this actor.
        this.path = new ActorTemplate();
        this.path.reset();
        this.camp = camp;
        // Ten shorts are read in a fixed order starting at idx: type, mode, flag bits, varIndex,
        // slot, two args, posX, posY, minX and maxX. The last read does not advance idx.
        this.type = data[idx++];
        this.def = GameState.actorTemplates[this.type];
        this.mode = data[idx++];
        short flagBits = data[idx++];
        // The low four bits of the flag word become flags[0] to flags[3]. For example, 0b1001 sets
        // flags[0] and flags[3]. update does nothing unless flags[3] is set.
        this.flags[0] = (flagBits & 1) != 0;
        this.flags[1] = (flagBits & 2) != 0;
        this.flags[2] = (flagBits & 4) != 0;
        this.flags[3] = (flagBits & 8) != 0;
        
        boolean flag0 = this.flags[0];
        
        this.tick = 0;
        this.varIndex = (data[idx++]);
        this.slot = data[idx++];
        this.args[0] = data[idx++];
        this.args[1] = data[idx++];
        // Stored coordinates are whole pixels, and the shift by 8 converts them to fixed-point.
        // For example, 100 becomes 25600.
        this.posX = (int)(data[idx++] << 8);
        this.posY = (int)(data[idx++] << 8);
        this.minX = (int)(data[idx++] << 8);
        this.maxX = (int)(data[idx] << 8);
        // labelY is read from offsets[1] only after setState has run for the loaded mode.
        this.setState(this.mode, true);
        this.labelY = this.offsets[1];
        // A scriptIndex of -1 means the player is not attached to any story row; update tests for
        // scriptIndex < 0.
        this.scriptIndex = -1;
    }

    /**
     * State machine update.
     */
    public final boolean update() {
        // Returns false and does not move while a battle has started, while the player is hidden
        // (flags[3] false), while frame is -1, or while GameState.busy is set. A return of true
        // means the player was processed this frame.
        if (GameState.battleStarted) {
            return false;
        }
        if (!this.flags[3]) {
            return false;
        }
        if (this.frame == -1) {
            return false;
        }
        if (GameState.busy) {
            return false;
        }
        // cooldown counts down by one per processed frame and stops at zero.
        if (this.cooldown > 0) {
            this.cooldown--;
        }
        // move uses the velocity from the previous frame, and acceleration is added only
        // afterwards, so a change in accX or accY shows up one frame later.
        this.move(false);
        this.velX += this.accX;
        this.velY += this.accY;
        // Only downward speed is capped, at 0x1000, which is 16 pixels per frame. Upward and
        // horizontal speeds have no limit here.
        if (this.velY > 0x1000) {
            this.velY = 0x1000;
        }
        // During a story, input is ignored. The player only completes the story row at
        // scriptIndex: column 0 holds the command code, and writing 99 to column 7 marks the row
        // as done for ScriptRunner.runScript.
        if (GameState.storyActive) {
            if (this.scriptIndex < 0) {
                return true;
            }
            // An action row (command 6) completes only once the current animation reports
            // animDone.
            if (GameState.storyData[scriptIndex][0] == 6) {
                if (!this.animDone) {
                    return true;
                }
            } else {
                if (GameState.storyData[scriptIndex][0] == 7) {
                    // A horizontal move row (command 7) completes when posX is within one frame's
                    // |velX| of the target, so a step that overshoots is still caught. For
                    // example, with targetX 100 and velX 512, the window is 25088 to 26112.
                    if (this.posX >= (this.targetX << 8) - Math.abs(this.velX) && this.posX <= (this.targetX << 8) + Math.abs(this.velX)) {
                        // Moving modes 4 to 7 drop back to the matching standing mode 0 to 3 on
                        // arrival.
                        if (this.mode >= 4 && this.mode <= 7) {
                            this.setState(this.mode - 4, true);
                        }
                        GameState.storyData[scriptIndex][7] = 99;
                        this.scriptIndex = -1;
                    }
                    return true;
                }
                // Any command other than 6, 7 or 8 leaves the row pending. A vertical row (command
                // 8) falls through to completion only when posY is inside the same kind of window
                // around targetY.
                if (GameState.storyData[scriptIndex][0] != 8 || this.posY < (this.targetY << 8) - Math.abs(this.velY) || this.posY > (this.targetY << 8) + Math.abs(this.velY)) {
                    return true;
                }
                if (this.mode >= 4 && this.mode <= 7) {
                    this.setState(this.mode - 4, true);
                }
            }
            // This point is reached by a finished action row or a finished vertical move. The row
            // is marked done and the player detaches from it.
            GameState.storyData[scriptIndex][7] = 99;
            this.scriptIndex = -1;
            return true;
        }
        // Only types 0, 1 and 2 react to input; other types just move.
        switch (this.type) {
            case 0:
            case 1:
            case 2:
                // Group 0 (modes 0 to 3) is standing. A held direction switches to modes 4 to 7,
                // ok switches to 8 + direction, fire switches to 12 + direction, and cancel
                // changes the party member. The order of the checks sets their priority.
                switch (this.mode / 4) {
                    case 0:
                        if (TitleScreen.checkLeftHold(false)) {
                            this.setState(4, true);
                            break;
                        }
                        if (TitleScreen.checkAxisHold(false)) {
                            this.setState(5, true);
                            break;
                        }
                        if (TitleScreen.checkUpHold(false)) {
                            this.setState(6, true);
                            break;
                        }
                        if (TitleScreen.checkDownHold(false)) {
                            this.setState(7, true);
                            break;
                        }
                        if (TitleScreen.checkOkHold(true)) {
                            this.setState(8 + this.mode % 4, true);
                            break;
                        }
                        if (TitleScreen.checkFireHold(true)) {
                            // When skillEnabled is false, the mode stays unchanged and only a
                            // message is queued.
                            if (GameData2.skillEnabled) {
                                this.setState(12 + this.mode % 4, true);
                                TitleScreen.setDigits(-1, -1);
                            } else {
                                TitleScreen.queueMessage("\u65e0\u6cd5\u4f7f\u7528\u3002\u300a\u817e\u4e91\u9a7e\u96fe\u300b\u6280\u80fd\u672a\u5f00\u542f\u3002\u8fdb\u5165\u83dc\u5355\u680f\uff0c\u9009\u62e9\u817e\u4e91\u9a7e\u96fe\u9009\u9879\uff0c\u6309\u8bf4\u660e\u64cd\u4f5c\u4fbf\u53ef\u5f00\u542f\u6b64\u6280\u80fd\u3002");
                            }
                            break;
                        }
                        if (TitleScreen.checkCancelHold(true)) {
                            if (TitleScreen.menuState.getHeroCount() > 1) {
                                // The index wraps around the hero count: with 3 heroes, index 2
                                // becomes 0. setType keeps the current mode.
                                GameState.activePartyIndex = ++GameState.activePartyIndex % TitleScreen.menuState.getHeroCount();
                                this.setType((int) GameState.activePartyIndex, this.mode);
                                break;
                            } else {
                                TitleScreen.queueMessage("\u5f53\u524d\u961f\u4f0d\u65e0\u5176\u4ed6\u961f\u5458\u3002");
                            }
                        }
                        break;
                    case 1:
                        // Group 1 (modes 4 to 7) lasts only while the matching direction is held.
                        // On release it returns to mode - 4; while held, tickTimer can slide the
                        // player around corners.
                        if (this.mode == 4 && !TitleScreen.checkLeftHold(false)) {
                            this.setState(this.mode - 4, true);
                        } else if (this.mode == 5 && !TitleScreen.checkAxisHold(false)) {
                            this.setState(this.mode - 4, true);
                        } else if (this.mode == 6 && !TitleScreen.checkUpHold(false)) {
                            this.setState(this.mode - 4, true);
                        } else if (this.mode == 7 && !TitleScreen.checkDownHold(false)) {
                            this.setState(this.mode - 4, true);
                        } else {
                            this.tickTimer();
                        }
                        break;
                    case 2:
                        // Group 2 (modes 8 to 11) plays through once and then returns to standing
                        // mode % 4; for example, mode 10 returns to 2.
                        if (this.animDone) {
                            this.setState(this.mode % 4, true);
                        }
                        break;
                    case 3:
                        // Group 3 (modes 12 to 15) takes held directions to modes 16 to 19. Fire
                        // returns it to standing mode % 4; for example, mode 13 returns to 1.
                        if (TitleScreen.checkLeftHold(false)) {
                            this.setState(16, true);
                        } else if (TitleScreen.checkAxisHold(false)) {
                            this.setState(17, true);
                        } else if (TitleScreen.checkUpHold(false)) {
                            this.setState(18, true);
                        } else if (TitleScreen.checkDownHold(false)) {
                            this.setState(19, true);
                        } else if (TitleScreen.checkFireHold(true)) {
                            this.setState(this.mode % 4, true);
                        }
                        break;
                    case 4:
                        // Group 4 (modes 16 to 19) works like group 1 but returns to modes 12 to
                        // 15 when its direction is released.
                        if (this.mode == 16 && !TitleScreen.checkLeftHold(false)) {
                            this.setState(this.mode - 4, true);
                        } else if (this.mode == 17 && !TitleScreen.checkAxisHold(false)) {
                            this.setState(this.mode - 4, true);
                        } else if (this.mode == 18 && !TitleScreen.checkUpHold(false)) {
                            this.setState(this.mode - 4, true);
                        } else if (this.mode == 19 && !TitleScreen.checkDownHold(false)) {
                            this.setState(this.mode - 4, true);
                        } else {
                            this.tickTimer();
                        }
                        break;
                }
                break;
        }
        return true;
    }

    /**
     * Collision-based movement with sub-step resolution.
     */
    public final boolean move(boolean force) {
        // Does nothing unless force is set or the player has a non-zero velocity.
        if (!(force || this.velX != 0 || this.velY != 0)) {
            return false;
        }
        // The step count keeps each sub-step under about one tile. For example, with velX 0x2000
        // (32 pixels) and tileW 16: 0x2000 / 16 = 512, and 512 >> 8 = 2, so there are 3 steps of
        // 2730 each.
        int steps = Math.max(Math.abs(this.velX / unnamed.TileMap.tileW) >> 8, Math.abs(this.velY / unnamed.TileMap.tileH) >> 8) + 1;
        int stepX = this.velX / steps;
        int stepY = this.velY / steps;
        // -1 means no contact has been recorded on that side during this call. The checks after
        // the loop and tickTimer read these fields.
        this.hitLeft = -1;
        this.hitRight = -1;
        this.hitDown = -1;
        this.hitUp = -1;
        for (int i = 0; i < steps; i++) {
            // X is applied and resolved before Y on each sub-step, so each axis is handled on its
            // own. Once an axis is blocked, its step becomes zero and the remaining sub-steps stop
            // pushing into the obstacle.
            this.posX += stepX;
            if (this.velX != 0) {
                boolean blockedX = this.velX > 0 ? this.moveX(1, false) : this.moveX(-1, false);
                boolean hitActorX = this.collideWithActors(this.velX, 0, true);
                if (blockedX || hitActorX) {
                    stepX = 0;
                }
            }
            this.posY += stepY;
            if (this.velY != 0) {
                boolean blockedY = this.velY > 0 ? this.moveY(1, false) : this.moveY(-1, false);
                boolean hitActorY = this.collideWithActors(0, this.velY, true);
                if (blockedY || hitActorY) {
                    stepY = 0;
                }
            }
        }
        // After the loop, each side with no recorded hit is probed with the second argument true,
        // provided the velocity is zero or points toward that side.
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

    /**
     * Slides the player around the corner of a blocking tile (type 3)
     * when walking against it.
     */
    private void tickTimer() {
        // Acts only when move recorded tile type 3 on at least one side.
        if (this.hitLeft == 3 || this.hitRight == 3 || this.hitDown == 3 || this.hitUp == 3) {
            // Finds the tile row or column one pixel outside each edge of the hitbox: offsets 0
            // and 2 are the left and right edges, 1 and 3 the top and bottom.
            int top = ((this.posY >> 8) + this.offsets[1] - 1) / unnamed.TileMap.tileH;
            // Java division truncates toward zero, so pixel -1 to -15 would map to tile 0. Forcing
            // -1 here places such points in the tile outside the map. For example, -5 / 16 gives
            // 0, but this sets -1.
            if ((this.posY >> 8) + this.offsets[1] - 1 < 0 && (this.posY >> 8) + this.offsets[1] - 1 > -16) {
                top = -1;
            }
            int bottom = ((this.posY >> 8) + this.offsets[3] + 1) / unnamed.TileMap.tileH;
            int left = ((this.posX >> 8) + this.offsets[0] - 1) / unnamed.TileMap.tileW;
            if ((this.posX >> 8) + this.offsets[0] - 1 < 0 && (this.posX >> 8) + this.offsets[0] - 1 > -16) {
                left = -1;
            }
            int right = ((this.posX >> 8) + this.offsets[2] + 1) / unnamed.TileMap.tileW;
            // If tile 3 was hit on the left while in mode 6 or 18, the player is shifted 4 pixels
            // (0x400) toward whichever corner tile is not type 3, checking the top first. Actors
            // and tiles are then resolved for that shift.
            if (this.hitLeft == 3 && (this.mode == 6 || this.mode == 18)) {
                if (unnamed.TileMap.getTile(left, top) != 3) {
                    this.posY -= 0x400;
                    this.collideWithActors(0, -1, true);
                    this.moveY(-1, false);
                } else if (unnamed.TileMap.getTile(left, bottom) != 3) {
                    this.posY += 0x400;
                    this.collideWithActors(0, 1, true);
                    this.moveY(1, false);
                }
            } else if (this.hitRight == 3 && (this.mode == 7 || this.mode == 19)) {
                // Same as the left-side case, but using the column just outside the right edge.
                if (unnamed.TileMap.getTile(right, top) != 3) {
                    this.posY -= 0x400;
                    this.collideWithActors(0, -1, true);
                    this.moveY(-1, false);
                } else if (unnamed.TileMap.getTile(right, bottom) != 3) {
                    this.posY += 0x400;
                    this.collideWithActors(0, 1, true);
                    this.moveY(1, false);
                }
            } else if (this.hitDown == 3 && (this.mode == 4 || this.mode == 16)) {
                // For hitDown in mode 4 or 16, the player is shifted horizontally, trying the left
                // corner of the top row before the right.
                if (unnamed.TileMap.getTile(left, top) != 3) {
                    this.posX -= 0x400;
                    this.collideWithActors(-1, 0, true);
                    this.moveX(-1, false);
                } else if (unnamed.TileMap.getTile(right, top) != 3) {
                    this.posX += 0x400;
                    this.collideWithActors(1, 0, true);
                    this.moveX(1, false);
                }
            } else if (this.hitUp == 3 && (this.mode == 5 || this.mode == 17)) {
                // For hitUp in mode 5 or 17, the player is shifted horizontally, trying the left
                // corner of the bottom row before the right.
                if (unnamed.TileMap.getTile(left, bottom) != 3) {
                    this.posX -= 0x400;
                    this.collideWithActors(-1, 0, true);
                    this.moveX(-1, false);
                } else if (unnamed.TileMap.getTile(right, bottom) != 3) {
                    this.posX += 0x400;
                    this.collideWithActors(1, 0, true);
                    this.moveX(1, false);
                }
            }
        }
    }

    /**
     * Pushes the player out of solid actors it overlaps.
     */
    private boolean collideWithActors(int dirX, int dirY, boolean force) {
        // During a story, modes 6 and 7 pass through actors.
        if (GameState.storyActive && (this.mode == 6 || this.mode == 7)) {
            return false;
        }
        boolean hit = false;
        // Scans actors from the last one down to index 3; slots 0 to 2 are never treated as
        // obstacles.
        for (int idx = GameState.actorCount - 1; idx >= 3; idx--) {
            Actor other = GameState.actors[idx];
            // An actor blocks only if it is visible, on screen, frozen or of type 146 to 149, and
            // overlapping the player.
            if (other != null && other.flags[3] && ActorControl.isOnScreen(other) && (other.frozen || other.type == 146 || other.type == 147 || other.type == 148 || other.type == 149) && this.collidesWith(other)) {
                if (dirX != 0) {
                    if (dirX > 0) {
                        // The player is snapped so its edge sits one pixel outside the other
                        // actor's bound. The subtraction happens before the shift by 8. For
                        // example, with other.posX at 100 pixels, a left bound of -8 and
                        // offsets[2] of 8, the result is (-8 - 8 - 1) = -17, so the player's x
                        // becomes 83 pixels.
                        this.posX = other.posX + (other.refreshBounds()[0] - this.offsets[2] - 1 << 8);
                        hit = true;
                    } else {
                        this.posX = other.posX + (other.refreshBounds()[2] - this.offsets[0] + 1 << 8);
                        hit = true;
                    }
                }
                if (dirY != 0) {
                    if (dirY > 0) {
                        this.posY = other.posY + (other.refreshBounds()[1] - this.offsets[3] - 1 << 8);
                        hit = true;
                    } else {
                        this.posY = other.posY + (other.refreshBounds()[3] - this.offsets[1] + 1 << 8);
                        hit = true;
                    }
                }
            }
        }
        // True if any actor pushed the player; move then zeroes that axis step.
        return hit;
    }
}
