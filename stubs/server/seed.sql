-- Seed data: small and made up. Times are relative to the moment the server starts.
create function internal.img(bucket text, name text) returns text language sql stable as $$
  select internal.base_url() || '/storage/v1/object/public/' || bucket || '/' || name $$;

insert into anime_types values (1, 'TV动画'), (2, '剧场版'), (3, 'OVA');
insert into anime_series values (1, '星海旅人', 'Star Sea Traveller', '两季的太空冒险故事。', internal.img('covers', 'series-1.png'));
insert into animes (id, title, title_original, pinyin_name, aliases, cover_url, description, director, actors, meta_tags, type_id,
  series_id, region, release_year, release_date, current_episodes, total_episodes, is_finished, is_recommended, is_sage,
  requires_comprehensive, bangumi_score, bangumi_rating_total, format, view_count, remarks, update_weekday, season_number,
  season_subtitle, is_published, created_at, updated_at) values
 (1, '星海旅人', 'Star Sea Traveller', 'xinghailvren', '{星海}', internal.img('covers', 'anime-1.png'), '少女驾驶旧飞船穿越星海。', '林一',
  '{青木,白川}', '{科幻,冒险}', 1, 1, '日本', 2023, '2023-04-05', 3, 3, true, true, false, false, 8.2, 1520, 'tv', 52000, null, null, 1, null, true,
  now() - interval '400 days', now() - interval '300 days'),
 (2, '星海旅人 第二季', 'Star Sea Traveller II', 'xinghailvren2', '{}', internal.img('covers', 'anime-2.png'), '旅程继续。', '林一',
  '{青木,白川}', '{科幻,冒险}', 1, 1, '日本', extract(year from now())::int, current_date - 20, 3, 12, false, true, false, false, 8.6, 640, 'tv', 31000,
  null, (extract(isodow from now())::int - 1), 2, '归航篇', true, now() - interval '20 days', now() - interval '1 day'),
 (3, '纸飞机的夏天', 'Paper Plane Summer', 'zhifeijidexiatian', '{}', internal.img('covers', 'anime-3.png'), '海边小镇的一个夏天。', '森川',
  '{春野}', '{日常,治愈}', 2, null, '日本', 2022, '2022-08-01', 1, 1, true, true, false, false, 7.9, 880, 'movie', 18000, null, null, null, null, true,
  now() - interval '600 days', now() - interval '500 days'),
 (4, '机械猫咪事务所', 'Robo Cat Agency', 'jixiemaomishiwusuo', '{猫咪事务所}', internal.img('covers', 'anime-4.png'), '机器猫侦探的日常委托。', '高桥',
  '{小岛}', '{搞笑,日常}', 1, null, '中国', extract(year from now())::int, current_date - 10, 2, 10, false, false, false, false, 7.1, 210, 'tv', 9000,
  null, ((extract(isodow from now())::int) % 7), null, null, true, now() - interval '10 days', now() - interval '2 days'),
 (5, '雨后森林', 'Forest After Rain', 'yuhousenlin', '{}', internal.img('covers', 'anime-5.png'), '森林守护者的故事。', '藤原',
  '{水野}', '{奇幻,治愈}', 1, null, '日本', extract(year from now())::int, current_date - 30, 2, 8, false, false, false, true, 9.1, 95, 'web', 1200,
  '每周更新', 4, null, null, true, now() - interval '30 days', now() - interval '6 days'),
 (6, '深夜食堂物语', 'Midnight Diner Tales', 'shenyeshitangwuyu', '{}', internal.img('covers', 'anime-6.png'), '只在深夜营业的小店。', '佐藤',
  '{中村}', '{美食,剧情}', 3, null, '日本', 2021, '2021-11-11', 2, 2, true, false, true, false, 8.0, 300, 'ova', 4000, null, null, null, null, true,
  now() - interval '700 days', now() - interval '650 days'),
 (7, '未公开作品', 'Unreleased', 'weigongkai', '{}', internal.img('covers', 'anime-7.png'), '尚未公开。', null, '{}', '{科幻}', 1, null, '日本',
  extract(year from now())::int + 1, null, 0, 12, false, false, false, false, null, null, 'tv', 0, null, null, null, null, false, now(), now());
