#!/usr/bin/env python3
# Stand-in for the caller-info web server that the app asks on an incoming call (setting
# telInfoAccessUrl). Usage: python3 stubs/telinfo_server.py PORT [DATA_FILE]
# The app sends auth_id, incom_tel and caller_tel (the default parameter names) in the query
# string. The data file (default: telinfo_data.csv beside this script) has lines
# `auth_id,caller_tel,message`. Answers <telandpc><result>R</result><message>M</message></telandpc>:
# 1 and the message for a known caller, 0 when there is no data for the caller, 9 for an auth id
# that the file doesn't hold.
import csv, os, sys
from xml.sax.saxutils import escape

from xml_server import serve

data_file = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "telinfo_data.csv")
with open(data_file, encoding="utf-8") as f:
    rows = [row for row in csv.reader(f) if len(row) == 3 and not row[0].startswith("#")]


def answer(query):
    auth_id, caller = query.get("auth_id", ""), query.get("caller_tel", "").replace("-", "")
    if not any(row[0] == auth_id for row in rows):
        result, message = "9", "認証IDが正しくありません"
    else:
        found = [row[2] for row in rows if row[0] == auth_id and row[1].replace("-", "") == caller]
        result, message = ("1", found[0]) if found else ("0", "登録されていない番号です")
    return "<telandpc><result>%s</result><message>%s</message></telandpc>" % (result, escape(message))


serve(int(sys.argv[1]), "caller-info server", answer)
