/*
 * Immutable settings built with a Lombok builder: a log level plus ads and stats URLs that keep
 * defaults unless set.
 */
package net.norvetro;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Value;

@Value
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class ApricotConfig {

    @AllArgsConstructor
    public enum LogLevel {
        /**
         * The numeric level rises from NONE at 0 to INFO at 4.
         */
        NONE (0),
        ERROR(1),
        WARN (2),
        DEBUG(3),
        INFO (4);

        @Getter
        private final int level;
    }

    LogLevel logLevel;
    @Builder.Default
    String adsUrl = "https://ads.adserver.example/banner-2.0.php";
    @Builder.Default
    String statsUrl = "https://stats.adserver.example/stat-2.0.php";
}