insert into sources select id, id, 'main', '主线路', 0 from animes;
-- clip-c (the film 301) is clip-b's video track alone, slowed eightfold to 48 s: past the pause ad's 30 s threshold.
-- 归来 (201) plays clip-a/hls1080: a master playlist over clip-a's 90p stream and a 1080p one (a plain colour), for
-- the 强制高画质 setting's pick of the highest quality.
insert into episodes (id, anime_id, source_id, episode_number, title, duration_seconds, release_date, available_at, media_file, hls_dir, dandan_episode_id) values
 (101, 1, 1, 1, '启航', 6, '2023-04-05', now() - interval '400 days', 'clip-a/video.mp4', 'clip-a/hls', 90001),
 (102, 1, 1, 2, '小行星带', 6, '2023-04-12', now() - interval '393 days', 'clip-b/video.mp4', null, null),
 (103, 1, 1, 3, '星海尽头', 6, '2023-04-19', now() - interval '386 days', 'clip-a/video.mp4', 'clip-a/hls', null),
 (201, 2, 2, 1, '归来', 6, current_date - 20, now() - interval '20 days', 'clip-a/video.mp4', 'clip-a/hls1080', null),
 (202, 2, 2, 2, '旧港', 6, current_date - 13, now() - interval '13 days', 'clip-b/video.mp4', null, null),
 (203, 2, 2, 3, '灯塔', 6, current_date - 1, now() - interval '1 day', 'clip-a/video.mp4', 'clip-a/hls', null),
 (301, 3, 3, 1, '正片', 48, '2022-08-01', now() - interval '600 days', 'clip-c/video.mp4', null, null),
 (401, 4, 4, 1, '第一个委托', 6, current_date - 10, now() - interval '10 days', 'clip-b/video.mp4', null, null),
 (402, 4, 4, 2, '消失的鱼干', 6, current_date - 2, now() - interval '2 days', 'clip-a/video.mp4', 'clip-a/hls', null),
 (501, 5, 5, 1, '雨季', 6, current_date - 30, now() - interval '30 days', 'clip-a/video.mp4', 'clip-a/hls', null),
 (502, 5, 5, 2, '新芽', 6, current_date - 6, now() - interval '6 days', 'clip-b/video.mp4', null, null),
 (601, 6, 6, 1, '第一夜', 6, '2021-11-11', now() - interval '700 days', 'clip-b/video.mp4', null, null),
 (602, 6, 6, 2, '第二夜', 6, '2021-11-18', now() - interval '693 days', 'clip-a/video.mp4', null, null);
update episodes set stale_update_eligible_at = available_at + interval '8 days';
-- 旧港 (202) has a second route: a backup source serving the same clip
insert into sources values (12, 2, 'backup', '备用线路', 1);
insert into episode_routes values (202, 12, 'clip-b/video.mp4');
insert into anime_tmdb_meta (anime_id, tmdb_id, media_type, overview, poster_path, poster_cdn_url, backdrop_path, backdrop_cdn_url, logo_language, inheritance)
values (1, 100001, 'tv', '少女驾驶旧飞船穿越星海。', '/poster-1.png', internal.img('covers', 'anime-1.png'), '/backdrop-1.png',
        internal.img('covers', 'series-1.png'), 'zh', 'direct');
insert into anime_related_comics values (1, 5001, '星海旅人 漫画版', 'star-sea-traveller', internal.img('covers', 'comic-1.png'),
  '第12话', now() - interval '3 days', false, 'adaptation', 300001);
insert into announcements values
 (1, '新版本上线', '播放器支持倍速与弹幕设置。', null, null, 'info', 'banner', true, null, null, now() - interval '2 days'),
 (2, '服务维护通知', '本周六凌晨进行例行维护。', internal.base_url() || '/v1/services/xfdm/service-updates', '查看详情', 'warning', 'dialog', false,
  now() - interval '1 day', now() + interval '5 days', now() - interval '1 day');

-- accounts: demo@xfdm.local / demo1234 (verified, both exams passed), mika@xfdm.local / mika1234
insert into auth.users (id, email, encrypted_password, raw_user_meta_data, created_at) values
 ('11111111-1111-4111-8111-111111111111', 'demo@xfdm.local', crypt('demo1234', gen_salt('bf', 6)), '{"username":"demo"}', now() - interval '90 days'),
 ('22222222-2222-4222-8222-222222222222', 'mika@xfdm.local', crypt('mika1234', gen_salt('bf', 6)), '{"username":"mika"}', now() - interval '60 days');
