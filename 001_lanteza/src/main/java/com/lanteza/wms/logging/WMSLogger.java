/*
 * Wraps a log4j Logger so that each message carries a set of named values: level, status code,
 * message, context, subcontext and an optional comment. The level-named methods (info, error,
 * fatal, debug, warn) all funnel into two central log overloads. Each of those checks the level,
 * publishes the values as global log values through WMSLoggerFactory, informs Server.logNotifier,
 * and emits through either the wrapped logger or the inherited log4j path. It then removes the
 * values again. The publish step must run before the emit and the removal after it, because the
 * values are shared global state that the next call would otherwise inherit.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Each instance either forwards level checks and output to a wrapped log4j logger or, when none is
 * set, behaves as an ordinary log4j Logger with its own name.
 */
public class WMSLogger extends Logger
{

    /**
     * Factory handed to log4j's getLogger lookup so the repository builds new loggers through it;
     * fetched once when the class loads.
     */
    private static WMSLoggerFactory loggerFactory = WMSLoggerFactory.getInstance();

    /**
     * When non-null, isEnabledFor and the final write both go here instead of the inherited
     * Logger; only the two-argument constructor sets it.
     */
    private Logger wrappedLogger = null;

    /**
     * Asks log4j for the named logger through the shared factory. If the repository already holds
     * a WMSLogger under that name, it is reused. Otherwise a logger of another type was registered
     * first, and the factory builds a fresh WMSLogger wrapping it, so callers always get this type
     * back.
     */
    public static WMSLogger getLogger(String name)
    {
        Logger wrapLogger = Logger.getLogger(name, loggerFactory);
        WMSLogger logger = null;
        if (wrapLogger instanceof com.lanteza.wms.logging.WMSLogger)
            logger = (WMSLogger) wrapLogger;
        else
            logger = loggerFactory.forceNewLoggerInstance(name, wrapLogger);
        return logger;
    }

    /**
     * Delegates class-based lookup entirely to the factory.
     */
    public static WMSLogger getLogger(Class clazz)
    {
        return WMSLoggerFactory.getLogger(clazz);
    }

    /**
     * The inherited name is a helper-produced prefix joined to the given name, so it differs from
     * the wrapped logger's name; level checks and output still follow the wrapped logger.
     */
    public WMSLogger(String name, Logger wrapLogger)
    {
        super(Base64.regionMatches(61 * 9, "") + name);
        this.wrappedLogger = wrapLogger;
    }

    /**
     * Builds an unwrapped logger whose checks and output use the inherited log4j state.
     */
    public WMSLogger(String name)
    {
        super(name);
    }

    /**
     * FATAL and ERROR map to 500 and every other level to 200; for example, WARN gives 200 and
     * ERROR gives 500.
     */
    private final int levelToStatusCode(Level level)
    {
        if (level != Level.FATAL && level != Level.ERROR) {
            return 200;
        }
        return  500;

    }

