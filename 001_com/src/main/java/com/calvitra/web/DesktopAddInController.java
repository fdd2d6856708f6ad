/*
 * Serves the editor page and its desktop add-in endpoints for analyzing text, scanning XHTML,
 * exporting XHTML to a Word document and clearing chat history. Each editor page load, whether GET
 * or POST, first deletes the chat session stored for the current HTTP session id and user, so the
 * page starts with an empty chat. POSTed text goes to HomeService and ends in a redirect back to
 * the GET page with the new scan id. The XHTML endpoints pass their input through
 * EditorService.cleanXhtml before scanning or converting it. Most endpoints log the caller's email
 * and IP address along with their run time.
 */
package com.calvitra.web;

import com.calvitra.domain.Message;
import com.calvitra.domain.Scan;
import com.calvitra.domain.ScanByTextParam;
import com.calvitra.domain.ScanStore;
import com.calvitra.domain.Title;
import com.calvitra.domain.User;
import com.calvitra.exceptions.ScanRevisionNotAllowed;
import com.calvitra.service.AddInService;
import com.calvitra.service.AuthenticationService;
import com.calvitra.service.ChatSessionHistoryService;
import com.calvitra.service.EditorService;
import com.calvitra.service.HomeService;
import com.calvitra.service.ScanService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Optional;

import org.docx4j.Docx4J;
import org.docx4j.convert.in.xhtml.FormattingOption;
import org.docx4j.convert.in.xhtml.XHTMLImporterImpl;
import org.docx4j.model.structure.PageSizePaper;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.core.task.TaskRejectedException;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Spring MVC controller rooted at /editor; the view-returning methods render editor/index unless
 * they redirect or report a full scan queue.
 */
@Controller
@RequestMapping("/editor")
public class DesktopAddInController extends AbstractDefaultUserSessionLayout {

    private static final Logger LOGGER = LoggerFactory.getLogger(DesktopAddInController.class);
    private static final String CONTROLLER_NAME = "DesktopAddInController";
    /**
     * HTML entity that exportToDocx turns into a plain space after formatting the HTML for Word.
     */
    private static final String NON_BREAKING_SPACE = "&nbsp;";

    private static final String EDITOR_INDEX = "editor/index";

    @Autowired
    AuthenticationService authenticationService;

    @Autowired
    EditorService editorService;

    @Autowired
    ScanService scanService;

    @Autowired
    AddInService addInService;

    @Autowired
    HomeService homeService;

    @Autowired
    ScanStore scanStore;

    @Autowired
    ApplicationContext applicationContext;

    @Autowired
    ChatSessionHistoryService chatSessionHistoryService;

    /**
     * Font name from configuration; exportToDocx registers it as both the source and the target of
     * an XHTML importer font mapping, and passes it to formatHtmlForWord.
     */
    @Value("${calvitra.editor.default-font-export}")
    private String defaultFontExport;

    /**
     * Renders the editor and adds a teamAccount flag taken from the session user's account; it
     * expects a logged-in user, since the user's account is read without a null check.
     */
    @GetMapping({"", "/"})
    public String get(@ModelAttribute("message") Message message,
                      @ModelAttribute("title") Title title,
                      @RequestParam(value="scanId", required=false) Long scanId,
                      HttpServletRequest request,
                      Model model) {
        User user = authenticationService.getSessionUser();
        boolean teamAccount = user.getAccount().isTeamAccount();
        model.addAttribute("teamAccount", teamAccount);

        LOGGER.info("Get editor page for user {} for scan {}", user.getUserEmail(), scanId);

        HttpSession session = request.getSession();

        // Remove the redirect attribute if it exists
        if (session.getAttribute("systemAdminRedirect") != null) {
            // DocRepoController.callback sends the user to /systemAdmin while this attribute is
            // present, so clearing it here makes a later callback return to the editor.
            session.removeAttribute("systemAdminRedirect");
        }

        // Delete chat seesion by session Id & User
        chatSessionHistoryService.deleteChatSessionBySessionIdAndUser(session.getId(), user.getId());

        return "editor/index";
    }

    @PostMapping
    public String post(@ModelAttribute("message") Message message,
                       @ModelAttribute("title") Title title,
                       @RequestParam(value="scanId", required=false) Long scanId,
                       @RequestParam(value="textToAnalyze", required=false) String textToAnalyze,
                       @RequestParam(value="isRevision", required=false) Boolean isRevision,
                       @RequestParam(value="currentScanId", required=false) Long currentScanId,
                       HttpServletRequest request,
                       Model model) {
        User user = authenticationService.getSessionUser();
        boolean teamAccount = user.getAccount().isTeamAccount();
        model.addAttribute("teamAccount", teamAccount);

        LOGGER.info("Post editor page for user {} for scan {}", user.getUserEmail(), scanId);
        HttpSession session = request.getSession();
        // Delete chat seesion by session Id & User
        chatSessionHistoryService.deleteChatSessionBySessionIdAndUser(session.getId(), user.getId());
        // Analysis runs only when textToAnalyze is present; a missing isRevision counts as false,
        // and without text the plain editor view is returned.
        if (textToAnalyze != null) {
            return this.analyzeText(textToAnalyze,
                                    message,
                                    Optional.ofNullable(isRevision).orElse(false),
                                    currentScanId,
                                    model);
        }

        return EDITOR_INDEX;
    }