insert into profiles (id, username, display_name, avatar_url, email_verified_at, etiquette_passed_at, comprehensive_passed_at, created_at) values
 ('11111111-1111-4111-8111-111111111111', 'demo', '演示用户', internal.img('avatars', 'presets/1.png'), now() - interval '80 days',
  now() - interval '80 days', now() - interval '70 days', now() - interval '90 days'),
 ('22222222-2222-4222-8222-222222222222', 'mika', '米卡', internal.img('avatars', 'presets/2.png'), now() - interval '50 days',
  now() - interval '50 days', null, now() - interval '60 days');
insert into legacy_users (username, password_hash, email) values ('oldfan', crypt('oldpass1', gen_salt('bf', 6)), 'oldfan@xfdm.local');
insert into anime_favorites values ('11111111-1111-4111-8111-111111111111', 1, 2, now() - interval '30 days'),
  ('11111111-1111-4111-8111-111111111111', 2, 1, now() - interval '5 days'), ('11111111-1111-4111-8111-111111111111', 4, 0, now() - interval '1 day');
insert into play_progress values ('11111111-1111-4111-8111-111111111111', 2, 202, 3000, 6000, 'main', now() - interval '1 hour'),
  ('11111111-1111-4111-8111-111111111111', 1, 101, 5800, 6000, 'main', now() - interval '20 days');
insert into play_events (anime_id, episode_id, fingerprint, created_at)
  select (array[2, 2, 2, 4, 4, 5, 1])[g % 7 + 1], null, 'seed', now() - (g || ' hours')::interval from generate_series(1, 40) g;
insert into notifications (user_id, type, title, body, data, is_read, created_at) values
 ('11111111-1111-4111-8111-111111111111', 'anime_update', '星海旅人 第二季 更新了', '第3集「灯塔」已上线', '{"anime_id":"2","episode_id":"203"}', false, now() - interval '1 day'),
 ('11111111-1111-4111-8111-111111111111', 'comment_reply', '米卡 回复了你的评论', '同感！', '{"anime_id":"1","comment_id":"2"}', false, now() - interval '3 hours'),
 ('11111111-1111-4111-8111-111111111111', 'system', '欢迎使用', '感谢注册。', '{}', true, now() - interval '80 days');
insert into notifications (user_id, type, title, body, data, is_read, created_at) values
 ('22222222-2222-4222-8222-222222222222', 'anime_update', '星海旅人 更新了', '第2集已上线', '{"anime_id":"1","episode_id":"102"}', false, now() - interval '2 days');
update notifications set sender_id = '22222222-2222-4222-8222-222222222222' where type = 'comment_reply';
update notifications set read_at = created_at + interval '1 hour' where is_read;

insert into comments (id, anime_id, user_id, parent_id, reply_to_user_id, content, is_pinned, like_count, reply_count, created_at) values
 (1, 1, '11111111-1111-4111-8111-111111111111', null, null, '结局太好哭了。', false, 2, 1, now() - interval '10 days'),
 (2, 1, '22222222-2222-4222-8222-222222222222', 1, '11111111-1111-4111-8111-111111111111', '同感！', false, 0, 0, now() - interval '9 days'),
 (3, 1, '22222222-2222-4222-8222-222222222222', null, null, '第二集的配乐很棒。', false, 5, 0, now() - interval '8 days'),
 (4, 1, null, null, null, '十年前就在等动画化了。', true, 9, 0, now() - interval '300 days'),
 (5, 2, '22222222-2222-4222-8222-222222222222', null, null, '第二季终于来了！', false, 1, 0, now() - interval '19 days');
update comments set legacy_author = '老观众' where id = '4';
select setval('comments_id_seq', 100);
insert into comment_reactions values (1, '22222222-2222-4222-8222-222222222222', 'like'), (3, '11111111-1111-4111-8111-111111111111', 'like');
insert into comment_notices values (1, '请友善讨论，剧透请注意。', '管理员', now() - interval '100 days');
insert into danmaku (episode_id, user_id, v_time, content, color, mode) values
 (101, '22222222-2222-4222-8222-222222222222', 0.5, '开播了', '#FFFFFF', 'scroll'),
 (101, '11111111-1111-4111-8111-111111111111', 1.5, '画面好美', '#FFCC00', 'scroll'),
 (101, '22222222-2222-4222-8222-222222222222', 3.0, '前方高能', '#FF3333', 'top'),
 (201, '22222222-2222-4222-8222-222222222222', 2.0, '欢迎回来', '#FFFFFF', 'bottom');
