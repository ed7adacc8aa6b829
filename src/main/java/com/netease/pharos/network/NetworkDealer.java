package com.netease.pharos.network;

/**
 * Handed with each request to the native library, which reads nothing from it.
 */
public class NetworkDealer {
}
