#!/usr/bin/env bash
# Starts the gateway stand-in on localhost:8080 and the MIDlet in MicroEmulator's window.
# The stand-in stops when the window closes. Build first with: mvn -B verify
set -euo pipefail
cd "$(dirname "$0")"
CP="target/auction-client-1.0.jar:target/lib/*"
java -cp "$CP" server.GatewayServer 8080 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
java -cp "$CP" org.microemu.app.Main --resizableDevice 240 320 --appclassloader system --quit \
    de.ixmevo.EbayMain --propertiesjad ebay.jad
