package com.melnevex.tech.computer.rack;

import com.melnevex.tech.computer.ComputerHost;
import com.melnevex.tech.computer.host.ViewerGate;

/** A computer a console can drive: a rack chassis or a router. */
public interface ConsoleTarget extends ComputerHost {
    /** The name shown in the console's source line. */
    String name();

    /** Who watches its screen. */
    ViewerGate viewers();
}
