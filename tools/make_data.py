#!/usr/bin/env python3
"""Write the game's data files (big-endian shorts, as DataInputStream reads them).

Standard library only. Run from anywhere:  python3 tools/make_data.py
Files go under src/main/resources:
  /a_date/a<type>.bin          actor template: count of shorts, modes, image w, h, body box 4, solid box 4,
                               then per mode: frames, frame time, vx, vy, ax, ay (1/256 px)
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


def template(t, w, h, body, solid, speeds=None, frames=4, time=2, special=None):
    modes = []
    for m in range(MODES):
        f, d = (special or {}).get(m, (frames, time))
        vx, vy, ax, ay = (speeds or {}).get(m, (0, 0, 0, 0))
        modes += [f, d, vx, vy, ax, ay]
    data = [MODES, w, h] + body + solid + modes
    write("/a_date/a%d.bin" % t, shorts([len(data)] + data))


WALK, FLY = 512, 1024
HERO_SPEEDS = {4: (0, -WALK, 0, 0), 5: (0, WALK, 0, 0), 6: (-WALK, 0, 0, 0), 7: (WALK, 0, 0, 0),
               16: (0, -FLY, 0, 0), 17: (0, FLY, 0, 0), 18: (-FLY, 0, 0, 0), 19: (FLY, 0, 0, 0)}
for hero in (0, 1, 2):
    template(hero, MAP_W, MAP_H, [-7, -6, 7, 0], [-8, -24, 8, 0], HERO_SPEEDS)

WANDER = 256
template(140, MAP_W, MAP_H, [-9, -10, 9, 2], [-8, -8, 8, 0],
         {1: (-WANDER, 0, 0, 0), 2: (WANDER, 0, 0, 0), 3: (0, -WANDER, 0, 0), 4: (0, WANDER, 0, 0)})
for t in (56, 94, 108, 112, 114, 115, 118, 119, 126, 127, 128, 131, 145, 146, 147, 148, 149):
    template(t, MAP_W, MAP_H, [-12, -22, 12, 2], [-10, -20, 10, 0])

for t in list(range(95, 108)) + [104, 122, 151] + list(range(130, 145)):
    if t != 140:
        template(t, BATTLE_W, BATTLE_H, [-16, -44, 16, 0], [-18, -46, 18, 0])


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


# ---- level actors ----------------------------------------------------------
# flags: 1 mirrored, 4 active, 8 shown, 32 frozen (solid talker), 64 battle, 128 locked to quest
def actors(level, rows):
    data = []
    for r in rows:
        data += list(r)
    write("/s_date/script%d.bin" % level, shorts([len(data)] + data))


actors(101, [
    # type, mode, flags, varIndex, slot, arg0, arg1, x, y, minX, maxX
])


# ---- stories ---------------------------------------------------------------
def story(n, rows):
    data = []
    for r in rows:
        data += list(r) + [0] * (8 - len(r))
    write("/story_data/s%d.bin" % n, shorts([len(rows), 8] + data))


if __name__ == "__main__":
    print("data written under", os.path.normpath(ROOT))
