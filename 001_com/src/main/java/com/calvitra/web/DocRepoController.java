/*
 * Connects the editor to an external document repository through OAuth. It builds the
 * authorization URL and then exchanges the callback code for tokens that are kept in the HTTP
 * session. The site, collection, folder, file and pin endpoints all go through handleRequest,
 * which loads the tokens from the session, runs the service call, stores the tokens returned with
 * the result back in the session, and extracts the part of the result to return as the body.
 * Errors from the remote API keep their status code and text, and other failures become a 400.
 * Unpinning needs no tokens and maps its failures itself.
 */
package com.calvitra.web;

import com.calvitra.docrepostarter.exceptions.ApiRequestException;
import com.calvitra.docrepostarter.responses.AccessTokenResponse;
import com.calvitra.docrepostarter.responses.CollectionsResponse;
import com.calvitra.docrepostarter.responses.FilesResponse;
import com.calvitra.docrepostarter.responses.FoldersResponse;
import com.calvitra.docrepostarter.responses.Site;
import com.calvitra.docrepostarter.responses.SitesResponse;
import com.calvitra.domain.AuthorizationResponse;
import com.calvitra.domain.User;
import com.calvitra.exceptions.GetCollectionsException;
import com.calvitra.exceptions.GetFilesException;
import com.calvitra.exceptions.GetFoldersException;
import com.calvitra.exceptions.GetSitesException;
import com.calvitra.exceptions.PinSiteException;
import com.calvitra.service.DocRepoService;
import com.calvitra.service.SiteService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Slf4j
@Controller
@RequestMapping("/docrepo")
public class DocRepoController {
  private static final Logger LOGGER = LoggerFactory.getLogger(DocRepoController.class);
  private final DocRepoService docRepoService;
  private final SiteService siteService;
  /**
   * Returns the authorization URL together with whether the current session already counts as
   * authenticated, so the client can decide whether to start the login.
   */
  @GetMapping("/sharepoint/authorization")
  public @ResponseBody ResponseEntity<AuthorizationResponse> getAuthorizationUrl(HttpServletRequest httpServletRequest) {
    String authorizationUrl = docRepoService.getAuthorizationUrl();
    boolean isAuthenticated = docRepoService.isUserAuthenticated(httpServletRequest.getSession());

    return ResponseEntity.ok()
      .body(new AuthorizationResponse(authorizationUrl, isAuthenticated));
  }

  /**
   * OAuth redirect target. The isFromCallback flash attribute is added before branching, so both
   * redirects carry it. In the system-admin flow the session is only marked authenticated and the
   * code is not exchanged. Otherwise the code is traded for tokens, which are saved in the session
   * before the redirect to the editor. An ApiRequestException from the exchange is not caught
   * here.
   */
  @GetMapping("/callback")
  public final String callback(final HttpServletRequest httpServletRequest,
                               final RedirectAttributes redirectAttributes) throws ApiRequestException {
    String code = httpServletRequest.getParameter("code");
    redirectAttributes.addFlashAttribute(IS_FROM_CALLBACK, true);

    HttpSession session = httpServletRequest.getSession();
    if (session.getAttribute(SYSTEM_ADMIN_REDIRECT) != null) {
      session.setAttribute(IS_AUTHENTICATED, true);
      return "redirect:/systemAdmin";
    }

    AccessTokenResponse accessTokenResponse = docRepoService.getAccessToken(code);
    docRepoService.updateAccessToken(accessTokenResponse, session);

    return "redirect:/editor";
  }

  /**
   * Pages through sites with at most limit entries (50 by default), continuing from nextSkipToken
   * if one is given. The body is a LinkedHashMap, so sites is serialized before pagination.
   */
  @GetMapping("/sharepoint/sites")
  public final ResponseEntity<?> paginatedSites(final HttpServletRequest httpServletRequest,
                                                @RequestParam(required = false, defaultValue = "50") Integer limit,
                                                @RequestParam(required = false) String nextSkipToken,
                                                @AuthenticationPrincipal User user) {
    return handleRequest(httpServletRequest, (accessToken, refreshToken) -> {
        try {
          return siteService.getPaginatedSites(user, accessToken, refreshToken, limit, nextSkipToken);
        } catch(Exception e) {
          log.error("Error retrieving paginated sharepoint sites", e);
          // The original exception is kept as the cause, which lets handleRequest recognize a
          // wrapped ApiRequestException.
          throw new GetSitesException("Failed to retrieve paginated sites", e);
        }
    }, response -> {
      Map<String, Object> result = new LinkedHashMap<>();
      result.put("sites", response.getSites());
      result.put("pagination", response.getPagination());
      return result;
    });
  }

  @GetMapping("/sharepoint/collections")
  public final ResponseEntity<?> collections(final HttpServletRequest httpServletRequest,
                                             @RequestParam String siteHost,
                                             @RequestParam String sitePath) {
    // The site is rebuilt from its host and path alone, with the second constructor argument left
    // empty; the same pattern is used for folders and files.
    Site site = new Site(sitePath, "", siteHost);

    return handleRequest(httpServletRequest, (accessToken, refreshToken) -> {
      try {
        return docRepoService.getCollections(site, accessToken, refreshToken);
      } catch (Exception e) {
        log.error("Error retrieving sharepoint collections", e);
        throw new GetCollectionsException("Failed to retrieve collections", e);
      }
    }, CollectionsResponse::getCollections);
  }

