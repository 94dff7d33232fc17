-- Stand-in for the meeting server's database: the tables and columns the app's SQL and readers use.
-- Text columns compared with values the app pads with a space (bind_ip, ip_addr) ignore trailing spaces (RTRIM), as MySQL does.
CREATE TABLE meeting (
  id INTEGER PRIMARY KEY, name TEXT, content TEXT, font TEXT, size INTEGER, content_size INTEGER,
  color TEXT, content_color TEXT, logo TEXT, meeting_time TEXT, begin_time TEXT, end_time TEXT,
  status TEXT,            -- '00' waiting, '01' running, '02' ended
  pause TEXT, sign_status TEXT, isSign TEXT, shareOpen TEXT, shareMode TEXT, flatTheme TEXT,
  isUseFlat TEXT, flat_quality TEXT, quality TEXT, isUseRecord TEXT, recordType TEXT, record_status TEXT,
  postion TEXT,           -- JSON {x1,y1,x2,y2}
  layout_info TEXT        -- JSON {canvasWidth,canvasHeight,deskType,desk_list}
);
CREATE TABLE meeting_devices (
  id INTEGER PRIMARY KEY, meeting_id INTEGER, tid INTEGER, name TEXT, display_name TEXT,
  ip_addr TEXT COLLATE RTRIM, dev_type TEXT, isleader TEXT, enabled TEXT, terminal_type TEXT,
  bind_ip TEXT COLLATE RTRIM, matrix_id TEXT, display_atts TEXT
);
CREATE TABLE devices (
  id INTEGER PRIMARY KEY, name TEXT, ip_addr TEXT COLLATE RTRIM, mac TEXT COLLATE RTRIM, matrix_id TEXT
);
CREATE TABLE logins (
  id INTEGER PRIMARY KEY, meeting_id INTEGER, seat_no INTEGER, ip_addr TEXT COLLATE RTRIM, uname TEXT,
  login_type TEXT, login_time TEXT
);
CREATE TABLE votes (
  id INTEGER PRIMARY KEY, meeting_id INTEGER, pos INTEGER, vote_name TEXT, vote_mode TEXT, status TEXT,
  sign_status TEXT, duration INTEGER, content TEXT, atts TEXT, sign_rate_fact TEXT, create_time TEXT
);
CREATE TABLE vote_logins (
  id INTEGER PRIMARY KEY, vote_id INTEGER, seat_no INTEGER, ip_addr TEXT COLLATE RTRIM, uname TEXT,
  login_type TEXT, login_time TEXT
);
CREATE TABLE vote_result (
  id INTEGER PRIMARY KEY, vote_id INTEGER, seat_no TEXT, uname TEXT, ip_addr TEXT COLLATE RTRIM,
  result TEXT, create_time TEXT
);
CREATE TABLE files (
  id INTEGER PRIMARY KEY, meeting_id INTEGER, file_name TEXT, file_path TEXT, file_ext TEXT,
  file_type TEXT,         -- '00' public, '11' private
  father_id INTEGER, uid TEXT, width INTEGER, height INTEGER, page_count INTEGER, password TEXT, upload_time TEXT
);
CREATE TABLE documents (
  id INTEGER PRIMARY KEY, file_id INTEGER, meeting_id INTEGER, uid TEXT, uname TEXT, file_url TEXT,
  page INTEGER, doc_name TEXT, doc_content TEXT, modified TEXT, width INTEGER, height INTEGER,
  img_path TEXT           -- the board image saveDoc stored
);
CREATE TABLE meeting_videos (
  id INTEGER PRIMARY KEY, meeting_id INTEGER, file_name TEXT, file_path TEXT, file_ext TEXT,
  upload_time TEXT, sort_index INTEGER
);
CREATE TABLE videos (
  id INTEGER PRIMARY KEY, name TEXT, ip_addr TEXT, matrix_id TEXT, status TEXT
);
CREATE TABLE press_keys (id INTEGER PRIMARY KEY, code INTEGER, name TEXT, color TEXT);
CREATE TABLE config (id INTEGER PRIMARY KEY, name TEXT, value TEXT);
CREATE TABLE agendas (
  id INTEGER PRIMARY KEY, meeting_id INTEGER, name TEXT, speaker TEXT, begin_time TEXT, end_time TEXT,
  speak_time INTEGER, sort_index INTEGER, create_time TEXT
);
CREATE TABLE dots (id INTEGER PRIMARY KEY, type TEXT, x INTEGER, y INTEGER, bg_width INTEGER, bg_height INTEGER);
CREATE TABLE meeting_dots (
  id INTEGER PRIMARY KEY, meeting_id INTEGER, devices_name TEXT, dot_id INTEGER, x REAL, y REAL,
  img_width INTEGER, img_height INTEGER
);
-- the server's own record of media requests (ffmpegVideo, video_conn_handle, voiceStart/voiceStop)
CREATE TABLE media_tasks (
  id INTEGER PRIMARY KEY, kind TEXT, action TEXT, path TEXT, ip TEXT, status TEXT, created TEXT
);
