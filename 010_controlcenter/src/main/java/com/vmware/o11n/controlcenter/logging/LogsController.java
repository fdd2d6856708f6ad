/*
 * Serves /logs endpoints for reading recent log events, running the logging-configuration wizard
 * and downloading a zip of log and config files. stream and tail fetch a window of events from the
 * LogServer, report its bounds in response headers and render each event through one shared
 * PatternLayout, optionally dropping lower levels. The wizard endpoints create a ConfigureLogging
 * action in the ActionRepository, load it by id, replace its options and finally commit it. The
 * zip folders are registered in afterPropertiesSet, once the injected Configuration is available,
 * and dump streams them.
 */
package com.vmware.o11n.controlcenter.logging;

import com.vmware.o11n.controlcenter.actions.ActionRepository;
import com.vmware.o11n.controlcenter.config.Configuration;
import com.vmware.o11n.controlcenter.logging.server.LogServer;
import com.vmware.o11n.controlcenter.logging.server.LogStream;
import com.vmware.o11n.controlcenter.util.FolderZipper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.util.UriComponentsBuilder;

@Controller
@RequestMapping(value="/logs", produces="application/json")
public class LogsController implements InitializingBean {
    @Autowired
    private LogServer logServer;
    
    @Autowired
    private ActionRepository actionRepository;
    
    @Autowired
    private Configuration configuration;
    
    private PatternLayout pat = new PatternLayout();
    
    private FolderZipper zipper;
    
    public LogsController() {
        // Date with milliseconds and zone, thread, level padded to five, the MDC value under key
        // full, the last part of the logger name, then message and line break.
        pat.setConversionPattern("%d{yyyy-MM-dd HH:mm:ss.SSSZ} [%t] %-5p {%X{full}} [%c{1}] %m%n");
        pat.activateOptions();
    }
    
    @RequestMapping(method=RequestMethod.GET, value="/stream")
    @ResponseBody
    public List<String> stream(@RequestParam int since, @RequestParam int max, @RequestParam(required=false) String level, HttpServletResponse response) {
        LogStream stream = logServer.getStream(since, max);
        List<LoggingEvent> res = stream.get();
        // The headers report the stream's own bounds. Level filtering happens afterwards, so they
        // describe the unfiltered window even when fewer lines come back.
        response.setHeader("x-vco-logs-from", ""+stream.getFrom());
        response.setHeader("x-vco-logs-to", ""+stream.getNext());
        return format(res, level);
    }
    
    @RequestMapping(method=RequestMethod.GET, value="/stream/tail")
    @ResponseBody
    public List<String> tail(@RequestParam int max, @RequestParam(required=false) String level, HttpServletResponse response) {
        // Same as stream, except the window comes from getTail(max) rather than from a start
        // position.
        LogStream stream = logServer.getTail(max);
        List<LoggingEvent> res = stream.get();
        response.setHeader("x-vco-logs-from", ""+stream.getFrom());
        response.setHeader("x-vco-logs-to", ""+stream.getNext());
        return format(res, level);
    }
    
    private List<String> format(List<LoggingEvent> events, String level) {
        List<String> res = new ArrayList<>(events.size());
        Level filter = Level.ALL;
        if (level != null) {
            // log4j's toLevel falls back to DEBUG for an unknown name, so level=foo keeps DEBUG
            // and above.
            filter = Level.toLevel(level);
        }
        for (LoggingEvent e : events) {
            // Keeps events at or above the filter: with level=WARN, WARN (30000) and ERROR (40000)
            // pass while INFO (20000) is dropped.
            if (e.getLevel().toInt() >= filter.toInt()) {
                // PatternLayout reuses one internal buffer while formatting, so concurrent
                // requests must not call it at the same time.
                synchronized (pat) {
                    res.add(pat.format(e));
                }
            }
        }
        return res;
    }
    
