#!/usr/bin/env bash
# Lays out what the app module compiles (run from the repository's root by build/android/pom.xml):
#  1. unpacks each AAR under target/aar and rewrites a copy of its res/ so Debian's aapt can link it;
#  2. links the app's and the libraries' resources into target/resources.ap_ and writes the R classes
#     of top.ralravex.script and of every library package to target/generated-sources/r;
#  3. copies src/main/java to target/src, less the files that build/left-out.txt names.
set -euo pipefail
aar=target/aar
for f in "$aar"/*.aar; do
  d="${f%.aar}"
  if [ ! -f "$d/.unpacked" ] || [ "$f" -nt "$d/.unpacked" ]; then
    rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$f" -d "$d"
    [ -d "$d/res" ] && python3 build/aar_res.py "$d/res" "$d/res-aapt"
    touch "$d/.unpacked"
  fi
done

res_args=(-S src/main/res)
packages=()
for d in "$aar"/*/; do
  d="${d%/}"
  [ -d "$d/res-aapt" ] || continue
  res_args+=(-S "$d/res-aapt")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
gen=target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
[ -d src/main/assets ] && res_args+=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  --extra-packages "$extra" -F target/resources.ap_
# androidx.core reads this field, which aapt v1 can't make: it has the value of ColorStateListItem_lStar.
core_r="$gen/androidx/core/R.java"
if [ -f "$core_r" ] && ! grep -q ColorStateListItem_android_lStar "$core_r"; then
  sed -i 's/\(public static int ColorStateListItem_lStar = \([0-9]*\);\)/\1 public static int ColorStateListItem_android_lStar = \2;/' "$core_r"
fi

# OpenCVLoader loads libopencv_java4: the JVM finds it in target/natives (java.library.path).
case "$(uname -m)" in aarch64|arm64) arch=ARMv8 ;; *) arch=x86_64 ;; esac
if [ ! -f target/natives/libopencv_java4.so ]; then
  mkdir -p target/natives
  unzip -p "$aar/opencv.jar" "nu/pattern/opencv/linux/$arch/libopencv_java490.so" > target/natives/libopencv_java4.so
fi

# The packaged kind's assets: its own config (an applicationId of its own, which ScriptFiles.isProVersion
# reads) and the example project as the packaged project under js/, linked into target/packaged.ap_.
# build/start.sh and the tests use it.
rm -rf target/packaged-assets && cp -r src/main/assets target/packaged-assets && cp -r src/main/assets/example target/packaged-assets/js
sed -i 's/^applicationId=.*/applicationId=top.ralravex.script.packaged/' target/packaged-assets/config.properties
python3 - <<'PY'
import os, zipfile
with zipfile.ZipFile("target/resources.ap_") as src, zipfile.ZipFile("target/packaged.ap_", "w") as out:
    for item in src.infolist():
        if not item.filename.startswith("assets/"):
            out.writestr(item, src.read(item))
    for root, _, files in os.walk("target/packaged-assets"):
        for f in files:
            path = os.path.join(root, f)
            out.write(path, "assets/" + os.path.relpath(path, "target/packaged-assets"))
PY

rm -rf target/src && cp -r src/main/java target/src
sed -e 's/#.*//' build/left-out.txt | while read -r f; do [ -z "$f" ] || rm -f "target/src/$f"; done
