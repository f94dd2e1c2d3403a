// @app Storage | storage
// storage - the items of an Item Controller's storage: list, find <text>, get <item> <count> (to the
// first endpoint that is not storage), q to close.
term.open("Storage")
let c = dev.find("item_controller")
if c == null {
  print("no item controller on the bus")
  input("[press Enter to close] ")
  exit(0)
}
fn items() { return dev.call(c, "items", "storage") }
fn out() {
  for e in dev.call(c, "endpoints") {
    if not e.tank { return e.id }
  }
  return null
}
while true {
  let line = input("storage> ")
  if line != null {
    let ws = line.trim().split(" ")
    if ws[0] == "q" { exit(0) }
    if ws[0] == "list" or ws[0] == "find" {
      for i in items() {
        if ws[0] == "list" or len(ws) < 2 or i.item.contains(ws[1]) or i.name.lower().contains(ws[1].lower()) {
          print(str(i.count) + "  " + i.name + "  (" + i.item + ")")
        }
      }
    } else if ws[0] == "get" and len(ws) >= 2 {
      let want = ws[1]
      for i in items() {
        if i.item.contains(want) { want = i.item }
      }
      let count = 1
      if len(ws) >= 3 { count = num(ws[2]) }
      try { print("moved " + str(dev.call(c, "move", "storage", out(), count, want))) } catch e { print("error: " + str(e)) }
    } else if ws[0] != "" {
      print("list, find <text>, get <item> <count>, q")
    }
  }
}
