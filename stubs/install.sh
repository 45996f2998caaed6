#!/usr/bin/env bash
# Lays out a stand-in installation of the launcher in DIR (a path without spaces), from the built
# jars and the stand-ins in stubs/: launcher/, app/ (backend stand-in and frontend), runtime/java
# (this machine's JDK 21+), runtime/postgresql (Debian's PostgreSQL) and runtime/r (Debian's R).
# Builds the jars first when they are missing. Files are replaced, not overwritten, so a running
# installation keeps working; state/ is left as it is.
set -euo pipefail
stubs=$(cd "$(dirname "$0")" && pwd)
repo=$(dirname "$stubs")
home=${1:?usage: install.sh DIR}
if [[ $home == *" "* ]]; then
    echo "The installation path must not contain spaces: $home" >&2
    exit 1
fi
jdk=$("$stubs/jdk.sh")
launcher_jar=$repo/target/alderia-community-launcher.jar
dpapi_jar=$repo/target/alderia-community-launcher-dpapi-stand-in.jar
backend_jar=$stubs/backend/target/alderia-community-exec.jar
if [ ! -f "$launcher_jar" ] || [ ! -f "$dpapi_jar" ] || [ ! -f "$backend_jar" ]; then
    (cd "$repo" && JAVA_HOME=$jdk mvn -q -B package -DskipTests)
fi
mkdir -p "$home/launcher" "$home/app" "$home/runtime/java/bin"
cp --remove-destination "$launcher_jar" "$home/launcher/alderia-community-launcher.jar"
cp --remove-destination "$dpapi_jar" "$home/launcher/dpapi-stand-in.jar"
cp --remove-destination "$backend_jar" "$home/app/alderia-community-exec.jar"
cp -r --remove-destination "$stubs/frontend" "$home/app/"
cp -r --remove-destination "$stubs/runtime/postgresql" "$stubs/runtime/r" "$home/runtime/"
ln -sfn "$jdk/bin/java" "$home/runtime/java/bin/java.exe"
