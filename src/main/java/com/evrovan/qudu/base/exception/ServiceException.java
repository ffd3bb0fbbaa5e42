/*
 * Unchecked exception with no fields, message or constructors of its own.
 */
package com.evrovan.qudu.base.exception;

public class ServiceException extends RuntimeException {

}
