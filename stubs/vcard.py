#!/usr/bin/env python3
"""Stand-in for a smart card: a card inserted in pcscd's virtual reader (vsmartcard-vpcd).

It connects to the reader's socket on this machine and answers the reader's messages, each
framed by a two-byte big-endian length: one control byte (0 power off, 1 power on, 2 reset,
4 send the ATR) or a command APDU, answered with "instruction not supported" (6D00), since the
card's keys live in SoftHSM2 and nothing here reads the card's files. The card stays in the
reader until this process ends.
"""
import socket
import struct
import sys
import time

# An ATR that the program's ATR enum does not know: TS 3B, T0 with two historical bytes.
ATR = bytes.fromhex("3B025301")


def receive(sock, size):
    data = b""
    while len(data) < size:
        chunk = sock.recv(size - len(data))
        if not chunk:
            raise ConnectionError("the reader closed the connection")
        data += chunk
    return data


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 0x8C7B
    for _ in range(300):
        try:
            sock = socket.create_connection(("127.0.0.1", port))
            break
        except OSError:
            time.sleep(0.1)
    else:
        sys.exit("the virtual reader does not listen on port %d" % port)
    while True:
        (length,) = struct.unpack(">H", receive(sock, 2))
        message = receive(sock, length)
        if length == 1:
            if message[0] == 4:
                sock.sendall(struct.pack(">H", len(ATR)) + ATR)
            continue
        answer = bytes.fromhex("6D00")
        sock.sendall(struct.pack(">H", len(answer)) + answer)


if __name__ == "__main__":
    try:
        main()
    except ConnectionError:
        pass
