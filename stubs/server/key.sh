#!/bin/bash
# Makes, if absent, the server stand-in's self-signed key (DIR/server.p12, which StubServer loads)
# for every host name in stubs/server/hosts, and DIR/truststore.jks, which the app's JVM trusts.
# Usage: bash stubs/server/key.sh DIR   (password of both: changeit)
set -e
dir=${1:-target/server}
[ -f "$dir/server.p12" ] && [ -f "$dir/truststore.jks" ] && exit 0
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/truststore.jks" "$dir/server.crt"
san=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' "$(dirname "$0")/hosts")ip:127.0.0.1
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost -ext "SAN=$san" \
  -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias server -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.crt"
keytool -importcert -noprompt -alias server -file "$dir/server.crt" -keystore "$dir/truststore.jks" -storetype PKCS12 -storepass changeit
