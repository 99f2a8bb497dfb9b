#!/usr/bin/python3
"""Replacement backend for the app: a small stand-in for its Supabase project and the other hosts it calls.

One port answers /rest/v1 (the PostgREST subset the app uses, RPCs as SQL functions), /auth/v1 (e-mail and
password sign-in with HS256 JWTs), /storage/v1, /functions/v1 (edge functions as SQL functions in schema edge),
/realtime/v1/websocket (Phoenix v1 JSON: postgres_changes for watch_room_snapshots, broadcast chat), and the
other hosts' paths (status API, external danmaku, analytics, crash reports, WeChat bind codes, update packages,
media files). All answers are computed from the PostgreSQL database that stubs/server/run loads. With
XFDM_TLS_CERT/XFDM_TLS_KEY a second port answers the same over TLS; the cast's media URLs point there.
"""
import base64, hashlib, hmac, json, os, re, select, socket, ssl, struct, sys, threading, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qsl, unquote
import psycopg2, psycopg2.extensions, psycopg2.pool

PORT = int(os.environ.get('XFDM_PORT', '54321'))
ANON_KEY = os.environ.get('XFDM_ANON_KEY', 'xfdm-local-anon-key')
JWT_SECRET = os.environ.get('XFDM_JWT_SECRET', 'xfdm-local-jwt-secret').encode()
DSN = os.environ.get('XFDM_DSN', 'dbname=xfdm')
MEDIA_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'media')
TOKEN_TTL = int(os.environ.get('XFDM_TOKEN_TTL', '3600'))
IDENT = re.compile(r'^[a-z_][a-z0-9_]*$')
# tables the app reads through PostgREST, with the column that limits rows to the caller (row-level security)
TABLES = {'profiles': 'id', 'products': None, 'preset_avatars': None, 'anime_favorites': 'user_id',
          'play_progress': 'user_id', 'anime_related_comics': None, 'notifications': 'user_id', 'animes': None,
          'anime_series': None, 'mv_series_score': None, 'watch_room_snapshots': None}
PATCHABLE = {'notifications': {'is_read'}}
pool = None


def b64u(b):
    return base64.urlsafe_b64encode(b).rstrip(b'=').decode()


def jwt_encode(claims):
    head = b64u(json.dumps({'alg': 'HS256', 'typ': 'JWT'}, separators=(',', ':')).encode()) + '.' + b64u(json.dumps(claims, separators=(',', ':')).encode())
    return head + '.' + b64u(hmac.new(JWT_SECRET, head.encode(), hashlib.sha256).digest())


def jwt_decode(token):
    """Claims of a token this server signed, or None."""
    try:
        head, body, sig = token.split('.')
        want = b64u(hmac.new(JWT_SECRET, (head + '.' + body).encode(), hashlib.sha256).digest())
        if not hmac.compare_digest(want, sig):
            return None
        return json.loads(base64.urlsafe_b64decode(body + '=' * (-len(body) % 4)))
    except Exception:
        return None


class Db:
    """A pooled connection with the caller's claims set for one transaction."""
    def __init__(self, claims=None, headers=None):
        self.claims, self.headers = claims or {'role': 'anon'}, headers or {}

    def __enter__(self):
        self.conn = pool.getconn()
        self.cur = self.conn.cursor()
        self.cur.execute("select set_config('request.jwt.claims', %s, true), set_config('request.headers', %s, true)",
                         (json.dumps(self.claims), json.dumps(self.headers)))
        return self.cur

    def __exit__(self, et, ev, tb):
        (self.conn.rollback if et else self.conn.commit)()
        self.cur.close()
        pool.putconn(self.conn)


def one(sql, args=(), claims=None):
    with Db(claims) as c:
        c.execute(sql, args)
        r = c.fetchone()
        return r[0] if r else None


def session_json(s):
    """GoTrue session answer from auth.new_session()'s result."""
    now = int(time.time())
    claims = dict(s['claims'], sub=s['user']['id'], session_id=s['session_id'], iat=now, exp=now + TOKEN_TTL)
    claims = {k: v for k, v in claims.items() if v is not None}
    return {'access_token': jwt_encode(claims), 'token_type': 'bearer', 'expires_in': TOKEN_TTL,
            'expires_at': now + TOKEN_TTL, 'refresh_token': s['refresh_token'], 'user': s['user']}


