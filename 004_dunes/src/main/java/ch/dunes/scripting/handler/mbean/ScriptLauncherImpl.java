/*
 * Runs script content, or a single function in it, for a user and returns the requested output
 * values. Each call builds a fresh ScriptUnitContext around a factory client, wraps the script in
 * a ScriptUnit and runs it synchronously. A unit error or an interruption is turned into a
 * DunesServerException. A static block installs VcoContextFactory as Rhino's global context
 * factory, and afterPropertiesSet supplies a default for the OGNL action-call class system
 * property.
 */
package ch.dunes.scripting.handler.mbean;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.connection.ISharedFactoryCenter;
import ch.dunes.scripting.common.ScriptProperty;
import ch.dunes.scripting.jsmodel.VcoContextFactory;
import ch.dunes.scripting.server.util.DunesActionCall_ognlServer;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.security.AccessPointType;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.service.logging.ILoggingService;
import com.vmware.o11n.service.script.IScriptLauncher;

import javax.security.auth.login.LoginException;

import org.mozilla.javascript.ContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class ScriptLauncherImpl implements IScriptLauncher, InitializingBean {

    private static final Logger log = LoggerFactory.getLogger("Execution");

    public static final String SCRIPTLAUNCHER_CACHE_NAME_CONTEXTS = "scriptlauncher-contexts";

    private ISharedFactoryCenter factoryCenter;
    private ILoggingService loggingService;
    
    /**
     * Any failure to install the global factory, such as one already being set, is ignored, so
     * scripts then run with whatever global factory exists.
     */
    static
    {
        try {
            ContextFactory.initGlobal(new VcoContextFactory());
        } catch(Exception e) {
            IgnoredException.ignore(e);
        }
    }

    public void setLoggingService(ILoggingService loggingService)
    {
        this.loggingService = loggingService;
    }

    public void setFactoryCenter(ISharedFactoryCenter factoryCenter) {
        this.factoryCenter = factoryCenter;
    }

    /**
     * The factory is cast to IVSOFactoryClient before lookup, so this path uses the caller's
     * client; the context identifier is the owner's principal.
     */
    public ScriptProperty[] executeScript(IVSOFactory factory, IUserToken owner, String script, ScriptProperty[] args, String[] desiredValues) throws DunesServerException
    {
        log.debug("Start executing script content (ScriptLauncherImpl)");
        try {

            ScriptUnitContext context = getOrCreateContext((IVSOFactoryClient)factory, owner);

            ScriptUnit unit = new ScriptUnit(owner, script, args, desiredValues);
            context.executeSynchronousUnit(unit);

            // Script errors are recorded on the unit rather than thrown, so they are checked here
            // and rethrown with the unit's message.
            if (unit.hasError())
                throw new DunesServerException(unit.getErrorMessage());

            return unit.getOutputs();

        } catch (InterruptedException e) {
            throw new DunesServerException("Execution interrupted");
        }
        finally
        {
            log.debug("End   excecuting script content (ScriptLauncherImpl)");
        }
    }


    /**
     * Like executeScript but calls functionName. A non-null scriptModuleId replaces the principal
     * as context identifier, and a factory that is not a client is replaced by an internal-access
     * client.
     */
    @Override
    public ScriptProperty[] executeFunction(IVSOFactory factory, IUserToken owner, String script, ScriptProperty[] args, String[] desiredValues, String functionName, String actionFullName, String scriptModuleId) throws DunesServerException {
        log.debug("Start action (ScriptLauncherImpl) '" + actionFullName + "'");
        try {

            ScriptUnitContext context = getOrCreateContext(factory,owner);
            if ( scriptModuleId != null )
                context.setIdentifier(scriptModuleId);

            ScriptUnit unit = new ScriptUnit(owner, script, args, desiredValues, functionName, actionFullName);
            context.executeSynchronousUnit(unit);

            if (unit.hasError())
                throw new DunesServerException(unit.getErrorMessage());

            return unit.getOutputs();

        } catch (InterruptedException e) {
            throw new DunesServerException("Execution interrupted");
        }
        finally
        {
            log.debug("End   action (ScriptLauncherImpl) '" + actionFullName + "'");
        }
    }

    /**
     * Every call returns a new context. A factory that is not already a client is looked up
     * through the factory center with internal access for the given user, and a login failure
     * becomes a DunesServerException.
     */
    private ScriptUnitContext getOrCreateContext(IVSOFactory factory, IUserToken userToken) throws DunesServerException
    {
       IVSOFactoryClient client ;
       if ( factory instanceof IVSOFactoryClient )
       {
           client = (IVSOFactoryClient)factory;
       }
       else
       {
           // internal use only
           try {
              client = factoryCenter.findFactory(userToken, AccessPointType.internal, false, false);
           }catch(LoginException e)
           {
             throw new DunesServerException(e);
           }
       }
       
       // create non cached context
       return new ScriptUnitContext(userToken,String.valueOf(userToken.getPrincipal()), client, loggingService);
   }

    /**
     * Sets the property only when it is unset, so a value given at startup takes precedence.
     */
    @Override
    public void afterPropertiesSet() throws Exception {

        if ( System.getProperty("ch.dunes.scripting.ognl-action-call.class") == null )
            {
            System.setProperty("ch.dunes.scripting.ognl-action-call.class", DunesActionCall_ognlServer.class.getName());
            log.debug("Setting ch.dunes.scripting.ognl-action-call.class=" + System.getProperty("ch.dunes.scripting.ognl-action-call.class") );
        }

    }
}