    @RequestMapping(method=RequestMethod.POST, value="/wizard")
    @ResponseBody
    public ResponseEntity<ConfigureLogging> startWizzard(UriComponentsBuilder builder) throws IOException {
        ConfigureLogging action = actionRepository.createAndPersist(ConfigureLogging.class);
        MultiValueMap<String, String> headers = new HttpHeaders();
        // Location is the builder's base plus logs/wizard/<id>, which points at getWizzard for
        // this action; the response is 201 Created.
        headers.add("Location", builder.pathSegment(new String[]{"logs", "wizard", action.getId()}).build().toUriString());
        return new ResponseEntity<>(action, headers, HttpStatus.CREATED);
    }
    
    @RequestMapping(method=RequestMethod.GET, value="/wizard/{id}")
    @ResponseBody
    public ConfigureLogging getWizzard(@PathVariable("id") String id) throws IOException {
        return actionRepository.getAction(ConfigureLogging.class, id);
    }
    
    @RequestMapping(method=RequestMethod.GET, value="/configuration")
    @ResponseBody
    public LoggingOptions configuration() throws IOException {
        // Reads the current file settings through a fresh action's initial options, using
        // createAction rather than createAndPersist as the wizard start does.
        return actionRepository.createAction(ConfigureLogging.class).getInitial();
    }
    
    @RequestMapping(method=RequestMethod.POST, value="/wizard/{id}", consumes="application/json")
    @ResponseBody
    public ConfigureLogging updateWizzard(@PathVariable("id") String id, @RequestBody LoggingOptions updated) throws IOException {
        ConfigureLogging action = actionRepository.getAction(ConfigureLogging.class, id);
        // Only replaces the options and clears the error; nothing is written until accept. A
        // maxFileCount missing from the JSON stays 0 and is later written as 10.
        action.update(updated);
        return action;
    }
    
    @RequestMapping(method=RequestMethod.POST, value="/wizard/{id}/accept")
    @ResponseBody
    public ConfigureLogging acceptWizzard(@PathVariable("id") String id) throws IOException {
        ConfigureLogging action = actionRepository.getAction(ConfigureLogging.class, id);
        // Writes the updated options into the log4j file after backing it up; an IOException from
        // saving reaches the caller.
        action.commit();
        return action;
    }
    
    @RequestMapping(value="/dump", method=RequestMethod.GET, consumes="*/*", produces="application/zip")
    public void dump(HttpServletResponse res) throws IOException {
        String file = makeUserFriendlyBundleName();
        res.setHeader("Content-Disposition", "attachment;filename=\"" + file + "\"");
        // zipper is built in afterPropertiesSet, so this relies on that having run.
        zipper.zipToStream(res.getOutputStream());
    }
    
    private String makeUserFriendlyBundleName() {
        // Date and time are joined with hyphens and an underscore, with no colons, so the name
        // stays a valid Windows file name.
        return "vco-logs-"+(new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()))+".zip";
    }


    @Override
    public void afterPropertiesSet() throws Exception {
        // Each addPath maps a folder name inside the zip to a directory on disk, with a filter on
        // the file names it takes.
        zipper = new FolderZipper();
        zipper.addPath("ServerLogs",    new File(configuration.getServerDir(), "logs"),
                FolderZipper.patternContains(".log", ".out", ".txt"));
            
        zipper.addPath("ConfigLogs",    new File(configuration.getControlCenterDir(), "logs"),
                FolderZipper.patternContains(".log", ".out", ".txt"));
            
        zipper.addPath("ServiceLogs",   new File(configuration.getServerDir(), "bin"), 
                FolderZipper.patternContains(".log", ".out", ".txt"));
        
            zipper.addPath("ServerConfig",  new File(configuration.getServerDir(), "conf"), 
                FolderZipper.patternContains(".xml", ".properties"));
        
        zipper.addPath("ServerConfig/plugins",  new File(configuration.getServerDir(), "conf/plugins"), 
                FolderZipper.patternContains(".xml", ".properties"));
    }
}
