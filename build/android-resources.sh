#!/usr/bin/env bash
# Unpacks the Android libraries (AARs) that Maven copied to target/aars and runs Debian's aapt:
# library classes go where javac, kotlinc and the tests find them, R.java comes for the app and
# for every library package, and target/resources.ap_ is the resource table Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack() { # aar file, folder its classes go to
    local name dir
    name=$(basename "$1" .aar)
    dir="$target/aar/$name"
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$1" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
        done
        # aapt refuses a format on framework attributes (constraintlayout's <attr format=".." name="android:..">).
        [ -f "$dir/res/values/values.xml" ] && sed -i 's/<attr format="[^"]*" name="android:/<attr name="android:/g' "$dir/res/values/values.xml"
        touch "$dir/.done"
    fi
}

# R for the SDK packages that read their resources by name, then for each library.
res=() packages=(com.evdedex.infra com.evdedex.messaging.sdk com.evdedex.lp_structured_content com.evdedex.lpappointmentscheduler com.evdedex.lpdatepicker)
for aar in "$target"/aars/main/*.aar; do
    [ -f "$aar" ] || continue
    unpack "$aar" "$target/classes"
    dir="$target/aar/$(basename "$aar" .aar)"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for aar in "$target"/aars/test/*.aar; do
    [ -f "$aar" ] && [ ! -f "$target/aars/main/$(basename "$aar")" ] && unpack "$aar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    ${extra:+--extra-packages "$extra"}
