// setup - first-time setup.
// Started by init while /etc/setup.done is missing: names the computer (its root drive's label),
// then writes /etc/setup.done so it runs only once.
term.open("Setup")
print("Welcome to Hard Hoof OS.")
let name = input("Name this computer (Enter skips): ")
if name != null and name.trim() != "" { sys.label(name.trim()) }
if not fs.exists("/etc") { fs.mkdir("/etc") }
fs.write("/etc/setup.done", "done\n")
print("Setup is done.")
