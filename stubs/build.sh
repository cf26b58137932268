#!/bin/bash
# Builds the stand-ins that the app loads at run time: the per-title game hosts and the packer
# (JNI libraries, into $1) and the packer's assets pack/* (into $2/pack). $3 is the JDK's home,
# for the JNI headers. The build calls this in generate-sources, before aapt reads the assets.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
native=$1 assets=$2 jdk=$3
mkdir -p "$native" "$assets/pack"
cc=(gcc -shared -fPIC -O1 -I"$jdk/include" -I"$jdk/include/linux")

# The game host, one pair of libraries per title of Profile's table
for id in 040074A01BF12000 0400C3F00006E000 0400A3A01EE4C000; do
    "${cc[@]}" -DNX_TITLE="\"$id\"" -o "$native/libnxhost_$id.so" "$here/host/nxhost.c" -lpthread
    "${cc[@]}" -DNX_LAUNCH -o "$native/libnxlaunch_$id.so" "$here/host/nxhost.c"
done

# The packer: its library, and the assets PackNative unpacks
"${cc[@]}" -o "$native/libnxpack.so" "$here/packer/nxpack.c" -lpthread
cp "$here/packer/version.txt" "$assets/pack/version.txt"
rm -f "$assets/pack/python.zip" "$assets/pack/tools.zip"
(cd "$here/packer/python" && zip -qrX "$assets/pack/python.zip" .)
(cd "$here/packer/tools" && zip -qrX "$assets/pack/tools.zip" .)
