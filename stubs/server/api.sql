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
          'latest_year', m.latest_year, 'id', s.id, 'title', s.title, 'cover_url', coalesce(s.cover_url, a.cover_url), 'rank', row_number() over w) j, row_number() over w rn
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
        where r.id <> a.id and internal.visible(r) and r.meta_tags && a.meta_tags and (a.series_id is null or r.series_id is distinct from a.series_id)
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
        and ($4 is null or a.type_id = $4) and ($5 is null or a.meta_tags && $5) and ($6 is null or a.is_finished = $6)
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
  select not public.can_access_sage() and exists (select 1 from animes a where a.is_published and a.is_sage and length(trim(coalesce(p_query, ''))) > 0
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

-- ================= comments, danmaku, playback bookkeeping =================
create function internal.comment_json(c comments) returns jsonb language sql stable as $$
  select jsonb_build_object('id', c.id, 'parent_id', c.parent_id, 'reply_to_user_id', c.reply_to_user_id, 'content', c.content,
    'created_at', c.created_at, 'reply_count', c.reply_count, 'like_count', c.like_count,
    'is_mine', c.user_id is not distinct from internal.uid() and c.user_id is not null,
    'my_reaction', (select r.reaction from comment_reactions r where r.comment_id = c.id and r.user_id = internal.uid()),
    'author', internal.profile_author(c.user_id, c.legacy_author), 'status', c.status, 'is_pinned', c.is_pinned) $$;

create function internal.comment_page(p_anime bigint, p_parent bigint, p_limit int, p_cursor jsonb, p_sort text) returns jsonb
language plpgsql stable as $$
declare lim int := least(greatest(coalesce(p_limit, 20), 1), 50); off int := coalesce((p_cursor ->> 'offset')::int, 0);
  items jsonb; total int;
begin
  select count(*) into total from comments c where c.status = 'visible' and not (p_parent is null and c.is_pinned)
    and (case when p_parent is null then c.anime_id = p_anime and c.parent_id is null else c.parent_id = p_parent end);
  select coalesce(jsonb_agg(internal.comment_json(x.c) order by n), '[]') into items from (
    select c, row_number() over (order by
      case when p_sort = 'most_liked' then c.like_count when p_sort = 'most_replies' then c.reply_count end desc nulls last,
      case when p_parent is null then c.created_at end desc, c.created_at, c.id) n
    from comments c where c.status = 'visible' and not (p_parent is null and c.is_pinned)
      and (case when p_parent is null then c.anime_id = p_anime and c.parent_id is null else c.parent_id = p_parent end)
    order by n limit lim offset off) x;
  return jsonb_build_object('items', items, 'total', total,
    'next_cursor', case when off + lim < total then jsonb_build_object('offset', off + lim) end,
    'notice', case when p_parent is null then (select jsonb_build_object('content', n.content, 'updated_at', n.updated_at,
        'author', jsonb_build_object('kind', 'official', 'name', n.author)) from comment_notices n where n.anime_id = p_anime) end,
    'pinned', case when p_parent is null and off = 0 then (select coalesce(jsonb_agg(internal.comment_json(c) order by c.created_at desc), '[]')
        from comments c where c.anime_id = p_anime and c.parent_id is null and c.is_pinned and c.status = 'visible') else '[]' end);
end $$;

create function public.get_comments(p_anime_id bigint, p_limit int default 20, p_cursor jsonb default null, p_sort text default 'latest')
returns jsonb language sql stable as $$ select internal.comment_page(p_anime_id, null, p_limit, p_cursor, p_sort) $$;

create function public.get_comment_replies(p_parent_id bigint, p_limit int default 20, p_cursor jsonb default null)
returns jsonb language sql stable as $$ select internal.comment_page(null, p_parent_id, p_limit, p_cursor, 'oldest') $$;

create function internal.rate_limited(n int, window_s int, cnt bigint) returns jsonb language sql immutable as $$
  select case when cnt >= n then jsonb_build_object('ok', false, 'error', 'rate_limited', 'retry_after', window_s) end $$;

create function public.post_comment(p_anime_id bigint, p_content text, p_parent_id bigint default null) returns jsonb
language plpgsql as $$
declare a animes; par comments; c comments; gate jsonb; txt text := trim(coalesce(p_content, ''));
begin
  select * into a from animes where id = p_anime_id and is_published;
  if a.id is null then return jsonb_build_object('ok', false, 'error', 'not_found'); end if;
  gate := internal.post_gate(a);
  if gate is not null then return gate; end if;
  if txt = '' then return jsonb_build_object('ok', false, 'error', 'invalid'); end if;
  if char_length(txt) > 500 then return jsonb_build_object('ok', false, 'error', 'too_long'); end if;
  gate := internal.rate_limited(5, 60, (select count(*) from comments where user_id = internal.uid() and created_at > now() - interval '60 seconds'));
  if gate is not null then return gate; end if;
  if p_parent_id is not null then
    select * into par from comments where id = p_parent_id and anime_id = a.id and status = 'visible';
    if par.id is null then return jsonb_build_object('ok', false, 'error', 'not_found'); end if;
  end if;
  insert into comments (anime_id, user_id, parent_id, reply_to_user_id, content)
    values (a.id, internal.uid(), coalesce(par.parent_id, par.id), par.user_id, txt) returning * into c;
  if par.id is not null then
    update comments set reply_count = reply_count + 1 where id = c.parent_id;
    if par.user_id is not null and par.user_id <> internal.uid() then
      insert into notifications (user_id, sender_id, type, title, body, data) select par.user_id, internal.uid(), 'comment_reply',
        coalesce(p.display_name, p.username) || ' 回复了你的评论', left(txt, 80),
        jsonb_build_object('anime_id', a.id::text, 'comment_id', c.id::text) from profiles p where p.id = internal.uid();
    end if;
  end if;
  return jsonb_build_object('ok', true, 'comment', internal.comment_json(c));
end $$;

create function public.toggle_comment_reaction(p_comment_id bigint, p_reaction text default 'like') returns jsonb language plpgsql as $$
declare c comments; old text; now_r text;
begin
  if internal.uid() is null then return jsonb_build_object('ok', false, 'error', 'not_signed_in'); end if;
  if p_reaction not in ('like', 'dislike') then return jsonb_build_object('ok', false, 'error', 'invalid'); end if;
  select * into c from comments where id = p_comment_id and status = 'visible';
  if c.id is null then return jsonb_build_object('ok', false, 'error', 'not_found'); end if;
  select reaction into old from comment_reactions where comment_id = c.id and user_id = internal.uid();
  delete from comment_reactions where comment_id = c.id and user_id = internal.uid();
  if old is distinct from p_reaction then
    insert into comment_reactions values (c.id, internal.uid(), p_reaction); now_r := p_reaction; end if;
  update comments set like_count = greatest(like_count + (now_r is not distinct from 'like')::int - (old is not distinct from 'like')::int, 0),
    dislike_count = greatest(dislike_count + (now_r is not distinct from 'dislike')::int - (old is not distinct from 'dislike')::int, 0)
    where id = c.id returning * into c;
  return jsonb_build_object('ok', true, 'reaction', now_r, 'like_count', c.like_count, 'dislike_count', c.dislike_count);
end $$;

create function public.delete_own_comment(p_comment_id bigint) returns jsonb language plpgsql as $$
declare c comments;
begin
  if internal.uid() is null then return jsonb_build_object('ok', false, 'error', 'not_signed_in'); end if;
  update comments set status = 'deleted' where id = p_comment_id and user_id = internal.uid() and status = 'visible' returning * into c;
  if c.id is null then return jsonb_build_object('ok', false, 'error', 'not_found'); end if;
  if c.parent_id is not null then update comments set reply_count = greatest(reply_count - 1, 0) where id = c.parent_id; end if;
  return jsonb_build_object('ok', true);
end $$;

create function public.report(p_target_type text, p_target_id bigint, p_reason text) returns jsonb language plpgsql as $$
declare owner uuid; rid bigint; u uuid := internal.uid();
begin
  if u is null then return jsonb_build_object('ok', false, 'error', 'not_signed_in'); end if;
  if p_reason not in ('illegal', 'political', 'sexual', 'harassment', 'flamebait', 'insult', 'spam', 'other', 'vent') then
    return jsonb_build_object('ok', false, 'error', 'invalid_reason'); end if;
  if p_target_type = 'comment' then select user_id into owner from comments where id = p_target_id and status = 'visible';
  elsif p_target_type = 'danmaku' then select user_id into owner from danmaku where id = p_target_id;
  else return jsonb_build_object('ok', false, 'error', 'invalid'); end if;
  if not found then return jsonb_build_object('ok', false, 'error', 'not_found'); end if;
  if owner = u then return jsonb_build_object('ok', false, 'error', 'self_target'); end if;
  select id into rid from reports where user_id = u and target_type = p_target_type and target_id = p_target_id;
  if rid is not null then return jsonb_build_object('ok', true, 'report_id', rid, 'already_reported', true); end if;
  if (select count(*) from reports where user_id = u and created_at > now() - interval '1 hour') >= 20 then
    return jsonb_build_object('ok', false, 'error', 'rate_limited', 'retry_after', 3600); end if;
  insert into reports (user_id, target_type, target_id, reason) values (u, p_target_type, p_target_id, p_reason) returning id into rid;
  return jsonb_build_object('ok', true, 'report_id', rid, 'already_reported', false);
end $$;

create function internal.danmaku_json(d danmaku) returns jsonb language sql immutable as $$
  select jsonb_build_object('id', d.id, 'v_time', d.v_time, 'content', d.content, 'color', d.color, 'mode', d.mode) $$;

create function public.get_danmaku_page(p_episode_id bigint, p_after_id bigint default 0, p_limit int default 500) returns jsonb
language sql stable as $$
  select coalesce(jsonb_agg(internal.danmaku_json(d) order by d.id), '[]') from (select * from danmaku
    where episode_id = p_episode_id and id > coalesce(p_after_id, 0) order by id limit least(greatest(p_limit, 1), 500)) d $$;

create function public.send_danmaku(p_episode_id bigint, p_content text, p_v_time real, p_color text default '#FFFFFF',
  p_mode text default 'scroll') returns jsonb language plpgsql as $$
declare a animes; d danmaku; gate jsonb; txt text := trim(coalesce(p_content, ''));
begin
  select an.* into a from episodes e join animes an on an.id = e.anime_id where e.id = p_episode_id;
  if a.id is null then return jsonb_build_object('ok', false, 'error', 'not_found'); end if;
  gate := internal.post_gate(a);
  if gate is not null then return gate; end if;
  if txt = '' or p_v_time < 0 or p_mode not in ('scroll', 'top', 'bottom') or (p_color is not null and p_color !~ '^#[0-9A-Fa-f]{6}$') then
    return jsonb_build_object('ok', false, 'error', 'invalid'); end if;
  if char_length(txt) > 100 then return jsonb_build_object('ok', false, 'error', 'too_long'); end if;
  gate := internal.rate_limited(10, 30, (select count(*) from danmaku where user_id = internal.uid() and created_at > now() - interval '30 seconds'));
  if gate is not null then return gate; end if;
  insert into danmaku (episode_id, user_id, v_time, content, color, mode) values (p_episode_id, internal.uid(), p_v_time, txt, upper(p_color), p_mode)
    returning * into d;
  return jsonb_build_object('ok', true, 'danmaku', internal.danmaku_json(d));
end $$;

create function public.set_play_progress(p_episode_id bigint, p_position_ms int, p_duration_ms int default null,
  p_player_code text default null) returns jsonb language plpgsql as $$
declare e episodes; done boolean;
begin
  if internal.uid() is null then return jsonb_build_object('ok', false, 'error', 'not_signed_in'); end if;
  select * into e from episodes where id = p_episode_id;
  if e.id is null then return jsonb_build_object('ok', false, 'error', 'not_found'); end if;
  if p_position_ms < 0 or p_duration_ms <= 0 then return jsonb_build_object('ok', false, 'error', 'invalid'); end if;
  -- besides the anime's sources the app names its own routes: 'hls' and the single-URL 'android-fallback'
  if p_player_code is not null and p_player_code not in ('hls', 'android-fallback')
     and not exists (select 1 from sources where anime_id = e.anime_id and code = p_player_code) then
    return jsonb_build_object('ok', false, 'error', 'invalid_source'); end if;
  done := p_duration_ms is not null and p_position_ms >= p_duration_ms * 0.95;
  insert into play_progress values (internal.uid(), e.anime_id, e.id,
      case when done then p_duration_ms else least(p_position_ms, coalesce(p_duration_ms, p_position_ms)) end, p_duration_ms, p_player_code, now())
    on conflict (user_id, episode_id) do update set position_ms = excluded.position_ms,
      duration_ms = coalesce(excluded.duration_ms, play_progress.duration_ms), last_player_code = coalesce(excluded.last_player_code,
      play_progress.last_player_code), last_played_at = now();
  return jsonb_build_object('ok', true, 'anime_id', e.anime_id, 'episode_id', e.id,
    'position_ms', case when done then p_duration_ms else p_position_ms end, 'auto_completed', done);
end $$;

create function public.track_anime_play(p_anime_id bigint, p_episode_id bigint, p_fingerprint text) returns jsonb language plpgsql as $$
begin
  if exists (select 1 from play_events where anime_id = p_anime_id and fingerprint = p_fingerprint
             and created_at > now() - interval '30 minutes') then return null; end if;
  insert into play_events (anime_id, episode_id, fingerprint, user_id) values (p_anime_id, p_episode_id, p_fingerprint, internal.uid());
  update animes set view_count = view_count + 1 where id = p_anime_id;
  return null;
end $$;

create function internal.feedback_item(f episode_feedback) returns jsonb language sql stable as $$
  select jsonb_build_object('occurrence_id', f.occurrence_id, 'issue_id', f.issue_id,
    'receipt_state', case when f.issue_status = 'resolved' then 'closed' else 'received' end, 'issue_status', f.issue_status,
    'reason', f.reason, 'episode_id', f.episode_id, 'anime_id', f.anime_id, 'occurred_at', coalesce(f.occurred_at, f.received_at),
    'received_at', f.received_at, 'can_follow_up', f.received_at > now() - interval '7 days',
    'incident', (select jsonb_build_object('id', i.id, 'title', i.title, 'state', i.state,
        'status_url', internal.base_url() || '/v1/services/xfdm/incidents/' || i.id)
      from episode_incidents i where i.episode_id = f.episode_id and i.reason = f.reason and i.state <> 'resolved' limit 1)) $$;

create function public.submit_episode_feedback_v2(p_episode_id bigint, p_reason text, p_description text default null,
  p_client_submission_id text default null, p_occurred_at text default null, p_client_platform text default null,
  p_client_version text default null, p_player_code text default null, p_is_hls boolean default null,
  p_diagnostics jsonb default null, p_follow_up_of text default null, p_route_mode text default 'off') returns jsonb
language plpgsql as $$
declare e episodes; f episode_feedback; u uuid := internal.uid(); open_issue uuid; n int;
begin
  if u is null then return jsonb_build_object('ok', false, 'error', 'not_signed_in'); end if;
  if coalesce(p_client_submission_id, '') = '' then return jsonb_build_object('ok', false, 'error', 'invalid_request'); end if;
  if p_reason not in ('unplayable', 'slow', 'no_danmaku', 'stale_update', 'av_issue', 'subtitle', 'wrong_source') then
    return jsonb_build_object('ok', false, 'error', 'invalid_reason'); end if;
  if char_length(coalesce(p_description, '')) > 500 then return jsonb_build_object('ok', false, 'error', 'description_too_long'); end if;
  select * into e from episodes where id = p_episode_id;
  if e.id is null then return jsonb_build_object('ok', false, 'error', 'episode_not_found'); end if;
  select * into f from episode_feedback where user_id = u and client_submission_id = p_client_submission_id;
  if f.occurrence_id is not null then
    if f.episode_id <> e.id or f.reason <> p_reason then return jsonb_build_object('ok', false, 'error', 'idempotency_conflict'); end if;
    return internal.feedback_item(f) || jsonb_build_object('ok', true, 'id', f.id, 'replayed', true,
      'diagnostics_accepted', case when f.diagnostics is null then 'absent' else 'accepted' end);
  end if;
  -- a report (route mode check) whose words match an open published issue of the player (playback, danmaku) is an App
  -- problem: 功能反馈 is suggested first; confirmed, it is filed as the episode's
  if p_route_mode = 'check' and char_length(trim(coalesce(p_description, ''))) >= 2 and exists (select 1
      from jsonb_array_elements(internal.issue_candidates(trim(p_description), null)) c
      where (c ->> 'strong')::boolean and c ->> 'area' in ('playback', 'danmaku')) then
    return jsonb_build_object('ok', false, 'error', 'suggest_reroute', 'route', 'product_feedback', 'rule_revision', 1);
  end if;
  if p_reason = 'stale_update' and e.stale_update_eligible_at > now() then
    return jsonb_build_object('ok', false, 'error', 'stale_update_not_eligible'); end if;
  if p_follow_up_of is null and exists (select 1 from episode_feedback where user_id = u and episode_id = e.id and reason = p_reason
      and received_at > now() - interval '1 day') then return jsonb_build_object('ok', false, 'error', 'already_submitted'); end if;
  select count(*) into n from episode_feedback where user_id = u and received_at > now() - interval '1 hour';
  if n >= 10 then return jsonb_build_object('ok', false, 'error', 'rate_limited', 'retry_after', 3600); end if;
  select issue_id into open_issue from episode_feedback where episode_id = e.id and reason = p_reason and issue_status <> 'resolved' limit 1;
  insert into episode_feedback (issue_id, user_id, episode_id, anime_id, reason, description, client_submission_id, occurred_at,
      client, diagnostics, follow_up_of)
    values (coalesce(open_issue, gen_random_uuid()), u, e.id, e.anime_id, p_reason, p_description, p_client_submission_id,
      p_occurred_at::timestamptz, jsonb_strip_nulls(jsonb_build_object('platform', p_client_platform, 'version', p_client_version,
      'player_code', p_player_code, 'is_hls', p_is_hls, 'route_mode', p_route_mode)), p_diagnostics, p_follow_up_of::uuid)
    returning * into f;
  if (select count(distinct user_id) from episode_feedback where issue_id = f.issue_id) >= 3
     and not exists (select 1 from episode_incidents where episode_id = e.id and reason = p_reason and state <> 'resolved') then
    insert into episode_incidents (episode_id, reason, title) values (e.id, p_reason, '多位用户反馈该集播放问题');
  end if;
  return internal.feedback_item(f) || jsonb_build_object('ok', true, 'id', f.id, 'replayed', false,
    'diagnostics_accepted', case when p_diagnostics is null then 'absent' when p_diagnostics ? 'schema_version' then 'accepted' else 'partial' end);
end $$;

create function public.get_my_episode_feedback(p_occurrence_id text default null, p_limit int default 20, p_offset int default 0)
returns jsonb language sql stable as $$
  select case when internal.uid() is null then jsonb_build_object('ok', false, 'error', 'not_signed_in') else
    jsonb_build_object('ok', true, 'items', (select coalesce(jsonb_agg(internal.feedback_item(f) order by f.received_at desc), '[]')
      from (select * from episode_feedback f where f.user_id = internal.uid()
            and (p_occurrence_id is null or f.occurrence_id::text = p_occurrence_id)
            order by f.received_at desc limit least(greatest(p_limit, 1), 50) offset greatest(p_offset, 0)) f)) end $$;

-- ================= account, favourites, history, orders, badges =================
-- {'_raise': CODE}: server.py commits the transaction, then answers like a raised exception with message CODE
create function internal.fail(code text) returns jsonb language sql immutable as $$ select jsonb_build_object('_raise', code) $$;

create function public.check_username_available(p_username text) returns jsonb language sql stable as $$
  select jsonb_build_object('available', r is null, 'reason', r) from (select case
    when coalesce(p_username, '') = '' then 'empty'
    when p_username ~ '\s' then 'whitespace'
    when p_username ~ '[[:cntrl:]]' then 'control_char'
    when p_username ~ '[\u200b-\u200f\u2060\ufeff]' then 'invisible'
    when p_username ~ '[\u3040-\u30ff\u3400-\u9fff\uac00-\ud7af]' then 'cjk'
    when p_username like '%@%' then 'email_like'
    when char_length(p_username) not between 3 and 20 then 'length'
    when p_username !~ '^[A-Za-z][A-Za-z0-9_]*$' then 'charset'
    when lower(p_username) in ('admin', 'root', 'system', 'support', 'xfdm', 'official', 'moderator') then 'reserved'
    when exists (select 1 from profiles where lower(username) = lower(p_username) and id is distinct from internal.uid()) then 'taken'
    when exists (select 1 from legacy_users where lower(username) = lower(p_username) and migrated_user_id is null) then 'reserved_for_legacy'
  end r) s $$;

create function public.update_profile(p_username text default null, p_display_name text default null, p_avatar_url text default null)
returns jsonb language plpgsql as $$
declare p profiles; n int := 0; why text;
begin
  select * into p from profiles where id = internal.uid() for update;
  if p.id is null then return jsonb_build_object('ok', false, 'reason', 'unauthenticated'); end if;
  if p_username is not null and p_username <> p.username then
    if p.username_changed_at > now() - interval '30 days' and not p.needs_username_change then
      return jsonb_build_object('ok', false, 'field', 'username', 'reason', 'cooldown', 'next_allowed_at', p.username_changed_at + interval '30 days');
    end if;
    why := public.check_username_available(p_username) ->> 'reason';
    if why is not null then return jsonb_build_object('ok', false, 'field', 'username', 'reason', why); end if;
    update profiles set username = p_username, username_changed_at = now(), needs_username_change = false where id = p.id;
    n := n + 1;
  end if;
  if p_display_name is not null and p_display_name is distinct from p.display_name then
    if char_length(trim(p_display_name)) not between 1 and 24 then
      return jsonb_build_object('ok', false, 'field', 'display_name', 'reason', 'length'); end if;
    update profiles set display_name = trim(p_display_name) where id = p.id; n := n + 1;
  end if;
  if p_avatar_url is not null and p_avatar_url is distinct from p.avatar_url then
    if not exists (select 1 from preset_avatars where url = p_avatar_url) then
      return jsonb_build_object('ok', false, 'field', 'avatar_url', 'reason', 'invalid'); end if;
    update profiles set avatar_url = p_avatar_url, avatar_object_path = null where id = p.id; n := n + 1;
  end if;
  return jsonb_build_object('ok', true, 'changes', n);
end $$;

-- shared code check for the e-mail RPCs: returns the code row or raises through internal.fail
create function internal.take_code(purpose text, p_code text, out rec email_codes, out err jsonb) language plpgsql as $$
begin
  if internal.uid() is null then err := internal.fail('AUTH_REQUIRED'); return; end if;
  select * into rec from email_codes c where c.user_id = internal.uid() and c.purpose = take_code.purpose and not c.used
    and c.expires_at > now() order by c.created_at desc limit 1 for update;
  if rec.id is null then err := internal.fail('NO_ACTIVE_CODE'); return; end if;
  if rec.attempts >= 5 then err := internal.fail('TOO_MANY_ATTEMPTS'); return; end if;
  if rec.code <> trim(coalesce(p_code, '')) then
    update email_codes set attempts = attempts + 1 where id = rec.id;
    err := internal.fail(case when rec.attempts + 1 >= 5 then 'TOO_MANY_ATTEMPTS' else 'INVALID_CODE' end); return;
  end if;
  update email_codes set used = true where id = rec.id;
end $$;

create function public.confirm_email_verification(p_code text) returns jsonb language plpgsql as $$
declare t record; p profiles;
begin
  select * into p from profiles where id = internal.uid();
  if p.email_verified_at is not null then
    return jsonb_build_object('success', true, 'verified', true, 'already_verified', true, 'reward_points', 0); end if;
  t := internal.take_code('verify', p_code);
  if t.err is not null then return t.err; end if;
  update profiles set email_verified_at = now(), needs_email_setup = false where id = p.id;
  return jsonb_build_object('success', true, 'verified', true, 'already_verified', false, 'reward_points', 0);
end $$;

create function public.confirm_email_change(p_code text) returns jsonb language plpgsql as $$
declare t record; old text;
begin
  t := internal.take_code('change', p_code);
  if t.err is not null then return t.err; end if;
  if exists (select 1 from auth.users where email = (t.rec).email) then return internal.fail('EMAIL_TAKEN'); end if;
  select email into old from auth.users where id = internal.uid();
  update auth.users set email = (t.rec).email, updated_at = now() where id = internal.uid();
  update profiles set email_verified_at = now(), needs_email_setup = false, points = points + 100 where id = internal.uid();
  return jsonb_build_object('success', true, 'new_email', (t.rec).email, 'previous_email', old, 'reward_points', 100);
end $$;

create function internal.card_json(a animes) returns jsonb language sql stable as $$
  select jsonb_build_object('id', a.id, 'title', a.title, 'cover_url', a.cover_url, 'release_year', a.release_year,
    'bangumi_score', a.bangumi_score, 'is_finished', a.is_finished, 'total_episodes', a.total_episodes,
    'current_episodes', a.current_episodes, 'format', a.format) $$;

create function public.get_my_favorites(p_status int default null, p_page int default 1, p_page_size int default 20)
returns jsonb language plpgsql stable as $$
declare u uuid := internal.uid(); lim int := least(greatest(coalesce(p_page_size, 20), 1), 100);
  off int := (least(greatest(coalesce(p_page, 1), 1), 100) - 1) * lim; total int; hidden int;
begin
  if u is null then return jsonb_build_object('ok', false, 'error', 'not_signed_in'); end if;
  select count(*) filter (where a.is_published), count(*) filter (where not a.is_published) into total, hidden
    from anime_favorites f join animes a on a.id = f.anime_id where f.user_id = u and (p_status is null or f.status = p_status);
  return jsonb_build_object('ok', true, 'total', total, 'hidden', hidden, 'limit', lim, 'offset', off, 'has_more', off + lim < total,
    'counts', (select jsonb_build_object('total', count(*), 'plan', count(*) filter (where f.status = 0),
        'watching', count(*) filter (where f.status = 1), 'watched', count(*) filter (where f.status = 2))
      from anime_favorites f join animes a on a.id = f.anime_id where f.user_id = u and a.is_published),
    'items', (select coalesce(jsonb_agg(jsonb_build_object('status', x.status, 'created_at', x.created_at, 'anime', internal.card_json(x.a))
        order by x.created_at desc), '[]') from (select f.status, f.created_at, a from anime_favorites f join animes a on a.id = f.anime_id
        where f.user_id = u and a.is_published and (p_status is null or f.status = p_status)
        order by f.created_at desc limit lim offset off) x));
end $$;

create function public.set_anime_favorite(p_anime_id bigint, p_status int default null) returns jsonb language plpgsql as $$
begin
  if internal.uid() is null then return jsonb_build_object('ok', false, 'error', 'not_signed_in'); end if;
  if not exists (select 1 from animes where id = p_anime_id and is_published) then return jsonb_build_object('ok', false, 'error', 'not_found'); end if;
  if p_status is null then delete from anime_favorites where user_id = internal.uid() and anime_id = p_anime_id;
  elsif p_status not in (0, 1, 2) then return jsonb_build_object('ok', false, 'error', 'invalid_status');
  else insert into anime_favorites values (internal.uid(), p_anime_id, p_status, now())
         on conflict (user_id, anime_id) do update set status = excluded.status;
  end if;
  return jsonb_build_object('ok', true, 'status', p_status);
end $$;

create function public.get_continue_watching(p_limit int default 20, p_offset int default 0) returns jsonb language sql stable as $$
  select coalesce(jsonb_agg(j order by t desc), '[]') from (
    select p.last_played_at t, jsonb_build_object('anime_id', a.id, 'anime_title', a.title, 'anime_cover_url', a.cover_url,
      'anime_total_episodes', a.total_episodes, 'anime_is_finished', a.is_finished, 'episode_id', e.id,
      'episode_number', e.episode_number, 'episode_title', e.title, 'position_ms', p.position_ms, 'duration_ms', p.duration_ms,
      'last_player_code', p.last_player_code, 'last_played_at', p.last_played_at) j
    from (select distinct on (anime_id) * from play_progress where user_id = internal.uid() order by anime_id, last_played_at desc) p
    join animes a on a.id = p.anime_id and a.is_published join episodes e on e.id = p.episode_id
    order by p.last_played_at desc limit least(greatest(p_limit, 1), 100) offset greatest(p_offset, 0)) s $$;

create function public.delete_play_progress(p_anime_id bigint) returns jsonb language plpgsql as $$
declare n int;
begin
  if internal.uid() is null then return jsonb_build_object('ok', false, 'error', 'not_signed_in'); end if;
  delete from play_progress where user_id = internal.uid() and anime_id = p_anime_id;
  get diagnostics n = row_count;
  return jsonb_build_object('ok', true, 'deleted', n);
end $$;

create function public.clear_play_progress() returns jsonb language plpgsql as $$
declare n int;
begin
  if internal.uid() is null then return jsonb_build_object('ok', false, 'error', 'not_signed_in'); end if;
  delete from play_progress where user_id = internal.uid();
  get diagnostics n = row_count;
  return jsonb_build_object('ok', true, 'deleted', n);
end $$;

-- orders: a pending order past its expiry reads as expired (billing stand-in: nothing marks an order paid)
create function internal.order_status(o orders) returns text language sql stable as $$
  select case when o.status = 'pending' and o.expires_at <= now() then 'expired' else o.status end $$;

create function internal.order_json(o orders) returns jsonb language sql stable as $$
  select jsonb_build_object('id', o.id, 'trade_no', o.trade_no, 'created_at', o.created_at, 'amount', o.amount,
    'status', internal.order_status(o), 'paid_at', o.paid_at, 'pay_method', o.pay_method,
    'pay_url', case when internal.order_status(o) = 'pending' then o.pay_url end, 'product_id', o.product_id,
    'product_snapshot', o.product_snapshot, 'expires_at', o.expires_at, 'can_cancel', internal.order_status(o) = 'pending') $$;

create function public.get_my_orders(p_status text default null, p_limit int default 20, p_offset int default 0)
returns jsonb language plpgsql stable as $$
declare u uuid := internal.uid(); total int; lim int := least(greatest(coalesce(p_limit, 20), 1), 100); off int := greatest(coalesce(p_offset, 0), 0);
begin
  if u is null then return jsonb_build_object('ok', false, 'error', 'not_signed_in'); end if;
  select count(*) into total from orders o where o.user_id = u and (p_status is null or internal.order_status(o) = p_status);
  return jsonb_build_object('ok', true, 'total', total, 'limit', lim, 'offset', off, 'has_more', off + lim < total,
    'counts', (select jsonb_build_object('pending', count(*) filter (where s = 'pending'), 'paid', count(*) filter (where s = 'paid'),
        'cancelled', count(*) filter (where s = 'cancelled'), 'expired', count(*) filter (where s = 'expired'),
        'refunded', count(*) filter (where s = 'refunded')) from (select internal.order_status(o) s from orders o where o.user_id = u) x),
    'items', (select coalesce(jsonb_agg(internal.order_json(o) order by o.created_at desc), '[]') from (select * from orders o
        where o.user_id = u and (p_status is null or internal.order_status(o) = p_status) order by o.created_at desc limit lim offset off) o));
end $$;

create function public.get_my_order(p_order_id uuid) returns jsonb language sql stable as $$
  select case when internal.uid() is null then jsonb_build_object('ok', false, 'error', 'not_signed_in')
    else coalesce((select jsonb_build_object('ok', true, 'order', internal.order_json(o)) from orders o
                   where o.id = p_order_id and o.user_id = internal.uid()), jsonb_build_object('ok', false, 'error', 'order_not_found')) end $$;

create function public.set_custom_avatar(p_object_path text) returns jsonb language plpgsql as $$
declare p profiles;
begin
  select * into p from profiles where id = internal.uid() for update;
  if internal.uid() is null then return jsonb_build_object('ok', false, 'error', 'unauthenticated'); end if;
  if p.id is null then return jsonb_build_object('ok', false, 'error', 'profile_not_found'); end if;
  if not internal.is_vip(p.id) then return jsonb_build_object('ok', false, 'error', 'membership_required'); end if;
  if split_part(p_object_path, '/', 1) <> p.id::text or not exists (select 1 from storage_objects
      where bucket = 'avatars' and name = p_object_path and owner = p.id) then
    return jsonb_build_object('ok', false, 'error', 'object_not_found'); end if;
  update profiles set avatar_object_path = p_object_path where id = p.id;
  return jsonb_build_object('ok', true, 'object_path', p_object_path, 'old_object_path', p.avatar_object_path);
end $$;

create function internal.my_badges(u uuid) returns table (b badges, expires_at timestamptz, status text) language sql stable as $$
  select b, ub.expires_at, case when ub.expires_at <= now() then 'expired' else 'active' end
    from user_badges ub join badges b on b.id = ub.badge_id where ub.user_id = u
  union all
  select b, null, 'active' from badges b join memberships m on m.user_id = u and m.is_permanent
    where b.eligibility_kind = 'permanent_vip' and not exists (select 1 from user_badges x where x.user_id = u and x.badge_id = b.id) $$;

create function public.get_my_badges() returns jsonb language plpgsql stable as $$
declare u uuid := internal.uid(); p profiles; sel text;
begin
  if u is null then return jsonb_build_object('ok', false, 'error', 'unauthenticated'); end if;
  select * into p from profiles where id = u;
  if p.id is null then return jsonb_build_object('ok', false, 'error', 'community_profile_required'); end if;
  select coalesce((select m.status from internal.my_badges(u) m where (m.b).id = p.primary_badge_id), 'unavailable') into sel;
  return jsonb_build_object('ok', true,
    'badges', (select coalesce(jsonb_agg(to_jsonb(m.b) - 'code' || jsonb_build_object('code', (m.b).code, 'status', m.status,
        'expires_at', m.expires_at, 'selected', (m.b).id is not distinct from p.primary_badge_id) order by (m.b).name), '[]') from internal.my_badges(u) m),
    'selection', case when p.primary_badge_id is not null then jsonb_build_object('slot', 1, 'badge_id', p.primary_badge_id, 'state', sel) end,
    'primary_badge', internal.primary_badge(u));
end $$;

create function public.set_my_primary_badge(p_badge_id uuid default null) returns jsonb language plpgsql as $$
declare u uuid := internal.uid(); p profiles; st text;
begin
  if u is null then return jsonb_build_object('ok', false, 'error', 'unauthenticated'); end if;
  select * into p from profiles where id = u for update;
  if p.id is null then return jsonb_build_object('ok', false, 'error', 'community_profile_required'); end if;
  if p.primary_badge_id is not distinct from p_badge_id then
    return jsonb_build_object('ok', true, 'unchanged', true, 'primary_badge', internal.primary_badge(u)); end if;
  if p_badge_id is not null then
    select m.status into st from internal.my_badges(u) m where (m.b).id = p_badge_id;
    if st is null then return jsonb_build_object('ok', false, 'error', case when exists (select 1 from badges where id = p_badge_id)
      then 'badge_not_eligible' else 'badge_unavailable' end); end if;
    if st = 'expired' then return jsonb_build_object('ok', false, 'error', 'badge_not_eligible'); end if;
    if not exists (select 1 from user_badges where user_id = u and badge_id = p_badge_id) then
      insert into user_badges values (u, p_badge_id, null); end if;
  end if;
  update profiles set primary_badge_id = p_badge_id where id = u;
  return jsonb_build_object('ok', true, 'unchanged', false, 'primary_badge', internal.primary_badge(u));
end $$;

-- ================= community exam =================
create function internal.exam_part_state(u uuid, p_part text) returns jsonb language sql stable as $$
  select jsonb_build_object(
    'cooldown_until', (select max(a.submitted_at) + interval '10 minutes' from exam_attempts a where a.user_id = u and a.part = p_part
                         and not a.passed having max(a.submitted_at) + interval '10 minutes' > now()),
    'locked_until', (select max(a.submitted_at) + interval '24 hours' from exam_attempts a where a.user_id = u and a.part = p_part
                       and not a.passed and a.submitted_at > now() - interval '24 hours' having count(*) >= 3)) $$;

create function public.get_exam_status() returns jsonb language plpgsql stable as $$
declare p profiles; e jsonb; c jsonb;
begin
  select * into p from profiles where id = internal.uid();
  if p.id is null then return jsonb_build_object('ok', false); end if;
  e := internal.exam_part_state(p.id, 'etiquette'); c := internal.exam_part_state(p.id, 'comprehensive');
  return jsonb_build_object('ok', true, 'email_verified', p.email_verified_at is not null,
    'etiquette_passed', p.etiquette_passed_at is not null, 'comprehensive_passed', p.comprehensive_passed_at is not null,
    'next_part', case when p.etiquette_passed_at is null then 'etiquette' when p.comprehensive_passed_at is null then 'comprehensive' end,
    'etiquette_cooldown_until', e -> 'cooldown_until', 'comprehensive_cooldown_until', c -> 'cooldown_until',
    'etiquette_locked_until', e -> 'locked_until', 'etiquette_lock_reason', case when e ->> 'locked_until' is not null then 'too_many_failures' end,
    'comprehensive_locked_until', c -> 'locked_until', 'comprehensive_lock_reason', case when c ->> 'locked_until' is not null then 'too_many_failures' end);
end $$;

create function public.start_exam_attempt(p_part text, p_captcha_proof text) returns jsonb language plpgsql as $$
declare p profiles; st jsonb; att exam_attempts; ids bigint[];
begin
  select * into p from profiles where id = internal.uid();
  if p.id is null then return jsonb_build_object('ok', false, 'error', 'not_signed_in'); end if;
  if p_part not in ('etiquette', 'comprehensive') then return jsonb_build_object('ok', false, 'error', 'invalid_part'); end if;
  if p.email_verified_at is null then return jsonb_build_object('ok', false, 'error', 'email_not_verified'); end if;
  if p_part = 'comprehensive' and p.etiquette_passed_at is null then return jsonb_build_object('ok', false, 'error', 'etiquette_required'); end if;
  if (p_part = 'etiquette' and p.etiquette_passed_at is not null) or (p_part = 'comprehensive' and p.comprehensive_passed_at is not null) then
    return jsonb_build_object('ok', false, 'error', 'already_passed'); end if;
  st := internal.exam_part_state(p.id, p_part);
  if st ->> 'locked_until' is not null then
    return jsonb_build_object('ok', false, 'error', 'exam_locked', 'locked_until', st -> 'locked_until', 'reason', 'too_many_failures'); end if;
  if st ->> 'cooldown_until' is not null then
    return jsonb_build_object('ok', false, 'error', 'in_cooldown', 'retry_after_seconds',
      ceil(extract(epoch from (st ->> 'cooldown_until')::timestamptz - now()))::int); end if;
  update captcha_proofs set used = true where id = p_captcha_proof and user_id = p.id and not used
    and created_at > now() - interval '10 minutes';
  if not found then return jsonb_build_object('ok', false, 'error', 'captcha_required'); end if;
  select array_agg(id) into ids from (select id from exam_questions where part = p_part order by random() limit 5) q;
  insert into exam_attempts (user_id, part, question_ids, deadline_at) values (p.id, p_part, ids, now() + interval '600 seconds')
    returning * into att;
  return jsonb_build_object('ok', true, 'attempt_id', att.id, 'part', p_part, 'pass_ratio', 0.8, 'min_duration_seconds', 5,
    'max_duration_seconds', 600, 'started_at', att.started_at, 'deadline_at', att.deadline_at,
    'questions', (select jsonb_agg(jsonb_build_object('id', q.id, 'type', q.type, 'body', q.body, 'options', q.options,
        'contributor', (select jsonb_build_object('display_name', coalesce(c.display_name, c.username), 'avatar', c.avatar)
                         from profiles c where c.id = q.contributor_id)) order by array_position(ids, q.id))
      from exam_questions q where q.id = any(ids)));
end $$;

create function public.submit_exam_attempt(p_attempt_id uuid, p_answers jsonb) returns jsonb language plpgsql as $$
declare att exam_attempts; score int := 0; wrong bigint[] := '{}'; fb jsonb := '[]'; q exam_questions; given text[]; ok boolean;
begin
  select * into att from exam_attempts where id = p_attempt_id and user_id = internal.uid() for update;
  if att.id is null then return jsonb_build_object('ok', false, 'error', 'attempt_not_found'); end if;
  if att.submitted_at is not null then return jsonb_build_object('ok', false, 'error', 'already_submitted'); end if;
  if now() > att.deadline_at then return jsonb_build_object('ok', false, 'error', 'too_slow'); end if;
  if now() < att.started_at + interval '5 seconds' then return jsonb_build_object('ok', false, 'error', 'too_fast'); end if;
  for q in select * from exam_questions where id = any(att.question_ids) order by id loop
    select coalesce(array_agg(x order by x), '{}') into given from jsonb_array_elements_text(coalesce(p_answers -> q.id::text, '[]')) x;
    ok := given = (select array_agg(x order by x) from unnest(q.answer) x);
    if ok then score := score + 1;
    else wrong := wrong || q.id; fb := fb || jsonb_build_object('id', q.id, 'correct_answer', to_jsonb(q.answer), 'hint', q.hint); end if;
  end loop;
  ok := score >= ceil(0.8 * cardinality(att.question_ids));
  update exam_attempts set submitted_at = now(), score = cardinality(att.question_ids) - cardinality(wrong), max_score = cardinality(att.question_ids), passed = ok
    where id = att.id;
  if ok and att.part = 'etiquette' then update profiles set etiquette_passed_at = now() where id = att.user_id; end if;
  if ok and att.part = 'comprehensive' then update profiles set comprehensive_passed_at = now() where id = att.user_id; end if;
  return jsonb_build_object('ok', true, 'passed', ok, 'score', score, 'max_score', cardinality(att.question_ids), 'pass_ratio', 0.8,
    'wrong_question_ids', to_jsonb(wrong), 'feedback', fb);
end $$;

-- ================= exam question submissions =================
create function internal.submission_json(s exam_question_submissions) returns jsonb language sql immutable as $$
  select to_jsonb(s) - 'user_id' - 'submission_key' $$;

create function internal.envelope(s exam_question_submissions, replayed boolean default false) returns jsonb language sql stable as $$
  select jsonb_build_object('ok', true, 'replayed', replayed, 'submission', internal.submission_json(s),
    'dedup', jsonb_build_object('semantic', false, 'own_similar', (select coalesce(jsonb_agg(jsonb_build_object('id', o.id, 'status', o.status,
        'similarity', internal.sim(o.body, s.body))), '[]') from exam_question_submissions o
      where o.user_id = s.user_id and o.id <> s.id and internal.sim(o.body, s.body) > 0.5))) $$;

create function internal.check_question(p_body text, p_options jsonb, p_correct text) returns jsonb language sql immutable as $$
  select case when char_length(trim(coalesce(p_body, ''))) not between 5 and 300 then jsonb_build_object('ok', false, 'error', 'invalid_request')
    when jsonb_typeof(p_options) <> 'array' or jsonb_array_length(p_options) not between 2 and 6 then jsonb_build_object('ok', false, 'error', 'invalid_request')
    when not exists (select 1 from jsonb_array_elements(p_options) o where o ->> 'key' = p_correct) then jsonb_build_object('ok', false, 'error', 'invalid_request')
  end $$;

create function public.submit_exam_question(p_submission_key text, p_body text, p_options jsonb, p_correct_option text,
  p_explanation text default null, p_submitter_note text default null, p_show_contributor boolean default false) returns jsonb
language plpgsql as $$
declare s exam_question_submissions; bad jsonb := internal.check_question(p_body, p_options, p_correct_option);
begin
  if internal.uid() is null then return jsonb_build_object('ok', false, 'error', 'not_signed_in'); end if;
  select * into s from exam_question_submissions where user_id = internal.uid() and submission_key = p_submission_key;
  if s.id is not null then return internal.envelope(s, true); end if;
  if bad is not null then return bad; end if;
  if (select count(*) from exam_question_submissions where user_id = internal.uid() and created_at > now() - interval '1 hour') >= 10 then
    return jsonb_build_object('ok', false, 'error', 'rate_limited', 'retry_after', 3600); end if;
  insert into exam_question_submissions (user_id, submission_key, body, options, correct_option, explanation, submitter_note, show_contributor)
    values (internal.uid(), p_submission_key, trim(p_body), p_options, p_correct_option, p_explanation, p_submitter_note, coalesce(p_show_contributor, false))
    returning * into s;
  return internal.envelope(s);
end $$;

create function public.get_exam_question_submission(p_id uuid) returns jsonb language sql stable as $$
  select coalesce((select internal.envelope(s) from exam_question_submissions s where s.id = p_id and s.user_id = internal.uid()),
    jsonb_build_object('ok', false, 'error', case when internal.uid() is null then 'not_signed_in' else 'not_found' end)) $$;

create function public.list_my_exam_question_submissions(p_limit int default 20, p_offset int default 0) returns jsonb language sql stable as $$
  select case when internal.uid() is null then jsonb_build_object('ok', false, 'error', 'not_signed_in') else
    jsonb_build_object('ok', true, 'items', (select coalesce(jsonb_agg(internal.submission_json(s) order by s.created_at desc), '[]')
      from (select * from exam_question_submissions where user_id = internal.uid() order by created_at desc
            limit least(greatest(p_limit, 1), 50) offset greatest(p_offset, 0)) s)) end $$;

create function public.revise_exam_question_submission(p_id uuid, p_expected_version int, p_body text, p_options jsonb,
  p_correct_option text, p_explanation text default null, p_submitter_note text default null) returns jsonb language plpgsql as $$
declare s exam_question_submissions; bad jsonb := internal.check_question(p_body, p_options, p_correct_option);
begin
  select * into s from exam_question_submissions where id = p_id and user_id = internal.uid() for update;
  if s.id is null then return jsonb_build_object('ok', false, 'error', 'not_found'); end if;
  if s.version <> p_expected_version then return jsonb_build_object('ok', false, 'error', 'conflict'); end if;
  if s.status not in ('pending', 'rejected', 'changes_requested') then return jsonb_build_object('ok', false, 'error', 'invalid_state'); end if;
  if bad is not null then return bad; end if;
  update exam_question_submissions set body = trim(p_body), options = p_options, correct_option = p_correct_option,
    explanation = p_explanation, submitter_note = p_submitter_note, status = 'pending', version = version + 1, updated_at = now()
    where id = s.id returning * into s;
  return internal.envelope(s);
end $$;

create function public.withdraw_exam_question_submission(p_id uuid, p_expected_version int) returns jsonb language plpgsql as $$
declare s exam_question_submissions;
begin
  select * into s from exam_question_submissions where id = p_id and user_id = internal.uid() for update;
  if s.id is null then return jsonb_build_object('ok', false, 'error', 'not_found'); end if;
  if s.version <> p_expected_version then return jsonb_build_object('ok', false, 'error', 'conflict'); end if;
  if s.status = 'withdrawn' then return internal.envelope(s, true); end if;
  if s.status = 'published' then return jsonb_build_object('ok', false, 'error', 'invalid_state'); end if;
  update exam_question_submissions set status = 'withdrawn', version = version + 1, updated_at = now() where id = s.id returning * into s;
  return internal.envelope(s);
end $$;

create function public.set_exam_question_contributor_visibility(p_id uuid, p_show_contributor boolean, p_expected_attribution_version int)
returns jsonb language plpgsql as $$
declare s exam_question_submissions;
begin
  select * into s from exam_question_submissions where id = p_id and user_id = internal.uid() for update;
  if s.id is null then return jsonb_build_object('ok', false, 'error', 'not_found'); end if;
  if s.attribution_version <> p_expected_attribution_version then return jsonb_build_object('ok', false, 'error', 'conflict'); end if;
  update exam_question_submissions set show_contributor = p_show_contributor, attribution_version = attribution_version + 1,
    updated_at = now() where id = s.id returning * into s;
  return internal.envelope(s);
end $$;

-- ================= product feedback =================
create function internal.issue_candidates(q text, p_area text) returns jsonb language sql stable as $$
  select coalesce(jsonb_agg(jsonb_build_object('issue_id', i.id, 'public_id', i.public_id::text, 'title', i.title, 'status', i.status,
      'area', i.area, 'similarity', sim, 'sim', sim, 'support_count', (select count(*) from product_issue_supports s where s.issue_id = i.id),
      'is_supported', exists (select 1 from product_issue_supports s where s.issue_id = i.id and s.user_id = internal.uid()),
      'strong', sim >= 0.6) order by sim desc), '[]')
  from (select i.*, internal.sim(i.title, q) sim from product_issues i where i.publication_state = 'published'
        and i.merged_into is null and i.status not in ('closed', 'resolved') and (p_area is null or i.area = p_area)
        and internal.sim(i.title, q) >= 0.2 order by sim desc limit 5) i $$;

create function public.match_product_issues(p_query text, p_area text default null, p_client_kind text default null)
returns jsonb language sql stable as $$
  select case when char_length(trim(coalesce(p_query, ''))) < 2 then jsonb_build_object('ok', false, 'error', 'query_too_short')
    else jsonb_build_object('ok', true, 'candidates', internal.issue_candidates(trim(p_query), p_area), 'dedup', jsonb_build_object('semantic', false)) end $$;

create function public.create_product_issue(p_title text, p_details text default null, p_issue_type text default null,
  p_area text default null, p_environment jsonb default null, p_client_kind text default null, p_submission_key text default null,
  p_confirmed_distinct boolean default false, p_route_mode text default 'off') returns jsonb language plpgsql as $$
declare u uuid := internal.uid(); occ product_issue_occurrences; i product_issues; cands jsonb; anime jsonb;
begin
  if u is null then return jsonb_build_object('ok', false, 'error', 'unauthorized'); end if;
  if char_length(trim(coalesce(p_title, ''))) < 4 or p_issue_type not in ('bug', 'feature_request', 'experience')
     or p_area not in ('playback', 'account', 'discovery', 'download', 'danmaku', 'notification', 'ui_performance', 'other')
     or coalesce(p_submission_key, '') = '' then return jsonb_build_object('ok', false, 'error', 'invalid_request'); end if;
  select * into occ from product_issue_occurrences where user_id = u and submission_key = p_submission_key;
  if occ.id is not null then return jsonb_build_object('ok', true, 'id', occ.issue_id, 'outcome', 'idempotent_replay'); end if;
  if (select count(*) from product_issues where reporter_id = u and status in ('open', 'investigating')) >= 5 then
    return jsonb_build_object('ok', false, 'error', 'open_limit_exceeded'); end if;
  if p_route_mode = 'check' and p_area in ('playback', 'danmaku') then
    select jsonb_agg(jsonb_build_object('id', a.id, 'title', a.title)) into anime from animes a
      where a.is_published and strpos(p_title || coalesce(p_details, ''), a.title) > 0;
    if anime is not null then return jsonb_build_object('ok', false, 'error', 'suggest_reroute', 'route', 'episode_feedback',
      'rule_revision', 1, 'anime', anime); end if;
  end if;
  cands := internal.issue_candidates(trim(p_title), p_area);
  if not coalesce(p_confirmed_distinct, false) and jsonb_array_length(cands) > 0 then
    return jsonb_build_object('ok', false, 'error', 'possible_duplicate', 'candidates', cands, 'dedup', jsonb_build_object('semantic', false));
  end if;
  insert into product_issues (title, summary, issue_type, area, reporter_id) values (trim(p_title), p_details, p_issue_type, p_area, u)
    returning * into i;
  insert into product_issue_occurrences (issue_id, user_id, kind, details, environment, client_kind, submission_key)
    values (i.id, u, 'original', p_details, p_environment, p_client_kind, p_submission_key);
  insert into product_issue_supports values (i.id, u);
  return jsonb_build_object('ok', true, 'id', i.id, 'outcome', 'created');
end $$;

create function public.get_product_issue(p_issue_id uuid) returns jsonb language plpgsql stable as $$
declare i product_issues; u uuid := internal.uid();
begin
  select * into i from product_issues where id = p_issue_id and (publication_state = 'published' or reporter_id = u);
  if i.id is null then return jsonb_build_object('ok', false, 'error', 'not_found'); end if;
  if i.merged_into is not null then return jsonb_build_object('ok', true, 'redirect', i.merged_into); end if;
  return jsonb_build_object('ok', true, 'issue', jsonb_build_object('id', i.id, 'title', i.title, 'summary', i.summary, 'status', i.status,
      'publication_state', i.publication_state, 'issue_type', i.issue_type, 'area', i.area,
      'support_count', (select count(*) from product_issue_supports s where s.issue_id = i.id),
      'is_supported', exists (select 1 from product_issue_supports s where s.issue_id = i.id and s.user_id = u),
      'is_own', i.reporter_id = u, 'created_at', i.created_at, 'published_at', i.published_at,
      'reporter_display', (select coalesce(display_name, username) from profiles where id = i.reporter_id),
      'reporter_avatar', (select avatar from profiles where id = i.reporter_id)),
    'updates', (select coalesce(jsonb_agg(jsonb_build_object('kind', x.kind, 'body', x.body, 'status', x.status, 'created_at', x.created_at,
        'created_by_display', x.created_by_display, 'created_by_avatar', null) order by x.created_at), '[]') from product_issue_updates x where x.issue_id = i.id),
    'my_occurrences', (select coalesce(jsonb_agg(jsonb_build_object('id', o.id, 'kind', o.kind, 'details', o.details, 'created_at', o.created_at)
        order by o.created_at), '[]') from product_issue_occurrences o where o.issue_id = i.id and o.user_id = u));
end $$;

create function public.support_product_issue(p_issue_id uuid, p_client_kind text default null) returns jsonb language plpgsql as $$
begin
  if internal.uid() is null then return jsonb_build_object('ok', false, 'error', 'unauthorized'); end if;
  if not exists (select 1 from product_issues where id = p_issue_id and publication_state = 'published') then
    return jsonb_build_object('ok', false, 'error', 'not_found'); end if;
  insert into product_issue_supports values (p_issue_id, internal.uid()) on conflict do nothing;
  if not found then return jsonb_build_object('ok', false, 'error', 'already_supported'); end if;
  return jsonb_build_object('ok', true);
end $$;

create function public.list_my_product_issues(p_limit int default 20, p_offset int default 0) returns jsonb language sql stable as $$
  select case when internal.uid() is null then jsonb_build_object('ok', false, 'error', 'unauthorized') else
    jsonb_build_object('ok', true, 'total', (select count(*) from product_issues i where i.reporter_id = internal.uid()
        or exists (select 1 from product_issue_supports s where s.issue_id = i.id and s.user_id = internal.uid())),
      'rows', (select coalesce(jsonb_agg(r order by r ->> 'created_at' desc), '[]') from (select jsonb_build_object('issue_id', i.id,
        'title', i.title, 'status', i.status, 'publication_state', i.publication_state, 'area', i.area, 'issue_type', i.issue_type,
        'support_count', (select count(*) from product_issue_supports s where s.issue_id = i.id), 'created_at', i.created_at,
        'is_own', i.reporter_id = internal.uid(), 'merged_into', i.merged_into,
        'has_unread', exists (select 1 from product_issue_updates x where x.issue_id = i.id and x.created_at > now() - interval '7 days')) r
      from product_issues i where i.reporter_id = internal.uid() or exists (select 1 from product_issue_supports s
        where s.issue_id = i.id and s.user_id = internal.uid())
      order by i.created_at desc limit least(greatest(p_limit, 1), 50) offset greatest(p_offset, 0)) x)) end $$;

create function public.add_product_issue_occurrence(p_issue_id uuid, p_kind text default 'additional', p_details text default null,
  p_environment jsonb default null, p_client_kind text default null, p_submission_key text default null) returns jsonb language plpgsql as $$
begin
  if internal.uid() is null then return jsonb_build_object('ok', false, 'error', 'unauthorized'); end if;
  if not exists (select 1 from product_issues where id = p_issue_id) then return jsonb_build_object('ok', false, 'error', 'not_found'); end if;
  if coalesce(p_submission_key, '') = '' then return jsonb_build_object('ok', false, 'error', 'invalid_request'); end if;
  insert into product_issue_occurrences (issue_id, user_id, kind, details, environment, client_kind, submission_key)
    values (p_issue_id, internal.uid(), p_kind, p_details, p_environment, p_client_kind, p_submission_key) on conflict do nothing;
  return jsonb_build_object('ok', true);
end $$;

-- ================= configuration, ads, update, wechat =================
create function public.get_android_ad_config(p_channel text default null, p_version_code int default null, p_platform text default null)
returns jsonb language sql stable as $$
  select jsonb_build_object('schemaVersion', 1, 'platform', p_platform, 'channel', p_channel, 'versionCode', p_version_code,
    'adsEnabled', coalesce((select value::text::boolean from app_settings where key = 'ads_enabled'), false),
    'placements', (select coalesce(jsonb_object_agg(code, jsonb_strip_nulls(jsonb_build_object('format', format, 'vendor', vendor,
        'enabled', enabled, 'rewardKind', reward_kind, 'rewardValue', reward_value, 'rewardUnit', reward_unit,
        'cooldownSeconds', cooldown_seconds, 'sessionCap', session_cap, 'dailyCap', daily_cap,
        'loadTimeoutSeconds', load_timeout_seconds))), '{}') from ad_placements),
    'fullscreenPolicy', (select value from app_settings where key = 'fullscreen_policy')) $$;

create function public.get_client_ad_slots(p_placement_codes text[]) returns jsonb language sql stable as $$
  select coalesce(jsonb_agg(jsonb_build_object('id', m.id, 'placement_code', m.placement_code, 'row_no', m.row_no,
      'column_no', m.column_no, 'title', m.title, 'image_url', m.image_url, 'click_url', m.click_url, 'alt_text', m.alt_text,
      'starts_at', m.starts_at, 'expires_at', m.expires_at, 'sort_order', m.sort_order)
    order by m.placement_code, m.row_no, m.column_no, m.sort_order), '[]')
  from ad_materials m where m.placement_code = any(p_placement_codes) and (m.starts_at is null or m.starts_at <= now())
    and (m.expires_at is null or m.expires_at > now())
    and coalesce((select value::text::boolean from app_settings where key = 'ads_enabled'), false) $$;

create function public.get_android_app_settings(p_channel text default null, p_version_code int default null, p_platform text default null)
returns jsonb language sql stable as $$
  select jsonb_build_object('schema_version', 1, 'playback_qoe', (select value from app_settings where key = 'playback_qoe')) $$;

-- A delta from one update package to another in the patch stand-in's own format (stubs/sdk/com/github/sisong/HPatch.java):
-- "XFDP1", old and new size, then 'C' offset length (copy from the old package) and 'I' length bytes (insert) ops.
-- Greedy: a 16-byte run of the new package found in the old one is copied as far as it matches, the rest inserted.
create function internal.delta_patch(old bytea, new bytea) returns bytea language plpgsql immutable as $$
declare patch bytea := convert_to('XFDP1', 'UTF8') || int8send(length(old)) || int8send(length(new));
  lit bytea := ''; i int := 1; n int := length(new); p int; k int;
begin
  while i <= n loop
    p := case when n - i >= 15 then position(substring(new from i for 16) in old) else 0 end;
    if p = 0 then
      lit := lit || substring(new from i for 1); i := i + 1;
    else
      k := 16;
      while i + k <= n and p + k <= length(old) and get_byte(old, p + k - 1) = get_byte(new, i + k - 1) loop k := k + 1; end loop;
      if length(lit) > 0 then patch := patch || '\x49'::bytea || int4send(length(lit)) || lit; lit := ''; end if;
      patch := patch || '\x43'::bytea || int8send(p - 1) || int8send(k); i := i + k;
    end if;
  end loop;
  if length(lit) > 0 then patch := patch || '\x49'::bytea || int4send(length(lit)) || lit; end if;
  return patch;
end $$;

create function public.check_app_update(p_device_id text, p_current_version_code int, p_sdk_int int, p_channel text default 'stable',
  p_recovery_reason text default null, p_application_id text default null) returns jsonb language plpgsql stable as $$
declare r app_releases; min_v int := (select value::text::int from app_settings where key = 'min_supported_version_code');
  decision text; reason text; rel jsonb;
begin
  if coalesce(p_device_id, '') !~ '^[A-Za-z0-9-]{8,64}$' then return jsonb_build_object('ok', false, 'error', 'invalid_installation_id'); end if;
  if p_channel not in ('stable', 'beta') then return jsonb_build_object('ok', false, 'error', 'invalid_channel'); end if;
  select * into r from app_releases where channel = p_channel and version_code > p_current_version_code and minimum_sdk <= p_sdk_int
    order by version_code desc limit 1;
  if r.release_id is null then
    decision := case when p_current_version_code < min_v then 'blocked' else 'none' end;
    reason := case when p_current_version_code < min_v then 'BELOW_MINIMUM_NO_COMPATIBLE_RELEASE'
      when exists (select 1 from app_releases where channel = p_channel and version_code > p_current_version_code) then 'NO_COMPATIBLE_OPTIONAL_RELEASE'
      else 'UP_TO_DATE' end;
  else
    decision := case when p_current_version_code < min_v or r.required then 'required' else 'optional' end;
    reason := case when decision = 'required' then 'MINIMUM_VERSION_REQUIRED' else 'NEWER_RELEASE_AVAILABLE' end;
    select jsonb_build_object('release_id', r.release_id::text, 'channel', r.channel, 'version_code', r.version_code,
      'version_name', r.version_name, 'minimum_sdk', r.minimum_sdk,
      'apk_url', internal.base_url() || '/android/releases/' || r.apk_name, 'apk_sha256', encode(sha256(a.content), 'hex'),
      'apk_size_bytes', length(a.content), 'release_notes', r.release_notes, 'update_message', r.update_message,
      'patch', case when r.patch_from_version_code = p_current_version_code then (select jsonb_build_object('patch_url',
          internal.base_url() || '/android/patches/' || p.name, 'patch_sha256', encode(sha256(p.content), 'hex'),
          'patch_size_bytes', length(p.content), 'algorithm', 'hdiffpatch') from update_packages p where p.name = r.patch_name) end)
    into rel from update_packages a where a.name = r.apk_name;
  end if;
  return jsonb_build_object('schema_version', 3, 'ok', true, 'decision', decision, 'reason_code', reason,
    'minimum_version_code', min_v, 'required_by', case when decision in ('required', 'blocked') then 'deployment' end,
    'update_available', decision in ('optional', 'required'), 'force_update', decision in ('required', 'blocked'),
    'recovery_available', false, 'recovery_action', case when decision = 'blocked' then 'contact_support' end,
    'server_time', now(), 'cache_ttl_seconds', case when decision = 'none' then 3600 else 600 end,
    'valid_until', now() + case when decision = 'none' then interval '3600 seconds' else interval '600 seconds' end, 'release', rel);
end $$;

create function public.get_my_wechat_binding() returns jsonb language sql stable as $$
  select coalesce(jsonb_agg(jsonb_build_object('source_system', 'xfnext', 'binding_id', b.binding_id, 'enabled', b.enabled,
    'disabled_types', to_jsonb(b.disabled_types))), '[]') from wechat_bindings b where b.user_id = internal.uid() $$;

create function public.update_my_wechat_binding(p_enabled boolean, p_disabled_types text[]) returns boolean language plpgsql as $$
begin
  if internal.uid() is null then raise exception 'WECHAT_BINDING_AUTH_REQUIRED'; end if;
  if exists (select 1 from unnest(p_disabled_types) t where t not in ('anime_update', 'comment_reply', 'system', 'membership')) then
    raise exception 'WECHAT_BINDING_DISABLED_TYPE'; end if;
  update wechat_bindings set enabled = p_enabled, disabled_types = p_disabled_types where user_id = internal.uid();
  if not found then raise exception 'WECHAT_BINDING_UPDATE_EMPTY'; end if;
  return true;
end $$;

create function public.delete_my_wechat_binding() returns boolean language plpgsql as $$
begin
  if internal.uid() is null then raise exception 'WECHAT_BINDING_AUTH_REQUIRED'; end if;
  delete from wechat_bindings where user_id = internal.uid();
  return found;
end $$;
