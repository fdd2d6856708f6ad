/*
 * Keeps each account's watchword list (categories of terms, each with a description, case flag,
 * language and replacement suggestions) as timestamped snapshots, and moves it between three
 * shapes: the editor's grouped JSON, a flat list of WatchWordEntry objects, and CSV rows. Saving
 * runs updateWatchwords, then convertString flattens the JSON, sortWatchWords filters,
 * deduplicates and orders the entries, and isWatchwordIdentical compares them with the latest
 * snapshot, which is stored only when they differ. Reading goes the other way: the latest snapshot
 * is grouped by category in first-seen order, then rendered as editor JSON or export rows. Edits
 * are guarded by the account lock on "WATCHWORDS", which updateWatchwords always releases.
 */
package com.calvitra.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.domain.Account;
import com.calvitra.domain.AccountWatchWords;
import com.calvitra.domain.AccountWatchWordsStore;
import com.calvitra.domain.AccountWatchWordsVersion;
import com.calvitra.domain.AccountWatchWordsVersionStore;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;
import com.calvitra.domain.WatchwordLanguage;
import com.calvitra.domain.scanresult.WatchWordEntry;
import com.calvitra.exceptions.FileImportException;
import com.calvitra.exceptions.ImportException;
import com.calvitra.exceptions.LockEntityException;
import com.calvitra.exceptions.NoChangesMadeException;
import com.calvitra.locksystem.service.AccountLockEntityService;
import com.calvitra.utils.CSVUtils;
import com.calvitra.web.LanguageEnum;