def media_sign(path, exp):
    return hmac.new(JWT_SECRET, ('%s:%s' % (path, exp)).encode(), hashlib.sha256).hexdigest()[:32]


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    server_version = 'xfdm-local'

    def log_message(self, fmt, *args):
        if os.environ.get('XFDM_LOG'):
            sys.stderr.write('%s %s\n' % (self.command, fmt % args))

    # ---------- plumbing ----------
    def send(self, status, body=b'', ctype='application/json', headers=None):
        if isinstance(body, (dict, list)) or body is None:
            body = json.dumps(body, ensure_ascii=False)
        if isinstance(body, str):
            body = body.encode()
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        for k, v in (headers or {}).items():
            self.send_header(k, str(v))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def body(self):
        return self.raw

    def json_body(self):
        raw = self.body()
        return json.loads(raw) if raw.strip() else None

    def claims(self):
        """Caller's JWT claims: None for a bad or expired token, {'role': 'anon'} for the key itself."""
        auth = self.headers.get('Authorization', '')
        token = auth[7:].strip() if auth.lower().startswith('bearer ') else ''
        if not token or token == ANON_KEY:
            return {'role': 'anon'}
        c = jwt_decode(token)
        if not c or c.get('exp', 0) < time.time():
            return None
        return c

    def key_ok(self, query):
        return (self.headers.get('apikey') or query.get('apikey')) == ANON_KEY

    def handle_any(self):
        u = urlsplit(self.path)
        path, query = unquote(u.path), dict(parse_qsl(u.query, keep_blank_values=True))
        self.qlist = parse_qsl(u.query, keep_blank_values=True)
        n = int(self.headers.get('Content-Length') or 0)
        self.raw = self.rfile.read(n) if n else b''   # read up front so a refused request leaves the connection clean
        try:
            for prefix, fn in ROUTES:
                m = re.match(prefix, path)
                if m:
                    return fn(self, m, query)
            self.send(404, {'error': 'not_found', 'message': 'no route for ' + path})
        except psycopg2.Error as e:
            self.pg_error(e)
        except (ValueError, KeyError, TypeError) as e:
            self.send(400, {'code': 'PGRST100', 'message': 'bad request: %s' % e, 'details': None, 'hint': None})

    do_GET = do_POST = do_PATCH = do_DELETE = do_PUT = do_HEAD = handle_any

    def pg_error(self, e):
        d = e.diag
        status = {'P0001': 400, '42883': 404, '23505': 409, '42501': 403, '22P02': 400, '23503': 409,
                  '22023': 400, '42703': 400}.get(e.pgcode, 500 if not e.pgcode or e.pgcode[:2] in ('XX', '08', '53') else 400)
        self.send(status, {'code': e.pgcode, 'message': d.message_primary or str(e), 'details': d.message_detail,
                           'hint': d.message_hint})

    def need_key(self, query):
        if not self.key_ok(query):
            self.send(401, {'message': 'Invalid API key', 'hint': 'Double check your Supabase `anon` or `service_role` API key.'})
            return False
        return True

    # ---------- /rest/v1 ----------
    def rest(self, m, query):
        if not self.need_key(query):
            return
        claims = self.claims()
        if claims is None:
            return self.send(401, {'code': 'PGRST301', 'message': 'JWT expired', 'details': None, 'hint': None})
        name = m.group(1)
        if name.startswith('rpc/'):
            return self.rpc(name[4:], claims, query)
        if name not in TABLES or self.command not in ('GET', 'HEAD', 'PATCH'):
            return self.send(404, {'code': '42P01', 'message': 'relation "public.%s" does not exist' % name, 'details': None, 'hint': None})
        where, args = self.filters(name, claims)
        if self.command == 'PATCH':
            patch = self.json_body() or {}
            if name not in PATCHABLE or not patch or not set(patch) <= PATCHABLE[name]:
                return self.send(403, {'code': '42501', 'message': 'permission denied for table ' + name, 'details': None, 'hint': None})
            sets = ', '.join('%s = %%s' % k for k in patch)
            with Db(claims) as c:
                c.execute('with u as (update %s set %s where %s returning *) select coalesce(json_agg(u), %s) from u'
                          % (name, sets, where, "'[]'"), list(patch.values()) + args)
                rows = c.fetchone()[0]
            if 'return=representation' in (self.headers.get('Prefer') or ''):
                return self.send(200, rows)
            return self.send(204, b'', headers={'Content-Range': '*/*'})
        cols = self.columns(query.get('select', '*'))
        sql = 'select %s from %s where %s' % (cols, name, where)
        order = query.get('order')
        if order:
            parts = []
            for item in order.split(','):
                bits = item.split('.')
                if not IDENT.match(bits[0]) or not set(bits[1:]) <= {'asc', 'desc', 'nullsfirst', 'nullslast'}:
                    raise ValueError('order ' + item)
                parts.append(bits[0] + ''.join(' ' + {'nullsfirst': 'nulls first', 'nullslast': 'nulls last'}.get(b, b) for b in bits[1:]))
            sql += ' order by ' + ', '.join(parts)
        for k in ('limit', 'offset'):
            if k in query:
                sql += ' %s %d' % (k, int(query[k]))
        with Db(claims) as c:
            c.execute("select coalesce(json_agg(t), '[]')::text from (%s) t" % sql, args)
            text = c.fetchone()[0]
        n = len(json.loads(text))
        if 'vnd.pgrst.object' in (self.headers.get('Accept') or ''):
            if n != 1:
                return self.send(406, {'code': 'PGRST116', 'message': 'JSON object requested, multiple (or no) rows returned',
                                       'details': 'The result contains %d rows' % n, 'hint': None})
            text = json.dumps(json.loads(text)[0])
        self.send(200, text, headers={'Content-Range': '0-%d/*' % (n - 1) if n else '*/0'})

    def columns(self, sel):
        cols = [s.strip() for s in sel.split(',') if s.strip()]
        if cols == ['*']:
            return '*'
        for col in cols:
            if not IDENT.match(col):
                raise ValueError('select ' + col)
        return ', '.join(cols)

    def filters(self, table, claims):
        where, args = ['true'], []
        for k, v in self.qlist:
            if k in ('select', 'order', 'limit', 'offset', 'apikey', 'columns'):
                continue
            if not IDENT.match(k):
                raise ValueError('filter ' + k)
            neg = v.startswith('not.')
            if neg:
                v = v[4:]
            op, _, val = v.partition('.')
            if op in ('eq', 'neq', 'gt', 'gte', 'lt', 'lte', 'like', 'ilike'):
                sym = {'eq': '=', 'neq': '<>', 'gt': '>', 'gte': '>=', 'lt': '<', 'lte': '<=', 'like': 'like', 'ilike': 'ilike'}[op]
                cond, a = '%s %s %%s' % (k, sym), [val.replace('*', '%') if op in ('like', 'ilike') else val]
            elif op == 'in':
                items = [i.strip().strip('"') for i in val.strip('()').split(',') if i.strip()]
                cond, a = ('%s in (%s)' % (k, ', '.join(['%s'] * len(items))) if items else 'false'), items
            elif op == 'is' and val in ('null', 'true', 'false', 'unknown'):
                cond, a = '%s is %s' % (k, val), []
            else:
                raise ValueError('operator ' + op)
            where.append(('not (%s)' if neg else '(%s)') % cond)
            args += a
        owner = TABLES[table]
        if owner:
            where.append('%s = %%s' % owner)
            args.append(claims.get('sub') or '00000000-0000-0000-0000-000000000000')
        if table == 'watch_room_snapshots':
            where.append('false')
        return ' and '.join(where), args

    def rpc(self, name, claims, query):
        if not IDENT.match(name):
            raise ValueError('function ' + name)
        body = self.json_body() if self.command == 'POST' else {k: v for k, v in self.qlist if k != 'apikey'}
        body = body or {}
        with Db(claims, self.hdrs()) as c:
            c.execute("""select p.proargnames[i], format_type(p.proargtypes[i - 1], null)
                         from pg_proc p, generate_subscripts(p.proargnames, 1) i
                         where p.pronamespace = 'public'::regnamespace and p.proname = %s""", (name,))
            types = dict(c.fetchall())
            c.execute("select 1 from pg_proc where pronamespace = 'public'::regnamespace and proname = %s", (name,))
            if not c.fetchone() or not set(body) <= set(types):
                return self.send(404, {'code': 'PGRST202', 'message': 'Could not find the function public.%s(%s) in the schema cache'
                                       % (name, ', '.join(sorted(body))), 'details': None, 'hint': None})
            sql, args = [], []
            for k, v in body.items():
                t = types[k]
                if t in ('jsonb', 'json'):
                    v = None if v is None else json.dumps(v)
                elif isinstance(v, (dict, list)) and not t.endswith('[]'):
                    v = json.dumps(v)
                sql.append('%s => %%s::%s' % (k, t))
                args.append(v)
            c.execute('select to_jsonb(public.%s(%s))::text' % (name, ', '.join(sql)), args)
            row = c.fetchone()
        text = row[0] if row and row[0] is not None else 'null'
        if text.startswith('{"_raise"'):
            # the function asked to fail after its changes (attempt counters) were committed
            return self.send(400, {'code': 'P0001', 'message': json.loads(text)['_raise'], 'details': None, 'hint': None})
        self.send(200, text)

    def hdrs(self):
        return {k.lower(): v for k, v in self.headers.items() if k.lower() not in ('authorization', 'cookie')}

    # ---------- /auth/v1 ----------
    def auth_error(self, e):
        status, code, msg = (e.diag.message_primary or '500 unexpected_failure error').split(' ', 2)
        body = {'code': int(status), 'error_code': code, 'msg': msg, 'error': code, 'error_description': msg}
        if code == 'weak_password':
            body['weak_password'] = {'reasons': ['length']}
        self.send(int(status), body)

    def auth(self, m, query):
        op = m.group(1)
        if op == 'health':
            return self.send(200, {'version': 'xfdm-local', 'name': 'GoTrue', 'description': 'local stand-in'})
        if not self.need_key(query):
            return
        try:
            if op == 'signup' and self.command == 'POST':
                b = self.json_body() or {}
                s = one('select auth.signup(%s, %s, %s)', (b.get('email'), b.get('password'), json.dumps(b.get('data') or {})))
                return self.send(200, session_json(s))
            if op == 'token' and self.command == 'POST':
                b = self.json_body() or {}
                grant = query.get('grant_type')
                if grant == 'password':
                    s = one('select auth.password_grant(%s, %s)', (b.get('email'), b.get('password')))
                elif grant == 'refresh_token':
                    s = one('select auth.refresh_grant(%s)', (b.get('refresh_token'),))
                else:
                    return self.send(400, {'code': 400, 'error_code': 'validation_failed', 'msg': 'unsupported grant_type'})
                return self.send(200, session_json(s))
        except psycopg2.Error as e:
            if e.pgcode == 'P0001':
                return self.auth_error(e)
            raise
        claims = self.claims()
        if not claims or not claims.get('sub'):
            return self.send(401, {'code': 401, 'error_code': 'no_authorization' if claims else 'bad_jwt',
                                   'msg': 'This endpoint requires a valid Bearer token'})
        if op == 'user' and self.command == 'GET':
            user = one('select auth.user_json(%s)', (claims['sub'],))
            if not user:
                return self.send(403, {'code': 403, 'error_code': 'user_not_found', 'msg': 'User from sub claim in JWT does not exist'})
            return self.send(200, user)
        if op == 'logout' and self.command == 'POST':
            one('select auth.logout(%s)', (claims.get('session_id'),))
            return self.send(204, b'')
        self.send(404, {'code': 404, 'error_code': 'not_found', 'msg': 'unsupported auth path'})

    # ---------- /storage/v1 ----------
    def storage(self, m, query):
        public, bucket, name = m.group(1), m.group(2), m.group(3) or ''
        if bucket not in ('avatars', 'badges', 'covers'):
            return self.storage_err(404, 'Bucket not found')
        if self.command in ('GET', 'HEAD'):
            if not public and not self.need_key(query):
                return
            with Db() as c:
                c.execute('select content, mime from storage_objects where bucket = %s and name = %s', (bucket, name))
                row = c.fetchone()
            if not row:
                return self.storage_err(404, 'Object not found')
            return self.send(200, bytes(row[0]), row[1] or 'application/octet-stream', {'Cache-Control': 'max-age=3600'})
        if not self.need_key(query):
            return
        claims = self.claims()
        uid = (claims or {}).get('sub')
        if not uid:
            return self.storage_err(401 if claims is None else 403, 'new row violates row-level security policy', 'Unauthorized')
        if self.command == 'DELETE' and not name:
            prefixes = (self.json_body() or {}).get('prefixes') or []
            with Db(claims) as c:
                c.execute("""delete from storage_objects where bucket = %s and name = any(%s) and owner = %s
                             returning json_build_object('name', name, 'bucket_id', bucket, 'id', id, 'created_at', created_at)""",
                          (bucket, list(prefixes), uid))
                return self.send(200, [r[0] for r in c.fetchall()])
        if self.command in ('POST', 'PUT') and name:
            data = self.body()
            mime = (self.headers.get('Content-Type') or '').split(';')[0]
            if bucket != 'avatars' or name.split('/')[0] != uid or not one('select internal.is_vip(%s)', (uid,)):
                return self.storage_err(403, 'new row violates row-level security policy', 'Unauthorized')
            if len(data) > 2 * 1024 * 1024:
                return self.storage_err(413, 'The object exceeded the maximum allowed size', 'Payload too large')
            if mime not in ('image/webp', 'image/png', 'image/jpeg'):
                return self.storage_err(415, 'mime type %s is not supported' % mime, 'invalid_mime_type')
            upsert = (self.headers.get('x-upsert') or 'false').lower() == 'true'
            with Db(claims) as c:
                c.execute("""insert into storage_objects (bucket, name, content, mime, owner) values (%s, %s, %s, %s, %s)
                             on conflict (bucket, name) do """ + ('update set content = excluded.content, mime = excluded.mime'
                          if upsert and self.command == 'POST' or self.command == 'PUT' else 'nothing') + ' returning id',
                          (bucket, name, psycopg2.Binary(data), mime, uid))
                row = c.fetchone()
            if not row:
                return self.storage_err(409, 'The resource already exists', 'Duplicate')
            return self.send(200, {'Key': '%s/%s' % (bucket, name), 'Id': str(row[0])})
        self.storage_err(400, 'unsupported storage request')

    def storage_err(self, status, msg, err='not_found'):
        self.send(status, {'statusCode': str(status), 'error': err, 'message': msg})

    # ---------- /functions/v1 ----------
    def function(self, m, query):
        if not self.need_key(query):
            return
        claims = self.claims()
        if claims is None:
            return self.send(401, {'code': 401, 'message': 'Invalid JWT'})
        name = m.group(1).replace('-', '_')
        if not IDENT.match(name):
            return self.send(404, {'error': 'not_found'})
        body = self.json_body() or {}
        with Db(claims, self.hdrs()) as c:
            c.execute("select 1 from pg_proc where pronamespace = 'edge'::regnamespace and proname = %s", (name,))
            if not c.fetchone():
                return self.send(404, {'code': 'NOT_FOUND', 'message': 'Requested function was not found'})
            c.execute('select edge.%s(%%s)::text' % name, (json.dumps(body),))
            res = json.loads(c.fetchone()[0])
        status = res.pop('_status', 200) if isinstance(res, dict) else 200
        if isinstance(res, dict) and isinstance(res.get('session'), dict):
            res['session'] = session_json(res['session'])
        headers = {'Retry-After': res['retry_after']} if isinstance(res, dict) and res.get('retry_after') else {}
        self.send(status, res, headers=headers)

    # ---------- other hosts ----------
    def status_api(self, m, query):
        service, rest = m.group(1), m.group(2)
        if rest.startswith('/incidents/'):
            r = one('select internal.status_incident(%s, %s)', (service, rest[len('/incidents/'):]))
            return self.send(200 if r else 404, {'incident': r} if r else {'error': 'incident_not_found'})
        kind = {'/status': 'status', '/service-updates': 'updates', '/history': 'history'}.get(rest)
        if not kind:
            return self.send(404, {'error': 'not_found'})
        r = one('select internal.status_page(%s, %s, %s)', (service, kind, int(query.get('days') or 30)))
        self.send(200 if r else 404, r or {'error': 'service_not_found'}, headers={'Cache-Control': 'no-cache'})

    def ext_danmaku(self, m, query):
        rows = one("""select coalesce(json_agg(json_build_object('cid', cid, 'p', p, 'm', m) order by cid), '[]')
                      from external_danmaku where dandan_episode_id = %s""", (int(m.group(1)),))
        self.send(200, {'count': len(rows), 'comments': rows})

    def analytics(self, m, query):
        if self.command != 'POST':
            return self.send(405, {'error': 'method_not_allowed'})
        b = self.json_body()
        if not isinstance(b, dict) or b.get('type') not in ('track', 'identify', 'increment', 'decrement', 'alias'):
            return self.send(400, {'error': 'invalid_payload'})
        one('insert into analytics_events (client_id, body) values (%s, %s) returning id',
            (self.headers.get('openpanel-client-id'), json.dumps(b)))
        self.send(200, {'ok': True})

    def crash(self, m, query):
        rid = one('insert into crash_reports (path, body) values (%s, %s) returning id', (m.group(0), psycopg2.Binary(self.body())))
        self.send(200, {'id': uuid.UUID(int=rid).hex})

    def resolve(self, m, query):
        # DNS-over-HTTPS JSON answer (TXT only, type 16) from dns_txt_records; no records gives NXDOMAIN
        name, qtype = query.get('name', '').rstrip('.'), {'TXT': 16, '16': 16}.get(query.get('type', '').upper())
        rows = one("""select coalesce(json_agg(json_build_object('name', name || '.', 'type', 16, 'TTL', ttl, 'data', '"' || data || '"')
                      order by data), '[]') from dns_txt_records where name = %s and %s = 16""", (name, qtype))
        body = {'Status': 0 if rows else 3, 'TC': False, 'RD': True, 'RA': True, 'AD': False, 'CD': False,
                'Question': [{'name': name + '.', 'type': qtype or 0}]}
        self.send(200, dict(body, Answer=rows) if rows else body, 'application/dns-json')

    def bindcode(self, m, query):
        claims = self.claims()
        if not claims or not claims.get('sub'):
            return self.send(401, {'error': 'unauthorized'})
        with Db(claims) as c:
            c.execute('select internal.wechat_bind_code()')
            r = c.fetchone()[0]
        self.send(r.pop('_status', 200), r)

    def pay_page(self, m, query):
        with Db() as c:
            c.execute('select internal.order_status(o), o.amount from orders o where trade_no = %s', (m.group(1),))
            row = c.fetchone()
        if not row:
            return self.send(404, 'order not found', 'text/plain; charset=utf-8')
        # billing stand-in: shows the order; no payment can be made here
        self.send(200, '<html><body><h1>Order %s</h1><p>Amount %s, status %s.</p><p>Local stand-in: payments are not possible.</p>'
                  '<p><a href="xfdm://payment">Back to the app</a></p></body></html>' % (m.group(1), row[1], row[0]), 'text/html; charset=utf-8')

    def package(self, m, query):
        with Db() as c:
            c.execute('select content from update_packages where name = %s', (m.group(1),))
            row = c.fetchone()
        if not row:
            return self.send(404, {'error': 'not_found'})
        self.ranged(bytes(row[0]), 'application/vnd.android.package-archive' if m.group(1).endswith('.apk') else 'application/octet-stream')

    def media(self, m, query):
        rel = m.group(1)
        full = os.path.realpath(os.path.join(MEDIA_DIR, rel))
        if not full.startswith(MEDIA_DIR + os.sep) or not os.path.isfile(full):
            return self.send(404, {'error': 'not_found'})
        exp = query.get('exp', '')
        if not exp.isdigit() or int(exp) < time.time() or not hmac.compare_digest(media_sign(rel.split('/')[0], exp), query.get('sign', '')):
            return self.send(401, {'error': 'invalid_signature'})
        with open(full, 'rb') as f:
            data = f.read()
        ctype = {'.mp4': 'video/mp4', '.m3u8': 'application/vnd.apple.mpegurl', '.ts': 'video/mp2t'}.get(os.path.splitext(full)[1], 'application/octet-stream')
        if full.endswith('.m3u8'):
            # segment and playlist lines inherit the playlist's signature
            q = 'exp=%s&sign=%s' % (exp, query['sign'])
            data = b'\n'.join(l + ('&' if b'?' in l else '?').encode() + q.encode() if l and not l.startswith(b'#') else l
                              for l in data.split(b'\n'))
        self.ranged(data, ctype)

    def ranged(self, data, ctype):
        rng = re.match(r'bytes=(\d*)-(\d*)$', self.headers.get('Range') or '')
        if rng and (rng.group(1) or rng.group(2)):
            a = int(rng.group(1)) if rng.group(1) else max(0, len(data) - int(rng.group(2)))
            b = int(rng.group(2)) if rng.group(1) and rng.group(2) else len(data) - 1
            if a >= len(data):
                return self.send(416, b'', ctype, {'Content-Range': 'bytes */%d' % len(data)})
            b = min(b, len(data) - 1)
            return self.send(206, data[a:b + 1], ctype, {'Content-Range': 'bytes %d-%d/%d' % (a, b, len(data)), 'Accept-Ranges': 'bytes'})
        self.send(200, data, ctype, {'Accept-Ranges': 'bytes'})

    # ---------- /realtime/v1/websocket ----------
    def websocket(self, m, query):
        if not self.key_ok(query) or self.headers.get('Upgrade', '').lower() != 'websocket':
            return self.send(401 if not self.key_ok(query) else 400, {'message': 'websocket upgrade with apikey required'})
        accept = base64.b64encode(hashlib.sha1((self.headers['Sec-WebSocket-Key'] + '258EAFA5-E914-47DA-95CA-C5AB0DC85B11').encode()).digest()).decode()
        self.send_response(101)
        self.send_header('Upgrade', 'websocket')
        self.send_header('Connection', 'Upgrade')
        self.send_header('Sec-WebSocket-Accept', accept)
        self.end_headers()
        self.wfile.flush()
        Socket(self).run()
        self.close_connection = True


