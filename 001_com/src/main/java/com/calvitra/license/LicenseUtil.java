/*
 * Loads the on-premise license and applies it to the single account. reload requires exactly one
 * .lic file in the license folder and decrypts it to a temporary XML file, trying the public-key
 * reader first and the password-based cipher as a fallback. It unmarshals that file into License
 * and checks the account count and user limit. It then writes expiry, user limit, email support
 * and insights onto the account, creating a default account when none exists. The license field is
 * shared state set by init, so isVTInsightsEnabled needs a prior successful reload.
 * getMaxUserCount and isUserDownGrade inspect an uploaded file without touching that state.
 */
package com.calvitra.license;

import com.calvitra.domain.Account;
import com.calvitra.domain.AccountStore;
import com.calvitra.domain.UsageTier;
import com.calvitra.domain.UsageTierStore;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;
import com.calvitra.domain.UserStore;
import com.calvitra.exceptions.DirectoryNotFoundException;
import com.calvitra.exceptions.LicenseException;
import com.calvitra.exceptions.LicenseExpiredException;
import com.calvitra.exceptions.LicenseNotFoundException;
import com.calvitra.licensereader.VTLicenseReader;
import com.calvitra.service.AccountService;
import com.calvitra.service.UserRoleService;
import com.calvitra.utils.FileUtils;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.util.Optional;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * 
 *         This class is used for licensing the On Premise deployment.
 */
@Component
@Profile("on-premise")
public class LicenseUtil {

	/**
	 * Classpath resource names; getPublicKeyFile picks the FIPS key only when the system property
	 * calvitra.fips.enable is "true".
	 */
	private static final String PUBLIC_KEY = "public.key";
	private static final String PUBLIC_FIPS_KEY = "public-fips.key";

	private static final Logger LOGGER = LoggerFactory.getLogger(LicenseUtil.class.getSimpleName());

	@Autowired
	private AccountStore accountDao;

	@Autowired
	private UsageTierStore usageTierStore;

	@Autowired
	private UserStore userDao;

	@Autowired
	private AccountService accountService;

	@Autowired
	private UserRoleService userRoleServ;

	/**
	 * Spring injection replaces this initializer with calvitra.license_file_path. A licensePath
	 * given through the constructor or reload(String) takes precedence over it.
	 */
	@Value("${calvitra.license_file_path}")
	private String LICENSE_FOLDER = "licenses";

	private String licensePath;
	/**
	 * Temporary file for the decrypted XML. Each init recreates it, and loadLicense either writes
	 * into it through the fallback decryptor or swaps in the reader's output.
	 */
	private File licenseFile;
	private License license;
	/**
	 * Instance of VtLicenseReader class.
	 */
	private VTLicenseReader vtLicenseReader = new VTLicenseReader();

	public LicenseUtil() {

	}

	/**
	 * licensePath is the folder searched for .lic files, used instead of the configured one.
	 */
	public LicenseUtil(String licensePath) {
		this.licensePath = licensePath;
	}

	public void reload() throws LicenseException {
		init();
	}
	
	/**
	 * Switches the license folder for this reload and for every later one.
	 */
	public void reload(String licensePath) throws LicenseException {
		this.licensePath = licensePath;
		init();
	}

	private void init() throws LicenseException {
		Account acct = null;
		try {
			// Created before loadLicense because the fallback decryptor writes into this existing
			// file.
			licenseFile = File.createTempFile("vttemp", ".xml");
			FileUtils.setFilePermissionsToOwnerOnly(licenseFile);
			loadLicense();
			parseFileToObject();
			// More than one account aborts licensing, because the license is applied to a single
			// account.
			if (accountDao.count() > 1) {
				LOGGER.error("System detected more than one account, shutting down");
				throw new LicenseException("More than one account found when initializing on premise license");
			}
			if (accountDao.count() == 1) {
				acct = accountDao.findAll().iterator().next();
				// Only users holding the USER role count. For example, a limit of 10 with 11 such
				// users fails, while exactly 10 passes.
				if (userDao.findUsersByRoleAndAccountId(acct.getId(), UserRole.Role.USER)
						.size() > (int) license.getReadabilityLicense().getMaxUsers()) {
					LOGGER.error("Current account has more licensed users than license max users");
					throw new LicenseException("Current account has more licensed users than license max users");
				}
				updateAccount(acct);
			} else if (accountDao.count() == 0) {
				// With no account yet, a default account on the Teams usage tier is created and
				// then licensed; a missing Teams tier stops licensing.
				UsageTier usageTier = usageTierStore.findOneByNameIgnoreCase("Teams");
				if (usageTier == null) {
					LOGGER.info("No such usage tier found for Teams");
					throw new LicenseException("No such usage tier found for Teams");
				}
				accountService.createAccount("default", "", usageTier, false, 0, true);
				acct = accountDao.findAll().iterator().next();
				updateAccount(acct);
			}
			// set vt insights enable for account table
			if (license != null && license.getReadabilityLicense() != null && acct != null) {
				// A second update that also carries the insights flag. setVTInsights is called
				// only when the flag is true, so an insights-off license never calls it.
				accountService.updateAccount(acct.getId(), acct.getAccountName(),
						new Timestamp(license.getReadabilityLicense().getExpireMilis()),
						(int) license.getReadabilityLicense().getMaxUsers(),
						(boolean) license.getReadabilityLicense().getEmailSupport(), isVTInsightsEnabled());
				if (isVTInsightsEnabled()) {
					accountService.setVTInsights(acct.getId(), isVTInsightsEnabled());
				}
			}
		} catch (Exception e) {
			// Every failure, including expiry and the user-limit check, leaves here wrapped in a
			// LicenseException.
			throw new LicenseException(e);
		}
	}