  /**
   * Lists the folders at the given path inside the site named by host and path, returning only the
   * folder list from the response.
   */
  @GetMapping("/sharepoint/folders")
  public final ResponseEntity<?> folders(final HttpServletRequest httpServletRequest,
                                         @RequestParam String siteHost,
                                         @RequestParam String sitePath,
                                         @RequestParam String path) {
    Site site = new Site(sitePath, "", siteHost);

    return handleRequest(httpServletRequest, (accessToken, refreshToken) -> {
      try {
        return docRepoService.getFolders(path, site, accessToken, refreshToken);
      } catch (Exception ex) {
        log.error("Error retrieving folders", ex);
        throw new GetFoldersException("Failed to retrieve folders", ex);
      }
    }, FoldersResponse::getFolders);
  }

  /**
   * Lists the files at the given path inside the site, returning only the file list from the
   * response.
   */
  @GetMapping("/sharepoint/files")
  public final ResponseEntity<?> files(final HttpServletRequest httpServletRequest,
                                       @RequestParam String siteHost,
                                       @RequestParam String sitePath,
                                       @RequestParam String path) {
    Site site = new Site(sitePath, "", siteHost);

    return handleRequest(httpServletRequest, (accessToken, refreshToken) -> {
      try {
        return docRepoService.getFiles(path, site, accessToken, refreshToken);
      } catch (Exception ex) {
        log.error("Error retrieving files", ex);
        throw new GetFilesException("Failed to retrieve files", ex);
      }
    }, FilesResponse::getFiles);
  }

  /**
   * Pins the site for the principal user and returns the resulting site list.
   */
  @PutMapping("/sharepoint/sites/{siteId}/pin")
  public @ResponseBody ResponseEntity<?> pinSite(final HttpServletRequest httpServletRequest,
                                                 @PathVariable String siteId,
                                                 @AuthenticationPrincipal User user) {
    return handleRequest(httpServletRequest, (accessToken, refreshToken) -> {
      try {
        return siteService.pinSite(user, accessToken, refreshToken, siteId);
      } catch (Exception ex) {
        log.error("Error processing pin request for site id {}", siteId, ex);
        throw new PinSiteException("An unexpected error occurred while pinning the site", ex);
      }
    }, SitesResponse::getSites);
  }

  /**
   * Unlike the other endpoints, this one does not read or refresh session tokens. It returns 204
   * on success, 400 for an IllegalArgumentException and 500 for any other failure.
   */
  @DeleteMapping("/sharepoint/sites/{siteId}/pin")
  public @ResponseBody ResponseEntity<?> unpinSite(@PathVariable String siteId,
                                                   @AuthenticationPrincipal User user) {
      try {
          siteService.unpinSite(user, siteId);
          return new ResponseEntity<>(HttpStatus.NO_CONTENT);
      } catch (IllegalArgumentException e) {
          log.warn("Invalid request to unpin site", e);
          return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
      } catch (Exception ex) {
          log.error("Error unpinning site", ex);
          return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
      }
  }


  /**
   * Shared flow for the token-based endpoints. The service call receives the access and refresh
   * tokens taken from the session. Its result is cast to AccessTokenResponse and passed to
   * updateAccessToken, so every response type used here has to carry the tokens that are stored
   * back in the session. The responseExtractor then picks the part of the result that becomes the
   * 200 body.
   */
  private <T, R> ResponseEntity<?> handleRequest(HttpServletRequest httpServletRequest,
                                              BiFunction<String, String, T> serviceCall,
                                              Function<T, R> responseExtractor) {
    try {
      HttpSession httpSession = httpServletRequest.getSession();
      AccessTokenResponse authorizationTokens = docRepoService.getAuthorizationTokens(httpSession);
      T response = serviceCall.apply(authorizationTokens.getAccessToken(), authorizationTokens.getRefreshToken());
      docRepoService.updateAccessToken((AccessTokenResponse) response, httpSession);

      return ResponseEntity.ok(responseExtractor.apply(response));
    } catch(Exception e) {
      // Only the direct cause is checked. When a lambda wraps an ApiRequestException (for example
      // a 404 from the remote API), that 404 and its text are returned. A failure with any other
      // cause, including one thrown before the service call, is logged and answered with an empty
      // 400.
      if (e.getCause() instanceof ApiRequestException) {
        ApiRequestException apiRequestException = (ApiRequestException)e.getCause();
        return ResponseEntity.status(apiRequestException.getResponseCode()).body(apiRequestException.getResponseText());
      } else {
        LOGGER.error("Error handling Sharepoint request", e);
        return ResponseEntity.badRequest().build();
      }
    }
  }

  /**
   * Constructor injection of the two services held in final fields.
   */
  public DocRepoController(final DocRepoService docRepoService, final SiteService siteService) {
    this.docRepoService = docRepoService;
    this.siteService = siteService;
  }

  /**
   * Names shared by this controller and the editor for session and flash attributes and for token
   * fields; SYSTEM_ADMIN_REDIRECT is the same key that the editor page removes on load.
   */
  public static final String ACCESS_TOKEN = "accessToken";
  public static final String REFRESH_TOKEN = "refreshToken";
  public static final String EXPIRES_IN = "expiresIn";
  public static final String IS_AUTHENTICATED = "isAuthenticated";
  public static final String SYSTEM_ADMIN_REDIRECT = "systemAdminRedirect";
  public static final String IS_FROM_CALLBACK ="isFromCallback";
}
