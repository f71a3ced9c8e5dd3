#!/usr/bin/env python3
"""Dev-time helper (not part of the build): writes the four SQLite files that the *Database
classes copy from assets on first use (src/main/assets/Coffee.sql, Grinders.sql, Machines.sql,
Logs.sql). Run it from anywhere and commit the files it writes.
Usage: make-assets.py [assets-dir]

Each table lists the columns of its class's COLUMNS array in that order, because the classes
read rows by position (cursor.getString(i)) and insert with a positional
"INSERT INTO <table> VALUES (?, ...)". Every value the classes write is bound or quoted as
text, so each column's affinity decides how it is stored and compared:
  INTEGER  ids, list indexes and flags that the SQL compares or sorts as numbers
           (coffee_id < 8000, ORDER BY coffee_id DESC for the next id, coffee_active > 0,
           grinder_favorite DESC, brew_method = 9, log_type = '1', ORDER BY log_id DESC)
           and values the code reads back with Integer.parseInt;
  REAL     measured weights, temperatures and times that may hold decimals (SUM(brew_dose));
  TEXT     names, notes, links, "-" placeholders, comma lists ("3,3,3,3,3,3,3", "0,0,0,0"),
           dates as "yyyy-MM-dd" and log_date as "yyyy-MM-dd HH:mm:ss", which the code
           compares with >= / <= against strings of the same form.
Coffee, grinder and machine ids are primary keys: the code picks them itself (max + 1, from
8000 on). log_id (the start time in ms) is not: the timer saves rows with log_id 0 when it
never started, several of them until MainActivity's cleanDatabase() deletes them, and the
#history search reads logs with SELECT DISTINCT.

SQLiteOpenHelper (version 1) opens the copied file: user_version is 1, so neither onCreate
nor onUpgrade (which drops the table) runs, and android_metadata holds the locale row that
Android keeps in every database it opens without NO_LOCALIZED_COLLATORS.
"""
import os
import sqlite3
import sys

ASSETS = sys.argv[1] if len(sys.argv) > 1 else os.path.normpath(os.path.join(
    os.path.dirname(os.path.abspath(__file__)), '..', '..', 'src', 'main', 'assets'))

METADATA = """
CREATE TABLE android_metadata (locale TEXT)
"""

COFFEE = """
CREATE TABLE coffee (
    coffee_id INTEGER PRIMARY KEY,
    coffee_name TEXT,
    coffee_origin TEXT,
    coffee_variety TEXT,
    coffee_roast_type INTEGER,
    coffee_blend_ratio INTEGER,
    coffee_producer TEXT,
    coffee_process INTEGER,
    coffee_cupping_protocol TEXT,
    coffee_score INTEGER,
    coffee_roast_date TEXT,
    coffee_notes TEXT,
    coffee_link TEXT,
    brew_dose REAL,
    brew_water_weight REAL,
    brew_yield REAL,
    brew_temperature REAL,
    brew_pre_infusion_time REAL,
    brew_extraction_time INTEGER,
    brew_pressure_profile TEXT,
    coffee_edited TEXT,
    coffee_favorite INTEGER,
    coffee_active INTEGER
)
"""

GRINDERS = """
CREATE TABLE grinders (
    grinder_id INTEGER PRIMARY KEY,
    grinder_type INTEGER,
    grinder_manufacturer TEXT,
    grinder_model TEXT,
    grinder_macro_max INTEGER,
    grinder_macro_type INTEGER,
    grinder_micro_max INTEGER,
    grinder_micro_type INTEGER,
    grinder_burr_type INTEGER,
    grinder_burr_size INTEGER,
    grinder_specs TEXT,
    grinder_notes TEXT,
    grinder_link TEXT,
    grinder_favorite INTEGER
)
"""

MACHINES = """
CREATE TABLE machines (
    machine_id INTEGER PRIMARY KEY,
    machine_type INTEGER,
    machine_manufacturer TEXT,
    machine_model TEXT,
    machine_power TEXT,
    machine_heating_system INTEGER,
    machine_brew_group_type INTEGER,
    machine_brew_group_size INTEGER,
    machine_boiler_config INTEGER,
    machine_brew_boiler_size INTEGER,
    machine_brew_boiler_material INTEGER,
    machine_steam_boiler_size INTEGER,
    machine_steam_boiler_material INTEGER,
    machine_pump_type INTEGER,
    machine_pump_pressure INTEGER,
    machine_connectivity INTEGER,
    machine_size TEXT,
    machine_notes TEXT,
    machine_link TEXT,
    machine_favorite INTEGER
)
"""

