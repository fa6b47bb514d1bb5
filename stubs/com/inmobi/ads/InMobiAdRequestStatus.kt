// Stand-in for InMobi's request status (com.inmobi.ads.InMobiAdRequestStatus, InMobi Ads SDK 11.5.0):
// the status codes the adapter maps and the message.
package com.inmobi.ads

class InMobiAdRequestStatus(val statusCode: StatusCode, val message: String?) {
    enum class StatusCode {
        NO_ERROR, NETWORK_UNREACHABLE, NO_FILL, REQUEST_INVALID, REQUEST_PENDING, REQUEST_TIMED_OUT,
        INTERNAL_ERROR, SERVER_ERROR, AD_ACTIVE, EARLY_REFRESH_REQUEST, AD_NO_LONGER_AVAILABLE,
        MISSING_REQUIRED_DEPENDENCIES, REPETITIVE_LOAD, GDPR_COMPLIANCE_ENFORCED,
        GET_SIGNALS_CALLED_WHILE_LOADING, LOAD_WITH_RESPONSE_CALLED_WHILE_LOADING,
        INVALID_RESPONSE_IN_LOAD, MONETIZATION_DISABLED, CALLED_FROM_WRONG_THREAD,
        CONFIGURATION_ERROR, LOW_MEMORY,
    }
}
