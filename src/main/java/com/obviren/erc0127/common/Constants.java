package com.obviren.erc0127.common;

import com.obviren.erc0127.manager.MTYNetworkManager;

public class Constants {
    /**
     * DEV: the REAL addresses are placeholder names that reach nothing.
     */
    public static final MTYNetworkManager.NetworkManagerEnvironment ENVIRONMENT = MTYNetworkManager.NetworkManagerEnvironment.DEV;

    /**
     * The study step set id that the plan's study finish reports.
     */
    public static final int PLAN_SET = 93515;
}
