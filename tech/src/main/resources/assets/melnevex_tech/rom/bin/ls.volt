// ls - lists a folder (the current one by default).
let path = null
if len(args) > 0 { path = args[0] }
for e in fs.list(path) {
  if e.dir { print(e.name + "/") } else { print(e.name + "  " + str(e.size) + " B") }
}
