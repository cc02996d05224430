#!/usr/bin/env python3
"""Write plain one-colour placeholder PNGs for every picture the game draws, and placeholder MIDI.

Standard library only. Run from anywhere:  python3 tools/make_art.py
Files go under src/main/resources (a path "/m_image/x.png" becomes
src/main/resources/m_image/x.png). Existing files are overwritten.
"""
import colorsys
import os
import struct
import zlib

# Map actor types: /m_image/actor<type>.png, MAP_W x MAP_H each.
# To add a type, append it here.
MAP_TYPES = [0, 1, 2, 94, 108, 112, 114, 115, 118, 119, 126, 127, 128, 131,
             140, 145, 146, 147, 148, 149, 56]
MAP_W, MAP_H = 24, 32

# Battle actor types: /b_s_image/battleActor<type>.png, BATTLE_W x BATTLE_H.
HERO_BATTLE_TYPES = list(range(95, 108)) + [151]       # kept by GameCanvas.portraits
ENEMY_BATTLE_TYPES = [104, 122] + list(range(130, 145))  # loaded by BattleScreen
BATTLE_W, BATTLE_H = 40, 48

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# (resource path, width, height, colour 0xRRGGBB or 0xAARRGGBB)
IMAGES = [
    # --- BattleScreen backgrounds (drawn whole at shake offset; size a guess)
    ("/m_image/battlebk2.png", 240, 320, 0x3a5f3a),
    ("/m_image/battlebk3.png", 240, 320, 0x5f4a3a),
    ("/m_image/battlebk4.png", 240, 320, 0x3a3a5f),
    ("/m_image/level6_tile.png", 240, 320, 0x4f6f4f),
    ("/m_image/sky.png", 240, 120, 0x7fb0e0),           # GameCanvas.skyImage
    ("/m_image/line.png", 240, 8, 0xd0d0a0),            # GameCanvas.lineImage

    # --- GameCanvas UI images
    ("/ui/statusBarImage.png", 240, 64, 0x5a4632),
    ("/ui/commandMenuImage.png", 240, 140, 0x606e5a46),  # see-through: the units stand under it
    ("/ui/commandIconSheet.png", 156, 25, 0xc89650),    # 6 icons of 26x25
    ("/ui/commandCursorSheet.png", 160, 32, 0xf0d040),  # 32x32 frames 0..2, 64x32 at x=96
    ("/ui/targetCursorImage.png", 16, 16, 0xff4040),
    ("/ui/heroArt0.png", 100, 90, 0xd06060),
    ("/ui/heroArt1.png", 100, 90, 0x60a0d0),
    ("/ui/heroArt2.png", 100, 90, 0x60c080),
    ("/ui/heroArt3.png", 169, 130, 0xb04040),           # slides in to x=71
    ("/ui/heroArt4.png", 166, 130, 0x4070b0),           # slides in to x=74
    ("/ui/heroArt5.png", 149, 130, 0x40a060),           # slides in to x=91
    ("/ui/headImages0.png", 77, 7, 0xffffff),           # digits 10x7 + slash at x=70
    ("/ui/victoryImage.png", 154, 68, 0xffd700),        # halves 76 + 78
    ("/ui/panelImages1.png", 198, 100, 0x8c7a64),       # inner 182x90 at +8,+5
    ("/ui/faceImages0.png", 153, 90, 0xe0b090),         # 3 faces of 51x90
    ("/ui/nameBarImage.png", 122, 26, 0x46463c),
    ("/ui/slotImage.png", 35, 35, 0x787878),
    ("/ui/selectFrameSheet.png", 180, 45, 0xf0f0a0),    # 4 frames of 45x45
    ("/ui/arrowSheet.png", 38, 13, 0xe0e0e0),           # 2 arrows of 19x13
    ("/ui/frameImage.png", 212, 125, 0x4a3c2e),
    ("/ui/dialogImage.png", 196, 76, 0xa08c6e),
    ("/ui/effectFrames0.png", 240, 320, 0xffffff),
    ("/ui/effectFrames1.png", 240, 320, 0xc0c0c0),
    ("/ui/effectFrames2.png", 240, 320, 0x808080),
    ("/ui/stripeImage.png", 180, 16, 0xfff0c0),
    ("/ui/bandImage.png", 240, 130, 0x302050),
    ("/ui/flashSheet.png", 264, 117, 0x80e0ff),         # 131x117 + 133x117
    ("/ui/finisherSheet.png", 231, 213, 0xff8000),      # 231x141 on top, 135x72 below
    ("/ui/streakImage.png", 101, 48, 0xffff80),
    ("/ui/streakDiagImage.png", 85, 57, 0xffc080),

    # --- TitleScreen images drawn by Actor.draw
    ("/ui/panelImage.png", 77, 57, 0x9c8462),           # 77x33 at 0,0 + 77x24 at 0,33
    ("/ui/iconImages1.png", 170, 19, 0xff3030),         # digits 10 x 17x19
    ("/ui/iconImages2.png", 170, 19, 0xffffff),
    ("/ui/iconImages3.png", 170, 19, 0x30ff30),
]

