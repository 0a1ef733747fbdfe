#!/usr/bin/env python3
"""Swaps resource types 0x01 and 0x02 of package 0x7f in an aapt-built .ap_.

R.java gives arrays type 0x01 and attrs type 0x02, but Debian's aapt (aapt 1) insists that
attr is the package's first type ("First type is not attr!"). So res/values/public.xml pins
attrs to 0x7f01.... and arrays to 0x7f02...., and this step swaps the two type ids in the
resource table and in every compiled XML file, giving the ids that R.java holds.

Usage: swap-attr-array-types.py <file.ap_>
"""
import struct
import sys
import zipfile

TYPE_REFERENCE, TYPE_ATTRIBUTE, TYPE_DYNAMIC_REFERENCE, TYPE_DYNAMIC_ATTRIBUTE = 1, 2, 7, 8
REFERENCE_TYPES = (TYPE_REFERENCE, TYPE_ATTRIBUTE, TYPE_DYNAMIC_REFERENCE, TYPE_DYNAMIC_ATTRIBUTE)


def swap_id(value):
    if value >> 24 == 0x7F and (value >> 16) & 0xFF in (1, 2):
        return (value & 0xFF00FFFF) | ((3 - ((value >> 16) & 0xFF)) << 16)
    return value


def patch_u32(buf, offset):
    struct.pack_into('<I', buf, offset, swap_id(struct.unpack_from('<I', buf, offset)[0]))


def patch_value(buf, offset):
    """Res_value: size u16, res0 u8, dataType u8, data u32."""
    if buf[offset + 3] in REFERENCE_TYPES:
        patch_u32(buf, offset + 4)


def chunks(buf, start, end):
    while start < end:
        ctype, hsize, size = struct.unpack_from('<HHI', buf, start)
        yield start, ctype, hsize, size
        start += size


def patch_table(buf):
    _, table_hsize, table_size, _ = struct.unpack_from('<HHII', buf, 0)
    for pkg, ctype, hsize, size in chunks(buf, table_hsize, table_size):
        if ctype != 0x0200 or struct.unpack_from('<I', buf, pkg + 8)[0] != 0x7F:
            continue
        type_strings = pkg + struct.unpack_from('<I', buf, pkg + 268)[0]
        pool_hsize = struct.unpack_from('<H', buf, type_strings + 2)[0]
        first, second = struct.unpack_from('<II', buf, type_strings + pool_hsize)
        struct.pack_into('<II', buf, type_strings + pool_hsize, second, first)
        for chunk, sub_type, sub_hsize, _ in chunks(buf, pkg + hsize, pkg + size):
            if sub_type in (0x0201, 0x0202) and buf[chunk + 8] in (1, 2):
                buf[chunk + 8] = 3 - buf[chunk + 8]
            if sub_type != 0x0201:
                continue
            count, entries_start = struct.unpack_from('<II', buf, chunk + 12)
            for index in range(count):
                offset = struct.unpack_from('<I', buf, chunk + sub_hsize + 4 * index)[0]
                if offset == 0xFFFFFFFF:
                    continue
                entry = chunk + entries_start + offset
                entry_size, flags = struct.unpack_from('<HH', buf, entry)
                if flags & 0x0001:
                    patch_u32(buf, entry + 8)
                    maps = struct.unpack_from('<I', buf, entry + 12)[0]
                    for item in range(maps):
                        at = entry + entry_size + 12 * item
                        patch_u32(buf, at)
                        patch_value(buf, at + 4)
                else:
                    patch_value(buf, entry + entry_size)


def patch_xml(buf):
    _, hsize, size = struct.unpack_from('<HHI', buf, 0)
    for node, ctype, node_hsize, node_size in chunks(buf, hsize, size):
        if ctype == 0x0180:
            for at in range(node + node_hsize, node + node_size, 4):
                patch_u32(buf, at)
        elif ctype == 0x0102:
            ext = node + node_hsize
            attr_start, attr_size, attr_count = struct.unpack_from('<HHH', buf, ext + 8)
            for index in range(attr_count):
                patch_value(buf, ext + attr_start + attr_size * index + 12)


def main(path):
    with zipfile.ZipFile(path) as source:
        items = [(info, source.read(info)) for info in source.infolist()]
    with zipfile.ZipFile(path, 'w') as target:
        for info, data in items:
            buf = bytearray(data)
            if info.filename == 'resources.arsc':
                patch_table(buf)
            elif info.filename.endswith('.xml') and buf[:2] == b'\x03\x00':
                patch_xml(buf)
            target.writestr(info, bytes(buf))


if __name__ == '__main__':
    main(sys.argv[1])
