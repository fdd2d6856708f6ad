/*
 * Creates and saves a queued Scan for a document. The scan is stamped with the requesting user and
 * with the newest whitelist and watch-word versions of that user's account, so it records which
 * rule versions applied. Any failure along the way becomes a ScanFailedException.
 */
package com.calvitra.service;

import com.calvitra.domain.Account;
import com.calvitra.domain.AccountWatchWords;
import com.calvitra.domain.AccountWatchWordsStore;
import com.calvitra.domain.AccountWhitelist;
import com.calvitra.domain.AccountWhitelistStore;
import com.calvitra.domain.Document;
import com.calvitra.domain.Scan;
import com.calvitra.domain.ScanSource;
import com.calvitra.domain.ScanStore;
import com.calvitra.domain.ScanType;
import com.calvitra.domain.User;
import com.calvitra.domain.UserStore;
import com.calvitra.exceptions.ScanFailedException;

import jakarta.transaction.Transactional;

import java.sql.Timestamp;

import org.springframework.stereotype.Service;

@Service
public class DocumentScanService {
    private final AccountWatchWordsStore accountWatchWordsDao;
    private final ScanStore scanStore;
    private final UserStore userDao;
    private final AccountWhitelistStore accountWhiteListDao;

    public DocumentScanService(AccountWatchWordsStore accountWatchWordsDao, ScanStore scanStore, UserStore userDao, AccountWhitelistStore accountWhiteListDao) {
        this.accountWatchWordsDao = accountWatchWordsDao;
        this.scanStore = scanStore;
        this.userDao = userDao;
        this.accountWhiteListDao = accountWhiteListDao;
    }

    /**
     * The start time is taken when the scan object is built, before the user and rule lookups run.
     */
    @Transactional
    public Scan saveNewDocumentScan(Document document, String title, Long userId, String messageId, ScanType scanType)
            throws ScanFailedException {
        try {
            Scan newScan = Scan.builder()
                    .document(document)
                    .title(title)
                    .startedDate(new Timestamp(System.currentTimeMillis()))
                    .build();

            // A null scanType defaults to DOC. The source is EMAIL only for EMAIL scans, so a null
            // type gives DOC with source WEB_APP.
            newScan.setScanType(scanType != null ? scanType : ScanType.DOC);
            newScan.setScanSource(scanType == ScanType.EMAIL ? ScanSource.EMAIL : ScanSource.WEB_APP);
            newScan.setStatus("Queued");
            // Stored as given, null included.
            newScan.setScanByEmailId(messageId);

            // Retrieve the user and their associated account
            User user = userDao.findById(userId).orElseThrow();
            // orElseThrow raises NoSuchElementException for an unknown userId, which the catch
            // below turns into ScanFailedException.
            newScan.setUser(user);

            // Retrieve and set the latest whitelist version for the account
            AccountWhitelist whitelist = getAccountWhitelist(user.getAccount());
            // Nothing here rejects a null result, which comes back when the account has no
            // whitelist with a last-modified date.
            newScan.setWhitelist(whitelist);

            // Retrieve and set the latest watch words version for the account
            AccountWatchWords watchWords = getAccountWatchWords(user.getAccount());
            newScan.setWatchWords(watchWords);

            return scanStore.save(newScan);
        } catch (Exception ex) {
            throw new ScanFailedException("There was a problem running the scan");
        }
    }

    /**
     * Picks the newest version by lastModified, skipping rows whose lastModified is null; the
     * watch-word lookup below follows the same rule.
     */
    private AccountWhitelist getAccountWhitelist(Account account) {
        return accountWhiteListDao.findFirstByAccountAndLastModifiedIsNotNullOrderByLastModifiedDesc(account);
    }

    private AccountWatchWords getAccountWatchWords(Account account) {
        return accountWatchWordsDao.findFirstByAccountAndLastModifiedIsNotNullOrderByLastModifiedDesc(account);
    }
}
