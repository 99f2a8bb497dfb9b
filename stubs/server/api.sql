-- RPCs (POST /rest/v1/rpc/<name>): body keys are named arguments; DEFAULTs repeat the app's DTO defaults,
-- since the client leaves out every parameter equal to its default. Each returns the JSON the app decodes.

-- ================= shared row builders =================
create function internal.anime_json(a animes) returns jsonb language sql stable as $$
  select jsonb_build_object('id', a.id, 'series_id', a.series_id, 'title', a.title, 'title_original', a.title_original,
    'pinyin_name', a.pinyin_name, 'aliases', to_jsonb(a.aliases), 'cover_url', a.cover_url, 'description', a.description,
    'director', a.director, 'actors', to_jsonb(a.actors), 'meta_tags', to_jsonb(a.meta_tags), 'type_id', a.type_id,
    'anime_type', (select jsonb_build_object('id', t.id, 'name', t.name) from anime_types t where t.id = a.type_id),
    'region', a.region, 'release_year', a.release_year, 'release_date', a.release_date, 'view_count', a.view_count,
    'total_views', a.view_count, 'bangumi_score', a.bangumi_score, 'score', a.bangumi_score,
    'bangumi_rating_total', a.bangumi_rating_total, 'is_finished', a.is_finished, 'is_recommended', a.is_recommended,
    'total_episodes', a.total_episodes, 'current_episodes', a.current_episodes, 'format', a.format, 'remarks', a.remarks,
    'hiatus_until', a.hiatus_until, 'season_number', a.season_number, 'season_subtitle', a.season_subtitle,
    'requires_comprehensive', a.requires_comprehensive, 'updated_at', a.updated_at, 'weekday', a.update_weekday,
    'update_weekday', a.update_weekday, 'latest_year', a.release_year,
    'is_updated_today', exists (select 1 from episodes e where e.anime_id = a.id and e.available_at::date = current_date),
    'update_text', case when a.is_finished then '全' || coalesce(a.total_episodes, a.current_episodes) || '集'
                        else '更新至' || a.current_episodes || '集' end) $$;

create function internal.visible(a animes) returns boolean language sql stable as $$
  select a.is_published and (not a.is_sage or coalesce(public.can_access_sage(), false)) $$;

create function internal.profile_author(u uuid, legacy text default null) returns jsonb language sql stable as $$
  select case when p.id is null then jsonb_build_object('kind', 'legacy', 'name', coalesce(legacy, '旧用户'))
    else jsonb_build_object('kind', 'user', 'name', coalesce(p.display_name, p.username), 'avatar', p.avatar,
      'avatar_url', p.avatar_url, 'primary_badge', internal.primary_badge(p.id)) end
  from (select 1) x left join profiles p on p.id = u $$;

create function internal.badge_json(b badges, expires timestamptz) returns jsonb language sql stable as $$
  select jsonb_build_object('id', b.id, 'code', b.code, 'name', b.name, 'description', b.description,
    'icon_path', b.icon_path, 'expires_at', expires) $$;

create function internal.primary_badge(u uuid) returns jsonb language sql stable as $$
  select internal.badge_json(b, ub.expires_at) from profiles p join badges b on b.id = p.primary_badge_id
    join user_badges ub on ub.user_id = p.id and ub.badge_id = b.id
  where p.id = u and (ub.expires_at is null or ub.expires_at > now()) $$;

-- the posting gate shared by comments and danmaku: null when allowed, else the error object
create function internal.post_gate(a animes) returns jsonb language plpgsql stable as $$
declare p profiles; u uuid := internal.uid();
begin
  if u is null then return jsonb_build_object('ok', false, 'error', 'not_signed_in'); end if;
  select * into p from profiles where id = u;
  if p.banned_until > now() then return jsonb_build_object('ok', false, 'error', 'banned', 'expires_at', p.banned_until); end if;
  if p.email_verified_at is null then return jsonb_build_object('ok', false, 'error', 'email_not_verified'); end if;
  if p.etiquette_passed_at is null then return jsonb_build_object('ok', false, 'error', 'etiquette_required'); end if;
  if a.requires_comprehensive and p.comprehensive_passed_at is null then
    return jsonb_build_object('ok', false, 'error', 'comprehensive_required'); end if;
  return null;
end $$;

-- ================= catalogue, search, home =================
create function public.can_access_sage() returns boolean language sql stable as $$
  select coalesce((select comprehensive_passed_at is not null from profiles where id = internal.uid()), false) $$;

