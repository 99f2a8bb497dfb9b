#!/usr/bin/env python3
"""Stand-in for a UPnP/DLNA media renderer (a TV), for the app's cast client (core/cast).

Loopback only. Answers SSDP M-SEARCH by unicast on 127.0.0.1:<ssdp port> (the app's setting
xfdm.ssdp.target points its searches here instead of the multicast group), serves the device
description, and the AVTransport / RenderingControl SOAP actions. It plays nothing: the position
runs on the clock while the transport is PLAYING.

  python3 stubs/renderer/renderer.py [ssdp_port] [name] [duration_s]
duration_s: the length it reports for the media it is given (a TV reads it from the stream; this one never
fetches it); without it the duration is NOT_IMPLEMENTED, as some renderers answer.
prints "renderer ssdp=<port> http=<port>" once ready; GET /state shows the transport as JSON.
"""
import json, re, socket, sys, threading, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HOST = '127.0.0.1'
SSDP_PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 19000
NAME = sys.argv[2] if len(sys.argv) > 2 else 'Loopback TV'
DURATION = sys.argv[3] if len(sys.argv) > 3 else None
UDN = 'uuid:' + str(uuid.uuid5(uuid.NAMESPACE_DNS, 'renderer-%d' % SSDP_PORT))
AVT = 'urn:schemas-upnp-org:service:AVTransport:1'
RC = 'urn:schemas-upnp-org:service:RenderingControl:1'
state = {'transport': 'NO_MEDIA_PRESENT', 'uri': '', 'metadata': '', 'position_ms': 0, 'since': None, 'volume': 20,
         'actions': []}
lock = threading.Lock()