class Socket:
    """One realtime client: Phoenix v1 JSON messages over WebSocket text frames."""
    all = set()
    lock = threading.Lock()

    def __init__(self, h):
        self.h, self.wlock, self.channels = h, threading.Lock(), {}
        self.token = None

    def frame(self, opcode, data):
        n = len(data)
        head = bytes([0x80 | opcode]) + (bytes([n]) if n < 126 else bytes([126]) + struct.pack('>H', n) if n < 65536 else bytes([127]) + struct.pack('>Q', n))
        with self.wlock:
            try:
                self.h.wfile.write(head + data)
                self.h.wfile.flush()
            except OSError:
                pass

    def push(self, topic, event, payload, ref=None, join_ref=None):
        msg = {'topic': topic, 'event': event, 'payload': payload, 'ref': ref}
        if join_ref:
            msg['join_ref'] = join_ref
        self.frame(1, json.dumps(msg).encode())

    def read_frame(self):
        r = self.h.rfile
        b = r.read(2)
        if len(b) < 2:
            return None, None
        opcode, n = b[0] & 15, b[1] & 127
        if n == 126:
            n = struct.unpack('>H', r.read(2))[0]
        elif n == 127:
            n = struct.unpack('>Q', r.read(8))[0]
        mask = r.read(4) if b[1] & 128 else b'\0\0\0\0'
        data = bytes(c ^ mask[i % 4] for i, c in enumerate(r.read(n)))
        return opcode, data

    def run(self):
        with Socket.lock:
            Socket.all.add(self)
        self.h.connection.settimeout(None)
        try:
            buf = b''
            while True:
                op, data = self.read_frame()
                if op is None or op == 8:
                    break
                if op == 9:
                    self.frame(10, data)
                    continue
                buf += data
                if op in (1, 0):
                    try:
                        self.on_message(json.loads(buf))
                    except (ValueError, KeyError, TypeError, AttributeError):
                        pass
                    buf = b''
        finally:
            with Socket.lock:
                Socket.all.discard(self)
            try:
                self.frame(8, b'')
            except Exception:
                pass

    def on_message(self, msg):
        topic, event, payload, ref = msg['topic'], msg['event'], msg.get('payload') or {}, msg.get('ref')
        if topic == 'phoenix' and event == 'heartbeat':
            return self.push('phoenix', 'phx_reply', {'status': 'ok', 'response': {}}, ref)
        if event == 'phx_join':
            cfg = payload.get('config') or {}
            token = payload.get('access_token')
            claims = jwt_decode(token) if token and token != ANON_KEY else {'role': 'anon'}
            if claims is None or claims.get('exp', 1e18) < time.time():
                return self.push(topic, 'phx_reply', {'status': 'error', 'response': {'reason': 'Invalid token'}}, ref, msg.get('join_ref'))
            sub = topic.split(':', 1)[1] if topic.startswith('realtime:') else topic
            if cfg.get('private'):
                room = re.match(r'^watch-room-chat:(.+)$', sub)
                allowed = room and claims.get('sub') and one(
                    'select exists (select 1 from watch_room_members where room_id = %s and user_id = %s and left_at is null)',
                    (room.group(1), claims['sub']))
                if not allowed:
                    return self.push(topic, 'phx_reply', {'status': 'error', 'response': {
                        'reason': 'Unauthorized: You do not have permissions to read from this Channel topic: ' + sub}}, ref, msg.get('join_ref'))
            changes = []
            for i, pc in enumerate(cfg.get('postgres_changes') or []):
                changes.append(dict(pc, id=hash((topic, i, pc.get('filter'))) & 0x7fffffff))
            self.channels[topic] = {'changes': changes, 'sub': sub, 'join_ref': msg.get('join_ref') or ref}
            self.push(topic, 'phx_reply', {'status': 'ok', 'response': {'postgres_changes': changes}}, ref, msg.get('join_ref'))
            if changes:
                self.push(topic, 'system', {'status': 'ok', 'message': 'Subscribed to PostgreSQL', 'extension': 'postgres_changes', 'channel': sub})
            return
        if event == 'phx_leave':
            self.channels.pop(topic, None)
            return self.push(topic, 'phx_reply', {'status': 'ok', 'response': {}}, ref)
        if event == 'access_token':
            return self.push(topic, 'phx_reply', {'status': 'ok', 'response': {}}, ref) if ref else None
        if ref:
            self.push(topic, 'phx_reply', {'status': 'ok', 'response': {}}, ref)


