/*
 * Holds the user, factory client, logging service and identifier for script runs and brackets each
 * run with Rhino context entry and client retain/release. executeSynchronousUnit calls
 * startContext, enters a Rhino context in interpreted mode and runs the unit against a new
 * MainScriptingObject. It then exits the context and calls stopContext even on failure. After one
 * run, a context that held a shared client has no factory left.
 */
package ch.dunes.scripting.handler.mbean;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.connection.SharedVSOFactoryClient;
import ch.dunes.scripting.server.script.MainScriptingObject;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.service.logging.ILoggingService;

import org.mozilla.javascript.Context;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptUnitContext {

    private static final Logger log = LoggerFactory.getLogger(ScriptUnitContext.class);


    private IVSOFactoryClient factory;

    private IUserToken token;

    private String identifier;
    
    private ILoggingService loggingService;



    /**
     * The identifier is used in log lines and passed to MainScriptingObject; ScriptLauncherImpl
     * passes the principal string or a module id.
     */
    public ScriptUnitContext(IUserToken token, String identifier,IVSOFactoryClient factory,ILoggingService loggingService) {
        this.token = token;
        this.factory = factory;
        this.loggingService= loggingService;
        this.identifier = identifier;

    }

    /**
     * Retains the shared factory client, if the context uses one
     * @throws ch.dunes.util.DunesServerException
     */

    public void startContext() throws DunesServerException

    {

        log.debug("Starting script context : "+identifier);
        
         if (factory instanceof SharedVSOFactoryClient)
                {
                    ((SharedVSOFactoryClient)factory).retain();
                }

    }

    private void stopContext()
    {

        log.debug("Stopping script context : "+identifier);

        // Pairs with the retain in startContext; the reference is cleared afterwards so this
        // context does not use the released client again.
        if (factory instanceof SharedVSOFactoryClient)
        {
           ((SharedVSOFactoryClient)factory).release();
           this.factory = null;
        }


    }

    /**
     * Starts this context, runs the unit in interpreted mode, then stops this context
     *
     * @param unit the script unit to run
     * @throws InterruptedException
     * @throws ch.dunes.util.DunesServerException
     */
    public void executeSynchronousUnit(ScriptUnit unit)  throws InterruptedException, DunesServerException {

        startContext();
        Context.enter();
        // Level -1 makes Rhino interpret scripts instead of compiling them to bytecode.
        Context.getCurrentContext().setOptimizationLevel(-1);
    
        try
        {  
            MainScriptingObject mainScriptingObject = new MainScriptingObject(factory,loggingService,identifier,0);
            unit.executeScript(mainScriptingObject,factory);
            mainScriptingObject.exit();

        }
        finally
        {
            // Exit and release run even when the script throws, keeping the thread's Rhino context
            // and the shared client's retains balanced.
            Context.exit();
            stopContext();
        }

    }


    /**
     * ScriptLauncherImpl calls this before the run, so a module id replaces the principal as
     * identifier.
     */
    public void setIdentifier(String scriptModuleId)
    {
        this.identifier = scriptModuleId;
    }
}
