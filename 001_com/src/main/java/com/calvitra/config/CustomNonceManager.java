/*
 * Issues and checks nonces that bind a session to a CSRF token and to the browser's User-Agent,
 * for the Safari iframe mode. registerNonce stores a record under the nonce, maps the session id
 * to that nonce, and returns only the random code. validNonce later rebuilds the nonce from the
 * stored code and the caller's User-Agent. The CSRF repository and the filter read both maps, and
 * a scheduled sweep drops records past their timeout.
 */
package com.calvitra.config;

import com.calvitra.domain.Account;
import com.calvitra.domain.SessionDetails;
import com.calvitra.domain.User;
import com.calvitra.domain.valueobject.CustomNonceRecord;

import jakarta.servlet.http.HttpServletRequest;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Configuration
@Component
public class CustomNonceManager {

    @Autowired
    SessionDetails sessionDetails;

    /**
     * isExpired adds this value as seconds to the record's date.
     */
    @Value("${server.servlet.session.timeout}")
    private int timeout;

    @Value("${readability.add-in.safari-iframe-supported:false}")
    public Boolean safariIframeSupported;

    public Boolean getSafariIframeSupported() {
        return safariIframeSupported;
    }

    /**
     * Set to 1 while a sweep runs, so an overlapping sweep returns at once.
     */
    private int running = 0;

    private final ConcurrentHashMap<String, CustomNonceRecord> nonceRecords = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> nonceBySessionId = new ConcurrentHashMap<>();

    public ConcurrentMap<String, String> getNonceBySessionId(){
        return nonceBySessionId;
    }

    public ConcurrentMap<String, CustomNonceRecord> getNonceRecords(){
        return nonceRecords;
    }


    public String getNonce( final String code, final String userAgent ){
        // The nonce is the lowercase hex SHA-256 of the code and User-Agent joined with fixed
        // separators. The same code with another User-Agent gives a different nonce.
        return DigestUtils.sha256Hex("addin:;:"+code+";:;"+userAgent+".").trim().toLowerCase(Locale.ROOT);
    }

    public String registerNonce( final String sessionId,
                                 final String csrf,
                                 final LocalDateTime date,
                                 final HttpServletRequest request ) {
        // An account timeout above zero overrides the configured one. With no session user, or a
        // setting of zero or less, the configured timeout applies.
        int actualTimeout = timeout;
        final Optional<User> currentUser = Optional.ofNullable(sessionDetails.getSessionUser());
        if(currentUser.isPresent()){
            final Account account = currentUser.get().getAccount();
            if(account.getAccountSettings().getTimeout() > 0){
                actualTimeout = account.getAccountSettings().getTimeout();
            }
        }

        String userAgent = request.getHeader( "User-Agent" );
        if ( userAgent == null ) {
            userAgent = "";
        }
        final String code = UUID.randomUUID().toString();
        final String nonce = getNonce( code, userAgent );
        nonceBySessionId.put( sessionId, nonce );
        nonceRecords.put( nonce, new CustomNonceRecord( sessionId, csrf, date, actualTimeout, userAgent, code ) );
        return code;
    }

    public void unregisterSession( final String sessionId ) {
        // unregisterSession and unregisterNonce both clear the pair of entries, so the two maps
        // stay in step. Unknown keys change nothing.
        final String nonce = nonceBySessionId.get( sessionId );
        if ( nonce != null ) {
            nonceBySessionId.remove( sessionId );
            nonceRecords.remove( nonce );
        }
    }

    public void unregisterNonce( final String nonce ) {
        final CustomNonceRecord nonceRecord = nonceRecords.get( nonce );
        if ( nonceRecord != null ) {
            nonceBySessionId.remove( nonceRecord.sessionId(), nonce );
            nonceRecords.remove( nonce );
        }
    }

    public boolean validNonce( final String nonce, final HttpServletRequest request ) {
        //if we're not using iframes/Safari there is no custom nonce and we check with spring session authentication
        if ( !safariIframeSupported ) {
            // With the mode off, every nonce is rejected and authentication is left to the normal
            // session.
            return false;
        }
        String userAgent = request.getHeader( "User-Agent" );
        if ( userAgent == null ) {
            userAgent = "";
        }
        final CustomNonceRecord nonceRecord = nonceRecords.get( nonce );
        if ( nonceRecord == null ) {
            return false;
        }

        // A nonce sent with a different User-Agent fails even though its record exists.
        final String nonceDerived = getNonce( nonceRecord.code(), userAgent );
        return nonce.equals( nonceDerived );
    }

    public boolean isExpired( final Map.Entry< String, CustomNonceRecord > entry, final LocalDateTime now ) {
        // Example: a record dated 10:00:00 with timeout 1800 is expired once now passes 10:30:00.
        return entry.getValue().date().plus( entry.getValue().timeout(), ChronoUnit.SECONDS ).isBefore( now );
    }

    class Listener implements Runnable {
        @Override
        public void run() {
            if ( running == 1 ) {
                return;
            }
            running = 1;
            final LocalDateTime now = LocalDateTime.now();
            // ConcurrentHashMap iteration tolerates removal, so expired entries are dropped in one
            // pass.
            for ( final Map.Entry< String, CustomNonceRecord > entry : nonceRecords.entrySet() ) {
                if ( isExpired( entry, now ) ) {
                    nonceRecords.remove( entry.getKey() );
                    nonceBySessionId.remove( entry.getValue().sessionId(), entry.getKey() );
                }
            }
            running = 0;
        }
    }

    /**
     * Runs every 600000 ms (ten minutes) unless custom.nonce.schedule-rate is set. The sweep runs
     * on its own thread.
     */
    @Scheduled(fixedRateString = "${custom.nonce.schedule-rate:600000}")
    public synchronized void customNonceSession() {
        if ( safariIframeSupported ) {
            new Thread( new Listener() ).start();
        }
    }
}
