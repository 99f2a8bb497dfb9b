-- Replacement backend (stand-in for the app's Supabase project): tables, views and helpers.
-- Loaded by stubs/server/run into a fresh database on every start.
create extension if not exists pgcrypto;
create schema auth;
create schema internal;
create schema edge;

-- ---------- identity ----------
create table auth.users (
  id uuid primary key default gen_random_uuid(),
  email text unique not null,
  encrypted_password text not null,
  raw_user_meta_data jsonb not null default '{}',
  email_confirmed_at timestamptz default now(),
  last_sign_in_at timestamptz,
  banned_until timestamptz,
  created_at timestamptz not null default now(),
  updated_at timestamptz not null default now());
create table auth.refresh_tokens (
  token text primary key,
  user_id uuid not null references auth.users on delete cascade,
  session_id uuid not null,
  revoked boolean not null default false,
  created_at timestamptz not null default now());
create table memberships (
  user_id uuid primary key references auth.users on delete cascade,
  is_permanent boolean not null default false,
  expires_at timestamptz);

create function internal.avatar_ref(path text, url text) returns jsonb language sql immutable as $$
  select case when path is not null then jsonb_build_object('kind', 'storage', 'bucket', 'avatars', 'path', path)
              when url is not null then jsonb_build_object('kind', 'url', 'url', url) end $$;
create table profiles (
  id uuid primary key references auth.users on delete cascade,
  username text unique not null,
  display_name text,
  avatar_url text,
  avatar_object_path text,
  avatar jsonb generated always as (internal.avatar_ref(avatar_object_path, avatar_url)) stored,
  needs_email_setup boolean not null default false,
  email_verified_at timestamptz,
  username_changed_at timestamptz,
  needs_username_change boolean not null default false,
  etiquette_passed_at timestamptz,
  comprehensive_passed_at timestamptz,
  banned_until timestamptz,
  points int not null default 0,
  primary_badge_id uuid,
  created_at timestamptz not null default now());

-- ---------- catalogue ----------
create table anime_types (id bigint primary key, name text not null);
create table anime_series (id bigint primary key, title text not null, title_original text, description text, cover_url text);
create table animes (
  id bigint primary key,
  title text not null, title_original text, pinyin_name text, aliases text[] not null default '{}',
  cover_url text, description text, director text, actors text[] not null default '{}', meta_tags text[] not null default '{}',
  type_id bigint references anime_types, series_id bigint references anime_series,
  region text, release_year int, release_date date,
  current_episodes int not null default 0, total_episodes int,
  is_finished boolean not null default false, is_published boolean not null default true,
  is_recommended boolean not null default false, is_sage boolean not null default false,
  requires_comprehensive boolean not null default false,
  bangumi_score numeric(3,1), bangumi_rating_total int,
  format text not null default 'tv', view_count bigint not null default 0, remarks text, hiatus_until date,
  update_weekday int, season_number int, season_subtitle text,
  created_at timestamptz not null default now(), updated_at timestamptz not null default now());
create table sources (id bigint primary key, anime_id bigint not null references animes, code text not null, name text not null, sort int not null default 0);
create table episodes (
  id bigint primary key, anime_id bigint not null references animes, source_id bigint references sources,
  episode_number numeric not null, kind text not null default 'main', title text, description text,
  duration_seconds int, release_date date, available_at timestamptz, stale_update_eligible_at timestamptz,
  media_file text not null,            -- file under media/ served at /media/
  hls_dir text,                        -- folder under media/ holding index.m3u8, or null
  content_revision int not null default 1,
  dandan_episode_id bigint);
-- an episode's routes besides its own source's (episodes.source_id, media_file): other sources serving it
create table episode_routes (episode_id bigint references episodes, source_id bigint references sources, media_file text not null,
  primary key (episode_id, source_id));
create table anime_tmdb_meta (
  anime_id bigint primary key references animes, tmdb_id bigint not null, media_type text, overview text,
  poster_path text, poster_cdn_url text, backdrop_path text, backdrop_cdn_url text, logo_path text, logo_cdn_url text,
  logo_language text, inheritance text, inherited_from_anime_id bigint, inherited_from_mapping_id bigint,
  synced_at timestamptz default now());
create table anime_related_comics (
  anime_id bigint references animes, comic_id bigint, title text, slug text, cover_url text, latest_chapter_title text,
  latest_chapter_updated_at timestamptz, is_finished boolean, relation_type text, source_work_bangumi_id bigint);
create view mv_series_score as
  select series_id, count(*)::int anime_count,
         round(avg(bangumi_score) filter (where bangumi_score is not null), 2) avg_bayesian,
         count(bangumi_score)::int rated_count, sum(view_count)::bigint total_views, max(release_year) latest_year
  from animes where series_id is not null and is_published group by series_id;
create table announcements (
  id bigint primary key, title text not null, body text, action_url text, action_text text,
  severity text not null default 'info', display_mode text not null default 'banner', pinned boolean not null default false,
  starts_at timestamptz, ends_at timestamptz, published_at timestamptz not null default now());

-- ---------- user data ----------
create table anime_favorites (
  user_id uuid references auth.users on delete cascade, anime_id bigint references animes, status int not null,
  created_at timestamptz not null default now(), primary key (user_id, anime_id));
create table play_progress (
  user_id uuid references auth.users on delete cascade, anime_id bigint references animes, episode_id bigint references episodes,
  position_ms bigint not null, duration_ms bigint, last_player_code text, last_played_at timestamptz not null default now(),
  primary key (user_id, episode_id));
create table play_events (id bigserial primary key, anime_id bigint, episode_id bigint, fingerprint text, user_id uuid, created_at timestamptz default now());
create table notifications (
  id uuid primary key default gen_random_uuid(), user_id uuid not null references auth.users on delete cascade,
  sender_id uuid, type text not null, title text not null, body text, data jsonb not null default '{}',
  is_read boolean not null default false, read_at timestamptz, created_at timestamptz not null default now());
create function internal.stamp_read() returns trigger language plpgsql as $$
begin if new.is_read and not old.is_read then new.read_at := now(); end if; return new; end $$;
create trigger notifications_read before update on notifications for each row execute function internal.stamp_read();

-- ---------- community ----------
create table comments (
  id bigserial primary key, anime_id bigint not null references animes, user_id uuid references auth.users on delete set null,
  legacy_author text, parent_id bigint references comments, reply_to_user_id uuid, content text not null,
  status text not null default 'visible', is_pinned boolean not null default false,
  like_count int not null default 0, dislike_count int not null default 0, reply_count int not null default 0,
  created_at timestamptz not null default now());
create table comment_reactions (comment_id bigint references comments on delete cascade, user_id uuid, reaction text, primary key (comment_id, user_id));
create table comment_notices (anime_id bigint primary key, content text not null, author text, updated_at timestamptz default now());
create table reports (
  id bigserial primary key, user_id uuid not null, target_type text not null, target_id bigint not null, reason text not null,
  created_at timestamptz default now(), unique (user_id, target_type, target_id));
create table danmaku (
  id bigserial primary key, episode_id bigint not null references episodes, user_id uuid, v_time real not null,
  content text not null, color text, mode text not null default 'scroll', created_at timestamptz default now());
create table external_danmaku (dandan_episode_id bigint not null, cid bigint not null, p text not null, m text not null);
create table badges (id uuid primary key, code text unique, name text, description text, icon_path text, eligibility_kind text);
create table user_badges (user_id uuid references auth.users on delete cascade, badge_id uuid references badges, expires_at timestamptz, primary key (user_id, badge_id));

-- ---------- episode feedback ----------
create table episode_incidents (id uuid primary key default gen_random_uuid(), episode_id bigint, reason text, title text, state text default 'investigating', created_at timestamptz default now());
create table episode_feedback (
  id bigserial unique, occurrence_id uuid primary key default gen_random_uuid(), issue_id uuid not null default gen_random_uuid(),
  user_id uuid not null, episode_id bigint not null, anime_id bigint not null, reason text not null, description text,
  client_submission_id text not null, occurred_at timestamptz, received_at timestamptz not null default now(),
  client jsonb, diagnostics jsonb, follow_up_of uuid, issue_status text not null default 'observing',
  unique (user_id, client_submission_id));

-- ---------- product issues ----------
create table product_issues (
  id uuid primary key default gen_random_uuid(), public_id serial, title text not null, summary text, issue_type text not null,
  area text not null, status text not null default 'open', publication_state text not null default 'pending',
  reporter_id uuid, merged_into uuid, created_at timestamptz not null default now(), published_at timestamptz);
create table product_issue_updates (issue_id uuid references product_issues, kind text, body text, status text, created_by_display text, created_at timestamptz default now());
create table product_issue_supports (issue_id uuid references product_issues, user_id uuid, created_at timestamptz default now(), primary key (issue_id, user_id));
create table product_issue_occurrences (
  id uuid primary key default gen_random_uuid(), issue_id uuid references product_issues, user_id uuid, kind text,
  details text, environment jsonb, client_kind text, submission_key text, created_at timestamptz default now(),
  unique (user_id, submission_key));

-- ---------- exam ----------
create table exam_questions (
  id bigserial primary key, part text not null, type text not null, body text not null, options jsonb not null,
  answer text[] not null, hint text, contributor_id uuid);
create table captcha_proofs (id text primary key, user_id uuid, action text, created_at timestamptz default now(), used boolean default false);
create table exam_attempts (
  id uuid primary key default gen_random_uuid(), user_id uuid not null, part text not null, question_ids bigint[] not null,
  started_at timestamptz not null default now(), deadline_at timestamptz not null, submitted_at timestamptz,
  score int, max_score int, passed boolean);
create table exam_question_submissions (
  id uuid primary key default gen_random_uuid(), user_id uuid not null, submission_key text not null, body text not null,
  options jsonb not null, correct_option text not null, explanation text, submitter_note text,
  status text not null default 'pending', review_note text, reviewed_at timestamptz, published_at timestamptz,
  version int not null default 1, show_contributor boolean not null default false, attribution_version int not null default 1,
  created_at timestamptz not null default now(), updated_at timestamptz not null default now(), unique (user_id, submission_key));

-- ---------- billing (stand-in: orders stay unpaid) ----------
create table products (
  id text primary key, type text not null, name text not null, description text, price numeric(10,2) not null,
  original_price numeric(10,2), duration_days int, badge text, is_recommended boolean default false,
  is_permanent boolean default false, promotion_start_at timestamptz, promotion_end_at timestamptz,
  sort_order int, is_active boolean default true);
create table orders (
  id uuid primary key default gen_random_uuid(), trade_no text unique not null, user_id uuid not null,
  product_id text references products, amount numeric(10,2) not null, status text not null default 'pending',
  pay_method text not null, pay_url text, product_snapshot jsonb not null, created_at timestamptz not null default now(),
  expires_at timestamptz not null, paid_at timestamptz);
create table preset_avatars (url text primary key, sort_order int);

-- ---------- e-mail codes, legacy accounts, wechat ----------
create table email_codes (
  id bigserial primary key, user_id uuid, purpose text not null, email text not null, code text not null,
  attempts int not null default 0, used boolean not null default false,
  created_at timestamptz not null default now(), expires_at timestamptz not null);
create table outbox_mail (id bigserial primary key, to_email text, subject text, body text, created_at timestamptz default now());
create table legacy_users (
  username text primary key, password_hash text not null, email text, attempts int not null default 0,
  locked_until timestamptz, migrated_user_id uuid);
create table wechat_bindings (
  user_id uuid primary key references auth.users on delete cascade, binding_id uuid not null default gen_random_uuid(),
  enabled boolean not null default true, disabled_types text[] not null default '{}', bound_at timestamptz default now());
create table wechat_bind_codes (code text primary key, user_id uuid not null, expires_at timestamptz not null);

-- ---------- config, ads, updates ----------
create table app_settings (key text primary key, value jsonb not null);
create table ad_placements (
  code text primary key, format text not null, vendor text not null, enabled boolean not null default true,
  reward_kind text, reward_value int, reward_unit text, cooldown_seconds int not null default 0,
  session_cap int not null default 0, daily_cap int, load_timeout_seconds int not null default 8);
create table ad_materials (
  id text primary key, placement_code text not null, row_no int not null default 1, column_no int not null default 1,
  title text not null, image_url text not null, click_url text not null, alt_text text,
  starts_at timestamptz, expires_at timestamptz, sort_order int not null default 0, updated_at timestamptz default now());
create table update_packages (name text primary key, content bytea not null);
create table app_releases (
  release_id bigint primary key, channel text not null, version_code int not null, version_name text not null,
  minimum_sdk int not null default 24, apk_name text not null references update_packages, release_notes text,
  update_message text, required boolean not null default false, patch_from_version_code int,
  patch_name text references update_packages, published_at timestamptz default now());

-- ---------- storage ----------
create table storage_objects (
  bucket text not null, name text not null, content bytea not null, mime text, owner uuid,
  id uuid not null default gen_random_uuid(), created_at timestamptz default now(), primary key (bucket, name));

-- ---------- client trust, playback, downloads ----------
create table client_trust_challenges (challenge text primary key, installation_id text, key_id text, expires_at timestamptz);
create table client_sessions (token text primary key, installation_id text, expires_at timestamptz);
create table download_leases (
  lease_id uuid primary key default gen_random_uuid(), download_id uuid not null, user_id uuid, episode_id bigint,
  installation_binding text, issued_at timestamptz default now(), valid_until timestamptz, content_revision int);

-- ---------- watch together ----------
create table watch_rooms (
  room_id text primary key, invite_code text unique not null, invite_expires_at timestamptz not null,
  host_user_id uuid not null, host_lease_until timestamptz, max_members int not null default 8, created_at timestamptz default now());
create table watch_room_snapshots (
  room_id text primary key references watch_rooms on delete cascade, revision bigint not null default 1,
  status text not null default 'open', episode_id bigint, anime_id bigint, content_identity text, timeline_revision text,
  duration_ms bigint, transport text not null default 'paused', anchor_position_ms bigint not null default 0,
  anchor_server_at timestamptz not null default now(), playback_rate real not null default 1, media_epoch int not null default 1,
  control_epoch int not null default 1, host_member_id text, hard_expires_at timestamptz, source_kind text,
  members jsonb not null default '[]', terminal_at timestamptz, terminal_reason text);
create table watch_room_members (
  room_id text references watch_rooms on delete cascade, member_id text not null, user_id uuid not null,
  device_instance_id text, role text not null default 'member', joined_at timestamptz default now(), left_at timestamptz,
  primary key (room_id, member_id));
create table watch_room_commands (room_id text, command_id text, kind text, args jsonb, result jsonb, primary key (room_id, command_id));
create table watch_room_chat (room_id text, message_id text, member_id text, text text, sent_at timestamptz default now(), primary key (room_id, message_id));
create function internal.notify_snapshot() returns trigger language plpgsql as $$
begin perform pg_notify('realtime', json_build_object('table', 'watch_room_snapshots', 'type', tg_op, 'room_id', new.room_id)::text);
return new; end $$;
create trigger watch_room_snapshots_rt after update on watch_room_snapshots for each row execute function internal.notify_snapshot();

-- ---------- other hosts ----------
create table analytics_events (id bigserial primary key, client_id text, body jsonb, received_at timestamptz default now());
create table crash_reports (id bigserial primary key, path text, body bytea, received_at timestamptz default now());
create table dns_txt_records (name text, data text, ttl int default 600, primary key (name, data));
create table status_monitors (service text, monitor_id text primary key, name text, status text, sort int);
create table status_monitor_history (monitor_id text references status_monitors, start_ts timestamptz, end_ts timestamptz, status text);
create table status_incidents (
  incident_id bigint primary key, service text, title text, status text, state text, started_at timestamptz,
  resolved_at timestamptz, affected jsonb default '[]', updates jsonb default '[]');
create table status_maintenances (
  maintenance_event_id bigint primary key, service text, title text, description text, status text,
  starts_at timestamptz, ends_at timestamptz, affected jsonb default '[]');

-- ---------- helpers ----------
create function internal.uid() returns uuid language sql stable as $$
  select nullif(current_setting('request.jwt.claims', true)::jsonb ->> 'sub', '')::uuid $$;
create function internal.header(name text) returns text language sql stable as $$
  select current_setting('request.headers', true)::jsonb ->> lower(name) $$;
create function internal.base_url() returns text language sql stable as $$
  select coalesce(nullif(current_setting('app.base_url', true), ''), 'http://127.0.0.1:54321') $$;
create function internal.is_vip(u uuid) returns boolean language sql stable as $$
  select exists (select 1 from memberships m where m.user_id = u and (m.is_permanent or m.expires_at > now())) $$;
-- text similarity: Jaccard index of character bigrams (works for CJK titles)
create function internal.sim(a text, b text) returns numeric language sql immutable as $$
  with x as (select distinct substr(lower(a), i, 2) g from generate_series(1, greatest(char_length(a) - 1, 1)) i),
       y as (select distinct substr(lower(b), i, 2) g from generate_series(1, greatest(char_length(b) - 1, 1)) i)
  select round(coalesce((select count(*) from x join y using (g))::numeric
    / nullif((select count(*) from (select g from x union select g from y) u), 0), 0), 2) $$;