insert into external_danmaku values (90001, 1, '1.00,1,16777215,1700000000,0,0,0,0', '外部弹幕一'),
 (90001, 2, '2.50,5,16711680,1700000001,0,0,0,0', '外部弹幕二'), (90001, 3, '4.00,4,65280,1700000002,0,0,0,0', '外部弹幕三');

insert into badges values
 ('aaaaaaaa-0000-4000-8000-000000000001', 'permanent_vip', '永久会员', '永久会员专属徽章', 'vip.png', 'permanent_vip'),
 ('aaaaaaaa-0000-4000-8000-000000000002', 'early_tester', '早期测试者', '参与早期测试', 'tester.png', 'manual');
insert into user_badges values ('11111111-1111-4111-8111-111111111111', 'aaaaaaaa-0000-4000-8000-000000000002', null);

insert into exam_questions (part, type, body, options, answer, hint) values
 ('etiquette', 'judge', '在评论区剧透关键情节是可以的。', '[{"key":"A","text":"对"},{"key":"B","text":"错"}]', '{B}', '请勿剧透。'),
 ('etiquette', 'single', '遇到不同意见时应当：', '[{"key":"A","text":"人身攻击"},{"key":"B","text":"理性讨论"},{"key":"C","text":"刷屏"}]', '{B}', '保持友善。'),
 ('etiquette', 'single', '发现违规弹幕应当：', '[{"key":"A","text":"举报"},{"key":"B","text":"对骂"}]', '{A}', '使用举报功能。'),
 ('etiquette', 'multi', '以下哪些属于不当内容？', '[{"key":"A","text":"广告刷屏"},{"key":"B","text":"辱骂他人"},{"key":"C","text":"分享感想"}]', '{A,B}', '广告与辱骂均不允许。'),
 ('etiquette', 'judge', '弹幕可以用来交流观看感受。', '[{"key":"A","text":"对"},{"key":"B","text":"错"}]', '{A}', null),
 ('comprehensive', 'single', '“OVA”通常指：', '[{"key":"A","text":"原创录像动画"},{"key":"B","text":"剧场版"},{"key":"C","text":"网络动画"}]', '{A}', 'Original Video Animation。'),
 ('comprehensive', 'judge', '一部 TV 动画通常每周更新一集。', '[{"key":"A","text":"对"},{"key":"B","text":"错"}]', '{A}', null),
 ('comprehensive', 'multi', '以下哪些是动画制作环节？', '[{"key":"A","text":"分镜"},{"key":"B","text":"原画"},{"key":"C","text":"收银"}]', '{A,B}', '收银不是。'),
 ('comprehensive', 'single', '“声优”指的是：', '[{"key":"A","text":"配音演员"},{"key":"B","text":"导演"}]', '{A}', null),
 ('comprehensive', 'judge', '剧场版一定比 TV 版长。', '[{"key":"A","text":"对"},{"key":"B","text":"错"}]', '{B}', '不一定。');

insert into products (id, type, name, description, price, original_price, duration_days, badge, is_recommended, is_permanent, sort_order) values
 ('5e1f0001-0000-4000-8000-000000000001', 'membership', '月度会员', '30 天会员', 15.00, 18.00, 30, null, false, false, 1),
 ('5e1f0002-0000-4000-8000-000000000002', 'membership', '季度会员', '90 天会员', 40.00, 54.00, 90, '推荐', true, false, 2),
 ('5e1f0003-0000-4000-8000-000000000003', 'membership', '永久会员', '一次购买永久有效', 198.00, 298.00, null, '限时', false, true, 3),
 ('5e1f0004-0000-4000-8000-000000000004', 'membership', '旧版年卡', '已下架', 120.00, null, 365, null, false, false, 4);
