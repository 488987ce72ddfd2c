#!/usr/bin/env bash
# One-time machine setup (Debian 12): aapt + API-29 framework-res for tools/android-prep.sh.
set -euo pipefail
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f /usr/share/android-framework-res/framework-res.apk ] && exit 0
apt-get update && apt-get install -y aapt android-framework-res unzip
