#!/usr/bin/env python3
"""Writes the placeholder PNG drawables into src/main/res/drawable (a developer's tool, not run by
the build). Each image is one solid shape in one colour on a transparent ground, sized by its
name (24 px for *_24dp and the unsized icons, 48 px for *_48dp, 72 px for icon_72x72_2x, 16x16
for the Timebox bitmaps). Where an icon stands for a state (Bluetooth idle/scanning/connected,
checkbox on/off, battery levels, record/stop), the states differ in shape as well as colour,
since the code tints some of them (which keeps only their shape). The Timebox digit strip holds
real 3x5 glyphs (0-9, '.', degree sign), which Timebox.createDigitsImage cuts out by position.
Usage: python3 build-tools/dev/placeholder-png.py [res/drawable dir]
"""
import os
import struct
import sys
import zlib

OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(
    os.path.dirname(__file__), '..', '..', 'src', 'main', 'res', 'drawable')

# name: (shape, colour); size from the name
ICONS = {
    # toolbar and navigation
    'ic_arrow_back_24dp': ('tri_left', '424242'),
    'ic_close_24dp': ('diamond', '424242'),
    'ic_more_vert_24dp': ('vbar', '424242'),
    'ic_text_24dp': ('hbar', '424242'),
    'ic_chevron_down_24dp': ('tri_down', '616161'),
    'ic_chevron_right_24dp': ('tri_right', '616161'),
    'ic_external_link_24dp': ('square', '1E88E5'),
    'ic_settings_24dp': ('circle', '607D8B'),
    'ic_help_outline': ('ring', '795548'),
    'ic_info_outline_24dp': ('ring', '1976D2'),
    # Bluetooth states: idle ring, scanning diamond, connected disc, off square
    'ic_btle_24dp': ('ring', '1E88E5'),
    'ic_btle_scanning_24dp': ('diamond', 'FB8C00'),
    'ic_btle_connected_24dp': ('circle', '43A047'),
    'ic_btle_off_24dp': ('square', 'E53935'),
    'ic_btle_discover_24dp': ('tri_up', '1E88E5'),
    'ic_btle_large_24dp': ('circle', '1565C0'),
    # checkbox states and results
    'ic_checkbox_outline_24dp': ('hsquare', '757575'),
    'ic_checkbox_marked_outline_24dp': ('square', '43A047'),
    'ic_check_24dp': ('circle', '43A047'),
    'ic_checked_24dp': ('circle', '2E7D32'),
    'ic_error_24dp': ('circle', 'E53935'),
    'ic_exclamation_24dp': ('tri_up', 'F57C00'),
    'ic_close_circle_24dp': ('circle', 'D32F2F'),
    'ic_bullet_24dp': ('dot', '6D4C41'),
    'ic_vertical_target_24dp': ('vbar', '388E3C'),
    # drawer and app
    'ic_drawer_scale_24dp': ('square', '6D4C41'),
    'ic_drawer_transducer_24dp': ('diamond', '00897B'),
    'ic_drawer_refractometer_24dp': ('tri_up', '5E35B1'),
    'ic_drawer_thermometer_24dp': ('vbar', 'E53935'),
    'ic_espresso_log_logo_24dp': ('circle', '6D4C41'),
    'ic_espresso_log_logo_grey_24dp': ('circle', '9E9E9E'),
    'ic_espresso_log_icon_24dp': ('circle', '6D4C41'),
    'icon_72x72_2x': ('circle', '6D4C41'),
    'ic_calendar_today_24dp': ('square', '3949AB'),
    'ic_calendar_24dp': ('hsquare', '3949AB'),
    'ic_beans_24dp': ('diamond', '8D6E63'),
    'ic_chart_box_outline_24dp': ('hsquare', '00897B'),
    'ic_grinder_24dp': ('tri_down', '546E7A'),
    'ic_cup_grey_24dp': ('circle', 'BDBDBD'),
    # timer
    'ic_timer_24dp': ('ring', '6D4C41'),
    'ic_timer_outline_24dp': ('ring', '9E9E9E'),
    'ic_timer_bloom_24dp': ('circle', '7CB342'),
    'ic_timer_flow_24dp': ('circle', '29B6F6'),
    'ic_timer_gauge_24dp': ('diamond', 'FF7043'),
    'ic_timelapse_24dp': ('ring', 'FFA000'),
    'ic_timer_transducer_24dp': ('square', '00897B'),
    'ic_timer_transducer_alt_24dp': ('hsquare', '00897B'),
    'ic_etemp_24dp': ('vbar', 'E53935'),
    'ic_record_light_24dp': ('circle', 'E53935'),
    'ic_stop_light_24dp': ('square', 'E53935'),
    'ic_transducer_24dp': ('diamond', '00897B'),
    'ic_gauge_24dp': ('ring', 'FF7043'),
    # rows
    'ic_line_chart_24dp': ('tri_up', '0097A7'),
    'ic_r_box_left_align_outline_24dp': ('hsquare', '5E35B1'),
    'ic_refractometer_24dp': ('tri_up', '5E35B1'),
    'ic_nespresso_left_align_24dp': ('circle', '212121'),
    'ic_v60_left_align_24dp': ('tri_down', 'FF8F00'),
    'ic_star_left_align_24dp': ('diamond', 'FFB300'),
    'ic_row_slide_archive': ('square', '8D6E63'),
    'ic_row_slide_select': ('circle', '43A047'),
    'ic_row_slide_favorite': ('diamond', 'FFB300'),
    'ic_row_slide_unfavorite': ('ring', '9E9E9E'),
    'ic_row_slide_recipe': ('tri_up', '1E88E5'),
    'ic_row_slide_unrecipe': ('tri_down', '9E9E9E'),
    'ic_row_slide_trash': ('square', 'E53935'),
    # help images (popups and the help pages)
    'ic_help_about_24dp': ('ring', '6D4C41'),
    'ic_help_beans_24dp': ('diamond', '8D6E63'),
    'ic_help_bluetooth_24dp': ('circle', '1E88E5'),
    'ic_help_chart_bell_curve_24dp': ('tri_up', '00897B'),
    'ic_help_chart_bubble_24dp': ('circle', '00ACC1'),
    'ic_help_chart_scatter_24dp': ('dot', '5E35B1'),
    'ic_help_check_all_24dp': ('square', '43A047'),
    'ic_help_connect': ('hbar', '1E88E5'),
    'ic_help_dose_24dp': ('circle', 'EF8B31'),
    'ic_help_export_24dp': ('tri_right', '3949AB'),
    'ic_help_folder': ('square', 'FFA000'),
    'ic_help_grinder_24dp': ('tri_down', '546E7A'),
    'ic_help_hand_24dp': ('square', 'A1887F'),
    'ic_help_hashtag_24dp': ('hsquare', '1E88E5'),
    'ic_help_history_24dp': ('ring', '3949AB'),
    'ic_help_idea': ('circle', 'FDD835'),
    'ic_help_info': ('ring', '1976D2'),
    'ic_help_machine_24dp': ('square', '455A64'),
    'ic_help_magic_wand_24dp': ('diamond', '8E24AA'),
    'ic_help_more_horiz_24dp': ('hbar', '757575'),
    'ic_help_more_horiz_blue_24dp': ('hbar', '1E88E5'),
    'ic_help_more_horiz_brown_24dp': ('hbar', '6D4C41'),
    'ic_help_nfc_24dp': ('hsquare', '00897B'),
    'ic_help_outline_24dp': ('ring', '795548'),
    'ic_help_refractometer_24dp': ('tri_up', '5E35B1'),
    'ic_help_search': ('ring', '616161'),
    'ic_help_services': ('diamond', '1E88E5'),
    'ic_help_share_24dp': ('tri_right', '43A047'),
    'ic_help_timer_24dp': ('ring', 'FB8C00'),
    'ic_help_v60_24dp': ('tri_down', 'FF8F00'),
    'ic_instagram_fill_color_24dp': ('square', 'C13584'),
    # drinks, darkest (ristretto) to lightest (latte)
    'ic_drink_ristretto_48dp': ('circle', '3E2723'),
    'ic_drink_espresso_48dp': ('circle', '4E342E'),
    'ic_drink_doppio_48dp': ('square', '5D4037'),
    'ic_drink_lungo_48dp': ('circle', '795548'),
    'ic_drink_americano_glass_48dp': ('square', '8D6E63'),
    'ic_drink_macchiato_48dp': ('diamond', 'A1887F'),
    'ic_drink_cappuccino_48dp': ('circle', 'BCAAA4'),
    'ic_drink_caffe_latte_48dp': ('square', 'D7CCC8'),
    'ic_drink_affogato_48dp': ('tri_down', 'F9A825'),
    'ic_drink_plain_coffee_48dp': ('circle', '6D4C41'),
}

