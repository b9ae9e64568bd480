#!/usr/bin/env python3
"""Stand-in for the forecast server that api/CallWebService talks to (stubs/): the real one can't
be had here. Standard library only. It answers the JSON calls of myApi (POST .../json.php with
call=NAME&param=value...) from its data file, read again at every call, and from what it was told;
it serves the PNG files of stubs/img at /img/NAME.

    python3 stubs/server.py PORT DATA_FILE      (port 0 takes a free one; it prints the port)

In the data file "{server}" stands for this server's own address, and a reading with "minuti"
instead of "data" is that many minutes old.
"""
import json
import os
import sys
import threading
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

CARTELLA_IMG = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'img')
dispositivi = {}   # token -> impostazioni
notifiche = {}     # (token, code) -> notifica
blocco = threading.Lock()


def carica_dati(indirizzo):
    with open(FILE_DATI, encoding='utf-8') as f:
        return json.loads(f.read().replace('{server}', indirizzo))


def modificate(righe, params):
    da = int(params.get('data_modifica', '0') or 0)
    # a row that is not an object goes out as it is
    return [r for r in righe if not isinstance(r, dict) or int(r.get('data_modifica', 0)) > da]


def previsioni(dati, params):
    codici = params.get('codes', '').split(';')
    ultime = {}
    for p in dati.get('previsioni', []):
        if 'all' not in codici and p['code'] not in codici:
            continue
        p = dict(p)
        if 'data' not in p:
            p['data'] = (datetime.now() - timedelta(minutes=p.pop('minuti'))).strftime('%Y-%m-%d %H:%M:%S')
        if p['code'] not in ultime or p['data'] > ultime[p['code']]['data']:
            ultime[p['code']] = p
    return list(ultime.values())


def conserva(archivio, chiave, params, nome, valida):
    with blocco:
        if valida:
            archivio[chiave] = params
    print('%s %s %s' % (nome, 'tenuto' if valida else 'rifiutato', json.dumps(params, sort_keys=True)), flush=True)
    return '1' if valida else '0'


class Gestore(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def rispondi(self, codice, tipo, corpo):
        self.send_response(codice)
        self.send_header('Content-Type', tipo)
        self.send_header('Content-Length', str(len(corpo)))
        self.end_headers()
        self.wfile.write(corpo)

    def do_GET(self):
        nome = os.path.basename(self.path.split('?')[0])
        percorso = os.path.join(CARTELLA_IMG, nome)
        if self.path.startswith('/img/') and nome.endswith('.png') and os.path.isfile(percorso):
            with open(percorso, 'rb') as f:
                self.rispondi(200, 'image/png', f.read())
        else:
            self.rispondi(404, 'text/plain', b'not found')

    def do_POST(self):
        corpo = self.rfile.read(int(self.headers.get('Content-Length', 0))).decode('utf-8')
        params = {k: v[0] for k, v in parse_qs(corpo, keep_blank_values=True).items()}
        call = params.pop('call', '')
        dati = carica_dati('http://%s:%d' % self.server.server_address[:2])
        token = params.get('token', '')
        if call == 'nazioni.getNazioni':
            risposta = modificate(dati.get('nazioni', []), params)
        elif call == 'zone.getZone':
            risposta = modificate(dati.get('zone', []), params)
        elif call == 'centraline.getCentraline':
            risposta = modificate(dati.get('centraline', []), params)
        elif call == 'previsioni.getPrevisioni':
            risposta = previsioni(dati, params)
        elif call in ('dispositivi.aggiorna', 'dispositivi.setSettings'):
            risposta = conserva(dispositivi, (call, token), params, call, token != '')
        elif call == 'notifiche.aggiungiNotifica':
            note = any(c['code'] == params.get('code') and str(c.get('deleted', '0')) != '1' for c in dati.get('centraline', []))
            risposta = conserva(notifiche, (token, params.get('code')), params, call, token != '' and note)
        else:
            self.rispondi(400, 'text/plain', b'0')
            return
        if isinstance(risposta, str):
            self.rispondi(200, 'text/plain', risposta.encode())
        else:
            self.rispondi(200, 'application/json', json.dumps(risposta).encode())


if __name__ == '__main__':
    FILE_DATI = sys.argv[2]
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Gestore)
    print('in ascolto sulla porta %d' % server.server_address[1], flush=True)
    server.serve_forever()
