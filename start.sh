#!/usr/bin/env bash
# Starts the Eclipse IDE that the reactor built (target/products), with the DrateNor plug-in and the
# ADT stand-in installed. Usage: ./start.sh [workspace]   (default: run/workspace)
# Without a DISPLAY it starts Xvfb on :99 (1600x1000) and stops it when Eclipse exits.
# UPDATE_SITE_URL points the plug-in's update site at the update-site stand-in (default :8081), which
# serves plain http: p2.httpRule=allow keeps p2 from rewriting it to https.
set -eu
cd "$(dirname "$0")"
arch=$(uname -m); [ "$arch" = aarch64 ] || arch=x86_64
product=dratenor.scanner.product/target/products/dratenor.scanner.ide/linux/gtk/$arch
mkdir -p run
# Secure storage without a dialog: a password file and a keyring file under run/.
[ -f run/secure-storage.password ] || head -c 24 /dev/urandom | base64 > run/secure-storage.password
echo "dratenor.scanner.eclipse/update.site.url=${UPDATE_SITE_URL:-http://localhost:8081/}" > run/customization.ini
xvfb=
if [ -z "${DISPLAY:-}" ]; then
  Xvfb :99 -screen 0 1600x1000x24 -nolisten tcp & xvfb=$!
  export DISPLAY=:99
  sleep 1
fi
# Eclipse exits with 23 (restart, e.g. after "Update now") or 24 (relaunch): the native launcher would
# start it again, and this product has none, so the loop does.
rc=23
while [ $rc = 23 ] || [ $rc = 24 ]; do
  rc=0
  java -Dp2.httpRule=allow -jar "$product"/plugins/org.eclipse.equinox.launcher_*.jar -data "${1:-run/workspace}" -nosplash \
    -eclipse.password run/secure-storage.password -eclipse.keyring run/secure-storage \
    -pluginCustomization run/customization.ini || rc=$?
done
[ -z "$xvfb" ] || { kill "$xvfb"; wait "$xvfb" || true; }
exit $rc
