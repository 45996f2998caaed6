package com.alderia.community.dist.config;

/** Stores only the visual position of the local control window. */
public record ControlWindowPosition(int x, int y) {

    /**
     * Each coordinate must lie in -100000..100000 inclusive. Negative values are accepted.
     */
    public ControlWindowPosition validated() {
        if (x < -100_000 || x > 100_000 || y < -100_000 || y > 100_000) {
            throw new IllegalArgumentException("Local control window position is outside the supported desktop range.");
        }
        return this;
    }
}