def realtime_listener():
    """Fans PostgreSQL notifications (channel 'realtime') out to the subscribed sockets."""
    while True:
        try:
            conn = psycopg2.connect(DSN)
            conn.set_isolation_level(psycopg2.extensions.ISOLATION_LEVEL_AUTOCOMMIT)
            cur = conn.cursor()
            cur.execute('listen realtime')
            while True:
                if select.select([conn], [], [], 30) == ([], [], []):
                    continue
                conn.poll()
                while conn.notifies:
                    deliver(cur, json.loads(conn.notifies.pop(0).payload))
        except Exception as e:
            sys.stderr.write('realtime listener: %s\n' % e)
            time.sleep(1)


def deliver(cur, note):
    with Socket.lock:
        sockets = list(Socket.all)
    if 'broadcast' in note:
        for s in sockets:
            for topic, ch in list(s.channels.items()):
                if ch['sub'] == note['broadcast']:
                    s.push(topic, 'broadcast', {'type': 'broadcast', 'event': note['event'], 'payload': note['payload']})
        return
    table = note['table']
    cur.execute("select row_to_json(s) from %s s where room_id = %%s" % table, (note['room_id'],))
    row = cur.fetchone()
    if not row:
        return
    record = row[0]
    cur.execute("""select json_agg(json_build_object('name', attname, 'type', format_type(atttypid, null)) order by attnum)
                   from pg_attribute where attrelid = %s::regclass and attnum > 0 and not attisdropped""", (table,))
    columns = cur.fetchone()[0]
    stamp = time.strftime('%Y-%m-%dT%H:%M:%S', time.gmtime()) + '.000Z'
    for s in sockets:
        for topic, ch in list(s.channels.items()):
            ids = []
            for pc in ch['changes']:
                f = re.match(r'^(\w+)=eq\.(.*)$', pc.get('filter') or '')
                if pc.get('table') == table and pc.get('event') in ('*', note['type']) and (not f or str(record.get(f.group(1))) == f.group(2)):
                    ids.append(pc['id'])
            if ids:
                s.push(topic, 'postgres_changes', {'ids': ids, 'data': {
                    'type': note['type'], 'schema': 'public', 'table': table, 'commit_timestamp': stamp,
                    'columns': columns, 'record': record, 'old_record': {'room_id': record['room_id']}, 'errors': None}})


