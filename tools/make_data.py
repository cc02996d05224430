#!/usr/bin/env python3
"""Write the game's data files (big-endian shorts, as DataInputStream reads them).

Standard library only. Run from anywhere:  python3 tools/make_data.py
Files go under src/main/resources:
  /a_date/a<type>.bin          actor template: count of shorts, modes, image w, h, body box 4,
                               solid/attack box of frame 0, of frame 1 (4 each), frame 1 drawn
                               shifted by x, y, then per mode: frames, frame time, strikes (1: its
                               frames alternate 0, 1; 0: all 0; 2: all 1), vx, vy, ax, ay (1/256 px)
  /m_date/p<level>.DAT         map: cols, rows, then one byte a tile (3 wall, 0 floor)
  /s_date/script<level>.bin    level actors: count, then 11 shorts an actor (see Actor.load)
  /story_data/s<n>.bin         story: rows, 8, then rows of command, 5 args, block size, done
"""
import os
import struct

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def write(path, data):
    full = os.path.join(ROOT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)


def shorts(values):
    return struct.pack(">%dh" % len(values), *values)


# ---- actor templates -------------------------------------------------------
MAP_W, MAP_H = 24, 32        # /m_image/actor<type>.png
BATTLE_W, BATTLE_H = 40, 48  # /b_s_image/battleActor<type>.png
MODES = 40                   # every type answers setState(0..39)


def template(t, w, h, body, solid, speeds=None, frames=4, time=2, special=None, strike=None,
             strike_modes=None, moved=(0, 0), moved_modes=()):
    modes = []
    for m in range(MODES):
        f, d = (special or {}).get(m, (frames, time))
        vx, vy, ax, ay = (speeds or {}).get(m, (0, 0, 0, 0))
        hits = 2 if m in moved_modes else 1 if strike_modes is None or m in strike_modes else 0
        modes += [f, d, hits, vx, vy, ax, ay]
    data = [MODES, w, h] + body + solid + (strike or solid) + list(moved) + modes
    write("/a_date/a%d.bin" % t, shorts([len(data)] + data))


WALK, FLY = 512, 1024
HERO_SPEEDS = {4: (0, -WALK, 0, 0), 5: (0, WALK, 0, 0), 6: (-WALK, 0, 0, 0), 7: (WALK, 0, 0, 0),
               16: (0, -FLY, 0, 0), 17: (0, FLY, 0, 0), 18: (-FLY, 0, 0, 0), 19: (FLY, 0, 0, 0)}
# the hero's solid box is only what switches 146-148 test (collidesWith(player)); as low as the body
# box, so it never reaches past their wide touch (else the wrong-leader message repeats along them)
for hero in (0, 1, 2):
    template(hero, MAP_W, MAP_H, [-7, -6, 7, 0], [-8, -6, 8, 0], HERO_SPEEDS)

WANDER = 256
# the wanderer stops chasing within 10 px of the leader: its body reaches 6 px below its feet, so
# even 10 px above the leader it overlaps the leader's (6 px high) body and starts the battle
template(140, MAP_W, MAP_H, [-9, -10, 9, 6], [-8, -8, 8, 0],
         {1: (-WANDER, 0, 0, 0), 2: (WANDER, 0, 0, 0), 3: (0, -WANDER, 0, 0), 4: (0, WANDER, 0, 0)})
for t in (56, 94, 108, 112, 114, 115, 118, 119, 126, 127, 128, 131, 145, 147, 148, 149):
    template(t, MAP_W, MAP_H, [-12, -22, 12, 2], [-10, -20, 10, 0])
# the boulder, pushed right (mode 3, then 7): modes 8, 9 show frame 1, the boulder 28 px on, solid there
template(146, MAP_W, MAP_H, [-12, -22, 12, 2], [-10, -20, 10, 0], strike=[18, -20, 38, 0],
         strike_modes=(), moved=(28, 0), moved_modes=(8, 9))

