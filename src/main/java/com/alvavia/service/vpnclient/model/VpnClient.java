package com.alvavia.service.vpnclient.model;

import com.alvavia.data.ConfigDocument;

/**
 * The document of a connected VPN client.
 */
public class VpnClient extends ConfigDocument {
}
