// cat - prints files.
if len(args) == 0 { print("usage: cat <file> ...") }
for p in args { print(fs.read(p)) }
