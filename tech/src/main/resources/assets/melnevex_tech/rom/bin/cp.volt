// cp - copies a file or folder.
if len(args) != 2 { print("usage: cp <from> <to>") } else { fs.copy(args[0], args[1]) }
