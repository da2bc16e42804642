#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AAR dependencies (classes into
# target/classes, resources for aapt) and packages the app's resources with Debian's aapt into
# target/resources.ap_ and the R sources under target/generated-sources/aapt.
set -euo pipefail
target=target
rm -rf "$target/aar-res" "$target/generated-sources/aapt"
mkdir -p "$target/classes" "$target/aar-res" "$target/generated-sources/aapt"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-res/$name"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 knows neither <id name=".."/> in values nor the API 31 attribute android:lStar.
        find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
        res_args+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -J "$target/generated-sources/aapt" -F "$target/resources.ap_"

# The update server's stand-in (stubs/) serves HTTPS with this key; the test JVM trusts its
# certificate through -Djavax.net.ssl.trustStore.
stub="$target/stub-server"
if [ ! -f "$stub/truststore.p12" ]; then
    mkdir -p "$stub"
    keytool -genkeypair -alias updates -keyalg RSA -keysize 2048 -validity 3650 -dname CN=updates.example \
        -ext SAN=dns:updates.example,dns:scoreapp.example -storetype PKCS12 \
        -keystore "$stub/server.p12" -storepass callme-stub -keypass callme-stub
    keytool -exportcert -alias updates -keystore "$stub/server.p12" -storepass callme-stub -file "$stub/server.cer"
    keytool -importcert -noprompt -alias updates -file "$stub/server.cer" -storetype PKCS12 \
        -keystore "$stub/truststore.p12" -storepass callme-stub
fi