update products set is_active = false where id = '5e1f0004-0000-4000-8000-000000000004';
update products set promotion_start_at = now() - interval '1 day', promotion_end_at = now() + interval '6 days' where id = '5e1f0003-0000-4000-8000-000000000003';
insert into preset_avatars select internal.img('avatars', 'presets/' || n || '.png'), n from generate_series(1, 3) n;

insert into app_settings values
 ('ads_enabled', 'true'),
 ('fullscreen_policy', '{"globalCooldownSeconds":180,"dailyCap":6}'),
 ('playback_qoe', '{"session_sample_rate":{"release":0.5,"beta":1.0}}');
insert into ad_placements (code, format, vendor, enabled, reward_kind, reward_value, reward_unit, cooldown_seconds, session_cap, daily_cap, load_timeout_seconds) values
 ('player_rewarded_ad_free', 'rewarded', 'taku', true, 'interstitial_and_playback_ad_free', 12, 'hour', 600, 3, 5, 10),
 ('home_interstitial', 'interstitial', 'taku', true, null, null, null, 300, 1, 3, 8),
 ('search_interstitial', 'interstitial', 'taku', true, null, null, null, 300, 1, 3, 8),
 ('profile_interstitial', 'interstitial', 'taku', true, null, null, null, 600, 1, 2, 8),
 ('player_interstitial_break', 'interstitial', 'taku', true, null, null, null, 900, 2, 4, 8);
insert into ad_materials (id, placement_code, row_no, column_no, title, image_url, click_url, alt_text, sort_order) values
 ('1', 'home_carousel', 1, 1, '会员限时优惠', internal.img('covers', 'ad-1.png'), 'xfdm://membership', '会员优惠', 0),
 ('2', 'home_below_carousel', 1, 1, '新番导视', internal.img('covers', 'ad-2.png'), 'xfdm://schedule', '新番导视', 0),
 ('3', 'search_banner', 1, 1, '热门搜索推荐', internal.img('covers', 'ad-2.png'), 'https://site.example/anime/2', '热门', 0),
 ('4', 'player_below', 1, 1, '星海旅人 漫画版', internal.img('covers', 'comic-1.png'), 'https://comics.example/comic/1', '漫画版', 0),
 ('6', 'player_pause', 1, 1, '暂停一下 看看新番', internal.img('covers', 'ad-1.png'), 'https://site.example/schedule', '新番', 0),
 ('5', 'profile_banner', 1, 1, '邀请好友', internal.img('covers', 'ad-1.png'), 'https://site.example/invite', '邀请好友', 0);

insert into update_packages values ('xfdm-2.1.0.apk', convert_to(repeat('xfdm stand-in release package 2.1.0' || chr(10), 64), 'UTF8')),
  ('xfdm-6.0.27.apk', convert_to(repeat('xfdm stand-in release package 6.0.27' || chr(10), 64), 'UTF8')),
  -- the installed packages the deltas start from (2.0.0 = 200, 6.0.26 = 60026900)
  ('xfdm-2.0.0.apk', convert_to(repeat('xfdm stand-in release package 2.0.0' || chr(10), 64), 'UTF8')),
  ('xfdm-6.0.26.apk', convert_to(repeat('xfdm stand-in release package 6.0.26' || chr(10), 64), 'UTF8'));
insert into update_packages select d.patch, internal.delta_patch(o.content, t.content)
  from (values ('xfdm-200-to-210.hpatch', 'xfdm-2.0.0.apk', 'xfdm-2.1.0.apk'),
    ('xfdm-60026900-to-60027000.hpatch', 'xfdm-6.0.26.apk', 'xfdm-6.0.27.apk')) d(patch, base, target)
  join update_packages o on o.name = d.base join update_packages t on t.name = d.target;
insert into app_releases (release_id, channel, version_code, version_name, minimum_sdk, apk_name, release_notes, update_message,
  required, patch_from_version_code, patch_name) values
 (1, 'stable', 210, '2.1.0', 24, 'xfdm-2.1.0.apk', '修复若干问题，提升播放稳定性。', '发现新版本 2.1.0', false, 200, 'xfdm-200-to-210.hpatch'),
 (2, 'beta', 210, '2.1.0', 31, 'xfdm-2.1.0.apk', '测试版。', '测试版 2.1.0', false, null, null),
 (3, 'stable', 60027000, '6.0.27', 24, 'xfdm-6.0.27.apk', '- 【修复】更新后偶发闪退' || chr(10) || '- 【优化】下载速度', '发现新版本 6.0.27', false, 60026900, 'xfdm-60026900-to-60027000.hpatch');
