/*
 * Manual test driver that configures log4j from the log4j-streaming.xml classpath resource and
 * then logs forever, cycling through the six levels from trace to fatal and printing each counter
 * value to standard output.
 */
package com.vmware.o11n.controlcenter.logging.test;

import java.net.URL;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class LogEventGenerator {
    
    static Logger logger = Logger.getLogger(LogEventGenerator.class);
    
    public static void main(String[] args) throws InterruptedException {
        
        ClassLoader classloader = Thread.currentThread().getContextClassLoader();
        URL log4jUrl = classloader
                .getResource("com/vmware/o11n/controlcenter/log4j-streaming.xml");
        DOMConfigurator.configure(log4jUrl);
        
        for (long cnt = 0; true; cnt++) {
            System.out.println(cnt);
            // generate some events
            switch ((int) cnt % 6) {
                case 0:
                    logger.trace("Trace message #" + cnt);
                    break;
                case 1:
                    logger.debug("Debug message #" + cnt);
                    break;
                case 2:
                    logger.info("Info message #" + cnt);
                    break;
                case 3:
                    logger.warn("Warn message #" + cnt);
                    break;
                case 4:
                    logger.error("Error message #" + cnt);
                    break;
                case 5:
                    logger.fatal("Fatal message #" + cnt);
                    // Extra pause after each fatal message, once per cycle.
                    Thread.sleep(5000);
                    break;
            }
            
            // Simulate hard work :)
            Thread.sleep(500);
        }
    }
}
