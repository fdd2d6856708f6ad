/*
 * User as answered by the REST user listing: id, names, email and team id, without credentials.
 */
package com.calvitra.domain.dto;

import com.calvitra.domain.User;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class UserDTO {
    private Long id;
    private String firstName;
    private String lastName;
    private String userEmail;
    private Long teamId;

    public static UserDTO fromUser(User user) {
        return new UserDTO(user.getId(), user.getFirstName(), user.getLastName(), user.getUserEmail(), user.getTeamId());
    }
}