    /**
     * Wraps the text, the revision flag and the current scan id in a ScanByTextParam and asks
     * HomeService for a Scan. On success it redirects to GET /editor?scanId=<id>, so reloading the
     * result page does not submit the text again. Each failure is handled in place and renders a
     * page instead of throwing. The catch order matters: the two specific exceptions have to come
     * before the general Exception handler, or they would be caught by it.
     */
    private String analyzeText(String textToAnalyze,
                               Message message,
                               boolean isRevision,
                               Long currentScanId,
                               Model model) {
        try {
            ScanByTextParam scanByTextParam = new ScanByTextParam(textToAnalyze, isRevision, currentScanId);
            Scan scan = homeService.analyzeText(scanByTextParam);
            model.addAttribute("scan", scan);
            return "redirect:/editor?scanId=" + scan.getId();

        } catch (ScanRevisionNotAllowed ex) {
            // Revision limit reached: a five-second warning that quotes the current user's
            // revision limit, shown on the editor page through the message model attribute.
            message.setType(Message.Type.WARNING)
                    .setStrong("You cannot have more than " + homeService.getTextRevisionLimitForTheCurrentUser() + " revisions per scan.")
                    .setNormal("Consider upgrading your account to take advantage of more revisions per scan.")
                    .setDurationMillis(5000);
            return "editor/index";
        } catch (TaskRejectedException ex) {
            // The scan executor refused the task, so a separate queue-full view is shown instead
            // of the editor.
            return "newscan/scanQueueFull";
        } catch (Exception ex) {
            // Any other failure shows a five-second danger message on the editor page.
            message.setType(Message.Type.DANGER)
                    .setStrong("Something went wrong when analyzing text!")
                    .setNormal("Contact our support support@vendor.example!")
                    .setDurationMillis(5000);

            return EDITOR_INDEX;
        }
    }

