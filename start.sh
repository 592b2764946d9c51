#!/bin/bash
# Builds the webapp in war/ and runs it in App Engine's development server (SDK 1.9.98) on http://localhost:8080
cd "$(dirname "$0")" && mvn -B -q -DskipTests package || exit 1
exec target/appengine-java-sdk-1.9.98/bin/dev_appserver.sh --disable_update_check --port=8080 \
	--jvm_flag=--add-opens=java.base/java.net=ALL-UNNAMED \
	--jvm_flag=--add-opens=java.base/sun.net.www.protocol.http=ALL-UNNAMED \
	--jvm_flag=--add-opens=java.base/sun.net.www.protocol.https=ALL-UNNAMED \
	--jvm_flag=-Xbootclasspath/a:$PWD/target/activation-1.1.1.jar war
