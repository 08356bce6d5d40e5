#!/usr/bin/env bash
# Stand-in for the plug-in's update site: a static file server on localhost that serves a p2
# repository (by default the one this reactor built) with version.json at its root.
# Usage: stubs/update-site.sh [--port 8081] [--latest 1.0.0] [--min 1.0.0] [--repo DIR]
set -eu
cd "$(dirname "$0")/.."
port=8081 latest=1.0.0 min=1.0.0 repo=dratenor.scanner.product/target/repository
while [ $# -gt 1 ]; do
  case "$1" in
    --port) port=$2 ;; --latest) latest=$2 ;; --min) min=$2 ;; --repo) repo=$2 ;;
    *) echo "unknown option $1" >&2; exit 2 ;;
  esac
  shift 2
done
printf '{ "latest": "%s", "minRequired": "%s", "updateSite": "http://localhost:%s/" }\n' \
  "$latest" "$min" "$port" > "$repo/version.json"
echo "Update site stand-in on http://localhost:$port/ serving $repo: $(cat "$repo/version.json")"
exec python3 -m http.server --bind 127.0.0.1 --directory "$repo" "$port"