ROUTES = [
    (r'^/rest/v1/(.+)$', Handler.rest),
    (r'^/auth/v1/(\w+)$', Handler.auth),
    (r'^/storage/v1/object/(public/)?([\w-]+)/?(.*)$', Handler.storage),
    (r'^/functions/v1/([\w-]+)$', Handler.function),
    (r'^/realtime/v1/websocket$', Handler.websocket),
    (r'^/v1/services/([\w-]+)(/.*)$', Handler.status_api),
    (r'^/api/v2/comment/(\d+)$', Handler.ext_danmaku),
    (r'^(?:/api)?/track$', Handler.analytics),
    (r'^/api/\d+/(envelope|store)/?$', Handler.crash),
    (r'^/rqd/async$', Handler.crash),
    (r'^/api/xfnext/bindcode$', Handler.bindcode),
    (r'^/android/(?:releases|patches)/([\w.-]+\.(?:apk|hpatch))$', Handler.package),
    (r'^/media/(.+)$', Handler.media),
    (r'^/pay/(\w+)$', Handler.pay_page),
    (r'^/resolve$', Handler.resolve),
]


def main():
    global pool
    options = {}
    if os.environ.get('XFDM_TLS_CERT'):
        # the same paths over TLS (the cast's https media URLs; the real backend hands out https ones), with the
        # self-signed certificate stubs/server/run makes; the handshake runs in each request's thread
        tls = ThreadingHTTPServer(('127.0.0.1', int(os.environ.get('XFDM_TLS_PORT', '0'))), Handler)
        tls.daemon_threads = True
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(os.environ['XFDM_TLS_CERT'], os.environ['XFDM_TLS_KEY'])
        tls.socket = context.wrap_socket(tls.socket, server_side=True, do_handshake_on_connect=False)
        options['options'] = '-c app.tls_base_url=https://127.0.0.1:%d' % tls.server_port
        threading.Thread(target=tls.serve_forever, daemon=True).start()
        sys.stderr.write('TLS on https://127.0.0.1:%d\n' % tls.server_port)
    pool = psycopg2.pool.ThreadedConnectionPool(1, 32, DSN, **options)
    threading.Thread(target=realtime_listener, daemon=True).start()
    server = ThreadingHTTPServer(('127.0.0.1', PORT), Handler)
    server.daemon_threads = True
    server.serve_forever()


if __name__ == '__main__':
    main()
