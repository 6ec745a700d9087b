#!/usr/bin/env bash
# Maven puts no AAR on a class path and has no aapt step: this unpacks each AAR that
# maven-dependency-plugin copied to target/aars/{main,test}, puts its classes on the class path
# (target/classes, or target/test-classes for test-only AARs), and has Debian's aapt link
# src/main/res with the AARs' res into target/resources.ap_ and R.java for the app and each library.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aars/x" "$T/generated-sources/r"
mkdir -p "$T/aars/x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res_args=()
packages=()
for aar in "$T"/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    out="$T/classes"
    [ -f "$T/aars/main/$name.aar" ] || out="$T/test-classes"
    dir="$T/aars/x/$name"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && { unzip -q -o "$jar" -x 'META-INF/*' -d "$out" || [ $? -eq 11 ]; }
    done
    [ "$out" = "$T/classes" ] || continue
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # the app ships com.microsoft.azure.android.R itself
    if [ -s "$dir/R.txt" ] && [ ! -f "src/main/java/${pkg//.//}/R.java" ] && [[ " ${packages[*]} " != *" $pkg "* ]]; then
        packages+=("$pkg")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
    -F "$T/resources.ap_" --extra-packages "$extra"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.cynorix.bmw_evcharger
PROPS
