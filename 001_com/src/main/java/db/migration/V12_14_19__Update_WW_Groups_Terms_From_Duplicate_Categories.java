/*
 * Normalizes letter-case variants of watch-word group names inside each account_watch_words row.
 * migrate reads every row, Jackson parses its watch_words JSON into a list of maps,
 * consolidateWatchWords rewrites the group values in place, and updateWatchWords writes the list
 * back under the same id. All of this uses the one Flyway-supplied connection, while the select's
 * result set is still open.
 */
package db.migration;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

// This script loads all watch words from all accounts, updates the group strings to match the first occurrence 
// of the group ignoring case, and saves the updated watch words back to the database.
public class V12_14_19__Update_WW_Groups_Terms_From_Duplicate_Categories extends BaseJavaMigration {

  private ObjectMapper objectMapper = new ObjectMapper();

  @Override
  public void migrate(Context context) throws Exception {
    Connection connection = context.getConnection();

    try (PreparedStatement fetchWatchWordsStmt =
            connection.prepareStatement("SELECT id, watch_words FROM account_watch_words");
        ResultSet resultSet = fetchWatchWordsStmt.executeQuery()) {

      while (resultSet.next()) {
        long id = resultSet.getLong("id");
        String watchWordsJson = resultSet.getString("watch_words");
        // Each element must be a JSON object, and the later steps expect every object to hold a
        // string "group".
        List<Map<String, Object>> watchWords =
            objectMapper.readValue(watchWordsJson, new TypeReference<List<Map<String, Object>>>() {});

        List<Map<String, Object>> consolidatedWatchWords = consolidateWatchWords(watchWords);

        // Update the watch words in the database
        updateWatchWords(connection, id, consolidatedWatchWords);
      }
    }
  }

  /**
   * Works in two passes: the first records the spelling seen first for each lowercased name, and
   * the second replaces every group with that spelling. For groups "Legal", "LEGAL" and "legal"
   * the map holds legal→Legal, and all three become "Legal". The input list itself is modified and
   * returned.
   */
  private List<Map<String, Object>> consolidateWatchWords(List<Map<String, Object>> watchWords) {
    // Map to store the first occurrence of each group name, keyed by lowercase group name
    Map<String, String> groupNameMap = new HashMap<>();
    for (Map<String, Object> entry : watchWords) {
      String groupName = (String) entry.get("group");
      // putIfAbsent keeps the earliest spelling, and a missing or non-string group fails here.
      groupNameMap.putIfAbsent(groupName.toLowerCase(), groupName);
    }

    // Update the group names to match the first occurrence
    for (Map<String, Object> entry : watchWords) {
      String groupName = (String) entry.get("group");
      String preferredGroupName = groupNameMap.get(groupName.toLowerCase());
      entry.put("group", preferredGroupName);
    }

    return watchWords;
  }

  private void updateWatchWords(
      Connection connection, long id, List<Map<String, Object>> consolidatedWatchWords)
      throws Exception {
    // The ?::JSON cast lets the serialized text bind as a string parameter and be stored as a json
    // value.
    String updateQuery = "UPDATE account_watch_words SET watch_words = ?::JSON WHERE id = ?";
    try (var updateStmt = connection.prepareStatement(updateQuery)) {
      String watchWordsJson = objectMapper.writeValueAsString(consolidatedWatchWords);
      updateStmt.setString(1, watchWordsJson);
      updateStmt.setLong(2, id);
      updateStmt.executeUpdate();
    }
  }
}
