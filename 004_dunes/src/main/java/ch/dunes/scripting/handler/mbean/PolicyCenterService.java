/*
 * Tracks which policies run on this node and keeps one started PolicyHandler per policy, keyed by
 * computePolicyHandlerName. It also keeps reference-counted PolicyItemHandler instances, keyed by
 * computePolicyItemHandlerName. startPolicy looks up the policy through the server factory,
 * resolves the running user, then registers and starts a handler. stopPolicy only records a
 * stopping event; checkForStoppingPolicies later stops handlers whose policy the server reports as
 * "stopping" or no longer reports at all. Starts, stops and failures are written as log events
 * through the logging service, and state changes are announced through the JMS notification
 * helper.
 */
package ch.dunes.scripting.handler.mbean;

import ch.dunes.ejb.client.VSOServerFactoryClient;
import ch.dunes.log.IgnoredException;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.connection.ISharedFactoryCenter;
import ch.dunes.model.dunes.Policy;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.InternalUserToken;
import ch.dunes.util.URI;
import ch.dunes.vso.sdk.api.IUserToken;
import ch.dunes.workflow.engine.mbean.notification.jms.DunesObjectJMSNotificationHelper;

import com.vmware.o11n.integration.initialization.NodeService;
import com.vmware.o11n.security.VcoSecurityService;
import com.vmware.o11n.security.util.TokenHelper;
import com.vmware.o11n.service.logging.ILoggingService;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.ConnectionFactory;
import javax.jms.TopicConnectionFactory;

import org.hornetq.spi.core.naming.BindingRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * This mbean is handle policy management on dunes. In order to start or stop a policy
 * you should investigate to use this mbean
 */

public class PolicyCenterService implements IPolicyCenter, DisposableBean
{
    private static final Logger log = LoggerFactory.getLogger(PolicyCenterService.class);

    /**
     * Guards the check-then-register and remove-then-stop sequences on policyHandlers, so two
     * callers cannot start or stop the same policy handler at once; the concurrent map alone would
     * not make those sequences atomic.
     */
    private final Object initExitPolicyLocking = new Object();
    /**
     * Serializes lookup, retain, release and removal of policy item handlers, so a handler cannot
     * be released and removed while another caller is retaining it.
     */
    private final Object policyItemLocking  = new Object();

    private ILoggingService loggingService;

    /**
     * Keys are computePolicyHandlerName(policyId), so a policy has at most one registered handler
     * here.
     */
    private final Map<String,PolicyHandler> policyHandlers = new ConcurrentHashMap<String, PolicyHandler>();
    /**
     * Keys come from computePolicyItemHandlerName; entries are added and removed only by
     * retainOrCreatePolicyItem and releaseOrDestroyPolicyItem.
     */
    private final Map<String,PolicyItemHandler> policyItemHandlers = new ConcurrentHashMap<String, PolicyItemHandler>();


    private ISharedFactoryCenter factoryCenter;

    private VSOServerFactoryClient factory;

    private DunesObjectJMSNotificationHelper jmsNotificationHelper;

    private NodeService nodeService;

    private final int DEFAULT_STOP_POLICY_TIMEOUT = 15; //15s

    /**
     * Number of one-second polls that waitPolicyToStop makes; Integer.getInteger falls back to 15
     * when the system property is absent or is not a valid integer.
     */
    private int stopPolicyTimeout = Integer.getInteger("com.vmware.o11n.policy-stop-timeout", DEFAULT_STOP_POLICY_TIMEOUT);

    private VcoSecurityService securityService;
    
    /**
     * Passed together with localConnectionFactory to every new PolicyItemHandler.
     */
    @Autowired
    private BindingRegistry bindingRegistry;
    
    /**
     * Must be a TopicConnectionFactory, because retainOrCreatePolicyItem casts it to one.
     */
    @Autowired
    @Qualifier("localConnectionFactory")
    private ConnectionFactory localConnectionFactory;
    
