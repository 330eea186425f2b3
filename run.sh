#!/usr/bin/env bash
# Starts the stand-in server (stubs/) and the MIDlet's JAD in MicroEmulator's window, with RMS kept
# in files (~/.microemulator). Under Xvfb when there is no display. Build first: mvn -B verify
set -eu
cd "$(dirname "$0")"
java stubs/StandInServer.java 8080 stubs/accounts.txt &
server=$!
trap 'kill $server' EXIT
emulator=(java -cp "target/emulator/*" org.microemu.app.Main --rms file target/velletia.jad)
if [ -n "${DISPLAY:-}" ]; then "${emulator[@]}"; else xvfb-run -a -s "-screen 0 800x700x24" "${emulator[@]}"; fi
