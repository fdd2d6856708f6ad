/*
 * Handles the browser side of scan results: polling a scan's progress, paging the scan history and
 * result tables, grouping scans into revisions, deleting and cancelling scans, and exporting
 * watch-word and whitelist hits as CSV. Every handler delegates data work to ScanService and only
 * fills the Spring Model with attributes the named templates read. The central path is getScan,
 * which loads the caller's scan and picks a view builder by scan status (queued, cancelled or
 * error, else completed). Each builder sets quota, title and message attributes by scan type. Some
 * endpoints render page fragments for script requests, and the mutating ones redirect to the
 * history page with a flash message.
 */
package com.calvitra.web;

import com.calvitra.config.PassiveVoiceConfig;
import com.calvitra.domain.AccountWatchWords;
import com.calvitra.domain.AccountWhitelist;
import com.calvitra.domain.Document;
import com.calvitra.domain.Message;
import com.calvitra.domain.Scan;
import com.calvitra.domain.ScanProgressResponse;
import com.calvitra.domain.ScanType;
import com.calvitra.domain.Thresholds;
import com.calvitra.domain.Title;
import com.calvitra.domain.UsageSession;
import com.calvitra.domain.UsageTier;
import com.calvitra.domain.User;
import com.calvitra.domain.scanresult.WatchWordEntry;
import com.calvitra.domain.valueobject.ParagraphsResult;
import com.calvitra.domain.valueobject.ScansToRevisionResult;
import com.calvitra.exceptions.RevisionException;
import com.calvitra.exceptions.ScanNotFoundException;
import com.calvitra.service.ScanService;
import com.calvitra.vtinsights.view.InsightsCSVExportView;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.springframework.web.util.HtmlUtils;

/**
 * MVC controller; the layout base class supplies shared page attributes, and the only state held
 * here is the two injected collaborators.
 */
@Controller
public class ScanController extends AbstractDefaultUserSessionLayout {

  private static final String URL_ANALYZE_CORNER_SVG = "url_analyze_corner.svg";
  private static final String TEXT_ANALYZE_CORNER_SVG = "text_analyze_corner.svg";
  private static final String HOME_INDEX = "home/index";
  private static final String RECEIVE_ANNOTED_DOCUMENTS_CORNER_SVG = "receive_annoted_documents_corner.svg";
  private static final String SUBTITLE = "subtitle";
  private static final String PRODUCT_HINT = "productHint";
  private static final String PERCENTAGE = "percentage";
  private static final String ICON_CLASS = "iconClass";
  private static final String ERROR_MESSAGE = "errorMessage";
  private static final String ANALYSE_LEFT = "analyseLeft";
  /**
   * The history page is the landing view after bind, delete and unbind, so each of them returns
   * this redirect with a flash message.
   */
  private static final String REDIRECT_TO_SCANS = "redirect:/scans";
  private static final String ANALYSIS_ATTRIBUTE = "analysis";
  /**
   * Compared with the scan status to decide whether the stored error text of the scan replaces the
   * generic failure text.
   */
  private static final String CANCEL_STATUS = "Cancelled";
  private static final String PAGE_TITLE_ICON_ATTRIBUTE = "pageTitleIcon";
  /**
   * Model key telling templates whether the scan's language is one ScanService accepts.
   */
  private static final String LANGUAGE_ACCEPTED = "languageAccepted";

  private static final Logger LOGGER = LoggerFactory.getLogger(ScanController.class);

  private final ScanService scanService;
  /**
   * Supplies the per-language feature flags that setupPassiveVoiceAvailability combines with the
   * scan language.
   */
  private final PassiveVoiceConfig passiveVoiceConfig;

  /**
   * JSON endpoint polled with a scan id as text; the id is parsed to a long and the status object
   * from the service is returned as the body.
   */
  @GetMapping("/scanprogress")
  @ResponseBody
  public ScanProgressResponse getScanProgress(@RequestParam final String scanId) {
    return scanService.checkScanStatus(Long.parseLong(scanId));
  }

  /**
   * Renders the history shell only; the rows themselves come from the /scansResult fragment, so
   * this needs just the first page's size.
   */
  @GetMapping("/scans")
  public String viewScanHistory(Model model, @ModelAttribute("title") final Title title) {
    model.addAttribute("teamAccount", scanService.isCurrentAccountTeamAccount());
    model.addAttribute("modalMessage", "Export your scan results to Excel. Feature coming soon.");
    // Replaces whatever title was bound from the request with a fixed history title.
    model.addAttribute("title", Title.builder().normalText("Analysis History").icon("usage.svg").build());
    // Counts the elements on page 0 only, not the total across pages, so zero means the user has
    // no scans at all.
    model.addAttribute("scanListSize", scanService.loadScansFromCurrentUser(0).getNumberOfElements());

    model.addAttribute("headerTagline", "Analysis History");
    return "results/scanlist";
  }

