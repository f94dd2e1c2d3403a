package com.melnevex.tech.electricity.control;

/** A face of a block that joins a control bundle: an input, an output, or both. */
public interface ControlTerminal {
}
