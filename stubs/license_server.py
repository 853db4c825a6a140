# Stands in for the licence/sign-in server (a remote host that can't be had here); holding no licences, it refuses every request with a reason.
# Protocol: POST /login {"code", "serial"} and POST /session {"session", "serial"}, JSON bodies;
# answer 200 {"status": "refused", "message": reason} ("accepted" with a "session" would sign in).
# Run: python3 stubs/license_server.py [port]   (default 18631, the port in res/values/config.xml)
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        try:
            request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            request = {}
        serial = request.get("serial") or "unknown"
        if self.path == "/login":
            code = request.get("code")
            reason = ("Licence code %s is not registered for device %s" % (code, serial)) if code else "No licence code was sent"
        elif self.path == "/session":
            reason = "Session %s is not valid for device %s" % (request.get("session") or "(none)", serial)
        else:
            self.send_error(404)
            return
        body = json.dumps({"status": "refused", "message": reason}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    ThreadingHTTPServer(("localhost", int(sys.argv[1]) if len(sys.argv) > 1 else 18631), Handler).serve_forever()
