#!/bin/bash
# Builds the webapp in war/ and runs it in App Engine's development server (SDK 1.9.98) on http://localhost:8080;
# once stubs/google/start.sh has made its files, Google's sign-in and Calendar feed are reached at that stand-in.
cd "$(dirname "$0")" && mvn -B -q -DskipTests package || exit 1
g=$PWD/target/google-stand-in
[ -f $g/hosts ] && set -- --jvm_flag=-Djdk.net.hosts.file=$g/hosts --jvm_flag=-Djavax.net.ssl.trustStore=$g/trust.p12 \
	--jvm_flag=-Djavax.net.ssl.trustStorePassword=changeit
exec target/appengine-java-sdk-1.9.98/bin/dev_appserver.sh --disable_update_check --port=8080 \
	--jvm_flag=--add-opens=java.base/java.net=ALL-UNNAMED \
	--jvm_flag=--add-opens=java.base/sun.net.www.protocol.http=ALL-UNNAMED \
	--jvm_flag=--add-opens=java.base/sun.net.www.protocol.https=ALL-UNNAMED \
	--jvm_flag=-Xbootclasspath/a:$PWD/target/activation-1.1.1.jar "$@" war
