package com.alvavia.service.firewall.exception;

/**
 * 统一异常类
 */
public class FirewallException extends RuntimeException {
}
