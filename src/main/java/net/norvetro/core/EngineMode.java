package net.norvetro.core;

/**
 * DUMMY is the mode EngineHolder holds until configure is called.
 */
public enum EngineMode {
    /**
     * Режим-заглушка, используется по умолчанию.
     */
    DUMMY,
    /**
     * Тестовый режим.
     */
    TEST,
    /**
     * Основной режим работы.
     */
    NORMAL
}
