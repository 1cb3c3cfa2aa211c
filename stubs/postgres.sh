#!/usr/bin/env bash
# Stands in for the gateway's Oracle database server: a PostgreSQL of its own on 127.0.0.1:5432 with the
# database smppgate (role smppgate, password smppgate) loaded from src/main/sql/smppgate.sql.
# Usage: postgres.sh install | start [DATADIR] | stop [DATADIR]   (DATADIR defaults to /var/tmp/smppgate-pg)
# Run as root. The unix socket lives in DATADIR, so a server already running on this machine is left alone.
set -euo pipefail
data=$(realpath -m "${2:-/var/tmp/smppgate-pg}")
cd "$(dirname "$0")/.."
bin() { ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1; }
pg() { runuser -u postgres -- "$(bin)/$1" "${@:2}"; }

case "${1:-}" in
install)
  if [ -z "$(bin)" ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
  fi ;;
start)
  if [ ! -f "$data/PG_VERSION" ]; then
    mkdir -p "$data"
    chown postgres: "$data"
    pg initdb -D "$data" -U postgres --auth-local=trust --auth-host=scram-sha-256 >/dev/null
  fi
  pg pg_ctl -D "$data" status >/dev/null || pg pg_ctl -D "$data" -l "$data/server.log" -w -t 60 \
    -o "-c listen_addresses=127.0.0.1 -c port=5432 -c unix_socket_directories='$data'" start
  pg psql -h "$data" -U postgres -q -v ON_ERROR_STOP=1 <<'EOF'
SELECT 'CREATE ROLE smppgate LOGIN' WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'smppgate') \gexec
ALTER ROLE smppgate PASSWORD 'smppgate';
SELECT 'CREATE DATABASE smppgate OWNER smppgate' WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'smppgate') \gexec
EOF
  PGPASSWORD=smppgate PGOPTIONS="-c client_min_messages=warning" \
    "$(bin)/psql" -h 127.0.0.1 -p 5432 -U smppgate -d smppgate -q -v ON_ERROR_STOP=1 \
    -f src/main/sql/smppgate.sql ;;
stop)
  pg pg_ctl -D "$data" -w -m fast stop ;;
*)
  echo "usage: $0 install | start [DATADIR] | stop [DATADIR]" >&2
  exit 2 ;;
esac
