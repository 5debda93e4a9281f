-- 作業DB（work_%08d.db3）: 作業・作業状態履歴・作業軌跡・作業写真
CREATE TABLE works (
  id INTEGER PRIMARY KEY,
  user_id TEXT,
  worker_name TEXT,
  work_class_code INTEGER,
  remover_id TEXT,
  dispatched TEXT,
  returned TEXT,
  snow_quality_code INTEGER,
  snow_depth REAL DEFAULT 0,
  weather_code INTEGER
);

CREATE TABLE working_status_histories (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  working_status_code INTEGER,
  started TEXT,
  ended TEXT
);

CREATE TABLE work_tracks (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  tracked TEXT,
  latitude REAL,
  longitude REAL,
  altitude REAL,
  accuracy INTEGER,
  speed REAL,
  bearing REAL,
  satellites INTEGER,
  notification_id TEXT DEFAULT ''
);

CREATE TABLE work_photos (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  taken TEXT,
  latitude REAL,
  longitude REAL,
  photo BLOB
);
