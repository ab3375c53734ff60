#!/usr/bin/env bash
# Builds the MIDlet, starts the score server stand-in and opens the JAD in MicroEmulator's window.
# The server stops when the emulator exits.
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/emulator.classpath
java stubs/ScoreServer.java &
server=$!
trap 'kill $server' EXIT
ALSA_CONFIG_PATH=stubs/asound.conf java -Djdk.net.hosts.file=stubs/hosts \
  -cp "$(cat target/emulator.classpath):emulator" org.microemu.app.Main --device bpgame/device.xml target/BPGame.jad
