-- 作業DB（work_%08d.db3）: 端末情報とログ（作業管理DBと同じ列。送信前に ActivityLogger.save が複写する）
CREATE TABLE device_info (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  manufacture TEXT,
  model TEXT,
  board TEXT,
  cpu TEXT,
  [release] TEXT,
  sdk_int INTEGER,
  security_patch TEXT,
  memory INTEGER,
  threshold_memory INTEGER
);

CREATE TABLE operation_logs (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  user_id TEXT,
  started TEXT,
  display_name TEXT,
  operation TEXT,
  process TEXT,
  process_result INTEGER,
  process_result_message TEXT,
  battery INTEGER,
  memory INTEGER,
  low_memory INTEGER,
  ended TEXT
);

CREATE TABLE web_communicating_logs (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  user_id TEXT,
  started TEXT,
  url TEXT,
  requested TEXT,
  request_parameters TEXT,
  responsed TEXT,
  response_status_code INTEGER,
  response_message TEXT,
  result INTEGER,
  result_message TEXT,
  ended TEXT
);

CREATE TABLE location_service_logs (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  user_id TEXT,
  generated TEXT,
  event TEXT,
  parameters TEXT,
  result INTEGER,
  result_message TEXT,
  battery INTEGER,
  memory INTEGER,
  low_memory INTEGER
);
