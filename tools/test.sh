#!/usr/bin/env bash
# Builds the project and runs all tests on a clean checkout: installs the Debian packages the
# build needs when they are missing, starts the local Parse Server (stubs/parse-server) that the
# tests talk to, runs mvn test and stops the server again.
set -euo pipefail
cd "$(dirname "$0")/.."
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v unzip >/dev/null || need+=(unzip)
[ -x /usr/lib/postgresql/15/bin/initdb ] || need+=(postgresql-15)
[ -f /usr/share/postgresql/15/extension/postgis.control ] || need+=(postgresql-15-postgis-3)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q --no-install-recommends "${need[@]}"
fi
bash stubs/parse-server/parse-services.sh start
trap 'bash stubs/parse-server/parse-services.sh stop' EXIT
mvn -B -ntp test
