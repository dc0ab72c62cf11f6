#!/usr/bin/env bash
# Stops parse-server and the local PostgreSQL.
cd "$(dirname "$0")"
if [ -f logs/parse.pid ]; then
  pid=$(cat logs/parse.pid)
  if grep -qs parse-server "/proc/$pid/cmdline" && kill "$pid"; then
    for _ in $(seq 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
    echo "parse-server stopped"
  fi
  rm -f logs/parse.pid
fi
PGDATA=/tmp/belrelia-pg-$(echo "$PWD" | md5sum | cut -c1-8)/data
[ -s "$PGDATA/PG_VERSION" ] && runuser -u postgres -- /usr/lib/postgresql/15/bin/pg_ctl stop -w -D "$PGDATA" -m fast
true
