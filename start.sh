#!/usr/bin/env bash
# Starts the app under Robolectric with the stand-in server, reading commands from stdin (see README).
# Extra JVM flags may be given as arguments, e.g. -Dapp.qualifiers=sw720dp-land or "-Dapp.commands=click,subscribeFor".
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/start-classpath.txt >&2
opens="--add-opens java.base/java.io=ALL-UNNAMED --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.lang.ref=ALL-UNNAMED"
standin="-Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/tls/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit -Dsun.net.client.defaultConnectTimeout=5000 -Dsun.net.client.defaultReadTimeout=20000"
exec java -Drobolectric.usePreinstrumentedJars=false $opens $standin "$@" \
  -cp "target/test-classes:target/classes:$(cat target/start-classpath.txt)" com.torritra.launch.Main
