#!/usr/bin/env python3
"""Pin the committed R.java's ids: write a public.xml for every resource that src/main/res defines.
usage: public_xml.py <R.java> <res dir> <out public.xml>"""
import os, re, sys

rjava, res, out = sys.argv[1:4]
ids = {}
for typ, body in re.findall(r'class (\w+) \{(.*?)\n    \}', open(rjava).read(), re.S):
    for name, v in re.findall(r'int (\w+) = (0x[0-9a-f]+);', body):
        ids[(typ, name)] = v

defined = set()
for d in sorted(os.listdir(res)):
    typ = d.split('-')[0]
    for f in sorted(os.listdir(os.path.join(res, d))):
        text = open(os.path.join(res, d, f), encoding='utf-8', errors='ignore').read() if f.endswith('.xml') else ''
        if typ != 'values':
            defined.add((typ, os.path.splitext(f)[0]))
        for t, n in re.findall(r'<(string|color|dimen|style|array|string-array|integer-array)\s+name="([^"]+)"', text):
            defined.add(('array' if t.endswith('array') else t, n))
        for n in re.findall(r'"@\+id/(\w+)"', text):
            defined.add(('id', n))

lines = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
for typ, name in sorted(defined):
    v = ids.get((typ, name.replace('.', '_')))
    if v and typ == 'id':  # aapt1 wants an id defined in values before it is made public
        lines.append('    <item type="id" name="%s"/>' % name)
    if v:
        lines.append('    <public type="%s" name="%s" id="%s"/>' % (typ, name, v))
lines.append('</resources>')
os.makedirs(os.path.dirname(out), exist_ok=True)
open(out, 'w').write('\n'.join(lines) + '\n')
