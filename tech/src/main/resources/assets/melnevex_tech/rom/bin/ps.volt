// ps - lists the running programs.
for p in proc.list() {
  print(str(p.pid) + "  " + p.status + "  " + p.name)
}
