/* Stand-in for the action server SDK (the server provides the real one): only the members the actions call. */
package com.iconclude.webservices.extensions.java.util;

import com.iconclude.webservices.extensions.java.types.RASBinding;

public class RASBindingFactory {
    public static RASBinding createEmptyRASBinding() {
        return createEmptyRASBinding(false, false);
    }

    public static RASBinding createEmptyRASBinding(boolean required, boolean encrypted) {
        RASBinding binding = new RASBinding();
        binding.required = required;
        binding.encrypted = encrypted;
        return binding;
    }

    public static RASBinding createStaticBinding(String value) {
        RASBinding binding = new RASBinding();
        binding.staticValue = value;
        return binding;
    }
}
