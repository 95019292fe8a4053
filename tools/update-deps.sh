#!/usr/bin/env bash
# Regenerate the androidx block of pom.xml from tools/roots.txt (run after changing a version).
set -euo pipefail
cd "$(dirname "$0")/.."
# needs MAVEN_REPO_URL: the URL of Maven Central (or a mirror)
python3 tools/resolve_android_deps.py --pom pom.xml $(cat tools/roots.txt)