create function public.get_homepage_full(p_weekday int default null, p_section_limit int default 20, p_platform text default 'client')
returns jsonb language plpgsql stable as $$
declare lim int := least(greatest(coalesce(p_section_limit, 20), 1), 60);
  wd int := coalesce(p_weekday, extract(isodow from now())::int - 1);
begin
  return jsonb_build_object(
    'recommended', (select coalesce(jsonb_agg(j order by rn), '[]') from (select internal.anime_json(a) || jsonb_build_object('rank', row_number() over w) j, row_number() over w rn
        from animes a where internal.visible(a) and a.is_recommended window w as (order by a.view_count desc, a.id) limit lim) s),
    'today_schedule', (select coalesce(jsonb_agg(j order by rn), '[]') from (select internal.anime_json(a) || jsonb_build_object('rank', row_number() over w) j, row_number() over w rn
        from animes a where internal.visible(a) and a.update_weekday = wd and not a.is_finished window w as (order by a.view_count desc, a.id) limit lim) s),
    'recently_new', (select coalesce(jsonb_agg(j order by rn), '[]') from (select internal.anime_json(a) || jsonb_build_object('rank', row_number() over w) j, row_number() over w rn
        from animes a where internal.visible(a) and a.release_year >= extract(year from now())::int - 1 window w as (order by a.release_date desc nulls last, a.id) limit lim) s),
    'recently_old', (select coalesce(jsonb_agg(j order by rn), '[]') from (select internal.anime_json(a) || jsonb_build_object('rank', row_number() over w) j, row_number() over w rn
        from animes a where internal.visible(a) and a.release_year < extract(year from now())::int - 1 window w as (order by a.updated_at desc, a.id) limit lim) s),
    'series_rating', (select coalesce(jsonb_agg(j order by rn), '[]') from (
        select internal.anime_json(a) || jsonb_build_object('avg_bayesian', m.avg_bayesian, 'total_views', m.total_views,
          'latest_year', m.latest_year, 'title', s.title, 'cover_url', coalesce(s.cover_url, a.cover_url), 'rank', row_number() over w) j, row_number() over w rn
        from mv_series_score m join anime_series s on s.id = m.series_id
        join lateral (select * from animes x where x.series_id = m.series_id and internal.visible(x) order by x.season_number limit 1) a on true
        where m.avg_bayesian is not null window w as (order by m.avg_bayesian desc, m.series_id) limit lim) s),
    'announcements', (select coalesce(jsonb_agg(to_jsonb(n) order by n.pinned desc, n.published_at desc), '[]') from announcements n
        where n.published_at <= now() and (n.starts_at is null or n.starts_at <= now()) and (n.ends_at is null or n.ends_at > now())),
    'ads', (select jsonb_object_agg(code, coalesce((select jsonb_agg(jsonb_build_object('id', m.id, 'placement_code', m.placement_code,
          'row_no', m.row_no, 'column_no', m.column_no, 'title', m.title, 'image_url', m.image_url, 'click_url', m.click_url,
          'alt_text', m.alt_text, 'updated_at', m.updated_at) order by m.row_no, m.column_no, m.sort_order)
        from ad_materials m where m.placement_code = code and (m.starts_at is null or m.starts_at <= now())
          and (m.expires_at is null or m.expires_at > now())), '[]'))
        from unnest(array['home_carousel', 'home_below_carousel', 'recent_below_list', 'schedule_below_weekly']) code));
end $$;

create function public.get_anime_detail(p_id bigint) returns jsonb language plpgsql stable as $$
declare a animes;
begin
  select * into a from animes where id = p_id;
  if a.id is null or not internal.visible(a) then return null; end if;
  return jsonb_build_object(
    'anime', internal.anime_json(a),
    'sources', (select coalesce(jsonb_agg(jsonb_build_object('id', s.id, 'code', s.code, 'name', s.name,
        'episodes', (select coalesce(jsonb_agg(internal.episode_json(e) order by e.episode_number), '[]') from episodes e where e.source_id = s.id))
        order by s.sort), '[]') from sources s where s.anime_id = a.id),
    'episodes', (select coalesce(jsonb_agg(internal.episode_json(e) order by e.episode_number), '[]') from episodes e where e.anime_id = a.id),
    'related', (select coalesce(jsonb_agg(internal.anime_json(r) order by r.view_count desc), '[]') from (select * from animes r
        where r.id <> a.id and internal.visible(r) and r.meta_tags && a.meta_tags and r.series_id is distinct from a.series_id
        order by r.view_count desc limit 6) r),
    'series_seasons', (select coalesce(jsonb_agg(internal.anime_json(r) order by r.season_number, r.release_date), '[]') from animes r
        where a.series_id is not null and r.series_id = a.series_id and internal.visible(r)));