  /**
   * Returns the table fragment for one page of history; page arrives as text and is parsed, so
   * page 2 asks the service for the third page when numbering starts at 0.
   */
  @PostMapping("/scansResult")
  public String viewScanHistoryResult(Model model, String page) {
    User currentUser = scanService.getCurrentUser();
    // Deltas are worked out as the page loads so each row can show change relative to related
    // scans.
    Page<Scan> scans = scanService.loadScansFromCurrentUserAndCalculateDelta(Integer.parseInt(page));
    LOGGER.info("Loading user scan history for user {}", currentUser.getUserEmail());
    model.addAttribute("scans", scans);
    // Key spelled "treshold" here, and the table template reads it as written; the paragraph
    // fragments below use "tresholds".
    model.addAttribute("treshold", scanService.getThresholds());
    model.addAttribute("whitelist", scanService.getAccountWhitelist());
    model.addAttribute("watchWords", scanService.getAccountWatchWords());
    return "results/scanListResult";
  }

  /**
   * Fills the picker body with scans that the service says may be bound to the given scan as a
   * revision, plus id-to-date and id-to-name lookups for the rows.
   */
  @PostMapping("/scans/markRevisionTableList")
  public String getMarkRevisionList(Model model, Long scanID) {
    ScansToRevisionResult result = scanService.getScansThatCouldBeBoundToScanAsRevision(scanID);

    model.addAttribute("scans", result.scans());
    model.addAttribute("scanIdsToScanDate", result.scanIdsToScanDate());
    model.addAttribute("scanIdsToScanName", result.scanIdsToScanName());

    return "results/markAsRevisionTBody";
  }

  /**
   * Binds the destination scan into the starting scan's revision group, then redirects with a
   * five-second success message that survives the redirect as a flash attribute.
   */
  @PostMapping("/scans/bindRevisions")
  public String markScansAsRevision(Message message, RedirectAttributes attributes,
      @RequestParam(name = "startingScan") Long startingScanId,
      @RequestParam(name = "destScan") Long destScanId) {

    scanService.markScansAsRevision(startingScanId, destScanId);

    final String msg = "Scan has been added as a revision";

    message.setType(Message.Type.SUCCESS).setNormal(msg).setDurationMillis(5000);
    attributes.addFlashAttribute("message", message);
    return REDIRECT_TO_SCANS;
  }

  /**
   * Paged fragment of only the paragraphs that have issues; the scan is read a second time through
   * the current-user lookup solely to learn its language.
   */
  @PostMapping("/showIssues")
  public String showParagraphsWithIssues(Model model, String page, String scanId) {
    ParagraphsResult paragraphsWithIssue = scanService.getParagraphsWithIssues(Long.parseLong(scanId),
        Integer.parseInt(page));
    Scan scan = scanService.getScanByIdAndUser(Long.parseLong(scanId), scanService.getCurrentUser());
    String language = scan.getLanguage();

    model.addAttribute("paragraphListPage", paragraphsWithIssue.paragraphs());
    model.addAttribute(ANALYSIS_ATTRIBUTE, paragraphsWithIssue.scan());
    model.addAttribute("tresholds", scanService.getThresholds());
    // Revision count from the paragraph result, so the fragment can show revision columns.
    model.addAttribute("scansInRevision", paragraphsWithIssue.revisionSize());
    model.addAttribute(LANGUAGE_ACCEPTED, scanService.isLanguageAccepted(language));

    return "layout/fragments/resultsTableBody";
  }

  /**
   * Same fragment as showParagraphsWithIssues but with every paragraph of the scan and no revision
   * count.
   */
  @PostMapping("/scanTableFull")
  public String getFullResultsTable(Model model, String scanId, String page) {
    ParagraphsResult paragraphsResult = scanService.getAllParagraphsFromScan(Long.parseLong(scanId),
        Integer.parseInt(page));
    Scan scan = scanService.getScanByIdAndUser(Long.parseLong(scanId), scanService.getCurrentUser());
    String language = scan.getLanguage();

    model.addAttribute("paragraphListPage", paragraphsResult.paragraphs());
    model.addAttribute(ANALYSIS_ATTRIBUTE, paragraphsResult.scan());
    model.addAttribute("tresholds", scanService.getThresholds());
    model.addAttribute(LANGUAGE_ACCEPTED, scanService.isLanguageAccepted(language));
    return "layout/fragments/resultsTableBody";
  }

