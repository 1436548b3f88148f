/*
 * An enum of two constants, OPEN and CLOSE, and nothing more.
 */
package com.evdedex.infra;

/**
 * The state of the SDK's lifecycle: open until the SDK is shut down.
 */
public enum LifecycleState {
    OPEN,
    CLOSE
}
