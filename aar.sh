#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (their classes into target/classes) and makes
# R with Debian's aapt from src/main/res, the manifest and each AAR's res/ folder.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p "$t/classes" "$t/generated-sources/r"
res=(-S src/main/res)
pacchetti=()
for aar in "$t"/aar/*.aar; do
  d="$t/aar-x/$(basename "$aar" .aar)"
  rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  [[ -f $d/classes.jar ]] && unzip -qo "$d/classes.jar" -d "$t/classes"
  for jar in "$d"/libs/*.jar; do [[ -f $jar ]] && unzip -qo "$jar" -d "$t/classes"; done
  if [[ -d $d/res ]] && [[ -n $(ls -A "$d/res") ]]; then
    res+=(-S "$d/res")
    pacchetti+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pacchetti[*]}")
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk ${extra:+--extra-packages "$extra"} -F "$t/resources.ap_"
