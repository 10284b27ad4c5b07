#!/usr/bin/env python3
"""Stand-in for the game's online score server, which cannot be had.

Keeps every registration and score in memory (lost when it stops) and answers the game's
requests, speaking the protocol described at the top of WCP2008.java (HTTP POST, lines).
Usage: python3 stubs/score_server.py PORT [--busy]    (--busy: every request is answered BUSY)
The game finds it through the WCP-Server setting, e.g. -DWCP-Server=http://127.0.0.1:PORT/
"""
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

TABLES = ["GLOBAL", "SURVIVAL"] + ["CHALLENGE%d" % i for i in range(1, 8)]
TOP = 10
users = []                                  # registered names
best = {t: {} for t in TABLES[1:]}          # table -> {name: best score}
busy = "--busy" in sys.argv


def ranking(table):
    """[(name, score)] best first; GLOBAL sums each player's bests."""
    if table == "GLOBAL":
        scores = {}
        for t in TABLES[1:]:
            for name, s in best[t].items():
                scores[name] = scores.get(name, 0) + s
    else:
        scores = best[table]
    return sorted(scores.items(), key=lambda e: (-e[1], e[0]))


def position(rk, name):
    names = [n for n, _ in rk]
    return names.index(name) if name in names else -1


def table(name, rk, first, last, player):
    rows = rk[first:last]
    mine = [n for n, _ in rows].index(player) if player in [n for n, _ in rows] else -1
    out = ["TABLE %s %d %d %d" % (name, len(rk), len(rows), mine)]
    return out + ["%d\t%s\t%d. %s %d" % (s, n, first + i + 1, n, s) for i, (n, s) in enumerate(rows)]


def answer(n, name, args):
    if busy:
        return ["BUSY"]
    if n == 5:
        # -40: registered (the game shows text 328 for any other code); MSG: refused, with why
        if not name.strip():
            return ["MSG -41 Choose a name first"]
        if name not in users:
            users.append(name)
        return ["OK -40"]
    if n in (2, 3):
        out = ["OK"]
        for t in TABLES:
            rk = ranking(t)
            pos = position(rk, name)
            if n == 2:
                out += table(t, rk, 0, TOP, name)
            else:
                out += table(t, rk, max(pos - 2, 0), pos + 3 if pos >= 0 else 0, name)
        return out
    if name not in users:
        return ["NOSCORE"] if n == 1 else ["CODE 1"]
    if n == 1:
        sent = []
        for line in args:
            t, s = line.split("\t")
            if t in best and int(s) > best[t].get(name, -1):
                best[t][name] = int(s)
            sent.append(t)
        rows = []
        for t in dict.fromkeys(sent + ["GLOBAL"]):
            rk = ranking(t)
            pos = position(rk, name)
            if pos >= 0:
                rows.append("%d\t%s\t%s: %d, rank %d of %d" % (rk[pos][1], t, t, rk[pos][1], pos + 1, len(rk)))
        return ["OK", "TABLE SCORE %d %d -1" % (len(rows), len(rows))] + rows
    if n == 4:
        out = ["OK"]
        for t in ["GLOBAL"] + TABLES[2:] + ["SURVIVAL"]:
            rk = ranking(t)
            pos = position(rk, name)
            out += table(t, rk, pos, pos + 1, name) if pos >= 0 else table(t, rk, 0, 0, name)
        return out
    if n == 7:
        return ["OK %d" % (position(ranking("GLOBAL"), name) + 1)]
    if n == 8:
        return ["OK"] + [u for u in users if u != name][:TOP]
    if n == 9:
        return ["OK " + name, "Welcome back, %s" % name]
    if n == 10:
        new = args[0] if args else ""
        if not new or (new in users and new != name):
            return ["ERROR 3 The name %s is taken" % new]
        users[users.index(name)] = new
        for scores in best.values():
            if name in scores:
                scores[new] = scores.pop(name)
        return ["OK " + new]
    return ["CODE 2"]


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        lines = [l.rstrip("\r") for l in body.split("\n")]
        try:
            out = answer(int(lines[0]), lines[1], [l for l in lines[2:] if l])
        except (ValueError, IndexError):
            out = ["CODE 2"]
        data = ("\n".join(out) + "\n").encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
