/*
 * Keeps the sort state of an admin table between requests: the column and direction just asked for
 * (new) and the ones currently applied (old). Request values arrive through the String setters,
 * then getSortCriteria or getSortCriteriaAdmin turns them into a Spring Data Sort and writes the
 * result back into the old fields, so the next request compares against it. getHtmlClass and
 * getOpositeDirection read the old direction, so they need a sort to have been built first.
 */
package com.calvitra.domain;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.domain.Sort;

@NoArgsConstructor
@Getter
public class AdminSortCriteria {

    /**
     * Requested column; stays null when the request names none.
     */
    private AdminTableColumn newColumn;
    private Sort.Direction newDirection;
    /**
     * Column currently applied; updated each time a Sort is built.
     */
    private AdminTableColumn oldColumn;
    @Setter
    private Sort.Direction oldDirection;

    public AdminSortCriteria(AdminTableColumn newColumn, AdminTableColumn oldColumn, Sort.Direction newDirection,
            Sort.Direction oldDirection) {
        this.newColumn = newColumn;
        this.oldColumn = oldColumn;
        this.newDirection = newDirection;
        this.oldDirection = oldDirection;
    }

    /**
     * Upper-cases the text before matching it, so "userEmail" maps to USEREMAIL. A name with no
     * constant makes valueOf throw IllegalArgumentException.
     */
    public void setOldColumn(String oldColumn) {
        this.oldColumn = AdminTableColumn.valueOf(oldColumn.toUpperCase());
    }

    public void setNewColumn(String newColumn) {
        this.newColumn = AdminTableColumn.valueOf(newColumn.toUpperCase());
    }

    /**
     * Also upper-cases, so "desc" and "DESC" both give DESC.
     */
    public void setNewDirection(String newDirection) {
        this.newDirection = Sort.Direction.fromString(newDirection.toUpperCase());
    }

    /**
     * Returns the enum name of the other direction, e.g. "DESC" when the current sort is
     * ascending.
     */
    public String getOpositeDirection() {
        if (oldDirection.isAscending()) {
            return Sort.Direction.DESC.toString();
        }
        return Sort.Direction.ASC.toString();
    }

    public Sort getSortCriteria() {
        Sort sort = null;

        // With all four fields null, the default becomes userEmail ascending and is stored as the
        // current sort.
        if (isFirstInteration()) {
            oldColumn = AdminTableColumn.USEREMAIL;
            oldDirection = Sort.Direction.ASC;
            sort = Sort.by(new Sort.Order(oldDirection, oldColumn.toString()));

            return sort;
        }

        sort = refineSortByConditions(sort);

        return sort;
    }

    /**
     * When a column and a direction were both requested: the same column as before takes the
     * requested direction, and a different column always starts descending. For example, old
     * USEREMAIL ASC with new DOCCOUNT ASC gives docCount DESC. With no full request, the stored
     * sort is reused. With neither, it throws.
     */
    private Sort refineSortByConditions(Sort sort) {
        if (!(newColumn == null || newDirection == null)) {
            if (!(newColumn == null || newDirection == null)) {
                if (oldColumn.equals(newColumn)) {
                    oldDirection = newDirection;
                } else {
                    oldDirection = Sort.Direction.DESC;
                }
                oldColumn = newColumn;
                // Uses the enum's toString, so the Sort property is the camel-case name such as
                // "docCount".
                sort = Sort.by(new Sort.Order(oldDirection, oldColumn.toString()));
            }

            return sort;
        }

        if (!(oldColumn == null || oldDirection == null)) {
            sort = Sort.by(new Sort.Order(oldDirection, oldColumn.toString()));

            return sort;
        }

        throw new UnsupportedOperationException("newColumn and/or newDirection is empty.");
    }

    /**
     * Same logic as getSortCriteria, but the first-request default is accountName ascending.
     */
    public Sort getSortCriteriaAdmin() {
        Sort sort = null;

        if (isFirstInteration()) {
            oldColumn = AdminTableColumn.ACCOUNTNAME;
            oldDirection = Sort.Direction.ASC;
            sort = Sort.by(new Sort.Order(oldDirection, oldColumn.toString()));

            return sort;
        }

        sort = refineSortByConditions(sort);

        return sort;
    }

    private boolean isFirstInteration() {
        return newColumn == null && oldColumn == null && newDirection == null && oldDirection == null;
    }

    /**
     * Uses an up arrow for an ascending sort and a down arrow otherwise.
     */
    public String getHtmlClass() {
        String htmlClass = "";

        if (oldDirection.isAscending()) {
            htmlClass = "glyphicon glyphicon-arrow-up";
        } else {
            htmlClass = "glyphicon glyphicon-arrow-down";
        }

        return htmlClass;
    }

    /**
     * Each constant carries the property name used in the Sort; valueOf still matches the
     * upper-case constant name.
     */
    public enum AdminTableColumn {
        ID("id"),
        USEREMAIL("userEmail"),
        LASTLOGINTIME("lastLoginTime"),
        DOCCOUNT("docCount"),
        EMAILDOCCOUNT("emailDocCount"),
        URLCOUNT("urlCount"),
        TEXTCOUNT("textCount"),
        LASTTIER("lastTier"),
        SCANCOUNT("scanCount"),
        FLAGISUSER("flagIsUser"),
        FLAGISVTINSIGHTSUSER("flagIsVtinsightsUser"),
        FLAGISSHARECOLLECTIONSUSER("flagIsShareCollectionsUser"),
        VTINSIGHTSENABLED("vtinsightsEnabled"),
        FLAGISADMIN("flagIsAdmin"),
        FLAGISSYSADMIN("flagIsSysAdmin"),
        ACCOUNTNAME("accountName"),
        MAXUSERS("maxUsers"),
        EXPIRESON("expiresOn"),
        SCANBYEMAIL("scanByEmail"),
        ACCOUNT("account"),
        USAGETIER("usageTier"),
        TEAMNAME("teamName"),
        ISEMAILACTIVATIONREQUIRED("isEmailActivationRequired"),
        ACTIVEUSERS("activeUsers"),
        TEAMACCOUNT("teamAccount");

        private String name;

        AdminTableColumn(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
