// mv - moves or renames a file or folder.
if len(args) != 2 { print("usage: mv <from> <to>") } else { fs.move(args[0], args[1]) }
