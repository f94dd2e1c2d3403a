// @app Appearance | appearance
// appearance - picks the desktop theme from /rom/themes and /etc/themes.
term.open("Appearance")
print("now: " + sys.theme().name)
let all = sys.themes()
for t in all { print("  " + t.id + "  " + t.name) }
let id = input("theme: ")
if id != null and id.trim() != "" {
  try { print("set: " + sys.set_theme(id.trim())) } catch e { print("error: " + str(e)) }
  input("[press Enter to close] ")
}