  /**
   * Answered to a periodic client ping; touching the session keeps it alive, and the reply tells
   * the page the timeout and when to warn.
   */
  @GetMapping("/keepAlive")
  @ResponseBody
  public Map<String, Integer> keepAlivePing(HttpServletRequest request) {
    // Servlet intervals are seconds, so integer division gives whole minutes: 1800 gives 30, 90
    // gives 1, and a negative interval, meaning no timeout, gives 0.
    int sessionTimeout = request.getSession().getMaxInactiveInterval() / 60;
    Map<String, Integer> response = new HashMap<>();
    response.put("timeout", sessionTimeout);
    // The service derives the warning point from the minute value just computed.
    response.put("timeWarning", scanService.getKeepAliveWarningTime(sessionTimeout));

    return response;
  }

  @GetMapping("/scanError")
  public String errorPage(@ModelAttribute("title") final Title title) {
    return "newscan/scanerror";
  }

  @GetMapping("/scanQueueFull")
  public String queueFullPage(@ModelAttribute("title") final Title title) {
    return "newscan/scanQueueFull";
  }

  /**
   * Shows the most recent unfinished scan with quota figures, or sends the user home when none is
   * in process.
   */
  @GetMapping("/scanInProgress")
  public String scanInProgressPage(@ModelAttribute("title") final Title title, Model model) {
    final Optional<Scan> lastScanInProcess = scanService.getLastScanInProcess();
    if (lastScanInProcess.isPresent()) {
      Scan currentScan = lastScanInProcess.get();
      UsageSession usageSession = scanService.getUsageSession();

      model.addAttribute("scan", currentScan);
      model.addAttribute("usage", usageSession);

      // Document scans show document quota; text scans show none; every other type, URL included,
      // shows URL quota.
      switch (currentScan.getScanType()) {
        case DOC -> {
          model.addAttribute(ANALYSE_LEFT, usageSession.getTotalQuotaLeftByDocs());
          model.addAttribute(PERCENTAGE, usageSession.getDocUsagePercentage());
        }
        case TEXT -> {
          // Nothing To do
        }
        default -> {
          model.addAttribute(ANALYSE_LEFT, usageSession.getTotalQuotaLeftByUrls());
          model.addAttribute(PERCENTAGE, usageSession.getUrlUsagePercentage());
        }
      }
      return "newscan/scaninprogress";
    }
    return "redirect:/";
  }

  /**
   * Deletes one scan, or its whole revision group when the flag is true (false when absent), and
   * reports the outcome as a flash message on the history page.
   */
  @PostMapping("/scans/delete")
  public String deleteScan(@RequestParam Long scanId,
      @RequestParam(required = false, defaultValue = "false") boolean deleteAllInRevision, Message message,
      @ModelAttribute("title") Title title, RedirectAttributes attributes) {

    try {
      // On success the service's own message replaces the bound one; the catch blocks reuse the
      // bound object instead.
      message = deleteAllInRevision
          ? scanService.deleteAllScansInRevision(scanId)
          : scanService.deleteScanById(scanId);
    } catch (ScanNotFoundException e) {
      message.setType(Message.Type.DANGER).setStrong("Scan could not be found!").setDurationMillis(5000);
    } catch (RevisionException e) {
      message.setType(Message.Type.DANGER).setStrong("Revision for Scan could not be found!")
          .setDurationMillis(5000);
    }

    attributes.addFlashAttribute("message", message);
    return REDIRECT_TO_SCANS;
  }

