#!/usr/bin/env python3
"""Writes the two tiny TFLite models of the bench catalog (src/main/assets/bench_models.json).

Each is a valid TFLite flatbuffer (schema.fbs, identifier TFL3) with one subgraph and one
operator, RESHAPE [1,H,W,3] -> [1,H*W*3]:
  bench_f32.tflite   FLOAT32 input and output
  bench_u8.tflite    UINT8 input and output, quantized (scale 1/255, zero point 0)
The output is byte for byte the same on every run, so the catalog's sizes and sha256 hold.

usage: python3 tools/make_tflite.py [OUT_DIR]   (default stubs/models); prints size and sha256.
Python 3 standard library only.
"""
import hashlib
import os
import struct
import sys

# schema.fbs values
FLOAT32, UINT8 = 0, 3            # TensorType
RESHAPE = 22                     # BuiltinOperator
RESHAPE_OPTIONS = 17             # BuiltinOptions union type
SCHEMA_VERSION = 3


class Builder:
    """Front-to-back flatbuffer writer: every offset points forward to its child."""

    def __init__(self):
        self.buf = bytearray()

    def pad(self, align, extra=0):
        while (len(self.buf) + extra) % align:
            self.buf.append(0)

    def patch_offset(self, at, target):
        struct.pack_into('<I', self.buf, at, target - at)

    def table(self, fields):
        """fields: list of (id, fmt, value); fmt 'off' takes a function writing the child and
        returning its position. Fields left out are absent (their default)."""
        n = max(f[0] for f in fields) + 1 if fields else 0
        width = lambda fmt: struct.calcsize('<' + ('I' if fmt == 'off' else fmt))
        # inline fields after the soffset, widest first so each sits at its own alignment
        inline = sorted(fields, key=lambda f: -width(f[1]))
        layout, pos = {}, 4
        for fid, fmt, val in inline:
            while pos % width(fmt):
                pos += 1
            layout[fid] = pos
            pos += width(fmt)
        size = pos
        # vtable, then the table at an 8-byte boundary; soffset = table - vtable
        vt = [4 + 2 * n, size] + [layout.get(i, 0) for i in range(n)]
        self.pad(4, 0)
        vt_pos = len(self.buf)
        self.buf += struct.pack('<%dH' % len(vt), *vt)
        self.pad(8)
        tpos = len(self.buf)
        self.buf += bytes(size)
        struct.pack_into('<i', self.buf, tpos, tpos - vt_pos)
        children = []
        for fid, fmt, val in inline:
            at = tpos + layout[fid]
            if fmt == 'off':
                children.append((at, val))
            else:
                struct.pack_into('<' + fmt, self.buf, at, val)
        for at, write in children:
            self.patch_offset(at, write())
        return tpos

    def vector(self, fmt, items):
        sz = struct.calcsize('<' + fmt)
        self.pad(max(sz, 4), 4)
        pos = len(self.buf)
        self.buf += struct.pack('<I', len(items))
        for it in items:
            self.buf += struct.pack('<' + fmt, it)
        return pos

    def tables(self, writers):
        self.pad(4)
        pos = len(self.buf)
        self.buf += struct.pack('<I', len(writers))
        slots = [pos + 4 + 4 * i for i in range(len(writers))]
        self.buf += bytes(4 * len(writers))
        for at, w in zip(slots, writers):
            self.patch_offset(at, w())
        return pos

    def string(self, s):
        self.pad(4)
        pos = len(self.buf)
        data = s.encode()
        self.buf += struct.pack('<I', len(data)) + data + b'\0'
        return pos

    def finish(self, root_writer, ident=b'TFL3'):
        self.buf += bytes(4) + ident
        self.patch_offset(0, root_writer())
        self.pad(4)
        return bytes(self.buf)


def model(ttype, h, w, description):
    b = Builder()
    in_shape, out_shape = [1, h, w, 3], [1, h * w * 3]

    def tensor(name, shape):
        fields = [(0, 'off', lambda: b.vector('i', shape)), (1, 'b', ttype), (2, 'I', 0),
                  (3, 'off', lambda: b.string(name))]
        if ttype == UINT8:
            fields.append((4, 'off', lambda: b.table([
                (2, 'off', lambda: b.vector('f', [1.0 / 255.0])),
                (3, 'off', lambda: b.vector('q', [0])),
            ])))
        return lambda: b.table(fields)

    operator = lambda: b.table([
        (0, 'I', 0),
        (1, 'off', lambda: b.vector('i', [0])),
        (2, 'off', lambda: b.vector('i', [1])),
        (3, 'B', RESHAPE_OPTIONS),
        (4, 'off', lambda: b.table([(0, 'off', lambda: b.vector('i', out_shape))])),
    ])
    subgraph = lambda: b.table([
        (0, 'off', lambda: b.tables([tensor('input', in_shape), tensor('output', out_shape)])),
        (1, 'off', lambda: b.vector('i', [0])),
        (2, 'off', lambda: b.vector('i', [1])),
        (3, 'off', lambda: b.tables([operator])),
        (4, 'off', lambda: b.string('main')),
    ])
    opcode = lambda: b.table([(0, 'b', RESHAPE), (2, 'i', 1), (3, 'i', RESHAPE)])
    root = lambda: b.table([
        (0, 'I', SCHEMA_VERSION),
        (1, 'off', lambda: b.tables([opcode])),
        (2, 'off', lambda: b.tables([subgraph])),
        (3, 'off', lambda: b.string(description)),
        # buffer 0 is the empty sentinel every tensor without data points at
        (4, 'off', lambda: b.tables([lambda: b.table([])])),
    ])
    return b.finish(root)


def main():
    out = sys.argv[1] if len(sys.argv) > 1 else os.path.join('stubs', 'models')
    os.makedirs(out, exist_ok=True)
    for name, ttype in (('bench_f32.tflite', FLOAT32), ('bench_u8.tflite', UINT8)):
        data = model(ttype, 16, 16, 'arcapture bench ' + name)
        with open(os.path.join(out, name), 'wb') as f:
            f.write(data)
        print('%s size_bytes=%d sha256=%s' % (name, len(data), hashlib.sha256(data).hexdigest()))


if __name__ == '__main__':
    main()
