#!/bin/bash
# Starts (default) or stops prosody, the XMPP server the app logs in to, with stubs/prosody/prosody.cfg.lua.
# "start" registers every seed user (stubs/server/seed.json) once per company, as "+86<phone>_<gid>" (the
# imacct the backend stand-in hands out; the app logs in as getStringWithAppKey(imacct)), then starts
# prosody in the background and writes its pid to $PROSODY_RUN_DIR/run.pid; "stop" kills that pid.
# Env: PROSODY_RUN_DIR (default stubs/prosody/run), PROSODY_PORT (5222), PROSODY_DOMAIN (127.0.0.1).
set -e
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "${PROSODY_RUN_DIR:-$here/run}"
export PROSODY_RUN_DIR=$(cd "${PROSODY_RUN_DIR:-$here/run}" && pwd)
export PROSODY_PORT=${PROSODY_PORT:-5222} PROSODY_DOMAIN=${PROSODY_DOMAIN:-127.0.0.1}
cfg=$here/prosody.cfg.lua
pidfile=$PROSODY_RUN_DIR/run.pid

case "${1:-start}" in
start)
	if [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; then
		echo "prosody already running, pid $(cat "$pidfile")"; exit 0
	fi
	mkdir -p "$PROSODY_RUN_DIR/data" "$PROSODY_RUN_DIR/certs"
	python3 - "${BACKEND_SEED:-$here/../server/seed.json}" <<'PY' | while read -r user pw; do
import json, sys
seed = json.load(open(sys.argv[1], encoding="utf-8"))
cid_of = {d["id"]: d["cid"] for d in seed["departments"]}
for c in seed["companies"]:
    for p in seed["people"]:
        if any(cid_of[m["org"]] == c["cid"] for m in p["orgs"]):
            print("+86%s_%s %s" % (p["phone"], c["gid"], p["password"]))
PY
		prosodyctl --config "$cfg" register "$user" "$PROSODY_DOMAIN" "$pw"
	done
	prosody --config "$cfg" -F >> "$PROSODY_RUN_DIR/console.log" 2>&1 &
	echo $! > "$pidfile"
	for i in $(seq 50); do
		if (echo > "/dev/tcp/127.0.0.1/$PROSODY_PORT") 2>/dev/null; then
			echo "prosody pid $(cat "$pidfile") on 127.0.0.1:$PROSODY_PORT, domain $PROSODY_DOMAIN"; exit 0
		fi
		sleep 0.2
	done
	echo "prosody did not start, see $PROSODY_RUN_DIR/prosody.log" >&2; exit 1
	;;
stop)
	if [ -f "$pidfile" ]; then
		kill "$(cat "$pidfile")" 2>/dev/null || true
		rm -f "$pidfile"
	fi
	;;
*)
	echo "usage: $0 [start|stop]" >&2; exit 2
	;;
esac