  /**
   * Main results page: the id from the path is parsed, the scan is loaded for the current user,
   * and a view is chosen by type, word count, owner and status, in that order.
   */
  @GetMapping("/scans/{someID}")
  public String getScan(@PathVariable("someID") final String id, @ModelAttribute("title") final Title title,
      @ModelAttribute("message") final Message message, Model model, HttpServletResponse response)
      throws IOException {
    model.addAttribute("modalMessage", "Export your scan results to Excel or PDF format. Feature coming soon.");
    model.addAttribute("headerTagline", "Scan Results");
    model.addAttribute("teamAccount", scanService.isCurrentAccountTeamAccount());
    User user = scanService.getCurrentUser();
    LOGGER.info("User '{}' view scan details for scan {}", user.getUserEmail(), id);
    // A null scan from the service becomes an empty Optional, which routes to the not-found view.
    Optional<Scan> scanResult = Optional.ofNullable(scanService.getScanByIdAndUser(Long.parseLong(id), user));
    if (scanResult.isEmpty()) {
      LOGGER.error("No scan exists for scanId {} ", Long.parseLong(id));
      return "results/scannotfound";
    }
    final Scan scan = scanResult.orElseThrow();
    // Editor scans open in the editor page instead; the redirect is already written, so an empty
    // view name is returned.
    if (scan.getScanType() == ScanType.EDITOR) {
      response.sendRedirect("/editor/?scanId=" + scan.getId());
      return "";
    }

    // The true argument is passed on to the service when loading the usage session whose quota
    // figures the views display.
    final UsageSession usageSession = scanService.getUsageSession(true);

    // Checked before deltas are worked out, so an empty scan never reaches calculateDeltas.
    if (checkIfScanHasNoWords(scan)) {
      LOGGER.info("No words found for scanId {} ", Long.parseLong(id));
      return "results/scanNoWordsFound";
    }

    scanService.calculateDeltas(scan);

    // Ids are compared with equals because they are objects; a scan owned by another user gets the
    // not-found view.
    boolean isScanFromTheCurrentUser = scan.getUser().getId().equals(user.getId());

    if (isScanFromTheCurrentUser) {
      model.addAttribute("scanId", scan.getId());
      model.addAttribute("scan", scan);
      model.addAttribute("usage", usageSession);
      // Each prepare method is reached only with the status it tests for, so it always returns a
      // view name and orElseThrow never fires here; any status other than the three named is
      // treated as completed.
      final Optional<String> result = switch (scan.getStatus()) {
        case "Queued" -> prepareViewForScansInQueue(scan, usageSession, model);
        case "Cancelled", "Error" -> prepareViewForCancelledOrWithErrorsScans(scan, usageSession, model);
        default -> prepareViewForCompletedScans(scan, usageSession, model, title);
      };
      return result.orElseThrow();
    } else {
      // the scan belongs to a different user
      model.addAttribute("title", Title.builder()
          .normalText("Scan Not Found")
          .icon(URL_ANALYZE_CORNER_SVG)
          .build());
      return "results/scannotfound";
    }
  }

  /**
   * Fills the results page for a finished scan; text scans use a minimum paragraph length of 1 and
   * all other types 5.
   */
  private Optional<String> prepareViewForCompletedScans(final Scan scan, final UsageSession usageSession,
      final Model model, final Title title) {
    model.addAttribute(ANALYSIS_ATTRIBUTE, scan);
    model.addAttribute("minParagraphLength", scan.getScanType().equals(ScanType.TEXT) ? 1 : 5);
    model.addAttribute("personalHints", scanService.getThresholds());
    model.addAttribute(LANGUAGE_ACCEPTED, scanService.isLanguageAccepted(scan.getLanguage()));

    // The rescan notice is decided first, then the title is rewritten in place on the bound Title,
    // then revision, passive-voice and translation attributes are added.
    setupRescanMessage(scan, model);

    setupTitleForCompletedScans(scan, title);
    setupRevisionLimitPremium(scan, model, usageSession);
    setupScansInRevision(scan, model);
    setupPassiveVoiceAvailability(scan, model);
    setupLanguageTranslation(scan, model);

    return Optional.of("results/scanResults");
  }

  /**
   * Adds translated table headers, then the dropdown labels for the watch-word and whitelist term
   * lists, each as a map of attributes.
   */
  private void setupLanguageTranslation(Scan scan, Model model) {
    scanService.addTableHeaderLanguage(scan, model);
    model.addAllAttributes(scanService.getTermDropdownTranslations(scan, "watch_words"));
    model.addAllAttributes(scanService.getTermDropdownTranslations(scan, "whitelist_terms"));
  }

  /**
   * Passive voice counts as available when the scan is EN with the English flag on, or when its
   * language is accepted and the French flag is on; otherwise the page gets the service's
   * explanation of why it is unavailable.
   */
  private void setupPassiveVoiceAvailability(Scan scan, Model model) {
    String language = scan.getLanguage();
    boolean isEnglish = "EN".equalsIgnoreCase(language) && passiveVoiceConfig.isPassiveEnglishEnabled();
    boolean isFrench = scanService.isLanguageAccepted(language) && passiveVoiceConfig.isPassiveFrenchEnabled();
    if (isEnglish || isFrench) {
      model.addAttribute("acceptedLanguages", true);
    } else {
      model.addAttribute("acceptedLanguages", false);
      model.addAttribute("passiveUnavailable", scanService.getPassiveUnavailable(scan));
    }
  }

  /**
   * Revision size stays 0 unless the scan is in a revision group; deltas against the previous
   * revision are set only for a non-original scan that is in such a group.
   */
  private void setupScansInRevision(Scan scan, Model model) {
    long revSize = 0L;
    if (scan.hasRevision()) {
      revSize = scanService.getNumberOfScansInRevision(scan);
    }
    model.addAttribute("scansInRevision", revSize);

    if (!scan.isOriginal() && scan.hasRevision()) {
      scanService.setDeltasVsPreviousRevision(scan);
    }

  }

