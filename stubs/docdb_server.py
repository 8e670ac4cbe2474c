#!/usr/bin/env python3
"""Stand-in for the document-database REST service that the app reads its catalogue from; the
real service can't be had here. Usage: python3 docdb_server.py PORT MASTER_KEY [DATA_FILE]

MASTER_KEY is the base64 master key that the app signs with (its setting docdb.masterKey).
Requests with a wrong signature get 401. Databases, collections and stored procedures are found
by id queries; the four stored procedures are computed from DATA_FILE (data.json beside this
file by default). Status lines carry an empty reason phrase, as the service's HTTP/2 responses
do. Each request is logged on stderr; "ready" is printed on stdout once it listens."""
import base64
import hashlib
import hmac
import json
import os
import sys
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT, KEY = int(sys.argv[1]), base64.b64decode(sys.argv[2])
with open(sys.argv[3] if len(sys.argv) > 3 else os.path.join(os.path.dirname(__file__), "data.json")) as f:
    DATA = json.load(f)


def signature(resource_type, resource_id, date):
    text = "post\n%s\n%s\n%s\n\n" % (resource_type, resource_id, date.lower())
    digest = hmac.new(KEY, text.encode(), hashlib.sha256).digest()
    return "type=master&ver=1.0&sig=" + base64.b64encode(digest).decode()


def resource(item, parent_self, kind):
    return {"id": item["id"], "_rid": item["_rid"], "_self": "%s%s/%s/" % (parent_self, kind, item["_rid"])}


def find(items, rid):
    return next((item for item in items if item["_rid"] == rid), None)


def product_tree(params):
    return [{"name": c["name"], "children": [{"name": p["name"], "id": p["id"]} for p in c["products"]]}
            for c in DATA["categories"]]


def products():
    return [p for c in DATA["categories"] for p in c["products"]]


def product_details(params):
    product = next((p for p in products() if p["id"] == params.get("id")), None)
    return {"files": product["files"] if product else []}


def scanned_product_details(params):
    product = next((p for p in products() if p["plant_code"] == params.get("plant_code")
                    and p["product_code"] == params.get("product_code")), None)
    return {"files": [{"filename": f["filename"], "bloblink": f["bloblink"]} for f in product["files"]]
            if product else []}


def languages(params):
    return DATA["languages"]


PROCEDURES = {"getProductTree": product_tree, "getProductDetails": product_details,
              "getScannedProductDetails": scanned_product_details, "getLanguages": languages}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def reply(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code, "")
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        parts = self.path.strip("/").split("/")
        db = find(DATA["databases"], parts[1]) if len(parts) > 2 else None
        coll = find(db["collections"], parts[3]) if db and len(parts) > 4 else None
        if parts == ["dbs"]:
            signed, items, key, parent = ("dbs", ""), DATA["databases"], "Databases", ""
        elif len(parts) == 3 and parts[2] == "colls" and db:
            signed, items, key, parent = ("colls", parts[1]), db["collections"], "DocumentCollections", "dbs/%s/" % parts[1]
        elif len(parts) in (5, 6) and parts[4] == "sprocs" and coll:
            signed, items, key = ("sprocs", parts[3 if len(parts) == 5 else 5]), coll["storedProcedures"], "StoredProcedures"
            parent = "dbs/%s/colls/%s/" % (parts[1], parts[3])
        else:
            return self.reply(404, {"code": "NotFound"})
        date = self.headers.get("x-ms-date", "")
        if urllib.parse.unquote(self.headers.get("authorization", "")) != signature(*signed, date):
            return self.reply(401, {"code": "Unauthorized"})
        try:
            request = json.loads(body)
        except ValueError:
            return self.reply(400, {"code": "BadRequest"})
        if len(parts) == 6:
            procedure = find(items, parts[5])
            if procedure is None:
                return self.reply(404, {"code": "NotFound"})
            if not isinstance(request, list):
                return self.reply(400, {"code": "BadRequest", "message": "arguments must be a JSON array"})
            params = request[0].get("params") if request and isinstance(request[0], dict) else None
            return self.reply(200, {"data": PROCEDURES[procedure["id"]](params if isinstance(params, dict) else {})})
        if not isinstance(request, dict):
            return self.reply(400, {"code": "BadRequest"})
        wanted = {p["name"]: p["value"] for p in request.get("parameters", [])}.get("@id")
        return self.reply(200, {key: [resource(i, parent, signed[0]) for i in items if i["id"] == wanted]})


if __name__ == "__main__":
    server = ThreadingHTTPServer(("localhost", PORT), Handler)
    print("ready", flush=True)
    server.serve_forever()
