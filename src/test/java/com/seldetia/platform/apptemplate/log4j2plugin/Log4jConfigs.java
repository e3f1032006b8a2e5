/*
 * Test helpers for building Log4j from XML text and reading log directories. start wraps the given
 * appender elements into a complete configuration whose root logger, at trace, writes to "A", then
 * starts a new context with it. files lists a directory in path order, which puts timestamped
 * segments in time order.
 */
package com.seldetia.platform.apptemplate.log4j2plugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;

/**
 * Starts a logger context from a log4j2.xml whose root logger writes to the appender named "A".
 */
final class Log4jConfigs {

    private Log4jConfigs() {
    }

    static LoggerContext start(String appenders) throws IOException {
        final String xml = "<Configuration status=\"error\"><Appenders>" + appenders + "</Appenders>"
                + "<Loggers><Root level=\"trace\"><AppenderRef ref=\"A\"/></Root></Loggers></Configuration>";
        // Each call makes its own context apart from the global one, so tests share no
        // configuration; the caller has to stop it.
        final LoggerContext ctx = new LoggerContext("test");
        ctx.start(new XmlConfiguration(ctx,
                new ConfigurationSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))));
        return ctx;
    }

    /**
     * The files of the directory, sorted by name.
     */
    static List<Path> files(Path dir) throws IOException {
        // Files.list keeps the directory open until its stream is closed.
        try (Stream<Path> files = Files.list(dir)) {
            return files.sorted().toList();
        }
    }
}
