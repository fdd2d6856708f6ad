/*
 * Wraps scan-related service calls in around advice that logs a start line and a completion line,
 * each tagged with a fresh random process UUID and the elapsed time in seconds. Saving a document
 * scan logs its title and the resulting scan ID. Every ScanService method logs the session user
 * and client IP, and puts the UUID in the MDC while it runs. ScanExecutor calls are logged only
 * when a Scan is among the arguments. Small helpers pick arguments out by type and format results,
 * and each advice returns the target's result unchanged.
 */
package com.calvitra.aspect;

import com.calvitra.domain.Scan;
import com.calvitra.domain.ScanByTextParam;
import com.calvitra.domain.TextFragment;
import com.calvitra.domain.User;
import com.calvitra.domain.valueobject.ScanByDocumentParam;
import com.calvitra.service.AuthenticationService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.UUID;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Component
public class ScanEventAspect {

	private static final Logger LOGGER = LoggerFactory.getLogger(ScanEventAspect.class);
	/**
	 * Supplies the session user whose ID and email label each ScanService log line.
	 */
	private final AuthenticationService authService;

	@Autowired
	public ScanEventAspect(AuthenticationService authService) {
		this.authService = authService;
	}

	@Around("execution(* com.calvitra.service.DocumentScanService.saveNewDocumentScan(..))")
	public Object logSaveNewDocumentScan(ProceedingJoinPoint joinPoint) throws Throwable {
		UUID processUUID = UUID.randomUUID();
		long startTime = System.currentTimeMillis();
		Object[] args = joinPoint.getArgs();
		// Relies on the title being the second argument of saveNewDocumentScan; a non-String there
		// throws ClassCastException before the call proceeds.
		String title = (String) args[1];
		LOGGER.info("Process ID: {} - Starting scan creation for document: {}", processUUID, title);
		// Exceptions from the target propagate unchanged, so the completion line is written only
		// on normal return.
		Object result = joinPoint.proceed();
		// Non-Scan or null results get no completion line.
		if (result instanceof Scan scan) {
			LOGGER.info("Process ID: {} - Scan creation completed successfully. Scan ID: {}. Time taken: {} seconds",
					processUUID, scan.getId(), getElapsedTime(startTime));
		}
		return result;
	}

	@Around("execution(* com.calvitra.service.ScanService.*(..))")
	public Object logScanOperations(ProceedingJoinPoint joinPoint) throws Throwable {
		MethodSignature signature = (MethodSignature) joinPoint.getSignature();
		String methodName = signature.getName();

		UUID processUUID = UUID.randomUUID();
		long startTime = System.currentTimeMillis();
		// Read before proceeding so the log names the caller; a null session user is labelled
		// "Unknown User".
		User currentUser = authService.getSessionUser();
		String userContext = (currentUser != null) ? "User ID: " + currentUser.getId() + ", Email: " + currentUser.getUserEmail() : "Unknown User";
		String ipAddress = getClientIpAddress();

		// Log method start
		logStart(processUUID, methodName, userContext, ipAddress, joinPoint.getArgs());

		// Put processUUID into MDC for use in nested operations
		String previousProcessUUID = MDC.get("processUUID");
		MDC.put("processUUID", processUUID.toString());

		try {
			// Proceed with the method execution
			Object result = joinPoint.proceed();

			// Log method completion
			logCompletion(processUUID, methodName, result, startTime);

			return result;
		} finally {
			// Restore the outer processUUID in MDC after method completes
			if (previousProcessUUID != null) {
				MDC.put("processUUID", previousProcessUUID);
			} else {
				MDC.remove("processUUID");
			}
		}
	}


	@Around("execution(* com.calvitra.service.vtapi.ScanExecutor.*(..))")
	public Object logApiInteraction(ProceedingJoinPoint joinPoint) throws Throwable {
		MethodSignature signature = (MethodSignature) joinPoint.getSignature();
		String methodName = signature.getName();

		UUID processUUID = UUID.randomUUID();
		long apiCallStartTime = System.currentTimeMillis();
		// Only the first Scan argument is used; with none, nothing is logged but the call still
		// proceeds.
		Scan scan = extractScanFromArgs(joinPoint.getArgs());
		if (scan != null) {
			LOGGER.info("Process ID: {} - Sending scan ID {} to API in method {}", processUUID, scan.getId(), methodName);
		}
		Object result = joinPoint.proceed();
		if (scan != null) {
			LOGGER.info("Process ID: {} - API request completed for scan ID {} in method {}. API call took {} seconds",
				processUUID, scan.getId(), methodName, getElapsedTime(apiCallStartTime));
		}
		return result;
	}

