import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs each line of standard input at the level its first word names ("WARN disk nearly full"), or whole at
 * INFO when the first word is not a level.
 */
public class LogExample {

    public static void main(String[] args) throws IOException {
        final Logger logger = LogManager.getLogger(LogExample.class);
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            // The limit of 2 keeps the rest of the line whole, spaces included. An empty line
            // still gives one element, so words[0] always exists.
            final String[] words = line.split(" ", 2);
            // This is null when the first word names no level, and then the whole line is logged
            // at INFO.
            final Level level = Level.getLevel(words[0]);
            if (level != null) {
                logger.log(level, (words.length > 1) ? words[1] : "");
            } else {
                logger.info(line);
            }
        }
        // Stopping Log4j here lets it write out buffered output before the program exits.
        LogManager.shutdown();
    }
}
