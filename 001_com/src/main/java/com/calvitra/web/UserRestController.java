/*
 * Returns every user of the caller's account as a JSON list of UserDTO at GET /api/users, with the
 * account taken from the authenticated principal.
 */
package com.calvitra.web;

import com.calvitra.domain.User;
import com.calvitra.domain.UserStore;
import com.calvitra.domain.dto.UserDTO;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api")
public class UserRestController {

    private static final Logger log = LoggerFactory.getLogger(UserRestController.class);

    private final UserStore userStore;

    @GetMapping("/users")
    public ResponseEntity<List<UserDTO>> getAllUsers(@AuthenticationPrincipal User user) {
        // Filtered only by account id, so inactive users are included if the store returns them;
        // an empty result gives an empty list.
        List<User> users = userStore.findByAccountId(user.getAccount().getId());

        List<UserDTO> userDTOs = users.stream()
            .map(UserDTO::fromUser)
            .toList();

        return ResponseEntity.ok(userDTOs);
    }

    /**
     * The store is injected through the constructor.
     */
    public UserRestController(final UserStore userStore) {
        this.userStore = userStore;
    }
}
