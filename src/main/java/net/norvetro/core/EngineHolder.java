/*
 * Keeps one process-wide engine and its mode in static fields. Until configure is called,
 * getEngine returns a DummyController and getMode returns DUMMY.
 */
package net.norvetro.core;

import lombok.NonNull;

import net.norvetro.dummy.DummyController;

/**
 * Хранит текущий движок и режим его работы.
 */
public class EngineHolder {
    @NonNull
    private static EngineMode mode = EngineMode.DUMMY;
    @NonNull
    private static Engine engine = new DummyController();

    public static Engine getEngine() {
        return engine;
    }

    /**
     * Replaces the engine and the mode together. If either is null, it throws before anything is
     * assigned.
     */
    public static void configure(@NonNull Engine engine, @NonNull EngineMode mode) {
        if (engine == null) {
            throw new NullPointerException("engine");
        }
        if (mode == null) {
            throw new NullPointerException("mode");
        }
        EngineHolder.engine = engine;
        EngineHolder.mode = mode;
    }

    public static EngineMode getMode() {
        return mode;
    }
}
