/*
 * Handles license upload for the on-premise profile. A GET shows the upload page only while
 * LicenseService reports no valid account and license; otherwise it redirects to login. An upload
 * moves existing license files into a backup folder, writes the new file under a fixed name and
 * asks LicenseUtil to reload. Before uploading, a client can check whether the new file allows
 * fewer users than the account's current USER-role members, and can then strip that role from
 * every user of the session's account.
 */
package com.calvitra.web;

import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;
import com.calvitra.domain.UserStore;
import com.calvitra.exceptions.LicenseException;
import com.calvitra.license.LicenseUtil;
import com.calvitra.service.AuthenticationService;
import com.calvitra.service.UserRoleService;
import com.calvitra.service.onprem.LicenseService;
import com.calvitra.utils.FileUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Profile("on-premise")
@Controller("license")
@RequestMapping("/license")
public class LicenseController extends AbstractDefaultUserSessionLayout {
    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseController.class);

    /**
     * Produces twelve digits (two each for day, month, year, hour, minute and second) that are
     * appended to the names of backed-up license files.
     */
    SimpleDateFormat renameFormat = new SimpleDateFormat("ddMMyyhhmmss");

    /**
     * Spring injects the calvitra.license_file_path property after construction, replacing this
     * initializer.
     */
    @Value("${calvitra.license_file_path}")
    private String licenseFolder = "licenses";

    /**
     * Resolves to the license path followed by "/backup/"; with a path of licenses this is
     * licenses/backup/.
     */
    @Value("${calvitra.license_file_path}/backup/")
    private String backupFolder = "backup";

    @Autowired
    private LicenseUtil licenseUtil;

    @Autowired
    AuthenticationService authService;

    @Autowired
    private UserStore userDao;

    @Autowired
    private UserRoleService userRoleServ;

    private final LicenseService licenseService;

    @GetMapping
    public String get(HttpServletRequest request, Model model) {
        // A valid license skips the upload page. Only when the license check fails is the session
        // cleared and the upload view shown.
        if (licenseService.isValidAccountAndLicense()) {
            return "redirect:/login";
        }
        invalidateSessionForLoginFlow(request, model, LOGGER);
        return "license/uploadLicense";
    }

    @PostMapping("/uploadLicense")
    public void uploadLicense(@RequestParam("file") MultipartFile file) throws LicenseException, IOException {
        File directory = new File(licenseFolder);

        // mkdir creates only the last path element, so the configured folder's parent must already
        // exist.
        if (!directory.exists()) {
            directory.mkdir();
        }

        File backupDirectory = new File(backupFolder);

        if (!backupDirectory.exists()) {
            backupDirectory.mkdir();
        }

        File[] files = FileUtils.filterFile(directory.getAbsoluteFile(), ".*.lic");

        // Runs before the new file is written, so the upload itself is never moved. A file a.lic
        // becomes backup/a.lic_ plus the timestamp. A failed rename only logs a warning, and a
        // leftover ReadabilityLicense.lic is then overwritten below.
        for (File backup : files) {
            if (!backup.renameTo(new File(backupDirectory.getPath() + "/" + backup.getName() + "_" + renameFormat.format(new Date())))) {
                LOGGER.warn("Was unable to rename file '{}'", backup.getName());
            }
        }

        File license = new File(directory + "/ReadabilityLicense.lic");

        try (FileOutputStream fos = new FileOutputStream(license)){
            fos.write(file.getBytes());
        }

        // The try-with-resources has already closed the stream here, so LicenseUtil reloads the
        // complete file.
        licenseUtil.reload();
    }

    @PostMapping("/licenseIsUserDowngrade")
    @ResponseBody
    public Map<String, String> licenceIsUserCountDowngrade(@RequestParam("file") MultipartFile file) throws LicenseException {
        long id = authService.getSessionUser().getAccount().getId();
        // Uses the session user's account. On a downgrade the map holds status downgrade and both
        // counts, for example newLicenseUserCount 5 and currentActiveUserCount 8. Otherwise it
        // holds only status ok.
        if (licenseUtil.isUserDownGrade(id, file)) {
            int activeUsers = 0;
            for (User u : userDao.findByAccountId(id)) {
                if (userRoleServ.isUserThisRole(u.getId(), UserRole.Role.USER)) {
                    activeUsers++;
                }
            }
            Map<String, String> response = new HashMap<>();
            response.put("status", "downgrade");
            response.put("newLicenseUserCount", String.valueOf(licenseUtil.getMaxUserCount(file)));
            response.put("currentActiveUserCount", String.valueOf(activeUsers));
            return response;
        } else {
            Map<String, String> response = new HashMap<>();
            response.put("status", "ok");
            return response;
        }
    }

    @PostMapping("/deactivateAllUsers")
    @ResponseBody
    public void deactivateAllUsers() {
        long id = authService.getSessionUser().getAccount().getId();
        // Only the USER role is removed. Other roles and the user records stay, and the session
        // user is treated like any other member.
        for (User u : userDao.findByAccountId(id)) {
            if (userRoleServ.isUserThisRole(u.getId(), UserRole.Role.USER)) {
                userRoleServ.removeRole(u.getId(), UserRole.Role.USER);
            }
        }
    }

    public LicenseController(final LicenseService licenseService) {this.licenseService = licenseService;}
}
