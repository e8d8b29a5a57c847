#!/usr/bin/env python3
# Stand-in for the licence (web authentication) server that the app asks at the web auth URL
# (setting webauthurl). Usage: python3 stubs/license_server.py PORT
# It always refuses: every number is answered as not registered (result 0 with no end day), so the
# app stores 888888888888 under webproductcode. It issues no key.
import sys, time

from xml_server import serve


def answer(query):
    return ("<splan><result>0</result><today>%s</today><end_day></end_day><auth_pwd></auth_pwd></splan>"
            % time.strftime("%Y/%m/%d"))


serve(int(sys.argv[1]), "licence server", answer)