# Timebox 16x16 images: the canvases are filled (the digits are drawn on them in white), the
# pixel art is one shape on black.
TIMEBOX = {
    'timebox_canvas_blank': ('fill', '000000'),
    'timebox_canvas_weight': ('fill', '0D47A1'),
    'timebox_canvas_temp': ('fill', 'B71C1C'),
    'timebox_instagram_1': ('square', 'C13584'),
    'timebox_instagram_2': ('circle', 'E1306C'),
    'timebox_instagram_3': ('diamond', 'F77737'),
    'timebox_pixelart_coffee_tools': ('tri_up', 'A1887F'),
    'timebox_pixelart_e_machine': ('square', '90A4AE'),
    'timebox_pixelart_cup_cat_and_cloud': ('circle', 'FFFFFF'),
    'timebox_pixelart_cup_coffee_bean': ('diamond', '8D6E63'),
    'timebox_pixelart_cup_coffee_beanery': ('circle', 'FFB300'),
    'timebox_pixelart_cup_costa': ('circle', 'C62828'),
    'timebox_pixelart_cup_caribou': ('circle', '4E342E'),
    'timebox_pixelart_cup_dunkin_donuts': ('circle', 'EF6C00'),
    'timebox_pixelart_cup_starbucks': ('circle', '00704A'),
    'timebox_pixelart_cup_plain': ('circle', 'ECEFF1'),
    'timebox_pixelart_tamper': ('tri_down', 'BDBDBD'),
    'timebox_pixelart_etemp': ('vbar', 'E53935'),
}

