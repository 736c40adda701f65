#!/usr/bin/env python3
"""Stand-in for the photo site www.dalnera.com: an HTTPS server on 127.0.0.1:443 whose tag, post and
profile pages are computed from site.json (a tag page lists the posts whose caption or comments hold the
hashtag). Each page embeds its data as the site does, in
<script type="text/javascript">window._sharedData = {...};</script>. Unknown paths answer 404.
Certificate: site.crt and site.key beside this file (made by the start script)."""
import http.server, json, os, ssl

here = os.path.dirname(os.path.abspath(__file__))
data = json.load(open(os.path.join(here, "site.json")))
users = data["users"]


def owner(uid):
    return dict(users[uid], id=uid)


def entry(path):
    parts = path.strip("/").split("/")
    if len(parts) == 3 and parts[:2] == ["explore", "tags"]:
        nodes = [{k: p[k] for k in ("caption", "code") if k in p} for p in data["posts"]
                 if "#" + parts[2].lower() in " ".join([p.get("caption", "")] + [c["text"] for c in p["comments"]]).lower()]
        return {"TagPage": [{"tag": {"top_posts": {"nodes": nodes}}}]}
    if len(parts) == 2 and parts[0] == "p":
        for p in data["posts"]:
            if p["code"] == parts[1]:
                comments = [{"id": c["id"], "text": c["text"], "created_at": c["date"],
                             "user": {"id": c["user"], "username": users[c["user"]]["username"]}} for c in p["comments"]]
                media = {k: p[k] for k in ("id", "code", "caption", "date") if k in p}
                return {"PostPage": [{"media": dict(media, owner=owner(p["owner"]), comments={"nodes": comments})}]}
    if len(parts) == 1:
        for uid, u in users.items():
            if u["username"] == parts[0]:
                return {"ProfilePage": [{"user": owner(uid)}]}
    return None


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        found = entry(self.path.split("?")[0])
        if found is None:
            self.send_error(404)
            return
        body = ('<html><body><script type="text/javascript">window._sharedData = %s;</script></body></html>'
                % json.dumps({"entry_data": found})).encode()
        self.send_response(200)
        self.send_header("Content-Type", "text/html; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(os.path.join(here, "site.crt"), os.path.join(here, "site.key"))
server = http.server.ThreadingHTTPServer(("127.0.0.1", 443), Handler)
server.socket = context.wrap_socket(server.socket, server_side=True)
server.serve_forever()