    //------------------- init a new policy starting the policy handler;
    private void initPolicy( Policy policy, IUserToken user ) throws Exception
    {

        // Registers the handler under the lock and starts it outside the lock. A caller arriving
        // while start() runs already sees the name as taken and gets "Policy already started". If
        // start() fails, the registration is undone and the exception rethrown, so a failed start
        // leaves no entry behind.
        PolicyHandler handler = null;
        String handlerName= computePolicyHandlerName(policy.getId()) ;

        synchronized(initExitPolicyLocking)
        {

            if ( policyHandlers.containsKey(handlerName) )
                throw new DunesServerException("Policy already started");

            try
            {
                IUserToken policyUser = user;

                // A null token means the policy runs as its own configured user; see
                // retrieveUserToken.
                if ( policyUser ==  null )
                    policyUser = retrieveUserToken(policy);

                handler = new PolicyHandler(factoryCenter,policy.getId(),policyUser, handlerName, this,loggingService);
                policyHandlers.put(handlerName, handler);

            }
            catch (Exception e)
            {
                log.error("Error init policyHandler",e);
                // Construction errors are rewrapped here; the duplicate-start exception above lies
                // outside this try and propagates unchanged.
                throw new DunesServerException("Could not register policy handler reason : "+e);
            }

        }
        try
        {
            handler.start();
        }
        catch(Exception e)
        {
            log.error("Unable to start policy handler for policy " + policy.getName());
            synchronized(initExitPolicyLocking)
            {
               policyHandlers.remove(handlerName);
            }
            throw e;
        }
    }

    // stops a policy found in the stopping state
    private void stopPolicyInternal(String policyId) throws DunesServerException
    {
        // Called from checkForStoppingPolicies. It unregisters and stops the handler, marks the
        // policy "stopped" on the server, logs a priority 0 event and sends an update
        // notification. Any failure, including a policy with no handler, is not rethrown but
        // logged as a priority 2 event with no policy attached.
        String uName = "Internal";
        try
        {
            exitPolicy(policyId);

            Policy policy = findPolicy(policyId);

            if(policy != null)
            {
                getFactory().updatePolicyState(policy, "stopped");
                generateSeverLog(0,uName,policy, "Policy stopped", "Policy has stopped");
                jmsNotificationHelper.notifyDunesObjectUpdated(policy, true);
            }
        } catch (Exception e) {

            String txt = "Cannot stop policy: " + policyId;
            String moretxt = e.getMessage();
            if (moretxt == null || moretxt.length() == 0 )
            {
               moretxt = "No information available";
            }
            generateSeverLog(2,uName,null, txt, moretxt);

        }
    }

    /**
     * Removes the handler before stopping it, so it is unregistered even if stop() throws; a
     * missing handler yields "Policy not started".
     */
    private void exitPolicy(String policyId) throws DunesServerException
    {
        synchronized (initExitPolicyLocking) {

            String handlerName = computePolicyHandlerName(policyId);

            PolicyHandler policyHandler = policyHandlers.remove(handlerName);

            if (policyHandler == null) {
                throw new DunesServerException("Policy not started");
            }

            policyHandler.stop();

        }
    }

    /**
     * Reads the policy once, then polls up to stopPolicyTimeout more times, one second apart,
     * until its state is "stopped"; with the default 15 that is at most 16 lookups over about 15
     * seconds. A lookup error ends polling and the last policy read is judged. An interrupt
     * discards the policy, and anything not "stopped" at the end raises "Unable to stop policy.".
     */
    private Policy waitPolicyToStop(String policyId) throws DunesServerException
    {
        Policy policy = null;

        try
        {
            int i=0;
            policy = factory.getPolicyForId(policyId);
            while (policy != null && !"stopped".equals(policy.getState()) && (i < stopPolicyTimeout) )
            {
               i++;
               Thread.sleep(1000);
               policy = factory.getPolicyForId(policyId);
            }
        } catch (RemoteException e) {
            IgnoredException.ignore(e);
        } catch (DunesServerException e) {
            IgnoredException.ignore(e);
        } catch (InterruptedException e) {
            IgnoredException.ignore(e);
            policy = null;
        }

        if ( policy == null || !policy.getState().equals("stopped"))
        {
            throw new DunesServerException("Unable to stop policy.");
        }

        return policy;
    }

    /**
     * Stops every registered handler and empties the map under the lock, so no start can register
     * in between; called only from destroy.
     */
    private void stopAllStartedPolicies()
    {
        log.debug("Stopping all policies (server is shuting down)!");
        synchronized (initExitPolicyLocking)
        {
            Collection<PolicyHandler> handlers = policyHandlers.values();
            for(PolicyHandler policyHandler : handlers)
            {
                policyHandler.stop();
            }
            policyHandlers.clear();
        }
    }

