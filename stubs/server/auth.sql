-- Sign-in stand-in (GoTrue subset): e-mail + password users, rotating refresh tokens.
-- server.py signs the JWTs; these functions check credentials and build the user and claim objects.
create function auth.user_json(u uuid) returns jsonb language sql stable as $$
  select jsonb_build_object('id', id, 'aud', 'authenticated', 'role', 'authenticated', 'email', email,
    'email_confirmed_at', email_confirmed_at, 'confirmed_at', email_confirmed_at, 'last_sign_in_at', last_sign_in_at,
    'phone', '', 'app_metadata', jsonb_build_object('provider', 'email', 'providers', jsonb_build_array('email')),
    'user_metadata', raw_user_meta_data,
    'identities', jsonb_build_array(jsonb_build_object('id', id, 'identity_id', id, 'user_id', id, 'provider', 'email',
        'identity_data', jsonb_build_object('sub', id, 'email', email), 'created_at', created_at,
        'last_sign_in_at', last_sign_in_at, 'updated_at', updated_at)),
    'created_at', created_at, 'updated_at', updated_at)
  from auth.users where id = u $$;

-- claims the app reads from the access token besides sub/exp/iat
create function auth.claims(u uuid) returns jsonb language sql stable as $$
  select jsonb_build_object('email', u2.email, 'role', 'authenticated', 'aud', 'authenticated',
    'vip_is_permanent', coalesce(m.is_permanent, false),
    'vip_expires_at', to_char(m.expires_at at time zone 'UTC', 'YYYY-MM-DD"T"HH24:MI:SS"Z"'))
  from auth.users u2 left join memberships m on m.user_id = u2.id where u2.id = u $$;

create function auth.new_session(u uuid, sid uuid default gen_random_uuid()) returns jsonb language plpgsql as $$
declare t text := encode(gen_random_bytes(24), 'hex');
begin
  insert into auth.refresh_tokens (token, user_id, session_id) values (t, u, sid);
  update auth.users set last_sign_in_at = now() where id = u;
  return jsonb_build_object('refresh_token', t, 'session_id', sid, 'user', auth.user_json(u), 'claims', auth.claims(u));
end $$;

-- raises GoTrue error codes as exception messages: '<http status> <error_code> <msg>'
create function auth.signup(p_email text, p_password text, p_data jsonb) returns jsonb language plpgsql as $$
declare u uuid; name text := nullif(trim(coalesce(p_data ->> 'username', '')), '');
begin
  if p_email is null or p_email !~ '^[^@\s]+@[^@\s]+\.[^@\s]+$' then
    raise exception '400 validation_failed Unable to validate email address: invalid format'; end if;
  if length(coalesce(p_password, '')) < 6 then
    raise exception '422 weak_password Password should be at least 6 characters.'; end if;
  if exists (select 1 from auth.users where lower(email) = lower(p_email)) then
    raise exception '422 user_already_exists User already registered'; end if;
  if name is null then name := split_part(p_email, '@', 1) || '_' || substr(md5(p_email), 1, 4); end if;
  if exists (select 1 from profiles where lower(username) = lower(name)) then
    raise exception '500 unexpected_failure Database error saving new user'; end if;
  insert into auth.users (email, encrypted_password, raw_user_meta_data)
    values (lower(p_email), crypt(p_password, gen_salt('bf', 6)), coalesce(p_data, '{}')) returning id into u;
  insert into profiles (id, username, display_name, email_verified_at) values (u, name, name, null);
  return auth.new_session(u);
end $$;

create function auth.password_grant(p_email text, p_password text) returns jsonb language plpgsql as $$
declare r auth.users;
begin
  select * into r from auth.users where email = lower(coalesce(p_email, ''));
  if r.id is null or r.encrypted_password <> crypt(coalesce(p_password, ''), r.encrypted_password) then
    raise exception '400 invalid_credentials Invalid login credentials'; end if;
  if r.banned_until > now() then raise exception '400 user_banned User is banned'; end if;
  return auth.new_session(r.id);
end $$;

create function auth.refresh_grant(p_token text) returns jsonb language plpgsql as $$
declare r auth.refresh_tokens;
begin
  select * into r from auth.refresh_tokens where token = coalesce(p_token, '') for update;
  if r.token is null then raise exception '400 refresh_token_not_found Invalid Refresh Token: Refresh Token Not Found'; end if;
  if r.revoked then raise exception '400 refresh_token_already_used Invalid Refresh Token: Already Used'; end if;
  update auth.refresh_tokens set revoked = true where token = r.token;
  return auth.new_session(r.user_id, r.session_id);
end $$;

create function auth.logout(p_session uuid) returns void language sql as $$
  update auth.refresh_tokens set revoked = true where session_id = p_session $$;
