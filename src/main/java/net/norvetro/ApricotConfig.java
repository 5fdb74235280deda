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
    String adsUrl;
    String statsUrl;

    public static class ApricotConfigBuilder {
        private LogLevel logLevel;
        private String adsUrl = "https://ads.adserver.example/banner-2.0.php";
        private String statsUrl = "https://stats.adserver.example/stat-2.0.php";

        ApricotConfigBuilder() {}


        public ApricotConfigBuilder logLevel(LogLevel logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public ApricotConfigBuilder adsUrl(String adsUrl) {
            this.adsUrl = adsUrl;
            return this;
        }

        public ApricotConfigBuilder statsUrl(String statsUrl) {
            this.statsUrl = statsUrl;
            return this;
        }

        public ApricotConfig build() {
            return new ApricotConfig(logLevel, adsUrl, statsUrl);
        }

        @Override
        public String toString() {
            return "ApricotConfig.ApricotConfigBuilder(logLevel=" + this.logLevel + ", adsUrl=" + this.adsUrl + ", statsUrl=" + this.statsUrl + ")";
        }
    }
}