end $$;

create function internal.episode_json(e episodes) returns jsonb language sql stable as $$
  select jsonb_build_object('id', e.id, 'episode_number', e.episode_number, 'kind', e.kind, 'title', e.title,
    'description', e.description, 'duration_seconds', e.duration_seconds, 'release_date', e.release_date,
    'available_at', e.available_at, 'stale_update_eligible_at', e.stale_update_eligible_at) $$;

create function public.get_anime_tmdb_meta(p_anime_id bigint) returns jsonb language sql stable as $$
  select to_jsonb(t) - 'anime_id' from anime_tmdb_meta t where t.anime_id = p_anime_id $$;

-- shared list query for browse_animes / search_animes
create function internal.anime_list(q text, page int, per int, sort_by text, sort_order text, type_id bigint, tags text[],
  finished boolean, only_published boolean, fmt text, yr int, yr_lte int) returns jsonb language plpgsql stable as $$
declare res jsonb; col text := case when sort_by in ('created_at', 'updated_at', 'view_count', 'bangumi_score', 'release_year',
  'release_date', 'title') then sort_by else 'created_at' end;
begin
  if page < 1 or per < 1 then raise exception 'invalid paging' using errcode = '22023'; end if;
  execute format($q$
    select coalesce(jsonb_agg(j), '[]') from (
      select internal.anime_json(a) || jsonb_build_object('rank', case when $1 is null then 0
          when a.title ilike $1 || '%%' then 1.0 else 0.5 end, 'total_count', count(*) over ()) j
      from animes a
      where (not $9 or internal.visible(a)) and (not a.is_sage or coalesce(public.can_access_sage(), false))
        and ($1 is null or a.title ilike '%%' || $1 || '%%' or a.title_original ilike '%%' || $1 || '%%'
             or a.pinyin_name ilike '%%' || $1 || '%%' or exists (select 1 from unnest(a.aliases) x where x ilike '%%' || $1 || '%%'))
        and ($4 is null or a.type_id = $4) and ($5 is null or a.meta_tags @> $5) and ($6 is null or a.is_finished = $6)
        and ($7 is null or a.format = $7) and ($8 is null or a.release_year = $8) and ($10 is null or a.release_year <= $10)
      order by a.%I %s nulls last, a.id limit $3 offset ($2 - 1) * $3) s$q$,
    col, case when lower(sort_order) = 'asc' then 'asc' else 'desc' end)
  into res using nullif(trim(q), ''), page, per, type_id, tags, finished, fmt, yr, coalesce(only_published, true), yr_lte;
  return res;
end $$;

create function public.browse_animes(page_number int default 1, items_per_page int default 24, sort_by text default 'title',
  sort_order text default 'asc', filter_type_id bigint default null, filter_meta_tags text[] default null,
  filter_is_finished boolean default null, filter_only_published boolean default true, filter_format text default null,
  filter_release_year int default null, filter_release_year_lte int default null) returns jsonb language sql stable as $$
  select internal.anime_list(null, page_number, items_per_page, sort_by, sort_order, filter_type_id, filter_meta_tags,
    filter_is_finished, filter_only_published, filter_format, filter_release_year, filter_release_year_lte) $$;

create function public.search_animes(search_term text default null, page_number int default 1, items_per_page int default 20,
  sort_by text default 'created_at', sort_order text default 'desc', filter_type_id bigint default null,
  filter_meta_tags text[] default null, filter_is_finished boolean default null, filter_only_published boolean default true,
  filter_format text default null, filter_release_year int default null, filter_release_year_lte int default null)
returns jsonb language sql stable as $$
  select internal.anime_list(search_term, page_number, least(greatest(items_per_page, 1), 60), sort_by, sort_order,
    filter_type_id, filter_meta_tags, filter_is_finished, filter_only_published, filter_format, filter_release_year,
    filter_release_year_lte) $$;

create function public.suggest_animes(q text, lim int default 10) returns jsonb language sql stable as $$
  select coalesce(jsonb_agg(j order by (j->>'rank')::numeric desc, (j->>'id')::bigint), '[]') from (
    select jsonb_build_object('id', a.id, 'title', a.title, 'title_original', a.title_original, 'cover_url', a.cover_url,
      'type_id', a.type_id, 'release_year', a.release_year, 'bangumi_score', a.bangumi_score,
      'rank', case when a.title ilike left(q, 32) || '%' then 1.0 else 0.5 end) j
    from animes a where internal.visible(a) and length(trim(coalesce(q, ''))) > 0
      and (a.title ilike '%' || left(trim(q), 32) || '%' or a.pinyin_name ilike '%' || left(trim(q), 32) || '%'
           or a.title_original ilike '%' || left(trim(q), 32) || '%')
    order by a.view_count desc limit least(greatest(lim, 1), 20)) s $$;

