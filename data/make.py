#!/usr/bin/python3
"""Makes the game data of every variant: data/<variant>/f<crc>.dat, index.dat and files.txt.

Each resource path (with its leading '/') is stored as 'f' + lowercase hex CRC-32 of the path + '.dat',
the name J2MEProxy.getStream reads. index.dat lists every data file for the Downloader; files.txt says
which path each file holds. Texts come from texts.tsv. Run from anywhere: /usr/bin/python3 data/make.py
Needs Debian's python3-pil, fonts-dejavu-core, sox and libsox-fmt-mp3.
"""
import io, math, os, struct, subprocess, tempfile, zlib
from PIL import Image, ImageDraw, ImageFont

HERE = os.path.dirname(os.path.abspath(__file__))
FONT = '/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf'
# variant: canvas W x H, board cell C, I-Spy piece P, HUD bar height (portrait) or side panel width
# (landscape), text line height
VARIANTS = {'hvga': (320, 480, 40, 40, 80, 16), 'installer': (480, 800, 60, 60, 160, 24),
            'qhd': (540, 960, 67, 67, 212, 26), 'qvga': (240, 320, 30, 30, 40, 14),
            'wqvga': (240, 400, 30, 30, 80, 14), 'wvga': (480, 800, 60, 60, 160, 24),
            'wsvga.landscape': (1024, 600, 67, 67, 244, 26), 'wxga.landscape': (1280, 752, 90, 90, 280, 30)}
PAUSE_IN_TOP_BAR = ('hvga', 'qvga', 'wqvga')  # the others pause from slot 2 of the bottom bar
SIGNS = ['capricorn', 'aquarius', 'pisces', 'aries', 'taurus', 'gemini', 'cancer', 'leo', 'virgo', 'libra',
         'scorpio', 'sagittarius']  # Shrine.names
SIGN_RGB = ['#8b5a2b', '#20b0e0', '#3050e0', '#e03030', '#30a030', '#e0d020', '#b0b0c0', '#f08020',
            '#f060b0', '#20a0a0', '#9030c0', '#90e030']
CHIPS = ['aquarius', 'aries', 'cancer', 'capricorn', 'gemini', 'leo', 'libra', 'pisces', 'sagittarius', 'scorpio',
         'taurus', 'virgo']  # GameField's chip image order; the first five are the board's chip types 10..14
CHIP_RGB = ['#2060ff', '#ff3030', '#20c040', '#ffd800', '#b040ff']
SHAPES = ['ellipse', 'diamond', 'round', 'tri', 'hex']
LANGS = ['en', 'fr', 'it', 'de', 'es', 'pt']  # SimpleCanvas.lanpacks
SOUNDS = ['/sound/fx%s.mp3' % n for n in ('AmuletCharged', 'AmuletZap', 'ExtraTime', 'PowerUpWon', 'ShardWon',
          'TileDisappear', 'TilesFall', 'TilesFlyToAmulet', 'TilesReshuffle', 'TilesSwap')] + \
         ['/music_main.mp3', '/music_map.mp3', '/music_game.mp3']  # SimpleCanvas.loadSounds


