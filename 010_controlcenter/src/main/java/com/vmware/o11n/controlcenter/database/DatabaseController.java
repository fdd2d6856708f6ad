/*
 * REST endpoints under /database that export, import and purge the database and run the
 * configuration wizard. Each wizard call looks up a ConfigureDatabase action by id in the
 * ActionRepository. POST /wizard creates and stores one, POST /wizard/{id} replaces its edited
 * settings, GET returns it, and POST /wizard/{id}/accept commits it to the properties file. Export
 * and import read the current settings through a fresh ConfigureDatabase action that is not
 * stored.
 */
package com.vmware.o11n.controlcenter.database;

import com.vmware.o11n.controlcenter.actions.ActionRepository;
import com.vmware.o11n.controlcenter.database.dump.DatabaseDumper;
import com.vmware.o11n.controlcenter.database.dump.ExportOptions;
import com.vmware.o11n.controlcenter.database.dump.LinuxPostgresDumper;
import com.vmware.o11n.controlcenter.database.purge.DatabasePurger;
import com.vmware.o11n.controlcenter.database.purge.PurgeOptions;
import com.vmware.o11n.controlcenter.features.FeatureAvailability;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.UriComponentsBuilder;

@Controller
@RequestMapping(value = "/database", produces = "application/json")
public class DatabaseController {

	/**
	 * Creates short-lived actions, and stores wizard actions so later requests can fetch them by
	 * id.
	 */
	@Autowired
	private ActionRepository actionRepository;

	
	@Autowired
	private FeatureAvailability featureAvailability;
	
	@Autowired
	private DatabasePurger purger;
	
	@RequestMapping(value="/export", method=RequestMethod.POST, produces="application/x-gzip", consumes="application/x-www-form-urlencoded")
	public void exportDatabase(HttpServletResponse res, @RequestParam(required=false) boolean exportTokens, @RequestParam(required=false) boolean exportLogEvents) throws IOException {
		ExportOptions opts = new ExportOptions();
		opts.setExportLogEvents(exportLogEvents);
		opts.setExportTokens(exportTokens);
		
		DatabaseDumper dumper = makeDumper();
		String file = dumper.generateDumpFileName();
		// The header must be set before the body is written, since headers cannot change once the
		// response is committed; ".gz" is added to the generated name.
		res.setHeader("Content-Disposition", "attachment;filename=\"" + file + ".gz\"");

		// The dump streams straight into the response body.
		dumper.exportDatabase(opts, res.getOutputStream());
	}
	
	@RequestMapping(value="/import", method=RequestMethod.POST, consumes="multipart/form-data")
	@ResponseBody
	public void importDatabase(@RequestParam("file") MultipartFile file) throws IOException {
		DatabaseDumper dumper = makeDumper();
		dumper.importDatabase(file.getInputStream());
	}
	
	private DatabaseDumper makeDumper() {
		// Only the action's initial settings are used, so edits pending in a wizard do not change
		// what is dumped or restored.
		ConfigureDatabase action = actionRepository.createAction(ConfigureDatabase.class);
		DatabaseConfig config = action.getInitial();
		DatabaseDumper res = null;
		// For POSTGRES, the dumper's host, port, database name and credentials come from the
		// parsed configuration.
		if (config.getProvider().equals(DatabaseConfig.Provider.POSTGRES)) {
			res = new LinuxPostgresDumper();
			res.setDatabaseName(config.getDatabaseName());
			res.setHost(config.getHost());
			res.setPassword(config.getPassword());
			res.setPort(config.getPort());
			res.setUsername(config.getUsername());
		}
		/* TODO other databases providers and operating systems */
		return res;
	}
	
	@RequestMapping(method=RequestMethod.GET, value="/configuration")
	@ResponseBody
	public DatabaseConfig configuration() {
		return actionRepository.createAction(ConfigureDatabase.class).getInitial();
	}
	
	
	@RequestMapping(method=RequestMethod.POST, value="/wizard")
	@ResponseBody
	public ResponseEntity<ConfigureDatabase> startWizzard(UriComponentsBuilder builder) {
		ConfigureDatabase res = actionRepository.createAndPersist(ConfigureDatabase.class);
		HttpHeaders headers = new HttpHeaders();
		// The Location header points at GET /database/wizard/{id} for the new action, built from
		// the base URI of the current request.
		headers.set("Location", builder.pathSegment("database", "wizard", res.getId()).build().toUriString());
		return new ResponseEntity<ConfigureDatabase>(res, headers, HttpStatus.CREATED);
	}

	@RequestMapping(method=RequestMethod.POST, value="/wizard/{id}", consumes="application/json")
	@ResponseBody
	public ConfigureDatabase updateWizzard(@PathVariable("id") String id, @RequestBody DatabaseConfig updated) {
		ConfigureDatabase current = actionRepository.getAction(ConfigureDatabase.class, id);
		// update replaces the action's edited settings as a whole and clears its error; nothing
		// reaches the file until accept.
		current.update(updated);
		return current;
	}
	
	@RequestMapping(method=RequestMethod.POST, value="/wizard/{id}/accept")
	@ResponseBody
	public ConfigureDatabase acceptWizzard(@PathVariable("id") String id) {
		ConfigureDatabase current = actionRepository.getAction(ConfigureDatabase.class, id);
		try {
			// A save failure is recorded in the returned action's error and exception rather than
			// as an HTTP error status, so clients must check those fields.
			current.commit();
		} catch (IOException e) {
			current.setError("Cannot save configuration");
			current.setException(e);
		}
		return current;
	}

	@RequestMapping(method=RequestMethod.GET, value="/wizard/{id}")
	@ResponseBody
	public ConfigureDatabase geWizzard(@PathVariable("id") String id) {
		return actionRepository.getAction(ConfigureDatabase.class, id);
	}
	
	@RequestMapping(value="/purge", method=RequestMethod.POST, consumes="application/json")
	public void purge(HttpServletResponse res, @RequestBody PurgeOptions opts) throws IOException {
		// Purge options come from the JSON body, and the response carries no body.
		purger.purge(opts);
	}
}
