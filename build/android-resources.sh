#!/usr/bin/env bash
# Puts the support library's AAR classes on the class path and makes R (and the resource package
# Robolectric reads) with Debian's aapt. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi

unpack() { # aar folder -> classes folder; prints each unpacked AAR's folder
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$T/aars/x/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] || continue
            unzip -q -o "$jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]
        done
        echo "$dir"
    done
}

unpack $T/aars/test $T/test-aar-classes >/dev/null
res=() packages=()
dirs=$(unpack $T/aars/main $T/classes)
for dir in $(grep appcompat-v7 <<<"$dirs") $(grep -v appcompat-v7 <<<"$dirs"); do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
mkdir -p $T/generated-sources/r $T/android
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets -0 ogg -0 mp3 -0 wav)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${res[@]}" "${assets[@]}" -J $T/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $T/android/resources.ap_
