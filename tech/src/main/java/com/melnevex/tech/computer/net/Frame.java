package com.melnevex.tech.computer.net;

/**
 * One network message: the sender's address and hardware id, the address it is for ("*" for
 * everyone, "hw:..." for one card), the ports, the data (a plain bus value) and how many times an
 * exchange passed it on.
 */
public record Frame(String from, String fromHw, String to, int port, int fromPort, Object data, int hops) {
}
