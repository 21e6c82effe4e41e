#!/usr/bin/env python3
"""Stub server for tests.

A stand-in for the app's book CDN, audio CDN, promo files and articles API,
which do not exist here. The app's URLs stay as written: the hosts file
stubs/hosts (read by the JVM through -Djdk.net.hosts.file) plus a trusted test
certificate (stubs/.run/truststore.jks, password "changeit") point their host
names at 127.0.0.1. The server listens on 127.0.0.1:80 (HTTP) and :443 (HTTPS)
and serves by PATH, whatever the Host header says. Answers are computed from
the files in stubs/server/data/.

Usage: stub_server.py start | stop | serve
"""
import http.server, json, os, signal, socket, ssl, struct, subprocess, sys
import threading, time, wave, zipfile, zlib, io, re
from urllib.parse import urlparse, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "data")
STUBS = os.path.dirname(HERE)
RUN = os.path.join(STUBS, ".run")
HOSTS = os.path.join(STUBS, "hosts")
FONTS = os.path.join(os.path.dirname(STUBS), "src", "main", "assets", "fonts")
CERT, KEY = os.path.join(RUN, "stub_cert.pem"), os.path.join(RUN, "stub_key.pem")
TRUSTSTORE, PIDFILE = os.path.join(RUN, "truststore.jks"), os.path.join(RUN, "server.pid")
BACKGROUNDS = {"bg_dark_grey": (64, 64, 64), "bg_lite_grey": (211, 211, 211),
               "bg_green": (204, 232, 204), "bg_sepia": (240, 224, 190)}


def load(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.load(f)


def book_ids():
    return sorted(int(d) for d in os.listdir(os.path.join(DATA, "books")) if d.isdigit())


def book_meta(bid):
    path = os.path.join("books", str(bid), f"{bid}.json")
    return load(path) if os.path.exists(os.path.join(DATA, path)) else None


def known_ids():
    ids = set(book_ids())
    for cat in load("store_tamil.json")["categories"]:
        ids.update(b["id"] for b in cat.get("books", []))
    return ids


def png(rgb, size=64):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    rows = b"".join(b"\0" + bytes(rgb) * size for _ in range(size))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def colour_for(name):
    h = zlib.crc32(name.encode())
    return (100 + h % 120, 100 + (h >> 8) % 120, 100 + (h >> 16) % 120)


def silent_wav():
    buf = io.BytesIO()
    with wave.open(buf, "wb") as w:
        w.setnchannels(1); w.setsampwidth(2); w.setframerate(8000)
        w.writeframes(b"\0\0" * 8000)
    return buf.getvalue()


# ---------------------------------------------------------------- start / stop

def host_names():
    with open(HOSTS) as f:
        return [l.split()[1] for l in f if l.strip() and not l.startswith("#")]


def prepare():
    os.makedirs(os.path.join(RUN, "books"), exist_ok=True)
    os.makedirs(os.path.join(RUN, "aesthetics"), exist_ok=True)
    san = ",".join(f"DNS:{h}" for h in host_names()) + ",IP:127.0.0.1"
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                    "-keyout", KEY, "-out", CERT, "-subj", "/CN=stub.example",
                    "-addext", f"subjectAltName={san}", "-addext", "extendedKeyUsage=serverAuth"],
                   check=True, capture_output=True)
    if os.path.exists(TRUSTSTORE):
        os.remove(TRUSTSTORE)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stub", "-storepass", "changeit",
                    "-keystore", TRUSTSTORE, "-file", CERT], check=True, capture_output=True)
    for bid in book_ids():  # book zips: meta + sections at the zip root
        src = os.path.join(DATA, "books", str(bid))
        with zipfile.ZipFile(os.path.join(RUN, "books", f"{bid}.zip"), "w", zipfile.ZIP_DEFLATED) as z:
            for name in sorted(os.listdir(src)):
                z.write(os.path.join(src, name), name)
    aes = os.path.join(RUN, "aesthetics")
    for name, rgb in BACKGROUNDS.items():
        with zipfile.ZipFile(os.path.join(aes, f"{name}.zip"), "w") as z:
            z.writestr(f"{name}.png", png(rgb))
    with zipfile.ZipFile(os.path.join(aes, "bg.zip"), "w") as z:
        for name, rgb in BACKGROUNDS.items():
            z.writestr(f"{name}.png", png(rgb))
    with zipfile.ZipFile(os.path.join(aes, "fonts.zip"), "w", zipfile.ZIP_DEFLATED) as z:
        for name in sorted(os.listdir(FONTS)):
            z.write(os.path.join(FONTS, name), f"fonts/{name}")


def port_open(port):
    try:
        with socket.create_connection(("127.0.0.1", port), timeout=1):
            return True
    except OSError:
        return False


def stop():
    try:
        with open(PIDFILE) as f:
            pid = int(f.read().strip())
        os.kill(pid, signal.SIGTERM)
        for _ in range(50):
            os.kill(pid, 0)
            time.sleep(0.1)
        os.kill(pid, signal.SIGKILL)
    except (OSError, ValueError):
        pass
    if os.path.exists(PIDFILE):
        os.remove(PIDFILE)


