// @app Files | files
// files - walks the folders: type a folder to open it, a file to show it, .. to go up, q to close.
term.open("Files")
let here = "/"
if len(args) > 0 { here = fs.resolve(args[0]) }
while true {
  term.clear()
  print(here)
  for e in fs.list(here) {
    if e.dir { print("  " + e.name + "/") } else { print("  " + e.name + "  " + str(e.size) + " B") }
  }
  let line = input("open: ")
  if line != null {
    let name = line.trim()
    if name == "q" { exit(0) }
    if name == ".." { here = fs.parent(here) } else if name != "" {
      let path = fs.join(here, name)
      if not fs.exists(path) { print("no such file: " + name) }
      else if fs.isdir(path) { here = path }
      else {
        print(fs.read(path))
        input("[press Enter] ")
      }
    }
  }
}
