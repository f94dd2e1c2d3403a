// init - starts the system.
// Runs once at power on, with no terminal; anything it prints goes to the log.
// It starts remoted, which answers remote access, and first-time setup while /etc/setup.done is missing.
proc.spawn("/rom/sys/remoted.volt")
if not fs.exists("/etc/setup.done") { proc.launch("/rom/sys/setup.volt") }
print("init: system ready")
