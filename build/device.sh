#!/usr/bin/env bash
# The device stand-in (stubs/device/Phone.java): builds the project, then runs the app under
# Robolectric with the backend stand-in, reading commands from standard input (see README).
# An argument names a UI library example to start in place of the app.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/device.classpath -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
    -Djavax.net.ssl.trustStore=target/backend/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
    -Djavax.net.ssl.trustStoreType=PKCS12 \
    -cp "target/test-classes:target/classes:$(cat target/device.classpath)" device.Phone "$@"
