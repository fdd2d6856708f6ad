/*
 * Serves GET /metrics by returning the collector's JSON string unchanged as the response body,
 * with application/json as the produced type.
 */
package com.vmware.o11n.controlcenter.metrics;

import com.vmware.o11n.controlcenter.actions.ActionRepository;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/metrics", produces = "application/json")
public class MetricsController {
    
    @Autowired
    private MetricCollector metricCollector;
    
    @Autowired
    private ActionRepository actionRepository;
    
    @ResponseBody
    @RequestMapping(method = RequestMethod.GET)
    public String getMetrics() throws IOException {
        return metricCollector.getMetricsAsJsonString();
    }

    /**
     * Replaces the injected collector, so getMetrics then answers from the one given here.
     */
    public void setMetricCollector(MetricCollector collector) {
        metricCollector = collector;
    }
    
}
