/*
 * Spring configuration registering the WAN load-balance migrator bean, built from the database
 * service and the network config service it uses for WAN configs.
 */
package com.alvavia.service.br.wan.migration;

import com.alvavia.service.system.DbService;
import com.alvavia.service.system.NetworkConfigService;
import com.alvavia.service.system.component.annotation.VpnServiceComponent;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * With proxyBeanMethods false, bean methods are called directly, without a caching proxy.
 */
@Configuration(proxyBeanMethods = false)
@VpnServiceComponent
public class WanLoadBalanceMigrationConfig {

    @Bean
    public WanLoadBalanceMigrator wanLoadBalancingMigrator(
            DbService dbService,
            NetworkConfigService dbMigrationUtils
    ) {
        return new WanLoadBalanceMigrator(dbService, dbMigrationUtils);
    }
}
