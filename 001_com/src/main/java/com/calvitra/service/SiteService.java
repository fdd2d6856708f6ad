package com.calvitra.service;

import com.calvitra.docrepostarter.exceptions.ApiRequestException;
import com.calvitra.docrepostarter.responses.Site;
import com.calvitra.docrepostarter.responses.SitesResponse;
import com.calvitra.domain.User;
import com.calvitra.domain.UserPinnedSite;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class SiteService {

    private final DocRepoService docRepoService;

    private final PinnedSiteService pinnedSiteService;

    public SiteService(DocRepoService docRepoService, PinnedSiteService pinnedSiteService) {
      this.docRepoService = docRepoService;
      this.pinnedSiteService = pinnedSiteService;
    }

    /**
     * Retrieves a paginated list of sites.
     * If a skip token is provided it will return paginated sites using the skip token,
     * otherwise it will combine pinned sites with the results specified by the limit.
     *
     * @param user         The currently logged-in user
     * @param accessToken  The token used to access the API
     * @param refreshToken The token used to refresh access tokens
     * @param limit        The maximum number of sites per page
     * @param skipToken    Optional. If provided, returns the next page of sites.
     * @return SitesResponse containing the paginated list of sites
     * @throws ApiRequestException
     */
    public SitesResponse getPaginatedSites(User user, String accessToken, String refreshToken, Integer limit,
                                           String skipToken) throws ApiRequestException {
        String userId = user.getId().toString();
        // Get user's sharepoint site
        String siteHost = getSiteHostFromUser(user);

        // If a skip token is provided then we need to use a skip token to get the next page of sites
        if (skipToken != null && !skipToken.isBlank() && !skipToken.equals("null")) {
            return docRepoService.getPaginatedSites(accessToken, refreshToken, limit, skipToken);
        }

        List<UserPinnedSite> userPinnedSites = pinnedSiteService.getUserPinnedSites(userId, siteHost);
        List<Site> pinnedSites = convertToSites(userPinnedSites);

        SitesResponse sitesResponseFromApi = docRepoService.getPaginatedSites(accessToken, refreshToken, limit,
                null);

        // Filter out pinned sites from the API response
        List<Site> sitesFromApi = sitesResponseFromApi.getSites();
        Set<String> pinnedSiteIds = pinnedSites.stream().map(Site::getId).collect(Collectors.toSet());
        sitesFromApi.removeIf(site -> pinnedSiteIds.contains(site.getId()));

        // Combine pinned sites with sites from API
        List<Site> combinedSites = new ArrayList<>(pinnedSites);
        combinedSites.addAll(sitesFromApi);

        sitesResponseFromApi.setSites(combinedSites);

        return sitesResponseFromApi;
    }

  /**
     * Pins a site for the user.
     *
     * @param user         The currently logged-in user
     * @param accessToken  The token used to access the API
     * @param refreshToken The token used to refresh access tokens
     * @param siteId       The ID of the site to be pinned
     * @return SitesResponse containing the pinned site
     * @throws ApiRequestException
     */
    public SitesResponse pinSite(User user, String accessToken, String refreshToken,
                                                 String siteId) throws ApiRequestException {

        if (siteId == null || siteId.isBlank()) {
            throw new IllegalArgumentException("The site ID parameter is required and cannot be blank.");
        }

        String userId = user.getId().toString();
        // Get site from API
        SitesResponse siteResponse = docRepoService.getSiteById(accessToken, refreshToken, siteId);
        Site site = siteResponse.getSites().get(0);
        // Save site to pinned sites
        pinnedSiteService.savePinnedSite(userId, site);

        site.setPinned(true);

        return siteResponse;
    }

    /**
     * Unpins a site for the user.
     *
     * @param user   The currently logged-in user
     * @param siteId The ID of the site to be unpinned.
     */
    public void unpinSite(User user, String siteId) {
        if (siteId == null || siteId.isBlank()) {
            throw new IllegalArgumentException("The site ID parameter is required and cannot be blank.");
        }
        String userId = user.getId().toString();
        pinnedSiteService.unpinSite(siteId, userId);
    }

    /**
     * Converts a list of UserPinnedSite objects to a list of Site objects.
     *
     * @param userPinnedSites The list of UserPinnedSite objects
     * @return List<Site> The list of converted Site objects
     */
    private List<Site> convertToSites(List<UserPinnedSite> userPinnedSites) {
        return userPinnedSites.stream().map(pinnedSite -> new Site(
                pinnedSite.getSitePath(),
                pinnedSite.getSiteName(),
                pinnedSite.getSiteHost(),
                pinnedSite.getSiteId(),
                pinnedSite.getLastModified(),
                true)).collect(Collectors.toList());
    }

    private String getSiteHostFromUser(User user) {
        return user.getAccount().getSharepointSettings().getSiteUrl();
    }
}
