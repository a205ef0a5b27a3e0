#!/bin/bash
# Starts the backends' stand-ins on this machine: PostgreSQL with PostGIS (a fresh cluster) for
# Parse Server, then stubs/server (Parse Server, the skates API, the route pictures, the Facebook
# stand-in). Writes into stubs/run: the hosts file and trust store that point the app's JVM at
# them (see pom.xml), the logs, the mails and the process ids that stubs/stop.sh stops.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
run=$root/stubs/run
pgdata=/tmp/rocketskates-stubs-pg-$(echo "$root" | md5sum | cut -c1-8)
pgport=${PGPORT:-54329}
pgbin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
mkdir -p "$run"
"$root/stubs/stop.sh" >/dev/null 2>&1 || true

[ -d "$root/stubs/server/node_modules" ] || (cd "$root/stubs/server" && npm ci --no-audit --no-fund >/dev/null)

rm -rf "$pgdata" "$run/mail" "$run/files"
mkdir -p "$pgdata" && chown postgres "$pgdata"
runuser -u postgres -- "$pgbin/initdb" -D "$pgdata" -A trust -U postgres >/dev/null
runuser -u postgres -- "$pgbin/pg_ctl" -D "$pgdata" -l "$pgdata/log" -w \
  -o "-p $pgport -k /tmp -c listen_addresses=localhost" start >/dev/null
head -1 "$pgdata/postmaster.pid" > "$run/postgres.pid"
runuser -u postgres -- "$pgbin/createdb" -h localhost -p "$pgport" rocketskates

hosts="api.skates.example api.skateapp.example graph.facebook.com"
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=api.skates.example" \
  -addext "subjectAltName=$(echo $hosts | sed 's/\([^ ]*\)/DNS:\1/g; s/ /,/g')" \
  -keyout "$run/key.pem" -out "$run/cert.pem" 2>/dev/null
rm -f "$run/truststore.p12"
keytool -importcert -noprompt -alias stubs -file "$run/cert.pem" -keystore "$run/truststore.p12" \
  -storetype PKCS12 -storepass changeit >/dev/null 2>&1
echo "127.0.0.1 localhost $hosts api.openweathermap.org" > "$run/hosts"

cd "$run"
DATABASE_URI="postgres://postgres@localhost:$pgport/rocketskates" RUN_DIR="$run" \
  CERT="$run/cert.pem" KEY="$run/key.pem" node "$root/stubs/server/server.js" > "$run/server.log" 2>&1 &
echo $! > "$run/server.pid"
for i in $(seq 60); do
  grep -q "stand-ins ready" "$run/server.log" && { echo "stand-ins started (logs in $run)"; exit 0; }
  kill -0 "$(cat "$run/server.pid")" 2>/dev/null || break
  sleep 1
done
cat "$run/server.log"
echo "stand-ins failed to start" >&2
exit 1
