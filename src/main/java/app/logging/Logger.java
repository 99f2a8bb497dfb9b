/*
 * Named logger with error, warn and trace output and a trace-enabled check.
 */
package app.logging;

public interface Logger {
    void error(String content, Throwable cause);

    String getName();

    boolean isTraceEnabled();

    void trace(String content);

    void warn(String content);
}
