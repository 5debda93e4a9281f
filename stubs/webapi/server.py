#!/usr/bin/env python3
# Stand-in for the app's Web API, which cannot be had: a small HTTP server on a loopback port with
# real state. Users come from users.json beside it, settings from settings.json, master data from
# master-data.sql; tokens, dispatches, locations, works and photos are kept in an SQLite file in the
# data directory. Standard library only. Started by stubs/host/host/WebApi.java:
#   python3 server.py --port 0 --data <dir> [--until-stdin-closes]
# The first stdout line is the chosen port. GET /test/state shows what the server received and holds.
import argparse, datetime, json, os, re, secrets, sqlite3, sys, threading, traceback, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))


def load(name):
    with open(os.path.join(HERE, name), encoding='utf-8') as f:
        return {k: v for k, v in json.load(f).items() if not k.startswith('_')}


USERS, SETTINGS = load('users.json'), load('settings.json')
LOC_FIELDS = ('remover', 'user', 'work_class', 'tracked', 'location', 'altitude', 'accuracy', 'speed',
              'bearing', 'satellites', 'working_status')
WORK_FIELDS = ('work_class_code', 'dispatched', 'returned', 'worker_name', 'remover_id', 'weather_code',
               'snow_quality_code', 'snow_depth')
EDIT_FIELDS = ('worker_name', 'remover_id', 'weather_code', 'snow_quality_code', 'snow_depth')
SCHEMA = '''
CREATE TABLE IF NOT EXISTS tokens(token TEXT PRIMARY KEY, account TEXT, issued TEXT);
CREATE TABLE IF NOT EXISTS dispatches(id INTEGER PRIMARY KEY, account TEXT, remover TEXT, dispatched TEXT,
  returned TEXT);
CREATE TABLE IF NOT EXISTS locations(id INTEGER PRIMARY KEY, account TEXT, %s);
CREATE TABLE IF NOT EXISTS works(id INTEGER PRIMARY KEY, account TEXT, %s, received TEXT, updated TEXT);
CREATE TABLE IF NOT EXISTS photos(id INTEGER PRIMARY KEY, work_id INTEGER, taken TEXT, latitude REAL,
  longitude REAL, photo BLOB);
''' % (', '.join(f + ' TEXT' for f in LOC_FIELDS), ', '.join(WORK_FIELDS))
LOCK = threading.Lock()
REQUESTS = []  # what the server received: method, path, status, account, form fields (no password)


def now():
    return datetime.datetime.now().strftime('%Y-%m-%dT%H:%M:%S')


def fiscal_year():
    # The fiscal year N runs from 1 October of N (AppConstants.FISCAL_YEAR_START_MONTH).
    today = datetime.date.today()
    return today.year if today.month >= 10 else today.year - 1


def rows(db, sql, args=()):
    return [dict(r) for r in db.execute(sql, args)]


def open_db(path):
    db = sqlite3.connect(path, check_same_thread=False)
    db.row_factory = sqlite3.Row
    return db


def multipart(content_type, body):
    m = re.search(r'boundary="?([^";]+)"?', content_type or '')
    parts = {}
    for chunk in body.split(b'--' + m.group(1).encode())[1:] if m else []:
        if chunk.startswith(b'--'):
            break
        head, _, data = chunk.partition(b'\r\n\r\n')
        name = re.search(rb'name="([^"]*)"', head)
        if name:
            parts[name.group(1).decode()] = data[:-2] if data.endswith(b'\r\n') else data
    return parts


