/*
 * Lists the lifecycle states the coordinator moves through, each with a launcher label; STOPPING
 * and ERROR show the same label as STOPPED, and only STOPPED or ERROR allow a start.
 */
package com.alderia.community.dist.runtime;

/** Server lifecycle state displayed by the launcher. */
public enum ServerStatus {
    STOPPED("Stopped"),
    STARTING_DATABASE("Starting"),
    STARTING_APPLICATION("Starting"),
    RUNNING("Running"),
    STOPPING("Stopped"),
    ERROR("Stopped");

    private final String displayName;

    ServerStatus(String displayName) { this.displayName = displayName; }

    public String displayName() { return displayName; }

    public boolean canStart() { return this == STOPPED || this == ERROR; }

    public boolean canStop() { return this == RUNNING; }
}