# battle units: frame 0 has no attack box, frame 1 strikes 50 px each way (a unit stops 42 px
# from its target); each hit of a strike costs the target cooldown 3. The effects 98 (skill),
# 99, 107 (hit spark), the falling enemy 106 and the formation 151 never strike; 105, the
# effect a skill lays on an enemy, hits that enemy in its modes 1 and 3 (its other modes show a
# buff on an ally or a lasting mark). A unit standing in mode 0 never strikes: a hero that targets
# itself (a buff) would hit itself there before it starts to act. Every battle mode has 10 frames of one tick:
# Actor.update waits on frames up to 9 from a mode's end (isLastFrame(9)).
# (no shipped battle has a 131: a131.bin stays the map trigger's)
for t in list(range(95, 108)) + [104, 122, 151] + [t for t in range(130, 145) if t != 131]:
    if t not in (98, 99, 106, 107, 140, 151):
        template(t, BATTLE_W, BATTLE_H, [-16, -44, 16, 0], [0, 0, 0, 0], frames=10, time=1,
                 strike=[-50, -46, 50, 0], strike_modes=[1, 3] if t == 105 else range(1, MODES),
                 # 130's step out (mode 1) must end while it stands at the target (updatePortal)
                 special={1: (6, 1)} if t == 130 else None)
    elif t != 140:
        template(t, BATTLE_W, BATTLE_H, [-16, -44, 16, 0], [0, 0, 0, 0], frames=10, time=1)


# ---- maps ------------------------------------------------------------------
def level_map(level, rows):
    cols = len(rows[0])
    tiles = bytes(3 if c == "#" else 0 for row in rows for c in row)
    write("/m_date/p%d.DAT" % level, shorts([cols, len(rows)]) + tiles)


LEVEL_101 = [
    "####################",
    "#..................#",
    "#..................#",
    "#..................#",
    "#......######......#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#.##...............#",
    "#.##...............#",
    "#.##...............#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..........###.....#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..................#",
    "####################",
]
level_map(101, LEVEL_101)

LEVEL_102 = [
    "####################",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#...........##.....#",
    "#...........##.....#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#...##.............#",
    "#...##.............#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..................#",
    "####################",
]
level_map(102, LEVEL_102)


# ---- level actors ----------------------------------------------------------
# flags: 1 mirrored, 4 active, 8 shown, 32 frozen (solid talker), 64 battle, 128 locked to quest
def actors(level, rows, path="/s_date/script%d.bin"):
    data = []
    for r in rows:
        data += list(r)
    write(path % level, shorts([len(data)] + data))


actors(101, [
    # type, mode, flags, varIndex, slot, arg0, arg1, x, y, minX, maxX
    # (talkers stand 48 px apart or more: the key hint is one for all, and a talker the leader leaves hides it)
    (112, 0, 44, 100, 0, 0, 0, 32, 40, 0, 0),     # 21 elder: frozen talker, story 100 opens the portal (quest 12)
    (108, 8, 12, 1, 0, 0, 0, 112, 40, 0, 0),      # 22 woodcutter: story 112, quest 1 -> 3
    (112, 8, 12, 2, 0, 0, 0, 232, 40, 0, 0),      # 23 herb boy: story 111, quest 2 -> 2
    (94, 0, 12, 102, 1, -12, 0, 280, 40, 0, 0),   # 24 portal to 102 entrance 1, closed while quest 12 == 0
    (114, 8, 12, 3, 0, 0, 0, 32, 112, 0, 0),      # 25 stone gate: story 101 sets quest 3, then gone
    (118, 8, 12, 4, 0, 0, 0, 80, 112, 0, 0),      # 26 vines: story 113 sets quest 4
    (119, 8, 12, 5, 0, 0, 0, 128, 112, 0, 0),     # 27 fence: story 118 sets quest 5
    (114, 9, 12, 0, 0, 0, 0, 176, 112, 0, 0),     # 28 ward, follows quest 28: stories 128, 131, 129
    (56, 2, 12, 0, 0, 0, 0, 224, 112, 0, 0),      # 29 ward's eye: stepped on at quest 28 == 1, story 130
    (115, 8, 12, 6, 0, 0, 0, 272, 112, 0, 0),     # 30 lever (quest 6): stories 120, 122, 123
    (126, 8, 12, 0, 0, 0, 0, 160, 232, 0, 0),     # 31 stone altar (quest 24): 115, 116, 117 (item 45)
    (127, 0, 12, 0, 0, 0, 0, 216, 232, 0, 0),     # 32 lamp A (quest 22): 103, 107
    (127, 2, 12, 0, 0, 0, 0, 264, 232, 0, 0),     # 33 lamp B (quest 22): 106
    (128, 0, 12, 0, 0, 0, 0, 40, 290, 0, 0),      # 34 bell (quest 23): 96, 140, 141
    (131, 0, 140, 7, 102, 0, 1, 104, 290, 0, 0),  # 35 trigger, locked: quest 7 0 -> 1, story 102
])

