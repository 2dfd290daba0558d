/* Stand-in for the action server SDK (the server provides the real one): only the members the actions call. */
package com.iconclude.webservices.extensions.java.types;

/** How the server binds an input: prompted for, kept secret, or a static value. */
public class RASBinding {
    public boolean assignFrom = true;
    public boolean assignTo = true;
    public boolean required;
    public boolean encrypted;
    public String staticValue;

    @Override
    public String toString() {
        return (required ? "required " : "") + (encrypted ? "encrypted " : "")
                + (staticValue != null ? "static=" + staticValue : "");
    }
}