def start():
    stop()
    if port_open(80) or port_open(443):
        sys.exit("stub server: port 80 or 443 is already in use")
    prepare()
    with open(os.path.join(RUN, "server.log"), "ab") as log:
        proc = subprocess.Popen([sys.executable, os.path.abspath(__file__), "serve"], cwd=RUN,
                                stdin=subprocess.DEVNULL, stdout=log, stderr=log, start_new_session=True)
    with open(PIDFILE, "w") as f:
        f.write(f"{proc.pid}\n")
    deadline = time.time() + 20
    while time.time() < deadline:
        if proc.poll() is not None:
            break
        if port_open(80) and port_open(443):
            print(f"stub server running, pid {proc.pid}")
            return
        time.sleep(0.2)
    stop()
    sys.exit("stub server did not start; see stubs/.run/server.log")


# ---------------------------------------------------------------- articles

class Articles:
    def __init__(self):
        d = load("articles.json")
        self.authors, self.categories, self.tags = d["authors"], d["categories"], d["tags"]
        self.by_id = {a["id"]: a for a in d["articles"]}
        self.lock = threading.Lock()

    def all(self):
        return [self.by_id[i] for i in sorted(self.by_id)]

    @staticmethod
    def brief(a, type_=None):
        b = {"id": a["id"], "title": a["title"], "short_desc": a["short_desc"], "thumbnail_url": a["thumbnail_url"]}
        return {"type": type_, **b} if type_ else b

    def list(self, body):
        paging, f = body.get("paging") or {}, body.get("filter") or {}
        arts = self.all()
        as_list = lambda v: v if isinstance(v, list) else [v]
        if "tag_id" in f:
            arts = [a for a in arts if set(as_list(f["tag_id"])) & set(a["tag_ids"])]
        if "category_id" in f:
            arts = [a for a in arts if a["category_id"] in as_list(f["category_id"])]
        if "author_id" in f:
            arts = [a for a in arts if a["author_id"] in as_list(f["author_id"])]
        if "search" in f:
            w = str(f["search"]).lower()
            arts = [a for a in arts if w in a["title"].lower() or w in a["short_desc"].lower()
                    or any(w in c.get("para", "").lower() for c in a["content"])]
        o, l = int(paging.get("offset", 0)), int(paging.get("limit", 10))
        return {"articles": [self.brief(a) for a in arts[o:o + l]], "total": len(arts)}

    def get(self, aid):
        a = self.by_id[aid]
        out = {k: a[k] for k in ("id", "title", "short_desc", "thumbnail_url", "banner_url", "createdAt",
                                 "author_id", "tag_ids", "likes", "dislikes", "viewed") if k in a}
        author = next((x["name"] for x in self.authors if x["id"] == a["author_id"]), "")
        tag_names = {t["id"]: t["name"] for t in self.tags}
        related = []
        for b in self.all():
            shared = len(set(a["tag_ids"]) & set(b["tag_ids"]))
            if b["id"] != aid and (shared or b["category_id"] == a["category_id"]):
                related.append((-shared, b["id"], b))
        relevance = [{"id": b["id"], "title": b["title"], "thumbnail_url": b["thumbnail_url"]}
                     for _, _, b in sorted(related)[:4]]
        out["content"] = ([{"title": a["title"]}, {"author_name": author}] + a["content"]
                          + [{"tag_names": [tag_names[t] for t in a["tag_ids"] if t in tag_names]},
                             {"relevance": relevance}])
        return {"article": out}

    def bump(self, aid, field):
        with self.lock:
            self.by_id[aid][field] = self.by_id[aid].get(field, 0) + 1
            return {"id": aid, field: self.by_id[aid][field]}

    def newest(self, n):
        return sorted(self.all(), key=lambda a: a["createdAt"], reverse=True)[:n]


# ---------------------------------------------------------------- HTTP

