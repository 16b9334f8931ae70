#!/usr/bin/env bash
# Makes what the stand-in for vendor.example and portal.example serves, in target/stubs:
# its certificate and the trust store that the app's JVM uses, the live channels of the
# page's list, and a signed update (versionCode 4) with its app-update.json.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/stubs www=target/stubs/www pass=stand-in
rm -rf $out && mkdir -p $www/vendor.example/app-files
keytool -genkeypair -keystore $out/server.p12 -storepass $pass -alias server -keyalg RSA \
  -dname CN=vendor.example -ext san=dns:vendor.example,dns:portal.example -validity 3650 2>/dev/null
keytool -exportcert -keystore $out/server.p12 -storepass $pass -alias server -file $out/server.crt &> /dev/null
keytool -importcert -noprompt -keystore $out/trust.p12 -storepass $pass -alias server -file $out/server.crt &> /dev/null

# A live playlist (no EXT-X-ENDLIST) with one 1 s segment of silent AAC: eight ADTS frames,
# 8 kHz mono, each a 7-byte header and an empty single-channel element
for channel in $(grep -o "id: '[a-z0-9-]*'" src/main/assets/app.js | cut -d"'" -f2); do
  mkdir -p $www/portal.example/iptv/$channel
  printf '#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:1.0,\nsegment.aac\n' \
    > $www/portal.example/iptv/$channel/index.m3u8
  for frame in 1 2 3 4 5 6 7 8; do
    printf '\xff\xf1\x6c\x40\x01\xbf\xfc\x00\x00\x00\x07\x00\x00'
  done > $www/portal.example/iptv/$channel/segment.aac
done

# The update: a tiny package signed with a key made here; the tests give the installed app
# the same certificate (update.crt) as its signer
mkdir -p $out/update
cat > $out/update/AndroidManifest.xml <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="uk.bramelor.app"
    android:versionCode="4" android:versionName="1.2.0"><application android:label="Bramelor" /></manifest>
XML
keytool -genkeypair -keystore $out/update.p12 -storepass $pass -alias update -keyalg RSA \
  -dname CN=Bramelor -validity 3650 2>/dev/null
keytool -exportcert -keystore $out/update.p12 -storepass $pass -alias update -file $out/update.crt &> /dev/null
aapt package -f -M $out/update/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -F $out/update/unsigned.apk
apk=$www/vendor.example/app-files/bramelor-1.2.0.apk
zipalign -f 4 $out/update/unsigned.apk $apk
apksigner sign --ks $out/update.p12 --ks-pass pass:$pass --v4-signing-enabled false $apk
cat > $www/vendor.example/app-update.json <<JSON
{"packageName": "uk.bramelor.app", "versionCode": 4, "versionName": "1.2.0",
 "changes": ["Faster channel changes", "Sharper picture-in-picture"],
 "url": "https://vendor.example/app-files/bramelor-1.2.0.apk",
 "sha256": "$(sha256sum $apk | cut -d' ' -f1)", "bytes": $(stat -c %s $apk)}
JSON
