#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources) in the project directory.
#   usage: scripts/aapt.sh [EXTRA_R_PACKAGES]   (':'-separated, e.g. de.blinkt.openvpn)
# In:  target/aars.txt - the AAR files Maven resolved, ':'-separated (dependency:build-classpath)
# Out: target/aar/<name>/                    each AAR unpacked
#      target/classes/                       their classes.jar (and libs/*.jar) unpacked: javac and
#                                            surefire have this folder on their class paths already
#      target/generated-sources/aapt/**/R.java  for the manifest's package, every library whose
#                                            R.txt is not empty, and EXTRA_R_PACKAGES
#      target/app.ap_                        manifest + resources.arsc + res/ + assets/ (Robolectric)
set -euo pipefail
T=target
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] \
  || { echo "needs Debian's aapt and framework-res: apt-get install -y aapt android-framework-res" >&2; exit 1; }

# Nothing changed since the last run: leave everything (and so javac's up-to-date check) alone.
key="$(cat $T/aars.txt) $*"
if [ -f $T/aapt.stamp ] && [ "$(cat $T/aapt.stamp)" = "$key" ] && [ -f $T/app.ap_ ] \
   && [ -z "$(find "$0" src/main/AndroidManifest.xml src/main/res src/main/assets -newer $T/aapt.stamp 2>/dev/null)" ]; then
  exit 0
fi

rm -rf $T/aar $T/classes $T/generated-sources/aapt $T/app.ap_
mkdir -p $T/aar $T/classes $T/generated-sources/aapt
res=() pkgs=()
[ -n "${1:-}" ] && IFS=: read -r -a pkgs <<< "$1"
IFS=: read -r -a aars < $T/aars.txt || true
for f in "${aars[@]}"; do
  d=$T/aar/$(basename "$f" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "$f")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then (cd $T/classes && jar xf "../../$j"); fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 does not know aapt2's <id name="..."/> shorthand
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id ([^>]*)/>#<item type="id" \1/>#g' {} +
    res+=(-S "$d/res")
  fi
  # as under Gradle, each library with resources in its R.txt gets an R class of its own package
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
rm -f $T/classes/META-INF/MANIFEST.MF

args=(-M src/main/AndroidManifest.xml -S src/main/res "${res[@]}")
[ -d src/main/assets ] && args+=(-A src/main/assets)
[ ${#pkgs[@]} -gt 0 ] && args+=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
aapt package -f -m --auto-add-overlay "${args[@]}" -I "$FRAMEWORK" -J $T/generated-sources/aapt -F $T/app.ap_
printf '%s' "$key" > $T/aapt.stamp
