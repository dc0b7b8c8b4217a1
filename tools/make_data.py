#!/usr/bin/env python3
"""Writes the placeholder data files into src/main/resources (run from anywhere).

Formats: see the loaders in GameCanvas.23 (packs, readValue, string tables), SpriteSheet.loadFrames,
GameCanvas.5 (load stages). Every file but /0 is a pack: u16 entry count, u16 1 split, u16 0, then
(n+1) u32 absolute offsets, then the entries; an entry is a marker byte (0, stored) and its payload.

Decisions (GC.N = GameCanvas.N.java):
- Sprites (/7 0-156, /2 0-2 and 4-5): one blank sprite, flags 0x01000400: byte-sized module sizes,
  16-bit part offsets and frame rectangles, so the rectangles land in the short[] table that Unit
  reads directly (frameRects/frameBounds). 1 module 0x0, 32 frames (64 for sprites 13 and 25, the
  only ones drawn with frames past 31), 48 animations (literals reach 40), 5 palettes of no colour.
  Font metrics from frame 0: line height 24, glyph advance 12. /2 entry 3 = char map {1, 32, 1}.
  Frame sizes (all else 0x0): the map's stats panel, sprite 9 frame 0, 700x480 (its slide); its
  medals, sprite 10 frames 0-8 even, 40x40 (their hit boxes); the shop's sprite 13: tab 11 140x40,
  list row 13 180x40, buy button 15 140x34 (GC.13 tab and row boxes, Unit.3 button boxes); a
  zoomed region's level icons, sprite 7 frames 0-8 even, 60x60 (GC.16 icon tap boxes). Units
  touch and drop by their frame rectangle (Unit.updateBounds, the drop check), and every
  placeholder animation shows frame 0: that frame is centred on the unit, 60x60 for the guests
  (sprites 50-68, spriteG), 80x80 for the stations (107-111), boost machine (113) and cash desk
  (114) (spriteB by unit state).
- /1: cosine quarter-wave, 257 entries (angle90 = 256 with ANGLE_SCALE_BITS 10), 256 = 1.0;
  then int[256] = round(16*sqrt(i)).
- /6: 17 int[64]. Zero except (index = GameCanvas.java name): 0 dataTable0 and 1 pixelBuffer = area
  rects for the five mini-game points (GC.19 loops until they fit); rect 0 of 1 is also the
  level's pause button (GC.9 updateButtons, icon at 15,15), 2 bufferY the results OK button
  (GC.8), 3 dataTable3 the results' icon point, 6 and 7 its star icons [frame, x, y] (GC.8),
  10 buttonBounds (GC.21), 11 cellColors (Unit.5 panel x), 12 bitmapSizes and 15 dataTable15 (GC.13
  shop columns), 13 cellOffsets (Unit.5), 14 dataTable14 (the seat group's panel); the shop's x
  anchors lie right of its list (x > 282), 16 dataTable16 = boost times in s (Unit.drawItemMenu:
  entry category*2 + level/2 - 1, x1000; 10 s reach the 10000 at which the gauge closes into
  faction 17). The 30-per-level table is not here: Actor.java keeps it
  as a literal (frameTable), so Unit's levelData is a class table too.
- /3: 50 sound entries, marker 0 (getMimeType: audio/midi), each a silent one-track MIDI file
  of one second (96 ticks a beat at the default 120 beats a minute, end of track after 192
  ticks). Sound slots 0-49 read entries 0-49, slots 50-82 entries 17-49 (GameCanvas.loadSlot).
- Menu scripts /44-/61 (script s = /(44+s)): kind-27 records of 10 words [27, id, x, y, 5,
  slot, frame, button, action, icon]. slot = index into LevelTable.levelData (sprite slots):
  0 = -1 (title image), 4 = sprite 19 (loaded before any script is drawn: stage 142 for menus,
  stage 43 via bulletActiveTable in levels; GC.10 reads the frame size in the same frame).
  action = index into actionCodes (GC.2:268), 0xFFFF = none; icon (GC.10:826-936): 0 back,
  1/2 page arrows, 3 start game, 4 backspace, 5 letter, 6 help, 7 info, 8 load slot, 9 erase
  slot, 10 options. Script (screen): 0 sound question (3), 1 title (5), 2 main menu (6), 3 pause
  (10), 4 all slots used (47), 5 extra modes (37), 6 name entry (35), 7 save slots (36), 8 options
  (8), 9 quit to map (39), 10 quit to main menu (40), 11 exit (11), 12 erase confirm (46), 13 info
  (45), 14 options page 2 (14), 15 ending (48), 16 help (34), 17 exit prompt (17). Scripts 3, 4,
  5, 13 are choices; 15 relabels 294 (GC.10:974).
- Levels /9-/43, one record list each (the same for all but /9, /10 and /20-/43, see
  LEVEL_TUTORIAL, LEVEL_INFO and LEVEL_ALL): header 98 (time 4 s, pass score 0, good
  100, words 11/12 = 50: one wish per guest (cellX = word 11 / 50 may not pass the level's list of
  GameCanvas.levelData rows, 1 at level 0) and 50 per guest, 1 guest), player 200, doors 8 and 9,
  seat group 100 (unit type 11, sprite spriteA[word 5]: stage 43 loads ids 12-149 only; its rank,
  stat 31, is -1 in a new save), waiting slots 84 (type 4, pendingUnits[word 9]: spawn(-11)
  needs an idle one; ranks stats 14/15 = 0 in a new save), stations 85, 87 and 86 (the level 0
  list asks for type 1 = unit state 6 = record 87; the tutorial's guests want 85, 87, then 87 and
  86: GameCanvas.runStage slots A-C), a boost machine 90 (unit state 16, the tutorial's slot D),
  cash desk 91 (unit state 12, Unit.cachedUnit: a served guest queues at door 9 and pays there),
  waypoints 6 (ids 1-6), routes 7 (word 14 is the table: 0 for seats 0-3, 1 back to the door,
  3 = Unit.hpValues, the desk's waypoint). /9 (level 0, also the tutorial's) has 3 guests.
- Strings /EN: two entries of 600 strings "s<i>"; /0: one byte 00; /5: 32 transparent PNGs, 1x1 but
  3-6, the map pages (800x480) and edges (60x480); /8: the 7 map regions, type-22 records
  [22, id, x, y, 4, 0, 0, 0, region], regions 4-6 on the second page.
"""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
NONE = 0xFFFF


