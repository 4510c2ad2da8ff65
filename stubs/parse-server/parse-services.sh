#!/usr/bin/env bash
# The EpathMap backend for tests and the start command: a throwaway PostgreSQL cluster and a
# local Parse Server (npm package, configured for the old Android SDK) on 127.0.0.1:1337/parse.
# The app id and client key are the ones in the app's string resources.
#   parse-services.sh install   apt packages (postgresql-15, postgis) + npm ci
#   parse-services.sh start     initdb (if needed), start PG, start Parse Server, wait for /parse/health
#   parse-services.sh stop      stop Parse Server and PostgreSQL by the pids recorded in $RUN_DIR
#   parse-services.sh clean     stop + delete $RUN_DIR (DB cluster, uploaded files, logs)
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
SERVER_DIR="$HERE"                        # package.json + package-lock.json live here
RUN_DIR="${PARSE_RUN_DIR:-$HERE/run}"      # all runtime state (pgdata, files, logs, pids)
PG_BIN="${PG_BIN:-/usr/lib/postgresql/15/bin}"
PARSE_PORT="${PARSE_PORT:-1337}"
STRINGS="$HERE/../../src/main/res/values/strings.xml"
APP_ID="$(sed -n 's:.*name="epath_parse_app_id">\(.*\)</string>.*:\1:p' "$STRINGS")"
CLIENT_KEY="$(sed -n 's:.*name="epath_parse_client_key">\(.*\)</string>.*:\1:p' "$STRINGS")"
MASTER_KEY="${PARSE_MASTER_KEY:-epathMasterKey}"

log() { echo "[parse-services] $*" >&2; }

free_port() { node -e 'const s=require("net").createServer();s.listen(0,"127.0.0.1",()=>{console.log(s.address().port);s.close()})'; }