    /**
     * Cleans the posted XHTML and scans it under the given title, passing scanId (which may be
     * null) to ScanService. The Scan comes back as JSON. revId is only logged. If any exception
     * occurs it is logged with its stack trace and null is returned, so the caller gets an empty
     * body rather than an error status.
     */
    @PostMapping(value = "/scanXHTML", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public final Scan scanXHTML(@RequestParam(value = "title") String title,
                                @RequestParam(value = "xhtml") String xhtml,
                                @RequestParam(value = "scanId", required = false) Long scanId,
                                @RequestParam(value = "revId", required = false) Long revId) {

        long startTime = System.currentTimeMillis();

        LOGGER.info("User: {} - IP Address: {} - Accessing: {}.{} - Endpoint: {} - Parameters: title={}, scanId={}, revId={}",
                getUsername(), getRequestIP(), CONTROLLER_NAME, "scanXHTML", "/editor/scanXHTML", title, scanId, revId);

        Scan scan = null;
        try {
            // The controller's ApplicationContext is copied into the service's field on every
            // call, before scanXHTML runs.
            scanService.applicationContext = applicationContext;
            scan = scanService.scanXHTML(title, editorService.cleanXhtml(xhtml), scanId);
        } catch (Exception ex) {
            LOGGER.warn("Error in DesktopAddInController.scanXHTML: {} - {}", ex.getMessage(), Arrays.toString(ex.getStackTrace()));
        } finally {
            // Timing is logged in finally, so it is recorded for both successful and failed scans.
            long timeTaken = System.currentTimeMillis() - startTime;
            LOGGER.info("User: {} - IP Address: {} - DesktopAddInController.scanXHTML execution took {} ms",
                    getUsername(), getRequestIP(), timeTaken);
        }
        return scan;
    }

    /**
     * Exports the cleaned and formatted HTML content to a Word document.
     *
     * @param title Title of the document
     * @param xhtml XHTML content of the document
     * @param response HttpServletResponse for setting response headers and content
     */
    @PostMapping("/exportToDocx")
    @ResponseBody
    public ResponseEntity<String> exportToDocx(@RequestParam("title") String title,
                                               @RequestParam("xhtml") String xhtml,
                                               HttpServletResponse response) {
        // Builds an A4 portrait docx4j package and imports the cleaned, Word-formatted HTML into
        // its main document part. It then streams the result straight to the response as an
        // attachment. Because the file is written to the servlet output stream, a successful
        // return carries no body. Any exception is logged by message only and reported as a 500
        // with a short text.
        long startTime = System.currentTimeMillis();

        LOGGER.info("User: {} - IP Address: {} - Accessing: {}.{} - Endpoint: {} - Parameters: title={}",
                getUsername(), getRequestIP(), CONTROLLER_NAME, "exportToDocx", "/editor/exportToDocx", title);

        try {
            WordprocessingMLPackage wordMLPackage = WordprocessingMLPackage.createPackage(PageSizePaper.A4, false);
            // The font mapping is registered through a static method on XHTMLImporterImpl, before
            // the importer is built.
            XHTMLImporterImpl.addFontMapping(defaultFontExport, defaultFontExport);
            XHTMLImporterImpl xhtmlImporter = new XHTMLImporterImpl(wordMLPackage);
            // CLASS_PLUS_OTHER takes paragraph formatting from the CSS class and from the
            // element's other style properties.
            xhtmlImporter.setParagraphFormatting(FormattingOption.CLASS_PLUS_OTHER);
            String cleanedHtml = editorService.cleanXhtml(xhtml);
            // Order matters: the HTML is cleaned, then formatted with the default font, and only
            // then are &nbsp; entities replaced with spaces.
            String cleanedFormattedHtml = editorService.formatHtmlForWord(cleanedHtml, defaultFontExport)
                    .replace(NON_BREAKING_SPACE, " ");

            // The null base URL means the importer has no base against which to resolve relative
            // references.
            wordMLPackage.getMainDocumentPart()
                    .getContent()
                    .addAll(xhtmlImporter.convert(cleanedFormattedHtml, null));

            response.setContentType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
            // The download name is the title with .docx appended, for example "Report" becomes
            // Report.docx; the custom title header repeats the raw title.
            response.setHeader("Content-Disposition", "attachment; filename=\"" + title + ".docx\"");
            response.setHeader("title", title);

            // try-with-resources closes the response stream once the document has been saved and
            // flushed.
            try (OutputStream out = response.getOutputStream()) {
                Docx4J.save(wordMLPackage, out, 1);
                out.flush();
            }
            return new ResponseEntity<>(HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.warn("Error in DesktopAddInController.exportToDocx: {}", e.getMessage());
            return new ResponseEntity<>("Failed to save as Word Doc", HttpStatus.INTERNAL_SERVER_ERROR);
        } finally {
            long timeTaken = System.currentTimeMillis() - startTime;
            LOGGER.info("User: {} - IP Address: {} - DesktopAddInController.exportToDocx execution took {} ms",
                    getUsername(), getRequestIP(), timeTaken);
        }
    }

    /**
     * Runs the same per-session chat deletion as the page loads, on demand; returns 200, or 500
     * with a message if the lookup or the deletion fails.
     */
    @PostMapping("/clearChatHistory")
    @ResponseBody
    public ResponseEntity<String> clearChatHistory(HttpServletRequest request) {
        long startTime = System.currentTimeMillis();
        LOGGER.info("User: {} - IP Address: {} - Accessing: {}.{} - Endpoint: {}",
                getUsername(), getRequestIP(), CONTROLLER_NAME, "clearChatHistory", "/editor/clearChatHistory");
        try {
            HttpSession session = request.getSession();
            User user = authenticationService.getSessionUser();
            chatSessionHistoryService.deleteChatSessionBySessionIdAndUser(session.getId(), user.getId());
            return new ResponseEntity<>(HttpStatus.OK);
        } catch (Exception ex) {
            LOGGER.warn("Error in {}.clearChatHistory: {} - {}", CONTROLLER_NAME, ex.getMessage(), Arrays.toString(ex.getStackTrace()));
            return new ResponseEntity<>("Failed to clear chat history", HttpStatus.INTERNAL_SERVER_ERROR);
        } finally {
            long timeTaken = System.currentTimeMillis() - startTime;
            LOGGER.info("User: {} - IP Address: {} - {}.clearChatHistory execution took {} ms", getUsername(), getRequestIP(), CONTROLLER_NAME, timeTaken);
        }
    }

    /**
     * Used only for log lines, so it falls back to a placeholder instead of failing when no
     * session user is present.
     */
    private String getUsername() {
        User user = authenticationService.getSessionUser();
        return (user != null) ? user.getUserEmail() : "Unknown User";
    }

    /**
     * Reads the client address from the request bound to the current thread; outside a request the
     * attributes are null and a placeholder is returned.
     */
    private String getRequestIP() {
        ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (requestAttributes != null) {
            return requestAttributes.getRequest().getRemoteAddr();
        }
        return "Unknown IP";
    }
}