  /**
   * Only text scans on the tier named FREE get the limit notice; a limit of 3 gives "...more than
   * 3 text edit cycles" and a limit of 1 drops the trailing "s".
   */
  private void setupRevisionLimitPremium(final Scan scan, final Model model, final UsageSession usageSession) {
    final UsageTier usageTier = usageSession.getUsageSessionUsageTier();

    if (scan.getScanType() == ScanType.TEXT && usageTier.getName().equals("FREE")) {
      String revisionMsg = String.format("You need a premium account to do more than %d text edit cycle",
          usageTier.getTextRevisionsPerScan());

      revisionMsg += (usageTier.getTextRevisionsPerScan() != 1 ? "s" : "");
      model.addAttribute("revisionLimitPremium", revisionMsg);
    }
  }

  /**
   * Shows a rescan prompt when the whitelist, watch words or thresholds changed after the scan
   * completed; the condition short-circuits on the first change found.
   */
  private void setupRescanMessage(final Scan scan, final Model model) {

    if (wasWhiteListModifiedAfterScansBeingCompleted(scan)
        || wasWatchWordsModifiedAfterScansBeingCompleted(scan)
        || wasThresholdsModifiedAfterScansBeingCompleted(scan)) {

      // The fragment ends with a comma and is keyed by scan type; types other than DOC and URL use
      // the text wording.
      final String scoreMessage = switch (scan.getScanType()) {
        case DOC -> "To see how this document scores with the latest settings,";
        case URL -> "To see how this url scores with the latest settings,";
        default -> "To see how this text scores with the latest settings,";
      };
      final String rescan = scoreMessage;
      model.addAttribute("rescanMessage", rescan);
    }
  }

  /**
   * Mutates the request's Title, which Spring also places in the model, so the results view sees
   * it without another addAttribute.
   */
  private void setupTitleForCompletedScans(final Scan scan, final Title title) {

    title.setIcon(RECEIVE_ANNOTED_DOCUMENTS_CORNER_SVG);
    title.setNormalText(scan.getTitle());
    title.setBoldText("");

    switch (scan.getScanType()) {
      case DOC -> {
        // Word files (DOC, DOCX, DOCM) and PDF get their own icons; other document types get a
        // generic one.
        switch (scan.getDocument().getDocType()) {
          case DOCM, DOC, DOCX -> title.setIcon("filetype_word.svg");
          case PDF -> title.setIcon("Filetype_acrobat.svg");
          default -> title.setIcon("documents.svg");
        }
      }
      case TEXT -> {
        title.setIcon(TEXT_ANALYZE_CORNER_SVG);
        title.setNormalText(scan.getTitle());
      }
      // Any other type, URL included, uses a favicon lookup built by appending the scan URL.
      default -> title.setIcon("https://www.google.com/s2/favicons?domain=" + scan.getScanUrl());
    }
  }

  /**
   * False when there is no whitelist or it has no modification time; a change at exactly the
   * completion time does not count, since after is strict.
   */
  private boolean wasWhiteListModifiedAfterScansBeingCompleted(final Scan scan) {
    final AccountWhitelist currentWhitelist = scanService.getAccountWhitelist();
    boolean isCurrentWhiteListValid = currentWhitelist != null && currentWhitelist.getLastModified() != null;
    return isCurrentWhiteListValid && currentWhitelist.getLastModified().after(scan.getCompletedDate());
  }

  /**
   * Same rule as the whitelist check, applied to the account's watch words.
   */
  private boolean wasWatchWordsModifiedAfterScansBeingCompleted(final Scan scan) {
    final AccountWatchWords currentWatchWords = scanService.getAccountWatchWords();
    boolean isCurrentWatchWordsValid = currentWatchWords != null && currentWatchWords.getLastModified() != null;
    return isCurrentWatchWordsValid && currentWatchWords.getLastModified().after(scan.getCompletedDate());
  }

  /**
   * Same rule again for the user's thresholds, which come from the same service call the results
   * page uses for personal hints.
   */
  private boolean wasThresholdsModifiedAfterScansBeingCompleted(final Scan scan) {
    final Thresholds userThresholds = scanService.getThresholds();
    boolean isCurrentUserThresholdsValid = userThresholds != null && userThresholds.getLastModified() != null;
    return isCurrentUserThresholdsValid && userThresholds.getLastModified().after(scan.getCompletedDate());
  }

