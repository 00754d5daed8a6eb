#!/usr/bin/env bash
# The start command: builds the app, then starts it under Robolectric as Android's launcher does and
# reads commands from standard input (README, "Start"). JAVA_OPTS passes settings (-D...) to the app.
# Usage: bash build/start.sh [pro|packaged] [key=value,...] [boot]   (boot: start as after a device boot)
set -euo pipefail
cd "$(dirname "$0")/.."
boot=false; args=()
for a in "$@"; do if [ "$a" = boot ]; then boot=true; else args+=("$a"); fi; done
mvn -B -q -f build/pom.xml test-compile </dev/null >&2
[ target/test.classpath -nt pom.xml ] || mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test.classpath </dev/null >&2
exec java ${JAVA_OPTS:-} -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/natives -Dkind="${args[0]:-pro}" -Dextras="${args[1]:-}" -Dboot=$boot \
  -cp "target/test-classes:target/classes:target/aar/monitor/classes.jar:$(cat target/test.classpath)" \
  top.ralravex.script.start.StartApp
