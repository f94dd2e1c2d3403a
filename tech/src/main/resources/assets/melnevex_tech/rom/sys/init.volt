// init - starts the system.
// Runs once at power on, with no terminal; anything it prints goes to the log.
print("init: system ready")
