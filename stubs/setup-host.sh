#!/bin/bash
# Host setup for Linux machines (runs as root): stands in for what the program finds on a shop's
# Windows PC. A display (Xvfb), the sound card (an ALSA "null" default device), MP3 decoding for
# JavaFX (libavcodec/libavformat) and a printer (CUPS with the cups-pdf virtual printer "PDF").
set -e
export DEBIAN_FRONTEND=noninteractive
apt-get update -q
apt-get install -y -q xvfb xauth libgtk-3-0 libavcodec59 libavformat59 \
    cups cups-client cups-bsd printer-driver-cups-pdf

# Placa de som: sem placa no computador, o dispositivo padrão do ALSA descarta o som
if [ ! -e /proc/asound/cards ] || ! grep -q '[0-9]' /proc/asound/cards; then
    printf 'pcm.!default { type null }\n' > /etc/asound.conf
fi

# Impressora: o CUPS com a fila virtual "PDF" do cups-pdf (os PDFs vão para ~/PDF)
if ! lpstat -r 2>/dev/null | grep -q 'is running'; then
    /usr/sbin/cupsd
    for i in $(seq 1 30); do lpstat -r 2>/dev/null | grep -q 'is running' && break; sleep 0.5; done
fi
if ! lpstat -p PDF >/dev/null 2>&1; then
    lpadmin -p PDF -E -v cups-pdf:/ -P /usr/share/ppd/cups-pdf/CUPS-PDF_opt.ppd
fi
cupsenable PDF; cupsaccept PDF
lpstat -p PDF
