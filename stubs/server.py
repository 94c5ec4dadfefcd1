#!/usr/bin/env python3
"""Stand-in for the app's server, which can't be had here.
Start: python3 stubs/server.py --port 8080 --data stubs-data.json   (127.0.0.1 only)

Every answer is computed from the data file. Where the real server runs a model, this one does a
plain computation on the stored data, and its texts say so: the "transcript" of an upload is the
WAV's duration, format and loudness (RMS), not speech recognition; the search answer is the texts of
the transcripts holding all the query's words, in date order; day cards are one per transcript, typed
by the first entity type word found in its text; the digest counts transcripts and cards by type.
Sign-in too: any non-blank token gets a new session token. Costs are plain rates: STT 1 kopek
+ 1 per 3 s of audio; search and summaries 1 kopek + 1 per 100 characters of text.

Data file (plain JSON, written after each change; to seed by hand, edit it with the server stopped;
missing fields and ids of transcripts are filled in on start):
{"nextId": 1, "tokens": {"<token>": "<user>"}, "users": {"<user>": {
  "transcripts": [{"id": 1, "createdAt": "2024-05-01T10:00:00", "source": "mic|call",
                   "text": "...", "durationSec": 3.2}],
  "dictionary": "", "llmModel": "", "searchModel": "", "entityTypes": ["meeting", ...],
  "cards": {"2024-05-01": [{"id": 2, "type": "meeting", "title": "...", "text": "..."}]},
  "insights": [{"id": 3, "type": "meeting", "insight": "..."}],
  "costs": [{"date": "2024-05-01", "kind": "stt|summary|search", "kopeks": 2}]}}}
History pages count from 0.
"""
import json, math, os, re, secrets, struct, sys
from array import array
from collections import Counter
from datetime import date, datetime, timedelta
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

MODELS = [  # the models this server offers (its configuration)
    {"id": "fast", "name": "Быстрая", "description": "Короткие ответы, дешевле"},
    {"id": "balanced", "name": "Сбалансированная", "description": "Обычный выбор"},
    {"id": "precise", "name": "Точная", "description": "Подробнее, дороже"}]
DEFAULT_TYPES = ["meeting", "call", "plan", "purchase", "idea", "insight", "entity"]
PAGE = """<!doctype html><meta charset="utf-8"><meta name="viewport" content="width=device-width">
<title>Telegram</title><p>Stand-in: the button issues a new token.</p>
<button onclick="go()">Войти через Telegram</button>
<script>var t=null;
function give(){if(t&&window.AuthBridge)window.AuthBridge.onAuthSuccess(t)}
function go(){fetch('/voicelog/auth/telegram/token',{method:'POST'}).then(function(r){return r.json()})
.then(function(j){t=j.token;give()})}
function checkAuth(){give()}</script>"""
D, PATH = {}, ""


def save():
    with open(PATH + ".tmp", "w", encoding="utf-8") as f:
        json.dump(D, f, ensure_ascii=False, indent=1)
    os.replace(PATH + ".tmp", PATH)


def max_id(o):
    if isinstance(o, dict):
        i = o.get("id")
        return max([i if isinstance(i, int) else 0] + [max_id(v) for v in o.values()])
    return max([0] + [max_id(v) for v in o]) if isinstance(o, list) else 0


def nid():
    D["nextId"] += 1
    return D["nextId"] - 1


def user(name):
    u = D["users"].setdefault(name, {})
    for k, v in (("transcripts", []), ("dictionary", ""), ("llmModel", ""), ("searchModel", ""),
                 ("entityTypes", list(DEFAULT_TYPES)), ("cards", {}), ("insights", []), ("costs", [])):
        u.setdefault(k, v)
    return u


def new_token(name):
    t = secrets.token_urlsafe(24)
    D["tokens"][t] = name
    user(name)
    save()
    return t


def now():
    return datetime.now().isoformat(timespec="seconds")


def kop(n):
    return 1 + n // 100


def cost(u, kind, k):
    u["costs"].append({"date": date.today().isoformat(), "kind": kind, "kopeks": k})


