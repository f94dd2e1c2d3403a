// devices - lists the devices on the bus.
let all = dev.list()
if len(all) == 0 { print("no devices; connect machines with data cable") }
for d in all { print(d.id + "  " + d.kind + "  " + d.label) }
