#!/bin/sh
# Builds the MIDlet and starts it in MicroEmulator's window (see README.md).
# The phone's roots are the folders in phone/.microemulator/filesystem; the record store is kept
# in files beside them, so the settings survive a restart. First the stand-in Bluetooth device
# starts in its own JVM: it hosts the emulated radio on this machine and serves the folder device/.
# "./start.sh siemens" runs the MIDlet as on a phone without JSR-75: MicroEmulator without
# microemu-jsr-75, with the Siemens file API's stand-ins from stubs/.
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
mkdir -p phone/.microemulator/filesystem/c phone/.microemulator/filesystem/e device
L=target/lib
HOST=$L/microemu-javase-swing-2.0.4.jar:$L/microemu-javase-2.0.4.jar:$L/microemu-midp-2.0.4.jar:$L/microemu-cldc-2.0.4.jar:$L/asm-3.1.jar
BT=$L/bluecove-2.1.0.jar:$L/bluecove-emu-2.1.0.jar
java -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistry=true -Dbluecove.emu.rmiRegistryHost=localhost \
    -cp "target/stubs:$BT" remote.FolderDevice device &
trap "kill $!" EXIT
sleep 2
if [ "$1" = siemens ]; then
    FILES="target/stubs"
else
    FILES="$L/microemu-jsr-75-2.0.4.jar"
    IMPL="--impl org.microemu.cldc.file.FileSystem"
fi
java -Duser.home="$PWD/phone" -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost \
    -cp "$HOST:$FILES:$BT" org.microemu.app.Main --rms file $IMPL \
    --appclasspath target/Manager.jar Manager.Manager