class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    articles = None

    def send(self, code, body, ctype):
        if isinstance(body, (dict, list)):
            body, ctype = json.dumps(body, ensure_ascii=False).encode(), "application/json; charset=utf-8"
        elif isinstance(body, str):
            body = body.encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def not_found(self):
        self.send(404, {"error": "not found"}, None)

    def file(self, path, ctype):
        if not os.path.isfile(path):
            return self.not_found()
        with open(path, "rb") as f:
            self.send(200, f.read(), ctype)

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        url = urlparse(self.path)
        p, arts = url.path, self.articles
        m = re.fullmatch(r"/books/store/tamil/(\d+)\.(zip|png)", p)
        if p == "/books/store/tamil/book_store_version_tam.txt":
            return self.send(200, str(load("store_tamil.json")["version"]), "text/plain; charset=utf-8")
        if p == "/books/store/tamil/store_tamil.json":
            return self.file(os.path.join(DATA, "store_tamil.json"), "application/json; charset=utf-8")
        if m and m.group(2) == "zip":
            return self.file(os.path.join(RUN, "books", f"{m.group(1)}.zip"), "application/zip")
        if m:
            return self.send(200, png(colour_for(p)), "image/png") if int(m.group(1)) in known_ids() else self.not_found()
        m = re.fullmatch(r"/books/aesthetics/([\w-]+)\.zip", p)
        if m:
            return self.file(os.path.join(RUN, "aesthetics", f"{m.group(1)}.zip"), "application/zip")
        m = re.fullmatch(r"/audio-book/tamil/(\d+)/audio/(\d+)_(\d+)\.wav", p)
        if m:
            meta = book_meta(int(m.group(1))) or {"sections": []}
            s, c = int(m.group(2)), int(m.group(3))
            ok = any(sec["id"] == s and a["chapter"] == c and a["duration"] > 0
                     for sec in meta["sections"] for a in sec.get("audio", []))
            return self.send(200, silent_wav(), "audio/wav") if ok else self.not_found()
        m = re.fullmatch(r"/audio-book/tamil/(\d+)/images/banner_(\d+)\.png", p)
        if m:
            meta = book_meta(int(m.group(1)))
            ok = m.group(1) == m.group(2) and meta and any("audio" in s for s in meta["sections"])
            return self.send(200, png(colour_for(p)), "image/png") if ok else self.not_found()
        if p == "/samayal/promo_samayal.json":
            return self.file(os.path.join(DATA, "promo_samayal.json"), "application/json; charset=utf-8")
        if re.fullmatch(r"/promo/[\w.-]+\.png", p) or re.fullmatch(
                r"/articles/(ta/[\w.-]+|ta/CategoryImages/category_\d+|author_image/\d+)\.png", p):
            return self.send(200, png(colour_for(p)), "image/png")
        if p == "/articles/authors":
            return self.send(200, {"authors": arts.authors}, None)
        if p == "/articles/categories":
            return self.send(200, {"categories": [{"id": c["id"], "desc": c["desc"]} for c in arts.categories]}, None)
        if p == "/articles/tags":
            return self.send(200, {"tags": [{k: t[k] for k in ("id", "name", "desc")} for t in arts.tags]}, None)
        if p == "/articles/home":
            cats = [{"type": 13, "id": c["id"], "title": c["desc"]} for c in arts.categories]
            return self.send(200, {"articles": cats + [arts.brief(a, 11) for a in arts.newest(5)]}, None)
        if p == "/articles/trending":
            top = sorted(arts.all(), key=lambda a: a["viewed"], reverse=True)[:10]
            return self.send(200, {"articles": [arts.brief(a, 11) for a in top]}, None)
        if p == "/articles/latest":
            return self.send(200, {"articles": [arts.brief(a, 11) for a in arts.newest(10)]}, None)
        if p == "/articles-share/view":
            try:
                a = arts.by_id[int(parse_qs(url.query)["id"][0])]
            except (KeyError, ValueError, IndexError):
                return self.not_found()
            t = a["title"].replace("&", "&amp;").replace("<", "&lt;")
            return self.send(200, f"<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>{t}</title></head>"
                                  f"<body><h1>{t}</h1></body></html>", "text/html; charset=utf-8")
        self.not_found()

    def do_POST(self):
        p, arts = urlparse(self.path).path, self.articles
        try:
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            body = json.loads(raw or b"{}")
        except ValueError:
            return self.send(400, {"error": "bad json"}, None)
        if p == "/articles/list":
            return self.send(200, arts.list(body), None)
        field = {"/articles/opened": "viewed", "/articles/liked": "likes", "/articles/disliked": "dislikes"}.get(p)
        if p != "/articles/get" and not field:
            return self.not_found()
        try:
            aid = int(body.get("id"))
        except (TypeError, ValueError):
            return self.not_found()
        if aid not in arts.by_id:
            return self.not_found()
        self.send(200, arts.get(aid) if p == "/articles/get" else arts.bump(aid, field), None)


class TLSServer(http.server.ThreadingHTTPServer):
    context = None

    def finish_request(self, request, client_address):  # TLS handshake in the worker thread
        request.settimeout(30)
        try:
            conn = self.context.wrap_socket(request, server_side=True)
        except (OSError, ssl.SSLError):
            return
        try:
            super().finish_request(conn, client_address)
        finally:
            conn.close()


def serve():
    Handler.articles = Articles()
    http_srv = http.server.ThreadingHTTPServer(("127.0.0.1", 80), Handler)
    https_srv = TLSServer(("127.0.0.1", 443), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(CERT, KEY)
    https_srv.context = ctx
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    threading.Thread(target=https_srv.serve_forever, daemon=True).start()
    print("serving on 127.0.0.1:80 and :443", flush=True)
    http_srv.serve_forever()


if __name__ == "__main__":
    cmd = sys.argv[1] if len(sys.argv) > 1 else ""
    {"start": start, "stop": stop, "serve": serve}.get(cmd, lambda: sys.exit(__doc__))()