insert into app_settings values ('min_supported_version_code', '100');

insert into product_issues (id, title, summary, issue_type, area, status, publication_state, reporter_id, created_at, published_at) values
 ('bbbbbbbb-0000-4000-8000-000000000001', '部分剧集弹幕加载缓慢', '高峰期弹幕加载需要数秒。', 'bug', 'danmaku', 'investigating', 'published',
  '22222222-2222-4222-8222-222222222222', now() - interval '5 days', now() - interval '4 days');
insert into product_issue_updates values ('bbbbbbbb-0000-4000-8000-000000000001', 'status_change', '已确认，正在排查。', 'investigating', '运营', now() - interval '3 days');
insert into product_issue_supports values ('bbbbbbbb-0000-4000-8000-000000000001', '22222222-2222-4222-8222-222222222222', now() - interval '5 days');

insert into status_monitors values ('xfdm', 'api', '接口服务', 'up', 1), ('xfdm', 'playback', '播放服务', 'degraded', 2),
  ('hnbmg', 'site', '站点', 'up', 1);
insert into status_monitor_history select m, now() - (d + 1) * interval '1 day', now() - d * interval '1 day',
  case when m = 'playback' and d = 0 then 'degraded' else 'up' end from unnest(array['api', 'playback', 'site']) m, generate_series(0, 6) d;
insert into status_incidents values (2, 'xfdm', '播放卡顿', 'investigating', 'active', now() - interval '2 hours', null,
  '[{"monitor_id":"playback","impact":"degraded"}]', jsonb_build_array(jsonb_build_object('at', now() - interval '2 hours', 'state', 'investigating', 'body', '正在排查部分线路卡顿。'))),
 (1, 'xfdm', '登录失败', 'resolved', 'resolved', now() - interval '3 days', now() - interval '3 days' + interval '40 minutes',
  '[{"monitor_id":"api","impact":"down"}]', jsonb_build_array(jsonb_build_object('at', now() - interval '3 days', 'state', 'resolved', 'body', '已恢复。')));
insert into status_maintenances values (1, 'xfdm', '例行维护', '数据库升级', 'scheduled', date_trunc('day', now()) + interval '4 days 2 hours',
  date_trunc('day', now()) + interval '4 days 4 hours', '["api"]');
-- DNS TXT records of the endpoint-list sources, naming this server's own host
insert into dns_txt_records (name, data) select n, split_part(split_part(internal.base_url(), '://', 2), ':', 1)
  from unnest(array['api-endpoints.service-one.example', 'sb-endpoints.service-two.example', 'api-endpoints.service-three.example']) n;
