// A plain stand-in for the ANT radio service's exception, not the real library.
package com.dsi.ant.exception;

public class AntInterfaceException extends Exception {
}
