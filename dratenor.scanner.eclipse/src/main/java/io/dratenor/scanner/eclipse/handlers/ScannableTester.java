package io.dratenor.scanner.eclipse.handlers;

import org.eclipse.core.expressions.PropertyTester;

/** Enables/disables "Scan with DrateNor" based on the selection. */
public class ScannableTester extends PropertyTester {
    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        try {
            // Called for menu enablement, so it must return quickly and must not propagate errors.
            return ScanHandler.isScannableNode(receiver);
        } catch (Exception e) {
            // Any failure disables the command instead of breaking expression evaluation.
            return false; // never throw from a tester
        }
    }
}
