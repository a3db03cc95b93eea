/*
 * configure runs the parent's setup. Then, when a priority was set and the file appender is on, it
 * raises the threshold of the root logger's FileAppender that writes to getFileName(), so that
 * file gets only events at or above the priority.
 */
package com.evrerel.ercs.util;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

import java.util.Enumeration;

/**
 * The served log4j configurator plus a threshold (setPriority) for the file appender it adds.
 */
public class LogConfigurator extends de.mindpipe.android.logging.log4j.LogConfigurator {

    private Priority priority;

    public LogConfigurator() {
        super();
        // MyLogger copies to logcat itself.
        setUseLogCatAppender(false);
    }

    /**
     * Takes effect only if called before configure.
     */
    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    @Override
    public void configure() {
        super.configure();
        if (priority == null || !isUseFileAppender()) {
            return;
        }
        Enumeration<?> appenders = Logger.getRootLogger().getAllAppenders();
        while (appenders.hasMoreElements()) {
            Appender appender = (Appender) appenders.nextElement();
            // Other FileAppenders on the root logger keep their thresholds.
            if (appender instanceof FileAppender
                    && getFileName().equals(((FileAppender) appender).getFile())) {
                ((FileAppender) appender).setThreshold(priority);
            }
        }
    }
}
