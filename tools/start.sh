#!/usr/bin/env bash
# Starts the program: the local Parse Server, then the map screen under Robolectric (the launcher
# in tools/start), which saves a screenshot to target/epathmap.png; stops the server after.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/parse-server/parse-services.sh start
trap 'bash stubs/parse-server/parse-services.sh stop' EXIT
mvn -B -ntp -q test -Pstart -Dtest=StartMap -Dsurefire.failIfNoSpecifiedTests=false
