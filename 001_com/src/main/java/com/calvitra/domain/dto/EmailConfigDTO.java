/*
 * Read-only holder of an email on/off flag and a recipient list. Lombok's builder creates
 * instances through the two-argument constructor, and the empty constructor leaves the flag false
 * and the list null.
 */
package com.calvitra.domain.dto;

import lombok.Builder;

import java.util.List;

@Builder
public class EmailConfigDTO {
    private boolean emailEnabled;
    private List<String> emailList;

    public EmailConfigDTO(boolean emailEnabled, List<String> emailList) {
        this.emailEnabled = emailEnabled;
        this.emailList = emailList;
    }

    public EmailConfigDTO() {

    }

    public boolean isEmailEnabled() {
        return emailEnabled;
    }

    public List<String> getEmailList() {
        return emailList;
    }
}
