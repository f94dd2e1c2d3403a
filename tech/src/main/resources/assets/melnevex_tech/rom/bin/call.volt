// call - runs a device operation: call <device id> <op> [args...]; without an op, lists the ops.
fn value(a) {
  // Numbers go as numbers, true/false as flags, anything else as text.
  if a == "true" { return true }
  if a == "false" { return false }
  let n = null
  try { n = num(a) } catch e { n = null }
  if n == null { return a }
  return n
}

if len(args) == 0 {
  print("usage: call <device id> [op] [args...]   (devices lists the ids)")
} else {
  if len(args) == 1 {
    for op in dev.ops(args[0]) {
      print(op.name + "(" + op.args.join(", ") + ") - " + op.doc)
    }
  } else {
    let id = args[0]
    let op = args[1]
    let v = []
    for a in args.slice(2) { v.push(value(a)) }
    let n = len(v)
    let out = null
    if n == 0 { out = dev.call(id, op) }
    if n == 1 { out = dev.call(id, op, v[0]) }
    if n == 2 { out = dev.call(id, op, v[0], v[1]) }
    if n == 3 { out = dev.call(id, op, v[0], v[1], v[2]) }
    if n >= 4 { out = dev.call(id, op, v[0], v[1], v[2], v[3]) }
    print(str(out))
  }
}
