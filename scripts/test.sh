#!/usr/bin/env bash
# Builds every module and runs the tests against a local PostgreSQL.
source "$(dirname "$0")/env.sh"
cd "$(dirname "$0")/.."
mvn -B -ntp verify "$@"
