/*
 * JPA entity for a row of dim_team, keyed by originTeamId, which the caller assigns and which is
 * not generated. Lombok supplies accessors, toString and a builder, and JSON input is turned into
 * instances by TeamDeserialiser.
 */
package com.calvitra.vtinsights.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.calvitra.vtinsights.domain.deserialisation.TeamDeserialiser;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@Entity
@Table(name = "dim_team")
@JsonDeserialize(using = TeamDeserialiser.class)
public class InsightsTeam implements InsightTeamNameFormatter {

    private static final Logger LOGGER = LoggerFactory.getLogger(InsightsTeam.class);

    @Id
    private Long originTeamId;
    private String teamName;
    private Date creationDate;
    private Date deletionDate;
    private Long accountId;

    /**
     * Identity rests on originTeamId alone, so two teams with the same id but different names or
     * dates are equal. Both ids must be non-null, or equals and hashCode throw
     * NullPointerException.
     */
    @Override
    public boolean equals(final Object o){
        if(this==o) {
            return true;
        } else if(o==null||this.getClass()!=o.getClass()) {
            return false;
        }
        final InsightsTeam team = (InsightsTeam) o;
        return team.originTeamId.equals(this.originTeamId);
    }

    @Override
    public int hashCode(){
        return originTeamId.hashCode();
    }
}