    /**
     * Returns the registered handler for the URI's type and id, or null, without retaining it.
     */
    @Override
    public PolicyItemHandler findPolicyItem(URI uri) {
        String itemHandlerName = computePolicyItemHandlerName(uri.getDunesObjectName(),uri.getId());
        PolicyItemHandler handler ;
        synchronized(policyItemLocking)
        {
            handler = policyItemHandlers.get(itemHandlerName);
        }
        return handler;
    }

    /**
     * A new handler is registered, started and retained once; an existing one is retained again.
     * If starting fails, the entry is removed and null is returned; other errors are only logged.
     * Each successful call should be matched by one releaseOrDestroyPolicyItem with the same URI.
     */
    @Override
    public PolicyItemHandler retainOrCreatePolicyItem(URI uri) {

        String itemHandlerName = computePolicyItemHandlerName(uri.getDunesObjectName(),uri.getId());
        PolicyItemHandler handler = null ;

        synchronized(policyItemLocking)
        {
            try{

                handler = policyItemHandlers.get(itemHandlerName);

                if ( null == handler )
                {

                   handler = new PolicyItemHandler(uri,(TopicConnectionFactory) localConnectionFactory,bindingRegistry);
                   policyItemHandlers.put(itemHandlerName,handler);
                    try
                    {
                        handler.start();
                        handler.retain();
                    }
                    catch(Exception e2)
                    {
                        log.error("Unable to start policy handler "+e2);
                        policyItemHandlers.remove(itemHandlerName);
                        handler = null;
                    }
                }
                else
                {
                   handler.retain();
                }

            } catch (Exception e1) {
                log.error("Unable to create PolicyItemHandler!",e1);
            }
        }

        return handler;
    }

    /**
     * Releases one retain; when release() returns true, the handler is unregistered first and then
     * stopped. A URI with no handler is only logged, and exceptions are logged, never thrown.
     */
    @Override
    public void releaseOrDestroyPolicyItem(URI uri) {
        String itemHandlerName = computePolicyItemHandlerName(uri.getDunesObjectName(),uri.getId());
        synchronized(policyItemLocking)
        {
            try{

                PolicyItemHandler itemHandler = policyItemHandlers.get(itemHandlerName);
                if ( null != itemHandler)
                {

                   boolean released = itemHandler.release();

                   if ( released )
                   {
                       policyItemHandlers.remove(itemHandlerName);
                       itemHandler.stop();
                   }

                }
                else
                {
                   log.error("Not registered ! it may be a serioud error");
                }

            } catch (Exception e1) {
                log.error("Error while releasing policy Item mbean !",e1);
            }
        }
    }

   /**
    *  Generation of log event
    */
    private void generateSeverLog(int priority, String username, Policy policy, String text, String more)
    {
        // Writes an event with the policy id and its URI string, or empty strings when policy is
        // null. Callers here use priority 0 for normal transitions and 2 for failures. A failure
        // to write is only logged locally.
        log.debug("--Generating Event in Database !");

        try {

            String policyId = "";
            String orgUri   = "";

            if ( policy != null )
            {
               policyId = policy.getId();
               orgUri = URIGenerator.toUri(policy).toString();
            }

            loggingService.insertLogEvent(priority, text, more, orgUri, username,policyId);

        } catch (Exception ex) {
            log.error("Error generating Policy log:", ex);
        }
    }

    /**
     * A running user name of exactly "internal" selects an internal token; any other name is
     * resolved with the stored password through the security service.
     */
    private IUserToken retrieveUserToken(Policy policy) {

        //retrieve policy user
        if ( "internal".equals(policy.getRunningUserName()) )
        {
            log.debug("Init policy in internal mode");
            return new InternalUserToken();
        }
        else
        {
           return TokenHelper.userTokenFrom(policy.getRunningUserName(),policy.getRunningPassword(),securityService);
        }

    }


    //----------------------------------------------------- MBean methods -------------------------------------------------------

