/*
 * JPA entity for the teams table, holding an account's team with its name, descriptor, creation
 * date and optional deletion date, plus a display name that marks deleted teams.
 */
package com.calvitra.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.CreationTimestamp;

@Entity
@Table(name = "teams")
@Getter @Setter
@ToString(callSuper = true)
@Builder
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@NoArgsConstructor
public class Team {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "teams_id_seq")
    @SequenceGenerator(name = "teams_id_seq", sequenceName = "teams_id_seq", allocationSize = 0)
    private Long id;
    private Long accountId;
    private String teamName;
    private String teamDescriptor;
    /**
     * Hibernate sets this when the row is inserted, so callers need not fill it in.
     */
    @CreationTimestamp
    private Date creationDate;
    private Date deletionDate;
    /**
     * Not mapped to a column, so it is 0 on every loaded team until code sets it.
     */
    @Transient
    private int users;

    public String formattedTeamName(){   // DEMO NOTE: DISPLAYS "(Deleted on {deletionDate})" AFTER THE TEAM NAME IF DATE EXISTS
        String formattedName = this.teamName;
        // Gives a two-digit day, short month name and four-digit year in the default locale; a new
        // formatter on each call means no SimpleDateFormat, which is not thread-safe, is shared.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
        if(this.deletionDate != null){
            formattedName += " (Deleted on " + sdf.format(this.deletionDate) + ")";
        }
        return formattedName;
    }
}
