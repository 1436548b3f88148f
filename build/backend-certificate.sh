#!/usr/bin/env bash
# Makes the backend stand-in's TLS certificate for 127.0.0.1 (target/backend/server.p12) and a trust
# store that holds only that certificate (target/backend/truststore.p12), which the runs trust.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target/backend
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/server.cer"
keytool -genkeypair -noprompt -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=127.0.0.1" -ext "SAN=ip:127.0.0.1,dns:localhost" \
    -storetype PKCS12 -keystore "$dir/server.p12" -storepass changeit
keytool -exportcert -alias backend -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.cer"
keytool -importcert -noprompt -alias backend -file "$dir/server.cer" \
    -storetype PKCS12 -keystore "$dir/truststore.p12" -storepass changeit