def shape(d, kind, box, fill):
    x0, y0, x1, y1 = box
    cx, cy, w, h = (x0 + x1) / 2, (y0 + y1) / 2, x1 - x0, y1 - y0
    if kind == 'ellipse':
        d.ellipse(box, fill=fill)
    elif kind == 'round':
        d.rounded_rectangle(box, radius=max(1, min(w, h) // 4), fill=fill)
    elif kind == 'rect':
        d.rectangle(box, fill=fill)
    elif kind == 'frame':
        d.rectangle(box, outline=fill, width=max(2, min(w, h) // 8))
    else:
        pts = {'diamond': [(cx, y0), (x1, cy), (cx, y1), (x0, cy)], 'tri': [(cx, y0), (x1, y1), (x0, y1)],
               'hex': [(x0 + w / 4, y0), (x1 - w / 4, y0), (x1, cy), (x1 - w / 4, y1), (x0 + w / 4, y1), (x0, cy)]}[kind]
        d.polygon(pts, fill=fill)


def label(d, box, text, fill='white'):
    """Centres text in box at the largest DejaVu size that fits."""
    x0, y0, x1, y1 = box
    for size in range(max(6, (y1 - y0) * 6 // 10), 5, -1):
        f = ImageFont.truetype(FONT, size)
        l, t, r, b = d.textbbox((0, 0), text, font=f)
        if r - l <= (x1 - x0) * 9 // 10 or size == 6:
            break
    d.text(((x0 + x1 - r - l) / 2, (y0 + y1 - b - t) / 2), text, font=f, fill=fill)


def png(w, h, cells=None, bg=(0, 0, 0, 0)):
    """A w x h image; cells is a list of (kind or None, box, colour[, word]) drawn in order."""
    im = Image.new('RGBA', (max(1, int(w)), max(1, int(h))), bg)
    d = ImageDraw.Draw(im)
    for c in cells or []:
        if c[0]:
            shape(d, c[0], [int(v) for v in c[1]], c[2])
        if len(c) > 3:
            label(d, [int(v) for v in c[1]], c[3])
    out = io.BytesIO()
    im.save(out, 'PNG', optimize=True)
    return out.getvalue()


def inset(box, k):
    x0, y0, x1, y1 = box
    dx, dy = (x1 - x0) * k, (y1 - y0) * k
    return (x0 + dx, y0 + dy, x1 - dx - 1, y1 - dy - 1)


def strip(n, cw, ch, colours):
    """n cells across, each one circle; colours has one colour per cell or one for all."""
    return png(n * cw, ch, [('ellipse', inset((i * cw, 0, (i + 1) * cw, ch), 0.12), colours[i % len(colours)]) for i in range(n)])


def font_files(height):
    """main_font.hf and main_font.png in the layout HFont.readBin reads: 95 glyphs for codes 32..126, one extra
    glyph per accented letter of the texts, and one composite per extra glyph that maps the letter to it."""
    extra = sorted({c for line in open(os.path.join(HERE, 'texts.tsv'), encoding='utf-8') for c in line if ord(c) > 126})
    chars = [chr(c) for c in range(32, 127)] + extra
    ow = 1  # a black outline keeps the white text readable on any colour
    size = max(s for s in range(6, height) if sum(ImageFont.truetype(FONT, s).getmetrics()) + 2 * ow <= height)
    f = ImageFont.truetype(FONT, size)
    glyphs = []
    for ch in chars:
        w = math.ceil(f.getlength(ch)) + 2 * ow
        im = Image.new('RGBA', (w, height), (0, 0, 0, 0))
        ImageDraw.Draw(im).text((ow, ow), ch, font=f, fill='white', stroke_width=ow, stroke_fill='black')
        top, bottom = (im.getbbox() or (0, 0, 0, 1))[1::2]
        glyphs.append((im.crop((0, top, w, bottom)), top))
    order = sorted(range(len(glyphs)), key=lambda i: -glyphs[i][0].height)
    pos, x, y, row, right = {}, 0, 0, 0, 0
    for i in order:  # shelf packing; HFont keeps atlas x and y in unsigned bytes
        if x > 255:
            x, y, row = 0, y + row, 0
        assert y <= 255, 'font atlas too large'
        pos[i], x, row, right = (x, y), x + glyphs[i][0].width, max(row, glyphs[i][0].height), max(right, x + glyphs[i][0].width)
    atlas = Image.new('RGBA', (right, y + row), (0, 0, 0, 0))
    for i, (im, top) in enumerate(glyphs):
        atlas.paste(im, pos[i])
    out = io.BytesIO()
    atlas.save(out, 'PNG', optimize=True)
    n = len(extra)
    hf = bytes([0, 0, 0x40, 0, height, 95, n, n])  # char spacing 0: with HFont's -1 the outlines overlap
    for k, ch in enumerate(extra):  # composite: 2-byte UTF-8 key, first part = extra glyph 128+k, no second part
        hf += ch.encode('utf-8') + bytes([128 + k, 0])
    hf += bytes(pos[i][0] for i in range(len(chars))) + bytes(pos[i][1] for i in range(len(chars)))
    hf += bytes(g[0].height for g in glyphs) + bytes(g[0].width for g in glyphs) + bytes(g[1] for g in glyphs)
    return hf, out.getvalue()


def string_pack(lang):
    col = LANGS.index(lang) + 1
    rows = [l.rstrip('\n').split('\t') for l in open(os.path.join(HERE, 'texts.tsv'), encoding='utf-8') if l[0] != '#']
    assert [int(r[0]) for r in rows] == list(range(204))
    return struct.pack('>i', len(rows)) + b''.join(struct.pack('>i', len(t)) + t for t in (r[col].encode('utf-8') for r in rows))


def board(level):
    """One board level. Chips are fixed: pairs side by side, no line of three, many moves. The bottom row reads
    'x A A B A B B x': swapping its columns 4 and 5 lines up A A A and B B B, so columns 2 to 7 lose their bottom
    chip. The artefact part (2) above column 4 and the bomb (3), hourglass (4), lightning (6) and swap (7) tiles
    above columns 2, 3, 6 and 7 then come down and are collected. GameField tracks the bottom of a column only if
    it holds a random chip (1); those sit where no line can form through them."""
    t = [10 + (level + i) % 5 for i in range(5)]
    cells = [t[((c + 1) // 2 + r) % 5] for r in range(1, 9) for c in range(1, 9)]
    at = lambda r, c: (r - 1) * 8 + c - 1
    for (r, c), k in {(8, 2): 0, (8, 4): 3, (8, 5): 0, (8, 6): 3, (8, 7): 3, (1, 4): 1, (1, 8): 3, (2, 1): 1, (2, 5): 2, (3, 6): 3}.items():
        cells[at(r, c)] = t[k]
    for (r, c), v in {(7, 4): 2, (7, 2): 3, (7, 3): 4, (7, 6): 6, (7, 7): 7, (1, 2): 1, (2, 3): 1, (3, 4): 1, (1, 6): 1, (2, 7): 1}.items():
        cells[at(r, c)] = v
    return bytes(cells)


def levels(W, H, P, C):
    out = {}
    lv, board_level = struct.pack('>bb', 59, 12), 0
    for g in range(59):  # markers at 3, 8, ..., 58 (artefact_text_id's -1 entries), 47 board levels
        if g % 5 == 3:
            lv += bytes([0, 0xFE, g // 5]) + bytes(62) + bytes(27)
        else:
            lv += bytes([board_level]) + board(board_level) + struct.pack('>hiiibiii', 180, 16384, 32768, 65536, 0, 0, 0, 0)
            board_level += 1
    out['/levels.bin'] = lv
    # map marker of each location: x across the screen, y zigzags inside the shrine top image (H/2 high)
    out['/levels_map.bin'] = b''.join(struct.pack('>hhh', g, W * (5 + 90 * g // 58) // 100, H // 2 * (25 + 50 * (g % 2)) // 100) for g in range(59))
    # per I-Spy location 7 items (id, x, y) in the 360-wide design space, then 5 empty records after the last
    out['/levels_ispy.bin'] = b''.join(struct.pack('>bhh', i, 30 + i % 4 * 80, 60 + i // 4 * 100) for L in range(12) for i in range(7)) + \
        struct.pack('>bhh', -1, 0, 0) * 5
    # per artefact: size, height (the I-Spy piece size), 3 parts, offsets of parts 0..4
    out['/levels_ispy_artefact.bin'] = bytes([P, P, 3] + [v & 255 for i in range(5) for v in ((i - 1) * C * 2 // 3, 0)]) * 47
    return out


def sounds():
    out, tmp = {}, tempfile.mkdtemp()
    for i, path in enumerate(SOUNDS):
        f = os.path.join(tmp, '%d.mp3' % i)
        secs = 1.0 if i >= 10 else 0.3
        subprocess.run(['sox', '-n', '-r', '22050', '-c', '1', '-C', '32', f, 'synth', str(secs), 'sine', str(330 + 60 * i),
                        'fade', '0.01', str(secs), '0.05'], check=True)
        out[path] = open(f, 'rb').read()
    return out


def hud_zones(v, W, H, hud):
    """Where GameField's HUD takes taps, in the coordinates of the overlay images that mark them."""
    if W > H:  # side panels: overlays are hud x H; left panel holds 4 bonus slots below 215/600, right one pause/amulet
        y0 = H * 215 // 600
        slot = lambda k: (0, y0 + k * (H - y0) // 4, hud, y0 + (k + 1) * (H - y0) // 4)
        return (hud, H), [slot(0), slot(1), slot(2), slot(3)], (hud, H, inset((0, 0, hud, H * 160 // 600), 0.2)), (0, H * 400 // 600, hud, H)
    slot = lambda k: (k * W // 5, 0, (k + 1) * W // 5, hud)  # bottom bar: 0 hourglass, 1 lightning, 3 swap, 4 bomb
    pause = (W, hud, (W * 205 // 240, hud * 11 // 20, W, hud * 19 // 20)) if v in PAUSE_IN_TOP_BAR else (W, hud, inset(slot(2), 0.1))
    return (W, hud), [slot(0), slot(1), slot(3), slot(4)], pause, (W // 3, hud // 4, 2 * W // 3, hud * 3 // 4)


def images(v, W, H, C, P, hud):
    B, out = C // 2, {}
    full = lambda colour, h=H: png(W, h, [('rect', (0, 0, W - 1, h - 1), colour)])
    out['/365_logo.png'] = png(W // 2, H // 4, [('ellipse', (0, 0, W // 2 - 1, H // 4 - 1), '#c02020')])
    out['/altar.png'] = png(W // 2, H // 4, [('round', (0, 0, W // 2 - 1, H // 4 - 1), '#808090')])
    out['/pergament.png'] = full('#d8c090')
    out['/background.png'] = full('#1c2c44')
    out['/splash.png'] = full('#3a1c44')
    if v == 'wvga':
        out['/background_854.png'], out['/splash_854.png'] = full('#1c2c44', 854), full('#3a1c44', 854)
    # button.png: 3 columns (left cap, middle, right cap) x 2 rows (normal, selected). A row is SimpleMidlet.BUTTON_HEIGHT,
    # 3/40 of the screen height, the height the menu layouts leave room for (the demo end's second button ends at the bottom)
    BH = H * 3 // 40
    out['/button.png'] = png(3 * B, 2 * BH, [('round', (0, 0, 3 * B - 1, BH - 1), '#2850a0'), ('round', (0, BH, 3 * B - 1, 2 * BH - 1), '#d06800')])
    out['/header.png'] = png(3 * B, BH, [('round', (0, 0, 3 * B - 1, BH - 1), '#207060')])
    out['/hintframe.png'] = png(3 * B, 3 * B, [('round', (0, 0, 3 * B - 1, 3 * B - 1), '#4a3020')])
    out['/progressbar.png'] = png(W // 2, B // 2 * 2, [('rect', (0, 0, W // 2 - 1, B // 2 - 1), '#40d040'), ('rect', (0, B // 2, W // 2 - 1, B // 2 * 2 - 1), '#505050')])
    out['/frame_top.png'] = png(W, 4, [('rect', (0, 0, W - 1, 3), '#c0a040')])
    out['/arrows.png'] = png(C, 2 * C, [(k, inset((x, y, x + B, y + C), 0.15), c) for y, c in ((0, '#2850a0'), (C, '#d06800'))
                                        for x, k in ((0, 'diamond'), (B, 'diamond'))])
    out['/table.png'] = png(6 * C, C, [('rect', (0, 0, 6 * C - 1, C - 1), '#30302a')])
    out['/menu_tile_1.png'] = png(W, C, [('rect', (0, 0, W - 1, C - 1), '#243448')])
    out['/menu_tile_2.png'] = png(W, B, [('rect', (0, 0, W - 1, B - 1), '#34506c')])
    out['/main_menu_logo.png'] = png(W // 2, H // 4, [('hex', (0, 0, W // 2 - 1, H // 4 - 1), '#d0a020')])
    out['/map_top.png'] = png(W, H // 4, [('rect', (0, 0, W - 1, H // 4 - 1), '#6090c0')])
    for n in range(14):
        out['/effect_%d.png' % n] = png(C, C, [('diamond', inset((0, 0, C, C), 0.1), SIGN_RGB[(n - 2) % 12])])
    out['/neffect_9.png'] = strip(4, C, B, ['#ffffff'])
    out['/neffect_10.png'] = strip(4, C, B, ['#ffff80'])
    out['/altar_amulet.png'] = png(C, C, [('ellipse', inset((0, 0, C, C), 0.1), '#d0a020')])
    # I-Spy: the scene shows the 7 items of levels_ispy.bin where their frames go; pieces in artefact_<L> rows
    items = SHAPES + SHAPES[:2]
    for L in range(12):
        spots = [(30 + i % 4 * 80, 60 + i // 4 * 100) for i in range(7)]
        out['/ispy_%d.png' % L] = png(W, H, [('rect', (0, 0, W - 1, H - 1), SIGN_RGB[L])] +
                                      [(items[i], inset((x * W // 360, y * W // 360, x * W // 360 + P, y * W // 360 + P), 0.1), SIGN_RGB[(L + i + 1) % 12])
                                       for i, (x, y) in enumerate(spots)])
        out['/artefact_%d.png' % L] = png(P, 7 * P, [(items[i], inset((0, i * P, P, (i + 1) * P), 0.1), SIGN_RGB[(L + i + 1) % 12]) for i in range(7)])
    out['/artefact_back.png'] = png(W // 4, P, [('round', (1, 0, W // 4 - 2, P - 1), '#3c2c1c')])
    out['/ispy_frame.png'] = png(P, P, [('frame', (0, 0, P - 1, P - 1), '#ffff00')])
    out['/artefact_match.png'] = strip(9, P, P, ['#30e030'])
    out['/pause_button.png'] = png(C, C, [('round', (0, 0, C - 1, C - 1), '#2850a0', 'Pause')])
    # board
    # bonus.png cells follow GameField.BONUSES: lock, lock x2, freeze, freeze x2 (frames drawn over a chip), then
    # lightning, bomb, swap, hourglass, life, garbage, wall
    out['/bonus.png'] = png(11 * C, C, [(k, inset((i * C, 0, (i + 1) * C, C), 0.1 if i > 3 else 0.02 + 0.1 * (i % 2)), c) for i, (k, c) in enumerate((
        ('frame', '#c0c0c0'), ('frame', '#c0c0c0'), ('frame', '#a0e0ff'), ('frame', '#a0e0ff'), ('tri', '#ffff60'), ('ellipse', '#101010'),
        ('diamond', '#ff60ff'), ('hex', '#60ffff'), ('ellipse', '#ff2060'), ('round', '#806040'), ('rect', '#707070')))])
    out['/energy.png'] = png(C, 2 * C, [('rect', (C * 3 // 8, r * C, C * 5 // 8, (r + 1) * C - 1), c) for r, c in ((0, '#ffff40'), (1, '#ffffff'))])
    out['/bullet.png'] = strip(2, C, C, ['#ff8000', '#ffc000'])
    out['/chips_die.png'] = png(22 * C, C, [('rect', (i * C, 0, (i + 1) * C - 1, C - 1), ('#283850', '#324460')[i % 2]) for i in range(22)] +
                                [('ellipse', inset((i * C, 0, (i + 1) * C, C), 0.15 + 0.03 * (i // 2)), '#f0f0f0') for i in range(22)])
    for n, sign in enumerate(CHIPS):
        colour, kind = (CHIP_RGB[n], SHAPES[n]) if n < 5 else (SIGN_RGB[SIGNS.index(sign)], 'round')
        cell = lambda f, k: inset((f % 12 * C, f // 12 * C, f % 12 * C + C, f // 12 * C + C), k)
        # frame 0 at rest; frames 1..35 (selected or moving) ring the chip in white
        out['/chips_%s.png' % sign] = png(12 * C, 3 * C, [c for f in range(36) for c in ([('ellipse', cell(f, 0.02), '#ffffff')] if f else []) + [(kind, cell(f, 0.12), colour)]])
    # cell backgrounds: 0/1 checkerboard of a free cell, 2/3 the same under a bonus or artefact part
    out['/chips_back.png'] = png(4 * C, C, [('rect', (i * C, 0, (i + 1) * C - 1, C - 1), c) for i, c in enumerate(('#283850', '#324460', '#3c6470', '#46707c'))])
    out['/chips_light.png'] = png(max(1, C // 4), C, [('rect', (0, 0, C // 4, C - 1), (255, 255, 255, 96))])
    size, slots, pause, amulet = hud_zones(v, W, H, hud)
    if W > H:
        out['/HUD_left.png'] = png(hud, H, [('rect', (0, 0, hud - 1, H - 1), '#1c4c4c')])
        out['/HUD_right.png'] = png(hud, H, [('rect', (0, 0, hud - 1, H - 1), '#1c3c5c')])
    else:
        out['/HUD_top.png'] = png(W, hud, [('rect', (0, 0, W - 1, hud - 1), '#1c4c4c')])
        out['/HUD_bottom.png'] = png(W, hud, [('rect', (0, 0, W - 1, hud - 1), '#1c3c5c')])
    for k in range(4):  # hourglass, lightning, swap, bomb armed
        out['/hud_highlight%d.png' % (k + 1)] = png(*size, [('round', inset(slots[k], 0.05), (255, 255, 0, 110))])
    if W > H or v in PAUSE_IN_TOP_BAR:
        out['/hud_pause1.png'] = png(pause[0], pause[1], [('round', pause[2], '#2850a0', 'Pause')])
    else:  # the word goes above the middle of the slot, where the shard icon is drawn
        px0, py0, px1, py1 = pause[2]
        out['/hud_pause1.png'] = png(pause[0], pause[1], [('round', pause[2], '#2850a0'), (None, (px0, py0, px1, hud * 3 // 10), None, 'Pause')])
    ax0, ay0, ax1, ay1 = amulet
    seg = [(ax0, ay0 + (ay1 - ay0) * (5 - i) // 6, ax1, ay0 + (ay1 - ay0) * (6 - i) // 6) if W > H else
           (ax0 + (ax1 - ax0) * i // 6, ay0, ax0 + (ax1 - ax0) * (i + 1) // 6, ay1) for i in range(6)]
    out['/zodiacwheel_logo_overlay.png'] = png(*size, [('round', amulet, (255, 220, 64, 150), 'Amulet')])
    for i in range(6):  # charge stages fill the amulet zone
        out['/zodiacwheel_overlay%d.png' % (i + 1)] = png(*size, [('rect', inset(seg[i], 0.04), '#a040ff')])
    # the fifth icon, lives, has no word: its count is drawn over it
    out['/hud_bonus.png'] = png(5 * C, C, [('round', inset((i * C, 0, (i + 1) * C, C), 0.05), c, w) for i, c, w in (
        (0, '#b0a000', 'Bolt'), (1, '#008080', 'Time'), (2, '#303030', 'Bomb'), (3, '#a030a0', 'Swap'))] +
        [('ellipse', inset((4 * C, 0, 5 * C, C), 0.05), '#c02020')])
    sf = Image.new('RGBA', (13 * B, B), (0, 0, 0, 0))
    for i, ch in enumerate('0123456789:+x'):
        label(ImageDraw.Draw(sf), (i * B, 0, (i + 1) * B, B), ch)
    o = io.BytesIO()
    sf.save(o, 'PNG', optimize=True)
    out['/score_font.png'] = o.getvalue()
    # shards: row = level in the world; column 0 the collected fill, 1..5 the board parts, 6 the empty icon
    for s, sign in enumerate(SIGNS):
        out['/%s-shards.png' % sign] = png(7 * C, 4 * C, [('rect', (c * C, r * C, c * C + C - 1, r * C + C - 1), SIGN_RGB[s]) for r in range(4) for c in (0, 6)] +
                                          [('rect', inset((6 * C, r * C, 7 * C, r * C + C), 0.1), '#202020') for r in range(4)] +
                                          [('diamond', inset((c * C, r * C, c * C + C, r * C + C), 0.08), SIGN_RGB[s]) for r in range(4) for c in range(1, 6)])
        for n, letter in enumerate('abcd'[:3 if s == 0 else 4]):
            out['/shrine/stat_%s_%s.png' % (sign, letter)] = png(3 * C, 3 * C, [(SHAPES[n], inset((0, 0, 3 * C, 3 * C), 0.1), SIGN_RGB[s])])
        out['/shrine/%s_top.png' % sign] = png(W, H // 2, [('rect', (0, 0, W - 1, H // 2 - 1), SIGN_RGB[s])])
        out['/shrine/stat_%s.png' % sign] = png(W // 2, H // 4, [('tri', (0, 0, W // 2 - 1, H // 4 - 1), SIGN_RGB[s])])
        r = min(W, H // 2) // 2 - 2  # this sign's twelfth of the wheel
        out['/shrine/%s_overlay.png' % sign] = wedge(W, H // 2, r, s, SIGN_RGB[s])
    out['/shrine/zodiac_wheel.png'] = png(W, H // 2, [('ellipse', (W // 2 - min(W, H // 2) // 2 + 2, 2, W // 2 + min(W, H // 2) // 2 - 2, H // 2 - 3), '#807060')])
    return out


def wedge(w, h, r, s, colour):
    im = Image.new('RGBA', (w, h), (0, 0, 0, 0))
    ImageDraw.Draw(im).pieslice((w // 2 - r, h // 2 - r, w // 2 + r, h // 2 + r), s * 30 - 90, s * 30 - 60, fill=colour)
    out = io.BytesIO()
    im.save(out, 'PNG', optimize=True)
    return out.getvalue()


def main():
    snd = sounds()
    for v, (W, H, C, P, hud, line) in VARIANTS.items():
        hf, glyphs = font_files(line)
        files = {'/main_font.hf': hf, '/main_font.png': glyphs, '/boxal.inf': b'61,4\n63,4\n'}
        # font pack: entries 0 and 2 must decode as images (getImageData), 1 and 3 are read as bytes
        files['/font_0'] = struct.pack('>i', 4) + b''.join(struct.pack('>i', len(e)) + e for e in (glyphs, hf, glyphs, hf))
        files.update({'/CoA_MTF_%s_0' % l: string_pack(l) for l in LANGS})
        files.update(levels(W, H, P, C))
        files.update(snd)
        files.update(images(v, W, H, C, P, hud))
        folder = os.path.join(HERE, v)
        os.makedirs(folder, exist_ok=True)
        for old in os.listdir(folder):
            os.remove(os.path.join(folder, old))
        names = {}
        for path in sorted(files):
            name = 'f%x.dat' % zlib.crc32(path.encode())
            assert name not in names, (path, names.get(name))
            names[name] = path
            open(os.path.join(folder, name), 'wb').write(files[path])
        open(os.path.join(folder, 'index.dat'), 'w').write(''.join(n + '\n' for n in names))
        open(os.path.join(folder, 'files.txt'), 'w').write(''.join('%s %s\n' % np for np in names.items()))
        print(v, len(files), 'files', sum(map(len, files.values())), 'bytes')


if __name__ == '__main__':
    main()
