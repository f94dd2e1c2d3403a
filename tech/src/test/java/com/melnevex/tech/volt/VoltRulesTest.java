/*
 * Compiles small Volt programs and runs them on a fresh Vm to check operator precedence, stopping
 * when the instruction budget runs out, and failure at compile time or at run time.
 */
package com.melnevex.tech.volt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

/** The rules computer programs rest on: evaluation order, the instruction budget, and the two error paths. */
class VoltRulesTest {
    private static Vm run(String source, int budget) {
        // Every run gets a new, empty map, so tests share no state.
        Vm vm = new Vm(Volt.compile(source, "test"), Stdlib.core(), new HashMap<>());
        vm.run(budget);
        return vm;
    }

    @Test
    void aProgramRunsToItsResult() {
        Vm vm = run("return 2 + 3 * 4", 10_000);
        assertEquals(Vm.Status.DONE, vm.status());
        // Multiplication binds first: 3 * 4 is 12, plus 2 gives 14, and numbers come back as
        // doubles.
        assertEquals(14.0, vm.result());
    }

    @Test
    void aRunStopsWhenItsBudgetIsSpent() {
        Vm vm = run("while true { }", 1_000);
        assertEquals(Vm.Status.RUNNING, vm.status());
        // The count only has to fall within 10 of the budget, not land on it exactly.
        assertEquals(1_000, vm.executed(), 10);
    }

    @Test
    void badProgramsFailAtCompileOrAtRun() {
        assertThrows(VoltException.class, () -> Volt.compile("return (1 +", "test"));
        // This source compiles; adding nil fails only while running, and it sets FAILED instead of
        // throwing.
        Vm vm = run("return 1 + nil", 10_000);
        assertEquals(Vm.Status.FAILED, vm.status());
    }
}