def pack(entries):
    """entries: payloads (bytes); each gets marker 0 (stored; for /3 it is the sound type)."""
    blobs = [b'\0' + e for e in entries]
    off = 6 + 4 * (len(blobs) + 1)
    offsets = []
    for b in blobs:
        offsets.append(off)
        off += len(b)
    offsets.append(off)
    head = struct.pack('<3H', len(blobs), 1, 0) + struct.pack('<%dI' % len(offsets), *offsets)
    return head + b''.join(blobs)


def ints16(values):  # readValue header 0x1A: int[] of s16, u16 count
    return struct.pack('<BH', 0x1A, len(values)) + struct.pack('<%dh' % len(values), *values)


def words(*recs):
    out = b''
    for r in recs:
        assert r[4] == len(r) - 5 and len(r) >= 8  # stages 42/45 read words 6 and 7 of every record
        out += struct.pack('<%dH' % len(r), *r)
    return out


def sprite(frames=32, anims=48, sizes={}):
    parts = [(0, 0, -20, 0), (0, 0, 4, 0), (0, 0, 8, 0), (0, 12, 0, 0)]
    b = struct.pack('<HIH', 0, 0x01000400, 1) + bytes([0, 0, 0])
    b += struct.pack('<H', len(parts)) + b''.join(struct.pack('<BhhB', *p) for p in parts)
    b += struct.pack('<H', frames) + struct.pack('<BH', 3, 0) + struct.pack('<BH', 1, 3)
    b += bytes(3 * (frames - 2))                              # frames, then their rectangles
    rects = [sizes.get(f, (0, 0)) for f in range(frames)]                # (w, h) or (x, y, w, h)
    b += b''.join(struct.pack('<4h', *(r if len(r) == 4 else (0, 0) + r)) for r in rects)
    b += struct.pack('<H', 16) + bytes([0, 1, 0, 0, 0]) * 16  # animation frames, time 1
    b += struct.pack('<H', anims) + struct.pack('<BH', 1, 0) * anims
    return b + struct.pack('<HBBHH', 0, 5, 0, 0, 0)            # palettes, format, module size 0


def png(w=1, h=1):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(bytes((1 + 4 * w) * h))) + chunk(b'IEND', b''))


def strings(n):
    data = [('s%d' % i).encode() for i in range(n)]
    ends, pos = [], 0
    for d in data:
        pos += len(d)
        ends.append(pos)
    return struct.pack('<%dI' % (n + 1), n, *ends) + b''.join(data)


def btn(eid, x, y, action=NONE, icon=NONE, frame=0, slot=4, button=1):
    return [27, eid, x, y, 5, slot, frame, button, action, icon]


# actionCodes (GC.2:268) value -> index
ACTIONS = [9, 4, 5, 22, 28, 27, 88, 29, 10, 99, 11, 175, 37, 38, 79, 80, 177, 21, 26, 36, 32, 78,
           279, 290, 292, 294, 281, 282, 301, 302, 276, 24, 17, 289, 291, 296, 83]
