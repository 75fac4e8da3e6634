#!/usr/bin/env python3
"""Swaps resource type ids 0x01 and 0x03 in aapt's output (the .ap_ and the generated R.java files).

The library R classes of the first commit give `anim` type id 0x01 and `attr` type id 0x03. Debian's aapt (aapt1)
insists that `attr` is type 0x01, so public.xml pins those entries with the two type ids exchanged, and this step
exchanges them back everywhere: the type chunks and type names of resources.arsc, every reference and attribute id
in it and in the compiled XML files, and the constants of the generated R.java files.
Usage: swap_res_types.py <resources .ap_> <generated R source folder>
"""
import os, re, struct, sys, zipfile

def swap(ident):
    if ident >> 16 == 0x7f01:
        return 0x7f030000 | (ident & 0xffff)
    if ident >> 16 == 0x7f03:
        return 0x7f010000 | (ident & 0xffff)
    return ident

REF_TYPES = (0x01, 0x02, 0x07, 0x08)  # reference, attribute, dynamic reference, dynamic attribute

def swap_u32(b, off):
    struct.pack_into('<I', b, off, swap(struct.unpack_from('<I', b, off)[0]))

def swap_value(b, off):  # Res_value: size u16, res0 u8, dataType u8, data u32
    if b[off + 3] in REF_TYPES:
        swap_u32(b, off + 4)

def chunks(b, start, end):
    while start < end:
        ctype, hsize, size = struct.unpack_from('<HHI', b, start)
        yield start, ctype, hsize, size
        start += size

def fix_package(b, pkg, hsize, size):
    type_strings = struct.unpack_from('<I', b, pkg + 8 + 4 + 256)[0]
    pool = pkg + type_strings
    offsets = pool + struct.unpack_from('<H', b, pool + 2)[0]
    first, third = struct.unpack_from('<I', b, offsets)[0], struct.unpack_from('<I', b, offsets + 8)[0]
    struct.pack_into('<I', b, offsets, third)
    struct.pack_into('<I', b, offsets + 8, first)
    for c, ctype, chsize, csize in chunks(b, pkg + hsize, pkg + size):
        if ctype in (0x0201, 0x0202):  # type, typeSpec: id is the first byte after the chunk header
            if b[c + 8] in (1, 3):
                b[c + 8] = 4 - b[c + 8]
        if ctype != 0x0201:
            continue
        count, entries_start = struct.unpack_from('<II', b, c + 12)
        for i in range(count):
            off = struct.unpack_from('<I', b, c + chsize + 4 * i)[0]
            if off == 0xffffffff:
                continue
            e = c + entries_start + off
            esize, eflags = struct.unpack_from('<HH', b, e)
            if eflags & 0x0001:  # complex: parent, count, then maps of name + value
                swap_u32(b, e + 8)
                n = struct.unpack_from('<I', b, e + 12)[0]
                m = e + esize
                for _ in range(n):
                    swap_u32(b, m)
                    swap_value(b, m + 4)
                    m += 12
            else:
                swap_value(b, e + esize)

def fix_arsc(data):
    b = bytearray(data)
    hsize = struct.unpack_from('<H', b, 2)[0]
    for c, ctype, chsize, csize in chunks(b, hsize, len(b)):
        if ctype == 0x0200:
            fix_package(b, c, chsize, csize)
    return bytes(b)

def fix_xml(data):
    b = bytearray(data)
    for c, ctype, chsize, csize in chunks(b, 8, len(b)):
        if ctype == 0x0180:  # resource map: the attribute ids
            for off in range(c + chsize, c + csize, 4):
                swap_u32(b, off)
        elif ctype == 0x0102:  # start element: attributes
            ext = c + chsize
            astart, asize, acount = struct.unpack_from('<HHH', b, ext + 8)
            for i in range(acount):
                swap_value(b, ext + astart + i * asize + 12)
        elif ctype == 0x0104:  # CDATA
            swap_value(b, c + chsize + 4)
    return bytes(b)

def fix_apk(path):
    tmp = path + '.tmp'
    with zipfile.ZipFile(path) as zin, zipfile.ZipFile(tmp, 'w') as zout:
        for info in zin.infolist():
            data = zin.read(info)
            if info.filename == 'resources.arsc':
                data = fix_arsc(data)
            elif info.filename.endswith('.xml') and data[:2] == b'\x03\x00':
                data = fix_xml(data)
            zout.writestr(info, data)
    os.replace(tmp, path)

def fix_r(folder):
    pattern = re.compile(r'0x7f0([13])([0-9a-fA-F]{4})')
    for root, _, files in os.walk(folder):
        for name in files:
            if name == 'R.java':
                p = os.path.join(root, name)
                text = open(p).read()
                open(p, 'w').write(pattern.sub(lambda m: '0x7f0%d%s' % (4 - int(m.group(1)), m.group(2)), text))

if __name__ == '__main__':
    fix_apk(sys.argv[1])
    fix_r(sys.argv[2])