actors(102, [
    (94, 0, 12, 101, 1, 0, 0, 160, 40, 0, 0),     # 21 portal back to 101 entrance 1
    (94, 1, 12, 104, 2, 0, 0, 280, 40, 0, 0),     # 22 talking portal: story 104
    (149, 0, 12, 8, 0, 0, 0, 280, 136, 0, 0),     # 23 loot box (quest 8)
    (146, 3, 12, 9, 0, 0, 0, 248, 232, 0, 0),     # 24 boulder: hero 0 walking right into it (quest 9)
    (147, 0, 12, 10, 0, 0, 0, 120, 216, 0, 0),    # 25 web: hero 1 (quest 10)
    (148, 0, 12, 11, 0, 0, 0, 40, 216, 0, 0),     # 26 rock: hero 2 (quest 11)
    (145, 0, 12, 0, 0, 0, 0, 40, 340, 0, 0),      # 27-30 plates of value 0 (mode / 4), reward item 49
    (145, 0, 12, 0, 0, 0, 0, 88, 340, 0, 0),
    (145, 0, 12, 0, 0, 0, 0, 136, 340, 0, 0),
    (145, 0, 12, 0, 0, 0, 0, 184, 340, 0, 0),
    (145, 4, 12, 0, 0, 0, 0, 232, 340, 0, 0),     # 31 plate of value 1
    (145, 8, 12, 0, 0, 0, 0, 280, 340, 0, 0),     # 32 plate of value 2
])


# ---- wandering enemies: /m_s_date/m_script<level>.bin, after the level's actors -------------
# type 140, mode 0, varIndex = enemy level, slot = first enemy's battle type, args = the others'
def enemies(level, rows):
    actors(level, rows, "/m_s_date/m_script%d.bin")


enemies(101, [
    (140, 0, 12, 3, 104, 104, 132, 200, 330, 0, 0),
    # issue 4 (stories): rows 1-5 of this table
    (112, 0, 44, 200, 0, 0, 0, 232, 200, 0, 0),   # Taoist: frozen talker, story 200
    (108, 0, 44, 201, 0, 0, 0, 280, 200, 0, 0),   # girl: frozen talker, story 201
    (131, 0, 140, 40, 210, 0, 1, 120, 208, 0, 0),  # trigger, locked: quest 40 0 -> 1, story 210
    (112, 0, 4, 0, 0, 0, 0, 72, 240, 0, 0),       # white fox, hidden: shown and moved by story 210
])


# ---- stories ---------------------------------------------------------------
def story(n, rows):
    data = []
    for r in rows:
        data += list(r) + [0] * (8 - len(r))
    write("/story_data/s%d.bin" % n, shorts([len(rows), 8] + data))


# map jobs of levels 101/102 (GameData.texts 1-79): T shows a text and waits for key 5, Q sets a quest
def T(text):
    return (3, text, 0, 2, 0, 0, 1)


def Q(quest, value):
    return (27, quest, value, 0, 0, 0, 1)


story(100, [T(1), T(2), Q(12, 1)])   # elder
story(112, [T(3)])                   # 108 woodcutter
story(111, [T(4)])                   # 112 herb boy
story(101, [T(5), Q(3, 1)])          # barrier 114
story(113, [T(6), Q(4, 1)])          # barrier 118
story(118, [T(7), Q(5, 1)])          # barrier 119
story(128, [T(8), Q(28, 1)])         # ward, quest 28 == 0
story(131, [T(9)])                   # ward, quest 28 == 1
story(130, [T(10), Q(28, 2)])        # ward's eye 56
story(129, [T(11), Q(28, 3)])        # ward, quest 28 == 2
story(120, [T(12), Q(6, 1)])         # lever 115
story(122, [T(13), Q(6, 2)])
story(123, [T(14), Q(6, 3)])
story(115, [T(15), Q(24, 1)])        # stone altar 126
story(116, [T(16)])
story(117, [T(17), Q(24, 2)])
story(103, [T(18), Q(22, 1)])        # lamps 127
story(106, [T(19), Q(22, 2)])
story(107, [T(20), Q(22, 3)])
story(96, [T(21), Q(23, 1)])         # bell 128
story(140, [T(22), Q(23, 2)])
story(141, [T(23), Q(23, 3)])
story(102, [T(24)])                  # trigger 131
story(104, [T(25)])                  # talking portal 94 mode 1


