#!/bin/bash
# Stand-in for Google's ClientLogin and Calendar feed: makes, where missing, its certificate for www.google.com, the
# trust store and the hosts file in target/google-stand-in/ (handed to the development server by ../../start.sh),
# then serves https://www.google.com on 127.0.0.1:443 (needs root).
cd "$(dirname "$0")/../.." && d=target/google-stand-in && mkdir -p $d || exit 1
[ -f $d/hosts ] || printf '127.0.0.1 localhost www.google.com %s\n' "$HOSTNAME" > $d/hosts
if [ ! -f $d/trust.p12 ]; then
	keytool -genkeypair -keystore $d/server.p12 -storepass changeit -alias google -keyalg RSA -validity 3650 \
		-dname CN=www.google.com -ext san=dns:www.google.com &&
	keytool -exportcert -keystore $d/server.p12 -storepass changeit -alias google -file $d/google.cer &&
	keytool -importcert -noprompt -keystore $d/trust.p12 -storepass changeit -alias google -file $d/google.cer || exit 1
fi
exec java stubs/google/GoogleStandIn.java $d/server.p12 changeit
