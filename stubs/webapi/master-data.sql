-- Web API 代替サーバー（stubs/webapi）のマスターデータ: このファイルから master.db3 を作り /api/works/master/ の url で配る。テストも同じファイルから作る。
-- users は利用者ごとの行（user_id はログイン名）。配る master.db3 には user_id 列のある表でログインした利用者の行だけを残す（CarLookup.loadUser は users の1行目を読む）。パスワードはサーバーが持ち、ここには置かない。
CREATE TABLE users (user_id TEXT PRIMARY KEY, user_name TEXT NOT NULL, mode INTEGER NOT NULL DEFAULT 0);
INSERT INTO users (user_id, user_name, mode) VALUES ('sato', '佐藤 一郎', 9);
INSERT INTO users (user_id, user_name, mode) VALUES ('tanaka', '田中 次郎', 1);
CREATE TABLE removers (id TEXT PRIMARY KEY, car_number TEXT, type_name1 TEXT, type_name2 TEXT, class_name TEXT);
INSERT INTO removers (id, car_number, type_name1, type_name2, class_name) VALUES ('R001', '岐阜 800 さ 1001', '除雪トラック', '10t級', 'A');
INSERT INTO removers (id, car_number, type_name1, type_name2, class_name) VALUES ('R002', '岐阜 800 さ 1002', '除雪グレーダ', '3.7m級', 'B');
INSERT INTO removers (id, car_number, type_name1, type_name2, class_name) VALUES ('R003', '岐阜 800 さ 1003', '凍結防止剤散布車', '5t級', 'C');
CREATE TABLE work_classes (code INTEGER PRIMARY KEY, label TEXT NOT NULL);
INSERT INTO work_classes (code, label) VALUES (1, '除雪');
INSERT INTO work_classes (code, label) VALUES (2, '散布');
CREATE TABLE weathers (code INTEGER PRIMARY KEY, label TEXT NOT NULL);
INSERT INTO weathers (code, label) VALUES (1, '晴れ');
INSERT INTO weathers (code, label) VALUES (2, '曇り');
INSERT INTO weathers (code, label) VALUES (3, '雪');
INSERT INTO weathers (code, label) VALUES (4, '雨');
CREATE TABLE snow_qualities (code INTEGER PRIMARY KEY, label TEXT NOT NULL, work_class_code INTEGER NOT NULL);
INSERT INTO snow_qualities (code, label, work_class_code) VALUES (1, '新雪', 1);
INSERT INTO snow_qualities (code, label, work_class_code) VALUES (2, '圧雪', 1);
INSERT INTO snow_qualities (code, label, work_class_code) VALUES (3, 'シャーベット', 1);
INSERT INTO snow_qualities (code, label, work_class_code) VALUES (8, '凍結防止', 2);
INSERT INTO snow_qualities (code, label, work_class_code) VALUES (9, '凍結', 2);
CREATE TABLE caution_spots (spot_id TEXT PRIMARY KEY, spot_name TEXT NOT NULL, latitude REAL NOT NULL, longitude REAL NOT NULL, description TEXT, image BLOB);
INSERT INTO caution_spots (spot_id, spot_name, latitude, longitude, description, image) VALUES ('S001', '長良橋北詰', 35.4345, 136.7790, '橋面凍結注意', X'89504E470D0A1A0A0000000D49484452000000080000000808020000004B6D29DC000000114944415478DA63B8A3A18115310C2D09007B7B4B01864DCEEE0000000049454E44AE426082');
INSERT INTO caution_spots (spot_id, spot_name, latitude, longitude, description, image) VALUES ('S002', '金華山トンネル東口', 35.4290, 136.7870, '急カーブ・日陰', X'89504E470D0A1A0A0000000D49484452000000080000000808020000004B6D29DC000000114944415478DA63F8B085012B62185A1200432F6901DEBDDA050000000049454E44AE426082');
INSERT INTO caution_spots (spot_id, spot_name, latitude, longitude, description, image) VALUES ('S003', '岐阜駅北口交差点', 35.4100, 136.7570, '交通量多し', X'89504E470D0A1A0A0000000D49484452000000080000000808020000004B6D29DC000000114944415478DA63908B3A8115310C2D09001819500147B69AB30000000049454E44AE426082');
