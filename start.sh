#!/usr/bin/env bash
# Starts the program: MariaDB on loopback with the schema loaded, then the web contexts in Jetty 9.4.
set -e
cd "$(dirname "$0")"
bash db/start.sh
export SR_HOME="${SR_HOME:-$PWD/stubs/sr}"
exec mvn -B -q -DskipTests package exec:java
