#!/usr/bin/env python3
# Stand-in for the licence (web authentication) server that the app asks at the web auth URL
# (setting webauthurl). Usage: python3 stubs/license_server.py PORT
# It always refuses: every number is answered as not registered (result 0 with no end day), so the
# app stores 888888888888 under webproductcode. It issues no key.
import sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

port = int(sys.argv[1])


class Handler(BaseHTTPRequestHandler):
    def answer(self):
        body = ('<?xml version="1.0" encoding="UTF-8"?>\n<splan><result>0</result><today>%s</today>'
                '<end_day></end_day><auth_pwd></auth_pwd></splan>\n' % time.strftime("%Y/%m/%d")).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "text/xml; charset=UTF-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.answer()

    def do_POST(self):  # HttpURLConnection turns a GET with output into a POST
        self.rfile.read(int(self.headers.get("Content-Length") or 0))
        self.answer()


print("licence server on port %d" % port, flush=True)
ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
