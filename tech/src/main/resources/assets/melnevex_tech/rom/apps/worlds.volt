// @app Worlds | worlds
// worlds - the worlds the Dimension Creators and Gateways on the bus know.
term.open("Worlds")
let found = false
for kind in ["dimension_creator", "gateway"] {
  for d in dev.list() {
    if d.kind == kind {
      found = true
      print(d.label + ":")
      for w in dev.call(d.id, "worlds") { print("  " + str(w.name) + "  " + str(w.id)) }
    }
  }
}
if not found { print("no dimension creator or gateway on the bus") }
input("[press Enter to close] ")
