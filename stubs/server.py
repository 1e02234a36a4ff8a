#!/usr/bin/env python3
"""Stand-in for the salon's booking server, which can't be had here (a small working replacement).

Keeps clients, locations and appointments in memory, seeded from data.json beside it with each
appointment "day" taken relative to the day it starts, and answers the URLs that
constants/Globals.java names with form POSTs, changing its data on cancel, booking and check-in.
Usage: python3 stubs/server.py [port]   (listens on 127.0.0.1, port 8765 by default)
"""
import datetime, json, os, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data.json')))
TODAY = datetime.date.today()
APPTS = []
for a in DATA['appointments']:
    a = dict(a, ap_id=str(a['id']), apd_id=str(500 + a['id']), checked_in=0)
    a['date'] = TODAY + datetime.timedelta(days=a.pop('day'))
    APPTS.append(a)
LOCK = threading.Lock()


def find(form):
    for a in APPTS:
        if a['ap_id'] == form.get('ap_id') and a['apd_id'] == form.get('apd_id'):
            return a


def listing(form, past):
    slc_id = form.get('slc_id')
    if slc_id not in DATA['clients']:
        return {'status': False, 'message': 'No client found for this account.'}
    groups = {}
    for a in sorted(APPTS, key=lambda a: (a['date'], a['time'])):
        if a['slc_id'] == slc_id and (a['date'] < TODAY) == past:
            row = {k: a[k] for k in ('ap_id', 'apd_id', 'service', 'emp', 'staff_id', 'service_id',
                                     'time', 'service_type', 'checked_in')}
            row.update(appt_id=a['id'], date=a['date'].strftime('%m/%d/%Y'))
            groups.setdefault(a['location'], []).append(row)
    return {'status': True, 'appt_type': 'biz', 'appointments': [
        {'locationName': DATA['locations'][loc], 'appointments': rows} for loc, rows in groups.items()]}


def cancel(form):
    a = find(form)
    if not a or a['slc_id'] != form.get('slc_id'):
        return {'status': 0, 'message': 'This appointment could not be found.'}
    APPTS.remove(a)
    return {'status': 1, 'message': 'Your appointment of %s has been cancelled.' % a['service']}


def book(form):
    try:
        date = datetime.datetime.strptime(form.get('date', '') + ' ' + form.get('time', ''), '%m/%d/%Y %H:%M')
    except ValueError:
        return {'status': False, 'message': 'Please give the date as MM/dd/yyyy and the time as HH:mm.'}
    if date.date() < TODAY:
        return {'status': False, 'message': 'Please choose a date from today on.'}
    slc_id = form.get('slc_id')
    if 'ap_id' in form:
        a = find(form)
        if not a or a['slc_id'] != slc_id:
            return {'status': False, 'message': 'This appointment could not be found.'}
        a.update(date=date.date(), time=date.strftime('%H:%M'))
        return {'status': True, 'message': 'Your appointment has been rescheduled.'}
    same = [a for a in APPTS if a['service_id'] == form.get('service_id') and a['staff_id'] == form.get('staff_id')]
    if slc_id not in DATA['clients'] or not same:
        return {'status': False, 'message': 'This service can not be booked.'}
    new_id = max(a['id'] for a in APPTS) + 1
    APPTS.append(dict(same[0], id=new_id, ap_id=str(new_id), apd_id=str(500 + new_id), slc_id=slc_id,
                      date=date.date(), time=date.strftime('%H:%M'), checked_in=0))
    return {'status': True, 'message': 'Your appointment has been booked.'}


def checkin(form):
    a = find({'ap_id': form.get('appointment_id'), 'apd_id': form.get('appointment_iid')})
    if not a:
        return {'status': False, 'message': 'This appointment could not be found.'}
    a['checked_in'] = 1
    return {'status': True, 'message': 'You are checked in for %s.' % a['service']}


ROUTES = {'/slc_appts': lambda f: listing(f, False), '/past_appts': lambda f: listing(f, True),
          '/cancel_biz_appt': cancel, '/book_appt': book, '/checkin': checkin}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode()
        form = {k: v[0] for k, v in parse_qs(body).items()}
        route = ROUTES.get(self.path.split('?')[0])
        with LOCK:
            reply = route(form) if route else {'status': False, 'message': 'Unknown address.'}
        data = json.dumps(reply).encode()
        self.send_response(200 if route else 404)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
