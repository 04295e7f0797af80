#!/usr/bin/env bash
# Builds the program and starts it on port 8080 against a local PostgreSQL.
source "$(dirname "$0")/env.sh"
cd "$(dirname "$0")/.."
mvn -B -ntp -q -DskipTests -pl rest -am package
exec java -jar rest/target/merchant-rest-0.1.0-SNAPSHOT.jar "$@"
