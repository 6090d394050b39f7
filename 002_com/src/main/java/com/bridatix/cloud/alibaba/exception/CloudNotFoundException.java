/*
 * Carries no data, since its implicit constructor calls the protected no-argument CloudException
 * constructor.
 */
package com.bridatix.cloud.alibaba.exception;

public class CloudNotFoundException extends CloudException {

    private static final long serialVersionUID = 7405709288809932097L;

}
