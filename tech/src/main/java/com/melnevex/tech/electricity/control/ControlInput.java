package com.melnevex.tech.electricity.control;

/** A terminal that draws a control signal from its bundle. */
public interface ControlInput extends ControlTerminal {
    /** The input's resistance, in ohms. */
    int resistanceOhms();

    /** The current this input asks for when the bundle sits at the given voltage. */
    int requestedMicroamps(int sourceMillivolts);

    /** Receives the solved signal; {@link ControlSignal#OFF} when cut off. */
    void acceptControl(ControlSignal signal);
}
