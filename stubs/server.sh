#!/usr/bin/env bash
# Stand-in backend for AppCharge: parse-server from npm on the local PostgreSQL, with the Cloud Code
# stand-in cloud.js, at http://localhost:1337/parse (settings in config.json).
#   bash stubs/server.sh          creates the database if needed, starts the server, waits for it
#                                 and makes sure the classes that clients write exist
#   bash stubs/server.sh --seed   the same, then loads seed.json once (for the start command)
#   bash stubs/server.sh stop     stops the server that this script started
set -e
cd "$(dirname "$0")"
URL=http://localhost:1337/parse
if [ "$1" = stop ]; then
  if [ -f server.pid ]; then kill "$(cat server.pid)" 2>/dev/null || true; rm -f server.pid; fi
  exit 0
fi
pg_lsclusters -h | grep -q online || su postgres -c 'pg_ctlcluster 15 main start'
psql_admin() { su postgres -c "psql -tAc \"$1\""; }
[ "$(psql_admin "SELECT 1 FROM pg_roles WHERE rolname='appcharge'")" = 1 ] ||
  psql_admin "CREATE ROLE appcharge LOGIN PASSWORD 'appcharge'"
[ "$(psql_admin "SELECT 1 FROM pg_database WHERE datname='appcharge'")" = 1 ] ||
  psql_admin "CREATE DATABASE appcharge OWNER appcharge"
[ -d node_modules ] || npm ci --no-audit --no-fund
if ! curl -sf $URL/health >/dev/null; then
  nohup node_modules/.bin/parse-server config.json > server.log 2>&1 &
  echo $! > server.pid
  for i in $(seq 60); do curl -sf $URL/health >/dev/null && break; sleep 1; done
  curl -sf $URL/health >/dev/null || { cat server.log; exit 1; }
fi
api() {
  curl -sf -H 'X-Parse-Application-Id: appcharge' -H 'X-Parse-Master-Key: appcharge-master' \
    -H 'Content-Type: application/json' "$@"
}
api $URL/schemas/Report >/dev/null || api -X POST -d '{"className":"Report"}' $URL/schemas >/dev/null
if [ "$1" = --seed ] && api "$URL/classes/ads?count=1&limit=0" | grep -q '"count":0'; then
  api -X POST -d @seed.json $URL/batch >/dev/null
fi
echo "Parse stand-in server at $URL"