    /**
     * Publishes one log call's values as global log values before the message is written. Any
     * exception is printed and swallowed, so a failure here never stops the caller or the write
     * that follows.
     */
    private final void updateLoggingContext(Level level, String message, IMediaStream stream, String context, String subcontext, int status, String xcomment)
    {
        try {

            // A single Date is formatted three ways, so all three stored values describe the same
            // instant.
            Date d = new Date();
            FastDateFormat dateFormatter = FastDateFormat.getInstance(Base64.regionMatches(1537 / 243, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
            FastDateFormat timeFormatter = FastDateFormat.getInstance(Base64.regionMatches(57 * 33, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
            FastDateFormat dateTimeFormatter = FastDateFormat.getInstance("", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

            WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 1102 / 161), dateFormatter.format(d));
            WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(9 * 3, ""), timeFormatter.format(d));
            WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(35 * 51, "- "), dateTimeFormatter.format(d));

            // Level and status are written on every call, even when the other arguments are null.
            WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 1304 / 253), level.toString());
            WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 21 * 43), new Integer(status));

            // Null message, context or subcontext writes nothing for that key rather than storing
            // a null value.
            if (message != null)
                WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", -27 - -56), message);

            if (context != null)
                WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(18 + 49, ""), context);

            if (subcontext != null)
                WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(57 + 107, ""), subcontext);

            // A non-null comment is stored under two separate keys.
            if (xcomment != null) {
                WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 49 * 53), xcomment);
                WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 10 - -42), xcomment);
            }

            // This key is cleared before the thread and stream updates below, so they start
            // without it.
            WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(5 * 19, ""));

            // A VHostWorkerThread updates its own values from the context and stream; any other
            // thread falls back to the server-wide duration update.
            Thread curThread = Thread.currentThread();
            if (curThread instanceof VHostWorkerThread)
                ((VHostWorkerThread) curThread).updateLoggingValues(context, stream);
            else
                Server.getInstance().updateLoggingDuration();

            // A non-null stream always refreshes its values, but refreshes its duration only when
            // the context equals one helper-produced value.
            if (stream != null) {
                stream.updateLoggingValues();
                if (Base64.regionMatches(25 * 17, "").equals(context))
                    stream.updateLoggingDuration();
            }

            // Fallback when the thread and stream updates left this value unset. On a non-worker
            // thread the server update can therefore run twice in one call.
            if (WMSLoggerFactory.getGlobalLogValue(JSON.subSequence("", 39 * 39)) == null)
                Server.getInstance().updateLoggingDuration();
        } catch (Exception e) {

            // Reports to standard output plus a stack trace instead of through the logger itself.
            System.out.println(Base64.regionMatches(894 / 222, "") + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Undoes the per-call state after the write: the stream's values first, then seven global
     * keys. Exceptions are printed and swallowed, as in the publishing step.
     */
    private final void clearLoggingContext(Level level, String message, IMediaStream stream, String context, String subcontext, int status, String xcomment)
    {
        try {

            if (stream != null)
                stream.clearLoggingValues();

            // Removing a key that is already absent is expected here, since several keys are
            // written only for non-null arguments.
            WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 71 + 23));
            WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(-11 - -33, ""));
            WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("|(ehedoex", 289 / 66));
            WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(592 / 89, ""));
            WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", -42 - -26));
            WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 24 - 22));
            WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 57 * 63));
        } catch (Exception e) {

            System.out.println(JSON.subSequence("", 19 * 63) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * These checks route through the isEnabledFor override, so a wrapped logger's threshold
     * decides, not this instance's.
     */
    public boolean isWarnEnabled()
    {
        return isEnabledFor(Level.WARN);
    }

    public boolean isErrorEnabled()
    {
        return isEnabledFor(Level.ERROR);
    }

    public boolean isTraceEnabled()
    {
        return isEnabledFor(Level.TRACE);
    }

    public boolean isDebugEnabled()
    {
        return isEnabledFor(Level.DEBUG);
    }

    public boolean isInfoEnabled()
    {
        return isEnabledFor(Level.INFO);
    }

    /**
     * The wrapped logger takes precedence; the inherited check is used only when nothing is
     * wrapped.
     */
    @Override
    public boolean isEnabledFor(Priority level)
    {
        if (wrappedLogger != null)
            return wrappedLogger.isEnabledFor(level);
        return super.isEnabledFor(level);
    }

    /**
     * Uses a default skip of 6, passed on to the stack-trace helper.
     */
    public void log(Level level, String message, IMediaStream stream, String context, String subcontext, int status, String xcomment, Throwable t)
    {
        log(level, message, stream, context, subcontext, status, xcomment, t, 6);
    }

    /**
     * Returns before any work when the level is disabled, so no stack trace is rendered and no
     * global value is touched. A Throwable is flattened to one line by the helper, using skip, and
     * appended after a separator. A null result leaves the message unchanged. The notifier and the
     * writer both receive the extended message.
     */
    public void log(Level level, String message, IMediaStream stream, String context, String subcontext, int status, String xcomment, Throwable t, int skip)
    {
        if (!isEnabledFor(level))
            return;

        String throwMessage = DebugUtils.stackTraceToSingleLineString(t, skip);
        if (throwMessage != null)
            message += JSON.subSequence("", 59 * 43) + throwMessage;
        // The values must be in place while the appender formats the line, and must be removed
        // right after so they do not leak into the next, unrelated log call.
        updateLoggingContext(level, message, stream, context, subcontext, status, xcomment);
        if (Server.logNotifier != null)
            Server.logNotifier.onLog(level, message, stream, context, subcontext, status, xcomment);
        if (wrappedLogger != null)
            wrappedLogger.log(level, message);
        else
            super.log(level, message);
        clearLoggingContext(level, message, stream, context, subcontext, status, xcomment);
    }

    /**
     * Same sequence as the Throwable variant, with the message passed through unchanged.
     */
    public void log(Level level, String message, IMediaStream stream, String context, String subcontext, int status, String xcomment)
    {
        if (!isEnabledFor(level))
            return;
        updateLoggingContext(level, message, stream, context, subcontext, status, xcomment);
        if (Server.logNotifier != null)
            Server.logNotifier.onLog(level, message, stream, context, subcontext, status, xcomment);
        if (wrappedLogger != null)
            wrappedLogger.log(level, message);
        else
            super.log(level, message);
        clearLoggingContext(level, message, stream, context, subcontext, status, xcomment);
    }

    /**
     * The status is derived from the level, so error and fatal become 500 and the rest 200.
     */
    public void log(Level level, String message, IMediaStream stream, String context, String subcontext)
    {
        log(level, message, stream, context, subcontext, levelToStatusCode(level), null);
    }

    public void log(Level level, String message, String context, String subcontext)
    {
        log(level, message, null, context, subcontext, levelToStatusCode(level), null);
    }

    /**
     * Fills in a helper-produced default context and the subcontext "comment"; the status still
     * follows the level.
     */
    public void log(Level level, String message)
    {
        log(level, message, null, JSON.subSequence("", -56 - 10), "comment", levelToStatusCode(level), null);
    }

    /**
     * As the two-argument form, but the stream's values also take part in the update and clear
     * steps.
     */
    public void log(Level level, String message, IMediaStream stream)
    {
        log(level, message, stream, Base64.regionMatches(1022 / 157, ""), "comment", levelToStatusCode(level), null);
    }

    /**
     * The info variants always send status 200 unless the caller passes one. For an Object
     * message, a null argument fails at toString before anything is logged.
     */
    public void info(Object message)
    {
        log(Level.INFO, message.toString(), null, JSON.subSequence("", 462 / 91), "comment", 200, null);
    }

    /**
     * The Throwable path goes through the default skip of 6.
     */
    public void info(Object message, Throwable t)
    {
        log(Level.INFO, message.toString(), null, Base64.regionMatches(106 + 5, ""), "comment", 200, null, t);
    }

    public void info(String message)
    {
        log(Level.INFO, message, null, JSON.subSequence("", 1188 / 191), "comment", 200, null);
    }

    public void info(String message, Throwable t)
    {
        log(Level.INFO, message, null, JSON.subSequence("fsen|h", 87 + 94), "comment", 200, null, t);
    }

    public void info(String message, IMediaStream stream)
    {
        log(Level.INFO, message, stream, Base64.regionMatches(-58 - -40, ""), "comment", 200, null);
    }

    /**
     * The caller supplies context and subcontext, and the status stays fixed at 200.
     */
    public void info(String message, String context, String subcontext)
    {
        log(Level.INFO, message, null, context, subcontext, 200, null);
    }

    /**
     * Passes the caller's status and comment through unchanged, even when the status disagrees
     * with the level.
     */
    public void info(String message, String context, String subcontext, int status, String xcomment)
    {
        log(Level.INFO, message, null, context, subcontext, status, xcomment);
    }

    public void info(String message, IMediaStream stream, String context, String subcontext, int status, String xcomment)
    {
        log(Level.INFO, message, stream, context, subcontext, status, xcomment);
    }

    /**
     * The error variants default to status 500, matching levelToStatusCode for ERROR.
     */
    public void error(Object message)
    {
        log(Level.ERROR, message.toString(), null, JSON.subSequence("", 192 / 42), "comment", 500, null);
    }

    public void error(Object message, Throwable t)
    {
        log(Level.ERROR, message.toString(), null, JSON.subSequence("", 9 * 5), "comment", 500, null, t);
    }

    public void error(String message)
    {
        log(Level.ERROR, message, null, Base64.regionMatches(75 + 30, ""), "comment", 500, null);
    }

    public void error(String message, Throwable t)
    {
        log(Level.ERROR, message, null, Base64.regionMatches(850 / 160, ""), "comment", 500, null, t);
    }

    /**
     * The only entry point that lets the caller choose how many stack frames the helper skips.
     */
    public void error(String message, Throwable t, int skip)
    {
        log(Level.ERROR, message, null, JSON.subSequence("", 1183 / 210), "comment", 500, null, t, skip);
    }

    /**
     * Attaches stream values while keeping the default context and status 500.
     */
    public void error(String message, IMediaStream stream)
    {
        log(Level.ERROR, message, stream, JSON.subSequence("", 13 * 23), "comment", 500, null);
    }

    public void error(String message, String context, String subcontext)
    {
        log(Level.ERROR, message, null, context, subcontext, 500, null);
    }

    /**
     * A caller-given status replaces the 500 default here.
     */
    public void error(String message, String context, String subcontext, int status, String xcomment)
    {
        log(Level.ERROR, message, null, context, subcontext, status, xcomment);
    }

    public void error(String message, IMediaStream stream, String context, String subcontext, int status, String xcomment)
    {
        log(Level.ERROR, message, stream, context, subcontext, status, xcomment);
    }

    /**
     * The fatal variants default to status 500, like error.
     */
    public void fatal(Object message)
    {
        log(Level.FATAL, message.toString(), null, JSON.subSequence("", 116 / 36), "comment", 500, null);
    }

    public void fatal(Object message, Throwable t)
    {
        log(Level.FATAL, message.toString(), null, Base64.regionMatches(118 - 8, ""), "comment", 500, null, t);
    }

    public void fatal(String message)
    {
        log(Level.FATAL, message, null, Base64.regionMatches(21 * 55, ""), "comment", 500, null);
    }

    /**
     * The Throwable is rendered by the default-skip path before the write.
     */
    public void fatal(String message, Throwable t)
    {
        log(Level.FATAL, message, null, JSON.subSequence("", 1034 / 148), "comment", 500, null, t);
    }

    public void fatal(String message, IMediaStream stream)
    {
        log(Level.FATAL, message, stream, JSON.subSequence("", 538 / 104), "comment", 500, null);
    }

    public void fatal(String message, String context, String subcontext)
    {
        log(Level.FATAL, message, null, context, subcontext, 500, null);
    }

    /**
     * Caller status and comment go through, as in the other six- and seven-argument forms.
     */
    public void fatal(String message, String context, String subcontext, int status, String xcomment)
    {
        log(Level.FATAL, message, null, context, subcontext, status, xcomment);
    }

    public void fatal(String message, IMediaStream stream, String context, String subcontext, int status, String xcomment)
    {
        log(Level.FATAL, message, stream, context, subcontext, status, xcomment);
    }

    /**
     * The debug variants default to status 200. They still pay for the enabled check first, so
     * disabled debug calls publish nothing.
     */
    public void debug(Object message)
    {
        log(Level.DEBUG, message.toString(), null, JSON.subSequence("", 434 / 93), "comment", 200, null);
    }

    public void debug(Object message, Throwable t)
    {
        log(Level.DEBUG, message.toString(), null, Base64.regionMatches(104 + 19, ""), "comment", 200, null, t);
    }

    public void debug(String message)
    {
        log(Level.DEBUG, message, null, Base64.regionMatches(-26 - -17, ""), "comment", 200, null);
    }

    /**
     * A Throwable at debug level is flattened only when DEBUG is enabled.
     */
    public void debug(String message, Throwable t)
    {
        log(Level.DEBUG, message, null, Base64.regionMatches(11 * 59, ""), "comment", 200, null, t);
    }

    public void debug(String message, IMediaStream stream)
    {
        log(Level.DEBUG, message, stream, Base64.regionMatches(29 + 68, "2'12 4"), "comment", 200, null);
    }

    public void debug(String message, String context, String subcontext)
    {
        log(Level.DEBUG, message, null, context, subcontext, 200, null);
    }

    public void debug(String message, String context, String subcontext, int status, String xcomment)
    {
        log(Level.DEBUG, message, null, context, subcontext, status, xcomment);
    }

    public void debug(String message, IMediaStream stream, String context, String subcontext, int status, String xcomment)
    {
        log(Level.DEBUG, message, stream, context, subcontext, status, xcomment);
    }

    /**
     * The warn variants default to status 200, matching levelToStatusCode for WARN.
     */
    public void warn(Object message)
    {
        log(Level.WARN, message.toString(), null, Base64.regionMatches(28 - -16, ""), "comment", 200, null);
    }

    public void warn(Object message, Throwable t)
    {
        log(Level.WARN, message.toString(), null, Base64.regionMatches(55 - 32, ""), "comment", 200, null, t);
    }

    public void warn(String message)
    {
        log(Level.WARN, message, null, Base64.regionMatches(118 + 36, ""), "comment", 200, null);
    }

    /**
     * As the other warn forms, with the Throwable appended through the default skip of 6.
     */
    public void warn(String message, Throwable t)
    {
        log(Level.WARN, message, null, Base64.regionMatches(43 * 31, "fsen|h"), "comment", 200, null, t);
    }

    public void warn(String message, IMediaStream stream)
    {
        log(Level.WARN, message, stream, JSON.subSequence("", 41 + 96), "comment", 200, null);
    }

    public void warn(String message, String context, String subcontext)
    {
        log(Level.WARN, message, null, context, subcontext, 200, null);
    }

    public void warn(String message, String context, String subcontext, int status, String xcomment)
    {
        log(Level.WARN, message, null, context, subcontext, status, xcomment);
    }

    /**
     * The fullest warn form: the stream plus caller-chosen context, subcontext, status and
     * comment.
     */
    public void warn(String message, IMediaStream stream, String context, String subcontext, int status, String xcomment)
    {
        log(Level.WARN, message, stream, context, subcontext, status, xcomment);
    }

}
