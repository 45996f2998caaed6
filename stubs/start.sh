#!/usr/bin/env bash
# Starts the launcher the way its users do, on the stand-in installation in $ALDERIA_HOME
# (default ~/alderia-community), laid out or refreshed by install.sh first. The operating system is
# presented as Windows and the DPAPI stand-in comes before jna-platform on the class path. The
# arguments (--stop, --exit, --shutdown-for-update, --shutdown-for-uninstall) are passed on.
set -euo pipefail
stubs=$(cd "$(dirname "$0")" && pwd)
home=${ALDERIA_HOME:-$HOME/alderia-community}
"$stubs/install.sh" "$home"
exec "$home/runtime/java/bin/java.exe" -Dos.name="Windows 11" \
    -cp "$home/launcher/dpapi-stand-in.jar:$home/launcher/alderia-community-launcher.jar" \
    com.alderia.community.dist.AldeRiaCommunityLauncher "$@"
