#!/bin/sh
# Starts the app with its stand-ins: stubs/run.sh [activity] [seconds]
# activity: chargingpole (default), testUI or com.pelledor.lib.cmdline.MainActivity
set -e
cd "$(dirname "$0")/.."
ACTIVITY=${1:-chargingpole}
SECONDS_TO_RUN=${2:-240}
RUN="$PWD/run"
export PATH="$PWD/stubs/bin:$PATH" STUB_RUN="$RUN"
# the tablet's ping and SD card
[ -e /system/bin/ping ] || { mkdir -p /system/bin; ln -s "$(command -v ping)" /system/bin/ping; }
mkdir -p /storage/D089-DE3A "$RUN/update"
mvn -q -B process-test-classes dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp stubs/data/update/* "$RUN/update/"
cp target/resources.ap_ "$RUN/update/chargingpole.apk"
CP="target/test-classes:target/classes:$(cat target/classpath.txt)"
java -Djdk.net.hosts.file=stubs/hosts -cp "$CP" stubs.StationServer stubs/data/server.txt "$RUN/update" "$RUN" > "$RUN/server.log" 2>&1 &
SERVER=$!
java -cp "$CP" stubs.PoleStub stubs/data/poles.txt > "$RUN/poles.log" 2>&1 &
POLES=$!
trap 'kill $SERVER $POLES 2>/dev/null' EXIT
sleep 2
mvn -q -B surefire:test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false \
    -Dstub.run="$RUN" -Drun.activity="$ACTIVITY" -Drun.seconds="$SECONDS_TO_RUN"
echo "screen: run/screen.png"
# only chargingpole keeps a device log
LOG=$(ls -t "$RUN"/sdcard/chargingpole/devicelog/*.txt 2>/dev/null | head -n 1)
[ -z "$LOG" ] || { echo "device log:"; tail -n 20 "$LOG"; }
