/*
 * Instance methods that pass straight through to Intercom's static User and Company find and
 * delete calls, giving CloudIntercomService's delete paths an injectable bean. intercom-java has
 * no company delete, so deleteCompany sends DELETE companies/{id} itself with the library's
 * connection supplier, base address and token.
 */
package com.calvitra.service.intercom;

import io.intercom.api.Company;
import io.intercom.api.Error;
import io.intercom.api.ErrorCollection;
import io.intercom.api.Intercom;
import io.intercom.api.IntercomException;
import io.intercom.api.User;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class IntercomApiWrapper {

    public void deleteUser(String id) {
        User.delete(id);
    }

    public User findUser(Map<String, String> id) {
        return User.find(id);
    }
    public Company findCompany(Map<String, String> id) {
        return Company.find(id);
    }
    /**
     * A failed call throws IntercomException whose first error code is the HTTP status, e.g. "503".
     */
    public void deleteCompany(String id) {
        try {
            HttpURLConnection conn = Intercom.getHttpConnectorSupplier().connect(
                    Intercom.getApiBaseURI().resolve("companies/" + URLEncoder.encode(id, StandardCharsets.UTF_8)));
            conn.setRequestMethod("DELETE");
            conn.setRequestProperty("Authorization", "Bearer " + Intercom.getToken());
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", Intercom.USER_AGENT);
            int status = conn.getResponseCode();
            conn.disconnect();
            if (status >= 300) {
                Error error = new Error();
                error.setCode(String.valueOf(status));
                error.setMessage("Company delete failed with HTTP status " + status);
                throw new IntercomException(new ErrorCollection(List.of(error)));
            }
        } catch (IOException e) {
            throw new IntercomException("Company delete failed", e);
        }
    }

}
