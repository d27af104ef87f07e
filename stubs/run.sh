#!/usr/bin/env bash
# The start: builds, then runs the camera stand-in and the page stand-in against it.
# Options go to the page (see stubs/browser/org/prinero/camera/stubs/Page.java); CAMERA_OPTS to the camera.
set -eu
cd "$(dirname "$0")/.."
mvn -q -B package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath -Dmdep.includeScope=runtime </dev/null
CP=target/classes:$(cat target/classpath)
export ALSA_CONFIG_PATH=/usr/share/alsa/alsa.conf:$PWD/stubs/alsa/asound.conf
# the microphone's file must be there when Java Sound first looks at the lines: a 440 Hz tone unless given
export MIC_FILE=${MIC_FILE:-/tmp/mic.raw}
[ -f "$MIC_FILE" ] || ffmpeg -v error -f lavfi -i sine=frequency=440:duration=30 -ar 8000 -f s16le "$MIC_FILE"
PORT=${CAMERA_PORT:-8080}
HTTPS_PORT=${CAMERA_HTTPS_PORT:-8443}
# the camera's self-signed certificate, and the page's trust in it (as a user accepts a camera's certificate)
if [ ! -f target/camera.p12 ]; then
    keytool -genkeypair -alias camera -keyalg RSA -dname CN=localhost -ext san=dns:localhost,ip:127.0.0.1 \
        -validity 3650 -storetype PKCS12 -keystore target/camera.p12 -storepass changeit
    keytool -exportcert -alias camera -keystore target/camera.p12 -storepass changeit -file target/camera.cer
    keytool -importcert -noprompt -alias camera -file target/camera.cer -storetype PKCS12 \
        -keystore target/trust.p12 -storepass changeit
fi
java -cp "$CP" org.prinero.camera.stubs.Camera --port "$PORT" --https-port "$HTTPS_PORT" \
    --keystore target/camera.p12 --storepass changeit ${CAMERA_OPTS:-} &
CAMERA=$!
trap 'kill $CAMERA' EXIT
sleep 1
java --limit-modules java.se -Djavax.net.ssl.trustStore=target/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit \
    -cp "$CP" org.prinero.camera.stubs.Page --port "$PORT" "$@"