import jakarta.transaction.Transactional;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class WatchwordsService {

    /**
     * Keys shared with the flat entry JSON built by convertString; the editor side writes the case
     * flag as "case_sensitive" while flat entries use CASE_SENSITIVE.
     */
    private static final String GROUP_DESCRIPTION = "groupDescription";

    private static final String DESCRIPTION = "description";

    public static final String CASE_SENSITIVE = "caseSensitive";

    public static final String CHANGE_TO = "changeTo";

    public static final String LANGUAGE = "language";

    /**
     * Single blank term put in place of a category's empty terms array, so convertString still
     * emits one entry for that category; its empty term then becomes a null pattern.
     */
    private static final String EMPTY_CATEGORY = "[{\"occurrences\":0,\"case_sensitive\":false,\"description\":\"\",\"term\":\"\",\"language\":\"all\",\"changeTo\":\"\"}]";

    /**
     * Column order checked against an imported CSV's header; exportWatchWords writes the same
     * columns as its header, so an export can be imported again.
     */
    private static final String[] EXPECTED_CSV_HEADER_ROW = {
        "Category", "Term", "Description", "Case Sensitive", "Language", "Change To"
    };

    /**
     * Injected through the constructor; the session user from authService scopes every lookup by
     * id to its own account.
     */
    private final AuthenticationService authService;
    private final AccountWatchWordsStore accountWatchWordsDao;
    private final AccountWatchWordsVersionStore accountWatchWordsVersionDao;
    private final UserRoleService userRoleService;
    private final AccountLockEntityService accountLockEntityService;


    /**
     * Persists whatever snapshot it is given, with the transaction wrapping just the store's save.
     */
    @Transactional
    public void updateAccountWatchWords(AccountWatchWords accountWatchWords) {
        accountWatchWordsDao.save(accountWatchWords);
    }

    /**
     * Builds a snapshot stamped with the current time from raw entries. Entries are first grouped
     * per category; a null-pattern entry survives only when it is its category's sole entry, which
     * keeps an empty category as a placeholder, and entries with an empty category name are
     * dropped. Example: category A holding a null-pattern entry and "foo" keeps only "foo", while
     * category B holding just a null-pattern entry keeps it.
     */
    public AccountWatchWords sortWatchWords(List<WatchWordEntry> watchWords, Account account, String userName, String description) {
        Map<String, List<WatchWordEntry>> watchWordsByCategoryName = groupWatchWordsByGroupName(watchWords);
        watchWordsByCategoryName.forEach((key, value) -> {
            // value.size() is the category's count before filtering, so the one-entry exception is
            // judged on the incoming list.
            List<WatchWordEntry> filteredList = value.stream()
                .filter(obj -> (obj.getPattern() != null || value.size() == 1) && !obj.getGroup().isEmpty())
                .toList();
            watchWordsByCategoryName.put(key, filteredList);
        });
        List<WatchWordEntry> watchWordsFiltered = watchWordsByCategoryName.values().stream().flatMap(Collection::stream).toList();
        // Deduplicates on pattern, category, replacements, case flag and language, keeping the
        // first occurrence; description, group description and order are not part of the key, so
        // two entries differing only in description collapse to the earlier one. Arrays.asList
        // gives a key with value equality, and the LinkedHashMap keeps encounter order.
        List<WatchWordEntry> uniqueWW = watchWordsFiltered.stream().collect(Collectors.collectingAndThen(Collectors.toMap(c -> Arrays.asList(c.getPattern(),
                c.getGroup(),
                c.getChangeTo(),
                c.isCaseSensitive(),
                c.getLanguage()),
            Function.identity(), (a, b) -> a, LinkedHashMap::new), m -> new ArrayList<>(m.values())));
        // Restores the order values across categories, since grouping put whole categories
        // together; the sort is stable, so equal orders keep their grouped sequence.
        uniqueWW.sort(Comparator.comparingLong(WatchWordEntry::getOrder));
        return AccountWatchWords.builder()
            .account(account)
            .lastModified(new Timestamp(System.currentTimeMillis()))
            .lastModifiedUsername(userName)
            .description(description)
            .entries(uniqueWW)
            .build();
    }

    /**
     * Returns true only when both snapshots have the same number of entries and each pair at the
     * same index matches on replacements, category, pattern, both descriptions, case flag and
     * language; occurrences and order are ignored, and a reordering counts as a change. A null
     * original, meaning no snapshot yet, or a missing new entry list always reports a difference,
     * so the first save is never rejected.
     */
    public boolean isWatchwordIdentical(AccountWatchWords originalWatchWords, AccountWatchWords sortedWatchWords, ObjectMapper om) {
        if (originalWatchWords == null) {
            return false;
        }

        if (sortedWatchWords == null || sortedWatchWords.getEntries() == null) {
            return false;
        }

        // A null stored entry list counts as size zero, so it matches only an empty new list.
        int originalSize = 0;
        if (originalWatchWords.getEntries() != null) {
            originalSize = originalWatchWords.getEntries().size();
        }

        int sortedSize = sortedWatchWords.getEntries().size();

        if (originalSize != sortedSize) {
            return false;
        }

        return IntStream.range(0, sortedWatchWords.getEntries().size())
            .allMatch(i -> {
                WatchWordEntry x = sortedWatchWords.getEntries().get(i);
                // Each stored entry is run through the mapper's convertValue to get a
                // WatchWordEntry before its fields are compared.
                WatchWordEntry y = om.convertValue(originalWatchWords.getEntries().get(i), WatchWordEntry.class);
                return Objects.equals(x.getChangeTo(), y.getChangeTo())
                    && Objects.equals(x.getGroup(), y.getGroup())
                    && Objects.equals(x.getPattern(), y.getPattern())
                    && Objects.equals(x.getDescription(), y.getDescription())
                    && (x.isCaseSensitive() == y.isCaseSensitive())
                    && Objects.equals(x.getLanguage(), y.getLanguage())
                    && Objects.equals(x.getGroupDescription(), y.getGroupDescription());
            });
    }

    /**
     * Rewrites the given list in place with every LanguageEnum except "All" as text/value pairs
     * sorted by text; whatever the list held before is discarded.
     */
    public static void languageListSort(List<WatchwordLanguage> languageList) {
        List<WatchwordLanguage> sortedLanguageList = Arrays.stream(LanguageEnum.values())
            .filter(languageEnum -> !languageEnum.toString().equals("All"))
            .map(languageEnum -> new WatchwordLanguage(languageEnum.toString(), languageEnum.getValue()))
            .sorted(Comparator.comparing(WatchwordLanguage::getText))
            .collect(Collectors.toList());

        // Inserted after sorting so "All" heads the list regardless of its alphabetical position.
        sortedLanguageList.add(0, new WatchwordLanguage("All", "all"));

        languageList.clear();
        languageList.addAll(sortedLanguageList);
    }

    /**
     * Groups entries by category, sorts each group by order, then orders the groups by their
     * first, smallest, order so categories appear where they first appeared. Example: B with
     * orders 0 and 3 and A with orders 1 and 2 come out as B then A. Every group holds at least
     * one entry, so get(0) is always present; groupingBy throws NullPointerException on a null
     * category.
     */
    private Map<String, List<WatchWordEntry>> groupWatchWordsByGroupName(List<WatchWordEntry> watchWords) {
        // groupingBy yields a HashMap with no defined order, which is why the groups are re-sorted
        // into a LinkedHashMap below.
        Map<String, List<WatchWordEntry>> ordered = watchWords.stream()
            .collect(Collectors.groupingBy(WatchWordEntry::getGroup, Collectors.toList()));

        ordered.values().forEach(list -> list.sort(Comparator.comparingLong(WatchWordEntry::getOrder)));

        return ordered.entrySet().stream()
            .sorted(Comparator.comparingLong(entry -> entry.getValue().get(0).getOrder()))
            .collect(Collectors.toMap(Map.Entry::getKey,
                Map.Entry::getValue,
                (a, b) -> a,
                LinkedHashMap::new));
    }

    /**
     * Produces the editor JSON: one object per category with its name, the first entry's group
     * description and a terms array. Entries with a null or empty pattern add no term, so a
     * placeholder entry becomes a category with empty terms, which convertString turns back into a
     * placeholder on save.
     */
    private JSONArray convertGroupsToJSONArray(Map<String, List<WatchWordEntry>> groups) {

        return new JSONArray(groups.entrySet().stream()
            .map(entry -> {
                JSONObject group = new JSONObject();
                group.put("category", entry.getKey());
                group.put("groupDescription", entry.getValue().get(0).getGroupDescription());

                JSONArray terms = new JSONArray(
                    entry.getValue().stream().flatMap(watchWord -> {
                        if (watchWord.getPattern() == null || watchWord.getPattern().isEmpty()) {
                            return Stream.empty();
                        }

                        JSONObject term = new JSONObject();
                        term.put("term", watchWord.getPattern());
                        term.put("description", watchWord.getDescription());
                        term.put("changeTo", convertChangeToIntoStringArray(watchWord.getChangeTo()));
                        term.put("language", watchWord.getLanguage());
                        term.put("occurrences", watchWord.getOccurrences());
                        // Written as "case_sensitive", the key convertString reads back.
                        term.put("case_sensitive", watchWord.isCaseSensitive());

                        return Stream.of(term);
                    }).toArray()
                );

                group.put("terms", terms);
                return group;
            })
            .toArray());
    }

    /**
     * Drops empty strings; a null or empty list gives an empty array, so every term carries an
     * array.
     */
    private static JSONArray convertChangeToIntoStringArray(List<String> changeTo) {
        if (changeTo == null || changeTo.isEmpty()) {
            return new JSONArray();
        }
        String[] changeToParsed = changeTo.stream().filter(s -> !s.isEmpty()).toArray(String[]::new);
        return new JSONArray(changeToParsed);
    }

    /**
     * Edit rights mean holding the ADMIN role; the result reaches the editor as userCanEdit.
     */
    private boolean checkUserHasPermissions(Long userId) {
        return userRoleService.isUserThisRole(userId, UserRole.Role.ADMIN);
    }

    /**
     * Latest snapshot by lastModified, skipping rows whose timestamp is null; empty when the
     * account has none.
     */
    private Optional<AccountWatchWords> getMostRecentAccountWatchWords(Account account) {
        return Optional.ofNullable(accountWatchWordsDao.findFirstByAccountAndLastModifiedIsNotNullOrderByLastModifiedDesc(account));
    }

    /**
     * Despite the Optional type the result is never empty: a missing id or one from another
     * account throws NoSuchElementException from orElseThrow.
     */
    private Optional<AccountWatchWords> getMostRecentAccountWatchWordsWithId(long id) {
        return Optional.of(findSessionAccountWatchWordsById(id).orElseThrow());
    }

    /**
     * Looks up a snapshot by id but returns it only when it belongs to the session user's account;
     * a null account on either side also yields empty, so ids from other accounts behave as
     * absent.
     */
    private Optional<AccountWatchWords> findSessionAccountWatchWordsById(long id) {
        Account sessionAccount = authService.getSessionUser().getAccount();
        return accountWatchWordsDao.findById(id)
            .filter(aww -> aww.getAccount() != null && sessionAccount != null
                && Objects.equals(aww.getAccount().getId(), sessionAccount.getId()));
    }

    /**
     * Converts a snapshot's entries into WatchWordEntry objects and groups them; no snapshot gives
     * an empty map, which renders as an empty list or a header-only export.
     */
    private Map<String, List<WatchWordEntry>> getWatchWordGroups(Optional<AccountWatchWords> optionalAccountWatchWords) {
        ObjectMapper mapper = new ObjectMapper();
        List<WatchWordEntry> watchWordEntries = optionalAccountWatchWords
            .map(aww -> mapper.convertValue(aww.getEntries(), new TypeReference<List<WatchWordEntry>>() {
            }))
            .orElse(new ArrayList<>());
        return groupWatchWordsByGroupName(watchWordEntries);
    }

    /**
     * Assembles what the editor needs: grouped terms, last-modified date and user, version rows,
     * language choices, support address, edit permission, timeout and lock state. With no snapshot
     * the date falls back to today and the user to "System".
     */
    public JSONObject getWatchWordEditorData(Account account, int accountTimeout) {
        JSONObject watchwordsJson = new JSONObject();
        Optional<AccountWatchWords> optionalAccountWatchWords = getMostRecentAccountWatchWords(account);
        Map<String, List<WatchWordEntry>> groups = getWatchWordGroups(optionalAccountWatchWords);
        JSONArray watchWordsList = convertGroupsToJSONArray(groups);

        watchwordsJson.put("watchwordsList", watchWordsList);

        // Dates are formatted as day, short month name and year separated by commas, using the
        // default locale.
        optionalAccountWatchWords
            .map(AccountWatchWords::getLastModified)
            .map(Timestamp::toLocalDateTime)
            .map(date -> date.format(DateTimeFormatter.ofPattern("dd, MMM, yyyy")))
            .ifPresentOrElse(formattedDate -> watchwordsJson.put("watchWordsLastModified", formattedDate),
                () -> watchwordsJson.put("watchWordsLastModified", LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd, MMM, yyyy"))));
        optionalAccountWatchWords
            .map(AccountWatchWords::getLastModifiedUsername)
            .ifPresentOrElse(lastModifiedUsername -> watchwordsJson.put("watchWordsLastModifiedBy", lastModifiedUsername),
                () -> watchwordsJson.put("watchWordsLastModifiedBy", "System"));

        // Version rows are fetched by account id and passed through unchanged.
        List<AccountWatchWordsVersion> accountWWLists = accountWatchWordsVersionDao.findAllByAccountOrderByIdDescNullLast(account.getId());
        watchwordsJson.put("accountWatchWordsVersions", accountWWLists);

        List<WatchwordLanguage> languageList = new ArrayList<>();
        languageListSort(languageList);
        watchwordsJson.put("watchwordLanguages", languageList);
        watchwordsJson.put("supportEmail", account.getSupportEmail());
        watchwordsJson.put("userCanEdit", checkUserHasPermissions(authService.getSessionUser().getId()));
        watchwordsJson.put("accountTimeout", accountTimeout);

        // Lock details use the same "WATCHWORDS" entity name as acquireLock and releaseLock, with
        // the session user's email.
        accountLockEntityService.addLockInfoIntoJson(watchwordsJson, account.getId(), "WATCHWORDS",
            authService.getSessionUser().getUserEmail());

        return watchwordsJson;
    }

    /**
     * Hands the import workflow to CSVUtils.importList, supplying a file reader, the current
     * entries of the session account's latest snapshot, and the same grouping and JSON steps the
     * editor uses, with results placed under "watchwordsList". The overwrite flag is passed
     * through unchanged.
     */
    public JSONObject importWatchWordList(MultipartFile file, boolean overwrite) throws IOException, ImportException, NoChangesMadeException {
        ObjectMapper objectMapper = new ObjectMapper();
        return CSVUtils.importList(
            file,
            overwrite,
            tempFile -> {
                try {
                    // Reading starts at order 0; an IOException is rewrapped as
                    // FileImportException with its cause kept.
                    return readWatchWordListFromFile(tempFile, 0);
                } catch (IOException e) {
                    throw new FileImportException("Failed to read watchword list from file", e);
                }
            },
            () -> getMostRecentAccountWatchWords(authService.getSessionUser().getAccount())
                .map(aww -> objectMapper.convertValue(aww.getEntries(),
                    new TypeReference<List<WatchWordEntry>>() {
                    })),
            this::groupWatchWordsByGroupName,
            this::convertGroupsToJSONArray,
            "watchwordsList"
        );
    }

    /**
     * Reads CSV rows checked against EXPECTED_CSV_HEADER_ROW, mapping each through
     * createWatchWordEntry, which returns empty for rows it rejects. Each resulting entry then
     * gets zero occurrences, an empty group description and its index as order, so imported
     * entries carry no group descriptions.
     */
    public List<WatchWordEntry> readWatchWordListFromFile(File file, int order) throws IOException {
        return CSVUtils.readListFromFile(
            file,
            order,
            columns -> createWatchWordEntry(columns, CSVUtils.filterValidGroupNames(Collections.singletonList(columns))),
            EXPECTED_CSV_HEADER_ROW,
            (newEntry, index) -> {
                newEntry.setOccurrences(0);
                newEntry.setGroupDescription("");
                newEntry.setOrder((long) index);
            }
        );
    }

    /**
     * Header first, then one row per entry, category by category in first-appearance order.
     */
    public List<String[]> exportWatchWords(Optional<AccountWatchWords> optionalAccountWatchWords) {
        Map<String, List<WatchWordEntry>> groups = getWatchWordGroups(optionalAccountWatchWords);

        List<String[]> result = new ArrayList<>();
        result.add(new String[] {"Category", "Term", "Description", "Case Sensitive", "Language", "Change To"});

        groups.values().stream()
            .flatMap(categoryEntries -> categoryEntries.stream()
                .map(this::mapWatchWordEntryToRow))
            .forEach(result::add);
        return result;
    }

    /**
     * Empty cells replace nulls. When the pattern is null, as for an empty category's placeholder,
     * only the category cell is filled. Replacements are written as bracketed items joined by " |
     * ", for example ["hue", "tint"] becomes "[hue] | [tint]", the form readChangeToFromCSV
     * parses.
     */
    private String[] mapWatchWordEntryToRow(WatchWordEntry entry) {
        String group = entry.getGroup() != null ? entry.getGroup() : "";
        String pattern = entry.getPattern() != null ? entry.getPattern() : "";
        String description = entry.getDescription() != null && entry.getPattern() != null
            ? entry.getDescription()
            : "";
        String caseSensitive = entry.getPattern() != null ? String.valueOf(entry.isCaseSensitive()) : "";
        String language = entry.getLanguage() != null && entry.getPattern() != null ? entry.getLanguage() : "";
        String changeTo = entry.getChangeTo() != null && !entry.getChangeTo().isEmpty() && entry.getPattern() != null
            ? entry.getChangeTo().stream()
            .map(change -> "[" + change + "]")
            .collect(Collectors.joining(" | "))
            : "";

        return new String[] {
            group,
            pattern,
            description,
            caseSensitive,
            language,
            changeTo
        };
    }

    /**
     * Deletes only when the id belongs to the session account; otherwise nothing happens and no
     * error is raised.
     */
    public void deleteWatchWordsWithIdFromDB(long id) {
        findSessionAccountWatchWordsById(id).ifPresent(aww -> accountWatchWordsDao.deleteById(id));
    }

    /**
     * Exports the latest snapshot, or only the header row when the account has none.
     */
    public List<String[]> getWatchwordsForExport(Account account) {
        Optional<AccountWatchWords> optionalAccountWatchWords = getMostRecentAccountWatchWords(account);
        return exportWatchWords(optionalAccountWatchWords);
    }

    /**
     * Exports one chosen snapshot; an id that is missing or from another account throws
     * NoSuchElementException.
     */
    public List<String[]> getWatchwordsForExportWithId(long id) {
        Optional<AccountWatchWords> optionalAccountWatchWords = getMostRecentAccountWatchWordsWithId(id);
        return exportWatchWords(optionalAccountWatchWords);
    }

    /**
     * Reverting adds a new snapshot copying the chosen one's entries and description, stamped now
     * by the session user, so it becomes the latest while the chosen one stays. Throws
     * NoSuchElementException when the id is not in the session account.
     */
    public void revertWatchWordFromDB(long id) {
        AccountWatchWords ww = findSessionAccountWatchWordsById(id).orElseThrow();
        AccountWatchWords newWW = AccountWatchWords
            .builder()
            .account(ww.getAccount())
            .entries(ww.getEntries())
            .lastModified(new Timestamp(System.currentTimeMillis()))
            .lastModifiedUsername(authService.getSessionEmail())
            .description(ww.getDescription())
            .build();
        accountWatchWordsDao.save(newWW);
    }

    /**
     * Flattens editor JSON (categories holding terms arrays) into a JSON array of entry objects
     * readable as WatchWordEntry. Each term gets its category name (default "Default") and group
     * description, a running order counted across all categories, occurrences reset to 0, and an
     * empty pattern turned into null. Example: category A with terms x and y and category B with
     * none give orders 0 and 1 for x and y, and 2 for B's placeholder.
     */
    public static String convertString(String input) throws JSONException {

        JSONArray inputArray = new JSONArray(input);
        // One counter for the whole input, so order is global rather than per category;
        // AtomicInteger lets the lambdas advance it.
        AtomicInteger order = new AtomicInteger();

        // Stands in for the terms of a category that has none, so the category is still kept
        JSONArray emptyEntryArray = new JSONArray(EMPTY_CATEGORY);

        List<JSONObject> outputList = IntStream.range(0, inputArray.length())
            .mapToObj(inputArray::getJSONObject)
            .flatMap(groupObject -> {
                String group = groupObject.optString("category", "Default");
                String groupDescription = groupObject.optString(GROUP_DESCRIPTION, "");
                JSONArray termsArray = groupObject.optJSONArray("terms");
                if (termsArray.isEmpty()) {
                    termsArray = emptyEntryArray;
                }

                return IntStream.range(0, termsArray.length())
                    .mapToObj(termsArray::getJSONObject)
                    .map(termObject -> {
                        String pattern = termObject.optString("term");
                        String description = termObject.optString(DESCRIPTION);
                        // Read from "case_sensitive" and written under "caseSensitive"; a missing
                        // flag becomes false.
                        Boolean caseSensitive = termObject.optBoolean("case_sensitive");
                        // optString of a JSON array returns its text, which
                        // transformChangeToIntoJsonArray parses back; a missing key gives "".
                        String changeTo = termObject.optString(CHANGE_TO);
                        String language = termObject.optString(LANGUAGE);

                        long currentOrder = order.getAndIncrement();
                        return new JSONObject()
                            .put("group", group)
                            .put("order", currentOrder)
                            .put("pattern", Objects.equals(pattern, "") ? null : pattern)
                            .put(CHANGE_TO, transformChangeToIntoJsonArray(changeTo))
                            .put(LANGUAGE, language)
                            .put(DESCRIPTION, description)
                            .put("occurrences", 0)
                            .put(CASE_SENSITIVE, caseSensitive)
                            .put(GROUP_DESCRIPTION, groupDescription);
                    });
            })
            .toList();

        return outputList.toString();
    }

    /**
     * Empty text or "[]" gives an empty array; any other text must be a JSON array, or the
     * constructor throws JSONException.
     */
    private static JSONArray transformChangeToIntoJsonArray(String changeTo) {
        if (changeTo == null || changeTo.equals("[]") || changeTo.isEmpty()) {
            return new JSONArray();
        }
        return new JSONArray(changeTo);
    }

    /**
     * Saves editor data: flattens it, deserialises it into entries and stores it unless nothing
     * changed. The finally block releases the watchword lock whatever happens, including
     * NoChangesMadeException or malformed JSON, so a lock taken with acquireLock ends with this
     * call whether the save succeeds or fails.
     */
    @Transactional
    public void updateWatchwords(String entries, User user, String description) throws NoChangesMadeException, JsonProcessingException, LockEntityException {
        try {
            String convertedEntries = convertString(entries);
            ObjectMapper objectMapper = new ObjectMapper();
            List<WatchWordEntry> watchWords = objectMapper.readValue(
                convertedEntries,
                new TypeReference<>() {}
            );
            sortAndSaveWatchwordsToDB(watchWords, user, description, objectMapper);
        } finally {
            releaseLock();
        }
    }

    /**
     * When the result matches the latest snapshot, NoChangesMadeException is thrown and nothing is
     * written.
     */
    @Transactional
    public void sortAndSaveWatchwordsToDB(List<WatchWordEntry> watchWords, User user, String description, ObjectMapper objectMapper) {
        // Determine whether the new watchwords are identical to the most recent version from the DB
        AccountWatchWords sortedWatchWords = sortWatchWords(watchWords, user.getAccount(), user.getUserEmail(), description);
        AccountWatchWords originalWatchWords = accountWatchWordsDao.findFirstByAccountAndLastModifiedIsNotNullOrderByLastModifiedDesc(user.getAccount());
        boolean isIdentical = isWatchwordIdentical(originalWatchWords, sortedWatchWords, objectMapper);

        if (isIdentical) {
            throw new NoChangesMadeException("watchwords");
        }

        updateAccountWatchWords(sortedWatchWords);
    }

    /**
     * Builds one entry from CSV columns; only category and term are read unconditionally, and the
     * rest default to an empty description, a false case flag, language "all" and no replacements.
     * Only "true", ignoring case, sets the case flag.
     */
    private Optional<WatchWordEntry> createWatchWordEntry(String[] columns, List<String> validGroupNames) {
        String groupName = columns[0].trim();
        String termName = columns[1].trim();

        if (!validGroupNames.contains(groupName) || groupName.isEmpty()) {
            return Optional.empty(); // Skip entry if it lacks a valid group, an empty termName is acceptable
        }

        WatchWordEntry newEntry = new WatchWordEntry();
        newEntry.setGroup(groupName);
        newEntry.setPattern(termName);
        newEntry.setDescription(columns.length > 2 ? columns[2].trim() : "");
        newEntry.setCaseSensitive(columns.length > 3 && columns[3].trim().equalsIgnoreCase("true"));
        newEntry.setLanguage("all");

        // An empty language cell defaults to "all"; when LanguageEnum.find returns null for the
        // text, the "all" set above stays.
        String language = (columns.length > 4 && !columns[4].equals("")) ? columns[4].trim() : "all";
        Optional<LanguageEnum> languageEnum = Optional.ofNullable(LanguageEnum.find(language));
        languageEnum.ifPresent(enumerator -> newEntry.setLanguage(enumerator.getValue()));

        if (columns.length > 5) {
            newEntry.setChangeTo(readChangeToFromCSV(columns[5]));
        }

        return Optional.of(newEntry);
    }

    /**
     * Parses the cell form written by exportWatchWords: brackets anywhere are removed, the rest is
     * split on "|", trimmed and blanks dropped. Example: "[hue] | [tint]" gives ["hue", "tint"],
     * and an empty cell gives an empty list; toList returns an unmodifiable list.
     */
    public List<String> readChangeToFromCSV(String changeToCell) {
        // Removing square brackets and split by |
        String cleanedInput = changeToCell.replaceAll("[\\[\\]]", ""); // Removes [ and ]
        return Arrays.stream(cleanedInput.split("\\|"))
            .map(String::trim) // Trim whitespace
            .filter(s -> !s.isEmpty()) // Filter out empty strings
            .toList(); // Collect to list
    }

    /**
     * Takes the account lock on the "WATCHWORDS" entity as the session user; updateWatchwords
     * releases it.
     */
    public void acquireLock() throws LockEntityException {
        accountLockEntityService.lockEntity(authService.getSessionUser(), "WATCHWORDS");
    }

    /**
     * Counterpart of acquireLock for the same user and entity name.
     */
    @Transactional
    public void releaseLock() throws LockEntityException {
        accountLockEntityService.unlockEntity(authService.getSessionUser(), "WATCHWORDS");
    }

    public WatchwordsService(final AuthenticationService authService, final AccountWatchWordsStore accountWatchWordsDao, final AccountWatchWordsVersionStore accountWatchWordsVersionDao,
        final UserRoleService userRoleService, final AccountLockEntityService accountLockEntityService) {
        this.authService = authService;
        this.accountWatchWordsDao = accountWatchWordsDao;
        this.accountWatchWordsVersionDao = accountWatchWordsVersionDao;
        this.userRoleService = userRoleService;
        this.accountLockEntityService = accountLockEntityService;
    }
}
