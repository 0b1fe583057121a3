package oracle.jbo.common;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.adf.share.logging.ADFLogger;

public class ADFLoggerDiagnosticImpl implements IDiagnostic2, IDiagnostic {
    private ADFLogger mADFLogger = ADFLogger.createADFLogger(getClass());

    // when adflogger is used, we can specify the log level
    public static final String ADF_LOG_LEVEL = "jbo.adflogger.level";
    
    public ADFLoggerDiagnosticImpl() {
        super();

        // defaults to Level.FINE
        Level logLevel = Level.FINE;

        // get the desired log level
        String levelString = DiagnosticFactory.getProperty(ADF_LOG_LEVEL);

        // if client app is interested in specific level
        if (levelString != null) {
            logLevel = getLogLevel(levelString);
        }

        // set level to ADFLogger
        mADFLogger.setLevel(logLevel);
        
        // get the root logger
        Logger rootLogger = Logger.getLogger("");
        
        // get the handlers for this logger
        Handler[] handlers = rootLogger.getHandlers();

        // set level for all handlers
        for (int i = 0; i < handlers.length; i++) {
            handlers[i].setLevel(logLevel);
        }

    }

    public void initialized(String configString) {
       mADFLogger.log( "Diagnostics: (" + configString + ") " + this.toString() );
    }

    /**
     * Null or empty messages are never logged.
     */
    public void print(String msg) {
        if (msg != null && msg.length() != 0) {
            mADFLogger.log(msg);
        }
    }

    /**
     * Null or empty messages are dropped. Otherwise the line break is logged as a separate record
     * after the message.
     */
    public void println(String msg) {

        if (msg != null && msg.length() != 0) {
            mADFLogger.log(msg);
            mADFLogger.log("\r\n");
        }

    }

    public String toString() {
        return "return diagnostics to ADFLogger";
    }

    /**
     * Convert the loglevel as string to a Level object
     * @param levelString
     * @return Level
     */
    private Level getLogLevel(String levelString) {
        
        Level logLevel = Level.FINE;  // defaults to fine

        if (levelString.equalsIgnoreCase("OFF")) { 
             logLevel = Level.OFF;
        } else if (levelString.equalsIgnoreCase("ALL")) {
             logLevel = Level.ALL;
        } else if (levelString.equalsIgnoreCase("CONFIG")) {
             logLevel = Level.CONFIG;
        } else if (levelString.equalsIgnoreCase("FINE")) {
             logLevel = Level.FINE;
        } else if (levelString.equalsIgnoreCase("FINER")) {
             logLevel = Level.FINER;
        } else if (levelString.equalsIgnoreCase("FINEST")) {
             logLevel = Level.FINEST;
        } else if (levelString.equalsIgnoreCase("INFO")) {
             logLevel = Level.INFO;
        } else if (levelString.equalsIgnoreCase("SEVERE")) {
             logLevel = Level.SEVERE;
        } else if (levelString.equalsIgnoreCase("WARNING")) {
             logLevel = Level.WARNING;
        }
        return logLevel;
    }
}
