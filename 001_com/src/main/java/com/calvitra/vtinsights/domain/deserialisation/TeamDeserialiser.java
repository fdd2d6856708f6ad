/*
 * Turns a JSON team object into an InsightsTeam by reading the whole node tree and copying id,
 * team_name, account_id and the two timestamps into the builder. Each timestamp is parsed as an
 * ISO local date-time and then placed in the JVM's default zone before it becomes a Date, so the
 * same text gives different instants on hosts with different zones.
 */
package com.calvitra.vtinsights.domain.deserialisation;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.calvitra.vtinsights.domain.InsightsTeam;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

public class TeamDeserialiser extends StdDeserializer<InsightsTeam> {

    public TeamDeserialiser() {
        this(null);
    }

    public TeamDeserialiser(Class<?> vc) {
        super(vc);
    }

    @Override
    public InsightsTeam deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        JsonNode node = jp.getCodec().readTree(jp);

        Long originId = node.get("id").asLong() ;
        String teamName = node.get("team_name").asText();
        Long accountId = node.get("account_id").asLong();
        Date creationDate = Date.from(LocalDateTime.parse(node.get("creation_date").asText()).atZone(ZoneId.systemDefault()).toInstant());
        Date deletionDate = null;
        // deletion_date must be present as a key. Only an explicit JSON null leaves deletionDate
        // null, because Jackson's get returns null for a missing key and isNull would then be
        // called on null.
        if (!node.get("deletion_date").isNull()) {
            deletionDate = Date.from(LocalDateTime.parse(node.get("deletion_date").asText()).atZone(ZoneId.systemDefault()).toInstant());
        }

        return InsightsTeam.builder()
            .originTeamId(originId)
            .teamName(teamName)
            .accountId(accountId)
            .creationDate(creationDate)
            .deletionDate(deletionDate)
            .build();
    }
}
