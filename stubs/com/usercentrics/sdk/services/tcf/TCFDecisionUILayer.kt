// Stand-in for the consent SDK's (com.usercentrics.sdk, not served by any registry here) TCF
// layer enum: the UI layer a TCF decision was taken on.
package com.usercentrics.sdk.services.tcf

enum class TCFDecisionUILayer {
    FIRST_LAYER,
    SECOND_LAYER,
}