   /**
    * Start a policy, running it as the policy's own user when no token is given
    */
    @Override
    public Policy startPolicy(String policyId, IUserToken token) throws DunesServerException
    {
        // Returns the policy on success and null on any failure, which is recorded as a priority 2
        // event instead of thrown. The logged user is the token's principal, "Internal" without a
        // token, or "Unknown" if the failure comes before that is decided, as when the policy is
        // not found.
        Policy policy = null;
        String uName = "Unknown";
        try {

            policy = findPolicy(policyId);

            IUserToken policyUserToken = null;

            if ( token == null )
            {
                policyUserToken = retrieveUserToken(policy);
                uName = "Internal";
            }
            else
            {
               policyUserToken = token;
               uName = token.getPrincipal().toString();
            }

            initPolicy(policy, policyUserToken);
            generateSeverLog(0,uName,policy, "Policy started", "Policy has started");
            jmsNotificationHelper.notifyDunesObjectUpdated(policy, false);

            log.info("Started '"+policy.getName()+"' policy.");

        } catch (Exception e) {

            // Cleared before logging, so failure events carry empty policy id and URI.
            policy = null;
            String txt = "Cannot start policy: " + policyId;
            String moretxt = e.getMessage();
            if (moretxt == null || moretxt.length() == 0 )
            {
               moretxt = "No information available";
            }
            generateSeverLog(2,uName,policy, txt, moretxt);

        }

        return policy;
    }

    /**
     * Same as the three-argument form with no reason, so the default text "Policy is stopping" is
     * logged.
     */
    @Override
    public Policy stopPolicy(String policyId, IUserToken token) throws DunesServerException {
        return stopPolicy(policyId,null,token);
    }

    /**
     * Only records a priority 0 "Policy is stopping" event with the given reason; no handler is
     * touched here. Handlers are stopped by checkForStoppingPolicies once the server reports the
     * policy as "stopping". Returns null and logs a priority 2 event when the policy cannot be
     * found.
     */
    @Override
    public Policy stopPolicy(String policyId,String reason, IUserToken token) throws DunesServerException {
        Policy policy = null;
        String uName = "Unknown";

        try {

           policy = findPolicy(policyId);

           if ( token == null )
            {
                uName = "Internal";
            }
            else
            {
               uName = token.getPrincipal().toString();
            }

            generateSeverLog(0,uName,policy, "Policy is stopping",reason!=null?reason:"Policy is stopping");

        } catch (Exception e) {

            policy = null;
            String txt = "Cannot stop policy";
            String moretxt = e.getMessage();
            if (moretxt == null || moretxt.length() == 0 )
            {
               moretxt = "No information available";
            }
            generateSeverLog(2,uName,policy, txt, moretxt);

        }

        return policy;
    }

    /**
     * Works through the server factory, not the local handlers: it requests a stop, waits via
     * waitPolicyToStop for "stopped", then requests a start with the same token. A RemoteException
     * becomes a generic DunesServerException, and a timeout surfaces as "Unable to stop policy.".
     */
    @Override
    public void resetPolicy(String policyId, IUserToken token) throws DunesServerException
    {
        Policy policy;

        try {

           policy = getFactory().getPolicyForId(policyId);

           getFactory().stopPolicy(policy, token);

           policy = waitPolicyToStop(policyId);

           getFactory().startPolicy(policy, token);

        } catch (RemoteException e) {
            throw new DunesServerException("Unable to reset policy.");
        }
    }

    /**
     * For policyId "42" this gives "dunes:name=PolicyHandler,id=42"; the id is used as is.
     */
    public static String computePolicyHandlerName(String policyId)
    {
      return "dunes:name=PolicyHandler,id="+policyId;
    }
    
    /**
     * Colons become underscores and a null type becomes "generic"; a null id is concatenated as
     * the text null. For type "a:b" and id "c:d" the result is
     * "dunes:name=PolicyItemHandler,type='a_b',id='c_d'".
     */
    public static String computePolicyItemHandlerName(String itemType,String itemId)
    {
       if ( itemType != null )
       {
           itemType = itemType.replace(':','_');
       }else
       {
           itemType = "generic";
       }

       if ( itemId != null )
       {
          itemId = itemId.replace(':','_');
       }

      return "dunes:name=PolicyItemHandler,type='"+itemType+"',id='"+itemId+"'";
    }

    /**
     * Never returns null: a missing factory, a lookup error or an unknown id each becomes a
     * DunesServerException with its own message.
     */
    private Policy findPolicy(String id) throws DunesServerException
    {
        log.debug("--findPolicy("+id+")");
        Policy result = null;

        if ( factory != null)
        {
            try
            {
                  result = factory.getPolicyForId(id);
            }
            catch(DunesServerException e)
            {
                log.error("Server exception");
                IgnoredException.ignore(e);
                throw new DunesServerException("Server exception when fetching policy");
            }
            catch(Exception e)
            {
                log.error("Connection exception",e);
                throw new DunesServerException("Connection exception when fetching policy");
            }

            if ( result == null )
            {
                log.error("Policy not found");
                throw new DunesServerException("Policy not found");
            }
           
            return result;
        }
        else
        {
            log.error("Root factory not connected");
            throw new DunesServerException("Root factory not connected, cannot get policy ");
        }
    }

