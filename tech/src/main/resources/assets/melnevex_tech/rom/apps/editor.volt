// @app Editor | editor
// editor - a line editor: editor <file>. Lines typed are added; :p shows the text, :d <n> drops line n,
// :w saves, :q closes.
term.open("Editor")
let path = null
if len(args) > 0 { path = fs.resolve(args[0]) } else { path = fs.resolve(input("file: ").trim()) }
let lines = []
if fs.exists(path) { lines = fs.read(path).split("\n") }
print(path + ": " + str(len(lines)) + " lines (:p show, :d n drop, :w save, :q close)")
while true {
  let line = input(str(len(lines) + 1) + " ")
  if line == null { line = "" }
  if line == ":q" { exit(0) }
  if line == ":w" {
    fs.write(path, lines.join("\n"))
    print("saved " + path)
  } else if line == ":p" {
    let n = 1
    for l in lines {
      print(str(n) + " " + l)
      n = n + 1
    }
  } else if line.starts(":d ") {
    let n = num(line.slice(3).trim())
    if n != null and n >= 1 and n <= len(lines) { lines.remove(n - 1) } else { print("no line " + line.slice(3)) }
  } else {
    lines.push(line)
  }
}
