# Shared part of the web server stand-ins in stubs/: answers every request on 127.0.0.1 with the
# XML text that answer(query) returns for the request's query string.
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


def serve(port, name, answer):
    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            query = {k: v[0] for k, v in parse_qs(urlparse(self.path).query).items()}
            body = ('<?xml version="1.0" encoding="UTF-8"?>\n' + answer(query) + "\n").encode("utf-8")
            self.send_response(200)
            self.send_header("Content-Type", "text/xml; charset=UTF-8")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def do_POST(self):  # HttpURLConnection turns a GET with output into a POST
            self.rfile.read(int(self.headers.get("Content-Length") or 0))
            self.do_GET()

    print("%s on port %d" % (name, port), flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
