#!/usr/bin/env bash
# Starts the FTP server for the annotation folders (needs root and Debian's vsftpd):
# the account "test" with the password the program uses, a scratch root, vsftpd on 127.0.0.1:21.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
id test >/dev/null 2>&1 || useradd --create-home --shell /bin/sh test
echo 'test:<password>' | chpasswd
mkdir -p /srv/annotations-ftp /var/run/vsftpd/empty
chown test:test /srv/annotations-ftp
pkill -x vsftpd || true
sleep 1
vsftpd "$here/vsftpd.conf"
