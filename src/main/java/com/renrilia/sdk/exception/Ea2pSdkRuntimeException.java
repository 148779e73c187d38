/*
 * Unchecked exception type with no fields or constructors of its own.
 */
package com.renrilia.sdk.exception;

public class Ea2pSdkRuntimeException extends RuntimeException {
}
