package com.garrobex.mobile.core.metrics;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Application that hands page views and activity sessions to every metrics agent set with
 * setAgents.
 */
public class MetricsApplication extends Application {

	private static List<AOLMetrics.AOLMetricsAgent> sAgents = new ArrayList<AOLMetrics.AOLMetricsAgent>();
	private static boolean sLogging;

	public static void setAgents(List<AOLMetrics.AOLMetricsAgent> agents) {
		sAgents = agents;
	}

	/**
	 * Whether the agents log what they are given; applied by init.
	 */
	public static void enableLogging(boolean enable) {
		sLogging = enable;
	}

	public static void init() {
		for (AOLMetrics.AOLMetricsAgent agent : sAgents) {
			agent.init(sLogging);
		}
	}

	public static void pageview(String name) {
		for (AOLMetrics.AOLMetricsAgent agent : sAgents) {
			agent.pageview(name);
		}
	}

	public static void start(Context context) {
		for (AOLMetrics.AOLMetricsAgent agent : sAgents) {
			agent.start(context);
		}
	}

	public static void stop(Context context) {
		for (AOLMetrics.AOLMetricsAgent agent : sAgents) {
			agent.stop(context);
		}
	}
}
