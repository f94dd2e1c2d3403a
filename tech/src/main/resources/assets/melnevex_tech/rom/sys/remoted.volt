// remoted - answers remote access.
// Started by init. Listens for the channels players open from Hard Hoof Studio and gives each a
// console running the shell, as the player who opened it. It listens for remote events only, so
// disk, theme and device events never wake it.
remote.listen(true)
while true {
  let e = event.wait()
  if e.type == "remote" and e.what == "open" {
    remote.user(e.ch, e.player)
    remote.console(e.ch, "/rom/apps/terminal.volt")
  }
}
