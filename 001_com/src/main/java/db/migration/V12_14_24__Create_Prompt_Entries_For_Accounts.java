/*
 * Seeds a default prompt set for every account from a bundled JSON resource. migrate reads the
 * resource once as text, then for each account id parses it into a fresh AccountPrompts and
 * inserts one account_prompts row. createAccountPromptsFromJson flattens the resource's category
 * groups into a single prompt list and stamps each prompt with its parent category and order.
 */
package db.migration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.domain.AccountPrompts;
import com.calvitra.domain.Prompt;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

public class V12_14_24__Create_Prompt_Entries_For_Accounts extends BaseJavaMigration {

  private ObjectMapper objectMapper = new ObjectMapper();

  @Override
  public void migrate(Context context) throws Exception {
    Connection connection = context.getConnection();
    String json = loadAccountPromptsJson();

    try (PreparedStatement fetchAccountsStmt = connection.prepareStatement("SELECT id FROM accounts");
        ResultSet accountsResultSet = fetchAccountsStmt.executeQuery()) {

      while (accountsResultSet.next()) {
        long accountId = accountsResultSet.getLong("id");
        // Parsing once per account means no Prompt objects are shared between accounts.
        AccountPrompts accountPrompts = createAccountPromptsFromJson(json);
        insertAccountPromptsIntoDb(connection, accountId, accountPrompts);
      }
    }
  }

  private void insertAccountPromptsIntoDb(
      Connection connection, long accountId, AccountPrompts accountPrompts) throws Exception {
    String promptsJson = objectMapper.writeValueAsString(accountPrompts.getPrompts());
    // A new timestamp is taken per insert, so accounts processed later get slightly later
    // last_modified values.
    Timestamp now = new Timestamp(System.currentTimeMillis());

    // prompts is cast to jsonb, and the row is attributed to the fixed user "System" with the
    // description set in createAccountPromptsFromJson.
    String insertQuery = "INSERT INTO account_prompts (account_id, prompts, last_modified, last_modified_username, description) VALUES (?, ?::jsonb, ?, ?, ?)";
    try (PreparedStatement insertStmt = connection.prepareStatement(insertQuery, Statement.RETURN_GENERATED_KEYS)) {
      insertStmt.setLong(1, accountId);
      insertStmt.setString(2, promptsJson);
      insertStmt.setTimestamp(3, now);
      insertStmt.setString(4, "System");
      insertStmt.setString(5, accountPrompts.getDescription());
      insertStmt.executeUpdate();
    }
  }

  /**
   * The resource must be on the classpath: if it is absent, getResourceAsStream returns null,
   * readAllBytes throws, and the migration aborts.
   */
  String loadAccountPromptsJson() throws Exception {
    try (InputStream inputStream = getClass().getClassLoader()
        .getResourceAsStream("data/Default_VT_Writer_Prompts_v6.json")) {
      return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  public AccountPrompts createAccountPromptsFromJson(String json) throws Exception {
    JsonNode rootNode = objectMapper.readTree(json);
    // path never returns null: a missing key yields a missing node that iterates as empty, so the
    // result is an AccountPrompts with no prompts.
    JsonNode accountPromptList = rootNode.path("accountPromptList");
    List<Prompt> allPrompts = new ArrayList<>();

    for (JsonNode categoryNode : accountPromptList) {
      String category = categoryNode.path("category").asText();
      // A category without categoryOrder gets 0, and a missing category name becomes an empty
      // string.
      long categoryOrder = categoryNode.path("categoryOrder").asLong();
      JsonNode promptsNode = categoryNode.path("prompts");

      // Categories whose prompts value is absent or not an array add nothing.
      if (promptsNode.isArray()) {
        for (JsonNode promptNode : promptsNode) {
          Prompt prompt = objectMapper.treeToValue(promptNode, Prompt.class);
          prompt.setCategory(category);
          prompt.setCategoryOrder(categoryOrder);
          allPrompts.add(prompt);
        }
      }
    }

    AccountPrompts accountPrompts = AccountPrompts.builder()
        .prompts(allPrompts)
        .description("Default Prompts")
        .build();

    return accountPrompts;
  }
}
