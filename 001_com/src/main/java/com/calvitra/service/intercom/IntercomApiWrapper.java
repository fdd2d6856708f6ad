/*
 * Instance methods that pass straight through to Intercom's static User and Company find and
 * delete calls, giving CloudIntercomService's delete paths an injectable bean.
 */
package com.calvitra.service.intercom;

import io.intercom.api.Company;
import io.intercom.api.User;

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
    public void deleteCompany(String id) {
        Company.delete(id);
    }

}
