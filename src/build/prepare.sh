#!/usr/bin/env bash
# Runs in generate-sources: unpacks the AARs that Maven copied into target/aar, puts their classes
# into target/classes, and has Debian's aapt write R for the app and every library package, plus
# the resource apk that Robolectric loads. Then makes the upload stand-in's key store and hosts file.
set -euo pipefail
t=target; fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/generated-sources/r
res=(); pkgs=()
for aar in $t/aar/*.aar; do
    d=${aar%.aar}
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $fw -S src/main/res "${res[@]}" \
    --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
# The code's upload URL stays; tests resolve its host to this machine and trust the stand-in.
printf '127.0.0.1 cloudapi.example\n127.0.0.1 localhost\n' > $t/hosts
if [ ! -f $t/stub.p12 ]; then
    k=(-keystore $t/stub.p12 -storepass changeit -storetype PKCS12)
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 30 -dname CN=cloudapi.example \
        -ext SAN=dns:cloudapi.example "${k[@]}" 2>/dev/null
    keytool -exportcert -alias stub "${k[@]}" | keytool -importcert -noprompt -alias trusted "${k[@]}" 2>/dev/null
fi
