// @app System | system
// system - what this computer is and how it runs.
term.open("System")
let m = sys.machine()
let p = sys.power()
let mem = sys.memory()
print(sys.version())
print("machine: " + m.kind + ", " + str(m.clock_hz) + " Hz, " + str(m.ram) + " B RAM, " + str(m.cards) + " network cards")
print("power: " + str(p.watts) + " W, " + str(p.stored) + " of " + str(p.capacity) + " J stored")
print("memory: " + str(mem.used) + " of " + str(mem.total) + " B used")
print("processes: " + str(sys.cpu().processes) + ", up " + str(sys.uptime()) + " s")
input("[press Enter to close] ")
