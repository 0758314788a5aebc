#!/usr/bin/env bash
# Builds libffaudio.so (src/main/cpp) against Debian's FFmpeg into target/native, with FFmpeg's
# libraries also under the names the release gives them (FfAudio loads those first).
# usage: ffaudio.sh <JAVA_HOME>
set -euo pipefail
OUT=target/native
LIBS="libavformat libavcodec libswresample libavutil"
pkg-config --exists $LIBS || { echo "need: apt-get install libavformat-dev libavcodec-dev libswresample-dev libavutil-dev pkg-config" >&2; exit 1; }
mkdir -p "$OUT"
gcc -O2 -shared -fPIC -Wall -I"$1/include" -I"$1/include/linux" src/main/cpp/ffaudio.c \
  $(pkg-config --cflags --libs $LIBS) -o "$OUT/libffaudio.so"
for pair in dacvut:libavutil dacswresmp:libswresample dacavc2:libavcodec dacafmts:libavformat; do
  ln -sf "$(pkg-config --variable=libdir "${pair#*:}")/${pair#*:}.so" "$OUT/lib${pair%%:*}.so"
done
