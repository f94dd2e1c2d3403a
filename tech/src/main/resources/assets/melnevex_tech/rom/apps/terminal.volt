// @app Terminal | terminal
// terminal - the command shell.
// Type a command and its arguments; commands are the programs in /bin and /rom/bin.
// Built in: cd, pwd, clear, exit; any other line is run as Volt. "terminal -c <line>" runs one line and waits for Enter.
// Started with a console (a remote channel's), it runs there; otherwise it opens its window.
if not term.has() { term.open("Terminal") }

fn words(line) {
  let out = []
  for w in line.trim().split(" ") {
    if w != "" { out.push(w) }
  }
  return out
}

fn find(name) {
  // /bin comes first, so a program of your own can stand in for a built-in one.
  for dir in ["/bin", "/rom/bin"] {
    let p = dir + "/" + name + ".volt"
    if fs.exists(p) { return p }
  }
  if fs.exists(name) and not fs.isdir(name) { return fs.resolve(name) }
  if fs.exists(name + ".volt") { return fs.resolve(name + ".volt") }
  return null
}

fn run(line) {
  let ws = words(line)
  if len(ws) == 0 { return null }
  let cmd = ws[0]
  let rest = ws.slice(1)
  if cmd == "cd" {
    if len(rest) == 0 { fs.cd("/") } else { fs.cd(rest[0]) }
    return null
  }
  if cmd == "pwd" {
    print(fs.cwd())
    return null
  }
  if cmd == "clear" {
    term.clear()
    return null
  }
  if cmd == "exit" { exit(0) }
  let path = find(cmd)
  if path == null {
    // Not a command: the line is run as Volt, and the value it ends on is printed.
    let result = null
    try { result = eval(line) } catch e {
      if len(ws) == 1 { print("no such command: " + cmd + " (type help)") } else { print("error: " + str(e)) }
      return null
    }
    if result != null { print(str(result)) }
    return null
  }
  proc.run(path, rest)
  return null
}

if len(args) >= 2 and args[0] == "-c" {
  try { run(args[1]) } catch e { print("error: " + str(e)) }
  print("")
  input("[press Enter to close] ")
} else {
  print("Hard Hoof OS - type help for the commands.")
  while true {
    let line = input(fs.cwd() + "> ")
    if line != null {
      try { run(line) } catch e { print("error: " + str(e)) }
    }
  }
}