	private void updateAccount(Account acct) throws LicenseException {
		// Compares wall-clock milliseconds: an expiry of 1000 with a current time of 1001 throws,
		// and at 1000 the license still passes.
		if (System.currentTimeMillis() > license.getReadabilityLicense().getExpireMilis()) {
			throw new LicenseExpiredException("License is out of date.");
		}
		if (license != null && license.getReadabilityLicense() != null) {
			try {
				accountService.updateAccount(acct.getId(), acct.getAccountName(),
						new Timestamp(license.getReadabilityLicense().getExpireMilis()),
						(int) license.getReadabilityLicense().getMaxUsers(),
						(boolean) license.getReadabilityLicense().getEmailSupport());
			} catch (Exception e) {
				throw new LicenseException("Error updating account with license details", e);
			}
		}
	}

	private void loadLicense() throws DirectoryNotFoundException, IllegalBlockSizeException, BadPaddingException,
			IOException, LicenseNotFoundException {
		File file;
		// A path set through the constructor or reload(String) wins over the configured folder.
		if (licensePath == null) {
			file = new File(LICENSE_FOLDER);
		} else {
			file = new File(licensePath);
		}

		if (!file.exists()) {
			throw new DirectoryNotFoundException(file.getAbsolutePath());
		}

		// Exactly one file matching .*.lic is accepted; none or several stop loading with
		// LicenseNotFoundException.
		File[] files = FileUtils.filterFile(file.getAbsoluteFile(), ".*.lic");
		if (files.length < 1) {
			throw new LicenseNotFoundException("There are no licenses in " + file.getAbsolutePath());
		}

		if (files.length > 1) {
			throw new LicenseNotFoundException("There are more than one license file in " + file.getAbsolutePath()
					+ ". Please remove all unwanted license files." + "\t");
		}
		try {
			// If the public-key reader throws, the same file is decrypted instead with the
			// password-based cipher into the temp licenseFile.
			Optional<File> decryptedJson = vtLicenseReader.getLicenseFile(files[0].getAbsoluteFile(), getPublicKeyFile());
			if (decryptedJson.isPresent()) {
				licenseFile = decryptedJson.get();
			}
		} catch (Exception e) {
			File fileCrypted = files[0];
			XmlDecryptionUtils.decryptXmlDocument(fileCrypted, new FileOutputStream(licenseFile));
		}
	}

	private void parseFileToObject() throws JAXBException {
		JAXBContext jaxbContext = JAXBContext.newInstance(License.class);
		Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		// Reads whichever file loadLicense left in licenseFile.
		license = (License) jaxbUnmarshaller.unmarshal(licenseFile);
	}

	public boolean isVTInsightsEnabled() {
		// Reads the license set by a successful init.
		return license.getReadabilityLicense().isVTInsightsEnabled();
	}

	/**
	 * Decrypts the upload with the password-based cipher only, not the public-key reader, and
	 * leaves the loaded license and the account unchanged.
	 */
	public int getMaxUserCount(MultipartFile file) throws LicenseException {
		try {
			//decrypting file to xml format
			File tempLicenseFile = File.createTempFile("vttemp", ".xml");
			FileUtils.setFilePermissionsToOwnerOnly(tempLicenseFile);
			// The uploaded bytes are copied to a temp file because the decryptor reads from a
			// File.
			File tempFile = File.createTempFile("tempGetMaxUserCount", ".lic");
			FileUtils.setFilePermissionsToOwnerOnly(tempFile);
			try (FileOutputStream fos = new FileOutputStream(tempFile)) {
				fos.write(file.getBytes());
			}
			XmlDecryptionUtils.decryptXmlDocument(tempFile, new FileOutputStream(tempLicenseFile));
			//unmarshalling xml to License class
			JAXBContext jaxbContext = JAXBContext.newInstance(License.class);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			License l = (License) jaxbUnmarshaller.unmarshal(tempLicenseFile);

			return l.getReadabilityLicense().getMaxUsers();
		} catch (Exception e) {
			throw new LicenseException("Error getting max user count from license file", e);
		}
	}

	public int getActiveUsersForCurrentAccount(long accountId) {
		int activeUsers = 0;
		// Does one role lookup per user of the account and counts those holding the USER role.
		for (User u : userDao.findByAccountId(accountId)) {
			if (userRoleServ.isUserThisRole(u.getId(), UserRole.Role.USER))
				activeUsers += 1;
		}
		return activeUsers;
	}

	public boolean isUserDownGrade(long id, MultipartFile file) throws LicenseException {
		// True when the uploaded license allows fewer users than are active. For example, 12
		// active against a limit of 10 is a downgrade, and 10 against 10 is not.
		return getActiveUsersForCurrentAccount(id) > getMaxUserCount(file);
	}

	/**
	 * This method is used to extract the public key file from the resources
	 * folder and return it as a File object.
	 * @return File
	 * @throws IOException
	 */
	private File getPublicKeyFile() throws IOException {
		ClassLoader classLoader = getClass().getClassLoader();
		// Any value other than exactly "true" selects the standard key.
		String fipsEnable = System.getProperty("calvitra.fips.enable", "false");
		try (InputStream resource = classLoader
				.getResourceAsStream(fipsEnable.equals("true") ? PUBLIC_FIPS_KEY : PUBLIC_KEY)) {

			if (resource == null) {
				throw new FileNotFoundException("Public key file not found");
			}

			try {
				// The key is copied to a temp file because the reader takes a File, and a
				// classpath resource may sit inside a jar.
				Path tempFile = Files.createTempFile("public", ".key");
				Files.copy(resource, tempFile, StandardCopyOption.REPLACE_EXISTING);
				return tempFile.toFile();
			} catch (Exception e) {
				throw new IOException("Failed to access the public key file", e);
			}
		}
	}

}