    public void setLoggingService(ILoggingService loggingService) {
        this.loggingService = loggingService;
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setSecurityService(VcoSecurityService securityService) {
        this.securityService = securityService;
    }

    public void setFactoryCenter(ISharedFactoryCenter factoryCenter) {
        this.factoryCenter = factoryCenter;
    }

    /**
     * Spring calls this on shutdown; it stops and forgets all policy handlers, while policy item
     * handlers are left as they are.
     */
    public void destroy() throws Exception
    {
        log.debug("Stoping Policy Center");
        stopAllStartedPolicies();
        log.debug("Policy Center Stopped");
    }

    /**
     * Reads the map without the lock, which ConcurrentHashMap allows; does nothing when policy is
     * null or has no handler on this node.
     */
    @Override
    public void setAttribute(Policy policy, String name, Object value)
    {
        if ( null == policy ) return;
        String handlerName= computePolicyHandlerName(policy.getId());
        PolicyHandler policyHandler = policyHandlers.get(handlerName);
        if ( null != policyHandler ) {
            policyHandler.setAttribute(name,value);
        }
    }
    
    /**
     * Returns null when policy is null or has no registered handler; otherwise delegates to that
     * handler.
     */
    @Override
    public Object getAttribute(Policy policy, String name)
    {
       if ( null == policy ) return null;
       String handlerName= computePolicyHandlerName(policy.getId());
       PolicyHandler policyHandler = policyHandlers.get(handlerName);
       if ( null != policyHandler ) {
           return policyHandler.getAttribute(name); 
       }
       else
       {
           return null;
       }
    }

    public VSOServerFactoryClient getFactory() {
        return factory;
    }

    public void setFactory(VSOServerFactoryClient factory) {
        this.factory = factory;
    }

    public void setJmsNotificationHelper(DunesObjectJMSNotificationHelper jmsHelper)
    {
        this.jmsNotificationHelper = jmsHelper;
    }

    //--------------------------------------- Scheduler section ---------------------------------------------------------- //
    /**
     * Stops the handlers of policies in the stopping state and the handlers of policies
     * that are no longer known to the server.
     * 
     * @throws DunesServerException
     */
    
    public void checkForStoppingPolicies() throws DunesServerException
    {

        // Does nothing unless the node is running. First it fetches every policy state, records
        // the expected handler names and, for each registered handler whose policy is "stopping",
        // calls stopPolicyInternal. Then it removes and stops each handler whose name the server
        // did not report, one try per handler so a failure does not block the rest. Other errors
        // are logged and end the run.
        log.trace("Checking for stopped policies...");
        
        if(!nodeService.isNodeRunning())
        {
            return;
        }
        
        try
        {
            Map<String,String> policyStates = factory.getAllPolicyStates();
            
            Set<String> allExpectedHandlers = new HashSet<String>();
            
             // Stop handlers based on states of the policies.
            for(String policyId : policyStates.keySet())
            {
                String handlerName = computePolicyHandlerName(policyId);
                allExpectedHandlers.add(handlerName);
                
                // stop handler if policy is in stopping state
                if("stopping".equals(policyStates.get(policyId)))
                {
                    PolicyHandler  policyHandler = policyHandlers.get(handlerName);
                    if( policyHandler != null)
                    {
                        stopPolicyInternal(policyId);
                    }
                }
            }

            // stop/shutdown all handlers whose policy is no longer known
            Set<String> handlers = new HashSet<String>(policyHandlers.keySet());
            // Uses a copy of the keys, so removing from policyHandlers in the loop does not
            // disturb iteration; what remains are handlers of unknown policies.
            handlers.removeAll(allExpectedHandlers);

            for(String handlerId : handlers)
            {
                try
                {
                    PolicyHandler policyHandler = policyHandlers.remove(handlerId);
                    policyHandler.stop();
                }
                catch(Exception e)
                {
                    log.error("Failed to stop policy handler: " + handlerId + ". Reason: " + e.getMessage() );
                    log.debug(e.getMessage(), e);
                }
            }

        }
        catch (Exception e)
        {
            log.error("Unable to stop policy. ",e);
        }
    }



}
