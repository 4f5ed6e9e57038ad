package com.rensatix.android.first_etz;

import com.rensatix.android.first_etz.route.Agency;

/**
 * Result of fetching an agency, with the error type that occurred during fetching
 */
class FetchResult {
    public final Agency agency;
    public final ErrorType errorType;
    final SplashActivity activity;
    public final int themeId;

    /**
     * Stores the arguments as given, with no checks. The parameter order differs from the field
     * order.
     */
    FetchResult(SplashActivity activity, ErrorType errorType, Agency agency, int themeId)
    {
        this.activity = activity;
        this.errorType = errorType;
        this.agency = agency;
        this.themeId = themeId;
    }
}