  /**
   * Builds the failure page; returns empty only when the status is neither Cancelled nor Error,
   * which getScan's routing never passes in.
   */
  private Optional<String> prepareViewForCancelledOrWithErrorsScans(final Scan scan, final UsageSession usageSession,
      final Model model) {

    final boolean isScanCancelledOrWithErrors = scan.getStatus().equals("Cancelled")
        || scan.getStatus().equals("Error");

    if (isScanCancelledOrWithErrors) {
      final Title.TitleBuilder pageTitle = Title.builder();

      pageTitle.normalText("Scan Failed");
      switch (scan.getScanType()) {
        case DOC -> {
          pageTitle.icon(RECEIVE_ANNOTED_DOCUMENTS_CORNER_SVG);

          // The document type comes from the title's extension in upper case, so "report.pdf"
          // gives PDF and "notes.docx" gives DOCX, which shows the name Word.
          final Document.DocType docType = Document.DocType.valueOf(FilenameUtils.getExtension(
              scan.getTitle()).toUpperCase());
          final String docTypeName = switch (docType) {
            case DOCM, DOC, DOCX -> "Word";
            case PDF -> "PDF";
            default -> "";
          };

          // The message is HTML, so the title is escaped before being placed inside it.
          model.addAttribute(ERROR_MESSAGE,
              "<p>We could not analyze the document \"" + HtmlUtils.htmlEscape(scan.getTitle())
                  + "\" for readability.</p>"
                  + "<p>Please ensure the document is a valid " + docTypeName + " document and is not protected.</p>");

          model.addAttribute(ANALYSE_LEFT, usageSession.getTotalQuotaLeftByDocs());
          model.addAttribute(PERCENTAGE, usageSession.getDocUsagePercentage());

        }
        case TEXT -> {
          pageTitle.icon(TEXT_ANALYZE_CORNER_SVG);
          model.addAttribute(ERROR_MESSAGE,
              "There was a problem analyzing your text content for readability. Please try again later.");
        }
        default -> {
          String messageContent = "";
          pageTitle.icon(URL_ANALYZE_CORNER_SVG);
          // URI.create rejects a malformed scan URL with IllegalArgumentException, and then the
          // message falls back to one that omits the URL.
          try {
            messageContent = String.format("<p>We could not analyze the url \"%s\" for readability.</p>"
                + "<p>Please ensure you can view the URL in your browser and"
                + " that the URL contains text content.</p>", URI.create(scan.getScanUrl()));
          } catch (IllegalArgumentException e) {
            messageContent = "<p>We could not analyze the url for readability.</p>"
                + "<p>Please ensure you can view the URL in your browser and"
                + " that the URL contains text content.</p>";
          }
          model.addAttribute(ERROR_MESSAGE, messageContent);

          model.addAttribute(ANALYSE_LEFT, usageSession.getTotalQuotaLeftByUrls());
          model.addAttribute(PERCENTAGE, usageSession.getUrlUsagePercentage());

        }
      }

      // For cancelled scans the stored error text overwrites the message built above, so the
      // per-type text is shown only for Error scans.
      if (scan.getStatus().equals(CANCEL_STATUS)) {
        model.addAttribute(ERROR_MESSAGE, scan.getErrorMessage());
      }

      model.addAttribute("title", pageTitle.build());
      return Optional.of("newscan/scanerror");
    }

    return Optional.empty();
  }

