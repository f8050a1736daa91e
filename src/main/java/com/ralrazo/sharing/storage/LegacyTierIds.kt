package com.ralrazo.sharing.storage

import com.ralrazo.entitlements.Tier

/**
 * Mapping of legacy sharing-tier ids to the tiers they backed.
 * Returns null for unrecognised values.
 */
fun legacySharingTier(id: String?): Tier? = when (id) {
    "local" -> Tier.Free
    "couples" -> Tier.Duo
    "organisation" -> Tier.Team
    else -> null
}
