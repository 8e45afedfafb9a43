#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied into
# target/aars, links the app's and the AARs' resources with Debian's aapt into target/resources.ap_
# with R.java for each package, and writes the test config through which Robolectric finds them.
# It also makes the key and certificate of the site stand-in (stubs/test/Site.kt) in target/site.p12.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools" "$t/lstar/res/values"

resources=() packages=()
for scope in main test; do
    classes=$t/classes
    [ "$scope" = test ] && classes=$t/test-classes
    for aar in "$t/aars/$scope"/*.aar; do
        dir=$t/aar/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
        done
        if [ "$scope" = main ] && [ -d "$dir/res" ]; then
            # aapt v1 does not know the short <id name="x"/> form.
            find "$dir/res" -name '*.xml' -exec sed -i 's/<id \([^>]*\)\/>/<item type="id" \1\/>/g' {} +
            resources+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done

# androidx.core declares android:lStar (API 31), which Debian's Android 10 framework lacks.
cat > "$t/lstar/AndroidManifest.xml" <<'EOF'
<manifest package="android"/>
EOF
cat > "$t/lstar/res/values/attrs.xml" <<'EOF'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
EOF
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -I "$framework" -F "$t/lstar.apk"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
    -I "$framework" -I "$t/lstar.apk" --extra-packages "$extra" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" 2> "$t/aapt.log" || { cat "$t/aapt.log" >&2; exit 1; }

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=in.eldevel.app
EOF

[ -f "$t/site.p12" ] || keytool -genkeypair -alias site -keyalg RSA -validity 3650 -dname CN=tutoring.example \
    -ext SAN=dns:tutoring.example -storetype PKCS12 -keystore "$t/site.p12" -storepass changeit -keypass changeit
