#!/usr/bin/env bash
# Starts PostgreSQL (Debian's package, installed if missing) and makes the database `edb` owned by
# the role `edb`; prints the JDBC URL to pass as -rdb-url.
set -euo pipefail
if ! command -v pg_lsclusters >/dev/null 2>&1; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
if [ -z "$(pg_lsclusters -h)" ]; then
  pg_createcluster "$(ls /usr/lib/postgresql | sort -n | tail -1)" main >/dev/null
fi
read -r ver name port status _ <<< "$(pg_lsclusters -h | head -1)"
[ "$status" = online ] || pg_ctlcluster "$ver" "$name" start
sql() { su postgres -c "psql -p $port -qtAc \"$1\""; }
[ "$(sql "SELECT 1 FROM pg_roles WHERE rolname='edb'")" = 1 ] || sql "CREATE ROLE edb LOGIN PASSWORD 'edb'"
[ "$(sql "SELECT 1 FROM pg_database WHERE datname='edb'")" = 1 ] || su postgres -c "createdb -p $port -O edb edb"
echo "jdbc:postgresql://localhost:$port/edb?user=edb&password=edb"
