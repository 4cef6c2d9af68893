# Merges resource folders into one for aapt and pins every resource they define to the id that the
# committed R.java gives it (values/public.xml), declaring each R.java view id so that it can be pinned.
# usage: merge_res.py R.java OUT RES...  (values files of the later folders get a prefix, so none is overwritten)
import os, re, shutil, sys
import xml.etree.ElementTree as ET

r_java, out, dirs = sys.argv[1], sys.argv[2], sys.argv[3:]
ids = {}
kind = None
for line in open(r_java, encoding='utf-8'):
	m = re.search(r'static final class (\w+)', line)
	if m:
		kind = m.group(1)
	m = re.search(r'static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', line)
	if m and kind != 'styleable':
		ids[(kind, m.group(1))] = m.group(2)

shutil.rmtree(out, ignore_errors=True)
defined = set()
value_tags = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'style': 'style', 'string-array': 'array',
	'integer-array': 'array', 'array': 'array', 'bool': 'bool', 'integer': 'integer', 'plurals': 'plurals'}
for n, res in enumerate(dirs):
	if not os.path.isdir(res):
		continue
	for sub in sorted(os.listdir(res)):
		os.makedirs(os.path.join(out, sub), exist_ok=True)
		for f in sorted(os.listdir(os.path.join(res, sub))):
			src = os.path.join(res, sub, f)
			if sub.split('-')[0] != 'values':
				if not os.path.exists(os.path.join(out, sub, f)):
					shutil.copy(src, os.path.join(out, sub, f))
				defined.add((sub.split('-')[0], f.split('.')[0]))
				continue
			shutil.copy(src, os.path.join(out, sub, (f if n == 0 else 'lib%d_%s' % (n, f))))
			for e in ET.parse(src).getroot():
				name = e.get('name', '')
				if e.tag == 'item' and e.get('type'):
					defined.add((e.get('type'), name))
				elif e.tag in value_tags:
					defined.add((value_tags[e.tag], name))
				elif e.tag == 'attr' and ':' not in name:
					defined.add(('attr', name))
				elif e.tag == 'declare-styleable':
					for a in e.iter('attr'):
						if ':' not in a.get('name') and (a.get('format') or len(a)):
							defined.add(('attr', a.get('name')))

os.makedirs(os.path.join(out, 'values'), exist_ok=True)
with open(os.path.join(out, 'values', 'public.xml'), 'w', encoding='utf-8') as p:
	p.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
	for (t, name), i in sorted(ids.items(), key=lambda x: x[1]):
		if t == 'id' and ('id', name) not in defined:
			p.write('\t<item type="id" name="%s"/>\n' % name)
			defined.add(('id', name))
	names = {(t, n.replace('.', '_')): n for t, n in defined}
	for (t, name), i in sorted(ids.items(), key=lambda x: x[1]):
		if (t, name) in names:
			p.write('\t<public type="%s" name="%s" id="%s"/>\n' % (t, names[(t, name)], i))
	p.write('</resources>\n')