-- solid-colour placeholder images (covers, preset avatars, badge icons, ad images)
insert into storage_objects (bucket, name, mime, content) values
  ('covers', 'anime-1.png', 'image/png', decode('89504e470d0a1a0a0000000d4948445200000030000000400802000000d3426311000000434944415478daedce410d00000804a04b671c239acd16ce071b0148f5bc1221212121212121212121212121212121212121212121212121212121212121212121a12b0bf0495900bb16be600000000049454e44ae426082', 'hex')),
  ('covers', 'anime-2.png', 'image/png', decode('89504e470d0a1a0a0000000d4948445200000030000000400802000000d3426311000000434944415478daedce410d00000804a08b631c231ad516ce071b0148f5bc1221212121212121212121212121212121212121212121212121212121212121212121a12b0b751420c48c9f005f0000000049454e44ae426082', 'hex')),
  ('covers', 'anime-3.png', 'image/png', decode('89504e470d0a1a0a0000000d4948445200000030000000400802000000d3426311000000434944415478daedce410d00000804a00b6658d399c316ce071b01c874bd1221212121212121212121212121212121212121212121212121212121212121212121a12b0b84df193ce8f146b90000000049454e44ae426082', 'hex')),
  ('covers', 'anime-4.png', 'image/png', decode('89504e470d0a1a0a0000000d4948445200000030000000400802000000d34263110000003e4944415478daedce411100000c0220631bdf16bb3d2001e9331112121212121212121212121212121212121212121212121212121212121212121212ba321132e0f107d3d3e10000000049454e44ae426082', 'hex')),
  ('covers', 'anime-5.png', 'image/png', decode('89504e470d0a1a0a0000000d4948445200000030000000400802000000d3426311000000434944415478daedce410d00000804a00b66128399d716ce071b01484dbf1221212121212121212121212121212121212121212121212121212121212121212121a12b0bac4110d32ae75c4c0000000049454e44ae426082', 'hex')),
  ('covers', 'anime-6.png', 'image/png', decode('89504e470d0a1a0a0000000d4948445200000030000000400802000000d3426311000000444944415478daedce310d00000803b0c9411322f07fe2827034a980a66b5e8990909090909090909090909090909090909090909090909090909090909090909090d09505277d40a64af7b26d0000000049454e44ae426082', 'hex')),
  ('covers', 'anime-7.png', 'image/png', decode('89504e470d0a1a0a0000000d4948445200000030000000400802000000d34263110000003f4944415478daedce411100000c022093d83fa62d767b4002d267222424242424242424242424242424242424242424242424242424242424242424242474659f75383dbd3792520000000049454e44ae426082', 'hex')),
  ('covers', 'series-1.png', 'image/png', decode('89504e470d0a1a0a0000000d4948445200000030000000400802000000d3426311000000434944415478daedce410d00000804a0cb641c239ad216ce071b0148f5bc1221212121212121212121212121212121212121212121212121212121212121212121a12b0bf37688d39ff59ab70000000049454e44ae426082', 'hex')),
  ('covers', 'comic-1.png', 'image/png', decode('89504e470d0a1a0a0000000d4948445200000030000000400802000000d3426311000000424944415478daedce310d00000803b0e99c6264e1827034a98066da572224242424242424242424242424242424242424242424242424242424242424242424746501386ed100be2e6fbe0000000049454e44ae426082', 'hex')),
  ('avatars', 'presets/1.png', 'image/png', decode('89504e470d0a1a0a0000000d4948445200000020000000200802000000fc18eda30000002a4944415478daedcd310d00000803b0f9973275484005074993fecdb4a722100804028140201008be040b5c7b108863e161380000000049454e44ae426082', 'hex')),
  ('avatars', 'presets/2.png', 'image/png', decode('89504e470d0a1a0a0000000d4948445200000020000000200802000000fc18eda30000002b4944415478da635875e9034d11c3a805a3168c5a306ac1a805a3168c5a306ac1a805a3168c5a30542c00006533b08812ae14f10000000049454e44ae426082', 'hex')),
  ('avatars', 'presets/3.png', 'image/png', decode('89504e470d0a1a0a0000000d4948445200000020000000200802000000fc18eda30000002b4944415478da63d8f76c154d11c3a805a3168c5a306ac1a805a3168c5a306ac1a805a3168c5a30542c000022a93888ab9f9e3c0000000049454e44ae426082', 'hex')),
  ('badges', 'vip.png', 'image/png', decode('89504e470d0a1a0a0000000d49484452000000180000001808020000006f15aaaf0000001f4944415478da63b8b345832a8861d4a05183460d1a3568d4a0518306de20000a7ade2e70cc2d0d0000000049454e44ae426082', 'hex')),
  ('badges', 'tester.png', 'image/png', decode('89504e470d0a1a0a0000000d49484452000000180000001808020000006f15aaaf0000001f4944415478da63705b75822a8861d4a05183460d1a3568d4a0518306de200050cdde2e6cb10bef0000000049454e44ae426082', 'hex')),
  ('covers', 'ad-1.png', 'image/png', decode('89504e470d0a1a0a0000000d49484452000000600000002808020000008ef1686e0000004d4944415478daedd0410900000804b08b6344b3fbb2817f61b004cb7471880241820409122448902004091224489020418210244890204182040942902041820409122448108204091224e89b05bdc50769f86a3b260000000049454e44ae426082', 'hex')),
  ('covers', 'ad-2.png', 'image/png', decode('89504e470d0a1a0a0000000d49484452000000600000002808020000008ef1686e0000004d4944415478daedd0410900000804b08b636c4318d006fe85c1122c35cd210a04091224489020418210244890204182040942902041820409122408418204091224489020410812244890a06f16eb2b454b82c515ae0000000049454e44ae426082', 'hex'));
