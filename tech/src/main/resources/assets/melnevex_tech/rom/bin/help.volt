// help - lists the commands.
print("Built in: cd, pwd, clear, exit")
for dir in ["/rom/bin", "/bin"] {
  if fs.isdir(dir) {
    for e in fs.list(dir) {
      if not e.dir and e.name.ends(".volt") {
        print("  " + e.name.replace(".volt", ""))
      }
    }
  }
}