do_install() {
  local need=()
  [ -x "$PG_BIN/initdb" ] || need+=(postgresql-15)
  [ -f /usr/share/postgresql/15/extension/postgis.control ] || need+=(postgresql-15-postgis-3)
  if [ ${#need[@]} -gt 0 ]; then
    log "apt-get install ${need[*]}"
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q --no-install-recommends "${need[@]}"
  fi
  if [ ! -d "$SERVER_DIR/node_modules/parse-server" ]; then
    log "npm ci in $SERVER_DIR"
    (cd "$SERVER_DIR" && npm ci --ignore-scripts --no-audit --no-fund --loglevel=error)
  fi
}

pid_alive() { [ -f "$1" ] && kill -0 "$(head -1 "$1")" 2>/dev/null; }

start_pg() {
  local pgdata="$RUN_DIR/pgdata"
  mkdir -p "$RUN_DIR"
  if [ ! -f "$pgdata/PG_VERSION" ]; then
    # initdb refuses to run as root: run the server as the 'postgres' OS user
    install -d -o postgres -g postgres -m 700 "$pgdata"
    runuser -u postgres -- "$PG_BIN/initdb" -D "$pgdata" -U postgres -A trust -E UTF8 --locale=C.UTF-8 >"$RUN_DIR/initdb.log"
  fi
  install -d -o postgres -g postgres "$RUN_DIR/pgsock"
  touch "$RUN_DIR/postgres.log" && chown postgres:postgres "$RUN_DIR/postgres.log"
  local port; port="$(free_port)"
  echo "$port" >"$RUN_DIR/pg.port"
  runuser -u postgres -- "$PG_BIN/pg_ctl" -D "$pgdata" -l "$RUN_DIR/postgres.log" -w -t 60 start \
    -o "-c listen_addresses=127.0.0.1 -p $port -c unix_socket_directories=$RUN_DIR/pgsock -c fsync=off" >/dev/null
  head -1 "$pgdata/postmaster.pid" >"$RUN_DIR/pg.pid"
  local psql=("$PG_BIN/psql" -h 127.0.0.1 -p "$port" -U postgres -v ON_ERROR_STOP=1 -qAt)
  if [ "$("${psql[@]}" -d postgres -c "select 1 from pg_database where datname='parse'")" != 1 ]; then
    "${psql[@]}" -d postgres -c "create role parse login password 'parse'" -c "create database parse owner parse"
    "${psql[@]}" -d parse -c "create extension if not exists postgis"   # needs superuser
  fi
  log "PostgreSQL pid $(cat "$RUN_DIR/pg.pid") on 127.0.0.1:$port"
}

start_parse() {
  local port; port="$(cat "$RUN_DIR/pg.port")"
  local url="http://127.0.0.1:$PARSE_PORT/parse"
  # refuse to start if something already listens there (the health wait would pass against it)
  if curl -s -o /dev/null "http://127.0.0.1:$PARSE_PORT/"; then log "port $PARSE_PORT is already in use"; return 1; fi
  cat >"$RUN_DIR/parse-config.json" <<EOF
{
  "appId": "$APP_ID",
  "clientKey": "$CLIENT_KEY",
  "masterKey": "$MASTER_KEY",
  "databaseURI": "postgres://parse:parse@127.0.0.1:$port/parse",
  "host": "127.0.0.1",
  "port": $PARSE_PORT,
  "mountPath": "/parse",
  "serverURL": "$url",
  "publicServerURL": "$url",
  "allowClientClassCreation": true,
  "fileUpload": { "enableForPublic": true, "enableForAnonymousUser": true, "enableForAuthenticatedUser": true,
                  "allowedFileUrlDomains": ["127.0.0.1", "localhost"] },
  "filesAdapter": { "module": "@parse/fs-files-adapter", "options": { "filesSubDirectory": "$APP_ID" } },
  "logsFolder": "$RUN_DIR/logs",
  "logLevel": "${PARSE_LOG_LEVEL:-info}"
}
EOF
  # cwd = RUN_DIR: the fs files adapter writes to ./files/<filesSubDirectory>
  (cd "$RUN_DIR" && exec nohup node "$SERVER_DIR/node_modules/parse-server/bin/parse-server" "$RUN_DIR/parse-config.json" \
      >"$RUN_DIR/parse-server.log" 2>&1 </dev/null) &
  echo $! >"$RUN_DIR/parse.pid"
  local deadline=$((SECONDS + ${PARSE_START_TIMEOUT:-90}))
  until curl -fsS "$url/health" >/dev/null 2>&1; do
    if ! pid_alive "$RUN_DIR/parse.pid"; then log "Parse Server died:"; tail -50 "$RUN_DIR/parse-server.log" >&2; return 1; fi
    if [ $SECONDS -ge $deadline ]; then log "Parse Server not healthy in time:"; tail -50 "$RUN_DIR/parse-server.log" >&2; return 1; fi
    sleep 0.3
  done
  log "Parse Server pid $(cat "$RUN_DIR/parse.pid") healthy at $url ($(curl -fsS "$url/health"))"
}

stop_pid() { # pidfile signal name
  local f="$1" sig="$2" name="$3"
  if pid_alive "$f"; then
    local pid; pid="$(head -1 "$f")"
    kill "-$sig" "$pid"
    for _ in $(seq 1 100); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    local how="SIG$sig"
    if kill -0 "$pid" 2>/dev/null; then kill -KILL "$pid" 2>/dev/null || true; how="SIGKILL after 10s"; fi
    log "stopped $name (pid $pid, $how)"
  fi
  rm -f "$f"
}

do_stop() {
  stop_pid "$RUN_DIR/parse.pid" TERM "Parse Server"
  stop_pid "$RUN_DIR/pg.pid" INT "PostgreSQL"   # SIGINT = fast shutdown
}

case "${1:-}" in
  install) do_install ;;
  start)   if pid_alive "$RUN_DIR/pg.pid" || pid_alive "$RUN_DIR/parse.pid"; then log "already running (run stop first)"; exit 1; fi
           do_install; start_pg; start_parse ;;
  stop)    do_stop ;;
  clean)   do_stop; rm -rf "$RUN_DIR" ;;
  *) echo "usage: $0 install|start|stop|clean" >&2; exit 2 ;;
esac
