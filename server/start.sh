#!/usr/bin/env bash
# Starts local PostgreSQL (port 5433) and parse-server (port 1337), then seeds.
set -euo pipefail
cd "$(dirname "$0")"
# the cluster lives under /tmp (one per checkout), where the postgres user can reach it
PGROOT=/tmp/belrelia-pg-$(echo "$PWD" | md5sum | cut -c1-8) && PGDATA=$PGROOT/data
BIN=/usr/lib/postgresql/15/bin
pg() { runuser -u postgres -- "$@"; }

[ -d node_modules ] || npm ci --no-audit --no-fund
mkdir -p logs "$PGROOT" && chown postgres: "$PGROOT"
if [ ! -s "$PGDATA/PG_VERSION" ]; then
  pg $BIN/initdb -D "$PGDATA" -U postgres --auth=trust -E UTF8 >/dev/null
  printf "port = 5433\nlisten_addresses = '127.0.0.1'\nunix_socket_directories = '/tmp'\n" >> "$PGDATA/postgresql.conf"
fi
pg $BIN/pg_ctl status -D "$PGDATA" >/dev/null || pg $BIN/pg_ctl start -w -D "$PGDATA" -l "$PGROOT/pg.log" >/dev/null
# uploaded files live in this checkout: without them, a database left from before is stale
[ -d files ] || psql -h 127.0.0.1 -p 5433 -U postgres -qc "drop database if exists belrelia"
psql -h 127.0.0.1 -p 5433 -U postgres -tAc "select 1 from pg_database where datname='belrelia'" | grep -q 1 \
  || psql -h 127.0.0.1 -p 5433 -U postgres -qc "create database belrelia"

health() { curl -sf http://127.0.0.1:1337/parse/health | grep -q ok; }
if ! health; then
  if ! grep -qs parse-server "/proc/$(cat logs/parse.pid 2>/dev/null)/cmdline"; then
    nohup node_modules/.bin/parse-server config.json >> logs/parse.log 2>&1 &
    echo $! > logs/parse.pid
  fi
  for _ in $(seq 60); do health && break; sleep 1; done
  health || { echo "parse-server did not start:"; tail -30 logs/parse.log; exit 1; }
fi
node seed.js
echo "parse-server running at http://localhost:1337/parse"
