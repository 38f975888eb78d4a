#!/usr/bin/env python3
"""Rewrites the old support-library names in .class files to their AndroidX names (what Android's
jetifier does for an AAR built before AndroidX). Only CONSTANT_Utf8 entries of the constant pool
change. Args: .class files, rewritten in place."""
import struct, sys

MAP = [(b'android/support/v7/widget/', b'androidx/recyclerview/widget/'),
       (b'android/support/annotation/', b'androidx/annotation/'),
       (b'android/support/v4/util/', b'androidx/collection/')]
SIZES = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4, 18: 4, 19: 2, 20: 2}

def jetify(data):
    count = struct.unpack('>H', data[8:10])[0]
    out, i, n = bytearray(data[:10]), 10, 1
    while n < count:
        tag = data[i]
        if tag == 1:
            length = struct.unpack('>H', data[i + 1:i + 3])[0]
            text = data[i + 3:i + 3 + length]
            for old, new in MAP:
                text = text.replace(old, new)
            out += bytes([1]) + struct.pack('>H', len(text)) + text
            i += 3 + length
        else:
            size = SIZES[tag]
            out += data[i:i + 1 + size]
            i += 1 + size
            if tag in (5, 6):
                n += 1
        n += 1
    return bytes(out + data[i:])

for path in sys.argv[1:]:
    with open(path, 'rb') as f:
        data = f.read()
    if any(old in data for old, _ in MAP):
        with open(path, 'wb') as f:
            f.write(jetify(data))