# skill icons 0..14 and formation icons 0..2 (centred in slotImage)
for _i in range(15):
    IMAGES.append(("/ui/skillIcons%d.png" % _i, 19, 17, 0x2060a0 + _i * 0x000808))
for _i in range(3):
    IMAGES.append(("/ui/formationIcons%d.png" % _i, 19, 17, 0xa02060 + _i * 0x001010))


def type_colour(t, sat, val):
    """Distinct plain colour per actor type."""
    r, g, b = colorsys.hsv_to_rgb((t * 0.137) % 1.0, sat, val)
    return (int(r * 255) << 16) | (int(g * 255) << 8) | int(b * 255)


for _t in sorted(set(HERO_BATTLE_TYPES + ENEMY_BATTLE_TYPES)):
    IMAGES.append(("/b_s_image/battleActor%d.png" % _t, BATTLE_W, BATTLE_H, type_colour(_t, 0.8, 0.9)))
for _t in MAP_TYPES:
    IMAGES.append(("/m_image/actor%d.png" % _t, MAP_W, MAP_H, type_colour(_t, 0.5, 0.8)))


def png_bytes(w, h, colour):
    """One-colour PNG: 8-bit RGB, or RGBA when colour has an alpha byte."""
    alpha = (colour >> 24) & 0xff
    rgb = bytes(((colour >> 16) & 0xff, (colour >> 8) & 0xff, colour & 0xff))
    if alpha:
        pixel, ctype = rgb + bytes((alpha,)), 6
    else:
        pixel, ctype = rgb, 2
    raw = (b"\x00" + pixel * w) * h  # filter byte 0 per row

    def chunk(tag, data):
        return (struct.pack(">I", len(data)) + tag + data
                + struct.pack(">I", zlib.crc32(tag + data) & 0xffffffff))

    ihdr = struct.pack(">IIBBBBB", w, h, 8, ctype, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr)
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


# Placeholder music and sounds (TitleScreen.playMusic / playSound): /music/m<id>.mid for the
# scenes (1 map, 2 battle, 3 victory, 4 defeat), /music/s<id>.mid for story sounds; each is a
# one-track MIDI file holding a single note.
MUSIC = ["/music/m1.mid", "/music/m2.mid", "/music/m3.mid", "/music/m4.mid", "/music/s1.mid"]


def midi_bytes(note):
    events = bytes((0x00, 0x90, note, 0x60, 0x60, 0x80, note, 0x40, 0x00, 0xFF, 0x2F, 0x00))
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(events)) + events)


def main():
    for i, path in enumerate(MUSIC):
        out = os.path.normpath(os.path.join(ROOT, path.lstrip("/")))
        os.makedirs(os.path.dirname(out), exist_ok=True)
        with open(out, "wb") as f:
            f.write(midi_bytes(60 + 2 * i))
    seen = set()
    for path, w, h, colour in IMAGES:
        if path in seen:
            raise SystemExit("duplicate path " + path)
        seen.add(path)
        out = os.path.normpath(os.path.join(ROOT, path.lstrip("/")))
        os.makedirs(os.path.dirname(out), exist_ok=True)
        with open(out, "wb") as f:
            f.write(png_bytes(w, h, colour))
    print("wrote %d PNGs under %s" % (len(IMAGES), os.path.normpath(ROOT)))


if __name__ == "__main__":
    main()
