#!/usr/bin/env python3
"""Writes the placeholder models that ObjectTool loads (glTF 2.0 binary, CC0-1.0):

  src/main/assets/demo_object.glb  the default model: an orange 20 cm cube
  src/main/assets/shadow_blob.glb  the contact shadow: a flat dark translucent disc of
                                   diameter 1 on y = 0 (ObjectTool scales it per object)

Standard library only.   usage: python3 tools/make_glb.py [assets_dir]
"""
import json
import math
import os
import struct
import sys


def glb(name, positions, normals, indices, color, blend):
    pos = b"".join(struct.pack("<3f", *p) for p in positions)
    nor = b"".join(struct.pack("<3f", *n) for n in normals)
    idx = struct.pack("<%dH" % len(indices), *indices)
    idx += b"\0" * (-len(idx) % 4)
    binary = pos + nor + idx
    lo = [min(p[i] for p in positions) for i in range(3)]
    hi = [max(p[i] for p in positions) for i in range(3)]
    material = {"name": name, "pbrMetallicRoughness": {
        "baseColorFactor": color, "metallicFactor": 0.0, "roughnessFactor": 0.8}}
    if blend:
        material["alphaMode"] = "BLEND"
    doc = {
        "asset": {"version": "2.0", "generator": "tools/make_glb.py"},
        "scene": 0,
        "scenes": [{"nodes": [0]}],
        "nodes": [{"name": name, "mesh": 0}],
        "meshes": [{"name": name, "primitives": [{
            "attributes": {"POSITION": 0, "NORMAL": 1}, "indices": 2, "material": 0}]}],
        "materials": [material],
        "buffers": [{"byteLength": len(binary)}],
        "bufferViews": [
            {"buffer": 0, "byteOffset": 0, "byteLength": len(pos), "target": 34962},
            {"buffer": 0, "byteOffset": len(pos), "byteLength": len(nor), "target": 34962},
            {"buffer": 0, "byteOffset": len(pos) + len(nor), "byteLength": 2 * len(indices),
             "target": 34963},
        ],
        "accessors": [
            {"bufferView": 0, "componentType": 5126, "count": len(positions), "type": "VEC3",
             "min": lo, "max": hi},
            {"bufferView": 1, "componentType": 5126, "count": len(normals), "type": "VEC3"},
            {"bufferView": 2, "componentType": 5123, "count": len(indices), "type": "SCALAR"},
        ],
    }
    text = json.dumps(doc, separators=(",", ":")).encode()
    text += b" " * (-len(text) % 4)
    body = struct.pack("<I4s", len(text), b"JSON") + text + struct.pack("<I4s", len(binary), b"BIN\0") + binary
    return struct.pack("<4sII", b"glTF", 2, 12 + len(body)) + body


def cube(half):
    positions, normals, indices = [], [], []
    for axis in range(3):
        for sign in (1.0, -1.0):
            n = [0.0, 0.0, 0.0]
            n[axis] = sign
            u, v = [(axis + 1) % 3, (axis + 2) % 3]
            base = len(positions)
            for a, b in ((-1, -1), (1, -1), (1, 1), (-1, 1)):
                p = [0.0, 0.0, 0.0]
                p[axis] = sign * half
                p[u] = a * half
                p[v] = b * half
                positions.append(p)
                normals.append(n)
            # Counter-clockwise seen from outside the face.
            quad = (0, 1, 2, 0, 2, 3) if sign > 0 else (0, 2, 1, 0, 3, 2)
            indices += [base + i for i in quad]
    return positions, normals, indices


def disc(radius, segments):
    positions = [[0.0, 0.0, 0.0]] + [
        [radius * math.cos(2 * math.pi * k / segments), 0.0,
         radius * math.sin(2 * math.pi * k / segments)] for k in range(segments)]
    normals = [[0.0, 1.0, 0.0]] * len(positions)
    indices = []
    for k in range(segments):
        # Counter-clockwise seen from above (+Y).
        indices += [0, 1 + (k + 1) % segments, 1 + k]
    return positions, normals, indices


def main():
    out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(
        os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets")
    os.makedirs(out, exist_ok=True)
    files = {
        "demo_object.glb": glb("demo_object", *cube(0.1), [1.0, 0.45, 0.0, 1.0], False),
        "shadow_blob.glb": glb("shadow_blob", *disc(0.5, 24), [0.0, 0.0, 0.0, 0.5], True),
    }
    for name, data in files.items():
        with open(os.path.join(out, name), "wb") as f:
            f.write(data)
        print("%s: %d bytes" % (name, len(data)))


if __name__ == "__main__":
    main()
