#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# compiles the resources with Debian's aapt against framework-res.apk, and tells Robolectric where
# the manifest and the resource apk are. The committed R.java is the app's R; aapt's own is set aside.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aars/unpacked" "$T/generated-sources/aapt"
mkdir -p "$T/aapt" "$T/aars/unpacked" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes/com/android/tools"

res_args=(-S src/main/res)
packages=()
unpack() { # $1 aar, $2 class output folder
    local dir="$T/aars/unpacked/$(basename "$1" .aar)"
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt2's short id form is unknown to aapt v1.
        { grep -rl "<id name=" "$dir/res" || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
}
for aar in "$T"/aars/main/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aars/test/*.aar; do [ -f "$aar" ] && unpack "$aar" "$T/test-classes"; done

extra=$(IFS=:; echo "${packages[*]}")
# framework-res.apk is API 29, which has no "camera" foreground service type (API 30).
sed 's/ android:foregroundServiceType="camera"//' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
aapt package -f --auto-add-overlay --no-version-vectors \
    -M "$T/aapt/AndroidManifest.xml" "${res_args[@]}" -A src/main/assets \
    -I "$FRAMEWORK" --extra-packages "$extra" -m -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
mv "$T/generated-sources/aapt/cn/ixveren/eyetrace/R.java" "$T/aapt-R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=cn.ixveren.eyetrace
EOF
