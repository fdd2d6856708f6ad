/*
 * Manages an account's LLM prompt library, stored as versioned AccountPrompts snapshots that each
 * hold a flat list of Prompt rows tagged with a category and an order. Reads take the newest
 * snapshot and regroup its rows by category in categoryOrder, then emit editor JSON or CSV rows.
 * Writes parse editor JSON into rows, drop unusable and duplicate rows, and save a new snapshot
 * only when it differs from the newest one. The edit flow calls acquireLock before updatePrompts,
 * and updatePrompts releases the "PROMPTS" lock whatever the outcome. Revert and CSV import
 * produce snapshots or rows of the same shape.
 */
package com.calvitra.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.domain.Account;
import com.calvitra.domain.AccountPrompts;
import com.calvitra.domain.AccountPromptsStore;
import com.calvitra.domain.Prompt;
import com.calvitra.domain.PromptType;
import com.calvitra.domain.PromptTypeList;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;
import com.calvitra.exceptions.FileImportException;
import com.calvitra.exceptions.ImportException;
import com.calvitra.exceptions.LockEntityException;
import com.calvitra.exceptions.NoChangesMadeException;
import com.calvitra.exceptions.PromptsException;
import com.calvitra.locksystem.service.AccountLockEntityService;
import com.calvitra.utils.CSVUtils;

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
import java.util.HashMap;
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
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class LLMPromptService {

    private static final String PROMPTS_KEY = "prompts";
    private static final String DEFAULT = "Default";
    /**
     * Placeholder group holding one Default prompt with an empty shortcut. It is substituted when
     * an incoming category has no prompts, so the category still yields a row and survives the
     * save.
     */
    private static final String EMPTY_CATEGORY = "[{\"prompt\":\"\",\"promptType\":\"Default\",\"promptText\":\"\"}]";
    /**
     * Header that imported CSV files are checked against; exportPrompts writes the same four
     * columns in this order.
     */
    static private final String[] EXPECTED_CSV_HEADER_ROW = new String[] { "Category", "Prompt Shortcut", "Prompt Type", "Prompt"};
    /**
     * Shared between calls and refilled on each promptTypeListSort call, which is why that method
     * is synchronized.
     */
    private final HashMap<String, Integer> enumOrderMap = new HashMap<>();

    /**
     * Global AI switch, used only when the account's own setting is null.
     */
    @Value("${calvitra.llm.enabled}")
    private boolean aiEnabled;


    private final AuthenticationService authService;

    private final UserRoleService userRoleService;

    private final AccountLockEntityService accountLockEntityService;

    private final AccountPromptsStore accountPromptsStore;

    /**
     * Newest snapshot by lastModified, ignoring rows whose lastModified is null. The result is
     * empty when the store returns null, as it does for an account with no saved prompts.
     */
    private Optional<AccountPrompts> getMostRecentAccountPrompts(final Account account) {
        return Optional.ofNullable(accountPromptsStore.findFirstByAccountAndLastModifiedIsNotNullOrderByLastModifiedDesc(account));
    }

    /**
     * Loads one specific version. A missing id throws NoSuchElementException, so the Optional is
     * never empty.
     */
    private Optional<AccountPrompts> getMostRecentAccountPromptsWithId(final long id) {
        return Optional.of(accountPromptsStore.findById(id).orElseThrow());
    }
    /**
     * Groups rows by category, sorts each group in place by order, then orders the groups by the
     * categoryOrder of each group's first row and keeps that order in a LinkedHashMap. Every group
     * has at least one row, so get(0) is defined. Example: A(catOrder 1, order 4), B(catOrder 0,
     * order 2) and A(catOrder 1, order 3) give B=[2], A=[3,4].
     */
    private Map<String, List<Prompt>> groupPromptsByCategory(List<Prompt> prompts) {
        Map<String, List<Prompt>> grouped = prompts.stream()
                .collect(Collectors.groupingBy(Prompt::getCategory, Collectors.toList()));

        grouped.values().forEach(list -> list.sort(Comparator.comparingLong(Prompt::getOrder)));

        return grouped.entrySet().stream()
                .sorted(Map.Entry.comparingByValue(Comparator.comparingLong(list -> list.get(0)
                        .getCategoryOrder())))
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue,
                        (e1, e2) -> e1,
                        LinkedHashMap::new));
    }
    /**
     * Emits one object per category with its name, its description (empty when null), its
     * categoryOrder and its prompts. Rows with an empty shortcut are left out, so a category
     * holding only the placeholder appears with an empty prompts array. Each row's prompt must be
     * non-null, since isEmpty is called on it.
     */
    private JSONArray convertPromptsToJSONArray(Map<String, List<Prompt>> groups) {
        return new JSONArray(groups.entrySet().stream()
                .sorted(Comparator.comparing(entry -> entry.getValue().get(0).getCategoryOrder()))
                .map(entry -> {
                    JSONObject categoryObj = new JSONObject();
                    categoryObj.put("category", entry.getKey());
                    categoryObj.put("categoryDescription", entry.getValue().get(0).getCategoryDescription() != null
                            ? entry.getValue().get(0).getCategoryDescription()
                            : "");
                    categoryObj.put("categoryOrder", entry.getValue().get(0).getCategoryOrder());

                    JSONArray promptsArray = new JSONArray(entry.getValue().stream()
                            .sorted(Comparator.comparingLong(Prompt::getOrder))
                            .flatMap(prompt -> {
                                assert prompt.getPrompt() != null;
                                if (prompt.getPrompt().isEmpty()) {
                                    return Stream.empty(); // Skip prompts with no content in the "prompt" field
                                }
                                JSONObject termObj = new JSONObject();
                                termObj.put("prompt", prompt.getPrompt());
                                termObj.put("promptText", prompt.getPromptText());
                                termObj.put("promptType", prompt.getPromptType());
                                termObj.put("order", prompt.getOrder());
                                return Stream.of(termObj);
                            })
                            .toArray());
                    categoryObj.put(PROMPTS_KEY, promptsArray);
                    return categoryObj;
                })
                .toArray());
    }

    /**
     * Jackson converts the stored prompts into Prompt objects before grouping. With no snapshot
     * the result is an empty map.
     */
    private Map<String, List<Prompt>> getPromptGroups(final Optional<AccountPrompts> optionalAccountPrompts) {
        ObjectMapper mapper = new ObjectMapper();
        List<Prompt> promptEntries = optionalAccountPrompts
                .map(ap -> mapper.convertValue(ap.getPrompts(), new TypeReference<List<Prompt>>() {}))
                .orElse(new ArrayList<>());

        return groupPromptsByCategory(promptEntries);
    }

    /**
     * Records each PromptType value's declaration index and builds a name/value entry per
     * constant, sorted by the index found for its code. It then replaces the caller's list
     * contents, so anything already in the list is discarded.
     */
    public synchronized void promptTypeListSort(List<PromptTypeList> promptTypeList) {
        PromptType[] enumValues = PromptType.values();
        IntStream.range(0, enumValues.length).forEach(i -> enumOrderMap.put(enumValues[i].getValue(), i));

        List<PromptTypeList> sortedPromptTypeList = Arrays.stream(PromptType.values())
                .map(promptType -> new PromptTypeList(promptType.name(), promptType.getValue()))
                .sorted(Comparator.comparingInt(item -> enumOrderMap.get(item.getCode())))
                .toList();

        promptTypeList.clear();
        promptTypeList.addAll(sortedPromptTypeList);
    }

    /**
     * Builds everything the prompt editor needs in one JSON object: grouped prompts, last-change
     * date and author, all saved versions, prompt types, edit rights, timeout, AI flag and current
     * lock state. A session user is required; their id decides userCanEdit and their email goes to
     * the lock lookup.
     */
    public JSONObject getPromptEditorData(final Account account, final int accountTimeout) {
        final JSONObject promptsJson = new JSONObject();
        final Optional<AccountPrompts> optionalAccountPrompts = getMostRecentAccountPrompts(account);
        final Map<String, List<Prompt>> groups = getPromptGroups(optionalAccountPrompts);

        final JSONArray promptsList = convertPromptsToJSONArray(groups);

        promptsJson.put("promptsList", promptsList);

        // The date is shown as a two-digit day, short month name and year. With no snapshot, the
        // current date is shown instead.
        optionalAccountPrompts.map(AccountPrompts::getLastModified)
                .map(Timestamp::toLocalDateTime)
                .map(date -> date.format(DateTimeFormatter.ofPattern("dd, MMM, yyyy")))
                .ifPresentOrElse(
                        formattedDate -> promptsJson.put("promptsLastModified", formattedDate),
                        () -> promptsJson.put("promptsLastModified", LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd, MMM, yyyy")))
                );

        // Falls back to "System" when there is no snapshot or its username is null.
        optionalAccountPrompts.map(AccountPrompts::getLastModifiedUsername)
                .ifPresentOrElse(
                        lastModifiedUsername -> promptsJson.put("promptsLastModifiedBy", lastModifiedUsername),
                        () -> promptsJson.put("promptsLastModifiedBy", "System")
                );

        final List<AccountPrompts> accountPromptsVersions = accountPromptsStore.findAllByAccountOrderByIdDescNullLast(account.getId());
        promptsJson.put("accountPromptsVersions", accountPromptsVersions);

        final List<PromptTypeList> promptTypeList = new ArrayList<>();
        promptTypeListSort(promptTypeList);

        promptsJson.put("promptTypes", promptTypeList);

        promptsJson.put("supportEmail", account.getSupportEmail());

        promptsJson.put("userCanEdit", checkUserHasPermissions(this.authService.getSessionUser().getId()));
        promptsJson.put("accountTimeout", accountTimeout);

        // The account setting takes precedence; fall back to the global flag when it is not set
        Boolean aiEnabledFromSettings = account.getAccountSettings().getAiEnabled();
        promptsJson.put("aiEnabled", Objects.requireNonNullElseGet(aiEnabledFromSettings, () -> aiEnabled));

        accountLockEntityService.addLockInfoIntoJson(
                promptsJson,
                account.getId(),
                "PROMPTS",
                this.authService.getSessionUser().getUserEmail());
        return promptsJson;
    }

    /**
     * Saves the edited prompt JSON as a new snapshot for the user's account. An edit identical to
     * the newest snapshot throws NoChangesMadeException and saves nothing, and malformed JSON
     * becomes a PromptsException. The finally block releases the session user's PROMPTS lock
     * whether the save succeeded, was a no-op or failed.
     */
    @Transactional
    public void updatePrompts(String promptsJson, User user, String description) throws PromptsException, LockEntityException {

        try {
            final ObjectMapper objectMapper = new ObjectMapper();

            final List<Prompt> prompts = convertStringToPrompts(promptsJson);
            final AccountPrompts sortedPrompts = sortPrompts(prompts, user.getAccount(), user.getUserEmail(), description);

            // Retrieve the current prompts associated with the account
            final AccountPrompts originalPrompts = accountPromptsStore.findFirstByAccountAndLastModifiedIsNotNullOrderByLastModifiedDesc(user.getAccount());

            // The comparison runs after sortPrompts, so dropped and duplicate rows do not count as
            // changes.
            if (isPromptIdentical(originalPrompts, sortedPrompts, objectMapper)) {
                throw new NoChangesMadeException("prompts");
            }

            saveAccountPrompts(sortedPrompts);
        } catch (JSONException e) {
            throw new PromptsException("Error parsing JSON: " + e.getMessage());
        } finally {
            releaseLock();
        }
    }
    /**
     * Flattens the editor's array of category objects into Prompt rows. order counts across the
     * whole input and categoryOrder counts categories, both from zero in input order. A missing
     * category becomes "Default", a missing description "", and a missing promptType null.
     * Example: [{category:A,prompts:[p,q]},{category:B}] gives A/p (order 0, catOrder 0), A/q (1,
     * 0) and B's placeholder (2, 1) with type Default.
     */
    public static List<Prompt> convertStringToPrompts(String input) throws JSONException {
        JSONArray inputArray = new JSONArray(input);
        final JSONArray emptyPromptsArray = new JSONArray(EMPTY_CATEGORY);
        final AtomicInteger order = new AtomicInteger();
        final AtomicInteger categoryOrderCounter = new AtomicInteger();

        return IntStream.range(0, inputArray.length())
                .mapToObj(inputArray::getJSONObject)
                .flatMap(groupObject -> {
                    final String category = groupObject.optString("category", "Default");
                    final String categoryDescription = groupObject.optString("categoryDescription", "");
                    final long categoryOrder = categoryOrderCounter.getAndIncrement();
                    JSONArray promptsArray = groupObject.optJSONArray(PROMPTS_KEY);

                    // Substituting the placeholder keeps an empty category from vanishing;
                    // convertPromptsToJSONArray later hides its single empty-shortcut row.
                    if (promptsArray == null || promptsArray.isEmpty()) {
                        promptsArray = emptyPromptsArray;
                    }

                    return IntStream.range(0, promptsArray.length())
                            .mapToObj(promptsArray::getJSONObject)
                            .map(promptObject -> {
                                final String prompt = promptObject.optString("prompt", "");
                                final String promptText = promptObject.optString("promptText", "");
                                final String promptType = promptObject.optString("promptType", null);
                                final long promptOrder = order.getAndIncrement();
                                return new Prompt(promptOrder, category, categoryDescription, categoryOrder, prompt, promptText, promptType);
                            });
                })
                .toList();
    }
    /**
     * Compares two snapshots position by position, returning false when either side or its list is
     * null or when the sizes differ. Stored rows are converted to Prompt first. categoryOrder,
     * timestamps, author and description are not compared, so changing only those is reported as
     * no change.
     */
    public boolean isPromptIdentical(AccountPrompts original, AccountPrompts sorted, ObjectMapper objectMapper) {
        if (original == null || sorted == null || original.getPrompts() == null || sorted.getPrompts() == null) {
            return false;
        }

        if (original.getPrompts().size() != sorted.getPrompts().size()) {
            return false;
        }

        return IntStream.range(0, original.getPrompts().size())
                .allMatch(i -> {
                    final Prompt originalPrompt = objectMapper.convertValue(original.getPrompts().get(i), Prompt.class);
                    final Prompt sortedPrompt = sorted.getPrompts().get(i);
                    return Objects.equals(originalPrompt.getOrder(), sortedPrompt.getOrder()) &&
                            Objects.equals(originalPrompt.getCategory(), sortedPrompt.getCategory()) &&
                            Objects.equals(originalPrompt.getCategoryDescription(), sortedPrompt.getCategoryDescription()) &&
                            Objects.equals(originalPrompt.getPrompt(), sortedPrompt.getPrompt()) &&
                            Objects.equals(originalPrompt.getPromptType(), sortedPrompt.getPromptType()) &&
                            Objects.equals(originalPrompt.getPromptText(), sortedPrompt.getPromptText());
                });
    }
    /**
     * Builds an unsaved snapshot from parsed rows. It regroups them by category, drops rows with
     * an empty category name, and drops rows with a null shortcut unless they are alone in their
     * category. It then removes duplicates and restores input order, stamping the current time and
     * the given user name.
     */
    private AccountPrompts sortPrompts(List<Prompt> prompts, Account account, String userName, String description) {
        Map<String, List<Prompt>> promptsByCategory = groupPromptsByCategory(prompts);

        promptsByCategory.forEach((category, promptList) -> {
            List<Prompt> filteredList = promptList.stream()
                    .filter(prompt -> (prompt.getPrompt() != null || promptList.size() == 1)
                            && !prompt.getCategory().isEmpty())
                    .toList();
            promptsByCategory.put(category, filteredList);
        });

        // Duplicates share category, shortcut and type, and the first row met is kept. Example:
        // two Default rows with shortcut x in category A, at orders 3 and 5, leave only order 3.
        List<Prompt> uniquePrompts = promptsByCategory.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.collectingAndThen(
                        Collectors.toMap(
                                prompt -> Arrays.asList(prompt.getCategory(), prompt.getPrompt(), prompt.getPromptType()),
                                Function.identity(),
                                (existing, replacement) -> existing,
                                LinkedHashMap::new),
                        map -> new ArrayList<>(map.values())
                ));

        // Grouping reordered the rows by category; sorting by order puts them back in the sequence
        // they arrived in.
        uniquePrompts.sort(Comparator.comparingLong(Prompt::getOrder));

        return AccountPrompts.builder()
                .account(account)
                .lastModified(new Timestamp(System.currentTimeMillis()))
                .lastModifiedUsername(userName)
                .description(description)
                .prompts(uniquePrompts)
                .build();
    }


    private void saveAccountPrompts(AccountPrompts prompts) {
        accountPromptsStore.save(prompts);
    }


    /**
     * Only the ADMIN role may edit prompts; the result feeds userCanEdit.
     */
    private boolean checkUserHasPermissions(final Long userId) {
        return userRoleService.isUserThisRole(userId, UserRole.Role.ADMIN);
    }

    /**
     * Takes the PROMPTS lock for the session user. Call this before updatePrompts, which releases
     * it.
     */
    public void acquireLock() throws LockEntityException {
        accountLockEntityService.lockEntity(authService.getSessionUser(), "PROMPTS");
    }

    @Transactional
    public void releaseLock() throws LockEntityException {
        accountLockEntityService.unlockEntity(authService.getSessionUser(), "PROMPTS");
    }


    /**
     * Removes one saved version by id.
     */
    public void deletePromptsWithIdFromDB(final long id) {
        accountPromptsStore.deleteById(id);
    }
    /**
     * Copies the chosen version's prompts and description into a new snapshot stamped now with the
     * session email. The copy becomes the newest one read by getMostRecentAccountPrompts, while
     * the older version remains. A missing id throws NoSuchElementException.
     */
    public void revertPromptFromDB(final long id) {
        AccountPrompts prompt = accountPromptsStore.findById(id).orElseThrow();
        AccountPrompts newPrompt = AccountPrompts.builder()
                .account(prompt.getAccount())
                .prompts(prompt.getPrompts())
                .lastModified(new Timestamp(System.currentTimeMillis()))
                .lastModifiedUsername(authService.getSessionEmail())
                .description(prompt.getDescription())
                .build();
        accountPromptsStore.save(newPrompt);
    }
    public List<String[]> getPromptsForExport(final Account account) {
        Optional<AccountPrompts> optionalAccountPrompts = getMostRecentAccountPrompts(account);
        return exportPrompts(optionalAccountPrompts);
    }
    /**
     * Exports a given version; an unknown id throws instead of exporting an empty list.
     */
    public List<String[]> getPromptsForExportWithId(final long id) {
        Optional<AccountPrompts> optionalAccountPrompts = getMostRecentAccountPromptsWithId(id);
        return exportPrompts(optionalAccountPrompts);
    }
    /**
     * The first row is the header, then one row per prompt in category order and prompt order.
     * Unlike the editor JSON, rows with an empty shortcut are included. With no snapshot, only the
     * header is returned.
     */
    public List<String[]> exportPrompts(Optional<AccountPrompts> optionalAccountPrompts) {

        Map<String, List<Prompt>> groups = getPromptGroups(optionalAccountPrompts);

        List<String[]> result = new ArrayList<>();

        result.add(new String[] {"Category", "Prompt Shortcut", "Prompt Type", "Prompt"});

        groups.values().stream()
                .flatMap(categoryEntries -> categoryEntries.stream()
                        .map(this::mapPromptToRow))
                .forEach(result::add);

        return result;
    }

    private String[] mapPromptToRow(Prompt entry) {
        String category = formatText(entry.getCategory());
        String prompt = formatText(entry.getPrompt());
        // An empty or null type is written as Default, matching the type createPromptEntry assigns
        // when the column is absent.
        String promptType = formatText(entry.getPromptType() != null && !entry.getPromptType().isEmpty() ? entry.getPromptType() : "Default");
        String promptText = formatText(entry.getPromptText());

        return new String[]{category, prompt, promptType, promptText};
    }

    /**
     * Applies CSV quoting. Null becomes empty and CR or CRLF becomes LF. A value holding a comma
     * or newline is wrapped in quotes with inner quotes doubled, e.g. say "hi", ok becomes "say
     * ""hi"", ok". A value with quotes but no comma or newline stays unquoted.
     */
    private String formatText(String text) {
        if (text == null) {
            return "";
        }
        text = text.replace("\r\n", "\n").replace("\r", "\n");

        if (text.contains(",") || text.contains("\n")) {
            text = "\"" + text.replace("\"", "\"\"") + "\"";
        }

        return text;
    }


    /**
     * Hands CSVUtils.importList the file reader, a supplier of the newest stored prompts for the
     * session user's account, and the editor's grouping and JSON conversion, under the key
     * "promptList". IOExceptions from reading are wrapped in FileImportException.
     */
    public JSONObject importPromptList(final MultipartFile file, final boolean overwrite) throws IOException, ImportException, NoChangesMadeException {
        ObjectMapper objectMapper = new ObjectMapper();

        return CSVUtils.importList(
                file,
                overwrite,
                (tempFile) -> {
                    try {
                        return readPromptListFromFile(tempFile, 0);
                    } catch (final IOException e) {
                        throw new FileImportException("Failed to read prompt list from file", e);
                    }
                },
                () -> getMostRecentAccountPrompts(authService.getSessionUser().getAccount())
                        .map(ap -> objectMapper.convertValue(ap.getPrompts(), new TypeReference<List<Prompt>>() {})),
                this::groupPromptsByCategory,
                this::convertPromptsToJSONArray,
                "promptList"
        );
    }
    /**
     * A row with fewer than two columns aborts the read with FileImportException. For each kept
     * entry, the callback sets both order and categoryOrder to the index it receives and clears
     * the description.
     */
    public List<Prompt> readPromptListFromFile(final File file, final int order) throws IOException {
        return CSVUtils.readListFromFile(file, order,
                columns -> {
                    if (columns.length < 2) {
                        throw new FileImportException("Invalid CSV content", new IOException("Failed to read prompt list from file"));
                    }
                    return createPromptEntry(columns, CSVUtils.filterValidGroupNames(Collections.singletonList(columns)));
                },
                EXPECTED_CSV_HEADER_ROW,
                (newEntry, index) -> {
                    newEntry.setCategoryOrder((long) index);
                    newEntry.setCategoryDescription("");
                    newEntry.setOrder((long) index);
                }
        );
    }

    /**
     * Builds a row from trimmed columns, returning empty when the category is blank or not
     * accepted by filterValidGroupNames. The type defaults to Default without a third column and
     * the text to empty without a fourth. A type column that is present but blank stays blank.
     */
    private Optional<Prompt> createPromptEntry(String[] columns, List<String> validGroupNames) {
        String categoryName = columns[0].trim();
        String promptShortcut = columns[1].trim();

        if (!validGroupNames.contains(categoryName) || categoryName.equals("")) {
            return Optional.empty();
        }

        Prompt newEntry = new Prompt();
        newEntry.setCategory(categoryName);
        newEntry.setPrompt(promptShortcut);
        newEntry.setPromptType(columns.length > 2 ? columns[2].trim() : DEFAULT);
        newEntry.setPromptText(columns.length > 3 ? columns[3].trim() : "");

        return Optional.of(newEntry);
    }
    /**
     * Dependencies arrive by constructor injection.
     */
    public LLMPromptService(final AuthenticationService authService, final UserRoleService userRoleService, final AccountLockEntityService accountLockEntityService, final AccountPromptsStore accountPromptsStore) {
        this.authService = authService;
        this.userRoleService = userRoleService;
        this.accountLockEntityService = accountLockEntityService;
        this.accountPromptsStore = accountPromptsStore;
    }

}