  /**
   * Builds the in-progress page for a queued scan; returns empty for any other status.
   */
  private Optional<String> prepareViewForScansInQueue(final Scan scan, final UsageSession usageSession,
      final Model model) {
    if ("Queued".equals(scan.getStatus())) {
      model.addAttribute("hidePremiumButton", true);

      final Title.TitleBuilder pageTitle = Title.builder();
      pageTitle.normalText("Scan in Progress");

      switch (scan.getScanType()) {
        case DOC -> {
          model.addAttribute(PAGE_TITLE_ICON_ATTRIBUTE, RECEIVE_ANNOTED_DOCUMENTS_CORNER_SVG);
          model.addAttribute(SUBTITLE, "Analyzing " + scan.getTitle());
          model.addAttribute(PRODUCT_HINT, "Need to analyze multiple documents"
              + " at once for Readability?<br/>"
              + "<a href=\"http://www.acme.example/products/acme-docs/\" "
              + "target=\"_blank\">Acme Docs</a> can do that in minutes. Check it out.");

          model.addAttribute(ANALYSE_LEFT, usageSession.getTotalQuotaLeftByDocs());
          model.addAttribute(PERCENTAGE, usageSession.getDocUsagePercentage());
          // The type is read from the title extension as on the failure page; each document
          // sub-branch sets the title and returns at once, so the common return below serves only
          // text and URL scans.
          final Document.DocType docType = Document.DocType.valueOf(FilenameUtils.getExtension(
              scan.getTitle()).toUpperCase());

          switch (docType) {
            case DOCM, DOC, DOCX -> {
              // Word document icon
              model.addAttribute("iconStyle", "background-image: url(../Icons/filetype_word.svg);"
                  + " background-size: 48px; background-position-x: 32px;");
              model.addAttribute("title", pageTitle.build());
              return Optional.of("newscan/scanprogress");
            }
            case PDF -> {
              // PDF document icon
              model.addAttribute("iconStyle", "background-image: url(../Icons/Filetype_acrobat.svg); "
                  + "background-size: 48px; background-position-x: 32px;");
              model.addAttribute("title", pageTitle.build());
              return Optional.of("newscan/scanprogress");
            }

            // Types other than Word and PDF use a CSS class instead of an inline icon style.
            default -> {
              model.addAttribute(ICON_CLASS, "docs");
              model.addAttribute("title", pageTitle.build());
              return Optional.of("newscan/scanprogress");
            }
          }

        }
        // Text scans add no quota figures, matching scanInProgressPage.
        case TEXT -> {
          model.addAttribute(PAGE_TITLE_ICON_ATTRIBUTE, TEXT_ANALYZE_CORNER_SVG);
          model.addAttribute(ICON_CLASS, "text");
          model.addAttribute(SUBTITLE, "Analyzing Text Content");
          model.addAttribute(PRODUCT_HINT,
              "Need to documents or websites for Readability?<br/>"
                  + " Try out our URL and Document Scanning features.");
        }

        default -> {
          // URL scans
          model.addAttribute(PAGE_TITLE_ICON_ATTRIBUTE, URL_ANALYZE_CORNER_SVG);
          model.addAttribute(ICON_CLASS, "web");
          model.addAttribute(SUBTITLE, "Analyzing " + scan.getScanUrl());
          model.addAttribute(PRODUCT_HINT, "Need to analyze entire web sites for Readability?<br/>"
              + "<a href=\"http://www.acme.example/products/acme-web/\" "
              + "target=\"_blank\">Acme Web</a> can do that in minutes. Check it out.");
          model.addAttribute(ANALYSE_LEFT, usageSession.getTotalQuotaLeftByUrls());
          model.addAttribute(PERCENTAGE, usageSession.getUrlUsagePercentage());
        }
      }
      model.addAttribute("title", pageTitle.build());
      return Optional.of("newscan/scanprogress");
    }

    return Optional.empty();
  }

  /**
   * A scan with no stats object is not treated as empty; only a recorded word count of exactly 0
   * is.
   */
  private boolean checkIfScanHasNoWords(final Scan scan) {
    return scan.getScanStats() != null && scan.getScanStats().getWordCount() == 0;
  }

  /**
   * The bound title is ignored; the model gets a fixed webpage-analysis title.
   */
  @GetMapping("/scanProgress")
  public String scanProgress(Model model, @ModelAttribute("title") final Title title) {
    model.addAttribute("title", Title.builder()
        .normalText("Analyze Webpage Content")
        .icon(URL_ANALYZE_CORNER_SVG)
        .build());
    return "home/scanProgress";
  }

  /**
   * JSON endpoint: cancels the given scan through the service and always answers "cancelled".
   */
  @PostMapping("/cancelScan/{scanId}")
  @ResponseBody
  public Message cancelScan(@PathVariable("scanId") final String scanId) {
    LOGGER.info("User: {} request to cancel scan: {}", scanService.getCurrentUser().getUserEmail(), scanId);
    scanService.cancelScanByUserIdScanId(Long.parseLong(scanId));
    return Message.builder().normal("cancelled").build();
  }

  /**
   * Answers "cancelled" when the service reports it stopped the current email scan, and
   * "completed" when it returns false.
   */
  @PostMapping("/cancelEmailScan")
  @ResponseBody
  public Message cancelLastEmailScan() {
    LOGGER.info("Admin User: {} request to cancel scan: ", scanService.getCurrentUser().getUserEmail());
    Message msg = Message.builder().normal("cancelled").build();
    if (!scanService.cancelCurrentEmailScan()) {
      msg = Message.builder().normal("completed").build();
    }
    return msg;
  }