def wav(b):
    """Duration and RMS loudness from a PCM WAV (the stand-in's 'speech-to-text')."""
    if b[:4] != b"RIFF" or b[8:12] != b"WAVE":
        raise ValueError("not a WAV file")
    i, fmt, data = 12, None, None
    while i + 8 <= len(b):
        cid, sz = b[i:i + 4], struct.unpack("<I", b[i + 4:i + 8])[0]
        if cid == b"fmt ":
            fmt = struct.unpack("<HHIIHH", b[i + 8:i + 24])
        elif cid == b"data":
            data = b[i + 8:i + 8 + sz]
        i += 8 + sz + (sz & 1)
    if not fmt or data is None or not fmt[1] or not fmt[2] or not fmt[5]:
        raise ValueError("WAV without fmt or data chunk")
    ch, rate, bits = fmt[1], fmt[2], fmt[5]
    dur = round(len(data) / (rate * ch * bits / 8), 2)
    s = None
    if bits == 16:
        s = array("h", data[:len(data) // 2 * 2])
        if sys.byteorder == "big":
            s.byteswap()
    elif bits == 8:
        s = [x - 128 for x in data]
    rms = round(math.sqrt(sum(x * x for x in s) / len(s))) if s else "н/д"
    return dur, (f"[stand-in, не распознавание речи] Запись {dur:.1f} с, {rate} Гц, {ch} кан., "
                 f"{bits} бит, средняя громкость {rms} (RMS)")


def day(s):
    return date.fromisoformat(s).isoformat()


class H(BaseHTTPRequestHandler):
    def log_message(self, *a):
        pass

    def reply(self, code, obj, ctype="application/json; charset=utf-8", loc=None):
        b = obj.encode() if isinstance(obj, str) else json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(b)))
        if loc:
            self.send_header("Location", loc)
        self.end_headers()
        self.wfile.write(b)

    def do_GET(self): self.route("GET")
    def do_POST(self): self.route("POST")
    def do_PUT(self): self.route("PUT")
    def do_DELETE(self): self.route("DELETE")

    def route(self, m):
        u = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(u.query).items()}
        n = int(self.headers.get("Content-Length") or 0)
        self.raw = self.rfile.read(n) if n else b""
        try:
            r = self.handle_path(m, u.path.rstrip("/") or "/", q)
        except (ValueError, KeyError, TypeError) as e:
            r = 400, {"error": f"bad request: {e}"}
        if r is None:
            return
        code, obj = r if isinstance(r, tuple) else (200, r)
        if m != "GET" and code < 300:
            save()
        self.reply(code, obj)

    def body(self):
        b = json.loads(self.raw or b"{}")
        if not isinstance(b, dict):
            raise ValueError("JSON object expected")
        return b

    def handle_path(self, m, p, q):
        if m == "POST" and p in ("/api/voicelog/auth/google-native", "/api/voicelog/auth/yandex-native"):
            v = str(self.body().get("idToken" if "google" in p else "oauthToken") or "").strip()
            return {"token": new_token(v)} if v else (400, {"error": "token missing"})
        if m == "GET" and p.startswith("/oauth2/authorization/"):
            # the redirect parameter is ignored: the app's sign-in ends at its voicelog:// link
            self.reply(302, "", "text/plain", "voicelog://auth?token=" + new_token(p.split("/")[-1]))
            return None
        if m == "GET" and p == "/voicelog/auth/telegram":
            self.reply(200, PAGE, "text/html; charset=utf-8")
            return None
        if m == "POST" and p == "/voicelog/auth/telegram/token":
            return {"token": new_token("telegram")}
        if not p.startswith("/api/voicelog/"):
            return 404, {"error": "not found"}
        a = self.headers.get("Authorization", "")
        name = D["tokens"].get(a[7:].strip()) if a.startswith("Bearer ") else None
        if name is None:
            return 401, {"error": "unauthorized"}
        u, p = user(name), p[len("/api/voicelog/"):]
        ts, cards, ins = u["transcripts"], u["cards"], u["insights"]
        today = date.today().isoformat()

        if m == "POST" and p == "upload":
            src = q.get("source", "mic")
            if src not in ("mic", "call"):
                raise ValueError("source must be mic or call")
            dur, text = wav(self.raw)
            t = {"id": nid(), "createdAt": now(),
                 "source": src, "text": text, "durationSec": dur}
            ts.append(t)
            cost(u, "stt", 1 + int(dur) // 3)
            return {"id": t["id"], "text": text, "durationSec": dur}

        if m == "POST" and p == "search":
            query = str(self.body().get("query") or "").strip()
            words = re.findall(r"\w+", query.lower())
            if not words:
                return {"error": "Пустой запрос"}
            hits = sorted((t for t in ts if all(w in t["text"].lower() for w in words)),
                          key=lambda t: t["createdAt"])
            if hits:
                answer = ("[stand-in: найденные записи, не ответ модели]\n" +
                          "\n\n".join(t["createdAt"][:10] + ": " + t["text"] for t in hits))
            else:
                answer = f"Ничего не найдено по запросу «{query}»."
            k = kop(len(answer))
            cost(u, "search", k)
            first, last = (hits[0]["createdAt"][:10], hits[-1]["createdAt"][:10]) if hits else ("", "")
            return {"answer": answer, "transcriptCount": len(hits), "costKopeks": k,
                    "searchPeriodFrom": first, "searchPeriodTo": last,
                    "candidateDays": len({t["createdAt"][:10] for t in hits}),
                    "dateFormatted": ".".join(reversed(last.split("-"))) if last else ""}

        if p == "settings/dictionary":
            if m == "PUT":
                u["dictionary"] = str(self.body().get("dictionary") or "")
            return {"dictionary": u["dictionary"]}
        if p in ("settings/llm-model", "settings/search-model"):
            key = "llmModel" if "llm" in p else "searchModel"
            if m == "POST":
                if q.get("model") not in [x["id"] for x in MODELS]:
                    raise ValueError("unknown model")
                u[key] = q["model"]
            return {"model": u[key]}
        if m == "GET" and p == "models":
            return MODELS
        if m == "GET" and p == "stats":
            cs = u["costs"]

            def rub(kind=None, d=None):
                return round(sum(c["kopeks"] for c in cs if kind in (None, c["kind"])
                                 and d in (None, c["date"])) / 100, 2)
            days = len({c["date"] for c in cs})
            return {"todaySttCostRub": rub("stt", today), "todaySummaryCostRub": rub("summary", today),
                    "todaySearchCostRub": rub("search", today), "todayTotalCostRub": rub(None, today),
                    "sttCostRub": rub("stt"), "llmSummaryCostRub": rub("summary"),
                    "llmSearchCostRub": rub("search"), "totalCostRub": rub(),
                    "dailyAvgRub": round(rub() / days, 2) if days else 0.0}
        if p == "settings/entities":
            if m == "PUT":
                e = self.body().get("entityTypes")
                if not isinstance(e, list):
                    raise ValueError("entityTypes must be a list")
                u["entityTypes"] = [str(x).strip() for x in e if str(x).strip()]
            return {"entityTypes": u["entityTypes"]}
        if m == "GET" and p == "settings/insights":
            return ins
        if m == "DELETE" and p.startswith("settings/insights/"):
            i = int(p.split("/")[-1])
            if not any(x["id"] == i for x in ins):
                return 404, {"error": "no such insight"}
            u["insights"] = [x for x in ins if x["id"] != i]
            return {"ok": True}

        if m == "GET" and p == "history":
            src = q.get("source")
            items = sorted((t for t in ts if src in (None, "", t["source"])),
                           key=lambda t: (t["createdAt"], t["id"]), reverse=True)
            page, size = int(q.get("page", 0)), max(1, min(100, int(q.get("size", 20))))
            return {"items": items[page * size:(page + 1) * size], "hasMore": len(items) > (page + 1) * size}
        if m == "GET" and p == "insights/calendar":
            mo = q["month"]
            if not re.fullmatch(r"\d{4}-\d{2}", mo):
                raise ValueError("month must be YYYY-MM")
            n = Counter(t["createdAt"][:10] for t in ts if t["createdAt"].startswith(mo))
            days = set(n) | {d for d, c in cards.items() if c and d.startswith(mo)}
            return [{"date": d, "transcriptCount": n[d], "hasCards": bool(cards.get(d))} for d in sorted(days)]
        if m == "GET" and p == "insights/day":
            d = day(q["date"])
            return {"date": d, "cards": cards.get(d, [])}
        if m == "POST" and p == "insights/analyze":
            d = day(q["date"])
            rejected = {x["insight"] for x in ins}
            new = []
            for t in sorted((t for t in ts if t["createdAt"][:10] == d), key=lambda t: t["createdAt"]):
                title = " ".join(re.sub(r"^\[[^]]*\]", "", t["text"]).split()[:5])  # past the stand-in mark
                low = t["text"].lower()
                typ = next((e for e in (u["entityTypes"] or DEFAULT_TYPES) if e.lower() in low
                            and f'Не выделять "{title}" как {e}' not in rejected), "general")
                new.append({"id": nid(), "type": typ, "title": title, "text": t["text"]})
            cards.pop(d, None)
            if new:
                cards[d] = new
            cost(u, "summary", kop(sum(len(c["text"]) for c in new)))
            return {"date": d, "cards": new}
        if m == "POST" and re.fullmatch(r"insights/cards/\d+/reject", p):
            i = int(p.split("/")[2])
            for d, cs in list(cards.items()):
                for c in cs:
                    if c["id"] == i:
                        cs.remove(c)
                        if not cs:
                            del cards[d]
                        ins.append({"id": nid(), "type": c["type"],
                                    "insight": f'Не выделять "{c["title"]}" как {c["type"]}'})
                        return {"ok": True}
            return 404, {"error": "no such card"}
        if m == "GET" and p == "insights/digest":
            per = q.get("period", "week")
            if per not in ("week", "month"):
                raise ValueError("period must be week or month")
            since = (date.today() - timedelta(days=6 if per == "week" else 29)).isoformat()
            tr = [t for t in ts if since <= t["createdAt"][:10] <= today]
            cs = [c for d, l in cards.items() if since <= d <= today for c in l]
            src = Counter(t["source"] for t in tr)
            lines = [f"[stand-in: подсчёт по сохранённым данным, не пересказ модели] "
                     f"Сводка за {'неделю' if per == 'week' else 'месяц'} ({since} — {today}).",
                     f"Записей: {len(tr)} (микрофон {src['mic']}, звонки {src['call']}), "
                     f"{sum(t.get('durationSec') or 0 for t in tr) / 60:.1f} мин, "
                     f"дней с записями: {len({t['createdAt'][:10] for t in tr})}."]
            for typ, k in Counter(c["type"] for c in cs).most_common():
                titles = [c["title"] for c in cs if c["type"] == typ][:3]
                lines.append(f"{typ}: {k} — " + ", ".join(f"«{x}»" for x in titles))
            if not cs:
                lines.append("Карточек за период нет.")
            text = "\n".join(lines)
            cost(u, "summary", kop(len(text)))
            return {"period": per, "text": text}
        return 404, {"error": "not found"}


def main():
    global PATH
    a = sys.argv[1:]
    port = int(a[a.index("--port") + 1]) if "--port" in a else 8080
    PATH = a[a.index("--data") + 1] if "--data" in a else "stubs-data.json"
    if os.path.exists(PATH):
        with open(PATH, encoding="utf-8") as f:
            D.update(json.load(f))
    D.setdefault("users", {}), D.setdefault("tokens", {})
    D["nextId"] = max(D.get("nextId", 1), max_id(D["users"]) + 1)
    for name in D["users"]:
        for t in user(name)["transcripts"]:
            if "id" not in t:
                t["id"] = nid()
            for k, v in (("source", "mic"), ("text", ""), ("durationSec", 0), ("createdAt", now())):
                t.setdefault(k, v)
    save()
    print(f"Server stand-in on http://127.0.0.1:{port}, data in {PATH}")
    HTTPServer(("127.0.0.1", port), H).serve_forever()


if __name__ == "__main__":
    main()
