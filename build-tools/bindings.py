"""Generates the view binding classes (com.selvivan.databinding.XBinding for layout x.xml) as ViewBinding
would: a field per view with an id, typed by its tag; inflate/bind for normal roots, inflate(inflater, parent)
for <merge> roots."""
import os
import sys
import xml.etree.ElementTree as ET

ANDROID = '{http://schemas.android.com/apk/res/android}'
VIEW_PACKAGE = {'View', 'ViewGroup', 'ViewStub', 'SurfaceView', 'TextureView'}


def camel(name, upper=False):
    parts = name.split('_')
    text = parts[0] + ''.join(p[:1].upper() + p[1:] for p in parts[1:])
    return text[:1].upper() + text[1:] if upper else text


def java_type(tag):
    if '.' in tag:
        return tag
    if tag in VIEW_PACKAGE:
        return 'android.view.' + tag
    if tag == 'WebView':
        return 'android.webkit.WebView'
    return 'android.widget.' + tag


def views(element):
    for child in element.iter():
        view_id = child.get(ANDROID + 'id', '')
        if child.tag not in ('fragment', 'include', 'merge') and '/' in view_id:
            yield view_id.split('/', 1)[1], java_type(child.tag)


def generate(layout, out_dir):
    root = ET.parse(layout).getroot()
    name = camel(os.path.basename(layout)[:-4], True) + 'Binding'
    fields = list(dict(views(root)).items())
    merge = root.tag == 'merge'
    root_type = 'android.view.View' if merge else java_type(root.tag)
    layout_ref = 'com.selvivan.R.layout.' + os.path.basename(layout)[:-4]
    out = ['package com.selvivan.databinding;', '',
           'public final class %s implements androidx.viewbinding.ViewBinding {' % name,
           '    private final %s rootView;' % root_type]
    out += ['    public final %s %s;' % (t, camel(i)) for i, t in fields]
    out += ['', '    private %s(%s rootView) {' % (name, root_type), '        this.rootView = rootView;']
    out += ['        this.%s = (%s) rootView.findViewById(com.selvivan.R.id.%s);' % (camel(i), t, i) for i, t in fields]
    out += ['    }', '', '    @Override', '    public %s getRoot() {' % root_type, '        return rootView;', '    }', '']
    if merge:
        out += ['    public static %s inflate(android.view.LayoutInflater inflater, android.view.ViewGroup parent) {' % name,
                '        inflater.inflate(%s, parent);' % layout_ref,
                '        return new %s(parent);' % name, '    }']
    else:
        out += ['    public static %s inflate(android.view.LayoutInflater inflater) {' % name,
                '        return inflate(inflater, null, false);', '    }', '',
                '    public static %s inflate(android.view.LayoutInflater inflater, android.view.ViewGroup parent, boolean attach) {' % name,
                '        android.view.View root = inflater.inflate(%s, parent, false);' % layout_ref,
                '        if (attach) parent.addView(root);',
                '        return bind(root);', '    }', '',
                '    public static %s bind(android.view.View root) {' % name,
                '        return new %s((%s) root);' % (name, root_type), '    }']
    out.append('}')
    with open(os.path.join(out_dir, name + '.java'), 'w') as f:
        f.write('\n'.join(out) + '\n')


if __name__ == '__main__':
    os.makedirs(sys.argv[2], exist_ok=True)
    for file in sorted(os.listdir(sys.argv[1])):
        if file.endswith('.xml'):
            generate(os.path.join(sys.argv[1], file), sys.argv[2])
