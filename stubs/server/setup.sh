#!/bin/sh
# Prepares the STAND-IN server (server.js) for a test run; idempotent. Usage: setup.sh <outdir>
# Writes into <outdir>: key.pem + cert.pem (self-signed, for the app's five host names),
# truststore.p12 (password "changeit", trusting cert.pem) and hosts (those names and this
# machine's hostname -> 127.0.0.1, for -Djdk.net.hosts.file). Installs node_modules if missing.
set -e
[ -n "$1" ] || { echo "usage: $0 <outdir>" >&2; exit 2; }
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1"
out=$(cd "$1" && pwd)
names="www.service.example www.lobbyhub.example pushhost.example updates.example www.chatroom-host.example"

[ -d "$here/node_modules" ] || (cd "$here" && npm ci --no-audit --no-fund)

if [ ! -s "$out/key.pem" ] || [ ! -s "$out/cert.pem" ]; then
  san=$(for n in $names; do printf 'DNS:%s,' "$n"; done)
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=stub.example" \
    -addext "subjectAltName=${san%,}" -keyout "$out/key.pem" -out "$out/cert.pem" 2>/dev/null
  rm -f "$out/truststore.p12"
fi

if [ ! -s "$out/truststore.p12" ]; then
  keytool -importcert -noprompt -alias stub -file "$out/cert.pem" \
    -keystore "$out/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null
fi

{ for n in $names $(hostname); do echo "127.0.0.1 $n"; done; } > "$out/hosts"