# 3x5 glyphs, rows top to bottom: 0-9, '.', degree sign
GLYPHS = [
    ['111', '101', '101', '101', '111'], ['010', '110', '010', '010', '111'],
    ['111', '001', '111', '100', '111'], ['111', '001', '111', '001', '111'],
    ['101', '101', '111', '001', '001'], ['111', '100', '111', '001', '111'],
    ['111', '100', '111', '101', '111'], ['111', '001', '001', '010', '010'],
    ['111', '101', '111', '101', '111'], ['111', '101', '111', '001', '111'],
    ['000', '000', '000', '000', '010'], ['111', '101', '111', '000', '000'],
]


def inside(shape, x, y, w, h):
    """Whether pixel (x, y) lies in the shape, drawn inside a margin of w/12."""
    m = w // 12
    cx, cy = (w - 1) / 2.0, (h - 1) / 2.0
    r = w / 2.0 - m
    fx, fy = (x - m) / float(w - 2 * m), (y - m) / float(h - 2 * m)  # 0..1 inside the margin
    in_box = m <= x < w - m and m <= y < h - m
    d2 = (x - cx) ** 2 + (y - cy) ** 2
    if shape == 'fill':
        return True
    if shape == 'circle':
        return d2 <= r * r
    if shape == 'dot':
        return d2 <= (r / 2) ** 2
    if shape == 'ring':
        return (r - w / 8.0) ** 2 <= d2 <= r * r
    if shape == 'square':
        return in_box
    if shape == 'hsquare':
        b = max(2, w // 10)
        return in_box and not (m + b <= x < w - m - b and m + b <= y < h - m - b)
    if shape == 'diamond':
        return abs(x - cx) + abs(y - cy) <= r
    if shape == 'vbar':
        return in_box and abs(x - cx) <= w / 8.0
    if shape == 'hbar':
        return in_box and abs(y - cy) <= h / 8.0
    if shape == 'tri_up':
        return in_box and abs(fx - 0.5) <= fy / 2
    if shape == 'tri_down':
        return in_box and abs(fx - 0.5) <= (1 - fy) / 2
    if shape == 'tri_left':
        return in_box and abs(fy - 0.5) <= fx / 2
    if shape == 'tri_right':
        return in_box and abs(fy - 0.5) <= (1 - fx) / 2
    raise ValueError(shape)


def battery(level, x, y, w, h):
    """A bar whose height follows the level (0 leaves a 2 px stub)."""
    top = h - 2 - max(2, round((h - 4) * level / 100.0))
    return 7 * w // 24 <= x < 17 * w // 24 and top <= y < h - 2


def write_png(path, w, h, pixel):
    rows = b''
    for y in range(h):
        rows += b'\x00' + b''.join(pixel(x, y) for x in range(w))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))

    png = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
           + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))
    with open(path, 'wb') as f:
        f.write(png)


def rgba(hex6):
    return bytes.fromhex(hex6) + b'\xff'


CLEAR = b'\x00\x00\x00\x00'


def size_of(name):
    if name.endswith('_48dp'):
        return 48
    if name == 'icon_72x72_2x':
        return 72
    if name.startswith('timebox_'):
        return 16
    return 24


def main():
    os.makedirs(OUT, exist_ok=True)
    shapes = dict(ICONS)
    shapes.update(TIMEBOX)
    for name, (shape, colour) in sorted(shapes.items()):
        n = size_of(name)
        c = rgba(colour)
        write_png(os.path.join(OUT, name + '.png'), n, n,
                  lambda x, y, s=shape, n=n, c=c: c if inside(s, x, y, n, n) else CLEAR)
    for level in range(0, 101, 10):
        colour = 'E53935' if level <= 10 else 'FB8C00' if level <= 30 else '43A047'
        c = rgba(colour)
        write_png(os.path.join(OUT, 'ic_battery_%d_24dp.png' % level), 24, 24,
                  lambda x, y, lv=level, c=c: c if battery(lv, x, y, 24, 24) else CLEAR)
    white = rgba('FFFFFF')
    write_png(os.path.join(OUT, 'timebox_digits_3x5.png'), 3 * len(GLYPHS), 5,
              lambda x, y: white if GLYPHS[x // 3][y][x % 3] == '1' else CLEAR)
    print('%d PNGs in %s' % (len(shapes) + 12, OUT))


if __name__ == '__main__':
    main()
