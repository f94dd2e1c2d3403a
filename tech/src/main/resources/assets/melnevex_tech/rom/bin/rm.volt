// rm - removes files or folders.
if len(args) == 0 { print("usage: rm <path> ...") }
for p in args { fs.remove(p) }
