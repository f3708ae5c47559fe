"""Stand-in for the converter that the app bundles in kit.zip; the real one rebuilds the game into an
Android package. This one takes the same command, `app.py convert <image> android <output>`, reads
the game's executable from the image's ISO 9660 root directory and writes the output as a zip that
holds the executable's bytes. It prints progress lines as the app reads them ("0.250 Step") and,
when it cannot go on, `problem <why>` with exit code 1."""
import struct
import sys
import zipfile

EXECUTABLES = ('SLUS_218.42', 'SLES_444.44')


def say(line):
    print(line, flush=True)


def fail(why):
    say('problem ' + why)
    sys.exit(1)


def executable(disc):
    """Returns the name and the bytes of the first known executable in the root directory."""
    disc.seek(16 * 2048)
    volume = disc.read(2048)
    if volume[1:6] != b'CD001':
        fail('this is no ISO 9660 image')
    extent, size = struct.unpack_from('<I4xI', volume, 156 + 2)
    disc.seek(extent * 2048)
    records = disc.read(size)
    at = 0
    while at + 33 < len(records):
        length = records[at]
        if length == 0:
            at = (at // 2048 + 1) * 2048
            continue
        name = records[at + 33:at + 33 + records[at + 32]].decode('latin-1').split(';')[0]
        if name in EXECUTABLES:
            extent, size = struct.unpack_from('<I4xI', records, at + 2)
            disc.seek(extent * 2048)
            return name, disc.read(size)
        at += length
    fail('the disc holds neither ' + ' nor '.join(EXECUTABLES))


def convert(image, output):
    say('0.100 Reading the disc')
    with open(image, 'rb') as disc:
        name, code = executable(disc)
    if not code.strip(b'\0'):
        fail(name + ' is cut short on this disc')
    say('0.500 Packing')
    with zipfile.ZipFile(output, 'w') as apk:
        apk.writestr(name, code)


if __name__ == '__main__':
    if sys.argv[1:2] != ['convert'] or len(sys.argv) != 5 or sys.argv[3] != 'android':
        fail('usage: app.py convert <image> android <output>')
    convert(sys.argv[2], sys.argv[4])
