#!/usr/bin/env bash
# Builds and starts the stand-ins for the Bottin directory (8085), the customer-wallet service
# (8082), the Stripe Connect adapter (8086) and a Nostr relay (7447), on loopback.
set -euo pipefail
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* 2>/dev/null | head -1)
export JAVA_HOME PATH="$JAVA_HOME/bin:$PATH"
cd "$(dirname "$0")/.."
mvn -B -ntp -q -DskipTests -pl stubs/servers -am install
exec java -jar stubs/servers/target/merchant-stub-servers-0.1.0-SNAPSHOT-exec.jar
