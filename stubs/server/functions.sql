-- Edge functions (POST /functions/v1/<name>): edge.<name with underscores>(body) returns the JSON answer;
-- an optional "_status" key gives the HTTP status. The caller's JWT claims and headers are set as for RPCs.
-- Stand-ins here: billing (create/query/cancel-order: orders are stored, never paid), the captcha check
-- (verify-geetest accepts any four non-blank fields), the ad-free permit service (always refuses) and client trust
-- (issues challenges; an exchange cannot be verified without the app's native key, so it fails closed).

-- ================= playback =================
create table media_files (path text primary key, bytes bigint not null, body text);   -- filled by run from media/ (body: a playlist's text)

-- the server's TLS origin (server.py sets app.tls_base_url when it listens with TLS), else the plain one
create function internal.tls_base_url() returns text language sql stable as $$
  select coalesce(nullif(current_setting('app.tls_base_url', true), ''), internal.base_url()) $$;

create function internal.media_url(path text, ttl int, base text default internal.base_url()) returns text language sql stable as $$
  select base || '/media/' || path || case when path like '%?%' then '&' else '?' end || 'exp=' || e || '&sign='
    || substr(encode(hmac(split_part(path, '/', 1) || ':' || e, current_setting('app.jwt_secret'), 'sha256'), 'hex'), 1, 32)
  from (select (extract(epoch from now())::bigint + ttl)::text e) x $$;

create function internal.cache_context(e episodes, kind text) returns jsonb language sql stable as $$
  select jsonb_build_object('key_schema', 'xfdm-m1', 'kind', kind, 'content_identity', 'ep-' || e.id || '-r' || e.content_revision,
    'content_revision', e.content_revision::text, 'normalization_profile', case when kind = 'hls' then 'xfdm-hls-v1' else 'xfdm-mp4-v1' end,
    'controlled_origin', internal.base_url(), 'scope_path_prefix', '/media/' || split_part(e.media_file, '/', 1) || '/',
    'renditions', jsonb_build_array(jsonb_build_object('id', 'source', 'path_prefix',
      '/media/' || case when kind = 'hls' then e.hls_dir || '/' else e.media_file end))) $$;

create function internal.fail_status(status int, err text, extra jsonb default '{}') returns jsonb language sql immutable as $$
  select jsonb_build_object('ok', false, 'error', err, '_status', status) || extra $$;

create function edge.issue_android_playback(body jsonb) returns jsonb language plpgsql as $$
declare act text := body ->> 'action'; e episodes; a animes; u uuid := internal.uid(); variant text; dl uuid; l download_leases;
  size bigint; n int; routes jsonb;
begin
  if act = 'renew_download_leases' then return internal.renew_leases(body -> 'leases'); end if;
  if act is null or act not in ('auto', 'hls', 'fallback', 'download', 'cast') or jsonb_typeof(body -> 'episode_id') <> 'number' then
    return internal.fail_status(400, 'bad_request'); end if;
  select * into e from episodes where id = (body ->> 'episode_id')::bigint;
  select * into a from animes where id = e.anime_id and is_published;
  if e.id is null or a.id is null or e.available_at > now() then return internal.fail_status(404, 'not_found'); end if;
  if a.is_sage and not public.can_access_sage() then return internal.fail_status(403, 'forbidden'); end if;
  select bytes into size from media_files where path = e.media_file;
  if act = 'cast' then
    return jsonb_build_object('ok', true, 'action', 'cast', 'schema_version', 1, 'kind', 'mp4', 'episode_id', e.id, 'anime_id', a.id,
      'url', internal.media_url(e.media_file, 4 * 3600, internal.tls_base_url()), 'mime_type', 'video/mp4', 'expected_bytes', size);
  end if;
  if act = 'download' then
    if size is null then return internal.fail_status(409, 'download_size_unknown'); end if;
    dl := gen_random_uuid();
    if u is not null then
      insert into download_leases (download_id, user_id, episode_id, installation_binding, valid_until, content_revision)
        values (dl, u, e.id, encode(gen_random_bytes(16), 'hex'), now() + interval '30 days', e.content_revision) returning * into l;
    end if;
    return jsonb_build_object('ok', true, 'action', 'download', 'schema_version', 1, 'kind', 'mp4', 'download_id', dl, 'episode_id', e.id,
      'anime_id', a.id, 'url', internal.media_url(e.media_file, 7 * 86400), 'cache_context', internal.cache_context(e, 'mp4'),
      'rendition', jsonb_build_object('id', 'source', 'expected_bytes', size),
      'access_scope', case when a.is_sage then 'sage_account' when u is null then 'public' else 'public_installation' end,
      'auth_expires_at', extract(epoch from now() + interval '7 days')::bigint, 'installation_binding', l.installation_binding,
      'lease', case when l.lease_id is not null then jsonb_build_object('lease_id', l.lease_id, 'issued_at', l.issued_at,
        'valid_until', l.valid_until, 'subject_user_id', case when a.is_sage then u end, 'decision', 'valid') end);
  end if;
  if act = 'hls' and e.hls_dir is null then return internal.fail_status(404, 'hls_not_supported'); end if;
  if act = 'auto' then act := case when e.hls_dir is not null then 'hls' else 'fallback' end; end if;
  if act = 'hls' then
    variant := internal.media_url(e.hls_dir || '/index.m3u8?mode=playlist', 3600);
    return jsonb_build_object('ok', true, 'action', 'hls', 'episode_id', e.id, 'anime_id', a.id, 'url', variant,
      'expires_at', extract(epoch from now())::bigint + 3600, 'request_id', gen_random_uuid(), 'cache_context', internal.cache_context(e, 'hls'),
      -- a master playlist in the folder goes inline (the app answers the url's request with it), its variants signed
      'master_playlist', (select string_agg(case when t.l = '' or t.l like '#%' then t.l
          else internal.media_url(regexp_replace(e.hls_dir || '/' || t.l, '[^/]+/\.\./', '', 'g') || '?mode=playlist', 3600) end, chr(10) order by t.n)
        from media_files f, regexp_split_to_table(f.body, '\n') with ordinality t(l, n)
        where f.path = e.hls_dir || '/index.m3u8' and f.body like '%#EXT-X-STREAM-INF%'));
  end if;
  -- the candidates: the episode's own source, then its other routes in the sources' order; the answer's url is the first.
  -- A single route plays from the plain origin; several are on the TLS origin (the app races https candidates only),
  -- each URL naming its source
  select count(*) into n from episode_routes where episode_id = e.id;
  select jsonb_agg(jsonb_build_object('source_id', s.id, 'source_code', s.code, 'source_name', s.name, 'quality', '90p',
      'url', case when n = 0 then internal.media_url(r.file, 3600)
        else internal.media_url(r.file || '?route=' || s.code, 3600, internal.tls_base_url()) end,
      'expected_bytes', (select bytes from media_files where path = r.file), 'cache_context', internal.cache_context(e, 'mp4'))
      order by r.own desc, s.sort, s.id) into routes
    from (select e.source_id sid, e.media_file file, true own union all
          select source_id, media_file, false from episode_routes where episode_id = e.id) r join sources s on s.id = r.sid;
  return jsonb_build_object('ok', true, 'action', 'fallback', 'episode_id', e.id, 'anime_id', a.id, 'url', routes -> 0 ->> 'url',
    'expires_at', extract(epoch from now())::bigint + 3600, 'request_id', gen_random_uuid(), 'cache_context', internal.cache_context(e, 'mp4'),
    'candidates', routes);
end $$;

create function internal.renew_leases(items jsonb) returns jsonb language plpgsql as $$
declare it jsonb; l download_leases; e episodes; res jsonb := '[]';
begin
  if jsonb_typeof(items) <> 'array' or jsonb_array_length(items) not between 1 and 50 then return internal.fail_status(400, 'bad_request'); end if;
  if internal.uid() is null then return internal.fail_status(401, 'unauthorized'); end if;
  for it in select * from jsonb_array_elements(items) loop
    select * into l from download_leases where lease_id::text = it ->> 'lease_id' and download_id::text = it ->> 'download_id'
      and installation_binding = it ->> 'installation_binding';
    if l.lease_id is null then
      res := res || jsonb_build_object('schema_version', 1, 'download_id', it ->> 'download_id', 'decision', null, 'error', 'invalid_lease');
    elsif l.user_id <> internal.uid() then
      res := res || jsonb_build_object('schema_version', 1, 'download_id', it ->> 'download_id', 'decision', null, 'error', 'forbidden');
    else
      select * into e from episodes where id = l.episode_id;
      update download_leases set issued_at = now(), valid_until = now() + interval '30 days' where lease_id = l.lease_id returning * into l;
      res := res || jsonb_build_object('schema_version', 1, 'download_id', l.download_id,
        'decision', case when e.content_revision > l.content_revision then 'update_available' else 'valid' end,
        'lease_id', l.lease_id, 'issued_at', l.issued_at, 'valid_until', l.valid_until,
        'subject_user_id', case when (select is_sage from animes where id = e.anime_id) then l.user_id end,
        'content_revision', l.content_revision::text, 'current_revision', l.content_revision::text,
        'latest_revision', e.content_revision::text);
    end if;
  end loop;
  return jsonb_build_object('ok', true, 'action', 'renew_download_leases', 'schema_version', 1, 'results', res);
end $$;

create function edge.sync_dandan_mapping(body jsonb) returns jsonb language sql stable as $$
  select coalesce((select jsonb_build_object('ok', true, 'dandan_episode_id', e.dandan_episode_id) from episodes e
    where e.id = (body ->> 'episode_id')::bigint and e.anime_id = (body ->> 'anime_id')::bigint and e.dandan_episode_id is not null),
    internal.fail_status(404, 'not_found')) $$;

-- ad-free permit stand-in: permits are signed by a key only the native library holds, so this always refuses
create function edge.android_ad_free(body jsonb) returns jsonb language sql stable as $$
  select case when internal.uid() is null then internal.fail_status(401, 'unauthorized')
    when body ->> 'action' is distinct from 'sync' then internal.fail_status(400, 'bad_request')
    when coalesce(internal.header('x-xfdm-client-session'), '') = '' then internal.fail_status(401, 'client_session_required')
    else internal.fail_status(404, 'account_not_found') end $$;

-- client trust stand-in: issues challenges; an exchange's proof cannot be checked without the native key, so it fails closed
create function edge.client_trust(body jsonb) returns jsonb language plpgsql as $$
declare ch text;
begin
  if coalesce(body ->> 'installation_id', '') = '' or coalesce(body ->> 'key_id', '') !~ '^android-[1-9][0-9]{0,9}-[a-z0-9-]+-[a-z0-9-]+$' then
    return internal.fail_status(400, 'invalid_request'); end if;
  if body ? 'proof' or body ->> 'action' = 'exchange' then
    if not exists (select 1 from client_trust_challenges where challenge = body ->> 'challenge' and installation_id = body ->> 'installation_id'
                   and expires_at > now()) then return internal.fail_status(401, 'challenge_expired'); end if;
    delete from client_trust_challenges where challenge = body ->> 'challenge';
    return internal.fail_status(403, 'integrity_check_failed');
  end if;
  ch := translate(rtrim(encode(gen_random_bytes(32), 'base64'), '='), '+/', '-_');
  insert into client_trust_challenges values (ch, body ->> 'installation_id', body ->> 'key_id', now() + interval '2 minutes');
  return jsonb_build_object('ok', true, 'action', 'challenge', 'challenge', ch, 'expires_at', now() + interval '2 minutes',
    'request_id', gen_random_uuid());
end $$;

-- ================= billing stand-in: orders are real rows but nothing marks them paid =================
create function edge.create_order(body jsonb) returns jsonb language plpgsql as $$
declare u uuid := internal.uid(); p products; o orders;
begin
  if u is null then return internal.fail_status(401, 'unauthorized', '{"message":"sign in first"}'); end if;
  if coalesce(body ->> 'product_id', '') = '' then return internal.fail_status(400, 'invalid_product_id'); end if;
  if body ->> 'pay_method' is null or body ->> 'pay_method' not in ('alipay', 'wxpay') then return internal.fail_status(400, 'invalid_pay_method'); end if;
  select * into p from products where id = body ->> 'product_id';
  if p.id is null then return internal.fail_status(404, 'product_not_found'); end if;
  if p.type <> 'membership' then return internal.fail_status(400, 'invalid_product_type'); end if;
  if not p.is_active then return internal.fail_status(400, 'product_inactive'); end if;
  select * into o from orders where user_id = u and status = 'pending' and expires_at > now() limit 1;
  if o.id is not null then return internal.fail_status(409, 'pending_order_exists',
    jsonb_build_object('order_id', o.id, 'trade_no', o.trade_no, 'expires_at', o.expires_at, 'message', '请先完成或取消未支付的订单')); end if;
  insert into orders (trade_no, user_id, product_id, amount, pay_method, product_snapshot, expires_at)
    values ('XF' || to_char(now(), 'YYYYMMDDHH24MISS') || lpad((random() * 999999)::int::text, 6, '0'), u, p.id, p.price, body ->> 'pay_method',
      jsonb_build_object('name', p.name, 'product_name', p.name, 'duration_days', p.duration_days, 'is_permanent', p.is_permanent,
        'original_price', p.original_price, 'legacy', false), now() + interval '15 minutes') returning * into o;
  update orders set pay_url = internal.base_url() || '/pay/' || trade_no where id = o.id returning * into o;
  return jsonb_build_object('ok', true, 'order_id', o.id, 'trade_no', o.trade_no, 'amount', o.amount, 'pay_method', o.pay_method,
    'pay_url', o.pay_url, 'expires_at', o.expires_at);
end $$;

create function edge.query_order(body jsonb) returns jsonb language plpgsql stable as $$
declare o orders;
begin
  if internal.uid() is null then return internal.fail_status(401, 'unauthorized'); end if;
  if coalesce(body ->> 'trade_no', '') = '' then return internal.fail_status(400, 'invalid_trade_no'); end if;
  select * into o from orders where trade_no = body ->> 'trade_no' and user_id = internal.uid();
  if o.id is null then return internal.fail_status(404, 'order_not_found'); end if;
  return jsonb_build_object('ok', true, 'order', internal.order_json(o), 'hypay_synced', false,
    'hypay_sync', case when (body ->> 'sync_hypay')::boolean then jsonb_build_object('ok', false, 'error', 'hypay_unavailable') end);
end $$;

create function edge.cancel_order(body jsonb) returns jsonb language plpgsql as $$
declare o orders;
begin
  if internal.uid() is null then return internal.fail_status(401, 'unauthorized'); end if;
  if coalesce(body ->> 'order_id', '') !~ '^[0-9a-f-]{36}$' then return internal.fail_status(400, 'invalid_order_id'); end if;
  select * into o from orders where id = (body ->> 'order_id')::uuid and user_id = internal.uid() for update;
  if o.id is null then return internal.fail_status(404, 'order_not_found'); end if;
  if internal.order_status(o) = 'pending' then update orders set status = 'cancelled' where id = o.id returning * into o; end if;
  return jsonb_build_object('ok', true, 'order', internal.order_json(o), 'cancelled', o.status = 'cancelled', 'hypay_synced', false);
end $$;

-- ================= captcha stand-in and e-mail codes =================
create function internal.captcha_ok(g jsonb) returns boolean language sql immutable as $$
  select coalesce((select bool_and(coalesce(trim(g ->> k), '') <> '') from unnest(array['lot_number', 'captcha_output', 'pass_token', 'gen_time']) k), false) $$;

create function edge.verify_geetest(body jsonb) returns jsonb language plpgsql as $$
declare pid text := encode(gen_random_bytes(18), 'hex');
begin
  if internal.uid() is null then return internal.fail_status(401, 'unauthorized'); end if;
  if not internal.captcha_ok(body) then return internal.fail_status(400, 'captcha_failed', '{"reason":"invalid_payload"}'); end if;
  insert into captcha_proofs (id, user_id, action) values (pid, internal.uid(), body ->> 'action');
  return jsonb_build_object('ok', true, 'proof_id', pid);
end $$;

create function internal.mask(email text) returns text language sql immutable as $$
  select left(email, 1) || '***@' || split_part(email, '@', 2) $$;

-- makes a 6-digit code, "sends" it to the outbox table; null when one was sent less than 60 s ago
create function internal.send_code(u uuid, purpose text, email text) returns email_codes language plpgsql as $$
declare c email_codes;
begin
  if exists (select 1 from email_codes x where x.email = send_code.email and x.purpose = send_code.purpose and x.created_at > now() - interval '60 seconds') then
    return null; end if;
  insert into email_codes (user_id, purpose, email, code, expires_at)
    values (u, purpose, email, lpad((random() * 999999)::int::text, 6, '0'), now() + interval '15 minutes') returning * into c;
  insert into outbox_mail (to_email, subject, body) values (email, 'xfdm ' || purpose || ' code', 'Your code is ' || c.code);
  return c;
end $$;

create function edge.request_email_verification(body jsonb) returns jsonb language plpgsql as $$
declare usr auth.users; c email_codes;
begin
  select * into usr from auth.users where id = internal.uid();
  if usr.id is null then return internal.fail_status(401, 'unauthorized', '{"sent":false}'); end if;
  if not internal.captcha_ok(body -> 'geetest') then return internal.fail_status(400, 'captcha_failed', '{"sent":false}'); end if;
  if (select email_verified_at from profiles where id = usr.id) is not null then
    return jsonb_build_object('sent', false, 'already_verified', true, 'masked_email', internal.mask(usr.email)); end if;
  c := internal.send_code(usr.id, 'verify', usr.email);
  if c.id is null then return internal.fail_status(429, 'too_many_requests', '{"sent":false,"retry_after":60}'); end if;
  return jsonb_build_object('sent', true, 'already_verified', false, 'expires_at', c.expires_at, 'masked_email', internal.mask(usr.email));
end $$;

create function edge.request_email_change(body jsonb) returns jsonb language plpgsql as $$
declare ne text := lower(trim(coalesce(body ->> 'new_email', ''))); c email_codes;
begin
  if internal.uid() is null then return internal.fail_status(401, 'unauthorized', '{"sent":false}'); end if;
  if not internal.captcha_ok(body -> 'geetest') then return internal.fail_status(400, 'captcha_failed', '{"sent":false}'); end if;
  if ne !~ '^[^@\s]+@[^@\s]+\.[^@\s]+$' then return internal.fail_status(400, 'invalid_email', '{"sent":false}'); end if;
  if exists (select 1 from auth.users where email = ne) then return internal.fail_status(409, 'email_taken', '{"sent":false}'); end if;
  c := internal.send_code(internal.uid(), 'change', ne);
  if c.id is null then return internal.fail_status(429, 'too_many_requests', '{"sent":false,"retry_after":60}'); end if;
  return jsonb_build_object('sent', true, 'expires_at', c.expires_at, 'masked_email', internal.mask(ne));
end $$;

create function edge.request_password_reset(body jsonb) returns jsonb language plpgsql as $$
declare em text := lower(trim(coalesce(body ->> 'email', ''))); usr auth.users; c email_codes;
begin
  if em !~ '^[^@\s]+@[^@\s]+\.[^@\s]+$' then return internal.fail_status(400, 'invalid_email', '{"sent":false,"ok":false}'); end if;
  if body -> 'geetest' is null then return internal.fail_status(400, 'captcha_required', '{"sent":false,"ok":false}'); end if;
  if not internal.captcha_ok(body -> 'geetest') then return internal.fail_status(400, 'captcha_failed', '{"sent":false,"ok":false}'); end if;
  select * into usr from auth.users where email = em;
  if usr.id is not null then
    c := internal.send_code(usr.id, 'reset', em);
    if c.id is null then return internal.fail_status(429, 'too_many_requests', '{"sent":false,"ok":false,"retry_after":60}'); end if;
  end if;
  -- the same answer whether or not the address has an account
  return jsonb_build_object('ok', true, 'sent', true, 'expires_at', now() + interval '15 minutes', 'masked_email', internal.mask(em));
end $$;

create function edge.confirm_password_reset(body jsonb) returns jsonb language plpgsql as $$
declare em text := lower(trim(coalesce(body ->> 'email', ''))); pw text := coalesce(body ->> 'password', ''); c email_codes; usr auth.users;
begin
  if em !~ '^[^@\s]+@[^@\s]+\.[^@\s]+$' then return internal.fail_status(400, 'invalid_email'); end if;
  if coalesce(body ->> 'code', '') !~ '^[0-9]{6}$' then return internal.fail_status(400, 'invalid_code'); end if;
  if char_length(pw) < 6 then return internal.fail_status(422, 'weak_password'); end if;
  select * into c from email_codes where email = em and purpose = 'reset' and not used and expires_at > now() order by created_at desc limit 1;
  if c.id is null then return internal.fail_status(400, 'invalid_or_expired_code'); end if;
  if c.attempts >= 5 then return internal.fail_status(429, 'too_many_attempts'); end if;
  if c.code <> body ->> 'code' then
    update email_codes set attempts = attempts + 1 where id = c.id;
    return internal.fail_status(400, 'invalid_or_expired_code');
  end if;
  select * into usr from auth.users where id = c.user_id;
  if usr.encrypted_password = crypt(pw, usr.encrypted_password) then return internal.fail_status(400, 'same_password'); end if;
  update email_codes set used = true where id = c.id;
  update auth.users set encrypted_password = crypt(pw, gen_salt('bf', 6)), updated_at = now() where id = usr.id;
  update auth.refresh_tokens set revoked = true where user_id = usr.id;
  return jsonb_build_object('ok', true);
end $$;

-- ================= legacy accounts =================
-- answers carry "session" as auth.new_session() builds it; server.py turns it into tokens
create function edge.legacy_login(body jsonb) returns jsonb language plpgsql as $$
declare l legacy_users; usr auth.users; u uuid; name text := trim(coalesce(body ->> 'username', '')); pw text := coalesce(body ->> 'password', '');
begin
  select * into l from legacy_users where lower(username) = lower(name) for update;
  if l.username is null then return jsonb_build_object('status', 'not_found'); end if;
  if l.locked_until > now() then return jsonb_build_object('status', 'locked', 'locked_until', l.locked_until); end if;
  if l.password_hash <> crypt(pw, l.password_hash) then
    update legacy_users set attempts = attempts + 1, locked_until = case when attempts + 1 >= 5 then now() + interval '15 minutes' end
      where username = l.username returning * into l;
    if l.locked_until is not null then return jsonb_build_object('status', 'locked', 'locked_until', l.locked_until); end if;
    return jsonb_build_object('status', 'wrong_password', 'attempts_remaining', 5 - l.attempts);
  end if;
  update legacy_users set attempts = 0 where username = l.username;
  if l.migrated_user_id is not null then
    select * into usr from auth.users where id = l.migrated_user_id;
    if usr.encrypted_password <> crypt(pw, usr.encrypted_password) then
      return jsonb_build_object('status', 'already_migrated_password_changed', 'email_hint', internal.mask(usr.email)); end if;
    return jsonb_build_object('status', 'already_migrated', 'session', auth.new_session(usr.id));
  end if;
  if exists (select 1 from profiles where lower(username) = lower(l.username)) then return jsonb_build_object('status', 'needs_rename'); end if;
  insert into auth.users (email, encrypted_password, raw_user_meta_data)
    values (coalesce(l.email, lower(l.username) || '@legacy.xfdm.local'), crypt(pw, gen_salt('bf', 6)), jsonb_build_object('username', l.username))
    returning id into u;
  insert into profiles (id, username, display_name, needs_email_setup) values (u, l.username, l.username, l.email is null);
  update legacy_users set migrated_user_id = u where username = l.username;
  return jsonb_build_object('status', 'migrated', 'session', auth.new_session(u));
end $$;

-- ================= other hosts =================
create function internal.wechat_bind_code() returns jsonb language plpgsql as $$
declare c text;
begin
  if exists (select 1 from wechat_bindings where user_id = internal.uid()) then return jsonb_build_object('_status', 409, 'error', 'already_bound'); end if;
  if exists (select 1 from wechat_bind_codes where user_id = internal.uid() and expires_at > now() - interval '590 seconds' and expires_at > now()) then
    return jsonb_build_object('_status', 429, 'error', 'rate_limited'); end if;
  delete from wechat_bind_codes where user_id = internal.uid();
  c := 'XF-' || lpad((random() * 999999)::int::text, 6, '0');
  insert into wechat_bind_codes values (c, internal.uid(), now() + interval '600 seconds');
  return jsonb_build_object('code', c, 'expires_at', now() + interval '600 seconds', 'expires_in', 600);
end $$;

-- the status host's contract as the app reads it (data/status DTOs): numeric ids, epoch seconds, MonitorHealth names
create function internal.epoch(t timestamptz) returns bigint language sql immutable as $$ select extract(epoch from t)::bigint $$;

create function internal.status_incident_json(i status_incidents) returns jsonb language sql stable as $$
  select jsonb_build_object('incident_id', i.incident_id, 'title', i.title, 'status', i.status, 'state', i.state,
    'started_at', internal.epoch(i.started_at), 'resolved_at', internal.epoch(i.resolved_at), 'affected', i.affected,
    'updates', (select coalesce(jsonb_agg(u || jsonb_build_object('at', internal.epoch((u ->> 'at')::timestamptz))), '[]')
                from jsonb_array_elements(i.updates) u)) $$;

create function internal.status_incident(svc text, id text) returns jsonb language sql stable as $$
  select internal.status_incident_json(i) from status_incidents i where i.service = svc and i.incident_id::text = id $$;

create function internal.status_page(svc text, kind text, days int) returns jsonb language sql stable as $$
  select case when not exists (select 1 from status_monitors where service = svc) then null
    else jsonb_build_object('service', svc, 'generated_at', internal.epoch(now()), 'data_state', 'live') || case kind
    when 'status' then jsonb_build_object('partial', false, 'monitors', (select jsonb_agg(jsonb_build_object('monitor_id', m.monitor_id,
        'name', m.name, 'status', m.status, 'history', (select coalesce(jsonb_agg(jsonb_build_object('start_ts', internal.epoch(h.start_ts),
          'end_ts', internal.epoch(h.end_ts), 'status', h.status) order by h.start_ts), '[]') from status_monitor_history h where h.monitor_id = m.monitor_id)) order by m.sort)
        from status_monitors m where m.service = svc))
    else jsonb_build_object(
      'incidents', (select coalesce(jsonb_agg(internal.status_incident_json(i) order by i.started_at desc), '[]') from status_incidents i
        where i.service = svc and (case when kind = 'updates' then i.resolved_at is null or i.resolved_at > now() - interval '1 day'
                                        else i.started_at > now() - make_interval(days => least(greatest(days, 1), 90)) end)),
      'maintenances', (select coalesce(jsonb_agg(jsonb_build_object('maintenance_event_id', m.maintenance_event_id, 'title', m.title,
          'description', m.description, 'status', m.status, 'starts_at', internal.epoch(m.starts_at), 'ends_at', internal.epoch(m.ends_at),
          'affected', m.affected) order by m.starts_at), '[]') from status_maintenances m
        where m.service = svc and (kind = 'updates' and m.ends_at > now() or kind = 'history'
                                   and m.starts_at > now() - make_interval(days => least(greatest(days, 1), 90)))))
      || case when kind = 'history' then jsonb_build_object('from', internal.epoch(now() - make_interval(days => least(greatest(days, 1), 90))),
                                                            'to', internal.epoch(now()))
              else '{}' end end end $$;

-- ================= watch together =================
-- watch_room_snapshots holds each room's state as the app reads it; every change bumps revision and its trigger
-- notifies the realtime socket, which pushes the row to the room's postgres_changes subscribers.
create function internal.wt_position(s watch_room_snapshots) returns bigint language sql stable as $$
  select case when s.transport = 'playing' then least(s.anchor_position_ms + (extract(epoch from now() - s.anchor_server_at) * 1000 * s.playback_rate)::bigint,
    coalesce(s.duration_ms, 9223372036854775807)) else s.anchor_position_ms end $$;

create function internal.wt_members(room text) returns jsonb language sql stable as $$
  select coalesce(jsonb_agg(jsonb_build_object('member_id', m.member_id, 'role', m.role, 'joined_at', m.joined_at,
      'display_name', coalesce(p.display_name, p.username), 'avatar', p.avatar) order by m.joined_at), '[]')
  from watch_room_members m left join profiles p on p.id = m.user_id where m.room_id = room and m.left_at is null $$;

create function internal.wt_state(room text, member text, with_invite boolean default false) returns jsonb language sql stable as $$
  select jsonb_build_object('ok', true, 'protocol', 1, 'snapshot', to_jsonb(s)) ||
    case when s.status = 'open' and member is not null then jsonb_build_object(
      'liveness', jsonb_build_object('server_now', now(), 'host_lease_until', r.host_lease_until, 'control_epoch', s.control_epoch),
      'self', jsonb_build_object('member_id', member, 'can_control', member = s.host_member_id)) else '{}' end ||
    case when with_invite then jsonb_build_object('invite_code', r.invite_code) else '{}' end
  from watch_room_snapshots s join watch_rooms r using (room_id) where s.room_id = room $$;

create function internal.wt_preview(r watch_rooms) returns jsonb language sql stable as $$
  select jsonb_build_object('anime_id', s.anime_id, 'episode_id', s.episode_id, 'transport', s.transport,
    'member_count', jsonb_array_length(s.members), 'max_members', r.max_members, 'invite_expires_at', r.invite_expires_at,
    'self_is_member', exists (select 1 from watch_room_members m where m.room_id = r.room_id and m.user_id = internal.uid() and m.left_at is null),
    'host', (select jsonb_build_object('display_name', coalesce(p.display_name, p.username), 'avatar', p.avatar) from profiles p where p.id = r.host_user_id),
    'members', (select coalesce(jsonb_agg(jsonb_build_object('avatar', x -> 'avatar')), '[]') from jsonb_array_elements(s.members) x))
  from watch_room_snapshots s where s.room_id = r.room_id $$;

create function internal.wt_err(err text, room text default null, extra jsonb default '{}') returns jsonb language sql stable as $$
  select jsonb_build_object('ok', false, 'protocol', 1, 'error', err, '_status', case err when 'unauthorized' then 401
      when 'room_not_found' then 404 when 'rate_limited' then 429 when 'invalid_request' then 400
      when 'not_a_member' then 403 when 'not_host' then 403 else 409 end) || extra ||
    case when room is not null and err in ('revision_conflict', 'media_epoch_conflict', 'control_epoch_conflict', 'host_already_claimed')
      then jsonb_build_object('current_snapshot', (select to_jsonb(s) from watch_room_snapshots s where s.room_id = room)) else '{}' end $$;

-- invite codes as the app's InviteCodeNormalizer accepts them: 10 characters of 0-9 and A-Z without I, L, O, U
create function internal.wt_invite_code() returns text language sql volatile as $$
  select string_agg(substr('0123456789ABCDEFGHJKMNPQRSTVWXYZ', 1 + (get_byte(b, i) % 32), 1), '' order by i)
  from gen_random_bytes(10) b, generate_series(0, 9) i $$;

-- rewrites the room's members and bumps the revision; expires a room past its hard TTL
create function internal.wt_touch(room text) returns void language sql as $$
  update watch_room_snapshots set members = internal.wt_members(room), revision = revision + 1 where room_id = room $$;

create function edge.android_watch_together(body jsonb) returns jsonb language plpgsql as $$
declare u uuid := internal.uid(); act text := body ->> 'action'; dev text := body ->> 'device_instance_id'; room text := body ->> 'room_id';
  r watch_rooms; s watch_room_snapshots; me watch_room_members; e episodes; cmd watch_room_commands; a jsonb := coalesce(body -> 'args', '{}');
  code text; txt text; mid text; pos bigint;
begin
  if u is null then return internal.wt_err('unauthorized'); end if;
  if (body ->> 'protocol') is distinct from '1' or coalesce(dev, '') = '' or act is null then return internal.wt_err('invalid_request'); end if;
  if act = 'create' then
    select * into e from episodes where id = (body ->> 'episode_id')::bigint and available_at <= now();
    if e.id is null then return internal.wt_err('invalid_request'); end if;
    if (select count(*) from watch_rooms w join watch_room_snapshots x using (room_id) where w.host_user_id = u and x.status = 'open') >= 1 then
      return internal.wt_err('room_limit_reached'); end if;
    room := gen_random_uuid()::text; mid := gen_random_uuid()::text;
    insert into watch_rooms values (room, internal.wt_invite_code(), now() + interval '24 hours', u, now() + interval '60 seconds');
    insert into watch_room_members (room_id, member_id, user_id, device_instance_id, role) values (room, mid, u, dev, 'host');
    insert into watch_room_snapshots (room_id, episode_id, anime_id, content_identity, timeline_revision, host_member_id, hard_expires_at,
        source_kind, members)
      values (room, e.id, e.anime_id, 'ep-' || e.id || '-r' || e.content_revision, 'r' || e.content_revision, mid, now() + interval '6 hours',
        'episode', internal.wt_members(room));
    return internal.wt_state(room, mid, true);
  end if;
  if act in ('join', 'preview_invite') then
    select * into r from watch_rooms where invite_code = upper(coalesce(body ->> 'invite_code', ''));
    if r.room_id is null then return internal.wt_err('invite_invalid'); end if;
    if r.invite_expires_at <= now() then return internal.wt_err('invite_expired'); end if;
    select * into s from watch_room_snapshots where room_id = r.room_id for update;
    if s.status <> 'open' then return internal.wt_err(case when s.status = 'closed' then 'room_closed' else 'room_expired' end); end if;
    if act = 'preview_invite' then return jsonb_build_object('ok', true, 'protocol', 1, 'preview', internal.wt_preview(r)); end if;
    select * into me from watch_room_members where room_id = r.room_id and user_id = u and device_instance_id = dev and left_at is null;
    if me.member_id is null then
      if jsonb_array_length(s.members) >= r.max_members then
        return internal.wt_err('room_full', null, jsonb_build_object('preview', internal.wt_preview(r))); end if;
      insert into watch_room_members (room_id, member_id, user_id, device_instance_id) values (r.room_id, gen_random_uuid()::text, u, dev)
        returning * into me;
      perform internal.wt_touch(r.room_id);
    end if;
    return internal.wt_state(r.room_id, me.member_id);
  end if;
  select * into r from watch_rooms where room_id = room;
  select * into s from watch_room_snapshots where room_id = room for update;
  if r.room_id is null then return internal.wt_err('room_not_found'); end if;
  select * into me from watch_room_members where room_id = room and user_id = u and device_instance_id = dev and left_at is null;
  if me.member_id is null then return internal.wt_err('not_a_member'); end if;
  if s.status = 'open' and s.hard_expires_at <= now() then
    update watch_room_snapshots set status = 'expired', terminal_at = now(), terminal_reason = 'hard_ttl', revision = revision + 1
      where room_id = room returning * into s;
  end if;
  if s.status <> 'open' then
    if act in ('context', 'leave') then return internal.wt_state(room, me.member_id); end if;
    return internal.wt_err(case when s.status = 'closed' then 'room_closed' else 'room_expired' end);
  end if;
  if act = 'context' then return internal.wt_state(room, me.member_id); end if;
  if act = 'leave' then
    update watch_room_members set left_at = now() where room_id = room and member_id = me.member_id;
    if me.member_id = s.host_member_id then
      update watch_room_snapshots set status = 'closed', terminal_at = now(), terminal_reason = 'host_closed' where room_id = room;
    end if;
    perform internal.wt_touch(room);
    return jsonb_build_object('ok', true, 'protocol', 1);
  end if;
  if act = 'send_chat' then
    txt := body ->> 'text';
    if coalesce(body ->> 'message_id', '') = '' or char_length(coalesce(txt, '')) not between 1 and 200 then return internal.wt_err('invalid_request'); end if;
    if (select count(*) from watch_room_chat where room_id = room and member_id = me.member_id and sent_at > now() - interval '10 seconds') >= 5 then
      return internal.wt_err('rate_limited', null, '{"retry_after":10}'); end if;
    insert into watch_room_chat (room_id, message_id, member_id, text) values (room, body ->> 'message_id', me.member_id, txt) on conflict do nothing;
    select jsonb_build_object('protocol', 1, 'room_id', c.room_id, 'message_id', c.message_id, 'member_id', c.member_id, 'text', c.text,
      'sent_at', c.sent_at) into a from watch_room_chat c where c.room_id = room and c.message_id = body ->> 'message_id';
    perform pg_notify('realtime', jsonb_build_object('broadcast', 'watch-room-chat:' || room, 'event', 'chat', 'payload', a)::text);
    return jsonb_build_object('ok', true, 'protocol', 1, 'message', a);
  end if;
  if act = 'claim_host' then
    if (body ->> 'expected_control_epoch')::int is distinct from s.control_epoch then return internal.wt_err('control_epoch_conflict', room); end if;
    if s.host_member_id <> me.member_id and r.host_lease_until > now() then return internal.wt_err('host_already_claimed', room); end if;
    update watch_room_members set role = case when member_id = me.member_id then 'host' else 'member' end where room_id = room;
    update watch_rooms set host_user_id = u, host_lease_until = now() + interval '60 seconds' where room_id = room;
    update watch_room_snapshots set host_member_id = me.member_id, control_epoch = control_epoch + 1 where room_id = room;
    perform internal.wt_touch(room);
    return internal.wt_state(room, me.member_id);
  end if;
  if me.member_id <> s.host_member_id then return internal.wt_err('not_host'); end if;
  if act = 'renew_lease' then
    if (body ->> 'control_epoch')::int is distinct from s.control_epoch then return internal.wt_err('control_epoch_conflict', room); end if;
    update watch_rooms set host_lease_until = now() + interval '60 seconds' where room_id = room;
    return internal.wt_state(room, me.member_id);
  end if;
  if act = 'reset_invite' then
    update watch_rooms set invite_code = internal.wt_invite_code(), invite_expires_at = now() + interval '24 hours' where room_id = room;
    perform internal.wt_touch(room);
    return internal.wt_state(room, me.member_id, true);
  end if;
  if act = 'close' then
    update watch_room_snapshots set status = 'closed', terminal_at = now(), terminal_reason = 'host_closed', revision = revision + 1 where room_id = room;
    return internal.wt_state(room, me.member_id);
  end if;
  if act <> 'command' or coalesce(body ->> 'command_id', '') = '' then return internal.wt_err('invalid_request'); end if;
  select * into cmd from watch_room_commands where room_id = room and command_id = body ->> 'command_id';
  if cmd.command_id is not null then
    if cmd.kind = body ->> 'kind' and cmd.args = a then return internal.wt_state(room, me.member_id); end if;
    return internal.wt_err('duplicate_command_mismatch');
  end if;
  if (body ->> 'expected_revision')::bigint is distinct from s.revision then return internal.wt_err('revision_conflict', room); end if;
  if (body ->> 'media_epoch')::int is distinct from s.media_epoch then return internal.wt_err('media_epoch_conflict', room); end if;
  if (body ->> 'control_epoch')::int is distinct from s.control_epoch then return internal.wt_err('control_epoch_conflict', room); end if;
  pos := coalesce((a ->> 'position_ms')::bigint, internal.wt_position(s));
  if pos < 0 or (s.duration_ms is not null and pos > s.duration_ms) then return internal.wt_err('invalid_request'); end if;
  case body ->> 'kind'
    when 'CONFIRM_MEDIA' then
      if a ->> 'content_identity' is distinct from s.content_identity or a ->> 'timeline_revision' is distinct from s.timeline_revision then
        return internal.wt_err('media_not_ready'); end if;
      if (a ->> 'duration_ms')::bigint not between 1 and 43200000 then return internal.wt_err('invalid_request'); end if;
      if s.duration_ms is not null and abs(s.duration_ms - (a ->> 'duration_ms')::bigint) > 2000 then return internal.wt_err('duration_mismatch'); end if;
      update watch_room_snapshots set duration_ms = (a ->> 'duration_ms')::bigint where room_id = room;
    when 'PLAY' then
      if s.duration_ms is null then return internal.wt_err('media_not_ready'); end if;
      update watch_room_snapshots set transport = 'playing', anchor_position_ms = case when s.transport = 'ended' then 0 else pos end,
        anchor_server_at = now() where room_id = room;
    when 'PAUSE' then update watch_room_snapshots set transport = 'paused', anchor_position_ms = pos, anchor_server_at = now() where room_id = room;
    when 'SEEK' then update watch_room_snapshots set anchor_position_ms = pos, anchor_server_at = now(),
        transport = case when transport = 'ended' then 'paused' else transport end where room_id = room;
    when 'ENDED' then update watch_room_snapshots set transport = 'ended', anchor_position_ms = pos, anchor_server_at = now() where room_id = room;
    when 'SET_RATE' then
      if (a ->> 'rate')::real not in (0.5, 0.75, 1, 1.25, 1.5, 1.75, 2) then return internal.wt_err('invalid_request'); end if;
      update watch_room_snapshots set playback_rate = (a ->> 'rate')::real, anchor_position_ms = pos, anchor_server_at = now() where room_id = room;
    when 'SET_MEDIA' then
      select * into e from episodes where id = (a ->> 'episode_id')::bigint and available_at <= now();
      if e.id is null then return internal.wt_err('invalid_request'); end if;
      update watch_room_snapshots set episode_id = e.id, anime_id = e.anime_id, content_identity = 'ep-' || e.id || '-r' || e.content_revision,
        timeline_revision = 'r' || e.content_revision, duration_ms = null, transport = 'paused', anchor_position_ms = 0,
        anchor_server_at = now(), media_epoch = media_epoch + 1, playback_rate = 1 where room_id = room;
    else return internal.wt_err('invalid_request');
  end case;
  insert into watch_room_commands values (room, body ->> 'command_id', body ->> 'kind', a);
  perform internal.wt_touch(room);
  return internal.wt_state(room, me.member_id);
end $$;
