/* Stand-in for the action server SDK (the server provides the real one): only the members the actions call. */
package com.iconclude.webservices.extensions.java.interfaces;

public interface IActionRegistry {
}
