/*
 * A single method with no arguments and no result: execute.
 */
package com.evdedex.infra;

/**
 * A request that is built first and sent when execute is called.
 */
public interface RequestTask {
    void execute();
}
