/*
 * Maps the /server REST endpoints onto services: debug flags read and written through the server's
 * setenv file, service start, stop and restart through InteractionProgress actions, startup
 * options, and troubleshooting calls. Stop, start and restart persist their action, launch it and
 * answer 201 with a Location of /server/status/{id}. Clients then poll trackStatus, which
 * refreshes the stored action with update before it is serialized. GET /server/status instead
 * builds an unstored action that only reads the current status.
 */
package com.vmware.o11n.controlcenter.server;

import com.vmware.o11n.controlcenter.actions.ActionRepository;
import com.vmware.o11n.controlcenter.config.Configuration;
import com.vmware.o11n.controlcenter.edit.SetEnvEditor;
import com.vmware.o11n.controlcenter.features.Feature;
import com.vmware.o11n.controlcenter.features.FeatureAvailability;
import com.vmware.o11n.controlcenter.server.debug.DebugOptions;
import com.vmware.o11n.controlcenter.server.debug.DebugToggler;
import com.vmware.o11n.controlcenter.server.service.ServiceInteraction;
import com.vmware.o11n.controlcenter.server.startup.StartupOptions;
import com.vmware.o11n.controlcenter.server.startup.StartupOptionsSerivce;
import com.vmware.o11n.controlcenter.server.troubleshoot.CancelOptions;
import com.vmware.o11n.controlcenter.server.troubleshoot.TroubleshootOptions;
import com.vmware.o11n.controlcenter.server.troubleshoot.TroubleshootingService;
import com.vmware.o11n.controlcenter.util.AbstractController;

import java.io.File;
import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * 
 * Controller that exposes server configuration and exposes actions to alter it. The action endpoints
 * produces an action resource which links to the status or process.
 * 
 */
@Controller
@RequestMapping(value = "/server", produces = "application/json", consumes = "application/json")
public class ServerController extends AbstractController {
    
    @Autowired
    private ConfigExporter configExporter;
    @Autowired
    private Configuration configuration;
    @Autowired
    private ActionRepository actionRepository;
    @Autowired
    private FeatureAvailability featureAvailability;
    @Autowired
    private StartupOptionsSerivce startupOptionsSerivce;
    @Autowired
    private TroubleshootingService troubleshootingService;
    
    @RequestMapping(value = "/debug", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<DebugOptions> getDebugOptions() throws IOException {
        // Without the TOGGLE_DEBUG feature, both debug endpoints answer 501 Not Implemented and
        // touch no file.
        if (!featureAvailability.isAvailable(Feature.TOGGLE_DEBUG)) {
            return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
        }
        
        // A fresh editor and toggler per request read the current setenv file, so nothing is
        // cached between calls.
        File setenv = configuration.getServerSetEnvFile();
        SetEnvEditor editor = new SetEnvEditor(setenv);
        DebugToggler toggler = new DebugToggler(editor);
        return new ResponseEntity<>(toggler.getDebugOptions(), HttpStatus.OK);
    }
    
    @RequestMapping(value = "/debug", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Void> setDebugOptions(@RequestBody DebugOptions opts)
            throws IOException {

        if (!featureAvailability.isAvailable(Feature.TOGGLE_DEBUG)) {
            return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
        }

        File setenv = configuration.getServerSetEnvFile();
        SetEnvEditor editor = new SetEnvEditor(setenv);
        DebugToggler toggler = new DebugToggler(editor);
        // Order matters: the options are applied to the editor before backupAndSave is called on
        // it.
        toggler.setDebugOptions(opts);
        editor.backupAndSave();
        return new ResponseEntity<Void>(HttpStatus.OK);
    }
    
    @RequestMapping(value = "/status/stop", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<InteractionProgress> shutdown(UriComponentsBuilder builder) throws IOException {
        // Persisted so trackStatus can find it later by the id put in the Location URI.
        InteractionProgress progress = actionRepository.createAndPersist(InteractionProgress.class);
        progress.requestStatus(ServiceInteraction.Status.STOPPED);
        // commit checks the interaction, waits for any running operation and then starts the stop;
        // failures propagate as exceptions before any response is built.
        progress.commit();
        // Appends server, status and the action id to the builder's base path.
        String uri = builder.pathSegment("server", "status", progress.getId()).build().toUriString();
        return wrapResult(progress, HttpStatus.CREATED, "Location", uri);
    }

    @RequestMapping(value = "/status/start", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<InteractionProgress> start(UriComponentsBuilder builder) throws IOException {
        InteractionProgress progress = actionRepository.createAndPersist(InteractionProgress.class);
        // Same flow as shutdown, with RUNNING as the target.
        progress.requestStatus(ServiceInteraction.Status.RUNNING);
        progress.commit();
        String uri = builder.pathSegment("server", "status", progress.getId()).build().toUriString();
        return wrapResult(progress, HttpStatus.CREATED, "Location", uri);
    }

    @RequestMapping(value = "/status", method = RequestMethod.GET)
    @ResponseBody
    public InteractionProgress status() throws IOException {
        // createAction, unlike createAndPersist above, gives no id to poll; commit with no
        // requested status just calls update, so the body carries the current status.
        InteractionProgress progress = actionRepository.createAction(InteractionProgress.class);
        progress.commit();
        return progress;
    }

    @RequestMapping(value = "/status/restart", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<InteractionProgress> restart(UriComponentsBuilder builder) throws IOException {
        InteractionProgress progress = actionRepository.createAndPersist(InteractionProgress.class);
        // restart sets the requested status itself, so requestStatus is not called here.
        progress.restart();
        String uri = builder.pathSegment("server", "status", progress.getId()).build().toUriString();
        return wrapResult(progress, HttpStatus.CREATED, "Location", uri);
    }

    @RequestMapping(value = "/status/{id}", method = RequestMethod.GET)
    @ResponseBody
    public InteractionProgress trackStatus(@PathVariable String id) {
        // update refreshes the finished flag, status, progress and exception, so each poll returns
        // the latest state.
        InteractionProgress progress = actionRepository.getAction(InteractionProgress.class, id);
        progress.update();
        return progress;
    }

    /**
     * Retrieves a list of options that can be passed on server startup.
     */
    @RequestMapping(value = "/options", method = RequestMethod.GET)
    @ResponseBody
    public StartupOptions options() {
        return startupOptionsSerivce.getStartupOptions();
    }

    /**
     * Can be used to set or clear all options that can be passed on server startup.
     */
    @RequestMapping(value = "/options", method = RequestMethod.POST)
    @ResponseBody
    public void updateOptions(@RequestBody StartupOptions options) {
        // Has no return value, so a successful update answers with an empty body.
        startupOptionsSerivce.apply(options);
    }

    @RequestMapping(value = "/troubleshoot", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Void> troubleshoot(@RequestBody TroubleshootOptions options) throws IOException {
        // Answers 200 only after the service returns; an IOException from it propagates instead.
        troubleshootingService.performTroubleshooting(options);
        return new ResponseEntity<Void>(HttpStatus.OK);
    }

    @RequestMapping(value = "/cancel-workflows", method = RequestMethod.POST)
    @ResponseBody
    public void cancelToken(@RequestBody CancelOptions options) throws IOException {
        // Returns no body; success is an empty response.
        troubleshootingService.cancelWorkflows(options);
    }

}
