#!/usr/bin/env python3
"""Stand-in for the company's IBDocs web service, which can't be had here.

A small working server on the loopback interface only: users, expense types and the company's NIF come from a
data file (server-data.json beside this script); sessions are tokens with an expiry; documents and their photos are
kept in the data folder (documents.json, photos/); a duplicate ATCUD is refused; the history is filtered and paged;
reports are summed from the stored documents. Device activation with an activation key is a licence check: this
stand-in always refuses it.

    python3 stubs/ibdocs_server.py --port 8080 --data /tmp/ibdocs-data [--token-ttl 28800] [--users FILE]
"""
import argparse, json, os, secrets, threading, time, uuid
from decimal import Decimal, InvalidOperation
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

TREATMENTS = {"PENDING": "Em análise", "APPROVED": "Aprovado", "REJECTED": "Recusado"}


class Store:
    def __init__(self, data_dir, users_file, token_ttl):
        with open(users_file, encoding="utf-8") as fh:
            self.setup = json.load(fh)
        self.data_dir = data_dir
        self.photos = os.path.join(data_dir, "photos")
        os.makedirs(self.photos, exist_ok=True)
        self.docs_file = os.path.join(data_dir, "documents.json")
        self.docs = []
        if os.path.exists(self.docs_file):
            with open(self.docs_file, encoding="utf-8") as fh:
                self.docs = json.load(fh)
        self.token_ttl = token_ttl
        self.tokens = {}
        self.lock = threading.Lock()

    def save(self):
        tmp = self.docs_file + ".tmp"
        with open(tmp, "w", encoding="utf-8") as fh:
            json.dump(self.docs, fh, ensure_ascii=False, indent=1)
        os.replace(tmp, self.docs_file)

    def expense(self, stamp):
        return next((e for e in self.setup["expenseTypes"] if e["stamp"] == stamp), None)

    def find(self, stamp):
        return next((d for d in self.docs if d["stamp"] == stamp), None)

    def duplicate(self, atcud, stamp=None):
        key = atcud.strip().upper()
        return key and any(d["atcud"].strip().upper() == key and d["stamp"] != stamp for d in self.docs)


def money(value):
    return str(Decimal(value).quantize(Decimal("0.01")))


def view(doc):
    editable = doc["treatment"] == "PENDING"
    return dict(doc, hasPhoto=doc.get("photoVersion", 0) > 0, photoVersion=max(1, doc.get("photoVersion", 0)),
                photoChangeAllowed=editable,
                photoChangeReason="" if editable else "O documento já foi tratado (%s)." % TREATMENTS.get(doc["treatment"], doc["treatment"]))


