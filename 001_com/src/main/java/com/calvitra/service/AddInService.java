/*
 * Builds the summary map the add-in shows for a completed scan, and prepares sessions for add-in
 * requests. analyzed finds the scan either by id or as the session user's latest complete scan
 * with the given filename and hash. summary then refreshes the scan's revisions and turns its text
 * statistics into numbers, deltas, thresholds, a split-up completion date and, for some scan
 * types, XHTML. setupAddInRequest marks the session and then fills SAFARI_IFRAME_FIX; both steps
 * depend on the add-in-session attribute.
 */
package com.calvitra.service;

import com.calvitra.config.CustomNonceManager;
import com.calvitra.config.PassiveVoiceConfig;
import com.calvitra.domain.AccountWatchWords;
import com.calvitra.domain.AccountWatchWordsStore;
import com.calvitra.domain.AccountWhitelist;
import com.calvitra.domain.AccountWhitelistStore;
import com.calvitra.domain.ParagraphStore;
import com.calvitra.domain.Revision;
import com.calvitra.domain.Scan;
import com.calvitra.domain.ScanStore;
import com.calvitra.domain.ScanType;
import com.calvitra.domain.SessionDetails;
import com.calvitra.domain.Thresholds;
import com.calvitra.domain.User;
import com.calvitra.domain.scanresult.SentenceStats;
import com.calvitra.utils.AddInUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.transaction.Transactional;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.stereotype.Service;

@Service
public class AddInService implements AddInServiceFilter {
	/**
	 * Serves both as the request parameter that marks an add-in request and as the session
	 * attribute that keeps that mark.
	 */
	public static final String ADD_IN_SESSION = "add-in-session";
	/**
	 * Keys used in the scanStatsDerived map that summary returns.
	 */
	public static final String PASSIVE_VOICE_PERCENTAGE = "passiveVoicePercentage";
	public static final String GRADE_LEVEL = "gradeLevel";

	@Autowired
	public ThresholdService thresholdService;

	@Autowired
	RevisionService revisionService;

	@Autowired
	ScanStore scanStore;

	@Autowired
	ScanService scanService;

	@Autowired
	EditorService editorService;

	@Autowired
	ParagraphStore paragraphStore;

	@Autowired
	SessionDetails authenticationService;

	@Autowired
	AccountWhitelistStore accountWhitelistStore;

	@Autowired
	AccountWatchWordsStore accountWatchWordsStore;

	@Autowired
	CustomNonceManager customNonceManager;

	@Autowired
	PassiveVoiceConfig passiveVoiceConfig;

	@Transactional
	public Map<String, Object> analyzed(final String filename, final String hash) {
		return analyzed(filename, hash, null);
	}

	@Transactional
	public Map<String, Object> analyzed(final String filename, final String hash, final Long scanId) {
		Map<String, Object> results = new HashMap<>();

		User user = authenticationService.getSessionUser();

		Scan scan;

		if (scanId == null) {
			// Results are ordered by newest completion first, so element 0 is this user's latest
			// complete scan with the same title and content hash.
			List<Scan> scans = scanStore.findByUserIdAndStatusAndScanHashAndTitleOrderByCompletedDateDesc(user.getId(), "Complete", hash, filename);

			if (scans.isEmpty()) {
				// An empty map tells the caller that no matching scan exists, and summary is not
				// called.
				return results;
			}

			scan = scans.get(0);

		} else {
			scan = scanStore.findScanById(scanId);
		}

		return summary(scan.getId());
	}