class Api:
    def __init__(self, data):
        self.data = data
        for d in ('master', 'works'):
            os.makedirs(os.path.join(data, d), exist_ok=True)
        self.db = open_db(os.path.join(data, 'server.db3'))
        self.db.executescript(SCHEMA)

    def build_master(self, account):
        """The master file for one user: master-data.sql, keeping only that user's rows where a table has
        a user_id column."""
        path = os.path.join(self.data, 'master', account + '.db3')
        if os.path.exists(path):
            os.remove(path)
        db = sqlite3.connect(path)
        with open(os.path.join(HERE, 'master-data.sql'), encoding='utf-8') as f:
            db.executescript(f.read())
        for (table,) in db.execute("SELECT name FROM sqlite_master WHERE type='table'").fetchall():
            if 'user_id' in [c[1] for c in db.execute('PRAGMA table_info("%s")' % table)]:
                db.execute('DELETE FROM "%s" WHERE user_id <> ?' % table, (account,))
        db.commit()
        db.close()
        return path

    def read_upload(self, part, read):
        """Opens an uploaded SQLite file and hands it to read; None when it cannot be read."""
        path = os.path.join(self.data, 'works', 'upload-%s.db3' % secrets.token_hex(8))
        with open(path, 'wb') as f:
            f.write(part)
        try:
            db = open_db(path)
            try:
                return path, read(db)
            finally:
                db.close()
        except (sqlite3.Error, IndexError, ValueError) as e:  # not SQLite, or not the tables the app writes
            sys.stderr.write('unreadable upload: %s\n' % e)
            os.remove(path)
            return None, None

    def add_photos(self, db, work_id):
        for p in db.execute('SELECT taken, latitude, longitude, photo FROM work_photos ORDER BY id').fetchall():
            self.db.execute('INSERT INTO photos(work_id, taken, latitude, longitude, photo) VALUES (?,?,?,?,?)',
                            (work_id, p['taken'], p['latitude'], p['longitude'], p['photo']))

    def receive_work(self, account, part):
        def read(db):
            work = db.execute('SELECT * FROM works').fetchone()
            if work is None:
                raise sqlite3.DatabaseError('no works row')
            cur = self.db.execute('INSERT INTO works(account, %s, received) VALUES (?%s)'
                                  % (', '.join(WORK_FIELDS), ',?' * (len(WORK_FIELDS) + 1)),
                                  (account,) + tuple(work[f] for f in WORK_FIELDS) + (now(),))
            self.add_photos(db, cur.lastrowid)
            return cur.lastrowid
        path, work_id = self.read_upload(part, read)
        if path is None:
            self.db.rollback()
            return None
        os.replace(path, os.path.join(self.data, 'works', '%d.db3' % work_id))
        self.db.commit()
        return work_id

    def update_work(self, work_id, part):
        def read(db):
            edit = db.execute('SELECT * FROM works').fetchone()
            if edit is not None:  # the app leaves it out when its worker or machine is null
                self.db.execute('UPDATE works SET %s, updated = ? WHERE id = ?' % ', '.join(f + ' = ?' for f in EDIT_FIELDS),
                                tuple(edit[f] for f in EDIT_FIELDS) + (now(), work_id))
            self.add_photos(db, work_id)
            for (photo_id,) in db.execute('SELECT id FROM delete_work_photos').fetchall():
                self.db.execute('DELETE FROM photos WHERE id = ? AND work_id = ?', (int(photo_id), work_id))
            return work_id
        path, done = self.read_upload(part, read)
        if path is None:
            self.db.rollback()
            return None
        os.remove(path)
        self.db.commit()
        return done

    def master_rows(self, account):
        """Work-class labels and machines from the user's master file, for the work list."""
        path = os.path.join(self.data, 'master', account + '.db3')
        try:
            db = open_db(path if os.path.exists(path) else self.build_master(account))
            try:
                return ({r['code']: r['label'] for r in db.execute('SELECT code, label FROM work_classes')},
                        {r['id']: r for r in rows(db, 'SELECT * FROM removers')})
            finally:
                db.close()
        except (sqlite3.Error, OSError):
            return {}, {}

    def work_list(self, account):
        # JSON of GET /api/work_list/ (read by WorkManageActivity into WebWork for AppSession.webWorks):
        # {"works": [{"id": 3 (WebWork.id), "work_class_code": 1 (workClassCode), "work_class_label": "除雪" (workClassLabel),
        #   "dispatched": "yyyy-MM-ddTHH:mm:ss" (dispatched), "returned": "..." (returned),
        #   "worker_name": "..." (workerName), "remover_id": "..." (removerId), "car_number": "..." (carNumber),
        #   "type_name": "..." (typeName), "weather_code": 1 (weatherCode), "snow_quality_code": 2 (snowQualityCode),
        #   "snow_depth": 10.5 (snowDepth),
        #   "photos": [{"id": 7 (photoId), "taken": "yyyy-MM-ddTHH:mm:ss" (taken),
        #     "latitude": 35.4, "longitude": 136.7, "url": "/media/photos/7.jpg" (url)}]}]}
        # Newest dispatch first; labels and car data come from the user's master data ("" when unknown).
        labels, removers = self.master_rows(account)
        works = rows(self.db, 'SELECT id, %s FROM works WHERE account = ? ORDER BY dispatched DESC, id DESC'
                     % ', '.join(WORK_FIELDS), (account,))
        for w in works:
            remover = removers.get(w['remover_id']) or {}
            w['work_class_label'] = labels.get(w['work_class_code'], '')
            w['car_number'] = remover.get('car_number', '')
            w['type_name'] = remover.get('type_name1', '')
            w['photos'] = rows(self.db, "SELECT id, taken, latitude, longitude, '/media/photos/' || id || '.jpg' AS url"
                                        ' FROM photos WHERE work_id = ? ORDER BY id', (w['id'],))
        return {'works': works}

    def state(self):
        works = rows(self.db, 'SELECT * FROM works ORDER BY id')
        for w in works:
            w['photos'] = rows(self.db, 'SELECT id, taken, latitude, longitude, length(photo) AS bytes FROM photos'
                                        ' WHERE work_id = ? ORDER BY id', (w['id'],))
            db = sqlite3.connect(os.path.join(self.data, 'works', '%d.db3' % w['id']))
            w['tables'] = {t: db.execute('SELECT count(*) FROM "%s"' % t).fetchone()[0] for (t,) in
                           db.execute("SELECT name FROM sqlite_master WHERE type='table'").fetchall()}
            db.close()
        return {'requests': REQUESTS, 'tokens': rows(self.db, 'SELECT account, issued FROM tokens ORDER BY issued'),
                'dispatches': rows(self.db, 'SELECT * FROM dispatches ORDER BY id'),
                'locations': rows(self.db, 'SELECT * FROM locations ORDER BY id'), 'works': works}


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    api = None

    def do_GET(self):
        self.handle_request('GET')

    def do_POST(self):
        self.handle_request('POST')

    def read_body(self):
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def handle_request(self, method):
        body = self.read_body()
        path = urllib.parse.urlsplit(self.path).path
        self.account = None
        self.form = {}
        if 'x-www-form-urlencoded' in self.headers.get('Content-Type', ''):
            self.form = {k: v[-1] for k, v in urllib.parse.parse_qs(body.decode('utf-8'), keep_blank_values=True).items()}
        with LOCK:
            try:
                status, reply = self.route(method, path, body)
            except Exception as e:
                traceback.print_exc()
                self.api.db.rollback()
                status, reply = 500, {'detail': repr(e)}
            if not path.startswith('/test/'):
                REQUESTS.append({'method': method, 'path': path, 'status': status, 'account': self.account,
                                 'form': {k: v for k, v in self.form.items() if k != 'password'}})
        if isinstance(reply, tuple):
            content_type, data = reply
        else:
            content_type, data = 'application/json', json.dumps(reply, ensure_ascii=False).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self, method, path, body):
        api, form = self.api, self.form
        if path == '/api/configurations/fiscal-year/' and method == 'GET':
            return 200, {'fiscal_year': fiscal_year()}
        if path == '/api/auth/login/' and method == 'POST':
            return self.login()
        m = re.fullmatch(r'/media/master/(\w+)\.db3', path)
        if m and method == 'GET' and os.path.exists(os.path.join(api.data, 'master', m.group(1) + '.db3')):
            with open(os.path.join(api.data, 'master', m.group(1) + '.db3'), 'rb') as f:
                return 200, ('application/octet-stream', f.read())
        m = re.fullmatch(r'/media/photos/(\d+)\.jpg', path)
        photo = m and api.db.execute('SELECT photo FROM photos WHERE id = ?', (int(m.group(1)),)).fetchone()
        if photo and method == 'GET':
            return 200, ('image/jpeg', photo['photo'])
        if path == '/test/state' and method == 'GET':
            return 200, api.state()
        if not path.startswith('/api/'):
            return 404, {'detail': '見つかりません。'}
        auth = self.headers.get('Authorization', '').split()
        row = len(auth) == 2 and auth[0] == 'Bearer' and api.db.execute(
            'SELECT account FROM tokens WHERE token = ?', (auth[1],)).fetchone()
        if not row:
            return 401, {'detail': '認証情報が含まれていないか、トークンが無効です。'}
        self.account = account = row['account']
        if path == '/api/works/master/' and method == 'GET':
            size = os.path.getsize(api.build_master(account))
            host = self.headers.get('Host') or '127.0.0.1:%d' % self.server.server_address[1]
            return 200, dict(SETTINGS, bytes=size, url='http://%s/media/master/%s.db3' % (host, account))
        if path == '/api/works/dispatched/' and method == 'POST':
            if not form.get('remover') or not form.get('dispatched'):
                return 400, {'detail': 'remover と dispatched は必須です。'}
            cur = api.db.execute('INSERT INTO dispatches(account, remover, dispatched) VALUES (?,?,?)',
                                 (account, form['remover'], form['dispatched']))
            api.db.commit()
            return 201, {'id': cur.lastrowid}
        if path == '/api/works/returned/' and method == 'POST':
            row = api.db.execute('SELECT id FROM dispatches WHERE account = ? AND remover = ? AND dispatched = ?'
                                 ' ORDER BY id DESC', (account, form.get('remover'), form.get('dispatched'))).fetchone()
            if row is None:
                return 404, {'detail': '該当する出動がありません。'}
            api.db.execute('UPDATE dispatches SET returned = ? WHERE id = ?', (form.get('returned'), row['id']))
            api.db.commit()
            return 201, {'id': row['id']}
        if path == '/api/removerlocations/' and method == 'POST':
            values = tuple(form.get(f) for f in LOC_FIELDS)
            cur = api.db.execute('INSERT INTO locations(account, %s) VALUES (?%s)'
                                 % (', '.join(LOC_FIELDS), ',?' * len(LOC_FIELDS)), (account,) + values)
            api.db.commit()
            return 201, {'id': cur.lastrowid, 'properties': dict(zip(LOC_FIELDS, values))}
        if path == '/api/work_list/' and method == 'GET':
            return 200, api.work_list(account)
        m = re.fullmatch(r'/api/works/(?:(\d+)/)?', path)
        if m and method == 'POST':
            part = multipart(self.headers.get('Content-Type'), body).get('file')
            if part is None:
                return 400, {'detail': 'file がありません。'}
            if m.group(1) is None:
                work_id = api.receive_work(account, part)
                return (201, {'id': work_id}) if work_id else (400, {'detail': '作業データを読み込めません。'})
            if m.group(1) is not None:
                if not api.db.execute('SELECT 1 FROM works WHERE id = ? AND account = ?',
                                      (int(m.group(1)), account)).fetchone():
                    return 404, {'detail': '作業が見つかりません。'}
                work_id = api.update_work(int(m.group(1)), part)
                return (200, {'id': work_id}) if work_id else (400, {'detail': '更新データを読み込めません。'})
        return 404, {'detail': '見つかりません。'}

    def login(self):
        name, _, rest = self.form.get('username', '').partition('@')
        user = USERS.get(name)
        if user is None or user['password'] != self.form.get('password'):
            return 400, {'non_field_errors': ['ユーザー名またはパスワードが正しくありません。']}
        if rest.partition('#')[0] != str(fiscal_year()):
            return 400, {'non_field_errors': ['運用年度が正しくありません。']}
        token = secrets.token_hex(20)
        self.account = name
        self.api.db.execute('INSERT INTO tokens VALUES (?,?,?)', (token, name, now()))
        self.api.db.commit()
        return 200, {'token': token}


def main():
    p = argparse.ArgumentParser(description="Stand-in for the app's Web API")
    p.add_argument('--port', type=int, default=0)
    p.add_argument('--data', required=True)
    p.add_argument('--until-stdin-closes', action='store_true', help='exit when stdin reaches its end')
    args = p.parse_args()
    Handler.api = Api(args.data)
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    print(server.server_address[1], flush=True)
    if args.until_stdin_closes:
        threading.Thread(target=lambda: (sys.stdin.read(), os._exit(0)), daemon=True).start()
    server.serve_forever()


if __name__ == '__main__':
    main()
