package com.alderia.community.dist.runtime;

/** Value object describing the current server status for listeners. */
public record StatusSnapshot(ServerStatus status, String url, String message) { }
