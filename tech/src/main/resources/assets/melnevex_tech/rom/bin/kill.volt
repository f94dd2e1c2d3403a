// kill - stops a program by its number (see ps).
if len(args) == 0 { print("usage: kill <pid>") } else { proc.kill(num(args[0])) }