	@Transactional
	public Map<String, Object> summary(final Long scanId) {
		ZoneId id = ZoneId.systemDefault();

		Scan scan = scanStore.findScanById(scanId);

		// Revisions are refreshed before the revision is read below, so the deltas reflect current
		// data.
		revisionService.updateRevisionsForScan(scan.getId());

		Map<String, Object> results = new HashMap<>();
		results.put("scanId", scan.getId());
		results.put("documentId", scan.getDocument().getId());

		SentenceStats scanStats = scan.getScanStats();
		Map<String, Object> scanStatsDerived = new HashMap<>();

		// revision deltas

		if (!scan.isOriginal() && scan.hasRevision()) {
			// Deltas against the previous revision are computed only for a scan that has a
			// revision and is not the original.
			revisionService.setDeltasVsPreviousRevision(scan);
		}

		Revision rev = scan.getRevision();

		// Percentages arrive as text such as "12.5%". The sign is stripped and the rest parsed,
		// giving 12.5. A blank value becomes -1, which marks it as missing. Text that is not
		// numeric throws NumberFormatException.
		if (!"".equals(scanStats.getTotalLongSentencePercentage().trim())) {
			scanStatsDerived.put("longSentencePercentage", Float.valueOf(scanStats.getTotalLongSentencePercentage().replaceAll("%", "")));
		} else {
			scanStatsDerived.put("longSentencePercentage", -1);
		}

		// With no revision the delta is 0. With a revision the stored delta string is parsed, so
		// it must be numeric.
		scanStatsDerived.put("longSentenceDelta", rev != null ? Float.parseFloat(rev.getLongSentDelta()) : 0F);

		// Passive voice is reported only for languages that ScanService accepts. Other languages
		// get -1 and a delta of integer 0.
		if (scanService.isLanguageAccepted(scan.getLanguage())) {
			if (!"".equals(scanStats.getPassiveSentencePercentage().trim())) {
				scanStatsDerived.put(AddInService.PASSIVE_VOICE_PERCENTAGE, Float.valueOf(scanStats.getPassiveSentencePercentage().replaceAll("%", "")));
			} else {
				scanStatsDerived.put(AddInService.PASSIVE_VOICE_PERCENTAGE, -1);
			}

			scanStatsDerived.put("passiveVoiceDelta", rev != null ? Float.parseFloat(rev.getPassiveVoiceDelta()) : 0F);
		} else {
			scanStatsDerived.put(AddInService.PASSIVE_VOICE_PERCENTAGE, -1);
			scanStatsDerived.put("passiveVoiceDelta", 0);
		}

		// EN scans use the Flesch reading level with a float delta. Every other language uses LIX
		// with an integer delta.
		if (scan.getLanguage().equals("EN"))

		{
			scanStatsDerived.put("readability", scanStats.getFleschReadingLevel());
			scanStatsDerived.put("readabilityDelta", rev != null ? Float.parseFloat(rev.getFleschReadabilityDelta()) : 0F);
		} else {
			scanStatsDerived.put("readability", scanStats.getLix());
			scanStatsDerived.put("readabilityDelta", rev != null ? Integer.parseInt(rev.getLixReadabilityDelta()) : 0);
		}

		// Grade level follows the same language split: the Flesch-Kincaid grade for EN and the
		// LIX-based grade otherwise, with a blank value giving -1.
		if (scan.getLanguage().equals("EN"))

		{
			if (!"".equals(scanStats.getFleschKincaidGradeLevelFormatted().trim())) {
				scanStatsDerived.put(AddInService.GRADE_LEVEL, Float.valueOf(scanStats.getFleschKincaidGradeLevelFormatted().replaceAll("%", "")));
			} else {
				scanStatsDerived.put(AddInService.GRADE_LEVEL, -1);
			}
		} else {
			if (!"".equals(scanStats.getLixGradeLevelFormatted().trim())) {
				scanStatsDerived.put(AddInService.GRADE_LEVEL, Float.valueOf(scanStats.getLixGradeLevelFormatted().replaceAll("%", "")));
			} else {
				scanStatsDerived.put(AddInService.GRADE_LEVEL, -1);
			}
		}

		// Unlike the readability delta, this delta is parsed as a float for every language.
		scanStatsDerived.put("gradeLevelDelta", rev != null ? Float.parseFloat(rev.getReadingLevelDelta()) : 0F);

		Thresholds thresholds = thresholdService.getThresholds();

		results.put("scanStats", scanStats);

		// The completion time is expressed in the server's default zone. totalSeconds is that
		// zone's UTC offset, for example 7200 for +02:00.
		ZonedDateTime scanDate = ZonedDateTime.ofInstant(scan.getCompletedDate().toInstant(), id);
		Map<String, Object> scanDateObj = new HashMap<>();
		scanDateObj.put("year", scanDate.getYear());
		scanDateObj.put("monthValue", scanDate.getMonthValue());
		scanDateObj.put("dayOfMonth", scanDate.getDayOfMonth());
		scanDateObj.put("hour", scanDate.getHour());
		scanDateObj.put("minute", scanDate.getMinute());
		scanDateObj.put("totalSeconds", scanDate.getOffset().getTotalSeconds());

		results.put("scanDate", scanDateObj);
		results.put("language", scan.getLanguage());
		results.put("scanStatsDerived", scanStatsDerived);
		results.put("paragraphCount", paragraphStore.countByScanId(scan.getId()));
		results.put("thresholds", thresholds);
		results.put("watchWordResults", scan.getWatchWordsResults());
		results.put("whiteListResults", scan.getWhitelistResults());
		results.put("title", scan.getTitle());
		results.put("isRevision", scan.hasRevision());
		results.put("isOriginal", scan.isOriginal());
		results.put("revisionExists", rev != null);
		results.put("settingsUpdated", settingsUpdated(scan, thresholds));

		// Only EDITOR and TEXT scans return XHTML. TEXT content has its newlines converted to HTML
		// and is then cleaned, while EDITOR content is returned as stored. Other scan types get no
		// xhtml key.
		if (scan.getScanType() == ScanType.EDITOR || scan.getScanType() == ScanType.TEXT) {
			if (scan.getScanType() == ScanType.TEXT) {

				String content = editorService.convertNewlinesToHtml(scan.getTextScan().getTextContent());
				String cleanedContent = editorService.cleanXhtml(content);

				results.put("xhtml", cleanedContent);
			} else {
				results.put("xhtml", scan.getTextScan().getTextContent());
			}
		}

		return results;
	}

