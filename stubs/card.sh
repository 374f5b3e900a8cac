#!/usr/bin/env bash
# Stand-ins for a smart card in a reader, from Debian's packages:
#   pcscd with the virtual reader of vsmartcard-vpcd, and stubs/vcard.py as the card in it;
#   SoftHSM2 as the card's PKCS#11 library, with a token "card" (user PIN 1234) holding an RSA
#   key pair and a certificate with digitalSignature, loaded with opensc's pkcs11-tool.
# Usage: stubs/card.sh start [DIR]  start the reader and the card, make the token if there is
#                                   none, and link DIR/p11_libs (default: this checkout) to SoftHSM2
#        stubs/card.sh reset        make the token anew
#        stubs/card.sh remove       take the card out of the reader
#        stubs/card.sh insert       put it back
set -eu
here=$(cd "$(dirname "$0")" && pwd)
state="$here/../target/card"
lib=/usr/lib/softhsm/libsofthsm2.so
pin=1234
mkdir -p "$state"

install() {
	local packages="pcscd vsmartcard-vpcd softhsm2 opensc openssl python3"
	if ! dpkg -s $packages >/dev/null 2>&1; then
		apt-get update -q
		DEBIAN_FRONTEND=noninteractive apt-get install -y -q $packages
	fi
}

insert() {
	if [ -f "$state/vcard.pid" ] && kill -0 "$(cat "$state/vcard.pid")" 2>/dev/null; then
		return
	fi
	setsid python3 "$here/vcard.py" >"$state/vcard.log" 2>&1 </dev/null &
	echo $! >"$state/vcard.pid"
	# wait until pcscd sees the card
	for _ in $(seq 50); do
		if pcsc_present; then return; fi
		sleep 0.2
	done
}

pcsc_present() {
	python3 - <<'PY'
import ctypes, sys
pcsc = ctypes.CDLL("libpcsclite.so.1")
ctx = ctypes.c_long()
if pcsc.SCardEstablishContext(2, None, None, ctypes.byref(ctx)):
    sys.exit(1)
size = ctypes.c_ulong(0)
pcsc.SCardListReaders(ctx, None, None, ctypes.byref(size))
names = ctypes.create_string_buffer(size.value or 1)
pcsc.SCardListReaders(ctx, None, names, ctypes.byref(size))
reader = names.raw.split(b"\0")[0]
class State(ctypes.Structure):
    _fields_ = [("reader", ctypes.c_char_p), ("user", ctypes.c_void_p), ("current", ctypes.c_ulong),
                ("event", ctypes.c_ulong), ("atrlen", ctypes.c_ulong), ("atr", ctypes.c_ubyte * 36)]
state = State(reader, None, 0, 0, 0)
pcsc.SCardGetStatusChange(ctx, 0, ctypes.byref(state), 1)
pcsc.SCardReleaseContext(ctx)
sys.exit(0 if state.event & 0x20 else 1)
PY
}

remove() {
	if [ -f "$state/vcard.pid" ]; then
		kill "$(cat "$state/vcard.pid")" 2>/dev/null || true
		rm -f "$state/vcard.pid"
	fi
	for _ in $(seq 50); do
		if ! pcsc_present; then return; fi
		sleep 0.2
	done
}

token() {
	softhsm2-util --delete-token --token card >/dev/null 2>&1 || true
	softhsm2-util --init-token --free --label card --so-pin 87654321 --pin "$pin" >/dev/null
	openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj "/CN=Card Holder/O=Card Org" \
		-addext "keyUsage=critical,digitalSignature,nonRepudiation" -addext "basicConstraints=critical,CA:FALSE" \
		-keyout "$state/key.pem" -out "$state/cert.pem" 2>/dev/null
	openssl pkcs8 -topk8 -nocrypt -in "$state/key.pem" -outform DER -out "$state/key.der"
	openssl pkey -in "$state/key.pem" -pubout -outform DER -out "$state/pub.der"
	openssl x509 -in "$state/cert.pem" -outform DER -out "$state/cert.der"
	for object in "key.der privkey" "pub.der pubkey" "cert.der cert"; do
		set -- $object
		pkcs11-tool --module "$lib" --token-label card --login --pin "$pin" --write-object "$state/$1" --type "$2" \
			--id 01 --label "Card Holder" >/dev/null
	done
}

case "${1:-start}" in
start)
	install
	# a fresh pcscd, so that the virtual reader is there and the card connects to it
	if [ -f "$state/vcard.pid" ]; then kill "$(cat "$state/vcard.pid")" 2>/dev/null || true; fi
	pkill -x pcscd || true
	while pgrep -x pcscd >/dev/null; do sleep 0.2; done
	setsid pcscd --foreground >"$state/pcscd.log" 2>&1 </dev/null &
	sleep 1
	insert
	if ! softhsm2-util --show-slots 2>/dev/null | grep -q 'Label: *card *$'; then
		token
	fi
	dir=${2:-$here/..}
	mkdir -p "$dir/p11_libs"
	ln -sf "$lib" "$dir/p11_libs/libcvP11.so"
	ln -sf "$lib" "$dir/p11_libs/libcmP11.so"
	;;
reset) token ;;
remove) remove ;;
insert) insert ;;
*) echo "usage: $0 start [DIR] | reset | remove | insert" >&2; exit 2 ;;
esac
