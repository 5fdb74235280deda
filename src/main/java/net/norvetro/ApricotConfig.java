package net.norvetro;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class ApricotConfig {

    @AllArgsConstructor
    public enum LogLevel {
        NONE (0),
        ERROR(1),
        WARN (2),
        DEBUG(3),
        INFO (4);

        @Getter
        private final int level;
    }

    public static ApricotConfigBuilder builder() {
        return new ApricotConfigBuilder();
    }

    LogLevel logLevel;

    public static class ApricotConfigBuilder {
        private LogLevel logLevel;

        ApricotConfigBuilder() {}


        public ApricotConfigBuilder logLevel(LogLevel logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public ApricotConfig build() {
            return new ApricotConfig(logLevel);
        }

        @Override
        public String toString() {
            return "ApricotConfig.ApricotConfigBuilder(logLevel=" + this.logLevel + ")";
        }
    }
}
