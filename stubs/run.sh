#!/usr/bin/env bash
# The start: builds, then runs the camera stand-in and the page stand-in against it.
# Options go to the page (see stubs/browser/org/prinero/camera/stubs/Page.java); CAMERA_OPTS to the camera.
set -eu
cd "$(dirname "$0")/.."
mvn -q -B package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath -Dmdep.includeScope=runtime
CP=target/classes:$(cat target/classpath)
export ALSA_CONFIG_PATH=/usr/share/alsa/alsa.conf:$PWD/stubs/alsa/asound.conf
PORT=${CAMERA_PORT:-8080}
java -cp "$CP" org.prinero.camera.stubs.Camera --port "$PORT" ${CAMERA_OPTS:-} &
CAMERA=$!
trap 'kill $CAMERA' EXIT
sleep 1
java --limit-modules java.se -cp "$CP" org.prinero.camera.stubs.Page --port "$PORT" "$@"
