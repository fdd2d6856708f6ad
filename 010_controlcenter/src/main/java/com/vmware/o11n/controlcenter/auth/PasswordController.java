/*
 * Handles POST /settings/password with a JSON body. The logged-in user's name serves as the old
 * username, and the request's new username, new password and old password go to the provider's
 * changeCredentials.
 */
package com.vmware.o11n.controlcenter.auth;

import com.vmware.o11n.controlcenter.auth.password.WeakPasswordException;

import java.io.IOException;
import java.security.Principal;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/settings")
public class PasswordController {
	
	@Autowired
	private ControlCenterAuthProvider authProvider;

	@RequestMapping(
			method=RequestMethod.POST,
			value="/password",
			consumes="application/json",
			produces="application/json"
			)
	public
	@ResponseBody ResponseEntity<List<String>> updatePassword(@RequestBody PasswordChangeRequest pcr, Principal principal) throws IOException {
		String oldUsername = principal.getName();
		try {
			authProvider.changeCredentials(pcr.getNewUsername(), pcr.getNewPassword(), oldUsername, pcr.getOldPassword());
			// Success answers 200 with an empty list; each failure answers 400 with a list of
			// messages.
			return new ResponseEntity<>(Collections.<String>emptyList(), HttpStatus.OK);
		} catch (AuthenticationServiceException e) {
			// A failed check of the old login arrives here, since error throws
			// AuthenticationServiceException; its detail is replaced by one fixed message.
			return new ResponseEntity<>(Collections.singletonList("Bad credentails") , HttpStatus.BAD_REQUEST);
		} catch (WeakPasswordException e) {
			// Each violation from the strength validator becomes one list entry. An IOException
			// while saving is not caught and propagates.
			return new ResponseEntity<>(e.getViolations() , HttpStatus.BAD_REQUEST);
		}
	}
}
