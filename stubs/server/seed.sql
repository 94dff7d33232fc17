-- Stand-in data for the meeting server: one running meeting that every screen of the app can show.
-- Every device's IP ends in its seat number (seat N at 127.0.0.N), as the app reads a seat from its IP.
-- This terminal is seat 2 at 127.0.0.2, bound to the MAC Android reports when the real one is hidden (02:00:00:00:00:00).
INSERT INTO meeting VALUES (1, '季度工作例会', '第二季度工作总结与下季度计划', '宋体', 48, 28, 'ffffff', 'ffee00',
  'upload/logo.png', '2025-06-18 09:00', '2025-06-18 09:00:00', '2025-06-18 12:00:00', '01',
  '00', NULL, '01', '02', '01', 'blue', '01', 'auto', 'auto', '02', '01', '02',
  '{"x1":0.1,"y1":0.35,"x2":0.1,"y2":0.55}',
  '{"canvasWidth":1200,"canvasHeight":800,"deskType":"rect","desk_list":[{"x":350,"y":250,"width":500,"height":300}]}');

-- tid, name, display_name, ip, dev_type ('01' host, '02' tablet, '03' service desk, '04' big screen), isleader, enabled, terminal_type, bind_ip (MAC), matrix_id, display_atts
INSERT INTO meeting_devices (meeting_id, tid, name, display_name, ip_addr, dev_type, isleader, enabled, terminal_type, bind_ip, matrix_id, display_atts) VALUES
 (1, 1, 'host-01', '主持人', '127.0.0.1', '01', '00', '01', NULL, 'aa:bb:cc:00:00:01', NULL, '{"cardName":"主持人 王明"}'),
 (1, 2, 'pad-02', '张华', '127.0.0.2', '02', '00', '01', '02', '02:00:00:00:00:00', NULL, '{"cardName":"张华"}'),
 (1, 3, 'pad-03', '李主任', '127.0.0.3', '02', '01', '01', '02', 'aa:bb:cc:00:00:06', NULL, '{"cardName":"李主任"}'),
 (1, 4, 'pad-04', '赵敏', '127.0.0.4', '02', '00', '01', NULL, NULL, NULL, '{"cardName":"赵敏"}'),
 (1, 5, 'pad-05', '孙强', '127.0.0.5', '02', '00', '01', NULL, NULL, NULL, '{"cardName":"孙强"}'),
 (1, 6, 'desk-06', '会务服务台', '127.0.0.6', '03', '00', '01', NULL, 'aa:bb:cc:00:00:04', NULL, '{"cardName":"服务台"}'),
 (1, 7, 'screen-07', '主会场大屏', '127.0.0.7', '04', '00', '01', '01', NULL, '1', '{"cardName":"大屏"}');

INSERT INTO devices (name, ip_addr, mac, matrix_id) VALUES
 ('host-01', '127.0.0.1', 'aa:bb:cc:00:00:01', NULL),
 ('pad-02', '127.0.0.2', '02:00:00:00:00:00', NULL),
 ('pad-03', '127.0.0.3', 'aa:bb:cc:00:00:06', NULL),
 ('desk-06', '127.0.0.6', 'aa:bb:cc:00:00:04', NULL),
 ('screen-07', '127.0.0.7', 'aa:bb:cc:00:00:05', '1');

INSERT INTO logins (meeting_id, seat_no, ip_addr, uname, login_type, login_time) VALUES
 (1, 1, '127.0.0.1', '主持人', '01', '2025-06-18 08:55:00');

-- content: the options (VoteOptions: option_name, mx_internal_uid, index); atts: the vote's settings;
-- duration (the ballot's countdown) and atts.sign_time (the vote's sign-in countdown) are seconds
INSERT INTO votes VALUES
 (1, 1, 0, '议题一：年度预算方案', '01', '00', NULL, 60,
  '[{"option_name":"赞成","mx_internal_uid":"opt-1-1","index":"1"},{"option_name":"反对","mx_internal_uid":"opt-1-2","index":"2"},{"option_name":"弃权","mx_internal_uid":"opt-1-3","index":"3"}]',
  '{"alone_sign":"false","allow_sign_again":"true","sign_time":"60","scope_type":"01","scope_ids":"","pass_rate":"51"}', NULL, '2025-06-18 08:00:00'),
 (2, 1, 1, '议题二：部门负责人任命', '02', '00', NULL, 90,
  '[{"option_name":"同意","mx_internal_uid":"opt-2-1","index":"1"},{"option_name":"不同意","mx_internal_uid":"opt-2-2","index":"2"}]',
  '{"alone_sign":"true","allow_sign_again":"false","sign_time":"120","scope_type":"02","scope_ids":"2,3","pass_rate":"67"}', NULL, '2025-06-18 08:00:00');

INSERT INTO files (id, meeting_id, file_name, file_path, file_ext, file_type, father_id, uid, width, height, page_count, password, upload_time) VALUES
 (1, 1, '会议资料', NULL, 'catalog', '00', NULL, NULL, NULL, NULL, NULL, NULL, '2025-06-17 16:00:00'),
 (2, 1, 'agenda.pdf', 'upload/files/agenda.pdf', 'pdf', '00', NULL, NULL, 794, 1123, 2, NULL, '2025-06-17 16:05:00'),
 (3, 1, 'photo.png', 'upload/files/photo.png', 'png', '00', 1, NULL, 800, 600, 1, NULL, '2025-06-17 16:10:00'),
 (4, 1, 'plan.pdf', 'upload/private/plan.pdf', 'pdf', '11', NULL, '2', 794, 1123, 2, NULL, '2025-06-17 16:20:00');

