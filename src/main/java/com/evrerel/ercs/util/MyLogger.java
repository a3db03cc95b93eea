/*
 * Sends app logging to two places: Android logcat under one tag, only while RCSConfig.IS_DEBUG is
 * set, and log4j loggers named after each MyLogger's name. initLogger sets up the file side. It
 * creates four directories under RCSApp.MTC_LOG_PATH and configures four file outputs with DEBUG,
 * ERROR, WARN and INFO priorities, all using the same size, backup and pattern settings. getLogger
 * hands out one shared instance per name from a static table. The level methods build the logcat
 * line, apply a 3000-character limit and report an OutOfMemoryError through the "all" logger.
 */
package com.evrerel.ercs.util;

import android.util.Log;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.RCSConfig;

import java.io.File;
import java.util.Hashtable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class MyLogger {
    /**
     * Holds one instance per name, created on first request and reused afterwards. Entries are
     * never removed, so the table grows with each distinct name asked for.
     */
    private static Hashtable<String, MyLogger> sLoggerTable = new Hashtable<String, MyLogger>();
    private static final String LOG_TAG = "RCSApp";
    private String mClassName;

    public static void initLogger () {
        String debugLogPath = RCSApp.MTC_LOG_PATH + File.separator + "debug";
        String errorLogPath = RCSApp.MTC_LOG_PATH + File.separator + "error";

        String warnLogPath = RCSApp.MTC_LOG_PATH + File.separator + "warn";

        String infoLogPath = RCSApp.MTC_LOG_PATH + File.separator + "info";

        // mkdir creates only the last path element and its result is ignored, so these directories
        // appear only when RCSApp.MTC_LOG_PATH already exists.
        File file = new File(debugLogPath);
        file.mkdir();
        File file1 = new File(errorLogPath);
        file1.mkdir();
        File file2 = new File(warnLogPath);
        file2.mkdir();
        File file3 = new File(infoLogPath);
        file3.mkdir();

        // This configurator is the only one that never calls setResetConfiguration(false); the
        // three below pass false before configuring. All four keep the root level at DEBUG and
        // differ in priority, org.apache level and file.
        final LogConfigurator debugLogConfigurator = new LogConfigurator();
        debugLogConfigurator.setUseFileAppender(true);
        debugLogConfigurator.setRootLevel(Level.DEBUG);
        debugLogConfigurator.setPriority(Priority.DEBUG);
        debugLogConfigurator.setLevel("org.apache", Level.DEBUG);
        debugLogConfigurator.setFileName(debugLogPath + File.separator + "debug.log");
        // The limit is 1024 * 1024 = 1,048,576 with a backup count of 3, and the same values are
        // repeated for all four files.
        debugLogConfigurator.setMaxFileSize(1024 * 1024);
        debugLogConfigurator.setMaxBackupSize(3);
        // The pattern writes date and time, then thread name and elapsed milliseconds (%t:%r),
        // then the level (%p). After that come the logger name padded to 20 characters (%-20c),
        // the message and a newline.
        debugLogConfigurator.setFilePattern("%-d{yyyy-MM-dd HH:mm:ss} [%t:%r]-[%p]-[%-20c] %m%n");
        debugLogConfigurator.configure();

        final LogConfigurator errorLogConfigurator = new LogConfigurator();
        errorLogConfigurator.setResetConfiguration(false);
        errorLogConfigurator.setUseFileAppender(true);
        errorLogConfigurator.setRootLevel(Level.DEBUG);
        errorLogConfigurator.setPriority(Priority.ERROR);
        errorLogConfigurator.setLevel("org.apache", Level.ERROR);
        errorLogConfigurator.setFileName(errorLogPath + File.separator + "error.log");
        errorLogConfigurator.setMaxFileSize(1024 * 1024);
        errorLogConfigurator.setMaxBackupSize(3);
        errorLogConfigurator.setFilePattern("%-d{yyyy-MM-dd HH:mm:ss} [%t:%r]-[%p]-[%-20c] %m%n");
        errorLogConfigurator.configure();


        final LogConfigurator warnLogConfigurator = new LogConfigurator();
        warnLogConfigurator.setResetConfiguration(false);
        warnLogConfigurator.setUseFileAppender(true);
        warnLogConfigurator.setRootLevel(Level.DEBUG);
        warnLogConfigurator.setPriority(Priority.WARN);
        warnLogConfigurator.setLevel("org.apache", Level.WARN);
        warnLogConfigurator.setFileName(warnLogPath + File.separator + "warn.log");
        warnLogConfigurator.setMaxFileSize(1024 * 1024);
        warnLogConfigurator.setMaxBackupSize(3);
        warnLogConfigurator.setFilePattern("%-d{yyyy-MM-dd HH:mm:ss} [%t:%r]-[%p]-[%-20c] %m%n");
        warnLogConfigurator.configure();

        final LogConfigurator infoLogConfigurator = new LogConfigurator();
        infoLogConfigurator.setResetConfiguration(false);
        infoLogConfigurator.setUseFileAppender(true);
        infoLogConfigurator.setRootLevel(Level.DEBUG);
        infoLogConfigurator.setPriority(Priority.INFO);
        infoLogConfigurator.setLevel("org.apache", Level.INFO);
        infoLogConfigurator.setFileName(infoLogPath + File.separator + "info.log");
        infoLogConfigurator.setMaxFileSize(1024 * 1024);
        infoLogConfigurator.setMaxBackupSize(3);
        infoLogConfigurator.setFilePattern("%-d{yyyy-MM-dd HH:mm:ss} [%t:%r]-[%p]-[%-20c] %m%n");
        infoLogConfigurator.configure();
    }


    /**
     * The same name always returns the same object. A null name makes Hashtable throw
     * NullPointerException.
     */
    public static MyLogger getLogger(String className) {
        MyLogger classLogger = sLoggerTable.get(className);
        if (classLogger == null) {
            classLogger = new MyLogger(className);
            sLoggerTable.put(className, classLogger);
        }
        return classLogger;
    }

    /**
     * Equivalent to getLogger("all"). That shared instance is also where the level methods report
     * an OutOfMemoryError.
     */
    public static MyLogger getLogger() {
        String className = "all";
        MyLogger classLogger = sLoggerTable.get(className);
        if (classLogger == null) {
            classLogger = new MyLogger(className);
            sLoggerTable.put(className, classLogger);
        }
        return classLogger;
    }

    private MyLogger(String name) {
        mClassName = name;
    }

    /**
     * Verbose messages go to log4j at DEBUG, because log4j has no verbose level. A message of 3000
     * characters or more is dropped from both logcat and file, and a null log throws at length().
     */
    public void v(String log) {
        if (log.length() < 3000) {
            if (RCSConfig.IS_DEBUG) {
                // For name Foo on thread main, the log "hi" prints as {Thread:main}[Foo:] hi under
                // the tag RCSApp.
                Log.v(LOG_TAG, "{Thread:" + Thread.currentThread().getName() + "}[" + mClassName + ":] " + log);
            }
            Logger.getLogger(mClassName).debug(log);
        }
    }

    /**
     * Applies the same 3000-character limit as v, covering logcat too. An OutOfMemoryError while
     * building or writing the line is caught and logged through "all" instead of propagating.
     */
    public void d(String log) {
        if (log.length() < 3000) {

            try {
                if (RCSConfig.IS_DEBUG) {
                    Log.d(LOG_TAG, "{Thread:" + Thread.currentThread().getName() + "}[" + mClassName + ":] " + log);
                }
                Logger.getLogger(mClassName).debug(log);
            } catch (OutOfMemoryError e) {
                MyLogger.getLogger("all").e("", e);
            }

        }
    }

    /**
     * Unlike v and d, the logcat line is printed before the length check. A message of 3000
     * characters or more still reaches logcat when IS_DEBUG is true but is left out of the log4j
     * files; w and e(String) follow the same order.
     */
    public void i(String log) {
        if (RCSConfig.IS_DEBUG) {
            Log.i(LOG_TAG, "{Thread:" + Thread.currentThread().getName() + "}[" + mClassName + ":] " + log);
        }
        if (log.length() < 3000) {
            try {
                Logger.getLogger(mClassName).info(log);
            } catch (OutOfMemoryError e) {
                MyLogger.getLogger("all").e("", e);
            }
        }
    }

    /**
     * The stack trace text is appended after a newline only for logcat. log4j receives the message
     * and the throwable separately, and the length limit checks the message alone.
     */
    public void i(String log, Throwable tr) {
        if (RCSConfig.IS_DEBUG) {
            Log.i(LOG_TAG, "{Thread:" + Thread.currentThread().getName() + "}[" + mClassName + ":] " + log + "\n" +
                    Log.getStackTraceString(tr));
        }
        if (log.length() < 3000) {
            try {
                Logger.getLogger(mClassName).info(log, tr);
            } catch (OutOfMemoryError e) {
                MyLogger.getLogger("all").e("", e);
            }
        }
    }

    public void w(String log) {
        if (RCSConfig.IS_DEBUG) {
            Log.w(LOG_TAG, "{Thread:" + Thread.currentThread().getName() + "}[" + mClassName + ":] " + log);
        }
        if (log.length() < 3000) {
            try {
                Logger.getLogger(mClassName).warn(log);
            } catch (OutOfMemoryError e) {
                MyLogger.getLogger("all").e("", e);
            }
        }
    }

    public void w(String log, Throwable tr) {
        if (RCSConfig.IS_DEBUG) {
            Log.w(LOG_TAG, "{Thread:" + Thread.currentThread().getName() + "}[" + mClassName + ":] " + log + "\n" +
                    Log.getStackTraceString(tr));
        }
        if (log.length() < 3000) {
            try {
                Logger.getLogger(mClassName).warn(log, tr);
            } catch (OutOfMemoryError e) {
                MyLogger.getLogger("all").e("", e);
            }
        }
    }


    public void e(String log) {
        if (RCSConfig.IS_DEBUG) {
            Log.e(LOG_TAG, "{Thread:" + Thread.currentThread().getName() + "}[" + mClassName + ":] " + log);
        }
        if (log.length() < 3000) {
            try {
                Logger.getLogger(mClassName).error(log);
            } catch (OutOfMemoryError e) {
                MyLogger.getLogger("all").e("", e);
            }
        }
    }

    /**
     * Neither throwable variant of e has a length limit, so long messages still reach the file.
     * Both also catch any Exception thrown while logging and report it through the "all" logger.
     */
    public void e(String log, Throwable tr) {
        if (RCSConfig.IS_DEBUG) {
            Log.e(LOG_TAG, "{Thread:" + Thread.currentThread().getName() + "}[" + mClassName + ":] " + log + "\n" +
                    Log.getStackTraceString(tr));
        }

        try {
            Logger.getLogger(mClassName).error(log, tr);
        } catch (OutOfMemoryError e) {
            MyLogger.getLogger("all").e("", e);
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }
    }

    /**
     * The throwable itself becomes the log4j message object, and the logcat line carries only the
     * prefix and the stack trace.
     */
    public void e(Throwable tr) {
        if (RCSConfig.IS_DEBUG) {
            Log.e(LOG_TAG, "{Thread:" + Thread.currentThread().getName() + "}[" + mClassName + ":] \n" +
                    Log.getStackTraceString(tr));
        }
        try {
            Logger.getLogger(mClassName).error(tr);
        } catch (OutOfMemoryError e) {
            MyLogger.getLogger("all").e("", e);
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }

    }
}
