package com.alvavia.data;

/**
 * Device models, stored by constant name. UNKNOWN stands for a model this list does not hold.
 */
public enum DeviceModel {
    UGW3, UDM, UDMPRO, UDMPROSE, UDW, UDWPRO, UXGPRO, UXGB, UDRULT, UDMA6B9, UMBBE630, UNKNOWN
}
