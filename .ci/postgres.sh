#!/usr/bin/env bash
# Starts the local PostgreSQL cluster and gives it the databases the programs and tests use.
set -euo pipefail
ver=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$ver main" || pg_createcluster "$ver" main
pg_ctlcluster "$ver" main start 2>/dev/null || true
until pg_isready -q -h localhost; do sleep 1; done
su postgres -c "psql -q -c \"ALTER USER postgres PASSWORD 'postgres'\""
# the tests start from empty databases
for db in readability_test readability_insights_test; do
  su postgres -c "psql -q -c 'DROP DATABASE IF EXISTS $db WITH (FORCE)'"
done
for db in readability readability_insights readability_test readability_insights_test o11n; do
  su postgres -c "psql -tAc \"SELECT 1 FROM pg_database WHERE datname='$db'\"" | grep -q 1 \
    || su postgres -c "createdb $db"
done
