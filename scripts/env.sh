# Sourced by the other scripts: selects Temurin's JDK 25 and makes sure PostgreSQL runs with the
# merchant database and user.
set -euo pipefail
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* 2>/dev/null | head -1)
[ -n "$JAVA_HOME" ] || { echo "Temurin JDK 25 not found under /usr/lib/jvm" >&2; exit 1; }
export JAVA_HOME PATH="$JAVA_HOME/bin:$PATH"

if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update -q && apt-get install -y -q postgresql
fi
if [ -z "$(pg_lsclusters -h)" ]; then
    pg_createcluster "$(ls /usr/lib/postgresql | sort -V | tail -1)" main
fi
read -r pg_version pg_cluster pg_port _ < <(pg_lsclusters -h | head -1)
pg_ctlcluster "$pg_version" "$pg_cluster" status >/dev/null || pg_ctlcluster "$pg_version" "$pg_cluster" start
psql_admin() { su postgres -c "psql -p $pg_port -v ON_ERROR_STOP=1 -qtAc \"$1\""; }
[ "$(psql_admin "SELECT 1 FROM pg_roles WHERE rolname = 'merchant'")" = 1 ] \
    || psql_admin "CREATE ROLE merchant LOGIN PASSWORD 'merchant'"
[ "$(psql_admin "SELECT 1 FROM pg_database WHERE datname = 'merchant'")" = 1 ] \
    || psql_admin "CREATE DATABASE merchant OWNER merchant"
export SPRING_DATASOURCE_URL="jdbc:postgresql://localhost:$pg_port/merchant"