def hms(ms):
    s = ms // 1000
    return '%d:%02d:%02d' % (s // 3600, s % 3600 // 60, s % 60)


def position():
    p = state['position_ms']
    if state['transport'] == 'PLAYING' and state['since'] is not None:
        p += int((time.monotonic() - state['since']) * 1000)
    return p


def duration():
    return hms(int(DURATION) * 1000) if DURATION and state['uri'] else 'NOT_IMPLEMENTED'


def settle():
    state['position_ms'], state['since'] = position(), (time.monotonic() if state['transport'] == 'PLAYING' else None)


def arg(body, name):
    m = re.search(r'<%s>(.*?)</%s>' % (name, name), body, re.S)
    return m.group(1) if m else None


def to_ms(t):
    h, m, s = (t.split('.')[0].split(':') + ['0', '0'])[:3] if t.count(':') == 2 else ['0'] + t.split('.')[0].split(':')
    return ((int(h) * 60 + int(m)) * 60 + int(s)) * 1000


def act(service, action, body):
    """Returns (out arguments, UPnP error code or None)."""
    with lock:
        state['actions'].append(action)
        if service == RC:
            if action == 'SetVolume':
                state['volume'] = max(0, min(100, int(arg(body, 'DesiredVolume') or 0)))
                return {}, None
            if action == 'GetVolume':
                return {'CurrentVolume': state['volume']}, None
            return None, 401
        if action == 'SetAVTransportURI':
            state.update(uri=(arg(body, 'CurrentURI') or '').replace('&amp;', '&'), metadata=arg(body, 'CurrentURIMetaData') or '',
                         transport='STOPPED', position_ms=0, since=None)
            return {}, None
        if action == 'Play':
            if not state['uri']:
                return None, 701
            settle(); state['transport'] = 'PLAYING'; state['since'] = time.monotonic()
            return {}, None
        if action == 'Pause':
            if state['transport'] != 'PLAYING':
                return None, 701
            settle(); state['transport'] = 'PAUSED_PLAYBACK'; state['since'] = None
            return {}, None
        if action == 'Stop':
            state.update(transport='STOPPED' if state['uri'] else 'NO_MEDIA_PRESENT', position_ms=0, since=None)
            return {}, None
        if action == 'Seek':
            if not state['uri'] or arg(body, 'Unit') != 'REL_TIME':
                return None, 710
            state['position_ms'] = to_ms(arg(body, 'Target') or '0:00:00')
            state['since'] = time.monotonic() if state['transport'] == 'PLAYING' else None
            return {}, None
        if action == 'GetPositionInfo':
            return {'Track': 1 if state['uri'] else 0, 'TrackDuration': duration(), 'TrackURI': state['uri'],
                    'RelTime': hms(position()), 'AbsTime': 'NOT_IMPLEMENTED'}, None
        if action == 'GetTransportInfo':
            return {'CurrentTransportState': state['transport'], 'CurrentTransportStatus': 'OK', 'CurrentSpeed': '1'}, None
        if action == 'GetMediaInfo':
            return {'NrTracks': 1 if state['uri'] else 0, 'MediaDuration': duration(), 'CurrentURI': state['uri']}, None
        return None, 401


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *a):
        pass

    def reply(self, status, body, ctype='text/xml; charset="utf-8"'):
        data = body.encode()
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path == '/description.xml':
            services = ''.join('<service><serviceType>%s</serviceType><serviceId>urn:upnp-org:serviceId:%s</serviceId>'
                               '<SCPDURL>/%s/scpd.xml</SCPDURL><controlURL>/%s/control</controlURL><eventSubURL>/%s/event</eventSubURL></service>'
                               % (t, n, n, n, n) for t, n in ((AVT, 'AVTransport'), (RC, 'RenderingControl')))
            return self.reply(200, '<?xml version="1.0"?><root xmlns="urn:schemas-upnp-org:device-1-0"><specVersion><major>1</major>'
                              '<minor>0</minor></specVersion><device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>'
                              '<friendlyName>%s</friendlyName><UDN>%s</UDN><serviceList>%s</serviceList></device></root>' % (NAME, UDN, services))
        if self.path == '/state':
            with lock:
                return self.reply(200, json.dumps(dict(state, position_ms=position(), since=None)), 'application/json')
        self.reply(404, '')

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0))).decode()
        m = re.match(r'"?([^#"]+)#([^"]+)"?', self.headers.get('SOAPACTION', ''))
        service = {'/AVTransport/control': AVT, '/RenderingControl/control': RC}.get(self.path)
        if not m or m.group(1) != service:
            return self.reply(404, '')
        out, err = act(service, m.group(2), body)
        env = '<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" ' \
              's:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body>%s</s:Body></s:Envelope>'
        if err:
            return self.reply(500, env % ('<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>'
                                          '<UPnPError xmlns="urn:schemas-upnp-org:control-1-0"><errorCode>%d</errorCode></UPnPError>'
                                          '</detail></s:Fault>' % err))
        self.reply(200, env % ('<u:%sResponse xmlns:u="%s">%s</u:%sResponse>' % (
            m.group(2), service, ''.join('<%s>%s</%s>' % (k, v, k) for k, v in out.items()), m.group(2))))


def ssdp(sock, http_port):
    while True:
        data, addr = sock.recvfrom(65507)
        text = data.decode(errors='replace')
        st = re.search(r'^ST:\s*(.+?)\s*$', text, re.M | re.I)
        if not text.startswith('M-SEARCH') or not st:
            continue
        st = st.group(1)
        if st not in ('ssdp:all', 'upnp:rootdevice') and 'MediaRenderer:1' not in st:
            continue
        sock.sendto(('HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://%s:%d/description.xml\r\n'
                     'SERVER: Linux/1 UPnP/1.0 renderer-stand-in/1\r\nST: %s\r\nUSN: %s::%s\r\n\r\n'
                     % (HOST, http_port, st, UDN, st)).encode(), addr)


if __name__ == '__main__':
    httpd = ThreadingHTTPServer((HOST, 0), Handler)
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind((HOST, SSDP_PORT))
    threading.Thread(target=ssdp, args=(sock, httpd.server_port), daemon=True).start()
    print('renderer ssdp=%d http=%d' % (sock.getsockname()[1], httpd.server_port), flush=True)
    httpd.serve_forever()
