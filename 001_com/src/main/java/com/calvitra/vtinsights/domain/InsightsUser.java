/*
 * JPA entity for a row of dim_user with a sequence-generated id. Lombok generates getters for
 * every field, setters only where annotated, a builder over a protected all-args constructor, and
 * a no-args constructor for JPA. FieldDefaults makes every field private.
 */
package com.calvitra.vtinsights.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@Getter
@ToString(callSuper = true)
@Entity
@Builder
@Table(name = "dim_user")
@NoArgsConstructor(force = true)
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@FieldDefaults(level = AccessLevel.PRIVATE)
public class InsightsUser {

    @Id
    @GeneratedValue(strategy=GenerationType.SEQUENCE, generator="dim_user_id_seq")
    @SequenceGenerator(name="dim_user_id_seq", sequenceName = "user_id_seq", allocationSize=0)
    @Setter
    Long id;
    @Setter
    String userEmail;
    @Setter
    String firstName;
    @Setter
    String lastName;
    @Setter
    String department;
    /**
     * subscriptionDate, deletionDate and insightsAccountId have no setter, so they can be set only
     * through the builder or when JPA loads the row.
     */
    Date subscriptionDate;
    Date deletionDate;
    Long insightsAccountId;
    @Setter
    private boolean anonymizeName;
    @Setter
    private String clearTextUserEmail;
    @Setter
    private Long teamId;

}
