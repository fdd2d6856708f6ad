/*
 * JPA entity for an insights dashboard view that a user saved under a name: the insights user id,
 * the view's URL and the name. View names are unique, so saving a duplicate name fails with a
 * data integrity violation.
 */
package com.calvitra.vtinsights.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Getter
@Setter
@NoArgsConstructor
public class SavedView {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long userId;

    private String url;

    @Column(unique = true)
    private String viewName;

    public SavedView(final Long userId, final String url, final String viewName) {
        this.userId = userId;
        this.url = url;
        this.viewName = viewName;
    }
}