LOGS = """
CREATE TABLE logs (
    log_id INTEGER,
    log_date TEXT,
    log_type INTEGER,
    brew_method INTEGER,
    brew_dose REAL,
    brew_water_weight REAL,
    brew_yield REAL,
    brew_temperature REAL,
    brew_pre_infusion_time REAL,
    brew_extraction_time INTEGER,
    brew_pressure_profile TEXT,
    coffee_id INTEGER,
    coffee_roast_date TEXT,
    coffee_drink_type INTEGER,
    grinder_id INTEGER,
    grinder_macro INTEGER,
    grinder_micro INTEGER,
    grinder_timer REAL,
    taste_overall INTEGER,
    taste_aroma INTEGER,
    taste_flavour INTEGER,
    taste_aftertaste INTEGER,
    taste_acidity INTEGER,
    taste_body INTEGER,
    taste_balance INTEGER,
    taste_sweetness TEXT,
    taste_uniformity TEXT,
    taste_clean_cup TEXT,
    taste_defects TEXT,
    taste_notes TEXT,
    taste_tags TEXT,
    sensor_values TEXT,
    sensor_data TEXT,
    uuid TEXT
)
"""

# Coffee 1: the coffee selected when pref_selected_coffee_id is unset (MainActivity, TimerFragment,
# LogActivity), the one CoffeeActivity falls back to after deleting the selected coffee, and the
# id that the #suggest search uses when no private coffee exists. Values as CoffeeDatabase.TEMPLATE
# and CoffeeActivity's new coffee: "-" name (shown as "Unknown beans"), roast date "-" (unknown),
# coffee_edited a date "yyyy-MM-dd" without a package weight, coffee_active 2 ("Grinder", the
# selected coffee, as every selection marks it).
COFFEE_ROWS = [
    (1, '-', '0', '0', 5, 0, '-', 0, '3,3,3,3,3,3,3', 0, '-', '-', '-',
     18.0, 0.0, 36.0, 93.0, 0.0, 25, '-', '2021-01-01', 0, 2),
]

# Grinder 1: the grinder selected when pref_selected_grinder_id is unset, and the one that
# GrindersDatabase.getGrinder falls back to for an unknown id (it recurses until a row is found).
# Values as GRINDER_TEMPLATE and GrinderActivity's new grinder: "-" model (shown as "Generic
# Grinder"), grinder_favorite 2 (the selected grinder, as every selection marks it).
GRINDER_ROWS = [
    (1, 0, '-', '-', 100, 0, 9, 0, 0, 40, '0,0,0,0', '-', '-', 2),
]

# Machine 1: the machine selected when pref_selected_machine_id is unset, and the one that
# MachinesDatabase.getMachine falls back to for an unknown id (it recurses until a row is found).
# Values as MachinesDatabase.getTemplate(1), machine_favorite 2 (the selected machine).
MACHINE_ROWS = [
    (1, 0, '-', 'Generic Machine', '10,2000', 0, 0, 58, 1, 100, 2, 100, 2, 1, 15, 0,
     '300,300,300,30', '-', '-', 2),
]


def write(name, schema, table, rows):
    path = os.path.join(ASSETS, name)
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.execute(METADATA)
    db.execute('INSERT INTO android_metadata (locale) VALUES (?)', ('en_US',))
    db.execute(schema)
    for row in rows:
        db.execute('INSERT INTO %s VALUES (%s)' % (table, ', '.join('?' * len(row))), row)
    db.execute('PRAGMA user_version = 1')
    db.commit()
    db.execute('VACUUM')
    db.close()
    print('%s: %s, %d row(s)' % (path, table, len(rows)))


os.makedirs(ASSETS, exist_ok=True)
write('Coffee.sql', COFFEE, 'coffee', COFFEE_ROWS)
write('Grinders.sql', GRINDERS, 'grinders', GRINDER_ROWS)
write('Machines.sql', MACHINES, 'machines', MACHINE_ROWS)
write('Logs.sql', LOGS, 'logs', [])
