/*
 * Fixed ids for the binding variables; their order matches the BR_NAMES table that converts an id
 * back to its name.
 */
package com.teldaria.app.t_forwarder;

/**
 * Binding variable ids, as the data-binding compiler would number them.
 */
public class BR {
    public static final int _all = 0;
    public static final int viewModel = 1;
    public static final int viewModelSettings = 2;
}