class Handler(BaseHTTPRequestHandler):
    store = None

    def log_message(self, fmt, *args):
        pass

    def reply(self, code, body=None, raw=None, ctype="application/json"):
        data = raw if raw is not None else json.dumps(body or {}, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def fail(self, code, message):
        self.reply(code, {"message": message})

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else b""

    def user(self):
        """The session's user, or None after a 401 was sent."""
        auth = self.headers.get("Authorization", "")
        session = self.store.tokens.get(auth[7:]) if auth.startswith("Bearer ") else None
        if session is None:
            self.fail(401, "Sessão inválida. Efetue novamente o login.")
            return None
        if session["expiresAt"] <= time.time():
            del self.store.tokens[auth[7:]]
            self.fail(401, "A sessão expirou. Efetue novamente o login.")
            return None
        return session["user"]

    def route(self, method):
        url = urlparse(self.path)
        parts = [unquote(p) for p in url.path.strip("/").split("/")]
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        st = self.store
        with st.lock:
            if parts == ["api", "health"] and method == "GET":
                return self.reply(200, {"status": "ok"})
            if parts == ["api", "devices", "activate"] and method == "POST":
                self.body()
                return self.fail(403, "Ativação recusada: a chave de ativação não é válida para este dispositivo.")
            if parts == ["api", "auth", "login"] and method == "POST":
                req = json.loads(self.body() or b"{}")
                user = next((u for u in st.setup["users"] if u["username"].lower() == str(req.get("username", "")).strip().lower()
                             and u["password"] == req.get("password")), None)
                if user is None:
                    return self.fail(401, "Utilizador ou palavra-passe incorretos.")
                token, expires = secrets.token_hex(16), int(time.time()) + st.token_ttl
                st.tokens[token] = {"user": user, "expiresAt": expires}
                return self.reply(200, {"userCode": user["userCode"], "initials": user["initials"], "token": token,
                                        "expiresAt": expires, "companyNif": st.setup["companyNif"],
                                        "licenseValidUntil": st.setup.get("licenseValidUntil", "")})
            user = self.user()
            if user is None:
                return
            if parts == ["api", "expense-types"] and method == "GET":
                return self.reply(200, {"items": st.setup["expenseTypes"]})
            if parts == ["api", "documents"] and method == "GET":
                return self.history(user, query)
            if parts == ["api", "reports"] and method == "GET":
                return self.report(user, query)
            if parts == ["api", "documents"] and method == "POST":
                return self.create(user, json.loads(self.body() or b"{}"))
            if len(parts) in (3, 4) and parts[:2] == ["api", "documents"]:
                doc = st.find(parts[2])
                if doc is None or doc["userCode"] != user["userCode"]:
                    return self.fail(404, "Documento não encontrado.")
                if len(parts) == 4 and parts[3] == "photo":
                    return self.photo(method, doc)
                if method == "PUT":
                    return self.update(doc, json.loads(self.body() or b"{}"))
                if method == "DELETE":
                    if doc["treatment"] != "PENDING":
                        return self.fail(422, "O documento já foi tratado e não pode ser eliminado.")
                    st.docs.remove(doc)
                    path = os.path.join(st.photos, doc["stamp"] + ".jpg")
                    if os.path.exists(path):
                        os.remove(path)
                    st.save()
                    return self.reply(200, {"message": "Documento eliminado."})
        self.fail(404, "Pedido desconhecido.")

    def checked(self, req, stamp=None):
        """The fields of a document, or an error message."""
        atcud = str(req.get("atcud", "")).strip().upper()
        if not atcud:
            return "Indique o ATCUD."
        if not str(req.get("documentDate", "")).strip():
            return "Indique a data do documento."
        if self.store.expense(req.get("expenseTypeStamp")) is None:
            return "Tipo de despesa desconhecido."
        try:
            total = money(str(req.get("total", "")).replace(",", "."))
        except InvalidOperation:
            return "Total inválido."
        return dict(atcud=atcud, documentDate=req["documentDate"], total=total, expenseTypeStamp=req["expenseTypeStamp"],
                    expenseType=self.store.expense(req["expenseTypeStamp"])["description"],
                    supplierNif=str(req.get("supplierNif", "")), entityName=str(req.get("entityName", "")),
                    observations=str(req.get("observations", "")))

    def create(self, user, req):
        fields = self.checked(req)
        if isinstance(fields, str):
            return self.fail(400, fields)
        if self.store.duplicate(fields["atcud"]):
            return self.fail(409, "O ATCUD %s já existe no servidor." % fields["atcud"])
        doc = dict(fields, stamp=uuid.uuid4().hex, userCode=user["userCode"], userInitials=user["initials"],
                   supplierName="", entryMode=str(req.get("entryMode", "")), qrCode=str(req.get("qrCode", "")),
                   treatment="PENDING", paid=False, rejectionReason="", hubLinked=False, hubArchived=False,
                   hubSyncStatus="", photoVersion=0)
        self.store.docs.append(doc)
        self.store.save()
        self.reply(201, {"stamp": doc["stamp"], "message": "Documento registado."})

    def update(self, doc, req):
        if doc["treatment"] != "PENDING":
            return self.fail(422, "O documento já foi tratado e não pode ser alterado.")
        fields = self.checked(req, doc["stamp"])
        if isinstance(fields, str):
            return self.fail(400, fields)
        if self.store.duplicate(fields["atcud"], doc["stamp"]):
            return self.fail(409, "O ATCUD %s já existe no servidor." % fields["atcud"])
        doc.update(fields)
        self.store.save()
        self.reply(200, {"stamp": doc["stamp"], "message": "Documento atualizado."})

    def photo(self, method, doc):
        path = os.path.join(self.store.photos, doc["stamp"] + ".jpg")
        if method == "GET":
            if not os.path.exists(path):
                return self.fail(404, "O documento não tem fotografia.")
            with open(path, "rb") as fh:
                return self.reply(200, raw=fh.read(), ctype="image/jpeg")
        if method == "PUT":
            if doc["treatment"] != "PENDING":
                return self.fail(422, view(doc)["photoChangeReason"])
            data = self.body()
            if not data:
                return self.fail(400, "A fotografia está vazia.")
            with open(path, "wb") as fh:
                fh.write(data)
            doc["photoVersion"] = doc.get("photoVersion", 0) + 1
            self.store.save()
            return self.reply(200, {"stamp": doc["stamp"], "message": "Fotografia guardada."})
        self.fail(405, "Método não suportado.")

    def selected(self, user, query):
        date_from, date_to = query.get("from", ""), query.get("to", "9999-12-31")
        if query.get("userCode", user["userCode"]) != user["userCode"]:
            return None
        return [d for d in self.store.docs if d["userCode"] == user["userCode"] and date_from <= d["documentDate"] <= date_to]

    def history(self, user, query):
        docs = self.selected(user, query)
        if docs is None:
            return self.fail(403, "Sem acesso aos documentos de outro utilizador.")
        treatment, payment = query.get("treatment", "ALL") or "ALL", query.get("payment", "ALL") or "ALL"
        if treatment != "ALL" and treatment not in TREATMENTS or payment not in ("ALL", "PAID", "UNPAID"):
            return self.fail(400, "Filtro inválido.")
        docs = [d for d in docs if treatment in ("ALL", d["treatment"]) and payment in ("ALL", "PAID" if d["paid"] else "UNPAID")]
        docs.sort(key=lambda d: (d["documentDate"], d["stamp"]), reverse=True)
        page, size = max(1, int(query.get("page", 1))), max(1, int(query.get("pageSize", 40)))
        items = docs[(page - 1) * size:page * size]
        self.reply(200, {"items": [view(d) for d in items], "page": page, "total": len(docs), "hasMore": page * size < len(docs)})

    def report(self, user, query):
        docs = self.selected(user, query)
        if docs is None:
            return self.fail(403, "Sem acesso aos documentos de outro utilizador.")
        lines = {}
        for d in docs:
            line = lines.setdefault(d["expenseType"], {"expenseType": d["expenseType"], "documents": 0, "total": Decimal("0")})
            line["documents"] += 1
            line["total"] += Decimal(d["total"])
        ordered = sorted(lines.values(), key=lambda line: line["expenseType"])
        self.reply(200, {"documents": len(docs), "total": money(sum((line["total"] for line in ordered), Decimal("0"))),
                         "byExpenseType": [dict(line, total=money(line["total"])) for line in ordered]})

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PUT(self):
        self.route("PUT")

    def do_DELETE(self):
        self.route("DELETE")


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Stand-in for the IBDocs web service (loopback only).")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--data", default="ibdocs-data", help="folder for documents.json and photos/")
    parser.add_argument("--users", default=os.path.join(here, "server-data.json"), help="users and expense types")
    parser.add_argument("--token-ttl", type=int, default=8 * 3600, help="session length in seconds")
    args = parser.parse_args()
    Handler.store = Store(args.data, args.users, args.token_ttl)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("IBDocs stand-in web service on http://127.0.0.1:%d (data in %s)" % (server.server_address[1], args.data), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
