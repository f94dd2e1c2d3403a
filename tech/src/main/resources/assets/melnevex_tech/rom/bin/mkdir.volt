// mkdir - makes folders.
if len(args) == 0 { print("usage: mkdir <folder> ...") }
for p in args { fs.mkdir(p) }