  /**
   * Renders the home view with one chunk of the scan's paragraphs, chosen by the chunk index from
   * the path.
   */
  @GetMapping("/scanList/{scanId}/{chunk}")
  public String showParagraphList(Model model, @PathVariable("scanId") String id, @PathVariable("chunk") int chunk) {
    Scan scan = scanService.getScanByIdAndUser(Long.parseLong(id), scanService.getCurrentUser());
    if (scan == null) {
      return "results/scannotfound";
    }

    model.addAttribute("paragraphs", scan.getParagraphChunk(chunk));
    model.addAttribute("analysis", scan);
    model.addAttribute("personalHints", scanService.getThresholds());
    return HOME_INDEX;
  }

  /**
   * The success message is set only after unbinding returns; a missing scan gives a danger
   * message, and both go to history as flash.
   */
  @PostMapping("/scans/unbindFromRevision")
  public String unbindScan(@RequestParam Long scanId, Message message,
      @ModelAttribute("title") final Title title, RedirectAttributes attributes) {
    String msg = "Scan Unbound from Revision";

    try {
      scanService.unbindScanFromRevision(scanId);
      message.setType(Message.Type.SUCCESS).setNormal(msg).setDurationMillis(5000);
    } catch (ScanNotFoundException e) {
      message.setType(Message.Type.DANGER).setStrong("Scan could no be found!").setDurationMillis(5000);
    }

    attributes.addFlashAttribute("message", message);
    return REDIRECT_TO_SCANS;
  }

  /**
   * Streams watch-word hits for the user's scan as CSV through the export view, which reads the
   * rows and base file name from the model map.
   */
  @GetMapping("/exportWWOccurrences")
  public ModelAndView exportWWOccurrences(@RequestParam final long scanId, final Model model) {

    User user = scanService.getCurrentUser();
    Scan scan = scanService.getScanByIdAndUser(scanId, user);
    if (scan == null) {
      return new ModelAndView("results/scannotfound");
    }

    LOGGER.info("Request to export watchword occurrences for scan {} as CSV for user: {}", scan.getTitle(),
        user.getUserEmail());

    List<String[]> rows = getWWOccurrencesExport(scan);

    model.addAttribute("csvRows", rows);
    model.addAttribute("filename", "Writer_Watchwords");

    return new ModelAndView(new InsightsCSVExportView(), model.asMap());
  }

  /**
   * Same export flow as the watch-word CSV, with whitelist terms and their counts.
   */
  @GetMapping("/exportWhitelistOccurrences")
  public ModelAndView exportWhitelistOccurrences(@RequestParam final long scanId, final Model model) {

    User user = scanService.getCurrentUser();
    Scan scan = scanService.getScanByIdAndUser(scanId, user);
    if (scan == null) {
      return new ModelAndView("results/scannotfound");
    }

    LOGGER.info("Request to export Whitelist occurrences for scan {} as CSV for user: {}", scan.getTitle(),
        user.getUserEmail());

    List<String[]> rows = getWhitelistOccurrencesExport(scan);

    model.addAttribute("csvRows", rows);
    model.addAttribute("filename", "Writer_Ignore_List");

    return new ModelAndView(new InsightsCSVExportView(), model.asMap());

  }

  /**
   * Header row first, then one row per dictionary entry; a scan with no entries yields only the
   * header. Case sensitivity is written as "true" or "false".
   */
  private List<String[]> getWWOccurrencesExport(final Scan scan) {

    List<String[]> rows = new ArrayList<>();

    String[] header = { "Category", "Search Term", "Description", "Case Sensitive", "Language", "Occurrences" };
    rows.add(header);

    for (WatchWordEntry ww : scan.getWatchWordsResults().dictionaryEntries) {
      String[] row = {
          ww.getGroup(),
          ww.getPattern(),
          ww.getDescription(),
          ww.isCaseSensitive() ? "true" : "false",
          ww.getLanguage(),
          String.valueOf(ww.getOccurrences())
      };
      rows.add(row);
    }

    return rows;
  }

  /**
   * Two columns, term and count, in the iteration order of the wordsFound map; with no terms found
   * only the header is written.
   */
  private List<String[]> getWhitelistOccurrencesExport(final Scan scan) {

    List<String[]> rows = new ArrayList<>();

    String[] header = { "Term", "Occurrences" };
    rows.add(header);

    for (Map.Entry<String, Integer> entry : scan.getWhitelistResults().wordsFound.entrySet()) {
      String[] row = {
          entry.getKey(),
          entry.getValue().toString()
      };
      rows.add(row);
    }
    return rows;
  }

  /**
   * Constructor injection of the two collaborators; both are final and assigned once.
   */
  public ScanController(final ScanService scanService, final PassiveVoiceConfig passiveVoiceConfig) {
    this.scanService = scanService;
    this.passiveVoiceConfig = passiveVoiceConfig;
  }
}
