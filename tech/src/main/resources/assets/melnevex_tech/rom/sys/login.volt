// login - the console login screen.
// Holds the console until someone gives a name, then lets them in.
sys.lock()
term.open("Log in")
print("Hard Hoof OS")
print("")
let name = ""
while name == "" {
  let line = input("name: ")
  if line != null { name = line.trim() }
}
sys.unlock(name)
print("Welcome, " + name + ".")
