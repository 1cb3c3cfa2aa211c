#!/usr/bin/env bash
# Builds and runs every test inside a loopback-only network namespace (see README).
set -euo pipefail
cd "$(dirname "$0")"

# 1. Online: fetch what Maven and the database need.
# (go-offline 3.6.1 resolves each dependency on its own, ignoring the pom's exclusions, and fails on
# aqapi's optional ojdbc8 under a groupId no registry serves; resolve-plugins + resolve do the same work.)
D=org.apache.maven.plugins:maven-dependency-plugin:3.6.1
mvn -B -q $D:resolve-plugins $D:resolve
mvn -B -q $D:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.2.5
mvn -B -q $D:get -Dartifact=org.glassfish.mq:mq-distribution:5.1.1-b02:zip
bash stubs/postgres.sh install

# 2. Offline, with loopback only: PostgreSQL in its own data folder, then the build and tests.
exec unshare --net --fork bash -c '
  ip link set lo up && bash stubs/postgres.sh start target/pgdata || exit 1
  status=0
  mvn -o -B verify || status=$?
  bash stubs/postgres.sh stop target/pgdata
  exit $status'
