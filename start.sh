#!/usr/bin/env bash
# Starts the program: MariaDB on loopback with the schema loaded, then the web contexts in Jetty 9.4.
set -e
cd "$(dirname "$0")"
bash db/start.sh
# The streaming socket's secure connector reads OPENSSL_VAR/.keystore with the password KEYSTORE_PASSWORD.
ssl=${OPENSSL_VAR:-$(sed -n 's/^OPENSSL_VAR=//p' app/src/main/resources/epv.properties)}
pass=${KEYSTORE_PASSWORD:-$(sed -n 's/^KEYSTORE_PASSWORD=//p' app/src/main/resources/epv.properties)}
if [ ! -f "$ssl/.keystore" ]; then
  mkdir -p "$ssl"
  keytool -genkeypair -alias epv -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=localhost" \
    -keystore "$ssl/.keystore" -storepass "$pass" -keypass "$pass" >/dev/null
fi
export SR_HOME="${SR_HOME:-$PWD/stubs/sr}"
exec mvn -B -q -DskipTests package exec:java