A = {code: i for i, code in enumerate(ACTIONS)}
TITLE = [27, 0, 0, 0, 5, 0, 0, 0, NONE, NONE]
BACK = btn(199, 60, 420, icon=0)


def column(codes, y0=150, dy=60, x=400, frame=0):
    return [btn(100 + i, x, y0 + i * dy, A[c], frame=frame) for i, c in enumerate(codes)]


def yes_no(yes, no, frame=0):
    return [btn(100, 300, 300, A[yes], frame=frame), btn(101, 500, 300, A[no], frame=frame)]


letters = [btn(107 + i, 130 + i % 10 * 60, 250 + i // 10 * 60, icon=5, frame=7) for i in range(26)]
SCRIPTS = [
    yes_no(4, 5),                                                         # 0 sound question
    [TITLE],                                                              # 1 title
    [TITLE, btn(100, 400, 245, A[22]), btn(101, 400, 305, A[21]), btn(102, 400, 215, A[24]),
     btn(103, 400, 365, A[38]), btn(104, 400, 425, A[26]), btn(105, 400, 494, A[83]),
     btn(106, 60, 420, icon=6), btn(107, 140, 420, icon=7), btn(108, 740, 420, icon=10)],  # 2 main
    column([279, 290, 289, 291, 292, 294], y0=120),                       # 3 pause
    [btn(100, 400, 300, A[24]), BACK],                                    # 4 all slots used
    column([79, 80], y0=200, dy=80) + [BACK],                             # 5 extra modes
    [[27, 6, 400, 120, 5, 4, 0, 0, NONE, NONE], btn(100, 740, 60, icon=4, frame=10),
     btn(101, 700, 420, icon=3, frame=13), BACK] + letters,               # 6 name entry
    [btn(100, 300, 400, icon=8, frame=16), btn(101, 500, 400, icon=9, frame=18), BACK],  # 7 slots
    column([10, 11, 99, 88]) + [BACK],                                    # 8 options
    yes_no(301, 302, frame=7),                                            # 9 quit to map
    yes_no(301, 302, frame=7),                                            # 10 quit to main menu
    yes_no(4, 5),                                                         # 11 exit
    yes_no(4, 5),                                                         # 12 erase confirm
    [BACK],                                                               # 13 info
    column([10, 11, 99]) + [BACK],                                        # 14 options page 2
    [btn(100, 400, 400, A[294])],                                         # 15 ending
    [BACK, btn(100, 200, 420, icon=1), btn(101, 600, 420, icon=2)],       # 16 help
    yes_no(301, 302),                                                     # 17 exit prompt
]

ROUTE_END = [NONE] * 4
HEADER = [98, 0, 0, 0, 16, 0, 0, 0, 4, 0, 100, 50, 50, 1] + [NONE] * 7   # 4 s, pass 0, 1 guest
BODY = (
    [200, 1, 400, 300, 4, 0, 0, 0, 4],                                 # player, capacity 3
    [8, 2, 16, 240, 5, 0, 0, 0, 0, 0],                                 # door (link 0)
    [9, 3, 784, 240, 5, 0, 0, 0, 0, 0],                                # door (gate 0)
    [100, 4, 400, 200, 5, 4, 0, 0, 5, 0],                              # seat group, sprite 16
    [85, 10, 640, 120, 6, 0, 0, 0, 2, 0, 0],                           # station, column 0
    [87, 11, 640, 360, 6, 0, 0, 0, 2, 0, 0],                           # station (list type 1)
    [86, 14, 520, 120, 6, 0, 0, 0, 2, 0, 0],                           # station (list type 2)
    [90, 15, 200, 400, 3, 0, 0, 0],                                    # boost machine (state 16)
    *[[84, 40 + k, 340 + 40 * k, 240, 7, 0, 0, 0, 2, k, 0, 0] for k in range(2)],  # waiting slots
    [91, 12, 720, 200, 3, 0, 0, 0],                                    # cash desk
    [6, 1, 40, 240, 3, 0, 0, 0],                                       # waypoints: door, seats
    [6, 6, 720, 200, 3, 0, 0, 0],                                      # waypoint: desk
    *[[6, 2 + k, 340 + 40 * k, 240, 3, 0, 0, 0] for k in range(4)],
    *[[7, 20 + k, 0, 0, 11, 0, 0, 0, 1, 2 + k] + ROUTE_END + [0, k] for k in range(4)],
    [7, 30, 0, 0, 11, 0, 0, 0, 2, 1] + ROUTE_END + [1, 0],             # way out
    [7, 31, 0, 0, 11, 0, 0, 0, 6, NONE] + ROUTE_END + [3, 0],          # to the desk
)
LEVEL = words(HEADER, *BODY)
# Level 0 (/9) is also the tutorial's (GameCanvas.runStage): its two scripted guests need word 13
# at 3 (spawn(-11) needs shotCount below it, and the level may not end before the tutorial does).
LEVEL_TUTORIAL = words(HEADER[:13] + [3] + HEADER[14:], *BODY)
# Level 1 (/10) introduces an item in the shop and opens with a story panel: word 20 = 0 opens
# the info dialog (GC.11 paintSelection), and a type-97 record with word 5 = 1 makes stage 43
# load its sprite 104; word 19 = 0 shows story 0 (paintStory) as the level starts.
LEVEL_INFO = words(HEADER[:19] + [0, 0], [97, 13, 400, 440, 3, 1, 0, 0], *BODY)
# Levels 11-35 (/20-/43) also get stations 88 (unit state 8, list type 3) and 83 (state 9, list
# type 4): the levelData rows that lead to mini-games 8 and 9 need level 11 and 16 and a station
# of their type. A guest's first wish only reaches the list's flagged type-1 entry (Unit.computeNext:
# aimY bounds the search and is forced once aimX equals the wishes left), so the header gives 3
# wishes per guest (word 12 = 150: the wishes after the type-1 one are random among the later
# entries, mini-games 7-9 among them), 60 s (150 s in timed mode) and 8 guests.
STATIONS_89 = [[88, 16, 520, 360, 6, 0, 0, 0, 2, 0, 0],                # station (list type 3)
               [83, 17, 280, 120, 6, 0, 0, 0, 2, 0, 0]]                # station (list type 4)
LEVEL_ALL = words(HEADER[:8] + [60] + HEADER[9:12] + [150, 8] + HEADER[14:], *BODY, *STATIONS_89)

MIDI = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 5) + bytes([0x81, 0x40, 0xFF, 0x2F, 0])
REGIONS = [(200, 180), (400, 330), (560, 180), (720, 330), (150, 200), (400, 330), (620, 180)]
TABLES = [[0] * 64 for _ in range(17)]
for i, vals in {0: [100, 100, 600, 280], 1: [0, 0, 80, 80, 100, 100, 600, 280],
                2: [330, 420, 140, 60], 3: [600, 400],
                6: [0, 300, 240], 7: [1, 500, 240], 10: [360, 400, 80, 40], 11: [380, 560, 740, 920],
                12: [380, 560, 740, 920], 13: [400, 200], 14: [440, 520, 600, 680],
                15: [130, 265, 400, 535, 670], 16: [10] * 10}.items():
    TABLES[i][:len(vals)] = vals


def main():
    os.makedirs(OUT, exist_ok=True)
    spr, big = sprite(), sprite(64)
    PANEL = {9: sprite(sizes={0: (700, 480)}), 10: sprite(sizes={f: (40, 40) for f in range(0, 10, 2)}),
             37: sprite(sizes={0: (800, 40)}), 13: sprite(64, sizes={11: (140, 40), 13: (180, 40), 15: (140, 34)}),
             7: sprite(sizes={f: (60, 60) for f in range(0, 10, 2)})}
    PANEL.update({i: sprite(sizes={0: (-30, -30, 60, 60)}) for i in range(50, 69)})       # guests
    PANEL.update({i: sprite(sizes={0: (-40, -40, 80, 80)}) for i in (107, 108, 109, 110, 111, 113, 114)})
    cos = [round(256 * math.cos(i * math.pi / 512)) for i in range(257)]
    files = {
        '0': b'\0',
        '1': pack([ints16(cos), ints16([round(16 * math.sqrt(i)) for i in range(256)])]),
        '2': pack([spr, spr, spr, bytes([0x19, 3, 0, 1, 0, 32, 0, 1, 0]), spr, spr]),
        '3': pack([MIDI] * 50),
        '5': pack([png()] * 3 + [png(800, 480)] * 2 + [png(60, 480)] * 2 + [png()] * 25),
        '6': pack([ints16(t) for t in TABLES]),
        '7': pack([PANEL.get(i, big if i in (13, 25) else spr) for i in range(157)]),
        '8': pack([words(*[[22, 1 + r, x, y, 4, 0, 0, 0, r] for r, (x, y) in enumerate(REGIONS)])]),
        'EN': pack([strings(600), strings(600)]),
    }
    for n in range(9, 44):
        files[str(n)] = pack([LEVEL_INFO if n == 10 else LEVEL_TUTORIAL if n == 9 else LEVEL_ALL if n >= 20 else LEVEL])
    for s, recs in enumerate(SCRIPTS):
        files[str(44 + s)] = pack([words(*recs)])
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    print('%d files, %d bytes' % (len(files), sum(map(len, files.values()))))


if __name__ == '__main__':
    main()