# ---- issue 4: stories 1, 15, 200-239 (GameData.texts 80-), tutorial level 602 --------------
# A command 1 (chapter: GameData.storyNumbers[arg1], entrance arg2) or 5 (talk: story arg1 from
# row arg2) at row i, alone in its block, goes on in the new story after the block: a chapter
# story from its row 1 (row 0 is passed over), a talk from row arg2 + 1; the new story's row i
# counts as done, so keep i <= the row it goes on from.
def actor_index(level, row):
    """Actor index of row `row` of /m_s_date/m_script<level>.bin."""
    with open(os.path.join(ROOT, "s_date", "script%d.bin" % level), "rb") as f:
        return 21 + struct.unpack(">h", f.read(2))[0] // 11 + row


FOX = actor_index(101, 4)

level_map(602, ["###############"] + ["#.............#"] * 18 + ["###############"])
actors(602, [
    (131, 0, 140, 43, 220, 0, 1, 120, 160, 0, 0),  # 21 trigger where the leader arrives: story 220
    (94, 0, 12, 101, 2, 0, 0, 120, 48, 0, 0),      # 22 portal back to 101 (no entrance 2: the start)
])
# 602 is played with GameData2.resetAll(true)'s party (TitleScreen.loadLevel); story 202 brings out
# this hidden wanderer, led by a 135 (story 15 when it falls), for that party to beat
enemies(602, [(140, 0, 4, 1, 135, 104, 104, 120, 240, 0, 0)])

story(200, [T(80), (5, 201, 1, 0, 0, 0, 1)])      # Taoist: on with the girl's talk from row 2
story(201, [T(81), T(82),                          # girl
            (26, 1, 0, 0, 0, 0, 2), T(83),         # sound 1
            (27, 44, 1, 0, 0, 0, 3), (16,), (2, 602)])  # quest, save, gate to the tutorial
story(220, [T(84), (17, 1, 130, 1, 0, 0, 1)])     # 602 trigger: battle, 1 hero, enemy 130 level 1
story(1, [(1, 1, 1, 0, 0, 0, 1)])                 # 602: the 130 at 0 HP: chapter 1, entrance 1
story(202, [(4, 0, 0, 0, 0, 0, 1),                 # chapter 1 (storyNumbers[1]): row 0 passed over
            (20, 4, 0, 0, 0, 0, 2), T(85),         # battle waits on the story
            (18, 0, 0, 0, 1, 0, 3), (18, 0, 0, 0, 0), (19,),  # hero 0: skill cell 0 on enemy 0,
            T(86),                                 # enemy 0 on hero 0, the turn starts; text waits
            (20, 10, 0, 0, 0, 0, 2), Q(42, 1),     # battle ends
            T(87),                                 # back to 101 by the portal, after
            (21, 140, 1, 0, 0, 0, 2), T(92)])      # the hidden wanderer, level 1, beside the leader
story(210, [(25, 0, 0, 0, 0, 0, 3), (6, 0, 1, 1), (10, FOX, 1),   # trigger 101: music off,
            (15, FOX, 120, 272, 1, 0, 2), T(88),   # leader stands, fox shown, placed, camera on it
            (3, 89, 1, 1, 0, 0, 2), (8, 0, 0, FOX + 1, -32),      # caption; walk to 32 px above it
            (7, 0, 152, 0, 0, 0, 1),               # walk to x 152
            (28, FOX, 1, 0, 0, 0, 3), (9, FOX, 0), (6, FOX, 1, 1),  # fox turns, plays mode 1
            (4, 0, 0, 0, 0, 0, 2), (15, FOX, 0, 0, 0, 1),         # caption off; fox at the leader
            (11, FOX, 0, 0, 0, 0, 3), (12,), T(90),               # fox removed, map redrawn
            (13, 3, 1, 0, 0, 0, 2), (14, 2),       # music 3 (map music 1); the level reloads
            T(91), (22, 0, 0, 0, 0, 0, 2), (23, 140),  # wanderers cleared; none of type 140 left
            (24, 0, 0, 0, 0, 0, 1),                # level clear (no wanderer, no battle)
            (21, 140, 3, 1, 0, 0, 2), T(92),       # the first hidden 140 shown again in place, level 3
            (17, 1, 135, 1, 0, 1, 1)])             # battle: 1 hero, enemy 135 level 1, may escape
story(15, [(22, 0, 0, 0, 0, 0, 2), (23, 140),     # a 135 falls: wanderers gone, none left;
           (24, 0, 0, 0, 0, 0, 1), T(93), Q(41, 1)])  # after the battle: text, quest


if __name__ == "__main__":
    print("data written under", os.path.normpath(ROOT))
