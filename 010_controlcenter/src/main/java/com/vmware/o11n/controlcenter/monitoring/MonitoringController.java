package com.vmware.o11n.controlcenter.monitoring;

public class MonitoringController {
	// TODO implement monitoring

}