create function public.has_gated_anime_search_match(p_query text) returns boolean language sql stable as $$
  select exists (select 1 from animes a where a.is_published and a.is_sage and length(trim(coalesce(p_query, ''))) > 0
    and (a.title ilike '%' || trim(p_query) || '%' or a.title_original ilike '%' || trim(p_query) || '%')) $$;

create function public.get_random_animes(p_limit int default 12) returns jsonb language sql volatile as $$
  select coalesce(jsonb_agg(internal.anime_json(a)), '[]') from (select * from animes a where internal.visible(a)
    order by random() limit least(greatest(p_limit, 1), 20)) a $$;

create function public.get_sage_animes(p_page int default 1, p_items_per_page int default 24, p_sort_by text default 'updated_at')
returns jsonb language plpgsql stable as $$
declare col text := case when p_sort_by in ('updated_at', 'bangumi_score', 'created_at') then p_sort_by else 'updated_at' end; res jsonb;
begin
  if not public.can_access_sage() then return '[]'; end if;
  execute format('select coalesce(jsonb_agg(j), ''[]'') from (select internal.anime_json(a) || jsonb_build_object(''total_count'', count(*) over ()) j
    from animes a where a.is_published and a.is_sage order by a.%I desc nulls last, a.id limit $1 offset ($2 - 1) * $1) s', col)
  into res using greatest(p_items_per_page, 1), greatest(p_page, 1);
  return res;
end $$;

create function public.get_recently_updated_animes(p_days int default 1, p_type_id int default null, p_region text default null,
  p_limit int default 100, p_offset int default 0) returns jsonb language sql stable as $$
  select coalesce(jsonb_agg(j), '[]') from (
    select internal.anime_json(a) || jsonb_build_object('total_count', count(*) over ()) j from animes a
    where internal.visible(a) and (p_type_id is null or a.type_id = p_type_id) and (p_region is null or a.region = p_region)
      and exists (select 1 from episodes e where e.anime_id = a.id and e.available_at > now() - make_interval(days => greatest(p_days, 1))
                  and e.available_at <= now())
    order by (select max(e.available_at) from episodes e where e.anime_id = a.id and e.available_at <= now()) desc, a.id
    limit greatest(p_limit, 0) offset greatest(p_offset, 0)) s $$;

create function public.get_anime_meta_tags() returns jsonb language sql stable as $$
  select coalesce(jsonb_agg(jsonb_build_object('tag', tag, 'anime_count', n) order by n desc, tag), '[]')
  from (select t tag, count(*) n from animes a, unnest(a.meta_tags) t where internal.visible(a) group by t) s $$;

create function public.get_leaderboard(p_kind text, p_type_id bigint default null, p_region text default null, p_year int default null,
  p_limit int default 50, p_offset int default 0) returns jsonb language sql stable as $$
  select coalesce(jsonb_agg(internal.anime_json(a) || jsonb_build_object('score', s.score, 'rank', s.rank, 'total_count', s.total) order by s.rank), '[]')
  from (select a.id, x.score, row_number() over (order by x.score desc nulls last, a.id) rank, count(*) over () total
        from animes a cross join lateral (select case p_kind
          when 'trending_week' then (select count(*) from play_events p where p.anime_id = a.id and p.created_at > now() - interval '7 days') * 10 + a.view_count / 100.0
          when 'rating' then a.bangumi_score::numeric
          when 'rising' then (select count(*) from play_events p where p.anime_id = a.id and p.created_at > now() - interval '3 days') + a.view_count / 1000.0
          when 'hidden_gem' then case when a.bangumi_score >= 7 then a.bangumi_score * 1000 / (a.view_count + 1000) end
          when 'danmaku_heat' then (select count(*) from danmaku d join episodes e on e.id = d.episode_id where e.anime_id = a.id)::numeric
          end score) x
        where internal.visible(a) and p_kind in ('trending_week', 'rating', 'rising', 'hidden_gem', 'danmaku_heat')
          and x.score is not null and (p_type_id is null or a.type_id = p_type_id)
          and (p_region is null or a.region = p_region) and (p_year is null or a.release_year = p_year)) s
  join animes a on a.id = s.id where s.rank > p_offset and s.rank <= p_offset + p_limit $$;
