package platform.com.bridatix.asp.framework;

import uicommon.com.bridatix.asp.ServiceLocator;

/**
 * The platform's name for the app's one service registry, ServiceLocator.
 */
public class ServiceLocatorSLPF extends ServiceLocator {
}
