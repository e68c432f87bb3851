#!/usr/bin/env python3
"""Builds the game's resources (the .pak archives and placeholder PNGs) from the plain sources in
res/. Usage: genres.py RES_DIR OUT_DIR. Art is flat colour, sound a short plain tone."""
import math, os, struct, sys, zlib

res, out = sys.argv[1], sys.argv[2]
os.makedirs(out, exist_ok=True)


def lines(name):
    with open(os.path.join(res, name), encoding='utf-8') as f:
        for line in f.read().split('\n'):
            if not line.startswith('#'):
                yield line


def pak(name, entries):
    """u16 count, u32 offsets (little-endian, from the end of the header); a last empty entry
    marks the end, so the loader can size every real entry."""
    entries = list(entries) + [b'']
    offsets, pos = [], 0
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    data = struct.pack('<H', len(entries)) + b''.join(struct.pack('<I', o) for o in offsets) + b''.join(entries)
    with open(os.path.join(out, name), 'wb') as f:
        f.write(data)


def s16(values):
    return b''.join(struct.pack('<h', v) for v in values)


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def png_parts(w, h):
    head = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 1, 3, 0, 0, 0))
    rows = (b'\0' + b'\0' * ((w + 7) // 8)) * h
    tail = chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b'')
    return head, tail


def plte(colour):
    return chunk(b'PLTE', bytes.fromhex(colour))


def png(w, h, colour):
    head, tail = png_parts(w, h)
    return head + plte(colour) + tail


def sheet_entry(w, h, colours):
    """loadImage's layout: u16 firstLen, secondLen, thirdLen, first part, second part, u16 palette
    count, then the palettes (each a whole PLTE chunk)."""
    head, tail = png_parts(w, h)
    pals = [plte(c) for c in colours]
    return struct.pack('<HHH', len(head), len(tail), len(pals[0])) + head + tail + struct.pack('<H', len(pals)) + b''.join(pals)


def text_entry(texts):
    blocks = [t.encode('utf-8') for t in texts]
    return struct.pack('<H', len(blocks)) + b''.join(struct.pack('<H', len(b)) for b in blocks) + b''.join(blocks)


# ---- texts
table = [''] * 215
for line in lines('text.txt'):
    if line.strip():
        index, text = line.split('\t', 1)
        table[int(index)] = text.replace('\\n', '\n')
help_lines = [l for l in lines('help.txt')]
help_lines = (help_lines + [''] * 56)[:56]
pak('TEXT.pak', [text_entry(table), text_entry(help_lines)])

# ---- font: code count, largest code, three shorts (width, height, baseline), then the codes
codes = list(range(32, 127))
pak('FONT.pak', [s16([len(codes), max(codes), 6, 10, 8] + codes)])

# ---- images
sprite = {'SPRITE1': {}, 'SPRITE2': {}, 'TILESET1': {}, 'TILESET2': {}, 'INIT': {}}
for line in lines('sheets.txt'):
    if line.strip():
        p = line.split()
        sprite[p[0]][int(p[1])] = sheet_entry(int(p[2]), int(p[3]), p[4:8])
for name, sheets in sprite.items():
    pak(name + '.pak', [sheets[k] for k in sorted(sheets)])
for name, (w, h, colour) in {'magic': (40, 10, '8080FF'), 'ubi': (80, 40, 'FFFFFF'),
                             'monternet': (120, 60, '2060C0'), 'splogo': (120, 60, 'C02020')}.items():
    with open(os.path.join(out, name + '.png'), 'wb') as f:
        f.write(png(w, h, colour))

# ---- animations
sets, current = {}, None
for line in lines('anims.txt'):
    p = line.split()
    if not p:
        continue
    if p[0] == 'set':
        current = sets[p[1]] = []
    elif p[0] == 'anim':
        assert int(p[1]) == len(current), line
        current.append([])
    elif p[0] == 'f':
        current[-1].append(p[1:])


def anim_entry(anims, fighter_sheet=None):
    data = s16([len(anims)])
    for frames in anims:
        data += s16([len(frames)])
        for f in frames:
            sheet = fighter_sheet if f[0] == 'F' else int(f[0])
            head = [sheet] + [int(v) for v in f[1:8]]
            attack = [f[i + 1:i + 6] for i, v in enumerate(f) if v == 'a']
            body = [f[i + 1:i + 5] for i, v in enumerate(f) if v == 'b']
            data += s16(head + [len(attack)] + [int(v) for a in attack for v in a] + [len(body)] + [int(v) for b in body for v in b])
    return data


pak('BASIC_ANIM.pak', [anim_entry(sets['BASIC%d' % i]) for i in range(3)])
pak('ANIM1.pak', [anim_entry(sets['FIGHTER'], 22), anim_entry(sets['FIGHTER'], 20)])
pak('ANIM2.pak', [anim_entry(sets['FIGHTER'], 21), anim_entry(sets['FIGHTER'], 19)])

# ---- fighters: profiles and scripts
profiles, records = [], []
for line in lines('fighters.txt'):
    p = line.split()
    if p and p[0] == 'profile':
        profiles.append(struct.pack('29b', *[int(v) for v in p[1:]]))
    elif p and p[0] == 'record':
        parts = [s.split() for s in line.split('|')]
        slot, anim = int(parts[0][1]), int(parts[0][2])
        segments = [struct.pack('%db' % len(s), *[int(v) for v in s]) for s in parts[1:4]]
        records.append((slot << 8 | anim, segments))
script = struct.pack('<H', len(records))
script += b''.join(struct.pack('<HHHH', f0, *[len(s) for s in segs]) for f0, segs in records)
script += b''.join(b''.join(segs) for f0, segs in records)
pak('PROFILE.pak', profiles)
pak('SCRIPT.pak', [script] * 4)


# ---- sound: five short MIDI tunes, nine short WAV tones
def midi(notes):
    track = b''
    for n in notes:
        track += b'\x00\x90' + bytes([n, 100]) + b'\x60\x80' + bytes([n, 0])
    track += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def wav(freq):
    rate, n = 8000, 800
    samples = bytes(int(128 + 60 * math.sin(2 * math.pi * freq * i / rate)) for i in range(n))
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8)
            + b'data' + struct.pack('<I', n) + samples)


pak('BGM.pak', [midi([60, 64, 67, 72]), midi([62, 65, 69]), midi([67, 64, 60]), midi([72, 76, 79]), midi([55, 52, 48])])
pak('SFX.pak', [wav(300 + 100 * i) for i in range(9)])
