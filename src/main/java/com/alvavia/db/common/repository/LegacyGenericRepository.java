package com.alvavia.db.common.repository;

import com.alvavia.service.system.component.annotation.VpnServiceComponent;

/**
 * Handed to the VPN settings updaters; none of them calls it.
 */
@VpnServiceComponent
public class LegacyGenericRepository {
}
