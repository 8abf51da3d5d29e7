#!/usr/bin/env bash
# Remakes the stand-in server's self-signed certificate (server.p12, key and certificate) and the trust store
# that the app's JVMs use (trust.p12, -Djavax.net.ssl.trustStore), password "changeit". Every host name in
# ../hosts becomes a dns: SAN, so any of them can be called over https.
set -euo pipefail
cd "$(dirname "$0")"
san=$(grep -v '^#' ../hosts | awk '{for (i = 2; i <= NF; i++) print "dns:" $i}' | sort -u | paste -sd, -)
rm -f server.p12 trust.p12 standin.pem
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=Stand-in server, O=Stand-in, C=US" -ext "SAN=$san,ip:127.0.0.1" \
  -keystore server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias standin -keystore server.p12 -storepass changeit -file standin.pem
keytool -importcert -noprompt -alias standin -file standin.pem -keystore trust.p12 -storetype PKCS12 -storepass changeit
rm -f standin.pem
