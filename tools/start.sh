#!/usr/bin/env bash
# Starts the app in its host here: the game-server stand-in (stubs/server) first, where the HOST
# resource points, then the app under Robolectric (src/test/java/.../StartApp.java), and shows
# what the app showed and what the server received.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile
CP=$(mvn -q -B dependency:build-classpath -Dmdep.outputFile=/dev/stdout -Dmdep.includeArtifactIds=gson)
mkdir -p target
java -cp "$CP" stubs/server/GameServer.java > target/game-server.log 2>&1 &
SERVER=$!
trap 'kill $SERVER' EXIT
for _ in $(seq 50); do grep -q listening target/game-server.log && break; sleep 0.2; done
mvn -q -B surefire:test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
echo "== game server log =="
cat target/game-server.log
