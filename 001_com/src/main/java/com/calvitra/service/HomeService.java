/*
 * Acts as a thin facade for the home page. It checks account activation and subscription, and
 * reads the text revision limit from the usage tier. Text and URL scans pass straight to
 * ScanService. Document scans also report a web-app scan event to Intercom. Lombok generates the
 * constructor that injects the final services.
 */
package com.calvitra.service;

import com.calvitra.domain.Scan;
import com.calvitra.domain.ScanByTextParam;
import com.calvitra.domain.ScanSource;
import com.calvitra.domain.valueobject.ScanByDocumentParam;
import com.calvitra.exceptions.ScanServiceException;
import com.calvitra.exceptions.UnexpectedScanException;
import com.calvitra.service.intercom.IntercomService;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class HomeService {
	private final AuthenticationService authenticationService;
	private final UsageTierUserService usageTierUserService;
	private final UsageTierService usageTierService;
	private final ScanService scanService;
	private final IntercomService intercomService;

	public boolean isCurrentAccountActivated(){
		return authenticationService.isAccountInSessionActivated();
	}

	public Scan analyzeText(ScanByTextParam params)throws UnexpectedScanException {
		return scanService.generateScanByText(params);
	}

	/**
	 * The event is sent only after the scan succeeds, with the uploaded file's original name and
	 * the scanning user's id. If ScanService throws, no event is sent.
	 */
	public Scan generateScanByDocument(ScanByDocumentParam params) throws ScanServiceException {
		Scan scan =  scanService.generateScanByDocument(params);
		intercomService.scanEvent(ScanSource.WEB_APP, params.file().getOriginalFilename(), scan.getUser().getId().toString());
		return scan;
	}

	public boolean currentUserHasSubscription(){
		return usageTierUserService.hasSubscriptionUserSession();
	}

	public int getTextRevisionLimitForTheCurrentUser(){
		return usageTierService.getUsageSession().getTextRevisionLimit();
	}

	public Scan createScanByURL(String url,String title) throws UnexpectedScanException {
		return scanService.generateScanByURL(url,title);
	}

}
