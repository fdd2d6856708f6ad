/*
 * Issues tokens tied to an email and an operation, checks that they are still usable, and builds
 * links that carry them. generateToken hashes the email together with the current time through
 * CryptUtil and stores the result. isTokenValid checks that the token exists, that a
 * reset-password token is under a day old, and that the user exists with an account that has not
 * expired. Tokens are retired by blanking their string and saving the row again. Links are built
 * from the mail sender's server base URL; when the current request carries X-Forwarded-Proto,
 * https is used and the port is dropped.
 */
package com.calvitra.service;

import com.calvitra.domain.AuthToken;
import com.calvitra.domain.AuthTokenStore;
import com.calvitra.domain.Operation;
import com.calvitra.domain.User;
import com.calvitra.domain.UserStore;
import com.calvitra.exceptions.AccountExpiredException;
import com.calvitra.utils.CryptUtil;
import com.calvitra.utils.EmailSenderFactory;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class TokenService {

	/**
	 * Applies only to RESET_PASSWORD tokens; this class never expires other operations by age.
	 */
	private static final int EXPIRATION_TIME_HOURS = 24;

	private static final String PARAM_TOKEN = "token";

	@Autowired
	private AuthTokenStore tokenDao;

	@Autowired
	private UserStore userDao;

	@Autowired
	private HttpServletRequest theRequest;

	@Autowired
	private EmailSenderFactory emailSenderFactory;

	@Value("${calvitra.activation_url}")
	private String url;

	/**
	 * Save a token in the Database.
	 * 
	 * @param email
	 *            related user.
	 * @param type
	 *            operation the token is for.
	 * @return an AuthToken object containing token.
	 */
	public AuthToken generateToken(final String email, final Operation type) {
		// The email is joined with the timestamp's text form before encryption. The stored
		// timestamp below comes from a second clock read, so it can differ slightly from the one
		// used here.
		String token = CryptUtil.encryptUsername(email + new Timestamp(System.currentTimeMillis()));
		AuthToken newAuthToken = AuthToken.builder().email(email).token(token).operation(type).timeStamp(new Timestamp(System.currentTimeMillis())).build();
		return tokenDao.save(newAuthToken);
	}

	/**
	 * Verify if a token exists on Database, if a reset password Token is not
	 * expired and if its user exists with an account that is not expired.
	 * 
	 * @param token
	 *            to be tested.
	 * @return true if valid.
	 * @throws AccountExpiredException
	 */
	public boolean isTokenValid(final String token) throws AccountExpiredException {
		if ("".equals(token)) {
			return false;
		}
		AuthToken authToken = tokenDao.findByToken(token);
		if (authToken == null) {
			return false;
		} else if (authToken.getOperation().equals((Operation.RESET_PASSWORD))) {
			DateTime tokenDateTime = new DateTime(authToken.getTimeStamp());
			DateTime tokenPlusExpiration = tokenDateTime.plusHours(EXPIRATION_TIME_HOURS);
			// A token stored at 10:00 stays valid until 10:00 the next day. Only a time strictly
			// after that point fails.
			if (DateTime.now().isAfter(tokenPlusExpiration)) {
				return false;
			}
		}
		// The user is matched by email ignoring case, so a token remains usable if the email's
		// case differs.
		User user = userDao.findByUserEmailIgnoreCase(authToken.getEmail());
		if (user == null) {
			return false;
		} else if (user.getAccount() != null && user.getAccount().getExpiresOn() != null && user.getAccount().getExpiresOn().getTime() < System.currentTimeMillis()) {
			throw new AccountExpiredException();
		}
		return true;
	}

	/**
	 * Get Token details Stored in a AuthToken Object.
	 * 
	 * @param token
	 * @return AuthToken object
	 */
	public AuthToken getToken(final String token) {
		return tokenDao.findByToken(token);
	}

	/**
	 * List all the tokens of an email for an operation.
	 * 
	 * @param email
	 * @param operation
	 * @return List<AuthToken> containing all Tokens of an email.
	 */
	public List<AuthToken> listTokensByEmail(final String email, final Operation operation) {
		return tokenDao.findAllTokensByEmailAndOperation(email, operation);
	}

	/**
	 * 
	 * Updates the String token to Empty string instead of deleting the row from
	 * the table.
	 */
	public void deleteToken(final AuthToken authToken) {
		if (authToken != null) {
			// The row is kept with its operation and timestamp, but the old token string no longer
			// matches it.
			authToken.setToken("");
			tokenDao.save(authToken);
		}
	}

	/**
	 * Empties the String token of every Token in the list.
	 */
	public void deleteListTokens(final Iterable<AuthToken> itTokens) {
		if (itTokens != null) {
			for (AuthToken token : itTokens) {
				token.setToken("");
				tokenDao.save(token);
			}
		}
	}


	public String generateURL(final AuthToken authToken, final String urlPath) throws URISyntaxException {
		URI uri = null;
		boolean isProxied = false;

		// A malformed base URL surfaces as URISyntaxException to the caller.
		uri = new URI(emailSenderFactory.getSeverBaseUrl());

		try {
			// When no request is bound to the current thread, the injected request throws
			// IllegalStateException. The link then uses the base URL's own scheme and port.
			String proxyHeader = theRequest.getHeader("X-Forwarded-Proto");
			isProxied = proxyHeader != null;
		} catch (IllegalStateException e) {
			return buildUri(authToken, urlPath, uri, false);
		}

		return buildUri(authToken, urlPath, uri, isProxied);
	}

	private String buildUri(final AuthToken authToken, final String urlPath, final URI uri, final boolean isProxied) {
		return UriComponentsBuilder.newInstance().scheme(isProxied ? "https" : uri.getScheme()).host(uri.getHost()).port(isProxied ? -1 : uri.getPort()).path(urlPath)
				.queryParam(PARAM_TOKEN, authToken.getToken()).build().toString();
	}

	public String generateURL() throws URISyntaxException {
		URI uri = null;
		boolean isProxied = false;

		uri = new URI(emailSenderFactory.getSeverBaseUrl());

		try {
			String proxyHeader = theRequest.getHeader("X-Forwarded-Proto");
			isProxied = proxyHeader != null;
		} catch (IllegalStateException e) {
			return buildUri(uri, false);
		}
		return buildUri(uri, isProxied);
	}

	private String buildUri(final URI uri, final boolean isProxied) {
		// Unlike the token variant, a non-proxied link always uses http rather than the base URL's
		// scheme, and it carries no path or query.
		return UriComponentsBuilder.newInstance().scheme(isProxied ? "https" : "http").host(uri.getHost()).port(isProxied ? -1 : uri.getPort()).build().toString();
	}

}
