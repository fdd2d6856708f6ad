/*
 * Serves GET /features/all and returns, as the response body, the features found available at
 * startup, converted by Spring's message conversion.
 */
package com.vmware.o11n.controlcenter.features;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/features")
public class FeatureController
{

    @Autowired
    private FeatureAvailability featureAvailability;

    @ResponseBody
    @RequestMapping(method = RequestMethod.GET, value = "/all")
    public Set<Feature> all()
    {
        // Returns the live set held by the availability bean.
        return featureAvailability.getAvailable();
    }
}