	/**
	 * Returns true when the thresholds, the account's latest whitelist or its latest watch-word
	 * list were modified strictly after the scan completed. A missing list or a null modification
	 * date counts as unchanged. The thresholds argument itself must not be null.
	 */
	public boolean settingsUpdated(Scan scan, Thresholds thresholds) {
		User user = authenticationService.getSessionUser();

		AccountWhitelist whitelist = accountWhitelistStore.findFirstByAccountAndLastModifiedIsNotNullOrderByLastModifiedDesc(user.getAccount());

		AccountWatchWords watchWords = accountWatchWordsStore.findFirstByAccountAndLastModifiedIsNotNullOrderByLastModifiedDesc(user.getAccount());

		return (thresholds.getLastModified() != null && thresholds.getLastModified().compareTo(scan.getCompletedDate()) > 0)
				|| (whitelist != null && whitelist.getLastModified() != null && whitelist.getLastModified().compareTo(scan.getCompletedDate()) > 0)
				|| (watchWords != null && watchWords.getLastModified() != null && watchWords.getLastModified().compareTo(scan.getCompletedDate()) > 0);

	}

	@Override
	public boolean isRequestFromAddIn(HttpServletRequest request) {
		return AddInUtils.determineIfSessionFromAddIn(request);
	}

	@Override
	public void setupAddInRequest(HttpServletRequest request) {
		// Marking must run first, because setSafariIFrameFix acts only once the session holds the
		// add-in mark.
		if (isRequestFromAddIn(request)) {
			tagSessionAsBeingFromAddIn(request);
			setSafariIFrameFix(request);
		}
	}

	private void setSafariIFrameFix(HttpServletRequest request) {
		// Matches the Boolean.TRUE stored by tagSessionAsBeingFromAddIn. Calling getSession
		// creates a session if none exists.
		if (request.getSession().getAttribute(ADD_IN_SESSION) == Boolean.TRUE) {
			User user = authenticationService.getSessionUser();

			if (user != null) {
				// When AddInUtils.isSafariAgent is false the value is the fixed string default.
				// Otherwise it is the session id, the CSRF token and a nonce registered for that
				// pair, joined by commas.
				if (!AddInUtils.isSafariAgent(request)) {
					request.getSession().setAttribute("SAFARI_IFRAME_FIX", "default");
				} else {
					// The CSRF token must be present as the _csrf request attribute when this
					// runs.
					CsrfToken token = (CsrfToken) request.getAttribute("_csrf");

					request.getSession().setAttribute("SAFARI_IFRAME_FIX", request.getSession().getId() + "," + token.getToken() + ","
							+ customNonceManager.registerNonce(request.getSession().getId(), token.getToken(), LocalDateTime.now(), request));
				}
			}
		}
	}

	private void tagSessionAsBeingFromAddIn(HttpServletRequest request) {
		// Any value of the parameter, even an empty one, marks the session, and the mark stays for
		// the rest of the session.
		if (request.getParameter(ADD_IN_SESSION) != null) {
			request.getSession().setAttribute(ADD_IN_SESSION, Boolean.TRUE);
		}
	}

}
