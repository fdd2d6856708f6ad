/*
 * A MetricsServlet that gets its MetricRegistry from the Spring bootstrap instead of from servlet
 * context setup.
 */
package com.vmware.o11n.service.metrics;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.servlets.MetricsServlet;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class MetricsExportingServlet extends MetricsServlet {
    private static final long serialVersionUID = 1L;

    @Override
    public void init(ServletConfig config) throws ServletException {
        // The registry must be in the context attribute before super.init runs, because
        // MetricsServlet reads it there.
        config.getServletContext().setAttribute(MetricsServlet.METRICS_REGISTRY, Bootstrap.getBean(MetricRegistry.class));
        super.init(config);
    }
}
