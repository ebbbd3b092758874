#!/usr/bin/env bash
# Makes the loopback PostgreSQL database ready: installs Debian's postgresql when no server
# binaries are found, creates the data folder, starts the server on 127.0.0.1:$PGPORT,
# creates the database and loads src/main/resources/schema.sql. Running it again is harmless.
#   bash scripts/db.sh          start (the default)
#   bash scripts/db.sh stop     stop the server
set -euo pipefail
cd "$(dirname "$0")/.."
PGPORT=${PGPORT:-54329}
PGDATA_DIR=${PGDATA_DIR:-/tmp/itom-pgdata-$PGPORT}
DB_NAME=${DB_NAME:-itomdb}

bindir=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1 || true)
if [ -z "$bindir" ] || [ ! -x "$bindir/postgres" ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
    bindir=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
fi

# The server refuses to run as root: it runs as the postgres user when this script is root.
as_owner() {
    if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi
}

if [ "${1:-start}" = stop ]; then
    if [ -f "$PGDATA_DIR/postmaster.pid" ]; then as_owner "$bindir/pg_ctl" -D "$PGDATA_DIR" -m fast stop; fi
    exit 0
fi

if [ ! -f "$PGDATA_DIR/PG_VERSION" ]; then
    mkdir -p "$PGDATA_DIR"
    if [ "$(id -u)" = 0 ]; then chown postgres:postgres "$PGDATA_DIR"; fi
    chmod 700 "$PGDATA_DIR"
    as_owner "$bindir/initdb" -D "$PGDATA_DIR" -U postgres --auth=trust -E UTF8 >/dev/null
fi
if ! as_owner "$bindir/pg_ctl" -D "$PGDATA_DIR" status >/dev/null 2>&1; then
    as_owner "$bindir/pg_ctl" -D "$PGDATA_DIR" -w -l "$PGDATA_DIR/server.log" \
        -o "-p $PGPORT -c listen_addresses=127.0.0.1 -k $PGDATA_DIR" start >/dev/null
fi

psql_() { PGOPTIONS="-c client_min_messages=warning" "$bindir/psql" -h 127.0.0.1 -p "$PGPORT" -U postgres -v ON_ERROR_STOP=1 -q "$@"; }
if [ -z "$(psql_ -d postgres -tAc "SELECT 1 FROM pg_database WHERE datname = '$DB_NAME'")" ]; then
    psql_ -d postgres -c "CREATE DATABASE $DB_NAME"
fi
psql_ -d "$DB_NAME" -f src/main/resources/schema.sql
echo "PostgreSQL ready: jdbc:postgresql://127.0.0.1:$PGPORT/$DB_NAME"
