/*
 * Declares one no-argument callback, delayedAction, for implementers to supply.
 */
package info.altezo.gaservices;

public interface DelayedAction {
    void delayedAction();
}
