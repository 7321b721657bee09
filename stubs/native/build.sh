#!/usr/bin/env bash
# Builds each folder stubs/native/NAME into OUT/libNAME.so. A folder's optional file `libs`
# lists the pkg-config packages (or plain linker flags prefixed with -) that it links against.
# A folder holding *.cc files (C++) is compiled with g++. A library is rebuilt when a file of its
# folder (or this script) is newer than it.
set -e
shopt -s nullglob
out=$1; jdk=$2
[ -d "$jdk/include" ] || jdk=$(dirname "$jdk")
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"
for dir in "$here"/*/; do
    name=$(basename "$dir")
    lib="$out/lib$name.so"
    srcs=$(ls "$dir"*.c "$dir"*.cc)
    cc=gcc; [ -n "$(ls "$dir" | grep '\.cc$')" ] && cc=g++
    newer=$(find "$dir" "$here/build.sh" -newer "$lib" 2>/dev/null | head -n1)
    [ -f "$lib" ] && [ -z "$newer" ] && continue
    flags=""; pkgs=""
    if [ -f "$dir/libs" ]; then
        for w in $(cat "$dir/libs"); do
            case "$w" in -*) flags="$flags $w";; *) pkgs="$pkgs $w";; esac
        done
    fi
    [ -n "$pkgs" ] && flags="$(pkg-config --cflags --libs $pkgs) $flags"
    echo "native: $lib"
    $cc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$lib" $srcs $flags -lpthread
done
