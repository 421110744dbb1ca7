#!/usr/bin/env bash
# The start: builds, starts the licence-server stand-in, and runs a script (examples/demo.txt by
# default) through ExampleHost, with the JVM's https.proxyHost and https.proxyPort pointing the
# licence url at the stand-in. Usage: examples/start.sh [script]
set -euo pipefail
cd "$(dirname "$0")/.."
script="${1:-examples/demo.txt}"
port="${LICENSE_SERVER_PORT:-18443}"
# builds and fetches what the run needs, running an empty script
mvn -q -B test -Dtest=ExampleHost -Dscript=/dev/null
java -cp target/classes drmtoken.LicenseServer "$port" &
server=$!
trap 'kill $server' EXIT
mvn -q -B -o test -Dtest=ExampleHost -Dscript="$script" -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort="$port"
