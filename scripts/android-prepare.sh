#!/usr/bin/env bash
# Run by Maven (process-sources): unpacks the AAR dependencies into the class folders and builds
# the R classes and the resource APK with Debian's aapt, as Robolectric reads them.
# Argument: Maven's target folder. The AARs come from dependency:copy-dependencies.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
work="$target/aar/unpacked"
rm -rf "$work" "$target/gen" "$target/classes/META-INF/services" "$target/test-classes/META-INF/services"
mkdir -p "$work/res" "$target/gen" "$target/classes" "$target/test-classes"

res_args=(-S "$base/src/main/res")
packages=()
test_components=""
for aar in "$target"/aar/all/*.aar; do
    name="$(basename "$aar" .aar)"
    dir="$work/$name"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$target/aar/main/$name.aar" ]; then
        out="$target/classes"
    else
        out="$target/test-classes"
        # Activities of test-only AARs (ui-test-manifest's ComponentActivity) join the manifest.
        test_components+="$(sed -n '/<application/,/<\/application>/p' "$dir/AndroidManifest.xml" | sed '1d;$d')"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        services="$(unzip -Z1 "$jar" | grep '^META-INF/services/.' || true)"
        if [ -z "$services" ]; then unzip -qo "$jar" -d "$out"; continue; fi
        unzip -qo "$jar" -x 'META-INF/services/*' -d "$out"
        for service in $services; do
            mkdir -p "$out/META-INF/services"
            unzip -p "$jar" "$service" >> "$out/$service"
        done
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
        cp -r "$dir/res" "$work/res/$name"
        find "$work/res/$name" -name '*.xml' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' \
            -e '/<attr name="android:lStar"/d' \
            -e 's/android:lStar="[^"]*"//g' {} +
        res_args+=(-S "$work/res/$name")
    fi
done

sed "s#</application>#${test_components//$'\n'/ }</application>#" \
    "$base/src/main/AndroidManifest.xml" > "$target/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay -M "$target/AndroidManifest.xml" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
javac -nowarn --release 8 -d "$target/classes" $(find "$target/gen" -name R.java)
