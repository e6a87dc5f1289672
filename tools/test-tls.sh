#!/bin/sh
# Makes a self-signed keystore for the servers' stand-in and a client truststore for its host names (idempotent).
set -e
dir="$1"; pass="$2"
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/server.cer"
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=music.example" \
  -ext "SAN=dns:music.example,dns:cover-server.example,dns:klangdienst.example,dns:localhost" \
  -storetype PKCS12 -keystore "$dir/server.p12" -storepass "$pass" -keypass "$pass" -noprompt
keytool -exportcert -alias server -keystore "$dir/server.p12" -storepass "$pass" -file "$dir/server.cer"
keytool -importcert -alias server -file "$dir/server.cer" -storetype PKCS12 \
  -keystore "$dir/truststore.p12" -storepass "$pass" -noprompt