	private void logStart(UUID processUUID, String methodName, String userContext, String ipAddress, Object[] args) {
		// At debug level every ScanService method gets one generic line and the per-method info
		// lines below are skipped; otherwise only the four methods accepted by isSpecificMethod
		// log a start line.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Process ID: {} - Executing method: {} - {} from IP {}", processUUID, methodName, userContext, ipAddress);
		} else if (isSpecificMethod(methodName)) {
			switch (methodName) {
				case "generateScanByDocument" -> {
					String fileName = extractFileName(args);
					LOGGER.info("Process ID: {} - {} from IP {} request to scan uploaded document {}", processUUID, userContext, ipAddress, fileName);
				}
				case "generateScanByText" -> {
					ScanByTextParam textParam = extractScanByTextParam(args);
					if (textParam != null) {
						LOGGER.info("Process ID: {} - {} from IP {} request to scan text: {}. isRevision: {}, scanId: {}",
								processUUID, userContext, ipAddress, textParam.textToAnalyze(), textParam.isRevision(), textParam.scanId());
					} else {
						LOGGER.info("Process ID: {} - {} from IP {} request to scan text: Unknown TextParam", processUUID, userContext, ipAddress);
					}
				}
				case "scanXHTML" -> {
					TextFragment textFragment = extractTextFragment(args);
					if (textFragment != null) {
						LOGGER.info("Process ID: {} - {} from IP {} request to scan XHTML: {}", processUUID, userContext, ipAddress, textFragment.getTextContent());
					} else {
						LOGGER.info("Process ID: {} - {} from IP {} request to scan XHTML: Unknown TextFragment", processUUID, userContext, ipAddress);
					}
				}
				case "createScanByURL" -> {
					String url = extractUrl(args);
					LOGGER.info("Process ID: {} - {} from IP {} started analyzing URL: {}", processUUID, userContext, ipAddress, url);
				}
				// Never reached, because isSpecificMethod already limits names to the four cases
				// above.
				default -> {
				}
			}
		}
	}

	/**
	 * Shared by logStart and logCompletion, so a name added here logs on completion but logs a
	 * start only once a matching case is added to the switch.
	 */
	private boolean isSpecificMethod(String methodName) {
		return methodName.equals("createScanByURL") ||
			   methodName.equals("generateScanByText") ||
			   methodName.equals("generateScanByDocument") ||
			   methodName.equals("scanXHTML");
	}

	private void logCompletion(UUID processUUID, String methodName, Object result, long startTime) {
		// Completion is logged for the same four methods at info or debug level, since info is
		// enabled whenever debug is.
		if (isSpecificMethod(methodName) && LOGGER.isInfoEnabled()) {
			LOGGER.info("Process ID: {} - Method {} completed successfully. Result: {} - Elapsed time: {} seconds",
				processUUID, methodName, extractResultDetails(result), getElapsedTime(startTime));
		}
	}

	private String getClientIpAddress() {
		try {
			// currentRequestAttributes throws IllegalStateException when no request is bound to
			// the thread, which lands in the catch below.
			HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
			String ipAddress = request.getHeader("X-Forwarded-For");
			if (ipAddress == null || ipAddress.isEmpty()) {
				ipAddress = request.getRemoteAddr();
			} else {
				// A forwarded list such as "a, b" keeps only the first entry "a"; the rest are
				// dropped.
				ipAddress = ipAddress.split(",")[0];
			}
			return ipAddress;
		} catch (Exception e) {
			return "Unknown IP";
		}
	}

	/**
	 * Returns the first argument that is a Scan, or null; the next two extractors follow the same
	 * pattern for their types.
	 */
	private Scan extractScanFromArgs(Object[] args) {
		for (Object arg : args) {
			if (arg instanceof Scan scan) {
				return scan;
			}
		}
		return null;
	}

	private ScanByTextParam extractScanByTextParam(Object[] args) {
		for (Object arg : args) {
			if (arg instanceof ScanByTextParam scanByTextParam) {
				return scanByTextParam;
			}
		}
		return null;
	}

	private TextFragment extractTextFragment(Object[] args) {
		for (Object arg : args) {
			if (arg instanceof TextFragment textFragment) {
				return textFragment;
			}
		}
		return null;
	}

	/**
	 * Scans are summarised by ID and status; other results use toString, and null becomes "No
	 * result".
	 */
	private String extractResultDetails(Object result) {
		if (result instanceof Scan scan) {
			return "Scan ID: " + scan.getId() + ", Status: " + scan.getStatus();
		}
		return result != null ? result.toString() : "No result";
	}

	/**
	 * Reads the original upload name from the first ScanByDocumentParam argument; null args or no
	 * such argument give "Unknown File".
	 */
	private String extractFileName(Object[] args) {
		if (args == null) {
			return "Unknown File";
		}
		for (Object arg : args) {
			if (arg instanceof ScanByDocumentParam param) {
				return param.file().getOriginalFilename();
			}
		}
		return "Unknown File";
	}

	private String extractUrl(Object[] args) {
		for (Object arg : args) {
			// Takes the first String argument starting with "http", which also matches "https"
			// values; otherwise "Unknown URL".
			if (arg instanceof String url && (url.startsWith("http") || url.startsWith("https"))) {
				return url;
			}
		}
		return "Unknown URL";
	}

	/**
	 * Converts milliseconds to seconds as a double, e.g. 2350 ms elapsed gives 2.35.
	 */
	private double getElapsedTime(long startTime) {
		return (System.currentTimeMillis() - startTime) / 1000.0;
	}

}