INSERT INTO meeting_videos (meeting_id, file_name, file_path, file_ext, upload_time, sort_index) VALUES
 (1, 'meeting.mp4', 'upload/video/meeting.mp4', 'mp4', '2025-06-17 16:30:00', 1);

INSERT INTO videos (name, ip_addr, matrix_id, status) VALUES ('摄像机 1', '127.0.0.1', '1', '0');

INSERT INTO press_keys (code, name, color) VALUES
 (1, '全开', '2e7d32'), (2, '全关', 'c62828'), (3, '投影模式', '1565c0'), (4, '会议模式', 'ef6c00');

INSERT INTO agendas (meeting_id, name, speaker, begin_time, end_time, speak_time, sort_index, create_time) VALUES
 (1, '开场致辞', '王明', '09:00', '09:10', 10, 1, '2025-06-17 15:00:00'),
 (1, '季度工作总结', '李主任', '09:10', '09:40', 30, 2, '2025-06-17 15:00:00'),
 (1, '预算方案表决', '张华', '09:40', '10:00', 20, 3, '2025-06-17 15:00:00');

INSERT INTO dots (id, type, x, y, bg_width, bg_height) VALUES
 (1, 'pc', 560, 180, 1200, 800), (2, 'pad', 380, 320, 1200, 800), (3, 'pad', 380, 460, 1200, 800),
 (4, 'pad', 820, 320, 1200, 800), (5, 'pad', 820, 460, 1200, 800), (6, 'door', 40, 700, 1200, 800),
 (7, 'chair', 600, 620, 1200, 800);

INSERT INTO meeting_dots (meeting_id, devices_name, dot_id, x, y, img_width, img_height) VALUES
 (1, 'host-01', 1, 560, 180, 1200, 800), (1, 'pad-02', 2, 380, 320, 1200, 800),
 (1, 'pad-03', 3, 380, 460, 1200, 800), (1, 'pad-04', 4, 820, 320, 1200, 800),
 (1, 'pad-05', 5, 820, 460, 1200, 800);

INSERT INTO config (name, value) VALUES
 ('buffer_time', '3'),
 ('video_config', '{"is_accept":"true"}'),
 ('video_play_config', '{"is_accept":"true"}'),
 -- how the host shares a meeting video: '02' transcoded to a live stream (ffmpegVideo), else the file played in sync
 ('video_plan', '01'),
 ('sign_setting', '{"allow_sign_again":true,"auto_complete":"true","show_signed":"true","sign_time":"300"}'),
 ('controlb_config', '{"enable_status":"01","ip":"127.0.0.1","port":"8899"}'),
 ('video_conn_limit', '30'),
 ('func_config', '{
  "func_01":{"btns01":[{"index":1,"label":"会议资料","enabled":"01"},{"index":2,"label":"同屏共享","enabled":"01"},{"index":3,"label":"电子白板","enabled":"01"},{"index":4,"label":"视频播放","enabled":"01"}],
   "btns02":[{"index":5,"label":"签到","enabled":"01"},{"index":6,"label":"投票表决","enabled":"01"},{"index":7,"label":"会议议程","enabled":"01"},{"index":8,"label":"公共白板","enabled":"01"},{"index":9,"label":"即时交流","enabled":"01"},{"index":10,"label":"桌牌显示","enabled":"01"},{"index":11,"label":"外部视频","enabled":"01"},{"index":12,"label":"与会分布图","enabled":"01"}],
   "btns03":[],"btns04":[],
   "btns05":[{"index":14,"label":"暂停会议","enabled":"01"},{"index":15,"label":"结束会议","enabled":"01"}]},
  "func_02":{"btns01":[{"index":1,"label":"会议资料","enabled":"01"},{"index":2,"label":"申请同屏","enabled":"01"},{"index":3,"label":"电子白板","enabled":"01"},{"index":4,"label":"视频播放","enabled":"01"}],
   "btns02":[{"index":6,"label":"会议议程","enabled":"01"},{"index":8,"label":"即时交流","enabled":"01"},{"index":9,"label":"呼叫服务","enabled":"01"},{"index":10,"label":"计算器","enabled":"01"},{"index":11,"label":"与会分布图","enabled":"01"},{"index":12,"label":"申请发言","enabled":"01"},{"index":13,"label":"申请离开","enabled":"01"}],
   "btns03":[],"btns04":[],
   "btns05":[{"index":14,"label":"返回桌面","enabled":"01"}]},
  "func_05":{"btns01":[{"index":1,"label":"会议资料","enabled":"01"},{"index":2,"label":"同屏共享","enabled":"01"},{"index":3,"label":"电子白板","enabled":"01"},{"index":4,"label":"视频播放","enabled":"01"}],
   "btns02":[{"index":5,"label":"签到","enabled":"01"},{"index":6,"label":"会议议程","enabled":"01"},{"index":7,"label":"公共白板","enabled":"01"},{"index":8,"label":"即时交流","enabled":"01"},{"index":9,"label":"外部视频","enabled":"01"},{"index":10,"label":"计算器","enabled":"01"},{"index":11,"label":"桌牌显示","enabled":"01"},{"index":12,"label":"呼叫服务","enabled":"01"},{"index":13,"label":"与会分布图","enabled":"01"},{"index":14,"label":"发言","enabled":"01"},{"index":15,"label":"离开","enabled":"01"}],
   "btns03":[],"btns04":[],
   "btns05":[{"index":16,"label":"暂停会议","enabled":"01"},{"index":17,"label":"结束会议","enabled":"01"}]}}');
